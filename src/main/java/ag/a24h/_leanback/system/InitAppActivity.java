/*
 * Launch activity that gets from app start to the main screen. startWithProfile first lets a deep
 * link take over, otherwise authorises the device if needed, then either signs in to the device's
 * current profile automatically or asks for a profile. Once a profile is chosen the flow reaches
 * startApplication, which shows the splash and runs the global data loader once; on completion a
 * deep link is tried again with start() as the fallback, and start() waits for the payment check
 * before opening the main activity and closing this one. checkUpdate verifies clock and time zone
 * before checking for updates, and call routes named commands to these steps.
 */
package ag.a24h._leanback.system;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.Managers.TimeZoneManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InitAppActivity extends EventsActivity {
    /**
     * Static, so the value is shared by every instance for the life of the process; a PLAYBACK
     * intent sets it back to true.
     */
    public static boolean bFirstStart = true;
    protected static final String TAG = "InitAppActivity";
    protected View mainView;
    protected TextView mVersion;
    protected TextView loadInfo;
    protected NetworkConnectionErrorDialog dlg;
    /**
     * Guards startApplication so the global loader starts only once; onActivityResult clears it
     * for request code 102 to allow a fresh start.
     */
    protected boolean bStartApplication = false;

    protected View splash;

    public View getSplash(){
        return splash;
    }
    public TextView getLoadInfo() {
        return loadInfo;
    }

    public void profile(Profiles currentProfile) {
        currentProfile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onError(int code, Message error) {
                // A failed profile switch falls back to the profile selection screen instead of
                // starting the app.
                enterProfile();
            }

            @Override
            public void onLoad(Profiles profile) {
                Profiles.setCurrent( profile);
                action("startApplication", 0);
            }
        });
    }

    public void enterProfile(){
        callMain("selectProfile", 0, null);
    }

    protected void startMain(long step) {
        callMain("startAppType", step, null);
    }

    public void startWithProfile(final Profiles[] allProfile) {
        String action;
        boolean bAutoLogin;

        Log.i(TAG, "startWithProfile");

        splash.setAlpha(1);
        if (findViewById(R.id.versionTop) != null)
            findViewById(R.id.versionTop).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        action =  intent.getAction();
        bAutoLogin = GlobalVar.GlobalVars().getPrefBoolean( "autologin", false);
        Log.i(TAG, "autologin:" + bAutoLogin + " bFirstStart:" + bFirstStart);

        // A PLAYBACK action forces automatic sign-in regardless of the stored autologin
        // preference.
        if (action != null && action.equals("PLAYBACK")) {
            bAutoLogin = true;
            bFirstStart = true;
        }

        Profiles enterProfile = Device.getDevice() == null ? null : Device.getDevice().currentProfile();

        // When the deep link manager reports it handled the intent, the normal start path stops
        // here.
        if (DeepLinkManger.run( getIntent(), this, () -> {

        }))
            return;

        // no authorized device yet: authorize first, then retry
        if (Device.getDevice() == null) {
            AuthManager.auth(success -> {
                // Re-enters this method once authorisation succeeds and a device exists, so the
                // profile decision is made with the new device.
                if (success && Device.getDevice() != null)
                    startWithProfile( allProfile);
                else
                    action("auth", 0);
            });
        } else if (enterProfile != null && bFirstStart && bAutoLogin)
            callMain("start_profile", 0, enterProfile);
        else
            enterProfile();
    }

    protected void startProfile(final Profiles profile) {
        Log.i(TAG, "startProfile: " + profile.name);

        // The profile is made current locally before the server call, and both outcomes below
        // continue to startApplication, so a failed switch still starts the app with this profile
        // set.
        Profiles.setCurrent(profile);
        Profiles.setProfile(profile.id, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                if (WinTools.getBool(R.bool.use_info_dialog)) {
                    // Keeps the main view hidden while the info dialog is shown and restores it
                    // only when the dialog's completion callback runs.
                    if (mainView != null)
                        mainView.setVisibility(View.GONE);
                    InfoDialogManager.loadStart( "profile_reauth_guest", () -> {
                        action("startApplication", 0);
                        if (mainView != null)
                            mainView.setVisibility(View.VISIBLE);
                    });
                }
                else
                    callMain("startApplication", 0, null);
            }

            @Override
            public void onError(int code, Message error) {
                callMain("startApplication", 0, null);
            }
        });
    }

    public void checkUpdate(int step) {
        // Step 0 first checks the clock and then the time zone; if either check returns true it
        // has taken over the flow and re-enters with step 1 through its callback, otherwise step 1
        // runs directly.
        if (step == 0) {
            if (TimeZoneManger.checkTime(() -> checkUpdate(1)))
                return;
            if (TimeZoneManger.checkTimeZone(() -> checkUpdate(1)))
                return;
            checkUpdate(1);
            return;
        }
        // The self_update resource flag picks UpdateManager.check or UpdateManager.checkGoogle;
        // both continue to startMain with the same step.
        if (getResources().getBoolean( R.bool.self_update))
            UpdateManager.check(this, () -> { startMain(step);
            });
        else
            UpdateManager.checkGoogle( this, () -> { startMain( step);
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code skip the update handler and continue with step 1
        // directly.
        if (requestCode == UpdateManager.UPDATE_CODE)
            UpdateManager.onRequestPermissionsResult( permissions, grantResults,this, () -> { startMain(1);});
        else
            startMain(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVersion = (TextView) findViewById(R.id.versionTop);
    }

    protected void hideSplash(){
        if (splash != null) {
            Log.i(TAG, "Splash:hide");
            splash.animate().alpha(0).setDuration(500).start();
        }
    }
    protected void showSplash(){
        if (splash != null) {
            Log.i(TAG, "Splash:show");
            splash.setVisibility(View.VISIBLE);
            splash.animate().alpha(1).setDuration(300).start();
        }
    }

    protected void showSplashQuick(){
        if (splash != null) {
            Log.i(TAG, "Splash:show");
            splash.setVisibility(View.VISIBLE);
            splash.setAlpha(1);
        }
    }

    @Override
    public void call(String param, long step, JObject object) {
        super.call(param, step, object);
        switch (param){
            case "start_profile":
                if (object instanceof Profiles)
                    startProfile((Profiles) object);
                break;
            case "check_update":
                checkUpdate((int) step);
                break;
            case "hide_splash":
                hideSplash();
                break;
            case "show_splash":
                showSplash();
                break;
        }
    }

    protected void init(){
        loadInfo = findViewById(R.id.loadInfo);
        splash = findViewById( R.id.splash);
        // Only an ImageView splash gets the drawable; other view types keep their own content.
        if (splash instanceof ImageView)
            ((ImageView) splash).setImageResource(R.drawable.splash);
        loadInfo = findViewById(R.id.loadInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including the first one after onCreate.
        action("restart", 0);
    }

    protected void startApplication() {
        Log.i(TAG, "startApplication: " + bStartApplication);
        // Everything up to the guard runs on every call, so repeated calls still refresh the logo,
        // progress bar and splash even when loading has already started.
        if (findViewById(R.id.logomain) != null && findViewById(R.id.logomain).getAlpha() == 0f) {
            findViewById(R.id.logomain).animate().setDuration(1500).alpha(1).start();
        }
        GlobalVar.GlobalVars().app().updateApplication();
        if (findViewById(R.id.pbMainLoading) != null) {
            findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.splash).animate().alpha(1).setDuration(500).start();
        MemoryChecker.memory("startApplication");
        if (bStartApplication)
            return;
        bStartApplication = true;

        showSplash();
        if (mVersion != null) {
            Log.i(TAG, "mVersion:VISIBLE");
            mVersion.bringToFront();
            mVersion.setVisibility(View.VISIBLE);
        }
        if (loadInfo != null) {
            loadInfo.setVisibility(View.VISIBLE);
            loadInfo.bringToFront();
            loadInfo.setText( R.string.loading_start);
        }

        // The loader's callbacks drive the rest of startup: onLoad either finishes on cancel or
        // moves on through the deep link check to start().
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                if (InitAppActivity.this.findViewById(R.id.pbMainLoading) != null) {
                    InitAppActivity.this.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                }
                if (loadInfo != null) {
                    loadInfo.setText(R.string.loading_start);
                }
                Log.i(TAG, "isCancel: " + GlobalDataLoader.getInstance().isCancel());
                if (GlobalDataLoader.getInstance().isCancel()) {
                    finish();
                    return;
                }

                // Deep links are checked a second time here, now that data is loaded, with start()
                // as the path taken when none applies.
                DeepLinkManger.run( getIntent(), InitAppActivity.this, () -> InitAppActivity.this.start());
            }

            @Override
            public void onInfo(String data) {
                Message msg = new Message();
                msg.error = new Message.Error(data);
                // Progress text goes to the loadInfo view when either the progress bar or loadInfo
                // exists, and only falls back to a global info message when neither does.
                if (findViewById(R.id.pbMainLoading) != null ) {
                    findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.loadInfo)).setText(msg.error.message);
                } else if (loadInfo != null)
                    loadInfo.setText(msg.error.message);
                else
                    GlobalVar.GlobalVars().info(msg, 4);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }

    /**
     * Takes the last path segment of the intent data as a number, for example 125 from a path
     * ending in /125; it returns 0 with no intent, no data, no segment or a non-numeric segment.
     */
    protected long getDeepId(){
        Intent intent  = getIntent();
        if (intent == null)
            return 0;

        Uri data = intent.getData();
        if (data == null)
            return 0;

        long deep_id;
        try {
            String lastPath = data.getLastPathSegment();
            deep_id = lastPath == null ? 0 : Long.parseLong(lastPath);
        } catch (NumberFormatException nfe) {
            Log.i(TAG, "NumberFormatException", nfe);
            deep_id = 0;
        }
        return deep_id;
    }

    protected void filter(){
        Destination destination = new Destination();
        destination.setId( String.valueOf( getDeepId()));
        destination.type = "filter";

        destination.start(null, null);
        Metrics.event("deeplink_filter", destination.getId() );

        // The activity closes itself one second after opening the filter destination.
        new Handler().postDelayed( this::finish, 1000);
    }

    public void start(){
        Log.i(TAG, "START");


        if (Users.user != null) {
           FirebaseWrapper.setUserProperty();
        }

        GlobalVar.GlobalVars().app().updateApplication();

        if (!Vendor.isWildRed())
            AndroidTVWrapper.initChannels();

        MemoryChecker.memory("start");

        Uri uri;
        uri  = getIntent().getData();

        // The default content URI has no path segments, so action stays empty; the action is only
        // written to the log.
        if (uri == null)
            uri = Uri.parse("content://" + WinTools.getContext().getPackageName() + "/");
        String action = "";
        if (!uri.getPathSegments().isEmpty()) {
            action = uri.getPathSegments().get( 0);
        }
        Log.i(TAG, "START: " + uri + " action: " + action);

        // The main activity receives the same action and data as the intent that started this one.
        Intent it = new Intent(this, ActivityManager.getMainActivity());
        it.setAction(getIntent().getAction());
        it.setData(getIntent().getData());

        // Launching waits for the payment check, so a debt dialog is shown before the main screen
        // opens.
        checkPayment(( ) -> {
            startActivity(it);
            finish();
        });
    }

    public interface StartApplication{
        public void star();
    }

    /**
     * Calls back at once when the check_payment_state resource is false. Otherwise it loads
     * subscriptions and, if a debt exists, shows a debt dialog whose cancellation either continues
     * with the callback or goes back a page when no callback was given; with no debt and no
     * callback nothing further happens.
     */
    public static void checkPayment(StartApplication call) {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.check_payment_state)){
            if (call != null)
                call.star();
            return;
        }

        Users.subscriptions(true, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] list) {
                Users.Debt debt = Users.debt();
                if (debt != null) {
                    Log.i(TAG, "debt sum:" + debt.sum + " time:" + debt.time);
                    DebtDialog dialog = new DebtDialog(WinTools.getActivity());
                    dialog.setDebt(debt);
                    dialog.show();
                    dialog.setOnCancelListener(dialog1 -> {
                        if (call == null)
                            Metrics.backPage();
                        else
                            call.star();
                    });
                } else if (call != null) {
                    Log.i(TAG, "debt null");
                    call.star();
                }
            }

            @Override
            public void onError(int code, Message error) {
                // Load failures retry the whole check after one second, with no retry limit.
                new Handler().postDelayed(() -> {
                    checkPayment(call);
                }, 1000);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "ActivityResult:" + resultCode);
        // An exit result is passed on to this activity's own caller before finishing.
        if (resultCode == ActivityResult.exit_app.index()) {
            Metrics.event("finish", 0);
            setResult(ActivityResult.exit_app.index());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 102 clears the start guard and hides the splash so startApplication can
            // run its full sequence again, which shows the splash anew.
            if (requestCode == 102) {
                bStartApplication = false;
                splash.setVisibility(View.GONE);
                startApplication();
            }
        }
    }

    protected void showVersion(String msg, String version) {
        // The same formatted text, built from the app version, the message and the given version,
        // goes to both the version and IP views when they exist.
        String val = getString( R.string.login_app_info, PropertyWrapper.version(), msg, version);

        final TextView ver =  findViewById( R.id.versionTop);
        if (ver != null) {
            ver.setText(val);
        }
        if (findViewById( R.id.ipVal) != null) {
            ((TextView) findViewById( R.id.ipVal)).setText( val);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
