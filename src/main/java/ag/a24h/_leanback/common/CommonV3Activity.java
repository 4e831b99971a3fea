/*
 * Adds the settings dialog, the packets dialog and the payment flow on top of EventsActivity's
 * action/call event dispatch. Payment commands arriving in call go to payPacket, payQuickPackets
 * or subscribe, and all of them pass through payCheck. payCheck runs a fixed chain of gates: login
 * for guests, a denial in Sber child mode, the parental PIN and the agreement dialog, before the
 * purchase step runs. The resultRunnable field is shared across these paths: a pay method stores
 * the follow-up step, the activity-result launcher runs it when the billing screen reports
 * success, and the cancel branches clear it. The static flags onlyPackets, onlySettings and
 * allowSettings decide whether a dialog reopens after it is dismissed or is refused altogether.
 */
package ag.a24h._leanback.common;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PacketsDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.BillingProvider;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.PacketDialog;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

public class CommonV3Activity extends EventsActivity {
    protected static final String TAG = CommonV3Activity.class.getSimpleName();

    /**
     * Chooses what to resume after a dialog closes: live playback in OnlyTV mode or in full
     * screen, the main screen when no row set is selected (id 0), and otherwise the previously
     * loaded data.
     */
    protected void restart() {
        if (OnlyTV.isActive())
            PlaybackObjectType.setPlaybackObjectType( PlaybackObjectType.live );

        if (OnlyTV.isActive() || ScreenState.isFullScreen()) {
            action("start_play_live", 0);
            // If no channel is current, it falls back to Profiles.getLast(0) so that
            // restart_playback has a channel to play.
            if (ChannelList.getCurrent() == null) {
                ChannelList.setCurrent( Profiles.getLast(0));
            }
            action("restart_playback", 0);
        } else if (RowSets.getCurrentRowSetID() == 0) {
            action("start_main", 0);
        } else {
            action("restore_data", 0);
        }
    }
    /**
     * Renews the user and then reloads language-dependent data. When the load finishes, the main
     * loader is hidden at once and reload_data follows 500 ms later.
     */
    protected void newLocale() {
        Log.i(TAG, "newLocale");
        Users.renew(false);
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.language, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                new Handler().postDelayed(() -> action("reload_data", 0), 500);
                action("hide_main_loader", 0, null);
            }
            @Override
            public void onInfo(String message) {
                GlobalVar.GlobalVars().info(new Message(new Message.Error( message )), 2);
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    protected SettingsGlobalDialog settingsDialog;
    @Override
    protected void startSettings(long startId) {
        // reached through showSettings, which has asked the PIN already
        startSettings(startId, false);
    }
    /**
     * A non-null settingsDialog means a dialog is already open, so a second call only hides the
     * settings overlay and shows the back view. When checkAccess is set and settings are
     * PIN-protected, the PIN is asked first, and on success this method is re-entered 10 ms later
     * with checkAccess false so the PIN is not asked twice.
     */
    protected void startSettings(long startId, boolean checkAccess) {
        new Handler().postDelayed(() -> action("pause_play", 0), 100);
        if (settingsDialog == null) {
            // The locale is recorded before the dialog opens so the dismiss listener can detect a
            // language change made inside settings and call newLocale.
            String locale = getCurrentLocale();
            if (!allowSettings) {
                new Handler().postDelayed(() -> {
                    action("hide_settings", 0);
                    action("show_back", 0);
                }, 100);
                return;
            }
            if (checkAccess && ParentalSettings.settingsAccess()) {
                WinTools.blockKeyEvents(false);
                ParentControl.parentControlCheckSettingsAccess(new ParentControlCallback() {
                    @Override
                    public void success() {
                        new Handler().postDelayed(() -> startSettings(startId, false), 10);
                    }
                    @Override
                    public void cancel() {}
                });
            } else {
                initActively( false);
                // The adult flag is recorded for the same reason. If it changed, the current
                // profile is re-applied and newLocale runs whether that load succeeds or fails.
                boolean isAdult = Profiles.isAdultProfile();
                settingsDialog = new SettingsGlobalDialog(CommonV3Activity.this);
                settingsDialog.setStartId( startId );
                settingsDialog.show();
                settingsDialog.setOnDismissListener(dialog -> {
                    if (!"login".equals(Metrics.getCurrentPage()))
                        Metrics.back("home");
                    // In settings-only mode the dialog reopens after 100 ms, and key events stay
                    // blocked until 200 ms, covering the gap between dismissal and reopening.
                    if (onlySettings) {
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(() -> startSettings(0), 100);
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                    } else {
                        action("hide_settings", 0);
                        action("show_back", 0);
                        restart();
                    }
                    Log.i(TAG, "locale: " +locale+ " current: "+getCurrentLocale());
                    if (!locale.equals(getCurrentLocale())) {
                        newLocale();
                    }

                    if (isAdult != Profiles.isAdultProfile()) {
                        if (Profiles.getCurrent() != null) {
                            Profiles.getCurrent().setProfile(new Profiles.LoadProfile() {
                                @Override
                                public void onLoad(Profiles profile) {
                                    newLocale();
                                }
                                @Override
                                public void onError(int code, Message message) {
                                    newLocale();
                                }
                            });
                        }

                    }
                    // Cleared last, after the locale and profile checks, so the next startSettings
                    // call opens a fresh dialog instead of treating settings as still shown.
                    settingsDialog = null;
                });
            }
        } else {
            new Handler().postDelayed(() -> {
                action("hide_settings", 0);
                action("show_back", 0);
            }, 100);
        }

    }

    /**
     * Static, so they apply to every instance. onlyPackets and onlySettings make the matching
     * dialog reopen itself on dismiss, and allowSettings false makes startSettings refuse to open.
     */
    public static boolean onlyPackets = false;
    public static boolean allowSettings = true;
    public static boolean onlySettings = false;

    private PacketsDialog packetsDialog;
    @Override
    protected void startPackets(long startId) {
        new Handler().postDelayed(() -> action("pause_play", 0), 100);
        // The same open-guard pattern as settings: a non-null field means the packets dialog is
        // showing, so a repeat call only hides the overlay.
        if (packetsDialog == null) {
            Metrics.pageIndex("packets");
            packetsDialog = new PacketsDialog(CommonV3Activity.this);
            packetsDialog.show();
            packetsDialog.setOnDismissListener(dialog -> {
                // Cleared first in the listener so that the delayed startPackets(0) in
                // packets-only mode finds the field empty and opens a new dialog.
                packetsDialog = null;
                Metrics.back("home");
                if (onlyPackets) {
                    WinTools.blockKeyEvents(true);
                    new Handler().postDelayed(() -> startPackets(0), 100);
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                } else {
                    action("hide_settings", 0);
                    new Handler().postDelayed(() -> action("show_back", 0), 100);
                    restart();
                }
            });
        } else {
            new Handler().postDelayed(() -> {
                action("hide_settings", 0);
                action("show_back", 0);
            }, 100);
        }
    }

    /**
     * The pending purchase step. It is set by the pay methods, run by someActivityResultLauncher
     * on a successful result, and set to null when the user cancels a gate in payCheck.
     */
    protected Runnable resultRunnable;
    public final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Metrics.back( SettingsManager.getPage(3).statName);
                Log.i(TAG, "ActivityResultLauncher: "+result.getResultCode());
                // Success is either the standard RESULT_OK or the app's payment_success result
                // code. Any other code leaves resultRunnable unrun.
                if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == ag.a24h.common.events.ActivityResult.payment_success.index()) {
                    if (resultRunnable != null) resultRunnable.run();
                }
            });

    /**
     * The base handler runs first. Each case then casts data to the type its command implies, so a
     * sender must pass a matching object; only open_packet checks the type before casting.
     */
    @Override
    public void call(String command, long id, JObject data) {
        super.call(command, id, data);
        switch (command) {
            case "pay_packet":
                payPacket("pay", (Packet) data);
                break;
            case "pay_quick_packets":
                // The subscribe result is ignored for this command.
                payQuickPackets("pay", (QuickPackets) data, new BillingProvider.SubscribeResult() {
                    @Override
                    public void onResult(boolean success) {
                    }
                });
                break;
            case "pay_can_subscribe":
                subscribe("pay",(Purchase)data, false);
                break;
            case "open_packet":
                if (data instanceof Packet) openPacket((Packet) data);
                break;
        }
    }

    /**
     * An existing pay object is kept, not overwritten. auth reads it after a login to build the
     * deep link that resumes the purchase.
     */
    protected void subscribe(String prefix, Purchase subscription, boolean noCheckAccess) {
        if (PayDialog.getPayObject() == null) PayDialog.setPayObject(subscription);
        payCheck( prefix, subscription.agreement, noCheckAccess, () -> payCanSubscribe(subscription));
    }

    /**
     * The gates run in this order: a guest must log in and the whole check then restarts; Sber
     * child mode shows a denial and stops; the parental PIN is asked unless noCheckParentControl
     * is set; a non-empty agreement must be accepted. Only after these does action run. Every
     * cancel branch sends pay_restore_focus, and most also clear resultRunnable.
     */
    protected void  payCheck(String prefix, String agreement, boolean noCheckParentControl , Runnable action){
        if (Users.isGuest()) {
            // Retrying the full check after login also applies the Sber, PIN and agreement gates
            // to the newly logged-in user.
            auth(prefix, () -> payCheck(prefix, agreement, noCheckParentControl, action) );
        } else {
            if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
                BaseDialog.alert(WinTools.getString(R.string.pay_sber_title), WinTools.getString(R.string.pay_sber_denied), WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        call("pay_restore_focus", 0, null);
                    }

                    @Override
                    public void onCancel() {
                        resultRunnable = null;
                        call("pay_restore_focus", 0, null);
                    }
                }).show();
                return;
            }

            if (!noCheckParentControl && ParentalSettings.payAccess() ) {
                // After a correct PIN the access time is refreshed and payCheck recurses with the
                // PIN gate bypassed, so the flow continues to the agreement step.
                new Handler().postDelayed(() -> ParentControl.parentControlCheck(false, "pay_password_dialog", WinTools.getString(R.string.pincode_access_pay_description), new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        payCheck(prefix, agreement, true, action );
                    }
                    @Override
                    public void cancel() {
                        resultRunnable = null;
                        call("pay_restore_focus", 0, null);
                    }
                }), 100);
            }  else if (agreement != null && !agreement.isEmpty()) {
                AgreementDialog agreementDialog = new AgreementDialog((EventsActivity) getActivity());
                agreementDialog.setAccepted( true );
                // The agreement page is tagged as a subscription when the settings dialog is open
                // and as a payment otherwise.
                String prefix2 = SettingsDialog.IsShow() ? "subscription" : "pay";
                agreementDialog.setUrl(agreement, prefix2);
                agreementDialog.setTitle(getString(R.string.settings_support_agreement));
                agreementDialog.setOnDismissListener(dialog -> {
                    if (agreementDialog.isCancel()) {
                        resultRunnable = null;
                        call("pay_restore_focus", 0, null);
                    } else {
                        // The dismiss listener fires on both accept and cancel, so isCancel
                        // decides whether the purchase proceeds.
                        action.run();
                    }
                });
                agreementDialog.show();
                agreementDialog.setCancelable(true);
            } else {
                action.run();
            }
        }
    }
    /**
     * Applies the same Sber, PIN and agreement gates without the guest check. After a correct PIN
     * it goes through subscribe, and so back through payCheck, instead of continuing here.
     */
    protected void  subscribeOld(Purchase subscription, boolean noCheckParentControl ){

        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
            BaseDialog.alert(WinTools.getString(R.string.pay_sber_title), WinTools.getString(R.string.pay_sber_denied), WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    call("pay_restore_focus", 0, null);
                }

                @Override
                public void onCancel() {
                    call("pay_restore_focus", 0, null);
                }
            }).show();
            return;
        }

        if (!noCheckParentControl && ParentalSettings.payAccess() ) {
            new Handler().postDelayed(() -> ParentControl.parentControlCheck(false, "pay_password_dialog", WinTools.getString(R.string.pincode_access_pay_description), new ParentControlCallback() {
                @Override
                public void success() {
                    AgeTime.setAccessTime();
                    subscribe("", subscription, true );
                }
                @Override
                public void cancel() {
                    call("pay_restore_focus", 0, null);
                }
            }), 100);
        } else if (subscription != null) {
            if (subscription.agreement != null && !subscription.agreement.isEmpty()) {
                AgreementDialog agreementDialog = new AgreementDialog((EventsActivity) getActivity());
                agreementDialog.setAccepted( true );
                String prefix2 = SettingsDialog.IsShow() ? "subscription" : "pay";
                agreementDialog.setUrl(subscription.agreement, prefix2);
                agreementDialog.setTitle(getString(R.string.settings_support_agreement));
                agreementDialog.setOnDismissListener(dialog -> {
                    if (agreementDialog.isCancel()) {
                        call("pay_restore_focus", 0, null);
                    } else {
                        payCanSubscribe(subscription);
                    }
                });
                agreementDialog.show();
                agreementDialog.setCancelable(true);
            } else {
                payCanSubscribe(subscription);
            }
        }
    }
    /**
     * Only failure is reported, as payment_fail. Nothing in this method reacts to success.
     */
    protected void payCanSubscribe(Purchase subscription) {
        Billing.getInstance().subscribe(subscription, new Billing.OfferResult() {
            @Override
            public void onSuccess() {}
            @Override
            public void onFail() {
                action("payment_fail", 0);
            }
        });
    }

    /**
     * The metrics page is captured before any gate dialog opens and is passed to subscribeStart
     * when the launcher reports success. The empty agreement means payCheck never shows an
     * agreement dialog for quick packets.
     */
    protected void  payQuickPackets(String prefix, QuickPackets data, BillingProvider.SubscribeResult result ){
        String page = Metrics.getCurrentPage();
        resultRunnable = () -> BillingProvider.getInstance().subscribeStart(page, data, someActivityResultLauncher, result);
        payCheck(prefix, "", false, () ->
                BillingProvider.getInstance().subscribe(data, true, someActivityResultLauncher)
        );
    }
    /**
     * After the PIN, a confirmation dialog shows the packet title, total price and period, with
     * the title tinted green. Accepting both stores and runs the subscribe step, so the same step
     * can run again from the launcher result.
     */
    protected void  payCanQuickPackets(QuickPackets data, boolean noCheckParentControl ){
        if (!noCheckParentControl && ParentalSettings.payAccess() ) {
            new Handler().postDelayed(() -> ParentControl.parentControlCheck(false, "pay_password_dialog", WinTools.getString(R.string.pincode_access_pay_description), new ParentControlCallback() {
                @Override
                public void success() {
                    AgeTime.setAccessTime();
                    payCanQuickPackets( data, true);
                }
                @Override
                public void cancel() {
                    call("pay_restore_focus", 0, null);
                }
            }), 100);
        } else {
            HashMap<Integer, Integer> colorMap = new HashMap<>();
            colorMap.put(R.id.title, getResources().getColor(R.color.dialog_title_green));
            Metrics.pageIndex("pay_confirm");
            BaseDialog.confirm(getString(R.string.subscribe_title),
                    getString(R.string.packet_message, data.getTitle(), Constants.amount(data.totalPrice), data.getPeriod().timeString()),
                    getString(R.string.packet_message_ok), getString(R.string.dialog_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            resultRunnable = () -> {
                                BillingProvider.getInstance().subscribe( data, true, someActivityResultLauncher);
                            };
                            resultRunnable.run();
                        }
                        @Override
                        public void onCancel() {
                            // Returns metrics to the page that was current before pay_confirm was
                            // recorded.
                            Metrics.backLast();
                            call("pay_restore_focus", 0, null);
                        }
                    }
            ).setColorMaps( colorMap ).show();
        }
    }
    /**
     * On cancel, the metrics page recorded before the dialog is restored and focus is returned. On
     * success the access time is set with 30. A newly registered user continues straight into
     * success. An existing user is loaded instead, then this activity is replaced by the start
     * activity, carrying a deep link that resumes the pending purchase.
     */
    protected void  auth(String prefix, Runnable success) {
        String page = Metrics.getCurrentPage();
        AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
        authDialog.setPhoneTitle( WinTools.getString(R.string.settings_pay_auth_phone));
        authDialog.setPrefixPage("pay");
        authDialog.setShowGift(false);
        authDialog.setOnDismissListener(dialog -> {
            if (authDialog.isCancel()) {
                Metrics.back( page );
                call("pay_restore_focus", 0, null);
            } else {
                AgeTime.setAccessTime(30);
                if (authDialog.isNew()) {
                    success.run();
                } else {
                    Activity activity = getActivity();
                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users user) {
                            action("pay_auth", 0);
                            // The activity is captured before the asynchronous user load. If it
                            // was null, the restart is skipped and only pay_auth is sent.
                            if (activity != null) {
                                Intent startActivity = new Intent(getBaseContext(), ActivityManager.startActivity);
                                // The link points to a packet, a channel list, or content with
                                // /play appended, depending on the pay object's class. The pay
                                // object is then cleared so a later login does not resume the same
                                // purchase.
                                if (PayDialog.getPayObject() != null) {
                                    DataObject payObject = PayDialog.getPayObject();
                                    Uri data = null;
                                    if (payObject instanceof Purchase) data = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/ipacket/" + payObject.getId());
                                    if (payObject instanceof ChannelList) data = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/ichannels/" + payObject.getId());
                                    if (payObject instanceof Content) data = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/icontent/" + payObject.getId() + "/play");

                                    if (data != null) startActivity.setData(data);
                                    PayDialog.setPayObject( null );
                                }
                                // The start activity is launched and this one finished 100 ms
                                // after the user loads.
                                new Handler().postDelayed(() -> {
                                    startActivity(startActivity);
                                    getActivity().finish();
                                }, 100);
                            }
                        }

                        @Override
                        public void onError(int code, Message result) {
                            GlobalVar.GlobalVars().error(result, 2);
                        }
                    });
                }
            }
        });
        authDialog.show();
    }
    /**
     * The same shape as payQuickPackets, except that the packet's own agreement is checked and the
     * subscribe result is ignored.
     */
    protected void  payPacket(String prefix, Packet data ){
         String page = Metrics.getCurrentPage();
         resultRunnable = () -> BillingProvider.getInstance().subscribeStart(page, data, someActivityResultLauncher, new BillingProvider.SubscribeResult(){
             @Override
             public void onResult(boolean success) {
             }
         });
         payCheck(prefix, data.agreement, false, () ->
                 BillingProvider.getInstance().subscribe(data, someActivityResultLauncher)
         );
    }
    /**
     * Skips the PIN and agreement gates. Guests log in first, and the subscribe call after login
     * is passed directly to auth rather than stored in resultRunnable.
     */
    protected void  payPacketOld(Packet data) {
        if (Users.isGuest()) {
            auth("", () -> BillingProvider.getInstance().subscribe(data, someActivityResultLauncher)  );
        } else {
            resultRunnable = () -> BillingProvider.getInstance().subscribe(data, someActivityResultLauncher);
            resultRunnable.run();
        }
    }
    /**
     * Only shows the packet's details dialog; no payment gate runs here.
     */
    protected void openPacket(Packet packet) {
        PacketDialog packetDialog = new PacketDialog(CommonV3Activity.this);
        packetDialog.setPacket(packet);
        packetDialog.show();
    }
}
