/*
 * Sends signed metric GET requests and fetches a metrics config over HTTP, using settings read
 * once from app resources. A lazily created singleton runs initData from its constructor to load
 * the endpoint, key, version, timeout and device id, and to start a random session. call(call,
 * params) builds a URL with metricUrl, adds an MD5 signature over the key and the parameter values
 * in key order, and sends it through callHTTP. callHTTP sends nothing unless the metrics_use flag
 * is on. loadConfig gets the "config" path and parses the JSON into MetricsConfig; callBack turns
 * the HTTP outcome into onLoad or onError. The page and playback counters are static and shared by
 * every caller.
 */
package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.MessageFragment;
import ag.common.data.HTTPStat;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetricsTransport
{
    private static final String TAG = "MetricsTransport";
    /**
     * Only initStatProp writes this in the shown code, and it sets it to false.
     */
    protected static boolean appIsStarted;
    /**
     * Stays true if initData returns early because no context or resources are available, so a
     * later initData call can retry the whole setup.
     */
    protected        boolean needInitData = true;
    /**
     * Static and shared by all instances; initStatProp resets it to 0, and getCounter and
     * getPageCounter both return it.
     */
    private static long   nCounter;
    private static long   nCounterPlayback;
    private        String urlDomain;
    private        String urlScheme;
    private        String urlPath;
    private        String version;
    private        String metricsKey;
    private        String session;
    private        String deviceSerials;
    private        String deviceSerialsValue;
    private static long   appVersion;
    private static long   appStartVersion;
    private        String vendor;

    /**
     * Stays false until initData reads the metrics_use resource; while false, callHTTP drops every
     * request.
     */
    private boolean useMetrics = false;

    /**
     * Per-instance index, reset to 0 by initStatProp; addGlobalIndex increments it before
     * returning, so the first value after a reset is 1.
     */
    protected long globalIndex = 0;

    public String getVendor()
    {
        return vendor;
    }

    public static long getAppStartVersion()
    {
        return appStartVersion;
    }

    public static long getAppVersion()
    {
        return appVersion;
    }

    private static MetricsTransport metricsTransport;

    private int timeOut;
    private String userAgent;
    private AsyncHttpClient client;

    /**
     * Created on first use; the constructor runs initData, so resources must be reachable by then
     * or the instance keeps its fields unset until initData runs again.
     */
    public static MetricsTransport getMetricsTransport()
    {
        if(metricsTransport == null)
            metricsTransport = new MetricsTransport();
        return metricsTransport;
    }

    /**
     * Built on the first request with whatever userAgent and timeOut hold at that moment; later
     * changes to those fields do not reach an existing client. URL encoding is turned off because
     * callers pass URLs already encoded by Uri.Builder.
     */
    private AsyncHttpClient getClient()
    {
        if(client==null) {
            client = new AsyncHttpClient(false, 80, 443);
            client.setLoggingEnabled(false);
            client.setUserAgent(userAgent);
            client.setTimeout(timeOut);
            client.setURLEncodingEnabled(false);
        }
        return client;
    }

    public static long getCounter()
    {
        return nCounter;
    }

    public static void setCounter(long nCounter)
    {
        MetricsTransport.nCounter = nCounter;
    }

    /**
     * Increments before returning, so after setCounter(0) the first call returns 1.
     */
    public static long intCounter()
    {
        nCounter++;
        return nCounter;
    }

    public static long getPageCounter()
    {
        return nCounter;
    }

    public static long getCounterPlayback()
    {
        return nCounterPlayback;
    }
    public static void setCounterPlayback(long nCounterPlayback)
    {
        MetricsTransport.nCounterPlayback = nCounterPlayback;
    }
    /**
     * Same pre-increment rule as intCounter, on the separate playback counter, which initStatProp
     * never resets.
     */
    public static long intCounterPlayback()
    {
        nCounterPlayback++;
        return nCounterPlayback;
    }

    public long addGlobalIndex()
    {
        globalIndex += 1;
        return globalIndex;
    }

    /**
     * Each call creates a new session id, an MD5 of a random number times the current time, and
     * resets the page counter and globalIndex.
     */
    public void initStatProp() {
        nCounter = 0;
        session = Utils.md5(String.valueOf(Math.random() * System.currentTimeMillis()));
        Log.i(TAG, "create session: " + session);
        appIsStarted = false;
        globalIndex = 0;
    }

    /**
     * Uses the DeviceName library lookup; if it throws or a field is missing at runtime, falls
     * back to manufacturer and model joined by a space.
     */
    private static String getDeviceName() {
        String name;
        try {
            name = DeviceName.getDeviceName();
        } catch (Exception | NoSuchFieldError e) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    protected void initData() {
        if(needInitData) {
            Log.i(TAG, "Init counter metrics");

            // Returns before needInitData is cleared, so nothing is marked as initialised.
            if(WinTools.getContext()==null || WinTools.getContext().getResources()==null)
                return;

            useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);

            String url = WinTools.getContext().getResources().getString(R.string.metrics_url);
            // For a URL with path "/m/", urlPath keeps the leading slash, which metricUrl and
            // loadConfig strip. It should end with "/" so that the appended call name forms its
            // own path segment.
            Uri uri = Uri.parse(url);
            urlDomain = uri.getEncodedAuthority();
            urlScheme = uri.getScheme();
            urlPath = uri.getPath();
            Log.i(TAG, String.format("domain:%s urlPath: %s", urlDomain, urlPath));
            appVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);
            // 0 means no start version has been stored yet; on first run the current version is
            // saved, and the read that follows picks up the stored value.
            appStartVersion = GlobalVar.GlobalVars().getPrefLong("app_start_version", 0);
            if(appStartVersion == 0) {
                GlobalVar.GlobalVars().setPrefLong("app_start_version", appVersion);
            }
            appStartVersion = GlobalVar.GlobalVars().getPrefLong("app_start_version", 0);
            version = String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.metrics_version));
            timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);
            metricsKey = WinTools.getContext().getResources().getString(R.string.metrics_key);
            vendor = WinTools.getContext().getResources().getString(R.string.metrics_application);
            try {
                // Uses "error_id" when the Device API is missing at runtime.
                deviceSerials = Device.getUniqueID();
            } catch (NoSuchMethodError | NoSuchFieldError e){
                Log.i(TAG, "NoSuchMethodError", e);
                deviceSerials = "error_id";
            }
            try {
                // If encoding fails, deviceSerialsValue stays null.
                deviceSerialsValue = URLEncoder.encode(deviceSerials, "UTF-8");
                Log.i(TAG, "device_serials_value: " + deviceSerialsValue);
            } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
                Log.i(TAG, "UnsupportedEncodingException", e);
            }

            // Runs after the settings are read, so every full pass through initData starts a new
            // session.
            initStatProp();
            if (WinTools.getContext() != null) {
                try {
                    // Produces "<device name> v:<ver>"; if this fails, userAgent stays null and
                    // getClient applies it as is.
                    userAgent = " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
                    userAgent = getDeviceName() + userAgent;
                } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                    Log.i(TAG, "RuntimeException", e);
                }
            }
            // Session and device id are written as breadcrumbs for Sentry crash reports.
            SentryWrapper.recordBreadcrumb("session: " + session);
            Map<String, String> map = new HashMap<>();
            map.put("session", session);
            map.put("serials", deviceSerials);
            SentryWrapper.recordBreadcrumb(map);
            SentryWrapper.recordBreadcrumb("device_serials:" + deviceSerials);
            SentryWrapper.recordBreadcrumb("version:" + WinTools.getContext().getResources().getInteger(R.integer.ver));

            // Cleared only at the end, so an early return leaves the instance open to another
            // attempt.
            needInitData = false;
        }

    }

    MetricsTransport() {
        initData();
    }

    public String getVersion() {
        return version;
    }

    public String getMetricsKey() {
        return metricsKey;
    }

    public String getSession() {
        return session;
    }

    public String getDeviceSerials() {
        return deviceSerials;
    }

    public String getDeviceSerialsValue() {
        return deviceSerialsValue;
    }


    /**
     * Returns the full signed URL, or null when the MD5 is empty. Example with key K and params
     * {a=1, ss=x}: the query gets a=1&ss=x, and sig becomes "K1" plus the current user
     * subscriptions, not "x". sigTest becomes "Ka-ss-" and is used only for logging.
     */
    private String metricUrl(String call, TreeMap<String, String> params) {
        Uri.Builder ub = new Uri.Builder();
        ub.scheme(urlScheme).authority(urlDomain);
        // With urlPath "/m/" and call "event", "m/event" splits into the segments m and event.
        for (String path: (urlPath.substring(1) + call).split("/"))
            ub.appendPath(path);
        StringBuilder sig = new StringBuilder(metricsKey);
        StringBuilder sigTest = new StringBuilder(metricsKey);
        // TreeMap iterates in ascending key order, so the signature always concatenates values in
        // that order; adding or renaming keys changes the signed string.
        for (Map.Entry<String, String> pair: params.entrySet()) {
            ub.appendQueryParameter(pair.getKey(), pair.getValue());
            sigTest.append(pair.getKey()).append("-");
            if(pair.getKey().equals("ss")){
                sig.append(Users.getCurrentUserSubscriptions());
            } else {
                sig.append(pair.getValue());
            }
        }
        // the key prefix is kept out of the logs
        Log.i(TAG, call + " sig: " + sig.substring(metricsKey.length()));
        Log.i(TAG, call + " sigTest: " + sigTest.substring(metricsKey.length()));
        String signature = Utils.md5(sig.toString());
        if(signature.isEmpty())
            return null;
        // The signature is appended after every other parameter.
        ub.appendQueryParameter("sig", signature);
        return ub.build().toString();
    }


    /**
     * Adapts AsyncHttpResponseHandler to a LoaderAll callback. tmStart is set when the handler is
     * created, so the logged and recorded load time includes any delay before the request starts.
     */
    private AsyncHttpResponseHandler callBack(final String rUrl, final ResponseObject.LoaderAll aCallback)
    {
        return new AsyncHttpResponseHandler() {
            Date tmStart = new Date();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Date tmFinish = new Date();
                long nstatus = statusCode;
                Log.i(TAG, "FINISH:" + rUrl + " status:" + nstatus + " loadTime:" + (tmFinish.getTime()-tmStart.getTime()) );
                // Load time in milliseconds is recorded in HTTPStat for successful responses only.
                HTTPStat.add(tmFinish.getTime()-tmStart.getTime());

                String s;
                try {
                    // Decodes as UTF-8 on KitKat and later, and with the platform default charset
                    // before that. On out-of-memory or null bytes, it asks the activity to free
                    // memory and reports onError(-1, null) instead of onLoad.
                    s = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? new String(bytes, StandardCharsets.UTF_8) : new String(bytes);
                } catch (OutOfMemoryError | NoClassDefFoundError | UnsupportedOperationException | NullPointerException e) {
                    Log.i(TAG, "CRASH:" + rUrl + " status:" + nstatus + " loadTime:" + (tmFinish.getTime() - tmStart.getTime()));
                    if(WinTools.getActivity()!=null)
                        WinTools.getActivity().freeMemory();
                    if(aCallback!=null)
                        aCallback.onError(-1, null);
                    Log.i(TAG, "OutOfMemoryError", e);
                    return;
                }

                try {
                    // After a success, hides the API error with id 2 if one is shown; failures
                    // here are only logged, so onLoad still runs.
                    if (MessageFragment.isErrorApi())
                        GlobalVar.GlobalVars().hideError(2);
                }catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError | VerifyError e){
                    Log.i(TAG, "NoSuchMethodError", e);
                }catch (RuntimeException e ){
                    Log.i(TAG, "RuntimeException", e);
                }

                if(aCallback!=null)
                    aCallback.onLoad(s);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                // Builds a Message for the callback from the error body when one exists.
                String e_desc = (e==null) ? "" : e.getMessage();
                Log.i(TAG, "ERROR:" + rUrl + " method: " + "get" + " status:" + statusCode + " error description:" + e_desc);

                Message msg = null;
                try{
                    Gson gson = new Gson();
                    if (bytes != null) {
                        String content = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? new String(bytes, StandardCharsets.UTF_8) : new String(bytes);
                        Log.i(TAG, "ERROR: " + content);

                        // A 504 builds no message, so onError receives null for it.
                        if (statusCode == 504) {
                            Log.i(TAG, "skip show error");
                        } else {
                            try {
                                // Gson returns null for an empty body. msg.getMessage() then
                                // throws a NullPointerException, which the RuntimeException branch
                                // turns into the generic network error with the status code.
                                msg = gson.fromJson(content, Message.class);

                                if (msg.getMessage().isEmpty()) {
                                    String err_text = WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode);
                                    Message.Error error = new Message.Error(err_text);
                                    msg = new Message(error);
                                }
                            } catch (IllegalStateException | UnsupportedOperationException | JsonSyntaxException e1) {
                                Log.d(TAG, "url: " + rUrl);
                                Log.d(TAG, content);
                                String err_text = WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode);
                                Message.Error error = new Message.Error(err_text);
                                msg = new Message(error);
                                Log.i(TAG, "IllegalStateException", e1);
                            } catch (RuntimeException e1) {
                                Log.i(TAG, "RuntimeException", e1);
                                String err_text = WinTools.getContext().getResources().getString(R.string.message_error_network, statusCode);
                                Message.Error error = new Message.Error(err_text);
                                msg = new Message(error);
                            }
                        }
                    }
                }catch (JsonSyntaxException | NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | IllegalStateException e1) {
                    Log.i(TAG, "JsonSyntaxException", e1);
                }

                // Status 0 with no body gets a Message; the network error text is set only when an
                // activity exists, otherwise the Message is empty.
                if (statusCode == 0 && msg==null) {
                    msg = new Message();
                    if(WinTools.getActivity()!=null) {
                        String err_text = WinTools.getContext().getResources().getString(R.string.error_network);
                        Message.Error error = new Message.Error(err_text);
                        msg.error = error;
                    }
                }

                if (aCallback != null)
                    aCallback.onError(statusCode, msg);
            }
        };
    }

    /**
     * Fire-and-forget send for metric events: both outcomes only log the status and elapsed
     * milliseconds.
     */
    private void call(final String rUrl)
    {
        final long tm = System.currentTimeMillis();
        callHTTP(rUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                long time = System.currentTimeMillis();
                Log.i(TAG, "url:" + rUrl + "\n status: " + statusCode + " time:" + (time -tm));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                long time = System.currentTimeMillis();
                Log.i(TAG, "url:" + rUrl + "\n status: " + statusCode + " time:" + (time -tm));
            }
        });
    }

    /**
     * Every request goes through here. When useMetrics is false, the handler is never invoked, so
     * loaders passed to loadConfig get neither onLoad nor onError.
     */
    private void callHTTP(String rUrl, AsyncHttpResponseHandler callback)
    {
        if(!useMetrics)
            return;
        try {
            // Only the listed throwables are caught and logged; the request is then silently
            // dropped.
            getClient().get(rUrl, callback);
        } catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException  | OutOfMemoryError
                | IllegalMonitorStateException | ExceptionInInitializerError | IllegalStateException e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }
    }

    /**
     * Nothing is sent when metricUrl returns null.
     */
    public void call(String call, TreeMap<String, String> params) {
        String url = metricUrl(call, params);
        Log.i(TAG, "call: " + url);
        if (url != null)
            call(url);
    }

    /**
     * The config URL carries no query and no signature, unlike metric calls.
     */
    public void loadConfig(final MetricsConfig.Loader loader) {
        Uri.Builder ub = new Uri.Builder();
        ub.scheme(urlScheme).authority(urlDomain);
        for (String path: (urlPath.substring(1) + "config").split("/"))
            ub.appendPath(path);
        String rUrl = ub.toString();
        callHTTP(rUrl, callBack(rUrl, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // An empty body makes Gson return null, and that null config is passed to
                    // loader.onLoad.
                    MetricsConfig config = new Gson().fromJson(data, MetricsConfig.class);

                    if(loader!=null)
                        loader.onLoad(config);
                }catch (JsonSyntaxException | NoSuchFieldError | VerifyError | NoClassDefFoundError | NoSuchMethodError e1) {
                    Log.i(TAG, "JsonSyntaxException | NoSuchFieldError | VerifyError | NoSuchMethodError", e1);
                    // Parse or runtime-linkage failures reach the loader as status -1 with the
                    // exception message.
                    if(loader!=null)
                        loader.onError(-1, new Message(new Message.Error(e1.getMessage())));
                }
            }

            @Override
            public void onError(int statusCode, Message msg) {
                // Forwards HTTP failures unchanged, including a null msg for 504 responses.
                if(loader!=null)
                    loader.onError(statusCode, msg);
            }
        }));
    }

}
