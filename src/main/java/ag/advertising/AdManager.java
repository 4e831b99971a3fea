package ag.advertising;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.impl.PayDialogImplement;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.show.ShowFabric;
import ag.advertising.show.ShowImplementation;
import ag.advertising.unique.UniqueManager;
import ag.common.data.DataObject;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AdManager extends Events {

    protected static final String TAG = "AdManager";

    /**
     * Position in adsList, which holds the banners for the current place. It is reset to 0 by the
     * play() entry points, except the one that takes an AdPlay.
     */
    private static int adsIndex = 0;
    /**
     * Position in adsListLoad, which holds the parsed VAST ads. It is reset to 0 whenever a new
     * list is set.
     */
    private static int adsIndexLoad = 0;
    /**
     * Epoch milliseconds of the last ad. 0 means an ad is due at the next check.
     */
    private static long lastTimeAdvertising = 0;
    private static String currentPlace;

    private AdvertisingEventsListener advertisingEventsListener;
    private ActivityResult advertisingStatus;
    private static AdManager manager;

    private AdLinks adLinks; //загруженные
    private AdPlay adPlayCurrent;

    private ArrayList<AdLinks.Banner> adsList; //по месту размещения
    /**
     * Starts empty, so the list is never null before the first play().
     */
    private ArrayList<XMLVastModels.Ad> adsListLoad = new ArrayList<>(); //загруженные
    private AdLinks.Banner currentBanner;

    private ShowImplementation adPlayDialog;
    protected AdPlay.Info info;

    protected static final boolean showDialog = true;
    private DataObject playbackObject;
    private QuickPackets[] quickPackets;

    protected boolean isSkip = false;
    protected boolean hide = false;
    /**
     * Set while a payment flow is open. See startPayment().
     */
    protected boolean startPayment = false;

    public enum AdvertisingStatus {
        ok,
        empty,
        none,
        field,
        skip
    }

    public interface AdvertisingEventsListener {
        void onComplete(ActivityResult status);
    }

    public AdManager(EventsHandler eventsHandler) {
        super(eventsHandler);
    }

    @Override
    protected void onEvent(String event, long kay, Intent obj) {
        switch (event) {
            case "ad_play_file":
                play((XMLVastModels.MediaFile) obj.getSerializableExtra("obj"));
                break;
            case "ad_payment":
                payment();
                break;
            case "ad_skip_coll":
                skip();
                break;
            // A finished ad sets the result to ad_return and moves on to the next ad or banner.
            case "ad_finish":
                advertisingStatus = ActivityResult.ad_return;
                if (adPlayCurrent != null) {
                    adPlayCurrent.destroy();
                    adPlayCurrent = null;
                }
                playNext();
                break;

            // While an ad is playing, the cancel goes to it. Otherwise the session completes at
            // once.
            case "adv_cancel":
                if (adPlayCurrent != null) {
                    adPlayCurrent.cancel();
                } else {
                    complete();
                }
                break;
            case "adv_error_load":
                advertisingStatus = ActivityResult.ad_return_empty;
                complete();
                break;
            case "player_close":
                advertisingStatus = ActivityResult.ad_return_empty;
                complete();
                break;
            // The listener still receives ad_return_empty, while the activity result is set to
            // ad_return.
            case "adv_complete":
                advertisingStatus = ActivityResult.ad_return_empty;
                Activity activity = WinTools.CurrentActivity();
                if (activity != null) {
                    activity.setResult(ActivityResult.ad_return.index());
                    Log.i(TAG, "adv_complete: " + ActivityResult.ad_return.index());
                }
                complete();
                break;
            // Clearing the dialog makes the next play build a new one.
            case "pay_auth":
                adPlayDialog = null;
                break;
            case "ad_info":
                info = (AdPlay.Info) obj.getSerializableExtra("obj");
                break;


            case "on_activity_result":
                if (kay == ActivityResult.hide_dialog.index())
                    hide = true;
                break;
            case "offer_cancel":
                isSkip = false;
                startPayment = false;
                action("ad_resume", 0, null);
                 break;
        }

    }

    /**
     * Resetting the last ad time to 0 makes advertisingTime() return true on the next check. The
     * complete() call is delayed 10 ms so that adv_cancel is handled first.
     */
    protected void skip(){
        advertisingStatus = ActivityResult.ad_return_skip;
        action("adv_cancel", 0);
        setLastTimeAdvertising(0);
        new Handler().postDelayed(this::complete, 10);
    }

    /**
     * Repeated payment requests within 100 ms are ignored through isSkip. The flag is also cleared
     * by offer_cancel, by the pay dialog closing and by play().
     */
    protected void payment() {
        if (isSkip) {
            Log.i(TAG, "payment Skip");
            return;
        }
        isSkip = true;
        new Handler().postDelayed(() -> isSkip = false, 100);

        action("ad_pause", 0, null);
        if (playbackObject != null) {
            if (playbackObject instanceof ChannelList)
                Metrics.event("pay_channel_ad", playbackObject.getId(), "", "offer");
            if (playbackObject instanceof Content)
                Metrics.event("pay_content_ad", playbackObject.getId(), "", "offer");
        }

        startPayment();
    }

    private void startSelectPayment() {
        PayDialogImplement payDialog = PayDialog.crete(WinTools.getActivity());
        if (playbackObject instanceof ChannelList) {
            payDialog.setChannelList((ChannelList) playbackObject, 0);
        }
        if (playbackObject instanceof Content) {
            payDialog.setContent((Content) playbackObject);
            payDialog.setShowContent(true);
        }
        payDialog.setShowContent(true);
        payDialog.show();
        payDialog.setOnDismissListener(dialog -> {
            isSkip = false;
            startPayment = false;
            if (payDialog.isCancel())
                action("ad_resume", 0, null);
            else
                action("ad_pay_ok", 0);
        });
    }

    /**
     * With no buttons, or none of type "pay", the selection dialog opens. Otherwise only the
     * first button of type "pay" is used: with showOptions it opens the dialog, without it the
     * offer goes straight to Billing.
     */
    private void startContentPayment(Content content) {
        content.metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata data) {
                if (data.buttons == null || data.buttons.length == 0) {
                    startSelectPayment();
                    return;
                }

                for (Content.Metadata.Button b : data.buttons) {
                    if ("pay".equals(b.buttonType)) {
                        if (b.showOptions) {
                            startSelectPayment();
                        } else {
                            Billing.getInstance().offerMap(b.buttonData, new Billing.OfferResult() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onFail() {
                                    // A failed offer clears the flag and resumes the ad.
                                    startPayment = false;
                                    action("ad_resume", 0, null);
                                }
                            });
                        }
                        return;
                    }
                }
                startSelectPayment();
            }

            @Override
            public void onError(int error, Message message) {
                error();
            }
        });
    }

    /**
     * The checks run in order and the last match wins, so a Library object overrides the page and
     * subtitle chosen earlier.
     */
    private void error() {
        String subTitle = "";
        String page;
        if (playbackObject instanceof ChannelList) {
            subTitle = ((ChannelList) playbackObject).name;
            page = "pay_ad_channel_error";
        } else {
            page = "pay_ad_error";
        }

        if (playbackObject instanceof Content) {
            subTitle = ((Content) playbackObject).name;
            page = "pay_ad_content_error";
        }

        if (playbackObject instanceof Library) {
            subTitle = ((Library) playbackObject).title;
            page = "pay_ad_library_error";
        }

        // The page is remembered so both closing paths can restore it with Metrics.back().
        String currentPage = Metrics.getCurrentPage();
        Metrics.pageIndex(page);
        ConfirmDialog confirmDialog = BaseDialog.alertError(
                subTitle,
                WinTools.getString(R.string.no_tariffs),
                WinTools.getString(R.string.dialog_close),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.back(currentPage);
                        action("ad_resume", 0, null);
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(currentPage);
                        action("ad_resume", 0, null);
                    }
                });
        // The fixed width applies only to non-mobile devices.
        if (!DeviceType.isMobile())
            confirmDialog.setWidth(550);
        confirmDialog.show();
    }

    /**
     * The startPayment flag stops a second payment flow from opening until the first one is
     * dismissed, fails or is cancelled. Only ChannelList and Content start a flow.
     */
    private void startPayment() {
        this.hide = false;
        if (WinTools.getActivity() != null && !startPayment) {
            this.startPayment = true;
            action("ad_pause", 0, null);
            if (playbackObject instanceof ChannelList)
                startSelectPayment();

            if (playbackObject instanceof Content)
                startContentPayment((Content) playbackObject);
            else if (!(playbackObject instanceof ChannelList)) {
                this.startPayment = false;
                action("ad_resume", 0, null);
            }
        }
    }

    protected void play(XMLVastModels.MediaFile file) {
        isSkip = false;
        startPayment = false;
        inner_play_dialog(file);
    }

    protected void inner_play(XMLVastModels.MediaFile file) {
        Log.i(TAG, "inner_play: " + file);
        action("play_file", 0, file);
        // Only the first quick packet is sent.
        if (quickPackets != null && quickPackets.length > 0) {
            action("play_quick_packets", 0, quickPackets[0]);
        }
    }


    /**
     * The ad dialog is shown only when the session is started and the screen is full screen. An
     * existing dialog is reused for the next file, and a null file closes it.
     */
    protected void inner_play_dialog(XMLVastModels.MediaFile file) {
        Log.i(TAG, "inner_play_dialog isStarted:" + AdManager.isStarted() + " fullScreen: " + ScreenState.isFullScreen());
        GlobalVar.GlobalVars().action("hide_epg_quick", 0);
        if (AdManager.isStarted() && ScreenState.isFullScreen()) {
            // Key input is blocked for 100 ms while the dialog takes over.
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100 );
            if (adPlayDialog == null) {
                if (eventsActivity != null) {
                    this.adPlayDialog = ShowFabric.getInstance(eventsActivity);
                    adPlayDialog.setInfo(adPlayCurrent == null ? null : adPlayCurrent.info);
                    adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);
                    adPlayDialog.setMediaFile(file);
                    adPlayDialog.setOnDismissListener(dialogInterface -> {
                        // The field can already be null here when complete() has dismissed and
                        // cleared it. In that case the result reported is ad_return.
                        if (adPlayDialog != null) {
                            Log.i(TAG, "onDismiss: " + adPlayDialog.getResult());
                            int result = adPlayDialog.getResult();
                            action("player_pause", 0);
                            AdStarter.setIsActive(true);
                            new Handler().postDelayed( () -> GlobalVar.GlobalVars().action("ad_finish_play", result), 100);
                        } else {
                            new Handler().postDelayed( () -> GlobalVar.GlobalVars().action("ad_finish_play", ActivityResult.ad_return.index()), 100);
                        }
                    });
                    if (adLinks != null)
                        adPlayDialog.setAllowDisable(adLinks.allow_disable);

                    adPlayDialog.show();
                }

            } else {
                adPlayDialog.play(file);
                adPlayDialog.setInfo(adPlayCurrent == null ? null : adPlayCurrent.info);
                adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);

                if (!adPlayDialog.isShowing())
                    adPlayDialog.show();

                if (file == null) {
                    adPlayDialog.dismiss();
                }
            }
        }
    }

    /**
     * Single shared instance. Later calls rebind it to the new handler through onCreate() instead
     * of creating another.
     */
    public static AdManager instance(EventsHandler activity) {
        if (manager == null) {
            manager = new AdManager(activity);
        } else {
            manager.onCreate(activity);
        }
        return manager;
    }

    public void play(DataObject playbackObject, Stream stream, String place, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.playbackObject = playbackObject;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        AdManager.currentPlace = place;
        AdManager.setAdsIndex(0);
        play(stream.adLinks, new XMLVastModels.Ad[0]);
    }

    /**
     * adsIndex and the play index are not reset here, so banner fetching continues from the
     * previous position. adPlay must be non-null.
     */
    public void play(ChannelList playbackObject, Stream stream, String place, XMLVastModels.Ad[] serverReplaces, AdPlay adPlay, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.playbackObject = playbackObject;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        AdManager.currentPlace = place;
        play(stream.adLinks, serverReplaces, adPlay);
    }

    protected static boolean isStarted = false;

    public static boolean isStarted() {
        return isStarted;
    }

    public static void setStarted(boolean started) {
        isStarted = started;
    }

    /**
     * Marks the session started and resets AdPlay's play index, which counts against
     * maxAdvertising. A preloaded AdPlay from AdStarter is reused and bound to the current
     * handler.
     */
    public void play(DataObject playbackObject, Stream stream, String place, XMLVastModels.Ad[] serverReplaces, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        AdManager.isStarted = true;
        this.playbackObject = playbackObject;
        this.quickPackets = null;
        AdPlay.setPlayIndex(0);
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        AdManager.currentPlace = place;
        adPlayCurrent = AdStarter.getPreloadsAdPlay();
        AdManager.setAdsIndex(0);

        if (adPlayCurrent != null) {
            adPlayCurrent.addCalls(eventsActivity);
            play(stream.adLinks, serverReplaces, adPlayCurrent);
        } else if (serverReplaces != null) {
            play(stream.adLinks, serverReplaces);
        } else {
            play(stream.adLinks, new XMLVastModels.Ad[0]);
        }
    }



    /**
     * Ends the session. With a dialog open, it dismisses the dialog and then clears the field.
     * Otherwise, when the current activity is AdPlayActivity, that activity gets ad_finish_play
     * with ad_return_skip.
     */
    private void complete() {
        action("pbLoading", 0);
        Log.i(TAG, "complete");
        AdManager.setLastTimeAdvertising(AdManager.getLastTimeAdvertising());
        if (this.adPlayCurrent != null) {
            this.adPlayCurrent.destroy();
            this.adPlayCurrent = null;
        }

        if (adPlayDialog != null) {
            AdStarter.setIsActive(true);
            Log.i(TAG, "adPlayDialog setResult:" + adPlayDialog.getResult());
            adPlayDialog.dismiss();
            adPlayDialog = null;
            collBack();
        } else {
            collBack();
            if (WinTools.getActivity() instanceof AdPlayActivity) {
                AdStarter.setIsActive(true);
                new Handler().postDelayed( () -> GlobalVar.GlobalVars().action("ad_finish_play", ActivityResult.ad_return_skip.index()), 10);
            }
        }
    }

    /**
     * The listener always runs on the UI thread and gets the status held at that moment. It is not
     * called when there is no current activity.
     */
    private void collBack() {
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (advertisingEventsListener != null) {
                    advertisingEventsListener.onComplete(advertisingStatus);
                }
            });
        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    public static void setAdsIndex(int adsIndex) {
        AdManager.adsIndex = adsIndex;
        Log.i(AdManager.TAG, "ADLoadNumber: adsIndex " + adsIndex );
    }

    public static void setCurrentPlace(String currentPlace) {
        AdManager.currentPlace = currentPlace;
    }

    public static String getCurrentPlace() {
        return AdManager.currentPlace;
    }

    public static void setLastTimeAdvertising(long last) {
        // The logged diff is in seconds and is negative for past times.
        Log.i(TAG, "period: set lastTimeAdvertising = " + last + " diff:" + ((last-System.currentTimeMillis())/1000));
        AdManager.lastTimeAdvertising = last;
    }

    /**
     * The period is in seconds and the test is strictly greater. Example: 600999 ms since the last
     * ad gives diff 600, so a period of 600 returns false.
     */
    public static boolean advertisingTime(long period) {
        long diff =  (System.currentTimeMillis() - lastTimeAdvertising ) / 1000;
        Log.i(TAG, "period: diff "+ diff +" lastTimeAdvertising:" + lastTimeAdvertising + " period: " + period + " ad show:" +  (diff > period));
        return diff > period;
    }

    public static long getLastTimeAdvertising() {
        return lastTimeAdvertising;
    }

    /**
     * A null adLinks is replaced with an empty one. An unknown place leaves adsList empty.
     * serverReplaces must be non-null, because Arrays.asList rejects null.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] serverReplaces) {
        if (adLinks == null) adLinks = new AdLinks();

        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0) + " currentPlace: " + AdManager.currentPlace);
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);

        adsList = new ArrayList<>();
        switch (AdManager.currentPlace) {
            case "vod_post_pause_roll":
                if (adLinks.post_pause_roll != null)
                    adsList = new ArrayList<AdLinks.Banner>(Arrays.asList(adLinks.post_pause_roll));
                break;
            case "vod_pre_roll":
            case "live":
            case "archive":
                if (adLinks.pre_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            case "vod_middle_roll":
            case "archive_middle_roll":
                if (adLinks.middle_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.middle_roll));
                break;
            case "vod_post_roll":
                if (adLinks.post_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.post_roll));
                break;
        }

        // Server-supplied ads are played before any banner is fetched.
        adsListLoad = new ArrayList<>(Arrays.asList(serverReplaces));
        adsIndexLoad = 0;
        Log.i(TAG, "ADLoadNumber: size:" + adsList.size() + " adsIndexLoad: " + adsIndexLoad);
        playNext();
    }

    /**
     * Unlike the other overload, this one has no null guards. adLinks and the array chosen for the
     * place must be non-null. Any unknown place falls back to pre_roll, and playback starts
     * through adPlay instead of playNext().
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] serverReplaces, AdPlay adPlay) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0) );
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);

        switch (AdManager.currentPlace) {
            case "vod_post_pause_roll":
                adsList = new ArrayList<>(Arrays.asList(adLinks.post_pause_roll));
                break;
            case "vod_middle_roll":
            case "archive_middle_roll":
                adsList = new ArrayList<>(Arrays.asList(adLinks.middle_roll));
                break;
            case "vod_post_roll":
                adsList = new ArrayList<>(Arrays.asList(adLinks.post_roll));
                break;
            default:
                adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
        }
        Log.i(TAG, " ADLoadNumber: size2:" + adsList.size());
        adsListLoad = new ArrayList<>(Arrays.asList(serverReplaces));
        adsIndexLoad = 0;

        adPlay.play();
    }

    /**
     * Key events stay blocked while the VAST request runs, and are released 200 ms after it loads.
     * The loaded ads are appended to adsListLoad, and playNext() continues from there.
     */
    private void playBanner(AdLinks.Banner banner) {
        WinTools.blockKeyEvents(true);
        try {
            Log.i(TAG, "place: " + AdManager.getCurrentPlace() + " channel: " + (playbackObject == null ? 0 : playbackObject.getId()));
            Metrics.advertisement("0", "request", AdManager.getCurrentPlace(), AdManager.getAdsIndex(),
                    playbackObject == null ? 0 : playbackObject.getId());
            String replacedAdUrl = UniqueManager.updateUrl(banner.url);
            Log.i(TAG, "AdPlayDialog  play: " + replacedAdUrl);
            VastLoader.getInstance().load(replacedAdUrl, new VastLoader.LoadVast() {
                @Override
                public void onLoad(XmlData xmlData) {
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);

                    if (xmlData == null) {
                        Log.i(TAG, "AdPlayDialog  ads: 0");
                        Metrics.advertisement("0", "load_0", AdManager.getCurrentPlace(), AdManager.getAdsIndex(),
                                playbackObject == null ? 0 : playbackObject.getId());

                    } else {
                        Metrics.advertisement("0", "load_" + xmlData.getAds().length, AdManager.getCurrentPlace(), AdManager.getAdsIndex(),
                                playbackObject == null ? 0 : playbackObject.getId());
                        Log.i(TAG, "AdPlayDialog  ads: " + xmlData.getAds().length);
                        Collections.addAll(adsListLoad, xmlData.getAds());

                    }
                    if (xmlData !=null && xmlData.getAds().length > 0) {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + replacedAdUrl + " system: "+ xmlData.getAds()[0].id);
                    }

                     playNext();
                }

                @Override
                public void onError(int error, Message message) {
                    WinTools.blockKeyEvents(false);
                    Log.i(TAG, "AdPlayDialog:  error: " + error);
                    Metrics.advertisement("0", "load_error"+"_"+ error, AdManager.getCurrentPlace(), AdManager.getAdsIndex(),
                            playbackObject == null ? 0 : playbackObject.getId());
                    GlobalVar.GlobalVars().action("adv_error_load", 1);
                }
            });
        } catch (NullPointerException e) {
            WinTools.blockKeyEvents(false);
            GlobalVar.GlobalVars().action("adv_error_load", 1);
            Log.i(TAG, "NullPointerException", e);
        }
    }

    /**
     * Drains the VAST ads already loaded (adsListLoad) before asking for the next banner. Only
     * when both are used up, or AdPlay's play index reaches adLinks.maxAdvertising, is complete()
     * posted. Does nothing unless isStarted is set.
     */
    private void playNext() {
        if (AdManager.isStarted()) {
            if (adsIndexLoad < adsListLoad.size()) {
                XMLVastModels.Ad ad = adsListLoad.get(adsIndexLoad++);
                // The previous AdPlay is destroyed before it is replaced, so only one is ever
                // held.
                if (adPlayCurrent != null) {
                    adPlayCurrent.destroy();
                }
                adPlayCurrent = new AdPlay(ad, currentBanner, eventsActivity, playbackObject == null ? 0 : playbackObject.getId());
                adPlayCurrent.play();
            } else {
                Log.i(TAG,"ADLoadNumber: adv_complete: " + adsIndex + " of " + adsList.size() + " getPlayIndex: " + AdPlay.getPlayIndex());
                // Example: with maxAdvertising 2 and three banners, no further banner is requested
                // once the play index reaches 2, even though adsList still has one left.
                if (adLinks != null && adsIndex < adsList.size() && AdPlay.getPlayIndex() < adLinks.maxAdvertising) {
                    Log.i(TAG,"ADLoadNumber: adsIndex: " + adsIndex);
                    currentBanner = adsList.get(adsIndex++);
                    new Handler().postDelayed(() -> playBanner(currentBanner),10);
                } else {
                    Log.i(TAG,"ADLoadNumber: adv_complete: " + adsIndex + " of " + adsList.size());
                    Log.i(TAG,"ADLoadNumber: getPlayIndex: " + AdPlay.getPlayIndex() + " of " + (adLinks == null ? 0 : adLinks.maxAdvertising));

                    Log.i(TAG, "adv_complete:" + adsIndex + " of " + (adLinks == null ? 0 : adsList.size()));
                    new Handler().postDelayed(this::complete, 10);

                }
            }
        }
    }
}
