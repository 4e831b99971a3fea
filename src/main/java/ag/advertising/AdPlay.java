/*
 * Turns one parsed VAST ad into a playable advert. It picks a media file, collects tracking URLs,
 * and reacts to player events from the Events base class by requesting those URLs, reporting
 * metrics and sending actions such as ad_play_file, ad_skip and ad_finish. The constructor runs
 * init() once to fill the counter and callback maps. play() then calls preparePlay(), which may
 * fetch a further VAST document and re-run init() before playback is announced. Progress events
 * drive the percentage counters and the skip countdown, while named events go through
 * doTrackerEvent(); each tracking entry is requested at most once, guarded by its use flag.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.advertising.utils.XMLTransport;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"unused", "ConstantConditions"})
public class AdPlay extends Events {
    protected static final String TAG = "AdPlay";

    // Title and link taken from an "nroa_inform" extension and handed to the player with the
    // "ad_info" action in play(); it stays null when no such extension exists.
    public static class Info extends DataObject {
        @SerializedName("Title")
        public String Title;
        @SerializedName("Url")
        public String Url;

        public Info(String title, String url) {
            this.Title = title;
            this.Url = url;
        }
    }

    // Click-through target built by init() from the ClickThrough entries, with an empty title; the
    // last entry with a non-null value wins.
    public static class ClickInfo extends DataObject {
        @SerializedName("Title")
        public String Title;
        @SerializedName("Url")
        public String Url;

        public ClickInfo(String title, String url) {
            this.Title = title;
            this.Url = url;
        }
    }

    public Info info;
    private XMLVastModels.MediaFile mediaFile;

    // One tracking URL plus the event name reported to metrics; use turns false when the entry is
    // sent, so the same URL is never requested twice.
    protected static class EventCall {
        public boolean use = true;
        public String name;
        public String url;

        EventCall(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    // Counters keyed by playback percentage (0, 25, 50, 75 or 100), sent by doTracker() once
    // progress reaches the key.
    private final Map<Integer, ArrayList<EventCall>> aCounters = new HashMap<>();
    // Callbacks keyed by event name, such as error, link_click, pause, resume, skip or any other
    // tracking event name, sent by doTrackerEvent().
    private final Map<String, ArrayList<EventCall>> aEvents = new HashMap<>();
    // Event names already reported to metrics, so doEventsName() reports each name only once per
    // instance.
    private final ArrayList<String> aCallEvents;
    private final String adName;
    private boolean isComplete = false;
    // Skip offset in whole seconds; -1 means no skip, which both click() and progress() check
    // before acting.
    private int skipTime = -1;
    // Skip offset as a percentage of the duration, from a skipOffset such as "20%"; when positive,
    // progress() recomputes skipTime from it on each tick.
    private int skipTimePersent = -1;
    // duration and prograss are milliseconds from the ad_duration and ad_progress events; they are
    // compared against skipTime * 1000.
    private long duration = 0;
    private long prograss = 0;
    protected ClickInfo clickInfo;
    private XMLVastModels.InLine inLine;
    private XMLVastModels.Ad ad;
    private final long activity_key;
    private final AdLinks.Banner banner;
    // Set only when play() has a media file; until then progress() ignores progress events.
    private boolean adInit = false;
    // Shared by all instances; play() raises it by one for each successful start.
    private static int playIndex = 0;

    /**
     * Устанавливает индекс показа
     *
     * @param i индекс рекламы
     */
    public static void setPlayIndex(int i) {
        playIndex = i;
        Log.i(TAG, "AdManager > playIndex: " + playIndex);
    }

    public static int getPlayIndex() {
        return playIndex;
    }

    /**
     * Загрузчик рекламы
     *
     * @param ad     - Объект рекламы
     * @param banner - Объект рекламного сервера
     */
    public AdPlay(XMLVastModels.Ad ad, AdLinks.Banner banner, EventsHandler handlerMain, long activity_key) {
        super(handlerMain);
        Log.i(TAG, "key create: " + key);
        this.ad = ad;
        this.activity_key = activity_key;
        this.banner = banner;
        aCallEvents = new ArrayList<>();
        // adName must be set before the "load" metric below, otherwise collMetrics() would report
        // "none".
        adName = ad.id;
        collMetrics("load");
        init();
    }

    protected void addEvent(int progress, String value, long rand, String event) {
        // Empty URLs are dropped before any list is created, so doTracker() never sees a key for
        // them.
        if (value.isEmpty()) {
            Log.i(TAG, "addEvent:" + progress + " name:" + event + "  url:empty");
            return;
        }
        if (aCounters.get(progress) == null) {
            aCounters.put(progress, new ArrayList<>());
        }
        // Adds a rand parameter unless the URL contains "%". For example, "t?a=1" with rand 42
        // becomes "t?a=1&rand=42", and "t" becomes "t?rand=42". All counter URLs from one init()
        // share the same rand.
        if (!value.contains("%")) {
            value = value + (value.contains("?") ? "&" : "?") + "rand=" + rand;
        }
        ArrayList<EventCall> ar = aCounters.get(progress);
        if (ar != null) ar.add(new EventCall(event, value));
        Log.i(TAG, "addEvent:" + progress + " name:" + event + "  url:" + value);
    }

    /**
     * Добавляет события для колбаков
     *
     * @param event - имя события
     * @param url   - путь
     */
    protected void addEvent(String event, String url, String name) {
        // Unlike the progress variant, this keeps empty URLs and adds no rand parameter.
        if (aEvents.get(event) == null) {
            aEvents.put(event, new ArrayList<>());
        }
        ArrayList<EventCall> ar = aEvents.get(event);
        if (ar != null) ar.add(new EventCall(name, url));
    }

    @Override
    public void destroy() {
        super.destroy();
        Log.i(TAG, "key delete: " + key);
    }

    /**
     * Вызывает коллбеки метрик
     *
     * @param adEventName Имя события
     */
    protected void collMetrics(String adEventName) {
        // A missing ad id is reported as "none". Placement and ads index are read from AdManager
        // at call time, so they reflect its state when the event happens, not at construction.
        Metrics.advertisement(adName == null ? "none" : adName,
                adEventName, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), activity_key);
    }

    private void init() {
        // init() also runs again on an ad loaded in preparePlay(). The maps are not cleared, so
        // trackers from both ads accumulate and all of them fire.
        skipTime = -1;
        Log.i(TAG, "Ad id:" + ad.id);
        inLine = ad.getInLine();
        if (ad.getInLine() != null) {
            inLine = ad.getInLine();
        }
        Log.i(TAG, "AdSystem:" + inLine.getAdSystem());
        Log.i(TAG, "Error:" + inLine.getError());
        // Error callbacks come from two sources: this tracking list and the error string added at
        // the end of init().
        if (inLine.error != null) {
            for (XMLVastModels.Tracking item : inLine.error) {
                addEvent("error", item.getValue(), "error");
            }
        }
        Log.i(TAG, "Ad Impression:" + inLine.getImpression().length);
        // One random value between 0 and 1000, shared by every counter URL of this ad.
        long rand = Math.round(Math.random() * 1000);
        for (XMLVastModels.Impression i : inLine.getImpression()) {
            addEvent(0, i.getUrl(), rand, "Impression");
            Log.i(TAG, "Ad Impression: url " + i.getUrl());
        }
        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            initCreative(creative.getLinear(), rand);
            for (XMLVastModels.Tracking ct : creative.getLinear().getVideoClicks().getClickThrough()) {
                if (ct.value != null)
                    clickInfo = new ClickInfo("", ct.value);
            }
            for (XMLVastModels.Tracking ct : creative.getLinear().getVideoClicks().getClickTracking()) {
                addEvent("link_click", ct.getValue(), "link_click");
            }
            XMLVastModels.MediaFile[] mFile = creative.getLinear().getMediaFiles().getMediaFile();
            int bitrate = 0;
            // For video/mp4 the choice depends on the OS level: below API 21 the lowest bitrate is
            // kept, otherwise the highest. bitrate 0 means nothing has been chosen yet for this
            // creative. For example, files of 500, 1500 and 800 give 500 below API 21 and 1500
            // otherwise.
            for (XMLVastModels.MediaFile item : mFile) {
                if ("video/mp4".equals(item.getType().toLowerCase(Locale.US))) {
                    if (Build.VERSION.SDK_INT < 21) {
                        if (item.getBitrate() < bitrate || bitrate == 0) {
                            bitrate = item.getBitrate();
                            this.mediaFile = item;
                        }
                    } else {
                        if (item.getBitrate() > bitrate || bitrate == 0) {
                            bitrate = item.getBitrate();
                            this.mediaFile = item;
                        }
                    }
                }
                Log.i(TAG, "bitrate:" + bitrate);
                // An HTML file is assigned directly and reported as "mraid"; whichever assignment
                // runs last in the loop decides the final mediaFile.
                if ("text/html".equalsIgnoreCase(item.getType())) {
                    this.mediaFile = item;
                    collMetrics("mraid");
                }

            }
        }
        // Extensions are read after the creatives, so a skipTime extension overrides a skipOffset
        // from the linear part. Such extensions are ignored when ad.wrapper is set.
        extension(ad.getInLine().getExtensions().getExtension(), ad.wrapper != null);
        if (!ad.getInLine().getError().isEmpty()) {
            addEvent("error", ad.getInLine().getError(), "error");
        }
    }

    /**
     * Конвертирует строковые секунды в количество секунд, поддерживает формат часы:минуты:секунды
     *
     * @param str строковые секунды в формате часы:минуты:секунды
     * @return Количество секунд
     */
    @SuppressWarnings("all")
    protected int parseTime(String str) {
        // Reads "h:m:s" by folding each part as s * 60 + part, with fractions rounded up. For
        // example, "00:01:05.2" goes 0, then 1, then 60 + 6 = 66. A bad part stops parsing and
        // keeps the sum so far, so "2:x" returns 2.
        int s = 0;
        try {
            String[] items = str.split(":");
            for (String item : items) {
                s = s * 60 + (int) Math.ceil(Double.parseDouble(item.trim()));
            }
        } catch (NumberFormatException e) {
            Log.i(TAG, "NumberFormatException", e);
        }
        // Any positive result is also written to skipTime. Parsing "10%" in initCreative()
        // therefore also sets skipTime to 10 until progress() recomputes it from the percentage.
        if (s > 0) {
            skipTime = s;
            Log.i(TAG, "skipTime:" + skipTime + " extension: " + str);
        }
        return s;
    }

    protected void extension(XMLVastModels.Extension[] eAll, boolean wrapper) {
        for (XMLVastModels.Extension extension : eAll) {
            // Unlisted extension types are skipped, and "yaID" is only logged.
            switch (extension.type) {
                case "skipTime":
                case "skipTime2":
                    if (wrapper) {
                        break;
                    }
                    skipTime = parseTime(extension.getData());
                    Log.i(TAG, "skipTime:" + skipTime + " extension: " + extension.getData() + " type:" + extension.type);
                    break;
                case "nroa_inform":
                    info = new Info(extension.Title, extension.Url);
                    Log.i(TAG, "nroa_inform: Title: " + extension.Title + " url:" + extension.Url);
                    break;
                case "yaID":
                    Log.i(TAG, "yaID: " + extension.getData() + " type:" + extension.type);
                    break;
            }
        }
    }

    /**
     * Вытаскивает нужные события
     *
     * @param linear creative.getLinear
     */
    private void initCreative(XMLVastModels.Linear linear, long rand) {
        // A skipOffset containing ":" is read as a clock time and one containing "%" as a
        // percentage; any other form leaves both skip fields unchanged.
        if (linear.skipOffset != null) {
            if (linear.skipOffset.contains(":")) {
                skipTime = parseTime(linear.skipOffset);
                Log.i(TAG, "skipTime: " + skipTime);
            }
            if (linear.skipOffset.contains("%")) {
                skipTimePersent = parseTime(linear.skipOffset.replace("%", ""));
            }
        }
        // The standard start and quartile events go to the percentage counters. Every other event
        // name, such as pause or resume, becomes a named callback.
        for (XMLVastModels.Tracking ec : linear.getTrackingEvents().getTracking()) {
            switch (ec.getEvent()) {
                case "start":
                case "creativeView":
                    addEvent(0, ec.getValue(), rand, ec.getEvent());
                    break;
                case "complete":
                    addEvent(100, ec.getValue(), rand, ec.getEvent());
                    break;
                case "firstQuartile":
                    addEvent(25, ec.getValue(), rand, ec.getEvent());
                    break;
                case "midpoint":
                    addEvent(50, ec.getValue(), rand, ec.getEvent());
                    break;
                case "thirdQuartile":
                    addEvent(75, ec.getValue(), rand, ec.getEvent());
                    break;
                default:
                    addEvent(ec.getEvent(), ec.getValue(), ec.getEvent());
                    break;
            }
        }
    }

    @Override
    protected void onEvent(String type, long progress, Intent event) {
        super.onEvent(type, progress, event);
        // progress carries milliseconds for ad_progress and ad_duration and is unused for the
        // other types.
        switch (type) {
            case "ad_click":
                click();
                break;
            case "ad_complete":
                Log.i(TAG, "ad_complete- start");
                complete(false);
                break;

            case "ad_progress":
                this.prograss = progress;
                Log.i(TAG, "progress: " + prograss + " ad_duration: " + duration + " skip: " + skipTime +
                        " skipTimePersent:" + skipTimePersent);
                progress();
                break;
            case "ad_duration":
                // Non-positive durations are ignored, so an earlier value stays.
                if (progress > 0) {
                    Log.i(TAG, "ad_duration: " + progress);
                    duration = progress;
                }
                break;
            case "ad_error":
                error();
                break;
            case "ad_empty":
                empty();
                break;
            case "ad_resume":
                doTrackerEvent("resume");
                break;
            case "ad_pause":
                doTrackerEvent("pause");
                break;
            case "ad_link_click":
                doTrackerEvent("link_click");
                break;
            // ad_start sends only the 0% counters: impressions, start and creativeView.
            case "ad_start":
                doTracker(0);
                break;
        }
    }

    /**
     * Вызывается, когда показывать нечего
     */
    protected void empty() {
        // Having nothing to show ends the ad without the 100% counters.
        complete(true);
    }

    /**
     * Метод вызывается когда выбрасывается эксепшн или ошибка в механизме показа
     */
    protected void error() {
        // Error callbacks are sent first, then the ad ends without the 100% counters.
        doTrackerEvent("error");
        complete(true);
    }

    /**
     * Завершает показ один раз
     *
     * @param error true — завершение без трекинга окончания видео
     */
    private void complete(boolean error) {
        Log.i(TAG, "ad_finish:" + isComplete);
        // isComplete makes ad_finish go out only once, even if complete, skip, error and empty all
        // arrive.
        if (!isComplete) {
            isComplete = true;
            if (!error) doTracker(100);
            action("ad_finish", 0, null);
        }
    }

    private void click() {
        Log.i(TAG, "skipTime: " + skipTime * 1000 + " progress:" + prograss);
        // A skip needs an offset, and both progress and duration must be past it. For example,
        // skipTime 5 skips at 6000 of 30000 ms but does nothing at 4000. The skip callback fires
        // only while not complete; then ad_stop and ad_finish follow.
        if (skipTime >= 0 && skipTime * 1000f < prograss && skipTime * 1000f < duration) {
            if (!isComplete) doTrackerEvent("skip");
            Log.i(TAG, "skip");
            action("ad_stop", 0, null);
            complete(true);
        }
    }

    private void progress() {
        if (!adInit) {
            return;
        }
        // Percent played, used for the counters. For example, 7500 of 30000 ms gives 25, which
        // sends any still unused 0% and 25% counters.
        long prgP = (duration == 0 ? 0 : Math.round(prograss * 100f / duration));
        doTracker((int) prgP);
        // Whole seconds left. In the last second this is 0, and no skip or countdown action is
        // sent.
        long nTxt = (duration - prograss) / 1000;
        Log.i(TAG, "progress: " + prograss + " duration: " + duration + " skipTime: " + skipTime + " nTxt: " + nTxt);
        if (duration > 0 && prograss > 0 && nTxt > 0) {
            Log.i(TAG, "skipTime:" + skipTime + " skip progress:" + (skipTime - prograss / 1000) + " duration:" + (duration - 1000));
            if (skipTimePersent > 0) {
                // For example, duration 30000 ms and 20% give skip 6000 ms and skipTime 6.
                long skip = Math.round(duration * skipTimePersent / 100f);
                skipTime = (int) ((skip + 999) / 1000);   // the click (seconds) skips from the same point
                // Before the skip point the value is progress toward it, so 3000 of 6000 gives 50.
                // After it, the value is progress through the rest, so 7500 gives 1500 * 100 /
                // 24000, rounded to 6.
                if (skip > prograss) {
                    long prgPersent = Math.round(prograss * 100f / skip);
                    action("ad_till_skip_percent", prgPersent, null);
                    Log.i(TAG, "skipTime2: " + skipTime + " skip progress: " + skip + " prograss: " + prograss);
                } else {
                    long prgPersent = Math.round((prograss - skip) * 100f / (duration - skip));
                    Log.i(TAG, "skipTime: " + skip + " skip progress: " + prgPersent + " prograss: " + prograss);
                    action("ad_skip", prgPersent, null);
                }
            } else
                if (skipTime >= 0 && skipTime * 1000L < (duration - 1000)) {
                    if (skipTime * 1000L > prograss) {
                        long prgPersent = Math.round(prograss * 100f / (skipTime * 1000L));
                        action("ad_till_skip_percent", prgPersent, null);
                        Log.i(TAG, "skipTime2: " + skipTime + " progress: " + prograss + " duration: " + duration);
                        action("ad_skip_time_lost", ((skipTime * 1000L) - prograss), null);
                    } else {
                        // Past the offset, the value is the share of the remaining part already
                        // played.
                        long prgPersent = Math.round((prograss - skipTime * 1000L) * 100f / (duration - skipTime * 1000L));
                        Log.i(TAG, "skipTime2: " + skipTime + " skip progress: " + prgPersent + " prograss: " + prograss);
                        action("ad_skip", prgPersent, null);
                    }
                } else {
                    Log.i(TAG, "ad_till_end:" + nTxt);
                    // duration is positive here because of the guard above, so this division is
                    // safe from zero.
                    long prgPersent = Math.round(prograss * 100f / duration);
                    action("ad_till_end_percent", prgPersent, null);
                }
        }
    }

    // Checked by doTrackerEvent(); a call that finds it set is retried 10 ms later on a new
    // Handler.
    private boolean isDoTrackerEvent = false;

    /**
     * Вызов событий
     */
    private void doTrackerEvent(String eventName) {
        Log.i(TAG, "isDoTrackerEvent:" + isDoTrackerEvent + " event: " + eventName);
        if (isDoTrackerEvent) {
            new Handler().postDelayed(() -> doTrackerEvent(eventName), 10);
            return;
        }
        isDoTrackerEvent = true;
        // Callbacks run on the UI thread of the current activity. With no activity nothing is
        // sent, and the entries stay unused.
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    int countProgress = 0;
                    // A concurrent change to the map during this loop is caught and logged, and
                    // the remaining entries are left unsent.
                    for (Map.Entry<String, ArrayList<EventCall>> item : aEvents.entrySet()) {
                        if (item.getKey().equals(eventName)) {
                            for (EventCall ev : item.getValue()) {
                                if (ev.use) {
                                    countProgress++;
                                    doEventsName(ev.name);
                                    ev.use = false;
                                    String aptLink = ev.url;
                                    // Each URL request is posted to a Handler, and its response is
                                    // not handled.
                                    new Handler().postDelayed(() ->
                                            XMLTransport.getInstance().api(aptLink, null), 0);
                                    Log.i(TAG, "call event: " + ev.name + "  url:" + ev.url);
                                }
                            }
                            Log.i(TAG, "doEvents: " + eventName + " count: " + countProgress);
                        }
                    }
                    // The event metric is reported whenever this block runs, even when no entry
                    // matched.
                    collMetrics(eventName);
                } catch (ConcurrentModificationException e) {
                    Log.i(TAG, "ConcurrentModificationException", e);
                }
            });
        }
        // The flag is cleared right after scheduling, before the UI work runs.
        isDoTrackerEvent = false;
    }

    private void doEventsName(String eventName) {
        if (aCallEvents != null && !aCallEvents.contains(eventName)) {
            aCallEvents.add(eventName);
            collMetrics(eventName);
            Log.i(TAG, "ads index: " + AdManager.getAdsIndex() + " call events: " + eventName);
        }
    }

    /**
     * Отправляет все ещё не вызванные счётчики с позицией не больше текущего прогресса
     */
    private void doTracker(int progress) {
        Log.i(TAG, "prg:" + progress);
        // Every key at or below progress is checked, not only the exact one. A jump from 0 to 100
        // therefore still sends the 25, 50 and 75 counters, and complete(false) passes 100 to send
        // everything left.
        for (Map.Entry<Integer, ArrayList<EventCall>> item : aCounters.entrySet()) {
            Integer searchPos = item.getKey();
            if (item.getValue().isEmpty()) {
                continue;
            }
            if (searchPos <= progress) {
                Log.i(TAG, "propgressSearch:" + progress + " Value: " + searchPos + " >searchPos: " + searchPos + " -OK");
                doTrackerExec(searchPos);
            }
        }
    }

    private void doTrackerExec(int pos) {
        if (aCounters.get(pos) == null) {
            return;
        }
        ArrayList<EventCall> ar = aCounters.get(pos);
        if (ar != null) {
            for (EventCall evt : ar) {
                // use is cleared before the request, so a repeated progress event cannot send the
                // same entry again; the response callbacks only log.
                if (evt.use) {
                    Log.i(TAG, "progress Search call: " + pos + " aEventsCurrent: " + evt.name);
                    evt.use = false;
                    doEventsName(evt.name);
                    XMLTransport.getInstance().api(evt.url, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String body) {
                            Log.i(TAG, "doTracker progress event: " + evt.name + " pos: " + pos + " url:" + evt.url);
                        }

                        @Override
                        public void onError(int code, Message mError) {
                            Log.i(TAG, "doTracker progress event: " + evt.name + " pos: " + pos + " url:" + evt.url + "\n" +
                                    "code: " + code + " message:" + mError.getMessage());
                        }
                    });
                    Log.i(TAG, "doTracker progress event: " + evt.name + " pos: " + pos + " url:" + evt.url);
                }
            }
        }
    }

    // Receives true when a media file is ready and false otherwise.
    public interface PreparePlayListener {
        void onComplete(boolean status);
    }

    /**
     * Готовит медиафайл, при необходимости загружает VAST по ссылке
     */
    public void preparePlay(PreparePlayListener preparePlayListener) {
        // A media file found by init() means ready at once; otherwise only a VASTAdTagURI can lead
        // to one.
        if (mediaFile == null) {
            if (inLine.VASTAdTagURI != null) {
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + inLine.VASTAdTagURI);
                // The tag URL goes through the banner's getUrl() and then
                // UniqueManager.updateUrl() before loading.
                String urlVast = banner.getUrl(inLine.VASTAdTagURI.trim());
                urlVast = UniqueManager.updateUrl(urlVast);
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + urlVast);
                VastLoader.getInstance().load(urlVast, new VastLoader.LoadVast() {
                    @Override
                    public void onLoad(XmlData data) {
                        if (data == null) {
                            Log.i(TAG, "AdPlayDialog  ads: 0");
                        } else {
                            Log.i(TAG, "AdPlayDialog  ads: " + data.getAds().length);
                            XMLVastModels.Ad[] ads = data.getAds();
                            // Only the first returned ad is used. It replaces ad, init() adds its
                            // trackers, and preparePlay() runs again, which loads once more if
                            // that ad also has no media file but a tag URI.
                            if (ads.length > 0) {
                                AdPlay.this.ad = ads[0];
                                init();
                                preparePlay(preparePlayListener);
                                return;
                            }
                        }
                        preparePlayListener.onComplete(false);
                    }

                    @Override
                    public void onError(int code, Message mError) {
                        Log.i(TAG, "AdPlayDialog onError:" + code);
                        // Both branches report false to the listener and send adv_error_load with
                        // the status code; a 500 does so in the opposite order.
                        if (mError.status_code == 500) {
                            preparePlayListener.onComplete(false);
                            action("adv_error_load", mError.status_code, null);
                        } else {
                            action("adv_error_load", mError.status_code, null);
                            preparePlayListener.onComplete(false);
                        }
                        // Code -2 is reported as a parse error, and any other code as load_error_
                        // followed by the code.
                        if(code == -2){
                            collMetrics("load_parse_error");
                        }else {
                            collMetrics("load_error_" + code);
                        }
                    }
                });
            } else {
                preparePlayListener.onComplete(false);
            }
        } else {
            preparePlayListener.onComplete(true);
        }
    }

    /**
     * Функция проигрывания
     */
    public void play() {
        preparePlay(status -> {
            if (status) {
                collMetrics(mediaFile.getType());
                // adInit turns on progress handling, and playIndex counts successful starts.
                adInit = true;
                setPlayIndex(playIndex + 1);
                Log.i(TAG, "VastLoader AdPlayDialog:" + mediaFile.getValue() + " type:" + mediaFile.getType());
                // ad_play_file carries the chosen media file, and ad_info carries the nroa_inform
                // data, which may be null.
                action("ad_play_file", 0, mediaFile);
                action("ad_info", 0, info);
            } else {
                Log.i(TAG, "AdPlayDialog:empty");
                collMetrics("empty");
                // A failed preparation ends the ad through empty(), so the player still gets
                // ad_finish.
                empty();
            }
        });
    }

    public void cancel() {

    }

}
