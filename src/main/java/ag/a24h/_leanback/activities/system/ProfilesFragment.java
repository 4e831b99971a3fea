/*
 * Shows the account's profiles as a selectable list and starts the app with the chosen profile.
 * Profiles come from an intent extra or from the server through Profiles.list, whose callbacks
 * onLoad and onError feed selectProfile and the list fragment. Key and list events reach
 * dispatchKeyEvent and onEvent, which lead to selection, creation, the settings dialog or the
 * long-press action dialog. Adult profiles, creation and settings can first require a parental
 * PIN, and a success callback re-enters the same method with the check skipped. startTime is
 * shared by all of these as a debounce: most entry points ignore input for 500 ms after it.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ProfileManagerDialog;
import ag.a24h._leanback.dialog.ProfilesActionDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ProfilesFragment extends Base24hFragment implements Profiles.LoadProfiles {
    protected final static String TAG = ProfilesFragment.class.getSimpleName();

    /**
     * Static, so only one settings dialog can be open across every instance of this fragment;
     * settingsStart refuses to open another while this is non-null, and the dismiss listener sets
     * it back to null.
     */
    public static ProfileManagerDialog settingsDialog = null;
    /**
     * Counts every settings() call and is sent as the value of the "settings" metrics event, so
     * the first call reports 0.
     */
    public static long settings_count = 0L;

    /**
     * Base metrics page name; "_settings" and "_create" are appended for the dialogs opened from
     * here, and "_delete" for the delete confirmation.
     */
    protected String pageKey = "profile";
    protected boolean profileEditLong = true;
    /**
     * Time of the last accepted left/right key press, used to drop repeats of the same key within
     * 500 ms; reset to 0 by any non-down key event.
     */
    protected long idleTime = 0;
    protected int prevKey = 0;
    /**
     * Debounce anchor: input arriving less than 500 ms after this value is ignored. It is
     * sometimes set in the future, which lengthens the quiet period.
     */
    protected long startTime = 0;
    protected Profiles currentProfiles;

    protected ProfilesListFragment profilesListFragment;
    protected TextView name;
    protected TextView subTile;
    protected CircleImageView focusImage;

    /**
     * Whether the list last built by selectProfile was filtered for Sber child mode; onResume and
     * the "sber_child" event compare it with the current mode to decide on a reload.
     */
    private boolean isChild = false;
    /**
     * True while a ProfileManager creation flow is open, so repeated add requests do not start a
     * second one.
     */
    private boolean isCreate = false;

    private String passwordDialog = "profile_password_dialog";

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profiles, container, false);
        init();

        // When the resource flag is false the long-press edit hint is hidden, and the
        // "profile_long_click" event is ignored in onEvent.
        profileEditLong = WinTools.getContext().getResources().getBoolean(R.bool.profile_edit_long);
        if (!profileEditLong)
            mMainView.findViewById(R.id.profile_long_edit).setVisibility(View.GONE);

        profilesListFragment = (ProfilesListFragment) getChildFragmentManager().findFragmentById(R.id.profile_list_fragment);
        name = mMainView.findViewById(R.id.name);
        subTile = mMainView.findViewById(R.id.sub_tile);

        focusImage = mMainView.findViewById(R.id.focus_image);

        // Loads the profiles only after every view reference above is set, because onLoad can run
        // immediately when the intent already carries profiles.
        loadMain();

        return mMainView;
    }

    /**
     * Back key handling, only while ProfileActivity.start is set. With a current profile and
     * startApp clear, it shows the splash view and fires "start"; otherwise it asks for exit
     * confirmation.
     */
    private void exit(){
        if (ProfileActivity.start) {
            if (Profiles.getCurrent() != null && !ProfileActivity.startApp) {

                if ((getActivity() != null) && (getActivity().findViewById(R.id.splash) != null)) {
                    getActivity().findViewById(R.id.splash).setVisibility(View.VISIBLE);
                }
                ProfileActivity.startApp = false;
                Metrics.event("restart", 0L);
                action("start", 0L);
            } else {
                WinTools.exitConfirm("profile");
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Child mode can change while the screen is in the background, so the list is rebuilt only
        // when the mode no longer matches the one isChild recorded.
        if (Vendor.isSberValue()) {
            Log.i(TAG, "SberWrapper isChildModeEnabled: " + SberWrapper.isChildModeEnabled + " isChild:" + isChild);
            if (this.isChild != SberWrapper.isChildModeEnabled) {
                loadMain();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;
        // While key events are blocked, for example during the 500 ms after a profile is picked,
        // every key is consumed so nothing reaches the list.
        if (WinTools.isBlockKeyEvents()) {
            Log.i(TAG,"dispatchKeyEvent skip");
            return true;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Drops presses within 500 ms of startTime. Example: settings() sets startTime to
            // now+500, so the difference is negative and presses are dropped for about one second.
            if (System.currentTimeMillis() - startTime < 500)
                return true;

            if (mMainView.getVisibility() != View.VISIBLE)
                return true;

            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isBack(event)) {
                exit();
                processed = true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Holding left or right sends repeated down events with no up in between. The
                    // first one stores idleTime, and later ones within 500 ms are consumed without
                    // updating it, so a held key moves at most about once every 500 ms.
                    if ((prevKey == event.getKeyCode()) && ((System.currentTimeMillis() - idleTime) < 500)) {
                        Log.i(TAG,"Skip");
                        processed = true;
                    } else {
                        idleTime = System.currentTimeMillis();
                    }
                    prevKey = event.getKeyCode();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Moving up brings the focus marker image back into view.
                    setFocusImage(true);
                    break;
            }
        } else {
            // Any non-down event, usually key up, clears idleTime so the next separate press of
            // the same key is never treated as a repeat.
            idleTime = 0;
        }
        // Returns true when this method handled the key or the superclass consumed it; otherwise
        // false, so the activity can still handle it.
        if (!(processed) && !(super.dispatchKeyEvent(event)))
            return false;
        else
            return true;
    }

    protected void setFocusImage(boolean show) {
        Log.i(TAG,"setFocusImage: " + show);
        focusImage.setVisibility(show? View.VISIBLE:View.GONE);
    }

    /**
     * Opens the profile settings dialog. With check true and profile access restricted, the PIN
     * dialog comes first and success calls back with check false; cancel does nothing.
     * Synchronized, so concurrent calls cannot both pass the debounce.
     */
    protected synchronized void settings(boolean check) {
        if (getActivity() == null)
            return;
        Metrics.event("settings", settings_count++);
        if (check && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    settings(false);
                }

                @Override
                public void cancel() {
                }
            });
        } else {
            if ((System.currentTimeMillis() - startTime) < 500)
                return;
            // Setting startTime 500 ms ahead, and not to now, keeps later calls and key presses
            // blocked for about one second while the dialog opens after the 100 ms delay.
            startTime = System.currentTimeMillis() + 500;
            new Handler().postDelayed(this::settingsStart, 100);
        }
    }

    protected  void settingsStart(){
        // Returns if a ProfileManagerDialog is already flagged as shown or this fragment's static
        // dialog is still open, so a second dialog is never stacked.
        if (ProfileManagerDialog.isShow)
            return;
        if (settingsDialog != null)
            return;
        startTime = System.currentTimeMillis();
        EventsHandler activity = WinTools.getActivity();
        if (activity != null) {
            settingsDialog = new ProfileManagerDialog(activity);
            settingsDialog.setPageKey(pageKey + "_settings");

            // On dismissal: frees the static slot, restores this page in metrics if the dialog
            // left another page current, frees activity memory and reloads the list 100 ms later,
            // since settings may have changed the profiles.
            settingsDialog.setOnDismissListener(di -> {
                settingsDialog = null;
                if (!this.pageKey.equals(Metrics.getCurrentPage())){
                    Metrics.back(this.pageKey);
                }
                if (getActivity() instanceof EventsActivity) {
                    ((EventsActivity) getActivity()).freeMemory();
                }
                startTime = System.currentTimeMillis() + 100;
                new Handler().postDelayed(this::reload, 100);
            });
            settingsDialog.show();
        }
    }

    public void reload() {
        // Resetting startTime drops input for 500 ms while the list is rebuilt.
        startTime = System.currentTimeMillis();
        loadMain();
    }

    /**
     * Prefers profiles passed in the launching intent and removes the extra, so later reloads
     * always go to the server. A missing or empty array, or a failed cast, falls through to
     * Profiles.list(this), which answers through onLoad or onError.
     */
    public void loadMain() {

        Activity activity = WinTools.CurrentActivity();
        Intent intent = (activity != null) ? activity.getIntent() : null;
        Profiles[] profiles = null;
        try {
            if (intent != null) {
                profiles = (Profiles[]) intent.getSerializableExtra("profiles");
                if (profiles != null) {
                    intent.removeExtra("profiles");
                    if (profiles.length > 0) {
                        onLoad(profiles);
                        return;
                    }
                }
            }
        } catch (ClassCastException | NoSuchMethodError e) {
            Log.i(TAG,"ClassCastException",e);
        }
        Log.i(TAG,"loadMain");
        Profiles.list(this);
    }

    /**
     * Builds the list items, or returns null when the fragment has no activity yet; in that case
     * onLoad is retried after 100 ms with the same profiles, and the caller must stop on null.
     */
    private DataObject[] selectProfile(Profiles[] profiles) {
        if (getActivity() == null) {
            new Handler().postDelayed(() -> onLoad(profiles), 100);
            return null;
        }
        ArrayList data = new ArrayList();
        // In Sber child mode only non-adult profiles are listed; isChild records which mode this
        // list was built for.
        if ((Vendor.isSberValue()) && (SberWrapper.isChildModeEnabled)) {
            isChild = true;

            for (Profiles profile : profiles) {
                if (!profile.isAdult())
                    data.add(profile);
            }
        } else {
            isChild = false;
            Collections.addAll(data, profiles);
        }

        // The "add" tile is a fake profile with id "0", which profileSelect and onEvent treat as a
        // request to create a profile. It is added only when fewer than 5 entries are listed and
        // settings access is not restricted.
        if ((data.size() < 5) && (!ParentalSettings.settingsAccess())) {
            Profiles addProfile = new Profiles();
            addProfile.id = "0";
            addProfile.name = getResources().getString(R.string.profile_add);
            addProfile.profile = new Profiles.Profile();
            addProfile.profile.id = 0;
            addProfile.profile.name = getResources().getString(R.string.profile_add);
            data.add(addProfile);
        }
        // A full-width spacer always ends the list, which is why the lengths checked in onLoad
        // count one more than the real entries.
        data.add(new WidthEmpty(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalVar.scaleVal(1280)));

        for (Profiles profiles1:profiles) {
            Log.i(TAG, "profile: " + profiles1.getClass());
        }

        boolean autoStart = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        // Without a device the activity is finished, but the list is still returned so onLoad can
        // finish its work.
        if ((Device.getDevice() == null)) {
            if (getActivity() != null) getActivity().finish();
            return (DataObject[]) data.toArray(new DataObject[0]);
        }
        // With autologin on, a profile stored on the device and the first start of the login
        // screen, that profile is made current and the app starts without waiting for a pick.
        if (autoStart && (Device.getDevice().currentProfile() != null) && Login2Activity.bFirstStart) {
            Profiles.setCurrent(Device.getDevice().currentProfile());
            action("startApplication", 0L);
        }
        return (DataObject[]) data.toArray(new DataObject[0]);
    }

    @Override
    public void onLoad(Profiles[] profiles) {
        // The subtitle is shown only in Sber child mode, where the list is filtered.
        if (Vendor.isSberValue()) {
            subTile.setVisibility(SberWrapper.isChildModeEnabled?View.VISIBLE:View.GONE);
        }
        setFocusImage(true);

        DataObject[] data = selectProfile(profiles);
        if (data == null)
            return;
        Log.i(TAG, "load: " + profiles.length + " data: " + data.length);

        // Because of the trailing spacer, a length of 2 means one entry before it, for example no
        // visible profiles plus the add tile. When that entry is the add tile, or when the server
        // returned none, profile creation opens automatically about half a second later.
        if ((profiles.length == 0) || ((data.length == 2) && (data[0] instanceof Profiles)
                && "0".equals(((Profiles) data[0]).id))) {
            new Handler().postDelayed(() -> {
                Metrics.event("auto_add_start", 0L);
                new Handler().postDelayed(() -> {
                    action("addNewProfile", 0L);
                }, 400);
            }, 100);
        }

        // With at least two entries before the spacer, the profile saved as "last_profile" by
        // startProfile is moved to the front so it gets the initial selection. Example: [A, B,
        // add, spacer] with last_profile B becomes [B, A, add, spacer].
        if (data.length > 2) {
            String last_id = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if ((!last_id.isEmpty()) && (!((Profiles) data[0]).id.equals(last_id))) {
                int j = 1;
                boolean update = false;
                DataObject[] list = new DataObject[data.length];
                for (DataObject object : data) {
                    if (object instanceof Profiles) {
                        Profiles profile = (Profiles) object;
                        if ((profile.id != null) && (profile.id.equals(last_id))) {
                            list[0] = profile;
                            update = true;
                        } else {
                            // The j bound matters when last_profile is not found: then all entries
                            // shift one place right and the last would overflow the array. That
                            // partial copy is thrown away because update stays false.
                            if (j < data.length)
                                list[j++] = profile;
                        }
                    } else {
                        if (j < data.length)
                            list[j++] = object;
                    }
                }
                if (update) {
                    data = list;
                }
            }
        }

        profilesListFragment.setData(data);

        // Selection is set a moment after setData, presumably once the list has taken the new
        // items, so the first item (the last-used profile after reordering) gets focus.
        new Handler().postDelayed(() -> {
            profilesListFragment.setSelectedPosition(0);
        }, 10);
        if( mMainView.findViewById(R.id.main) != null ) {
            mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(int error, Message message) {
        // Only server-side failures (code 500 and above) are retried, after one second; other
        // errors leave the screen as it is.
        if ( error >= 500) {
            new Handler().postDelayed(() -> loadMain(), 1000);
        }
    }

    protected void createProfile() {
        createProfile(true);
    }

    /**
     * Starts the profile creation flow. With access true and settings protected, the PIN is asked
     * first and success calls back with access false after 10 ms; cancel does nothing.
     */
    protected void createProfile(boolean access) {

        if (access && ParentalSettings.settingsAccess()) {
            ParentControl.parentControlCheckSettingsAccess(new ParentControlCallback() {
                @Override
                public void success() {
                    new Handler().postDelayed(() -> createProfile(false), 10);
                }

                @Override
                public void cancel() {
                }
            });
            return;
        }
        Log.i(TAG, "createProfile: "+ isCreate);
        if (isCreate)
            return;
        Log.i(TAG, "createProfile");
        // Creation is ignored within 500 ms of startTime, so the automatic add scheduled by onLoad
        // also waits out any debounce still running.
        if ((System.currentTimeMillis() - startTime) < 500)
            return;
        // The profile screen is hidden while the creation flow is on screen, and the completion
        // callback shows it again.
        mMainView.setVisibility(View.GONE);
        if (this.pageKey.equals(Metrics.getCurrentPage())) {
            Metrics.event("create_profile", 0L);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            isCreate = true;
            // The callback runs when creation ends: it clears isCreate and the shown flag,
            // restores this metrics page and reloads the list only if a profile was actually
            // created.
            ProfileManager.instance(this.pageKey + "_create", (EventsActivity) activity).createProfile(profile -> {
                isCreate = false;
                startTime = System.currentTimeMillis();
                ProfileManagerDialog.isShow = false;
                mMainView.setVisibility(View.VISIBLE);
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);

                    if (profile != null) {
                        new Handler().postDelayed(() -> reload(), 200);
                }
            });
        }
    }

    public void setPasswordDialog(String passwordDialog) {
        this.passwordDialog = passwordDialog;
    }

    /**
     * Handles a pick from the list. check true means the PIN has already been entered, so adult
     * profiles are not gated again. A null item, or blocked key events, ends the call at once.
     */
    protected void profileSelect(Profiles item, boolean check) {
        Log.i(TAG, "profileSelect: " + item);

        if (item == null)
            return;

        if (WinTools.isBlockKeyEvents())
            return;

        // A null id or id "0" is the add tile, so picking it starts profile creation.
        if ((item.id == null) || item.id.equals("0")) {
            action("addNewProfile", 0L);
            return;
        }

        // Adult profiles under profile access control need the PIN; success re-enters this method
        // with check true, and cancel leaves the list unchanged.
        if ((!check) && item.isAdult() && ParentalSettings.profileAccess()) {
            if (this.pageKey.equals(Metrics.getCurrentPage())) {
                Metrics.event("select_profile_no_access", item.profile.getId());
            }

            ParentControl.parentControlCheck(false,
                    passwordDialog,
                    WinTools.getString(R.string.pincode_access_profile_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {

                            profileSelect(item, true);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
            return;
        }
        currentProfiles = item;
        if (this.pageKey.equals(Metrics.getCurrentPage())) {
            Metrics.event("select_profile", item.profile.getId());
        }

        // Keys are blocked for 500 ms so a second press cannot start another profile while this
        // one loads; startProfile's error path also clears the block.
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> {
            WinTools.blockKeyEvents(false);

        }, 500);
        startProfile(item);
    }


    @Override
    protected void onEvent(String event, long action, Intent intent) {
        super.onEvent(event, action, intent);
        switch (event) {
            case "cancel_finish":
                if (!this.pageKey.equals(Metrics.getCurrentPage())){
                    Metrics.back(this.pageKey);
                }
                break;
            case "profiles_focus":
                // Shows the focused item's name in the header; items with a null id show an empty
                // name.
                Profiles focus_item = (Profiles) intent.getSerializableExtra("obj");
                if(focus_item != null) {
                    name.setText(focus_item.id == null ? "" : focus_item.name);
                }
                break;

            case "profile_long_click":
                if (profileEditLong) {
                    Profiles item = (Profiles) intent.getSerializableExtra("obj");
                    if (item != null) {
                        // The add tile (id "0") and items without an id have no actions, so a long
                        // press on them is ignored.
                        if ((item.id == null) || item.id.equals("0"))
                            return;
                        changeProfile(item);
                    }
                }
                break;

            case "addNewProfile":
                createProfile();
                break;

            case "profiles_select":

                // Selections within 500 ms of startTime are dropped, for example right after a
                // reload or a dialog closes.
                if ((System.currentTimeMillis() - startTime) < 500)
                    return;

                ProfileManagerDialog.isShow = false;
                Profiles item = (Profiles) intent.getSerializableExtra("obj");

                profileSelect(item, false);
                break;
            case "sber_child":
                Log.i(TAG, "isChildModeEnabled:"+SberWrapper.isChildModeEnabled + " isChild: "+isChild);
                // action is 1 when child mode turns on and 0 when it turns off; the list is
                // reloaded only if that differs from the mode it was built for.
                if ( (isChild && action == 0) || (!isChild && action == 1)) {
                    Log.i(TAG, "isChildModeEnabled:"+SberWrapper.isChildModeEnabled);
                    loadMain();
                }
                break;
        }
    }

    /**
     * Makes the profile current on the server and then starts the app. Its id is saved as
     * "last_profile" first, so the next list puts it in front even if activation fails.
     */
    protected void startProfile(Profiles profile) {

        Log.i(TAG, "startProfile: " + profile);

        boolean saveAccount = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        boolean autoStart = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);

        GlobalVar.GlobalVars().setPrefStr("last_profile", profile.id);

        // Only with both autosave and autologin set is the chosen profile also stored on the
        // device, so a later first start can pick it automatically in selectProfile.
        if (saveAccount && autoStart) {
            Device.getDevice().setProfile(profile.id);
            Device.getDevice().update(true, null);
        }

        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles item) {
                Users.renew(false);
                Profiles.setCurrent(item);
                // With the info-dialog resource flag set, the list is hidden and the app starts
                // only after the "profile_reauth_guest" info flow ends.
                if (WinTools.getBool(R.bool.use_info_dialog)) {
                    mMainView.setVisibility(View.GONE);
                    InfoDialogManager.loadStart("profile_reauth_guest", () -> {
                        action("startApplication", 0L);
                    });
                } else {
                    action("startApplication", 0L);
                }
            }

            @Override
            public void onError(int error, Message message) {
                // On failure the error is shown and the key block from profileSelect is lifted so
                // the user can choose again.
                GlobalVar.GlobalVars().error(message, 4L);
                WinTools.blockKeyEvents(false);
            }
        });
    }

    /**
     * Sets autosave off and autologin on and binds the current profile to the device. It needs a
     * current profile and a device; the device update's result is only logged or shown as an
     * error.
     */
    private void saveProfile() {

        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);

        Device.getDevice().setProfile(Profiles.getCurrent().id);
        Device.getDevice().update(true, new Device.loadDevice() {
            @Override
            public void onLoad(Device item) {
                if (item != null) {
                    Log.i(TAG, "saveProfile:" + item.profile);
                }
            }

            @Override
            public void onError(int error, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4L);
            }
        });
    }

    /**
     * Opens the rename dialog for the profile; closing it restores this metrics page, resets the
     * debounce and reloads the list after 100 ms so the new name appears. currentPage is not used
     * here.
     */
    private void changeName(Profiles item, String currentPage) {
        currentProfiles = item;

        if (getActivity() != null) {
            ChangeNameDialog dialog = new ChangeNameDialog("profiles_edit",(EventsActivity) getActivity(), true);
            dialog.setProfile(currentProfiles);
            dialog.show();
            dialog.setOnDismissListener(v -> {
                Metrics.back(this.pageKey);
                startTime = System.currentTimeMillis();
                new Handler().postDelayed(this::reload, 100);
            });
        }
    }

    /**
     * Runs the choice from the long-press action dialog. The current metrics page is read before
     * any PIN dialog can change it, and adult profiles under profile access control need the PIN
     * first; cancel does nothing.
     */
    private void action(int action, Profiles profile) {
        String currentPage = Metrics.getCurrentPage();

        if (profile.isAdult() && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheck(false,
                    passwordDialog,
                    WinTools.getString(R.string.pincode_access_profile_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {
                            actionStar(action, profile, currentPage);
                        }

                        @Override
                        public void cancel() {
                        }

                    });
            return;
        }
        actionStar(action, profile, currentPage);
    }

    /**
     * Codes: 0 enters the profile, 1 enters it and saves it as the device's automatic profile, 2
     * renames, 3 asks to delete, and 4 or -1 fire "createPhoto" and restore this metrics page.
     */
    private void actionStar(int action, Profiles profile, String currentPage) {
        switch (action) {
            case 0:
                // Each branch logs its metrics event only when the action dialog's page is still
                // current, so a PIN dialog shown in between suppresses it.
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_enter", profile.profile.id.intValue());
                }
                profile.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles item) {
                        Profiles.setCurrent(profile);
                        action("startApplication", 0L);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
                break;
            case 1:
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_enter_save", profile.profile.id.intValue());
                }
                profile.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles item) {
                        Profiles.setCurrent(profile);
                        saveProfile();
                        action("startApplication", 0L);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                        if (!pageKey.equals(Metrics.getCurrentPage()))
                            Metrics.back(pageKey);
                    }
                });
                break;
            case 2:
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_rename", profile.profile.id.intValue());
                }
                changeName(profile, currentPage);
                break;
            case 3:
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_delete", profile.profile.id.intValue());
                }
                deleteProfileConfirm(profile);

                break;
            case -1:
            case 4:
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_cancel", profile.profile.id.intValue());
                }

                action("createPhoto", 0L, profile);
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);

                break;

        }
    }

    /**
     * Shows the actions dialog for a long-pressed profile. On dismissal, a cancel or an empty
     * choice only restores this metrics page; otherwise the chosen item's id is passed as the
     * action code.
     */
    private void changeProfile(Profiles profile) {
        if (WinTools.getActivity() != null) {
            ProfilesActionDialog dialog = new ProfilesActionDialog(WinTools.getActivity());

            dialog.setPageKey(pageKey);
            dialog.setProfiles(profile);
            dialog.show();

            dialog.setOnDismissListener(v -> {
                if (getActivity() instanceof EventsActivity) {
                    ((EventsActivity) getActivity()).freeMemory();
                }

                if (dialog.isCancel() || !(dialog.getSelect() != null)) {
                    if (!pageKey.equals(Metrics.getCurrentPage()))
                        Metrics.back(pageKey);
                    return;
                }

                action((int) dialog.getSelect().getId(), profile);
            });
        }
    }

    /**
     * Asks for confirmation before deletion, with the OK button in the alert colour; the page
     * metric value is 1 for an adult profile and 0 otherwise. Nothing is shown without an
     * activity.
     */
    protected void deleteProfileConfirm(Profiles item) {
        HashMap<Integer, Drawable> drawableMap = new HashMap<>();
        HashMap<Integer, Integer> colorMap = new HashMap<>();

        if (getActivity() != null) {
            Metrics.page(pageKey + "_delete", item.isAdult()?1L:0L);

            colorMap.put(R.id.button_ok, getResources().getColor(R.color.button_action_alert));
            drawableMap.put(R.id.button_ok, getResources().getDrawable(R.drawable.settings_menu_action));
            drawableMap.put(R.id.button_cancel, getResources().getDrawable(R.drawable.settings_menu_action));
            BaseDialog.confirm(R.string.v3_accept_title,
                    R.string.v3_profile_delete_message,
                    R.string.v3_button_delete,
                    R.string.v3_button_cancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            // Resetting startTime drops input for 500 ms while the deletion
                            // request runs.
                            startTime = System.currentTimeMillis();
                            Metrics.event("profile_edit_delete_ok", 0L);
                            deleteProfile(item);
                        }

                        @Override
                        public void onCancel() {
                            if (!pageKey.equals(Metrics.getCurrentPage())){
                                Metrics.back(pageKey);
                            }
                        }
                    })
                    .setDrawableMaps(drawableMap)
                    .setActionSelect(true)
                    .setColorMaps(colorMap)
                    .show();
        }
    }

    /**
     * Deletes the profile on the server. On success it clears the current profile if that was the
     * deleted one, so no removed profile stays active, and reloads the list; both outcomes restore
     * this metrics page.
     */
    protected void deleteProfile(Profiles item) {
        item.delete(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                if ((Profiles.getCurrent() != null) && (Profiles.getCurrent().id.equals(item.id)) ) {
                    Profiles.setCurrent(null);
                }
                reload();
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
            }

            @Override
            public void onError(int error, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
                if (!pageKey.equals(Metrics.getCurrentPage()))
                    Metrics.back(pageKey);
            }
        });
    }
}
