/*
 * Runs the app's start-up screen: it checks the network, loads resources and signs the device in,
 * then routes to either the sign-in UI or the profile stage. The flow is event-driven.
 * onPostCreate schedules network(), whose callback starts AbTest with auth as its continuation,
 * and auth hands off to AuthManager. Later steps arrive as named events in call() or as results in
 * onActivityResult(), and lead into startApp, startEnter, skipRegister or selectProfile. Shared
 * state lives in static flags (showFTE, blockStart) and in global objects such as Users.network
 * and Users.user, which several methods both read and change.
 */
package ag.a24h;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.GiftManager;
import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.Managers.NetworkManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.UpdateManager;
import ag.a24h._leanback.activities.fragments.AuthFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.FTEDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h._leanback.system.PromoVideo4Fragment;
import ag.a24h._leanback.system.PromoVideoFragment;
import ag.a24h.api.AbTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.FailOverChecker;
import ag.common.models.JObject;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SberWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.ImageShow;
import ag.system.MemoryChecker;
import ag.system.RootChecker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.TreeMap;

public class Login2Activity extends InitAppActivity {
    private static final String TAG = Login2Activity.class.getSimpleName();
    protected TextView mVersion;
    protected TextView mVersionLow;

    protected View main;
    @Nullable
    protected RelativeLayout MainView;
    @Nullable
    protected FrameLayout info;
    /**
     * Time in milliseconds of the last network error actually shown; networkError() compares
     * against it to throttle repeats.
     */
    private long networkErrorTime = 0;
    /**
     * Full profile list from the last Profiles.list call, taken before any deep-link narrowing;
     * startProfile passes it on to the profile activity.
     */
    protected Profiles[] allProfiles;

    /**
     * Set only after the layout and views are bound in onCreate; onPostCreate finishes the
     * activity instead of starting the network step when it is still false.
     */
    private boolean isCreate = false;
    private boolean isUpdate = false;
    protected AuthFragment authFragment;

