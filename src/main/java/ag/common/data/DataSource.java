package ag.common.data;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's API client: a static façade over one HTTPTransport. call/callCache = GET, post(Map) = form POST,
 * post(Object) = JSON POST (an extra map goes to the query), patch = JSON PATCH, delete = DELETE.
 * Every request gives back a dataClient; once cancelled, its loader hears nothing more.
 */
public class DataSource {
    private static final HTTPTransport transport = new HTTPTransport();
    private static final long CACHE_TIME = 60 * 1000;
    private static final Map<String, Cached> cache = new HashMap<>();

    private static class Cached {
        final long time;
        final String body;
        Cached(long time, String body) { this.time = time; this.body = body; }
    }

    public static HTTPTransport getTransport() {
        return transport;
    }

    public static String url(String[] segments, Map<String, String> params) {
        return transport.url(segments, params, true);
    }

    public static dataClient call(String[] segments, ResponseObject.LoaderAll loader, Map<String, String> params) {
        return call(segments, loader, params, true);
    }

    public static dataClient call(String[] segments, ResponseObject.LoaderAll loader, Map<String, String> params, boolean single) {
        dataClient dc = new dataClient(loader);
        dc.client = transport.api(segments, single, dc.loader, params);
        return dc;
    }

    public static dataClient callCache(String[] segments, ResponseObject.LoaderAll loader, Map<String, String> params, boolean single) {
        return callCache(segments, loader, params, single, CACHE_TIME);
    }

    /**
     * GET whose body is kept for cacheTime ms per URL; a hit is answered on the main thread without a request.
     */
    public static dataClient callCache(String[] segments, ResponseObject.LoaderAll loader, Map<String, String> params, boolean single, long cacheTime) {
        final String key = url(segments, params);
        final dataClient dc = new dataClient(loader);
        Cached c;
        synchronized (cache) { c = cache.get(key); }
        if (c != null && System.currentTimeMillis() - c.time < cacheTime) {
            final String body = c.body;
            new Handler(Looper.getMainLooper()).post(() -> dc.loader.onLoad(body));
            return dc;
        }
        dc.client = transport.get(key, single, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                synchronized (cache) { cache.put(key, new Cached(System.currentTimeMillis(), body)); }
                dc.loader.onLoad(body);
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                dc.loader.onError(code, message);
            }
        });
        return dc;
    }

    public static void clearCache() {
        synchronized (cache) { cache.clear(); }
    }

    /** Form POST: the map is the body. */
    public static dataClient post(String[] segments, ResponseObject.LoaderAll loader, Map<String, String> params) {
        dataClient dc = new dataClient(loader);
        transport.post(segments, dc.loader, params);
        return dc;
    }

    /** JSON POST of the entity. */
    public static dataClient post(String[] segments, ResponseObject.LoaderAll loader, Object entity) {
        return post(segments, loader, entity, null);
    }

    /** JSON POST of the entity; params go to the query. */
    public static dataClient post(String[] segments, ResponseObject.LoaderAll loader, Object entity, Map<String, String> params) {
        dataClient dc = new dataClient(loader);
        transport.post(segments, dc.loader, entity, params);
        return dc;
    }

    /** JSON PATCH of the entity. */
    public static dataClient patch(String[] segments, ResponseObject.LoaderAll loader, Object entity) {
        dataClient dc = new dataClient(loader);
        transport.patch(segments, entity, dc.loader);
        return dc;
    }

    public static dataClient delete(String[] segments, ResponseObject.LoaderAll loader) {
        dataClient dc = new dataClient(loader);
        transport.delete(segments, dc.loader);
        return dc;
    }

    /**
     * One request. cancel() stops the transfer where the transport can and silences the loader.
     */
    public static class dataClient {
        HTTPTransport.client client;
        private volatile boolean cancelled;
        final ResponseObject.LoaderAll loader;

        dataClient(final ResponseObject.LoaderAll target) {
            loader = new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    if (!cancelled && target != null) target.onLoad(body);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {
                    if (!cancelled && target != null) target.onError(code, message);
                }
            };
        }

        public HTTPTransport.client getClient() {
            return client;
        }

        public boolean isCancel() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            if (client != null && client.client != null) client.cancel();
        }
    }
}
