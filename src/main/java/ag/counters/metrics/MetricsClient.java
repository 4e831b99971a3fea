/*
 * Sends analytics to a metrics server. initData reads the on/off switch, base URL and timeout from
 * app resources. It then builds signed GET requests for page events, ad impressions and legacy
 * playback, or fills TreeMap events with common fields and passes them to MetricsTransport. Static
 * fields hold the current and previous page, the channel and the playback and ad counters, and all
 * instances share them. The call methods read metricsTransport and baseUrl, which are set only
 * inside initData. The constructor runs initData, and initData returns early without finishing
 * while no Android context is available.
 */
package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;

import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetricsClient {

    /**
     * Включение/отключение метрики задаётся ресурсом R.bool.metrics_use,
     * адрес и таймаут - ресурсами R.string.metrics_url и R.integer.metrics_timeout
     */

    private final static String TAG = "MetricsClient";
    /**
     * Set asynchronously by the loader in config(), so it stays null until the server answers;
     * showEvents treats null as true.
     */
    protected MetricsConfig config;
    /**
     * False until initData reads the resource, so call() drops every request made before then.
     */
    private boolean useMetrics = false;
    /**
     * Cleared only at the very end of initData, so an early return there leaves it true and the
     * next initData call tries again.
     */
    protected boolean needInitData = true;
    private AsyncHttpClient client;
    private String userAgent;
    private String baseUrl;
    private MetricsTransport metricsTransport;
    private int timeOut;
    /**
     * Static, so every MetricsClient shares them. nPlaybackCounter feeds "c" of legacy playback
     * and nAdvertisementCounter feeds "c" of string-based impressions.
     */
    private static long nPlaybackCounter, nAdvertisementCounter;
    /**
     * Both pages start as "start"; setPage and call_event move the current page into lastPage when
     * it changes.
     */
    private static String currentPage = "start";
    protected static String lastAd = "";
    private static String lastPage = "start";
    private static long currentPageValue, lastPageValue, currentChannel;

    public boolean getUseMetrics() {
        return useMetrics;
    }

    public MetricsClient() {
        initData();
    }

    /**
     * Gets the shared transport and lets it set up its own stat properties, then resets
     * Metrics.appIsStarted to false.
     */
    public void initClientStatProp() {
        metricsTransport = MetricsTransport.getMetricsTransport();
        if (metricsTransport != null)
            metricsTransport.initStatProp();

        Metrics.appIsStarted = false;
    }

    /**
     * Initialize HTTPClient
     */
    private AsyncHttpClient getClient() {
        // Created lazily on the first request, so it keeps the userAgent and timeOut present at
        // that moment. URL encoding is turned off, so the query string is sent exactly as built
        // and values must be encoded before they are appended.
        if (client == null) {
            client = new AsyncHttpClient(false, 80, 443);
            client.setLoggingEnabled(false);
            client.setUserAgent(userAgent);
            client.setTimeout(timeOut);
            client.setURLEncodingEnabled(false);
        }
        return client;
    }

    public boolean showEvents() {
        return config == null || config.showEvents();
    }

    protected void config() {
        // Replaces config when the server config loads; onError does nothing, so the previous
        // config, possibly null, stays.
        metricsTransport.loadConfig(new MetricsConfig.Loader() {
            @Override
            public void onLoad(MetricsConfig cfg) {
                MetricsClient.this.config = cfg;
            }

            @Override
            public void onError(int error, Message data) {

            }
        });
    }

    public void initData() {
        if (!needInitData)
            return;
        // Returns before reading resources, and needInitData stays true.
        if (WinTools.getContext() == null || WinTools.getContext().getResources() == null) {
            return;
        }

        useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
        baseUrl = WinTools.getContext().getResources().getString(R.string.metrics_url);
        timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);

        // Must run before the lines below, because they read metricsTransport, which this call
        // assigns.
        initClientStatProp();

        if (WinTools.getContext() != null)
            try {
                // Builds a value like "<device name> v:<ver>"; if either step throws, the
                // exception is only logged and userAgent keeps whatever was assigned before the
                // throw.
                userAgent = " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
                userAgent = DeviceName.getDeviceName() + userAgent;

            } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError ex) {
                Log.i(TAG, "RuntimeException", ex);
            }


        if (metricsTransport != null)
            SentryWrapper.recordBreadcrumb("session: " + metricsTransport.getSession());
        Map<String, String> session = new HashMap<>();
        session.put("session", metricsTransport.getSession());
        session.put("serials", metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb(session);
        SentryWrapper.recordBreadcrumb("device_serials:" + metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb("version:" + WinTools.getContext().getResources().getInteger(R.integer.ver));

        //Если метрика включена, загружаем её параметры с сервера
        if (useMetrics) {
            config();
        }
        // Reached only after resources were read, so later initData calls return at once.
        needInitData = false;
    }

    /**
     * Fire-and-forget GET: the response body is ignored and only the status and elapsed
     * milliseconds since tm are logged.
     */
    private void call(final String rUrl) {

        if (!useMetrics) {
            return;
        }

        try {
            final long tm = System.currentTimeMillis();
            getClient().get(rUrl, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                    Log.i(TAG, "url:" + rUrl + "\nstatus: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                    Log.i(TAG, "url:" + rUrl + " status: " + statusCode + " time:" + (System.currentTimeMillis() - tm));
                                }
                            }

            );
        } catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError | IllegalMonitorStateException| ExceptionInInitializerError e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }

    }

    public static long getLastPageValue() {
        return lastPageValue;
    }

    public static long getCurrentPageValue() {
        return currentPageValue;
    }


    /**
     * Returns false for null, even when currentPage is also null.
     */
    public static boolean isCurrent(String page) {
        return page != null && page.equals(currentPage);
    }

    /**
     * Moves the current name and value into last and then stores the new ones; two calls with
     * pages A then B leave lastPage A and currentPage B.
     */
    public static void setPage(String page, long value) {
        lastPage = currentPage;
        lastPageValue = currentPageValue;
        currentPageValue = value;
        currentPage = page;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static String getLastPage() {
        return lastPage;
    }

    /**
     * Changes only the name; lastPage and both page values stay untouched.
     */
    public static void setCurrentPage(String newPage) {
        currentPage = newPage;
    }

    /**
     * Adds the common fields into the caller's map, overwriting any same keys, then passes it to
     * the transport's "event" endpoint.
     */
    public void call_event(TreeMap<String, String> params) {
        call_common(params);
        MetricsTransport.getMetricsTransport().call("event", params);
    }

    /**
     * Вызов метрики типа event. Сигнатура - параметры
     *
     * @param new_page  идентификатор перехода
     * @param new_event идентификатор события
     * @param value     целочисленное значение
     */
    public void call_event(String new_page, String new_event, long value) {

        // Pages move only when the page actually changes: with current "main", an event on "tv"
        // makes lastPage "main"; a second "tv" event keeps lastPage "main". Unlike setPage, the
        // page values are not touched.
        boolean change_page = (currentPage == null || !currentPage.equals(new_page));
        if (change_page) {
            lastPage = currentPage;
            currentPage = new_page;
        }

        Log.i(TAG, String.format("metrics coll: " +
                        " last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s user_state:%s",
                lastPage, new_page, new_event, value, Users.getCurrentUserStatus()
        ));

        String subscriptions = Users.getCurrentUserSubscriptions();
        Map<String, String> params = new HashMap<>();
        String ab_test = AbTest.getStatisticValue();
        // "%7B%7D" is the URL-encoded form of "{}", so it is sent unencoded as "{}"; any other
        // value is sent as returned.
        params.put("ab", ("%7B%7D".equals(ab_test) ? "{}" : ab_test));
        // Fetched once, so the same g_index appears both in "gi" and in the signed key.
        long g_index = metricsTransport.addGlobalIndex();
        params.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        params.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        params.put("gi", String.valueOf(g_index));
        params.put("did", metricsTransport.getDeviceSerialsValue());
        params.put("sid", metricsTransport.getSession());
        params.put("p", new_page);
        params.put("t", new_event);
        params.put("v", String.valueOf(value));
        params.put("c", String.valueOf(MetricsTransport.getCounter()));
        try {
            // If encoding throws, "ss" is left out of the request, but the raw subscriptions
            // string is still part of the signed key.
            params.put("ss", URLEncoder.encode(subscriptions, "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError ex) {
            Log.i(TAG, "UnsupportedEncodingException", ex);
        }
        params.put("pp", lastPage);
        params.put("vd", metricsTransport.getVendor());

        String profile_id = "";
        String profile_type_id = "";

        if (Profiles.getCurrent() != null) {
            profile_id = Profiles.getCurrent().id;
            params.put("pf", profile_id);
            profile_type_id = String.valueOf(Profiles.getCurrent().profile.id);
            params.put("pt", profile_type_id);
        }

        // Falls back to "0" when no user is loaded, and this same string is both sent and signed.
        String userId = String.valueOf((Users.user == null) ? 0 : Users.user.id);
        params.put("prv", String.valueOf(Users.getCurrentProvider()));
        params.put("u", userId);
        params.put("us", Users.getCurrentUserStatus());
        params.put("ver", metricsTransport.getVersion());
        // Concatenates the metrics key and the values in a fixed order that the receiving side
        // must match. Some parts differ from what is sent: raw getDeviceSerials rather than the
        // "did" value, raw subscriptions, and the AB value before the "{}" mapping.
        String key = metricsTransport.getMetricsKey() + AbTest.getStatisticValue() +
                MetricsTransport.getAppStartVersion() +
                MetricsTransport.getAppVersion() +
                g_index +
                metricsTransport.getDeviceSerials() +
                new_event + new_page + lastPage + profile_id + profile_type_id + Users.getCurrentProvider() +
                metricsTransport.getSession() + MetricsTransport.getCounter() +
                subscriptions + userId +
                Users.getCurrentUserStatus() + value + metricsTransport.getVendor() + metricsTransport.getVersion();

        String sig = Utils.md5(key);

        // An empty signature on the start page returns here. On other pages the request is also
        // skipped by the check before call(), so only the order of these checks differs.
        if (sig.isEmpty() && "start".equals(new_page)) {
            //без подписи стартовое событие не отправляем
            return;
        }

        params.put("sig", sig);

        // HashMap gives no fixed key order, and every pair ends with "&", so a URL looks like
        // baseUrl + "event?p=tv&t=open&...&sig=...&" with keys in any order.
        StringBuilder url = new StringBuilder(baseUrl + "event" + "?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        if (!sig.isEmpty())
            call(url.toString());

    }

    public static void setCurrentChannel(long channel) {
        currentChannel = channel;
    }

    public static long getCurrentChannel() {
        return currentChannel;
    }

    public static void playbackCounterAdd() {
        nPlaybackCounter++;
    }

    public static long getnAdvertisementCounter() {
        return nAdvertisementCounter;
    }

    public static void AdvertisementCounterAdd() {
        nAdvertisementCounter++;
    }

    /**
     * Logs before the fill, so "c" in the log comes from the caller's map. call_common then sets
     * "c" from MetricsTransport.getCounter rather than from nAdvertisementCounter.
     */
    public void call_advertisement(TreeMap<String, String> params) {
        Log.i(TAG, String.format("metrics advertisement: count:%d  ad: %s cn: %s event:%s", MetricsTransport.getCounter(),
                params.get("ad"), params.get("o"), params.get("e")
        ));
        call_common(params);
        MetricsTransport.getMetricsTransport().call("impression", params);
    }

    /**
     * Вызов метрики типа impression. Сигнатура - параметры
     *
     * @param value  значение рекламы
     * @param event  идентификатор события
     * @param place  место показа
     * @param number номер
     * @param order  порядковый номер
     */
    public void call_advertisement(String value, String event, String place, int number, long order) {

        String profile_type_id = "";
        Log.i(TAG, "call advertisement  place:" + place + " number: " + number + " event:" + event + " ad_value:" + value);
        // Zero is only logged; the impression is still built and sent.
        if (number == 0) {
            Log.i(TAG, "Error");
        }

        String val = "";
        try {
            // On failure "ad" is sent empty, while the signature below still uses the raw value.
            val = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.i(TAG, "UnsupportedEncodingException", ex);
        }
        // Same g_index is used in "gi" and in the signature, as in call_event.
        long g_index = metricsTransport.addGlobalIndex();
        Map<String, String> params = new HashMap<>();
        params.put("ad", val);
        params.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        params.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        params.put("gi", String.valueOf(g_index));
        params.put("e", event);
        params.put("did", metricsTransport.getDeviceSerialsValue());
        params.put("n", String.valueOf(number));
        params.put("o", String.valueOf(order));
        params.put("p", place);

        if (Profiles.getCurrent() != null) {
            profile_type_id = String.valueOf(Profiles.getCurrent().profile.id);
            params.put("pt", profile_type_id);
        }
        params.put("prv", String.valueOf(Users.getCurrentProvider()));
        params.put("sid", metricsTransport.getSession());
        // Only AdvertisementCounterAdd advances this counter, so callers must bump it for each
        // impression.
        params.put("c", String.valueOf(nAdvertisementCounter));
        params.put("vd", metricsTransport.getVendor());
        String userId = String.valueOf((Users.user == null) ? 0 : Users.user.id);
        params.put("u", userId);
        params.put("us", Users.getCurrentUserStatus());
        params.put("ver", metricsTransport.getVersion());
        // Signed over the metrics key and the values in this order; "did" is sent from
        // getDeviceSerialsValue while the signature uses getDeviceSerials.
        String signature = Utils.md5(metricsTransport.getMetricsKey() + value + MetricsTransport.getAppStartVersion() + MetricsTransport.getAppVersion() + g_index + event +
                metricsTransport.getDeviceSerials() + number + order + place + profile_type_id + Users.getCurrentProvider() + metricsTransport.getSession() + nAdvertisementCounter +
                userId + Users.getCurrentUserStatus() + metricsTransport.getVendor() + metricsTransport.getVersion()
        );

        params.put("sig", signature);
        StringBuilder url = new StringBuilder(baseUrl + "impression" + "?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        // Sent whatever the signature is, since this path has no empty-signature check.
        call(url.toString());
    }

    public void call_playback_error(TreeMap<String, String> playback_error) {

        Log.i(TAG, String.format("metrics playback error: count:%d  code:%s\t=>\tmessage:%s\t\t lb: %s, user_state:%s",
                MetricsTransport.getCounter(), playback_error.get("hs"), playback_error.get("m"),
                playback_error.get("lb"),
                Users.getCurrentUserStatus()
        ));

        // Common fields overwrite any same keys already in the caller's map before it goes to
        // "playback/error".
        call_common(playback_error);

        MetricsTransport.getMetricsTransport().call("playback/error", playback_error);
    }

    /**
     * Writes into the given map in place. "gi" comes from getPageCounter here, not addGlobalIndex,
     * and "did" from getDeviceSerials. Nothing is signed or sent; the transport handles that.
     */
    private void call_common(TreeMap<String, String> params) {
        try {
            String ab_test = AbTest.getStatisticValue();
            // If AbTest is unavailable at runtime, the error is logged and "ab" is simply left
            // out.
            params.put("ab", ("%7B%7D".equals(ab_test) ? "{}" : ab_test));
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }
        long g_index = MetricsTransport.getPageCounter();
        params.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        params.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        params.put("gi", String.valueOf(g_index));
        params.put("did", metricsTransport.getDeviceSerials());
        params.put("sid", metricsTransport.getSession());
        params.put("c", String.valueOf(MetricsTransport.getCounter()));
        params.put("vd", metricsTransport.getVendor());
        if (Profiles.getCurrent() != null) {
            params.put("pt", String.valueOf(Profiles.getCurrent().profile.id));
        }
        String userId = String.valueOf((Users.user == null) ? 0 : Users.user.id);
        params.put("prv", String.valueOf(Users.getCurrentProvider()));
        params.put("u", userId);
        params.put("us", Users.getCurrentUserStatus());
        params.put("ver", metricsTransport.getVersion());
    }

    /**
     * Вызов метрики типа playback. Сигнатура - параметры
     *
     * @param params         параметры воспроизведения
     * @param streamStat     идентификатор статистики потока
     * @param start_position позиция начала воспроизведения
     */
    public void call_playback(TreeMap<String, String> params, String streamStat, long start_position) {

        call_common(params);

        // Overrides the "c" set by call_common, so playback events carry the playback counter.
        params.put("c", String.valueOf(MetricsTransport.getCounterPlayback()));

        String stateType = "";
        if (params.get("st") != null) {
            stateType = params.get("st");
        }
        // Only state types "0" and "1" start a tracked session. MetricsPlayback keeps this same
        // map object, so its later "ps" updates change the map passed in here.
        if ("0".equals(stateType) || "1".equals(stateType)) {
            MetricsPlayback.addPlayback(params, streamStat, start_position);
        }
        Log.i(TAG, String.format("metrics playback: count:%d  cn: %s lb: %s, cp:%s, ct:%s, state_type:%s position:%s start_position:%d statID:%s",
                MetricsTransport.getCounter(), params.get("cn"), params.get("lb"), params.get("cp"),
                params.get("ct"), params.get("st"), params.get("ps"),
                MetricsPlayback.getCurrent() == null ? 0 : MetricsPlayback.getCurrent().getStartPosition(),
                streamStat
        ));

        // Hands over the map after the session is stored, so the map the transport receives is the
        // one updateInner later changes.
        MetricsTransport.getMetricsTransport().call("playback", params);
    }

    /**
     * Вызов метрики типа playback. Сигнатура - параметры
     *  @param channel_id    идентификатор канала, от куда ведется запись
     * @param position      идентификатор позиции от которой начинается воспроизведение
     * @param programId     идентификатор программы
     * @param playbackStart признак, что повод запуска это просто старт или продолжение
     */
    @Deprecated
    public void call_playback(long channel_id, long position, long programId, int playbackStart) {
        // Channel form: video and episode are sent as 0.
        call_playback(channel_id, position, programId, 0, 0, playbackStart);
    }

    @Deprecated
    public void call_playback_video(long position, long videoId, long episodeId, int playbackStart) {
        // Video form: channel and program are sent as 0.
        call_playback(0, position, 0, videoId, episodeId, playbackStart);
    }

    @Deprecated
    public void call_playback(long channel_id, long position, long programId, long videoId, long episodeId, int playbackStart) {
        Log.i(TAG, String.format("metrics coll: playback count:%d  channel:%d\tprogram::%d\tvideo:%d\tepisode:%d\tposition:%d\tplaybackStart:%s",
                nPlaybackCounter, channel_id, programId, videoId, episodeId, position, playbackStart
        ));

        // Legacy path: builds, signs and sends its own URL through call(), so it honours
        // useMetrics and not the transport.
        long g_index = metricsTransport.addGlobalIndex();
        Map<String, String> params = new HashMap<>();
        params.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        params.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        params.put("gi", String.valueOf(g_index));
        params.put("did", metricsTransport.getDeviceSerialsValue());
        params.put("sid", metricsTransport.getSession());
        params.put("cn", String.valueOf(channel_id));
        params.put("ps", String.valueOf(position));
        params.put("g", String.valueOf(programId));
        params.put("vid", String.valueOf(videoId));
        params.put("ep", String.valueOf(episodeId));
        // Uses the static counter that playbackCounterAdd advances, not the transport's playback
        // counter.
        params.put("c", String.valueOf(nPlaybackCounter));
        params.put("vd", metricsTransport.getVendor());
        String state_type = String.valueOf(playbackStart);
        params.put("st", state_type);
        // Stays empty when no profile is selected, so the signature then has nothing for it and
        // "pt" is not sent.
        String profile_id = "";
        if (Profiles.getCurrent() != null) {
            profile_id = String.valueOf(Profiles.getCurrent().profile.id);
            params.put("pt", profile_id);
        }
        String userId = String.valueOf((Users.user == null) ? 0 : Users.user.id);
        params.put("prv", String.valueOf(Users.getCurrentProvider()));
        params.put("u", userId);
        params.put("us", Users.getCurrentUserStatus());
        params.put("ver", metricsTransport.getVersion());

        // Signed in a fixed order over the metrics key and the values; again getDeviceSerials is
        // used while "did" carries getDeviceSerialsValue.
        String signature = Utils.md5(metricsTransport.getMetricsKey() + MetricsTransport.getAppStartVersion() + MetricsTransport.getAppVersion() + g_index + channel_id + metricsTransport.getDeviceSerials() + episodeId + position + profile_id +
                programId + Users.getCurrentProvider() + metricsTransport.getSession() + nPlaybackCounter + state_type + userId +
                Users.getCurrentUserStatus() + metricsTransport.getVendor() + metricsTransport.getVersion() + videoId);
        params.put("sig", signature);

        // Same unordered, "&"-terminated query building as the other legacy paths.
        StringBuilder url = new StringBuilder(baseUrl + "playback" + "?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        call(url.toString());
    }


    /**
     * Возвращает последнее значение рекламы
     *
     * @return String
     */
    public static String getLastAd() {
        return lastAd;
    }

    /**
     * Устанавливает новое значение рекламы
     */
    public static void setLastAd(String lastAd) {
        // Static, so the last ad value is shared by all instances.
        MetricsClient.lastAd = lastAd;
    }

}