    /**
     * Static, so it persists across instances in the process; the "skip_register_start" event
     * clears it so skipRegister bypasses the FTE dialog.
     */
    public static boolean showFTE = true;
    protected FTEDialog fteDialog;
    /**
     * When true, startProfile logs the user out instead of opening the profile screen.
     */
    public static boolean blockStart = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        handleIntent(intent);
    }

    /**
     * Passes a null continuation, so the deep link is handled with nothing run afterwards.
     */
    private void handleIntent(Intent intent) {
        DeepLinkManger.run(intent, this, null);
    }

    @Override
    public View getMainView() {
        return main;
    }

    /**
     * Throttles the network error message to one per five seconds. For example, errors at t=0 ms,
     * 3000 ms and 6000 ms show at 0 and 6000 only, because the timestamp is updated only when a
     * message is shown.
     */
    private void networkError() {
        if (System.currentTimeMillis() - networkErrorTime < 5 * 1000)
            return;
        networkErrorTime = System.currentTimeMillis();

        // Error id 1 keeps this message separate from the ids 2 and 4 used by auth and profile
        // errors.
        GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network)), 1L);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        Log.i(TAG, "isStart:" + a24hApplication.isStart);
        FailOver.setFailOver(false);
        // If another live activity exists, this launch either replaces it or defers to it. With a
        // null channel the old one is finished and start-up continues; with no deep link this
        // instance only calls super and returns, so isCreate stays false and onPostCreate finishes
        // it.
        Activity current = WinTools.getLastActivity();
        if (current != null && !current.isFinishing() && !current.isDestroyed()) {
            Log.i(TAG, "exist");
            if (DataMain.isNullChannel()) {
                Log.i(TAG, "restart");
                current.finish();
            } else {
                Log.i(TAG, "isNullChannel");
                if (!DeepLinkManger.exist(getIntent())) {
                    Log.i(TAG, "DeepLinkManger");
                    Log.i(TAG, "current.isFinishing: " + current.getClass() + " intent: " + getIntent().getDataString());
                    super.onCreate(savedState);
                    return;
                } else {
                    Log.i(TAG, "restart2");
                    current.finish();
                }
            }
        }

        super.onCreate(savedState);
        // Resets shared start-up state so that a fresh login pass does not inherit the
        // full-screen, deep-link or parental-control flags.
        DeepLinkManger.setIsUse(false);
        ScreenState.setFullScreen(false);
        ParentControl.parentControlCheck = false;
        a24hApplication.isStart = true;
        ActivityManager.setStartActivity(this.getClass());
        try {
            if (!isCreate) {
                setContentView(R.layout.activity_login2);
            }

            MainView = findViewById(R.id.MainView);
            mainView = main = findViewById(R.id.main);
            info = findViewById(R.id.info);

            showSplashQuick();

            FailOverChecker.restore();

            isCreate = true;
            Log.i(TAG, "login init");
            if (!"login".equals(Metrics.getCurrentPage())) {
                Metrics.initState();
                Metrics.pageIndex("login");
            }

            // init() runs after the views are bound and before the version labels are filled.
            init();

            mVersion = findViewById(R.id.versionTop);
            mVersionLow = findViewById(R.id.ver);
            showVersion();

            Log.i(TAG, "device_serials_id:" + Device.getUniqueID());
            MemoryChecker.memory("create");
        } catch (OutOfMemoryError | InflateException ex) {
            Log.i(TAG, "OutOfMemoryError | InflateException", ex);
            freeMemory();
            a24hApplication.getSelf().restartApplication();
        }
        // Runs even when the try block failed, but not on the early-return path above.
        Configuration.load(null);
    }

    /**
     * Shows a provisional version line with an empty IP placeholder and no provider; showSupport
     * later overwrites mVersion with the real remote address and provider name.
     */
    private void showVersion() {
        if (mVersionLow != null) {
            // The lower version label is filled only after a 500 ms delay.
            new Handler().postDelayed(() -> mVersionLow.setText(Info.version()), 500);
        }
        if (mVersion != null) {
            mVersion.setText(getString(R.string.login_app_info, Info.version(), getString(R.string.emptyIP), ""));
        }

        if (findViewById(R.id.ver_title) != null) {
            ((TextView) findViewById(R.id.ver_title)).setText(R.string.settings_info_version);
        }
        if (findViewById(R.id.ip_title) != null) {
            ((TextView) findViewById(R.id.ip_title)).setText(R.string.settings_info_ipadress);
        }
        if (findViewById(R.id.support_title) != null) {
            ((TextView) findViewById(R.id.support_title)).setText(R.string.settings_info_support);
        }
        // Reveals the info panel that startAppWithParent and skipRegister hide again.
        if(info != null)
            info.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);
        // On a rooted device, when the check_root resource is enabled, both dialog buttons close
        // the activity and the network step is never scheduled.
        if(WinTools.getBool(R.bool.check_root) && RootChecker.isDeviceRooted()) {
            BaseDialog.alert(WinTools.getString(R.string.message_error), WinTools.getString(R.string.root_access_message), WinTools.getString(R.string.button_close), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    Login2Activity.this.finish();
                }

                @Override
                public void onCancel() {
                    Login2Activity.this.finish();
                }
            }).setShowError(true).show();
            return;
        }
        // The 100 ms delay lets onPostCreate return before network() starts; an instance whose
        // onCreate took the early-return path is finished here instead.
        if (isCreate)
            new Handler().postDelayed(this::network, 100);
        else
            finish();
    }

    protected void network(){
        // Runs once the network is known. It fills the IP and support fields, raises the "network"
        // action, then starts the A/B test with auth() as the continuation, which begins the
        // sign-in chain.
        NetworkManager.run(() -> {
            initPartners();
            ((TextView) findViewById(R.id.ip)).setText(Users.network.remote);
            ((TextView) findViewById(R.id.support_info)).setText(Users.Network.support());
            Log.i(TAG, "support: " + Users.Network.support());
            this.action("network", 0, Users.network);
            AbTest.start(this::auth);
            showSupport(Users.network);
        });
    }

    /**
     * Installs a placeholder partner of unknown type; it is protected, so subclasses can override
     * it.
     */
    protected void initPartners(){
        Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(), "unknown", new Period(7,0,0)));
    }

    @Override
    protected void updateLocale() {
        super.updateLocale();
        // Rebuilds the auth fragment only if one was already created, by way of initAuth replacing
        // it with a fresh instance.
        if(authFragment != null)
            initAuth();
    }

    /**
     * Re-applies the localized titles of the info panel; the "updating_locale" event calls it
     * after showSupport.
     */
    protected void updateSupport(){
        if(findViewById(R.id.ver_title) != null)
            ((TextView) findViewById(R.id.ver_title)).setText(R.string.settings_info_version);
        if(findViewById(R.id.ip_title) != null)
            ((TextView) findViewById(R.id.ip_title)).setText(R.string.settings_info_ipadress);
        if(findViewById(R.id.support_title) != null)
            ((TextView) findViewById(R.id.support_title)).setText(R.string.settings_info_support);
    }

    /**
     * Builds the support text from the default contacts and, when present, from the provider
     * landing contacts. Null fields are written back as empty strings into the shared network
     * object. The text becomes empty when url, email and phone are all empty.
     */
    protected void showSupport(Users.Network Network) {
        showVersion();
        if(Network.default1.support.url == null) Network.default1.support.url = "";
        if(Network.default1.support.email == null) Network.default1.support.email = "";
        if(Network.default1.support.phone == null) Network.default1.support.phone = "";

        String support = getResources().getString(R.string.login_support,
                Network.default1.support.url, Network.default1.support.email, Network.default1.support.phone);

        if(
                Network.default1.support.url.isEmpty()
             && Network.default1.support.email.isEmpty()
             && Network.default1.support.phone.isEmpty()
        )
            support = "";

        // Provider landing contacts replace the default text. Their null fields are first filled
        // in place from the defaults. For example, a provider with a phone but a null url and
        // email takes the default url and email.
        if (Network.provider != null && Network.provider.landing != null && Network.provider.landing.support != null) {
            if(Network.provider.landing.support.url == null) Network.provider.landing.support.url = Network.default1.support.url;
            if(Network.provider.landing.support.email == null) Network.provider.landing.support.email = Network.default1.support.email;
            if(Network.provider.landing.support.phone == null) Network.provider.landing.support.phone = Network.default1.support.phone;
            support = getResources().getString(R.string.login_support,
                    Network.provider.landing.support.url == null ? Network.default1.support.url : Network.provider.landing.support.url,
                    Network.provider.landing.support.email == null ? Network.default1.support.email : Network.provider.landing.support.email,
                    Network.provider.landing.support.phone == null ? Network.default1.support.phone : Network.provider.landing.support.phone);
            if(
                    Network.provider.landing.support.url.isEmpty()
                 && Network.provider.landing.support.email.isEmpty()
                 && Network.provider.landing.support.phone.isEmpty()
            )
                support = "";
        }
        if(findViewById(R.id.support) != null)
            ((TextView) findViewById(R.id.support)).setText(support);
        Log.i(TAG, "ip:" + Network.remote);
        if (mVersion != null) {
            mVersion.setText(getString(R.string.login_app_info, Info.version(), Network.remote, Network.provider == null ? "" : Network.provider.name));
        }
        // The same app-info line is also written to the ipVal field when the layout has one.
        String verInfo = getResources().getString(R.string.login_app_info,
                Info.version(), Network.remote, Network.provider != null ? Network.provider.name : "");
        if(findViewById(R.id.ipVal) != null)
            ((TextView) findViewById(R.id.ipVal)).setText(verInfo);
    }

    /**
     * Type 2 goes straight to the update check and entry screen; every other type needs a
     * signed-in Users.user, and the activity finishes when it is null. Callers pass 1 from
     * "startApp", from onActivityResult and after an update restart, and the event id from
     * "startAppType".
     */
    protected void startApp(int type){
        Log.i(TAG, "startApp:" + type);
        GlobalVar.GlobalVars().app().updateApplication();
        if(!Vendor.isWildRed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MessagingWrapper.initTopics();
        }
        if(type == 2) {
            startEnter();
            return;
        }
        if(Users.user == null){
            finish();
            return;
        }
        // Registers the user with crash and analytics reporting; out-of-memory and null-pointer
        // failures here are logged and do not stop start-up.
        String serials = Vendor.getSerials();
        if(Users.network != null && Users.user != null) {
            try {
                SentryWrapper.initUser(serials);
                FirebaseWrapper.initUser();
                YandexWrapper.user(String.valueOf(Users.user.id), Users.user.is_guest, Device.getUniqueID());
            } catch (OutOfMemoryError | NullPointerException ex) {
                freeMemory();
                Log.i(TAG, "OutOfMemoryError | NullPointerException", ex);
            }
        }
        startAppWithParent();
    }

    /**
     * Hides the login panels while parental control is checked. loadProfiles is passed as the
     * first callback and this method as the second, so that path re-enters here and checks again.
     */
    protected void startAppWithParent() {
        if(info != null)
            info.setVisibility(View.GONE);
        if(MainView != null) MainView.setVisibility(View.GONE);

        ParentControl.checkState("", this::loadProfiles, this::startAppWithParent);
    }

    protected void loadProfiles(){
        Log.i(TAG, "loadProfiles");
        MainView.setVisibility(View.VISIBLE);
        showSplashQuick();

        // A one-element array so the anonymous callbacks below can clear the flag; a deep link
        // clears it to skip the info dialog.
        final boolean[] showProfileDialog = {true};
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                Login2Activity.this.allProfiles = profiles;
                // With a deep link, the list narrows to a single profile: the one whose id matches
                // the saved "last_profile", otherwise the first. For example, with profiles [A, B]
                // and last_profile B, it becomes [B], which then autostarts.
                if(DeepLinkManger.exist(getIntent())){
                    showProfileDialog[0] = false;
                    if(profiles != null && profiles.length > 0) {
                        Profiles first = profiles[0];
                        String last_profile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
                        for (Profiles p: profiles) {
                            if(p.id.equals(last_profile)) {
                                first = p;
                                break;
                            }
                        }
                        profiles = new Profiles[]{first};
                    }
                }

                // Autostart needs exactly one profile, and is off on Sber devices in child mode
                // when that profile is adult.
                boolean autostart = profiles != null && profiles.length == 1;
                if(autostart && Vendor.isSberValue() && SberWrapper.isChildModeEnabled && profiles[0].isAdult())
                    autostart = false;
                Log.i(TAG, "autostart: " + autostart);
                if(autostart) {
                    Users.renew(true);
                    Metrics.event("single_profile_start", 0);
                    profiles[0].setProfile(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profile) {
                            Users.renew(true);
                            Profiles.setCurrent(profile);
                            Log.i(TAG, "single_profile_start startApplication");
                            if (WinTools.getBool(R.bool.use_info_dialog) && showProfileDialog[0]) {
                                InfoDialogManager.loadStart("profile_reauth_guest", Login2Activity.this::startApplication);
                            } else {
                                startApplication();
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                            // If selecting the single profile fails, the error is shown and the
                            // whole profile load is retried after one second.
                            new Handler().postDelayed(Login2Activity.this::loadProfiles, 1000);
                        }
                    });
                } else {
                    // With zero or several profiles, or a blocked autostart, control passes to
                    // startWithProfile with the possibly narrowed list.
                    startWithProfile(profiles);
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Every list error is shown, but only codes 0 and 504 trigger a retry after one
                // second.
                showError(message);
                if(code == 0 || code == 504) // Ошибка сети
                    new Handler().postDelayed(() -> loadProfiles(), 1000);
            }
        });
    }

    protected void startEnter(){
        // The self_update flag chooses the updater; both paths continue into showEnter.
        if(getResources().getBoolean(R.bool.self_update)) {
            UpdateManager.check(this, this::showEnter);
        } else {
            UpdateManager.checkGoogle(this, this::showEnter);
        }
    }

    protected void auth(){
        // A network that is known but has no provider stops sign-in. The default login title and
        // description, or empty strings, are shown, and both buttons exit the app.
        if(Users.network != null && Users.network.provider == null) {
            BaseDialog.alertError(
                    Users.network.default1 != null && Users.network.default1.login != null && Users.network.default1.login.title != null
                            ? Users.network.default1.login.title
                            : "",
                    Users.network.default1 != null && Users.network.default1.login != null && Users.network.default1.login.description != null
                            ? Users.network.default1.login.description
                            : "",
                    WinTools.getString(R.string.dialog_close),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            WinTools.exitApp();
                        }

                        @Override
                        public void onCancel() {
                            WinTools.exitApp();
                        }
                    }
            ).show();
            return;
        }
        // Resources must load before authDepth runs; on failure the error is shown with id 2 and
        // auth is retried every second until it succeeds.
        Resources.load(new Resources.load() {
            @Override
            public void onLoad(Resources resources) {
                AuthManager.authDepth(Login2Activity.this, success -> {
                    if(success)
                        GlobalVar.GlobalVars().action("check_update", 0);
                });
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
                new Handler().postDelayed(() -> auth(), 1000);
            }
        });
    }

    /**
     * Shows the login background image, sized to the scaled tvWidthPT by tvHeightPT, and, if a
     * video URL is set, a video fragment in video_content. It returns early when the layout has no
     * promo view or the network has no login backgrounds.
     */
    protected void loadPromo() {
        Log.i(TAG, "loadPromo");
        if (findViewById(R.id.promo) == null)
            return;
        ImageView player = findViewById(R.id.promo);
        if (Users.Network.loginBackgrounds() == null)
            return;
        Users.Network.LoginBackgrounds bgs = Users.Network.loginBackgrounds();

        if (player != null && bgs.imageScale != null) {
            try {
                String url = bgs.imageScale.getUrl(bgs.imageScale.tvWidthPT);
                Log.i(TAG, "loadPromo url:" + url);
                ImageShow.load(url).into(player, new ImageShow.ISCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "loadPromo url:" + url + " success");
                    }

                    @Override
                    public void onError(Exception e, Drawable errorDrawable) {
                        Log.i(TAG, "onError", e);
                    }
                });

                player.getLayoutParams().width = GlobalVar.scaleVal(bgs.imageScale.tvWidthPT);
                player.getLayoutParams().height = GlobalVar.scaleVal(bgs.imageScale.tvHeightPT);
            } catch (NoClassDefFoundError exc) {
                Log.i(TAG, "NoClassDefFoundError", exc);
            }
        }

        if (bgs.tvVideo != null && !bgs.tvVideo.isEmpty()) {
            Log.i(TAG, "tvVideo url:" + bgs.tvVideo);
            // API 21 and above get PromoVideoFragment; older devices get PromoVideo4Fragment. Both
            // use commitAllowingStateLoss so the commit does not throw after the state has been
            // saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PromoVideoFragment fragment = new PromoVideoFragment();
                fragment.setPlayUrl(bgs.tvVideo);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.video_content, fragment, fragment.getClass().getName())
                        .commitAllowingStateLoss();
            } else {
                PromoVideo4Fragment fragment = new PromoVideo4Fragment();
                fragment.setPlayUrl(bgs.tvVideo);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.video_content, fragment, fragment.getClass().getName())
                        .commitAllowingStateLoss();
            }
            Log.i(TAG, "loadPromo create");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the inherited dialog so that it is not left attached while the activity is
        // paused.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");
        // Registers this activity as current for the global helpers before any dialogs or events
        // use them.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
        if(isUpdate) {
            isUpdate = false;
            checkUpdate(0);
        } else if( getIntent()!=null && getIntent().getAction() !=null && "CONTINUE_UPDATE".equals(getIntent().getAction())) {
            getIntent().setAction("");
            UpdateManager.restart(this, () -> startApp(1));
        }
    }

    @Override
    public void restoreView() {
        Log.i(TAG, "restoreView");
        // On non-mobile devices, applies a set of system UI flags that differs below KITKAT, and
        // keeps the screen on.
        if (!DeviceType.isMobile()) {
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0x0D06 : 0x0506);

            runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    public AuthFragment getAuthFragment() {
        return authFragment;
    }

    protected void showEnter() {
        // After any deep link is handled, a guest-capable setup skips registration, unless the
        // deep link sets "no_guest". Otherwise the FTE dialog is shown after 100 ms.
        DeepLinkManger.run(getIntent(), this, () -> {
            if(Users.isAllowGuest() && !DeepLinkManger.getBool("no_guest")) {
                // The auto-skip metric counts only when the current page is still "login".
                if("login".equals(Metrics.getCurrentPage()))
                    Metrics.event("auto_skip_guest", 0);
                action("skip_register", 0);
            } else {
                new Handler().postDelayed(this::showFTE, 100);
            }
        });
    }

    protected void startAuth() {
        startAuth(true);
    }

    /**
     * showLogo controls the splash, the info bar, the promo and the delayed splash hide. The auth
     * fragment is rebuilt in every case, after the splash is shown and before the promo loads.
     */
    protected void startAuth(boolean showLogo) {
        if(MainView != null) {
            MainView.setVisibility(View.VISIBLE);
        }
        if(info != null)
            info.setVisibility(View.VISIBLE);
        if(showLogo) {
            showSplashQuick();
        }
        if(showLogo) {
            findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        }
        initAuth();
        if(showLogo) {
            loadPromo();
        }
        if(showLogo) {
            // The splash stays for one second so the fragment and promo can appear behind it.
            new Handler().postDelayed(() -> {
                hideSplash();
            }, 1000);
        }
    }

    /**
     * Removes any previous AuthFragment before replacing the MainView container with a new one, so
     * at most one instance is held in authFragment.
     */
    protected void initAuth(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(authFragment != null){
            fragmentManager.beginTransaction()
                    .remove(authFragment)
                    .commitAllowingStateLoss();
            authFragment = null;
        }
        authFragment = new AuthFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.MainView, authFragment, authFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Null messages are ignored; id 4 is the one cleared by hideError(4L) in the "selectProfile"
     * and "ExitCreateProfile" events.
     */
    public void showError(Message message) {
        if (message == null)
            return;
        GlobalVar.GlobalVars().error(message, 4L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter keys skip the custom routing below and go straight to the default dispatch.
        if(GlobalVar.isEnter(event)) {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " widget: " + getCurrentFocus());
        // While data is loading every key is consumed.
        if(DataMain.isLoading())
            return true;
        boolean res = false;
        View focus = getCurrentFocus();
        if (focus != null) {
            // Walks from the focused view up through its parents. Each Common widget is offered
            // the key, but only when the walk up to the root finds no GONE ancestor. The walk
            // stops at the first widget that handles it.
            do {
                if (focus instanceof Common) {
                    // Only dispatch to the widget when none of its ancestors is hidden
                    View parent = focus;
                    while (true) {
                        parent = (View) parent.getParent();
                        if (parent != null) {
                            if (parent.getVisibility() == View.GONE)
                                break;
                            if (parent.getParent() instanceof View)
                                continue;
                        }
                        res = focus.dispatchKeyEvent(event);
                        break;
                    }
                    if (res) break;
                }
                focus = focus.getParent() instanceof View ? (View) focus.getParent() : null;
            } while (focus != null);
        }
        if (!res) {
            // Unhandled keys are then offered to each Base24hFragment, cast to Common.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof Base24hFragment) {
                    if (((Common) fragment).dispatchKeyEvent(event)) {
                        res = true;
                        break;
                    }
                }
            }
        }

        if (!res) {
            try {
                res = super.dispatchKeyEvent(event);
            } catch (IllegalStateException exc) {
                Log.i(TAG, "IllegalStateException", exc);
                return super.dispatchKeyEvent(event);
            }
        }

        return res;
    }

    /**
     * A pending gift for the "guest" or "main" key is checked before the profile stage. Non-guests
     * first refresh subscriptions, and go on to gift() whether that succeeds or fails.
     */
    protected void selectProfile() {
        String key = Users.isGuest() ? "guest" : "main";
        if(GiftManager.getInstance(key).exist()){
            if(Users.isGuest()) {
                gift(key);
            } else {
                Users.subscriptions(true, new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] subscriptions) {
                        gift(key);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        gift(key);
                    }
                });
            }
        } else {
            startProfile();
        }
    }

    protected void gift(String key){
        Log.i(TAG, "gift:" + key);
        GiftManager.getInstance(key).check((res, hasGift, obj, task) -> {
            EventsHandler activity = WinTools.getActivity();
            // The gift is shown only when one exists, its task is visible and a current activity
            // is set; closing it continues to startProfile.
            if(hasGift && task.isShow() && activity != null) {
                Log.i(TAG, "gift:" + task.getName());
                GiftManager.show(res, Login2Activity.this::startProfile);
            } else {
                Log.i(TAG, "gift:now");
                startProfile();
            }
        });
    }

    protected void startProfile() {
        Log.i(TAG, "startProfile");
        // A blocked start goes back one metrics page and logs out after 1.5 seconds instead of
        // opening profiles.
        if(blockStart){
            Metrics.backPage();
            new Handler().postDelayed(PropertyWrapper::logout, 1500);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MessagingWrapper.removeNewUser();
        }
        bFirstStart = true;
            // After any deep link is handled, opens the profile activity with the full profile
            // list. The current intent's action, data and "price" extra are copied, with price
            // defaulting to 0. The activity is started and this one finished after 100 ms.
            DeepLinkManger.run(getIntent(), this, () -> {
                Intent intent = new Intent(this, ActivityManager.profileActivity);
                intent.putExtra("profiles", allProfiles);
                if (getIntent() != null) {
                    intent.setAction(getIntent().getAction());
                    intent.setData(getIntent().getData());
                    intent.putExtra("price", getIntent().getFloatExtra("price", 0));
                    Log.i(TAG, "price: " + getIntent().getFloatExtra("price", 0));
                }
                intent.putExtra("FirstStart", true);
                runOnUiThread(() -> new Handler().postDelayed(() -> {
                    startActivity(intent);
                    finish();
                }, 100));
            });
    }

    @Override
    public void finish(){
        // Closes the FTE dialog with cancel rather than dismiss before finishing.
        if(fteDialog != null && fteDialog.isShowing())
            fteDialog.cancel();
        super.finish();
    }

    protected void showFTE(){
        // A non-empty map of FTE images triggers the dialog; a null or empty one goes straight to
        // startAuth. The log prints -1 for null.
        TreeMap<String, FullScaleImage> res = Resources.getResources().getHotfixFTE();

        Log.i(TAG, "showFTE: " + (res == null ? -1 : res.size()));
        if(res != null && !res.isEmpty()){
            fteDialog = new FTEDialog(this);
            fteDialog.setOnDismissListener(dialog -> {
                // Acts only when the dialog was not cancelled. The enter choice opens the auth UI;
                // any other choice skips registration, falling back to auth if that fails.
                if(fteDialog != null && !fteDialog.isCancel()) { // not cancel
                    if (fteDialog.isStartEnter()) {
                        startAuth();
                    } else {
                        AuthManager.skipRegister(false, success -> {
                            if(success)
                                GlobalVar.GlobalVars().action("check_update", 0);
                            else
                                startAuth();
                        });
                    }
                }
            });
            // Shown only while the activity is alive, so a dialog is not attached to a finishing
            // window.
            if(!isFinishing() && !isDestroyed())
                fteDialog.show();
        } else {
            startAuth();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(fteDialog != null && fteDialog.isShowing()) {
            fteDialog.dismiss();
            fteDialog = null;
        }
    }

    /**
     * Hides the login UI, then shows the FTE dialog if it is enabled and has images; otherwise it
     * skips registration directly, with "check_update" on success and the auth UI on failure.
     */
    protected void skipRegister(){
        hideSplash();
        if(MainView != null) MainView.setVisibility(View.GONE);
        if(info != null)
            info.setVisibility(View.GONE);
        Log.i(TAG, "skipRegister: " + showFTE);
        if(showFTE
                && Resources.getResources() != null
                && Resources.getResources().getHotfixFTE() != null
                && !Resources.getResources().getHotfixFTE().isEmpty()){
            showFTE();
        } else {
            AuthManager.skipRegister(false, success -> {
                if(success)
                    GlobalVar.GlobalVars().action("check_update", 0);
                else
                    startAuth();
            });
        }
    }

    /**
     * Called on the "playback_error" event; hides the promo video container so a failed video
     * leaves no empty area.
     */
    protected void playbackError(){
        if(findViewById(R.id.video_content) != null) {
            findViewById(R.id.video_content).setVisibility(View.GONE);
        }
    }

    @Override
    public void call(String method, long id, JObject obj) {
        // The base class sees every event first; the switch adds this screen's handling.
        super.call(method, id, obj);
        switch (method) {
            case "skip_register_start":
                // Falls through on purpose into "skip_register" after turning off the FTE dialog.
                showFTE = false;
            case "skip_register":
                skipRegister();
                break;
            case "start_auth":
                startAuth();
                break;
            case "recheck_network":
            case "network_connection_ok":
                network();
                break;
            case "exitApp":
                finish();
                break;
            case "ab_load":
                // Sets the lower version label at once, unlike the delayed update in showVersion.
                mVersionLow.setText(Info.version());
                break;
            case "startAppType":
                startApp((int) id);
                break;
            case "device_check":
                AuthManager.deviceCheck(null);
                break;
            case "startApp":
                startApp(1);
                break;
            case "backCode":
                showEnter();
                this.action("restore_state", 0);
                break;
            case "startEnter":
            case "start_app":
                startEnter();
                break;
            case "networkError":
                networkError();
                break;
            case "auth":
                auth();
                break;
            case "ShowEnter":
                showEnter();
                break;
            case "startApplication":
                startApplication();
                break;
            case "selectProfile":
            case "ExitCreateProfile":
                // Clears errors shown with id 4, such as profile errors, before the gift and
                // profile step.
                GlobalVar.GlobalVars().hideError(4L);
                selectProfile();
                break;
            case "promo_play_start":
                if (findViewById(R.id.promo) != null) {
                    findViewById(R.id.promo).setVisibility(View.GONE);
                }
                break;
            case "updating_locale":
                if(Users.network != null)
                    showSupport(Users.network);
                updateSupport();
                break;

            case "playback_error":
                playbackError();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {
        // The result code is mapped to an ActivityResult. start_app is handled before the switch
        // and has no case inside it.
        Log.i(TAG, "token:" + Auth.getCurrentToken());
        super.onActivityResult(requestCode, resultCode, in);
        ActivityResult res = ActivityResult.getValue(resultCode);
        Log.i(TAG, "ActivityResult:" + res);
        if(res == ActivityResult.start_app) {
            startApp(1);
        }
        switch (res) {
            case start_app_device:
                // On device check success, sign-in restarts through auth; on error the app starts
                // anyway with type 1.
                Device.deviceCheck(this::auth, (code, messageStr) -> startApp(1));
                break;
            case restart_app:
                network();
                break;
            case login_next:
                // Forwarded as an event; this class has no case for it, so only super.call handles
                // it.
                call("EnterPhoneMain", 0, null);
                break;
            default:
                break;
        }
    }
}
