/*
 * Serves as a shared base activity that sends string-named events to a set of named listeners and
 * handles a fixed set of those events itself. Listeners are kept by name in a concurrent map.
 * callMain copies that map and delivers each event on the UI thread, or directly on the calling
 * thread below Lollipop. Lifecycle callbacks keep the global holders (GlobalVar, DialogTools,
 * WinTools) pointing at this activity, keep isFinish and the message manager's finished state in
 * step, hide the system bars, and give focus back to the view that had it at pause. It also
 * handles notification permission prompts, settings and packet screens behind an optional
 * password, network error dialogs, results from child activities, and key remapping and blocking.
 */
package ag.a24h.common;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.MessageManger;
import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.ErrorDialog;
import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.a24hApplication;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.PasswordDialog;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.FailOverChecker;
import ag.common.models.JObject;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.lifecycle.MutableLiveData;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply screen-specific behavior by overriding startPackets, startObject,
 * resumeActivity and restore. The base versions do nothing, except resumeActivity, which only
 * sends resume_activity.
 */
public class EventsActivity extends FragmentActivity implements EventsHandler, Common {
    protected static final String TAG = EventsActivity.class.getSimpleName();
    /**
     * Listeners keyed by name; adding a second listener under the same name replaces the first.
     * Each activity registers itself under its simple class name in initActively and removes that
     * key in onDestroy.
     */
    private final ConcurrentHashMap<String, Common> eventsFrames = new ConcurrentHashMap<String, Common>();
    /**
     * Created in the constructor. Its finished flag is set to true on pause, destroy and finish
     * and back to false on resume, and check(1) is called on every resume.
     */
    private final MessageManger messageManger;
    /**
     * Intent delivered with the latest onActivityResult; it is null when the child returned no
     * data.
     */
    protected Intent activityResult;
    /**
     * Handed to DialogTools in onResume when DialogTools reports that a dialog is already showing.
     */
    public Dialog alertDialog;
    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity is started. The callback receives whether POST_NOTIFICATIONS was
     * granted.
     */
    protected ActivityResultLauncher<String> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            result -> {
                if (result) {
                    this.runnable.run();
                } else
                    Log.i(TAG, "notification permission denied");
            });
    /**
     * Set by launch before the permission check and run only from the launcher's grant callback,
     * never directly by askNotificationPermission.
     */
    protected Runnable runnable;
    /**
     * Language code recorded by updateLocale. It stays empty when the interface-language resource
     * flag is off or the available language code is empty.
     */
    protected String currentLocale = "";
    /**
     * While true, superDispatchKeyEvent consumes every key without passing it on.
     */
    private boolean isBlockedState = false;
    /**
     * True from pause, destroy or finish until the next resume. testFake stops rescheduling itself
     * once this is set.
     */
    protected boolean isFinish = false;
    /**
     * Defaults to true, so getMessageAllowShow returns false unless a subclass clears it.
     */
    protected boolean messageNotAllow = true;
    /**
     * View that had focus when the activity paused; focus() asks it to take focus again on resume.
     */
    private View focusItem;
    /**
     * Non-null while a network error dialog exists, which stops network_connection_error from
     * opening a second one. The dialog's dismiss listener clears it.
     */
    private ErrorDialog errorDialog;
    /**
     * Set through setDestination and run by paymentOk when a child activity reports pay_state 1.
     */
    private Destination destination;
    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    protected FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks;

    /**
     * Falls back to landscape when the resources or their configuration are null; otherwise
     * returns the Configuration.ORIENTATION_* value.
     */
    public int getOrientation() {
        if (getResources() == null || getResources().getConfiguration() == null)
            return Configuration.ORIENTATION_LANDSCAPE;
        return getResources().getConfiguration().orientation;
    }

    /**
     * Runs before any lifecycle callback and reapplies the orientation stored on the application
     * object. onConfigurationChanged keeps that value current, so each new activity starts in the
     * orientation last seen.
     */
    public EventsActivity() {
        Log.i(TAG, "EventsActivity: " + getClass());
        if (a24hApplication.getSelf() != null) {
            MutableLiveData<Integer> orientation = a24hApplication.getSelf().getOrientation();
            if (orientation != null && orientation.getValue() != null) {
                Log.i(TAG, "orientation: " + orientation.getValue());
                int value = orientation.getValue();
                // Maps Configuration values to ActivityInfo requests: portrait to portrait,
                // landscape to landscape, and any other value to unspecified, which lets the
                // system choose.
                setRequestedOrientation(value == Configuration.ORIENTATION_PORTRAIT
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : value == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        messageManger = new MessageManger(this);
    }

    /**
     * Returns true only when no prompt is needed: below API 33, or already granted. When a
     * rationale should be shown, it returns false without prompting, so the stored runnable is not
     * run from here. Otherwise the launcher's callback runs the runnable on grant and only logs
     * on denial.
     */
    private boolean askNotificationPermission() {
        Log.i(TAG, "askNotificationPermission");
        // android.permission.POST_NOTIFICATIONS for 33+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getBaseContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    return false;
                } else {
                    Log.i(TAG, "activityResultLauncher.launch");
                    activityResultLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the runnable before asking so the asynchronous grant callback can run it. A true
     * result means no prompt was needed, and in that case the runnable is not run here.
     */
    @Override
    public boolean launch(Runnable runnable) {
        this.runnable = runnable;
        boolean res = askNotificationPermission();
        Log.i(TAG, "askNotificationPermission: " + res);
        return res;
    }

    @Override
    public View getMainView() {
        // The decor view is the root of the whole window, not just the content layout.
        return getWindow().getDecorView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the new orientation on the application object so the next activity's constructor
        // requests the same one.
        a24hApplication.getSelf().setOrientation(newConfig.orientation);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to views inflated in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        Log.i(TAG, "attachBaseContext: " + getClass());
    }

    /**
     * From KitKat on the immersive flag is added so the bars stay hidden while the user interacts.
     * Older versions get the same layout and hide flags without it. Only hideUI uses these flags,
     * and only when use_scale is on.
     */
    protected int getUiOptions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    ;

        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        Log.i(TAG, "RequestedOrientation: " + requestedOrientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turns on secure mode through WinTools only when the resource flag is on, a user is
        // loaded and that user is not a test user.
        if (getResources().getBoolean(R.bool.screen_secure) && Users.user != null && !Users.user.isTestUser)
            WinTools.setSecure(true, this);
        // Runs before super.onCreate, so any locale change is applied before the base class
        // restores fragments and views there.
        updateLocale();
        super.onCreate(savedInstanceState);
        ParentControl.parentControlCheck = false;
        Log.i(TAG, "onCreate: " + getClass());
        // Points the global holders at the newest created activity; onResume and initActively
        // repeat this when an existing activity comes back.
        GlobalVar.GlobalVars().setActivity(this);
        DialogTools.setActivity(this);
        WinTools.setActivity(this);

        // Registered with recursive set to true, so nested fragments are reported as well. For
        // leanback vertical grid fragments it clears the grid frame's focus-search listener once
        // the fragment has started and has a view.
        fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                super.onFragmentStarted(fm, f);
                Log.i(TAG, "onFragmentStarted: " + f.getClass());
                if (f instanceof VerticalGridSupportFragment) {
                    if (f.getView() != null) {
                        BrowseFrameLayout browseFrameLayout = f.getView().findViewById(androidx.leanback.R.id.grid_frame);
                        if (browseFrameLayout != null)
                            browseFrameLayout.setOnFocusSearchListener(null); // удаляем переход по горизонтали
                    }
                    Log.i(TAG, "setOnFocusSearchListener:clear");
                }
            }
        };
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
    }


    /**
     * On API 24 and later this returns every locale tag from the configuration's LocaleList; on
     * older versions it returns only the primary language. It returns an empty string when
     * interface-language switching is off.
     */
    public String getCurrentLocale() {
        return (getResources().getBoolean(R.bool.use_language_interface)) ?
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        getResources().getConfiguration().getLocales().toLanguageTags()
                        : getResources().getConfiguration().locale.getLanguage()
                : "";
    }

    protected void updateLocale() {
        // Runs before the resource check, so the interceptor is set up even when language
        // switching is disabled. That early return also skips GlobalVar.updateLocale.
        a24hApplication.initCalligraphyInterceptor();
        if (!getResources().getBoolean(R.bool.use_language_interface))
            return;
        WinTools.setActivity(this);
        String newLocale = Language.availableLanguagesCode();
        Log.i(TAG, "updateLocale: " + newLocale);
        if (!newLocale.isEmpty()) {
            currentLocale = Locale.getDefault().getLanguage();
            Log.i(TAG, "updateLocale: currentLocale " + currentLocale);
            // Only the default language is lowercased, so the available code must already be
            // lowercase to match. For example, default "en" against "de" calls setLocale("de") and
            // stores "de", while "en" against "en" changes nothing.
            if (!newLocale.equals(currentLocale.toLowerCase())) {
                Log.i(TAG, "updateLocale: setLocale " + newLocale);
                PropertyWrapper.setLocale(newLocale);
                currentLocale = newLocale;
            }
        }
        GlobalVar.updateLocale();
    }


    /**
     * Stops video first. With parental restrictions on and settingsAccess set, settings open only
     * after PasswordDialog.changeValue calls back, and key events are unblocked so the dialog can
     * get input. Otherwise keys are blocked and settings start at once.
     */
    protected void showSettings(long position) {
        action("stopVideo", 0);

        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
            boolean access = GlobalVar.GlobalVars().getPrefBoolean("settingsAccess");
            if (access) {
                WinTools.blockKeyEvents(false);
                PasswordDialog.changeValue(() -> {
                    startSettings(position);
                });
            } else {
                WinTools.blockKeyEvents(true);
                startSettings(position);
            }
        } else {
            WinTools.blockKeyEvents(true);
            startSettings(position);
        }
    }

    protected void startSettings(long position) {
        // The result comes back in onActivityResult, which branches on the result code, not on the
        // request code 101.
        startActivityForResult(new Intent(this, ActivityManager.settingsActivity), 101);
    }

    /**
     * Uses the same password gate as showSettings but leaves key blocking alone. startPackets is
     * empty here, so any effect comes from a subclass override.
     */
    protected void showPackets(long position) {
        action("stopVideo", 0);

        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
            boolean access = GlobalVar.GlobalVars().getPrefBoolean("settingsAccess");
            if (access) {
                PasswordDialog.changeValue(() -> {
                    startPackets(position);
                });
            } else
                startPackets(position);
        } else
            startPackets(position);
    }

    protected void startPackets(long pos) {

    }

    /**
     * Called for the start_object events. play is true for the play and epg events, and for
     * start_object only when the DataView has a base row.
     */
    protected void startObject(DataObject object, boolean play) {

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate: " + getClass());
    }

    /**
     * Returns the live map, not a copy, so a caller's changes take effect on later dispatches.
     */
    public ConcurrentHashMap<String, Common> getEventsFrames() {
        return eventsFrames;
    }

    @Override
    public void addFrame(String frame, Common events) {
        eventsFrames.put(frame, events);
    }

    /**
     * Only key-down events are filtered; other actions go straight through. On non-mobile devices,
     * digit keys 0–9 are swallowed on key down and reported as handled. A back key down also sends
     * show_menu before normal dispatch. An IllegalStateException is counted as key_event_crash and
     * the key is reported as unhandled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return super.dispatchKeyEvent(event);
            if (!DeviceType.isMobile() && event.getAction() == KeyEvent.ACTION_DOWN &&
                    (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9))
                return true;

            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
            if (GlobalVar.isBack(event))
                action("show_menu", 0);
            return super.dispatchKeyEvent(event);
        } catch (IllegalStateException e) {
            Metrics.event("key_event_crash", event.getKeyCode());
            Log.i(TAG, "IllegalStateException", e);
        }
        return false;
    }

    /**
     * Applies fewer flags than getUiOptions, without the layout-stable or layout flags. onResume
     * calls it before initActively, whose hideUI applies the full set when use_scale is on.
     */
    public void restoreView() {
        Log.i(TAG, "restoreView");
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public boolean getIsBlocked() {
        return isBlockedState;
    }

    public void setIsBlocked(boolean block) {
        setIsBlocked(block, false);
    }

    /**
     * Blocking takes effect at once. Unblocking waits 50 ms unless immediate is true, so keys
     * arriving within that window are still swallowed.
     */
    public void setIsBlocked(boolean block, boolean immediate) {
        Log.i(TAG, "setIsBlocked: " + block);
        if (block)
            isBlockedState = true;
        else if (immediate)
            isBlockedState = false;
        else
            new Handler().postDelayed(() -> {
                isBlockedState = false;
            }, 50);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: " + getClass());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart: " + getClass());
        // getIntent still returns the intent that first started the activity, because onNewIntent
        // does not call setIntent.
        DeepLinkManger.checkLaunch(getIntent());
        action("app_restart", 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState: " + getClass());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: " + getClass());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged:" + hasFocus + " cls: " + getClass());
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) // только при переходе в актив
            hideUI();
    }

    /**
     * Makes this activity current for the global holders and registers it as a listener under its
     * simple class name. Two live instances of the same class therefore share one key, and the
     * later registration wins. WinTools is switched only when initWin is true: onResume passes
     * false, onActivityResult passes true.
     */
    public void initActively(boolean initWin) {
        a24hApplication.initCalligraphyInterceptor();
        GlobalVar.GlobalVars().setActivity(this);
        if (initWin)
            WinTools.setActivity(this);
        DialogTools.setActivity(this);
        addFrame(getClass().getSimpleName(), this);
        hideUI();
    }


    /*
     *  скрываем панель навигации и сам экран
     *
     * */
    public void hideUI() {
        Log.i(TAG, "call hideUI");
        // Does nothing unless the use_scale resource is true; otherwise the bars keep the flags
        // set by restoreView.
        if (getResources().getBoolean(R.bool.use_scale)) {
            getWindow().getDecorView().setSystemUiVisibility(getUiOptions());
            Log.i(TAG, "hideUI");
        }
    }


    /**
     * Re-registers this activity before resumeActivity and messageManger.check run. It then clears
     * isFinish, restores the saved focus and, when use_fail_over is on, starts the self-repeating
     * testFake loop.
     */
    @Override
    public void onResume() {

        Log.i(TAG, "onResume: " + getClass());
        try {
            // super.onResume and the counters call share one try block. An
            // IllegalArgumentException or IncompatibleClassChangeError from either is logged and
            // resume goes on.
            super.onResume();
            YandexWrapper.Resume(this);
        } catch (IllegalArgumentException | IncompatibleClassChangeError e) {
            Log.i(TAG, "IllegalArgumentException", e);
        }
        restoreView();
        Log.i(TAG, "start:" + isFinish);
        initActively(false);


        freeMemory();

        try {
            // When a dialog is showing, the reference held by DialogTools is replaced with this
            // activity's alertDialog.
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
                DialogTools.setAlertDialog(alertDialog);
            }
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException", e);
        }

        isFinish = false;
        messageManger.setFinishActivity(false);

        Log.i(TAG, "resumeActivity: " + isFinish);
        resumeActivity();
        messageManger.check(1);
        focus();

        if (getResources().getBoolean(R.bool.use_fail_over))
            testFake();
    }

    protected void resumeActivity() {
        action("resume_activity", 0);
    }

    /**
     * Passes itself as the callback to FailOverChecker.testState, forming a loop that lasts while
     * the checker keeps calling back and isFinish stays false. Pausing ends the loop, and the next
     * resume starts it again.
     */
    protected void testFake() {
        if (isFinish) return;
        FailOverChecker.testState(this::testFake, this);
    }

    /**
     * Runs finalization and garbage collection on a new thread so the caller does not block, and
     * skips the work when GlobalVar has no app. Creating the thread can itself throw
     * OutOfMemoryError, which is only logged.
     */
    @Override
    public void freeMemory() {
        try {
            Thread free = new Thread(() -> {
                try {
                    if (GlobalVar.GlobalVars().app() != null) {
                        MemoryChecker.memory("start freeMemory");
                        System.runFinalization();
                        Runtime.getRuntime().gc();
                        System.gc();
                        MemoryChecker.memory("stop freeMemory");
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Exception", e);
                }
            });
            free.start();
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "Exception", e);
        }
    }


    /**
     * Unregisters the fragment callbacks and removes this class's listener key before
     * super.onDestroy. Removal is by simple class name, so it also removes a newer instance of the
     * same class registered under that key.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: " + getClass());

        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        deleteFrame(getClass().getSimpleName());
        isFinish = true;
        messageManger.setFinishActivity(true);

        try {
            System.gc();
            super.onDestroy();
        } catch (NoSuchFieldError | NullPointerException | IllegalStateException e) {
            Log.i(TAG, "NoSuchFieldError", e);
        }
    }

    /**
     * Saves focus before super.onPause. If super.onPause runs out of memory, memory is freed and
     * super.onPause is retried 10 ms later. The counters pause and the finished flags are set at
     * once either way.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: " + getClass());
        focusItem = getCurrentFocus();
        try {
            super.onPause();
        } catch (OutOfMemoryError e) {
            freeMemory();
            Log.i(TAG, "OutOfMemoryError", e);
            new Handler().postDelayed(() -> {
                super.onPause();
            }, 10);

        }
        YandexWrapper.Pause(this);
        isFinish = true;
        messageManger.setFinishActivity(true);
    }

    /**
     * From API 21 on, dispatch is asynchronous through a worker thread and UI-thread posts. Below
     * that, callMain4 calls each listener directly on the calling thread.
     */
    @Override
    public void callMain(final String event, final long value, final JObject object) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            callMain4(event, value, object);
        else
            callMainThread(event, value, object);
    }

    /**
     * Logs selected events, then starts a thread that copies eventsFrames and posts each
     * listener's call to the UI thread. The calls run in the copy's iteration order, which
     * ConcurrentHashMap leaves undefined. If starting the thread fails, the event is retried
     * through callMain after 100 ms, except update_timer_action.
     */
    public synchronized void callMainThread(final String event, final long value, final JObject object) {
        try {
            if (!event.equals("progress"))
                Log.i(TAG, ">>action: " + event + " value:" + value);

            if (event.equals("pause_play")) {
                Log.i(TAG, ">>action: " + event + " value:" + value);
            }
            if (event.equals("start_play"))
                Log.i(TAG, "action: " + event + " value:" + value);
            if (event.equals("payment_success")) {
                Log.i(TAG, "action: " + event + " value:" + value);
            }

            if (event.equals("hide_controls")) {
                Log.i(TAG, ">action: " + event + " value:" + value);
            }
             if (event.equals("focus_show") && value == 1) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }

            if (event.equals("description_visible") ) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }

            if (event.equals("pre_select_object")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }

            if (event.equals("player_pause")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }
            if (event.equals("show_main_loader")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }
            if (event.equals("restart_playback_continue")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }
            if (event.equals("hide_main_loader")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }
            if (event.equals("payment_error")) {
                Log.i(TAG, "action: " + event + " target:" + getClass());
            }

            Thread mThread = new Thread() {
                public void run() {
                    try {
                        // The copy is taken when the worker thread runs, so listeners added or
                        // removed after that point miss this event.
                        ConcurrentHashMap<String, Common> events = new ConcurrentHashMap<>(eventsFrames);

                        for (Map.Entry<String, Common> item : events.entrySet()) {
                            try {
                                // runOnUiThread from a worker thread always posts, and the inner
                                // Handler made on the UI thread posts again. Each listener
                                // therefore runs in a later UI message, and its exceptions are not
                                // caught by the handlers here.
                                runOnUiThread(() -> {
                                    new Handler().post(() -> item.getValue().call(event, value, object));
                                });
                            } catch (ConcurrentModificationException e) {
                                Log.i(TAG, "ConcurrentModificationException", e);
                            } catch (NullPointerException e) {
                                Log.i(TAG, "NullPointerException", e);
                            } catch (OutOfMemoryError e) {
                                Log.i(TAG, "OutOfMemoryError", e);
                                if (WinTools.getActivity() != null)
                                    WinTools.getActivity().freeMemory();
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        Log.i(TAG, "ConcurrentModificationException", e);
                    } catch (OutOfMemoryError e) {
                        Log.i(TAG, "OutOfMemoryError", e);
                    } catch (NullPointerException e) {
                        Log.i(TAG, "NullPointerException", e);
                    }
                }
            };
            mThread.start();
        } catch (OutOfMemoryError | RuntimeException e) {
            freeMemory();
            Log.i(TAG, "eventsFrames: " + eventsFrames.size());
            Log.i(TAG, "OutOfMemoryError", e);
            if (!"update_timer_action".equals(event)) {
                // This Handler also binds to the calling thread's looper, which must exist for the
                // retry to be scheduled.
                Handler h = new Handler();
                h.postDelayed(() -> callMain(event, value, object), 100);
            }
        }
    }

    /**
     * Synchronous variant: each listener in the copied map runs in turn on the calling thread. A
     * listener's RuntimeException or OutOfMemoryError is logged so the remaining listeners still
     * get the event.
     */
    public synchronized void callMain4(final String event, final long value, final JObject object) {
        if (!"progress".equals(event))
            Log.i(TAG, ">>action: " + event + " value: " + value);
        try {
            try {
                ConcurrentHashMap<String, Common> events = new ConcurrentHashMap<>(eventsFrames);

                for (Map.Entry<String, Common> item : events.entrySet()) {
                    try {
                        try {
                            item.getValue().call(event, value, object);
                        } catch (OutOfMemoryError | RuntimeException e) {
                            Log.i(TAG, "OutOfMemoryError", e);
                        }
                    } catch (ConcurrentModificationException e) {
                        Log.i(TAG, "ConcurrentModificationException", e);
                    } catch (NullPointerException e) {
                        Log.i(TAG, "NullPointerException", e);
                    } catch (OutOfMemoryError e) {
                        Log.i(TAG, "OutOfMemoryError", e);
                        if (WinTools.getActivity() != null)
                            WinTools.getActivity().freeMemory();
                    }
                }
            } catch (ConcurrentModificationException | OutOfMemoryError e1) {
                Log.i(TAG, "ConcurrentModificationException", e1);
            } catch (NullPointerException e1) {
                Log.i(TAG, "NullPointerException", e1);
            }
        } catch (OutOfMemoryError | RuntimeException e) {
            freeMemory();
            Log.i(TAG, "eventsFrames: " + eventsFrames.size());
            Log.i(TAG, "NullPointerException", e);
            if (!"update_timer_action".equals(event)) {
                Handler h = new Handler();
                h.postDelayed(() -> callMain(event, value, object), 100);
            }
        }

    }

    @Override
    public void deleteFrame(String frame) {
        eventsFrames.remove(frame);
    }

    /**
     * Returns false when no view was saved at pause; otherwise it returns what requestFocus
     * reports, which is false if the view cannot take focus.
     */
    @Override
    public boolean focus() {
        try {
            if (focusItem == null)
                return false;
            return focusItem.requestFocus();
        } catch (NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }
        return false;
    }

    /**
     * Runs three asynchronous steps: load the profile by id, activate it with setProfile and make
     * it current, then reload DataMain. Only after all three does it send change_profile with the
     * activated profile. Every onError is empty, so a failure at any step sends no event.
     */
    protected void profile(String id) {
        Profiles.load(id, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                profile.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles object) {
                        Profiles.setCurrent(object);
                        DataMain.instance().load(new DataMain.Loader() {
                            @Override
                            public void onLoad() {
                                callMain("change_profile", 0, object);
                            }

                            @Override
                            public void onError(int code, Message message) {

                            }

                            @Override
                            public void onInfo(String info) {
                            }
                        });
                    }

                    @Override
                    public void onError(int code, Message message) {
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    @Override
    public void call(String event, long value, JObject object) {
        // Unknown events fall through and do nothing here.
        switch (event) {
            case "update_locale":
                updateLocale();
                action("updating_locale", 0);
                GlobalVar.GlobalVars().setActivity(this);
                DialogTools.setActivity(this);
                WinTools.setActivity(this);
                break;
            case "updating_locale":
                GlobalVar.updateLocale();
                break;

            case "showSettings":
                showSettings(value);
                break;
            case "showPackets":
                showPackets(value);
                break;

            case "start_object":
                // A DataView wraps the real object, and it is started with play set only when it
                // belongs to a row, that is, when getBaseRow is non-null.
                if (object instanceof DataObjectAdapter.DataView) {
                    startObject(((DataObjectAdapter.DataView) object).object, ((DataObjectAdapter.DataView) object).getBaseRow() != null);
                } else
                    startObject((DataObject) object, false);
                break;
            // No break here: start_object_play falls through to start_object_epg, so both start
            // the object with play set to true.
            case "start_object_play":

            case "start_object_epg":
                startObject((DataObject) object, true);

                break;

            case "network_connection_ok":
                network_connection_ok();
                break;

            case "network_connection_error":
                // A NoClassDefFoundError while building the error dialog is logged and the event
                // is dropped.
                try {
                    network_connection_error();
                } catch (NoClassDefFoundError e) {
                    Log.i(TAG, "NoClassDefFoundError", e);
                }
                break;

            case "showAlertError":
                // Raises the message fragment container above its siblings so the alert is drawn
                // on top. Nothing happens when the layout has no such view.
                if (findViewById(R.id.messageFragment) != null)
                    findViewById(R.id.messageFragment).bringToFront();
                break;
        }
    }

    private void network_connection_ok() {
        Log.i(TAG, "network_connection_ok");
        // Only an existing, showing dialog is touched; repeated ok events do nothing once it is
        // gone.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
    }

    /**
     * Shows at most one error dialog at a time. A playback error dialog held by DialogTools is
     * cancelled first, and the method calls itself again 500 ms later. Otherwise it records
     * whether playback was running, pauses the player and shows the dialog. If that dialog later
     * closes without being cancelled, connectivity is checked again, and playback restarts if it
     * had been running.
     */
    private void network_connection_error() {
        Log.i(TAG, "network_connection_error");
        if (errorDialog != null) return;
        if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {
            DialogTools.getAlertDialog().cancel();
            DialogTools.setAlertDialog(null);
            new Handler().postDelayed(() -> {
                network_connection_error();
            }, 500);
            GlobalVar.GlobalVars().hideError(1);
            return;
        }

        errorDialog = new ErrorDialog(this);
        boolean isPlay = PlaybackManagerFragment.isPlay();
        action("player_pause", 0);
        errorDialog.setOnDismissListener(di -> {
            if (!errorDialog.isCancel()) {
                OnlineChecker.checksOnline(-1);
                if (isPlay) {
                    action("restart_playback", 0);
                }

            }
            // Cleared so the next network error can open a new dialog. The dismiss listener of
            // whatever dialog DialogTools now holds is removed as well.
            errorDialog = null;
            if (DialogTools.getAlertDialog() != null)
                DialogTools.getAlertDialog().setOnDismissListener(null);

        });
        DialogTools.setAlertDialog(errorDialog);
        errorDialog.show();
        GlobalVar.GlobalVars().hideError(1);

    }

    /**
     * Dismisses whatever dialog DialogTools holds 10 ms later rather than at once, and only if it
     * is still showing then.
     */
    private void hideDialog() {
        new Handler().postDelayed(() -> {
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
                DialogTools.getAlertDialog().dismiss();
            }
        }, 10);

    }

    /**
     * Sends events through the global holder rather than calling this activity's listeners
     * directly.
     */
    protected void action(final String event, final long value) {
        GlobalVar.GlobalVars().action(event, value);
    }

    protected void action(final String event, final long value, final JObject obj) {
        GlobalVar.GlobalVars().action(event, value, obj);
    }

    /**
     * The destination stays set after running, so a later successful payment runs it again.
     */
    private void paymentOk() {
        if (destination != null) {
            destination.run();
        }
    }

    @Override
    public void setDestination(Destination destination) {

        this.destination = destination;
    }

    /**
     * Reactivates this activity, including WinTools, then sends on_activity_result with the raw
     * code. It then branches on the mapped result. exit_app passes the code up and finishes.
     * restart_app may show a message. hide_dialog runs the payment destination on pay_state 1 and
     * closes the dialog. start_payment only closes the dialog. Any other value does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initActively(true);
        activityResult = data;
        ActivityResult result = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult: " + this + " result: " + resultCode + " requestCode: " + requestCode);

        action("on_activity_result", resultCode);
        switch (result) {

            case exit_app:
                Log.i(TAG, "exit_app: " + result.index() + " parent:" + getIntent());
                setResult(result.index());
                finish();
                break;
            case restart_app:
                if (activityResult != null) {
                    String text = activityResult.getStringExtra("message");
                    // hideError(4) runs first. Non-empty message text is then shown through info
                    // with 4 after 300 ms; null or empty text shows nothing.
                    GlobalVar.GlobalVars().hideError(4);
                    if (text != null && !text.isEmpty())
                        new Handler().postDelayed(() ->
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(text)), 4), 300);
                }
                break;
            case hide_dialog:
                if (activityResult != null) {
                    // pay_state defaults to 0 when it is missing, so only an explicit 1 counts as
                    // a successful payment.
                    if (activityResult.getIntExtra("pay_state", 0) == 1) {
                        paymentOk();
                    }
                    hideDialog();
                }
                break;

            case start_payment:
                hideDialog();
                break;
        }
    }

    public boolean getMessageNotAllow() {
        return messageNotAllow;
    }

    /**
     * The inverse of messageNotAllow, so it is false by default.
     */
    @Override
    public boolean getMessageAllowShow() {
        return !getMessageNotAllow();
    }

    public boolean isFinish() {
        return isFinish;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: " + getClass());
        Log.i(TAG, "intent:" + intent.getAction());
        Log.i(TAG, "intent data:" + intent.getDataString());
        // Hands the new intent to DeepLinkManger.run. getIntent keeps returning the original
        // intent because setIntent is not called.
        DeepLinkManger.run(intent, this, null);
    }

    @Override
    public void startActivity(Intent intent) {
        Log.i(TAG, "startActivity: " + getClass() + " intent: " + intent);
        try {
            // Changing windowAnimations alters this window's attributes in place, so the setting
            // stays for this window afterwards. The intent flag also turns off the transition for
            // the started activity.
            getWindow().getAttributes().windowAnimations = 0;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            super.startActivity(intent);
        } catch (IllegalStateException | NullPointerException e) {
            Log.i(TAG, "IllegalStateException", e);
        }
    }

    /**
     * Skips the no-animation changes and the exception handling, calling the framework's
     * two-argument startActivity with null options.
     */
    public void startActivityNative(Intent intent) {
        Log.i(TAG, "startActivity: " + getClass() + " intent: " + intent);
        super.startActivity(intent, null);
    }

    /**
     * Bypasses this class's override, so no animation changes are made and exceptions reach the
     * caller.
     */
    public void startActivityForResultNative(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Applies the same animation suppression as startActivity. If the start fails with an illegal
     * state, a missing target or a security refusal, the error is logged and no result arrives for
     * that request.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            getWindow().getAttributes().windowAnimations = 0;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            super.startActivityForResult(intent, requestCode);
        } catch (IllegalStateException | ActivityNotFoundException | SecurityException e) {
            Log.i(TAG, "IllegalStateException", e);
        }
    }

    /**
     * While blocked, every key is consumed and reported as handled. With key code 0
     * (KEYCODE_UNKNOWN), scan codes 104 and 109 become channel up and channel down and go back
     * through dispatchKeyEvent. Key code 111 is resent as BACK. Rebuilt events carry only the
     * action and the new code, without repeat count, meta state or timing.
     */
    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (getIsBlocked()) {
            Log.i(TAG, "superDispatchKeyEvent: " + keyCode + " getIsBlocked");
            return true;
        }

        Log.i(TAG, "superDispatchKeyEvent: " + keyCode);

        if (keyCode == 0) {
            int scanCode = event.getScanCode();
            if (scanCode == 104)
                return dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_CHANNEL_UP));
            if (scanCode == 109)
                return dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_CHANNEL_DOWN));
        }

        if (keyCode == 111) // аналог выхода
            return super.superDispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));

        return super.superDispatchKeyEvent(event);
    }

    /**
     * Marks the activity finished before super.finish. WinTools is cleared only if it still points
     * at this activity, so finishing a background activity leaves the current one set.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish: " + getClass());
        try {
            isFinish = true;
            messageManger.setFinishActivity(true);
            if (WinTools.CurrentActivity() == this)
                WinTools.setActivity(null);
            Log.i(TAG, "finish:" + this);
            super.finish();
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException", e);
        }
    }

    @Override
    public boolean isDestroyed() {
        boolean res = super.isDestroyed();
        Log.i(TAG, "isDestroyed: " + getClass() + " res: " + res);
        return res;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isPlayActivity() {
        return false;
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    @Override
    public void restore() {

    }

}
