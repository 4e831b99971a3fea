/*
 * Runs the home screen of a TV app. It inflates a layout with a home container, a side menu, a
 * back view and a logo, and builds a StackManager that holds the fragments shown in home. Key
 * presses go through dispatchKeyEvent, which offers them first to Common views up the focus chain
 * or to the top stack fragment, and only then turns unhandled Back and left presses into menu or
 * navigation actions. Most behaviour is driven by string actions delivered to call, which push and
 * pop fragments, hide or slide in home around playback, move the focus overlay and react to
 * payment results. onResume and resumeActivity re-check child mode, lost channel data and a
 * parental PIN before focus is restored.
 */
package ag.a24h._leanback.activities;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h._leanback.activities.fragments.content.FromState;
import ag.a24h._leanback.activities.fragments.my.MyEmptyFragment;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.activities.home.StackManager;
import ag.a24h._leanback.activities.system.FocusManage;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.dialog.ProfilesDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.TimeoutControl;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.settings.SettingsGlobalDialog;
import ag.a24h._leanback.system.ScreenServer;
import ag.a24h._leanback.system.media.PlayerEventManager;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.MoreButton;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.models.ImaqliqSDK;
import ag.common.wrapper.MiBoxWrapper;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.ImageShow;
import ag.system.MemoryChecker;
import ag.system.ProcessTools;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Extends CommonV3Activity and overrides its action hook call, startObject and resumeActivity; the
 * static flags and stackManager are shared by every instance and reached through static accessors.
 */
public class BaseActivity extends CommonV3Activity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * startContent gates the opening of Content and History objects in startObject, while
     * startObject gates the play action, the startContent method and last_channel promotions; both
     * are public statics, so clearing one affects every instance.
     */
    public static boolean startContent = true;
    public static boolean startObject = true;
    protected FrameLayout home;
    protected ImageView logo;
    protected View MenuFragment;
    protected View Back;
    protected BaseMainDialog mainMenuDialog;
    protected boolean createMenu = true;
    /**
     * Times of the last two unhandled key-down events; passLeft compares them to suppress a menu
     * opened by a left press that comes too soon after the previous one.
     */
    private long nLastClick = 0, nPrevClick = 0;
    /**
     * Value of the last show_back action: zero means the side menu is showing and Back or left
     * open it, while any other value means the back view is showing and Back sends coll_back.
     */
    protected long back = 0;
    /**
     * Set while play() starts content and cleared by a task posted 500 ms later, so a second play
     * of a Content within that window returns at once.
     */
    private boolean blockPay = false;
    /**
     * Static and replaced in every onCreate, so getStackManager returns the manager of the most
     * recently created instance.
     */
    protected static StackManager stackManager;
    /**
     * Stays true until the first onResume completes; the lost-channel check in onResume is skipped
     * on that first pass.
     */
    boolean firstStart = true;
    protected FocusManage focusManage;
    /**
     * Makes resumeActivity do nothing at all on its first call, not even the parent's resume work.
     */
    private boolean firstResume = true;
    /**
     * Keeps resumeActivity from opening a second PIN dialog while one is already waiting for an
     * answer; both dialog callbacks reset it.
     */
    private boolean parentControlShow = false;

    public static StackManager getStackManager() {
        return stackManager;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    @Override
    public boolean getMessageAllowShow() {
        boolean res = super.getMessageAllowShow();
        if (ScreenState.isFullScreen()) {
            res = false;
        }
        Log.i(TAG, "getMessageAllowShow:" + res);
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The playback type is reset to live on every create, which also decides whether onResume
        // reloads the channel schedule.
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        firstStart = true;
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("home");
        BaseMainDialog.first = true;

        firstStart = true;
        messageNotAllow = false;

        setContentView(R.layout.activity_base);
        home = findViewById(R.id.home);
        // The stack manager must exist before createMenu, because the tasks createMenu posts read
        // its current fragment.
        stackManager = new StackManager(this);

        focusManage = new FocusManage(findViewById(R.id.focus_main));

        Login2Activity.bFirstStart = false;

        MenuFragment = findViewById(R.id.MenuFragment);
        Back = findViewById(R.id.back);
        logo = findViewById(R.id.logo);

        // Subclasses can set createMenu to false to skip building the menu dialog here; showMenu
        // still builds it on demand later.
        if (createMenu)
            createMenu();
        // The media session is set up only on API 21 or newer and only in the main process;
        // onDestroy releases the same singleton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ProcessTools.isMainProcess())
            PlayerEventManager.getInstance(this).initMediaSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerEventManager.getInstance(this).release();
    }

    @Override
    public boolean getMessageNotAllow() {
        boolean res = super.getMessageNotAllow();
        Log.i(TAG, "MessageNotAllow: " + res);
        return res;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        NotificationWrapper.clearNotificationTime();
    }

    /**
     * When true, an unhandled left press on the home screen opens the side menu; changed through
     * setSelectLeft and the select_left action.
     */
    protected static boolean selectLeft = true;

    public static boolean getSelectLeft() {
        return selectLeft;
    }

    public static void setSelectLeft(boolean val) {
        selectLeft = val;
        Log.i(TAG, "setSelectLeft: " + val);
    }


    /**
     * Outside full screen the top stack fragment receives the key whenever it is a
     * Base24hFragment, regardless of the view passed in; an inactive ContentFragment first gets
     * its focus restored so the key lands on a live view.
     */
    protected boolean dispatchFragment(KeyEvent event, View view) {
        Log.i(TAG, ">dispatchFragment keyCode: " + event.getKeyCode() + " item: " + view.getClass());

        if (!ScreenState.isFullScreen()) {
            Fragment fr = stackManager.getCurrentFragment();
            if (fr != null && fr instanceof Base24hFragment) {
                if (fr instanceof ContentFragment) {
                    ContentFragment contentFragment = (ContentFragment) fr;
                    Log.i(TAG, "dispatchFragment fix ContentFragment:");
                    if (!contentFragment.getActive()) {
                        Log.i(TAG, "dispatchFragment fix ContentFragment:Active");
                        contentFragment.restoreFocus();
                    }
                }
                return ((Base24hFragment) fr).dispatchKeyEvent(event);
            }
        }

        // Full screen or a top fragment of another type: search every attached fragment for a
        // Common whose main view is the given view, and return false when none matches.
        List<Fragment> frs = getSupportFragmentManager().getFragments();
        for (Fragment fr : frs) {
            if (fr instanceof Common) {
                Common item = ((Common) fr);
                if (view == item.getMainView()) {
                    Log.i(TAG, "dispatchFragment:" + fr.getClass());
                    return item.dispatchKeyEvent(event);
                }
            }
        }
        return false;
    }

    /**
     * Walks from the focused view up through its parents, handing the key to each Common view and,
     * for a VerticalGridView, to its owning fragment through dispatchFragment, and stops at the
     * first one that consumes it. Example: focus on a card inside a grid inside a Common row gives
     * the grid's fragment the first try, then the row.
     */
    protected boolean dispatchChildren(KeyEvent event) {
        boolean res = false;
        View focus = getCurrentFocus();
        if (focus != null) {
            do {
                if (focus instanceof Common) {
                    // only dispatch when no ancestor is hidden
                    View parent = focus;
                    // Climbs from the Common view until an ancestor is GONE or the next parent is
                    // no longer a View; the key is sent only when the loop did not stop on a GONE
                    // ancestor.
                    while (true) {
                        parent = (View) parent.getParent();
                        if (parent == null || parent.getVisibility() == View.GONE || !(parent.getParent() instanceof View))
                            break;
                    }
                    if (parent == null || parent.getVisibility() != View.GONE)
                        res = focus.dispatchKeyEvent(event);
                    if (res) {
                        return res;
                    }
                } else if (focus instanceof VerticalGridView) {
                    if (dispatchFragment(event, focus))
                        return true;
                }

                // The top view's parent is a ViewParent that is not a View, which ends the walk.
                if (!(focus.getParent() instanceof View))
                    break;
                focus = (View) focus.getParent();
            } while (focus != null);
        }

        return res;
    }

    /**
     * Both key-up and key-down events go to the children first; while input is blocked both are
     * consumed unseen. Unhandled key-down events may be turned into actions, and anything still
     * unhandled falls through to the parent class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (getIsBlocked())
                return true;
            res = dispatchChildren(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The playback timeout is reset on every key-down, even one that is then swallowed by
            // the block.
            TimeoutControl.clearTimeout();
            if (getIsBlocked())
                return true;


            res = dispatchChildren(event);
            Log.i(TAG, "keyCode:" + event.getKeyCode() + " dispatchChildren:" + res + " focus: " + getCurrentFocus());
            if (!res) {
                // Click times are recorded for every unhandled key-down, not only for Back or
                // left, so passLeft measures the gap between any two such presses.
                nPrevClick = nLastClick;
                nLastClick = System.currentTimeMillis();

                if (GlobalVar.isBack(event)) {

                    // Back maps to one of three actions: full screen sends focus_playback, no back
                    // view (back is 0) opens the menu, and otherwise coll_back is sent.
                    if (ScreenState.isFullScreen()) {
                        action("focus_playback", 0L);
                    } else {
                        if (back == 0)
                            action("showMenu", 0L);
                        else
                            action("coll_back", 0L);
                    }
                    res = true;
                }

                // Left opens the menu only when selectLeft is on, no back view is shown and the
                // player is not full screen; a left press handled here is not passed to the parent
                // class.
                if (selectLeft && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Log.i(TAG, "selectLeft:" + selectLeft);
                    if (back == 0 && !ScreenState.isFullScreen()) {
                        action("showMenu", 0L);
                        res = true;
                    }
                }
            }
        }

        if (!res) {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    /**
     * Menu and back view are mutually exclusive; hiding the back view also resets back to zero and
     * brings the menu to the front so it draws above home. Showing it leaves back unchanged, since
     * show_back sets it first.
     */
    protected void showBack(boolean show) {
        Log.i(TAG, "showBack: " + show);
        if (show) {
            if (MenuFragment != null) MenuFragment.setVisibility(View.GONE);
            if (Back != null) Back.setVisibility(View.VISIBLE);
        } else {
            back = 0;
            if (Back != null) Back.setVisibility(View.GONE);
            if (MenuFragment != null) {
                MenuFragment.setVisibility(View.VISIBLE);
                MenuFragment.bringToFront();
            }

        }
    }

    /**
     * Content starts playback through PlaybackManager; the first callback announces
     * start_playback_content, the second returns metrics to the page current at the start,
     * restores focus and pauses the player. blockPay is cleared 500 ms after the call and again
     * 500 ms after the first callback.
     */
    protected void play(DataObject object) {
        if (object instanceof Content) {
            Content content = (Content) object;

            if (blockPay) return;
            Log.i(TAG, "age: " + content.age);
            blockPay = true;
            String current = Metrics.getCurrentPage();
            PlaybackManager.getPlaybackManager().playbackContent(true, 0L, content,
                    () -> {
                        action("start_playback_content", content.getId(), content);
                        ScreenState.setWillFullScreen(false);
                        new Handler().postDelayed(() -> blockPay = false, 500L);
                    },
                    () -> {
                        ScreenState.setWillFullScreen(false);
                        Metrics.back(current);
                        action("restore_focus", 0L);
                        action("player_pause", 0L);
                    });
            new Handler().postDelayed(() -> blockPay = false, 500L);
        }
        // A promotion pointing at content loads that content by id and feeds it back into play;
        // any other destination unblocks input and runs directly. A load error shows the message
        // through the global error display.
        if (object instanceof Promotion) {
            Promotion promotion = (Promotion) object;
            Log.i(TAG, "start: " + (promotion).destination.type);
            if (promotion.destination.type.equals("content")) {
                Content.one(promotion.destination.getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        play(content);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        GlobalVar.GlobalVars().error(message, 4L);
                    }
                });

            } else {
                setIsBlocked(false, true);
                ((Promotion) object).destination.run();
            }
        }
    }

    /**
     * Looks the library up by id. A non-empty logo URL sizes the logo view to the library's scaled
     * TV size, loads it at high priority without fading and makes it visible and opaque; without a
     * URL the cover is drawn at 110 by 50, and with neither the logo is hidden. An unknown id only
     * clears the image.
     */
    protected void showLogo(long library_id) {
        Library library = Library.getLibrary(library_id);
        if (library != null) {
            // A null logo yields an empty URL, which sends the call to the cover or hide branch.
            String url = library.logo != null ? library.logo.getValue() : "";
            if (!url.isEmpty()) {
                Log.i(TAG, "showLogo: " + url);
                ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
                layoutParams.width = GlobalVar.scaleVal(library.logo.tvWidthPT);
                layoutParams.height = GlobalVar.scaleVal(library.logo.tvHeightPT);
                logo.setLayoutParams(layoutParams);
                ImageShow.load(url)
                        .noFade()
                        .priority(Picasso.Priority.HIGH)
                        .into(logo);
                logo.bringToFront();
                logo.setAlpha(1);
                logo.setVisibility(View.VISIBLE);
            } else if (library.cover != null) {
                library.image(logo, 110, 50);
            } else {
                logo.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "showLogo: clear");
            logo.setImageDrawable(null);
        }
    }

    /**
     * Only RowSets and Content carry a library id; any other object, and null, leaves the logo
     * unchanged.
     */
    protected void showLogo(DataObject object) {
        if (object instanceof RowSets)
            showLogo(((RowSets) object).library_id);

        if (object instanceof Content) {
            showLogo(((Content) object).library_id);
        }
    }

    @Override
    protected void newLocale() {
        super.newLocale();
        if (mainMenuDialog != null)
            mainMenuDialog.updatingLocale();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the one that created
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "search: " + query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        Log.i(TAG, "onSearchRequested");
        return super.onSearchRequested();
    }

    /**
     * Clears the current profile, leaves full screen and replaces this activity with the profile
     * picker, so home is rebuilt once a profile is chosen.
     */
    protected void changeProfile() {
        Log.i(TAG, "changeProfile");
        Profiles.setCurrent(null);
        ScreenState.setFullScreen(false);
        startActivity(new Intent(this, ActivityManager.profileActivity));
        finish();
    }

    /**
     * Only with the vendor check passing, child mode enabled and an adult profile current does it
     * switch profile and return true; callers such as onResume stop when it does.
     */
    protected boolean childMode() {
        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled && Profiles.isAdultProfile()) {
            changeProfile();
            return true;
        }
        return false;
    }

    protected void startMain() {
        if (mainMenuDialog != null) mainMenuDialog.reloadData();
    }

    /**
     * Central action handler: the parent class and PlayerEventManager see every action first, then
     * the switch reacts; actions not listed are ignored here. Many cases send further actions back
     * through action(), which may re-enter this method.
     */
    @Override
    public synchronized void call(String action, long event, JObject object) {
        super.call(action, event, object);
        PlayerEventManager.onEvent(action, event, object);

        switch (action) {
            case "sber_child":
                if (!isFinish()) {
                    childMode();
                }
                break;

            case "pre_restart_data":
                if (mainMenuDialog != null) {
                    mainMenuDialog.clear();
                }
                break;
            case "restart_data":
                startMain();
                break;

            // Start and reload only act once the menu dialog exists: the menu reloads, any content
            // preview is hidden and the stack switches to the current row set.
            case "start_application":
            case "reload_data":
                if (mainMenuDialog != null) {
                    mainMenuDialog.reloadData();
                    GlobalVar.GlobalVars().action("hide_preview_content", 0L);
                    stackManager.changePage(RowSets.getCurrentRowSetID(), RowSets.getCurrentRowSet());
                }
                break;
            case "play":
                // The current category is cleared before play so the played object is not tied to
                // a previously chosen category.
                if (startObject) {
                    if (object instanceof DataObject) {
                        Profiles.setCurrentCategory(null);
                        play((DataObject) object);
                    }
                }
                break;
            case "show_rowset":
                stackManager.addRowSet((RowSets) object);
                break;

            case "show_row":
                stackManager.row((RowSetsDetail.Row) object);
                break;


            case "hide_settings":
                // Home reappears after settings only when the player is not full screen; otherwise
                // the player keeps the screen.
                if (!ScreenState.isFullScreen()) {
                    home.setVisibility(View.VISIBLE);
                    restoreFocus();
                }
                break;
            case "start_show_epg":
            case "start_playback_content":
            case "start_play_live":
            case "start_play_trailer":
            case "show_epg_category":
            case "show_epg_main":
                // These actions hand the screen to the player or the EPG, so home is hidden rather
                // than left under them.
                home.setVisibility(View.GONE);
                break;

            // Home is shown transparent and shifted right by 720 scaled units, then after 200 ms
            // slides back and fades in over 300 ms; the top ContentFragment is marked as opened
            // from the EPG and the back view is shown.
            case "start_object_epg": {
                action("show_back", 1L);
                home.setAlpha(0f);
                home.setVisibility(View.VISIBLE);
                home.setTranslationX(GlobalVar.scaleVal(720));
                new Handler().postDelayed(() -> home.animate()
                        .alpha(1.f)
                        .translationX(0)
                        .setDuration(300L)
                        .start(), 200L);

                Fragment fragment = stackManager.getCurrentFragment();
                if (fragment instanceof ContentFragment)
                    ((ContentFragment) fragment).setFromState(FromState.epg);
                break;
            }
            case "open_episode":
                if (object instanceof Content)
                    startContent((Content) object, true, FromState.promotion);
                break;

            // Home slides right over 500 ms; once that ends, the top fragment is popped, the back
            // view follows the remaining count, home is hidden and its offset is reset 100 ms
            // later so the next slide-in starts from a known position.
            case "return_playback":
            case "return_content":
            case "return_epg":
                home.animate()
                        .translationX(GlobalVar.scaleVal(720))
                        .setDuration(500L)
                        .start();
                new Handler().postDelayed(() -> {
                    new Handler().postDelayed(() -> home.setTranslationX(0), 100L);
                    stackManager.removeTopFragment();
                    showBack(stackManager.getCount() > 1);
                    home.setVisibility(View.GONE);
                }, 500L);
                break;
            // Same slide-in as the EPG case, but key events stay blocked until, 300 ms later, the
            // top ContentFragment receives the player's saved state and is marked as opened from
            // playback; with another fragment on top they stay blocked until a later action
            // unblocks them.
            case "start_object_play": {
                home.setAlpha(0f);
                home.setVisibility(View.VISIBLE);
                home.setTranslationX(GlobalVar.scaleVal(720));
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(() -> home.animate()
                        .alpha(1.f)
                        .translationX(0)
                        .setDuration(300L)
                        .start(), 200L);

                new Handler().postDelayed(() -> {
                    Fragment fr = stackManager.getCurrentFragment();
                    if (fr instanceof ContentFragment) {
                        ((ContentFragment) fr).setSaveState(PlaybackManagerFragment.getSelf().getSaveState());
                        ((ContentFragment) fr).setFromState(FromState.playback);
                        WinTools.blockKeyEvents(false);
                    }
                }, 300L);
                break;
            }
            case "full_screen":
                // A non-zero event enters full screen and hides home; zero means leaving full
                // screen and falls through to the hide_playback handling.
                if (event != 0) {
                    home.setVisibility(View.GONE);
                    break;
                }
                // leaving full screen (event 0) is handled like hide_playback
            case "hide_playback":
            case "restore_focus":
            case "cancel_profile": {
                Log.i(TAG, "hide_playback");
                WinTools.blockKeyEvents(false);

                // With a fragment on the stack, home is shown again and focus restored 10 ms
                // later; with an empty stack playback stops after 50 ms, and a hidden home
                // triggers reload_data to rebuild the stack before being shown.
                if (exitMain()) {
                    ScreenState.setFullScreen(false);
                    home.setVisibility(View.VISIBLE);
                    home.requestFocus();
                    new Handler().postDelayed(this::restoreFocus, 10L);
                } else {
                    new Handler().postDelayed(() -> action("stop_play", 0L), 50L);

                    if (home.getVisibility() == View.GONE) {
                        Log.i(TAG, "action:" + action);
                        action("reload_data", 0L);
                        home.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case "focus_show":
                // The event value is both the on/off flag (non-zero shows) and the value handed to
                // FocusManage.
                if (focusManage != null) focusManage.show(event != 0, event);
                break;
            case "focus_top_move":
                focusManage.topMove((int) event);
                break;
            case "focus_top":
                focusManage.top((int) event);
                break;
            case "focus_left":
                focusManage.left((int) event);
                break;

            case "focus_position_move":
                focusManage.positionMove((FocusPosition) object);
                break;

            case "focus_position":
                focusManage.focusPosition((FocusPosition) object);
                break;

            case "focus_position_grid":
                FocusPosition position = (FocusPosition) object;
                // Moving to a grid position waits 50 ms so the grid can settle, unless the
                // position asks for no animation; the deferred task casts the same object again.
                new Handler().postDelayed(()->focusManage.positionGrid((FocusPosition) object), !position.noAnimation? 50L: 0);
                break;

            case "focus_width":
                focusManage.width((int) event);
                break;

            case "focus_height":
                focusManage.height((int) event);
                break;

            case "show_back":
                // The value is stored before showBack, because showBack(false) resets back to zero
                // and Back handling reads it later.
                back = event;
                showBack(event != 0);
                Log.i(TAG, "show_back: " + event);
                break;

            case "select_left":
                selectLeft = event != 0;
                Log.i(TAG, "selectLeft:" + selectLeft);
                break;

            case "brand_back":
                // With two or more fragments stacked, the brand back button closes the top one; on
                // the first page it opens the menu instead.
                if (stackManager.getCount() >= 2) {
                    action("hide_second", 0L);
                } else {
                    action("showMenu", 0L);
                }
                break;
            case "showMenu":
                showMenu();
                break;

            case "cancelMenu":
                new Handler().postDelayed((this::cancelMenu), 100L);
                break;

            case "restore_home":
                ScreenState.setFullScreen(false);
                home.setVisibility(View.VISIBLE);
                restoreFocus();
                break;

            case "passLeft":
                // Example: clicks at 5000 and 5150 ms give 150, so the menu is blocked and
                // nPrevClick is reset to zero, which makes the next passLeft open it unless
                // another click arrives first; clicks at 5000 and 5400 give 400 and open the menu
                // after 10 ms.
                if (nLastClick - nPrevClick > 200) {
                    Log.i(TAG, "ShowMenu:" + (nLastClick - nPrevClick));
                    new Handler().postDelayed(() -> action("showMenu", 0L), 10L);
                } else {
                    Log.i(TAG, "ShowMenu: block" + (nLastClick - nPrevClick));
                    nPrevClick = 0;
                }
                break;
            case "change_page":
                // select_object is always sent; the page only changes for a positive page id with
                // a RowSets object.
                action("select_object", 0L);
                if (event > 0L && object instanceof RowSets) {
                    stackManager.changePage(event, (RowSets) object);
                }
                break;
            case "open_deeplink":
                if (object instanceof DataObject) {
                    // Deep links open like a home selection, then the top ContentFragment is
                    // marked as opened from a deep link unless DeepLinkManger.isUse() returns
                    // true, and its focus is restored after 100 ms.
                    startObject((DataObject) object, true);

                    Fragment fragment = stackManager.getCurrentFragment();
                    if (fragment instanceof ContentFragment) {
                        ContentFragment contentFragment = (ContentFragment) fragment;
                        if (!DeepLinkManger.isUse())
                            contentFragment.setFromState(FromState.deeplink);
                        new Handler().postDelayed(contentFragment::restoreFocus, 100L);
                    }
                }
                break;

            case "open":
                if (object instanceof DataObject) {
                    startObject((DataObject) object, true, FromState.promotion);
                }
                break;

            case "hide_second":
                showLogo((DataObject) null);
                // After popping, the back view stays only if more than one fragment remains; an
                // empty stack triggers reload_data to rebuild the page, otherwise focus returns to
                // the new top.
                stackManager.removeTopFragment();
                action("show_back", stackManager.getCount() > 1 ? 1L : 0L);
                if (stackManager.getCount() > 0) {
                    restoreFocus();
                } else
                    action("reload_data", 0L);
                break;
            case "show_more":
                DataObject obj = ((DataObject) object);
                if (obj instanceof Content) {
                    showMore((Content) obj);
                }
                break;
            case "hide_more":
                // The fragment under the removed one is made active again when it is a StackItem.
                stackManager.removeTopFragment();
                if (stackManager.getCurrentFragment() instanceof StackItem)
                    ((StackItem) stackManager.getCurrentFragment()).setActive(true);
                break;

            case "show_people":
                obj = ((DataObject) object);
                if (obj instanceof People) {
                    showPeople((People) obj);
                }
                break;
            case "show_logo":
                showLogo((DataObject) object);
                break;
            case "hide_people":
            case "hide_content":
                // After popping, an empty stack reloads data; otherwise the new top fragment's
                // main view is made visible again and its focus restored.
                stackManager.removeTopFragment();
                showBack(stackManager.getCount() > 1);

                if (getCurrentFragment() == null) {
                    action("reload_data", 0L);
                } else {
                    action("show_back", stackManager.getCount() > 1 ? 1L : 0L);
                    Fragment fr = getCurrentFragment();
                    if (fr instanceof StackItem) {
                        StackItem item = ((StackItem) fr);
                        Log.i(TAG, ">> restore focus");
                        item.getMainView().setVisibility(View.VISIBLE);
                        item.restoreFocus();
                    }
                }
                break;

            case "offer_cancel":
                if (!ScreenState.isFullScreen()) {
                    // Assumes the top fragment is null or a StackItem; a ContentFragment is left
                    // alone because it manages its own focus after an offer is cancelled.
                    StackItem fragment = (StackItem) getCurrentFragment();

                    // ContentFragment keeps its own focus
                    if (fragment != null) {
                        if (!(fragment instanceof ContentFragment)) {
                            fragment.restoreFocus();
                        }
                    }
                }
                break;

            case "show_empty_fav":
                stackManager.setMainFragment(new MyEmptyFragment());
                break;
            case "logo_state":
                // The event value is used as the target alpha, so 1 fades the logo in and 0 fades
                // it out.
                logoVisible(event);
                break;

            case "open_profile":
                openProfile();
                break;

            case "main_menu_show":
                break;

            case "offer_info":
                // A complete status records a success metric and broadcasts payment_success; an
                // error status broadcasts payment_error with the status description as its
                // message; other statuses and a null object do nothing.
                PurchaseOffer.OfferStatus status = (PurchaseOffer.OfferStatus) object;
                if (status != null) {
                    if ("complete".equals(status.status)) {
                        Metrics.eventTarget("offer_success", status.getId(), "offer");
                        action("payment_success", status.getId(), status);
                    }
                    if ("error".equals(status.status)) {
                        action("payment_error", status.getId(), new Message(status.statusDescription));
                        Metrics.eventTarget("offer_error", status.getId(), "offer");
                    }
                }
                break;
            case "transaction_info":
                // Only a completed transaction is broadcast; other statuses are ignored.
                PurchaseOffer.TransactionInfo tInfo = (PurchaseOffer.TransactionInfo) object;
                if (tInfo != null) {
                    if ("complete".equals(tInfo.status)) {
                        action("payment_success", tInfo.getId(), tInfo);
                    }
                }
                break;
        }
    }


    /**
     * Playback is paused while the profile dialog is open. Cancelling sends cancel_profile after
     * 100 ms, which restores home focus; a choice only restores the home metric. Either way key
     * events are unblocked a second after the dialog closes.
     */
    protected void openProfile() {
        action("pause_play", 0L);
        ProfilesDialog dialog = new ProfilesDialog(this);
        dialog.show();
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.isCancel()) {
                Metrics.back("home");
                new Handler().postDelayed(() -> action("cancel_profile", 0L), 100);
            } else {
                Log.i(TAG, "openProfile");
                new Handler().postDelayed(() -> Metrics.back("home"), 50L);
            }

            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 1000L);
        });
    }

    /**
     * Fades to the given alpha over 300 ms, but only when an image is loaded, so an empty logo
     * view is never animated.
     */
    protected void logoVisible(float alpha) {
        if (logo.getDrawable() != null)
            logo.animate()
                    .setDuration(300L)
                    .alpha(alpha)
                    .start();
    }

    /**
     * Error 3 is hidden after 100 ms. In full screen the player takes focus; otherwise the top
     * fragment is captured now and, 100 ms later, restores its focus, and a ContentFragment also
     * refreshes its content. A fragment pushed within those 100 ms is not the one restored.
     */
    protected void restoreFocus() {
        new Handler().postDelayed(() -> GlobalVar.GlobalVars().hideError(3L), 100);
        Log.i(TAG, "restoreFocus: " + ScreenState.isFullScreen());
        if (ScreenState.isFullScreen())
            action("focus_playback", 0L);
        else {

            Fragment fr = stackManager.getCurrentFragment();
            new Handler().postDelayed(() -> {
                if (fr instanceof StackItem) {
                    Log.i(TAG, "restoreFocus: " + fr.getClass());
                    ((StackItem) fr).restoreFocus();

                    if (fr instanceof ContentFragment) {
                        ((ContentFragment) fr).updateContent();
                    }
                }
            }, 100L);
        }
    }

    /**
     * Builds the menu dialog once: it is shown and dismissed at once through super_dismiss, so
     * later showMenu calls reuse it. Focus goes back to the page after 100 ms, and a
     * ContentFragment on top restores its own focus after 500 ms.
     */
    protected void createMenu() {
        if (mainMenuDialog == null) {
            mainMenuDialog = new BaseMainDialog(this);
            mainMenuDialog.show();
            mainMenuDialog.super_dismiss();

            BaseMainDialog.first = false;
            new Handler().postDelayed((this::cancelMenu), 100L);
            new Handler().postDelayed(() -> {
                Fragment fr = stackManager.getCurrentFragment();
                if (fr instanceof ContentFragment) {
                    ((ContentFragment) fr).restoreFocus();

                }
            }, 500L);
        }
    }

    /**
     * Does nothing after destroy; the dialog is built on demand and shown only if not already
     * showing, and any exception from showing it is logged, not thrown.
     */
    private void showMenu() {
        if (isDestroyed()) return;
        createMenu();
        try {
            createMenu();
            if (mainMenuDialog != null && !mainMenuDialog.isShowing())
                mainMenuDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
    }

    /**
     * MainV3Fragment and SearchFragment restore their own focus; any other top fragment goes
     * through the restore_focus action; an empty stack does nothing.
     */
    private void cancelMenu() {
        if (getCurrentFragment() != null) {
            if (getCurrentFragment() instanceof MainV3Fragment)
                ((MainV3Fragment) getCurrentFragment()).restoreFocus();
            else if (getCurrentFragment() instanceof SearchFragment) {
                ((SearchFragment) getCurrentFragment()).restoreFocus();

            } else
                action("restore_focus", 0L);
        }
    }

    /**
     * A ContentFragment underneath is deactivated so it stops taking keys while the person page is
     * on top.
     */
    protected void showPeople(People people) {
        Fragment fragment = stackManager.getCurrentFragment();
        if (fragment instanceof ContentFragment)
            ((ContentFragment) fragment).setActive(false);

        PersonFragment frg = new PersonFragment();
        frg.setPeople(people);
        stackManager.addFragment(frg);
    }

    /**
     * Only one "more" page is kept: a ContentFragment opened from more is popped before the new
     * one is pushed, and the selection actions are sent before the push so the new fragment sees
     * them.
     */
    protected void showMore(Content content) {
        Fragment fragment = stackManager.getCurrentFragment();
        if (fragment instanceof ContentFragment && ((ContentFragment) fragment).getFromState() == FromState.more) {
            stackManager.removeTopFragment();
        }
        action("show_main_loader", 0L);
        action("restore_select_object", content.getId(), content);
        action("pre_select_object", content.getId(), content);

        ContentFragment frg = new ContentFragment();

        Log.i(TAG, "start: " + content.getStringId());
        frg.setContent(content);
        frg.setFromState(FromState.more);
        stackManager.addFragment(frg);
        stackManager.removePrevious();
    }

    /**
     * Episodes play directly instead of opening a page; other content types push a ContentFragment
     * marked with the given origin and season flag.
     */
    protected void startContent(Content content, boolean show_season, FromState fromState) {
        if (!startObject) return;
        action("focus_show", 0L);

        if ("episode".equals(content.content_type)) {
            action("show_main_loader", 0L);

            // An episode whose parent is known by id but not loaded fetches the parent first and
            // calls this method again; that second call finds the parent set and plays. A failed
            // fetch restores focus and hides the loader.
            if (content.parent_id != null && content.getParent() == null) {
                Content.top(content, content.parent_id, () -> {
                            startContent(content, show_season, fromState);
                            action("hide_main_loader", 0L);
                        },
                        () -> {
                            restoreFocus();
                            action("hide_main_loader", 0L);
                        });

            } else {
                // The second callback leaves full screen and restores focus; both callbacks hide
                // the loader.
                PlaybackManager.getPlaybackManager().playbackContent(true, 0L, content,
                        () -> {
                            action("hide_main_loader", 0L);
                        },
                        () -> {
                            action("full_screen", 0L);
                            restoreFocus();
                            action("hide_main_loader", 0L);
                        });
            }
        } else {
            ContentFragment frg = new ContentFragment();
            frg.setShowSeason(show_season);
            frg.setFromState(fromState);

            Log.i(TAG, "start: " + content.getStringId());
            frg.setContent(content);
            stackManager.addFragment(frg);
            stackManager.removePrevious();

        }
    }


    /**
     * Content rated 18 or above asks for the PIN when the cinema age check applies to a library
     * item, or the TV age check applies to a scheduled item. Success records the access time and
     * continues; cancel hides playback. Otherwise playback pauses and history starts 10 ms later.
     */
    protected void startHistory(History history) {
        Content content = history.content;
        Log.i(TAG, "startHistory: " + (content == null ? 0 : content.age) + " libraryId: " + history.libraryId);
        if (content != null && content.age >= 18 &&
                ((ParentalSettings.checkAgeAccessCinema() && history.libraryId > 0) ||
                        (ParentalSettings.checkAgeAgeAccess() && history.schedule != null))) {

            action("stop_play", 0L);
            ParentControl.parentControlCheck(true,
                    "history_password_dialog",
                    WinTools.getContext().getString(R.string.age_access),
                    WinTools.getContext().getString(R.string.pincode_access_content_description),
                    new ParentControlCallback() {
                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            startHistoryInternal(history);
                        }

                        @Override
                        public void cancel() {
                            action("hide_playback", 0L);
                        }
                    });
        } else {
            action("pause_play", 0L);
            new Handler().postDelayed(() -> startHistoryInternal(history), 10);
        }
    }

    /**
     * Three paths: a scheduled item plays its channel, an episode reloads its series first, and
     * anything else plays directly.
     */
    protected void startHistoryInternal(History history) {
        Log.i(TAG, "startHistory");
        if (history.schedule != null) {
            ChannelList channel = ChannelList.get(history.schedule.channel_id);
            if (channel != null) {
                Log.i(TAG, "startHistory channel");
                // Playback resumes at the programme start plus the watched seconds: timestamp 1000
                // and 120 seconds give 1120. An unknown channel id does nothing.
                long time = history.schedule.timestamp + history.seconds;
                WillPlay.set(true);
                PlaybackManager.getPlaybackManager().playbackChannel(time, channel, () -> {

                }, () -> {
                    action("stop_play", 0L);
                    action("hide_playback", 1L);
                    action("full_screen", 0L);
                    action("hide_main_loader", 0L);
                    restoreFocus();
                });
            }
        } else if (history.contentEpisode != null) {
            history.contentEpisode.setParent(history.content);

            // The series is reloaded and set as the episode's parent, then its episodes are
            // loaded; both errors still start playback with the data already held.
            Content.one(history.content.getStringId(), new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    history.content = content;
                    history.contentEpisode.setParent(history.content);

                    content.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                            history.contentEpisode.setParent(content);
                            startContentHistory(history);
                        }

                        @Override
                        public void onError(int error, Message message) {
                            startContentHistory(history);
                        }
                    });
                }

                @Override
                public void onError(int error, Message message) {
                    startContentHistory(history);

                }
            });
        } else {
            startContentHistory(history);
        }
    }


    /**
     * An episode is played with its series as parent, starting at the saved seconds; without a
     * library nothing is played.
     */
    protected void startContentHistory(History history) {
        Content content = history.content;
        if (history.contentEpisode != null) {
            content = history.contentEpisode;
            content.setParent(history.content);
        }

        if (history.library != null) {
            Log.i(TAG, "startContentHistory: " + history.library.id);
            action("show_main_loader", 0L);
            action("focus_show", 0L);
            PlaybackManager.getPlaybackManager().playbackContent(true, history.seconds, content,
                    () -> {
                        action("hide_main_loader", 0L);
                    },
                    () -> {
                        action("full_screen", 0L);
                        action("hide_main_loader", 0L);
                        restoreFocus();
                    });
        }
    }


    protected void startPromotion(Promotion promotion) {
        if (promotion.destination.type != null && promotion.destination.type.equals("last_channel")) {
            if (startObject) {
                // Requires a current profile. The saved last channel for this profile wins; 0
                // means none was saved and falls back to the promotion's own id, and an unknown id
                // starts nothing.
                long last_channel_id = GlobalVar.GlobalVars().getPrefInt("last_channel_" + Profiles.getCurrent().id);

                ChannelList channel = ChannelList.get(last_channel_id == 0 ? promotion.destination.getId() : last_channel_id);

                if (channel != null)
                    new Handler().postDelayed(() -> action("start_object", channel.getId(), channel), 100L);
            }
        } else if (promotion.destination.type != null) {
            // Other promotions run their destination; a null type is ignored.
            promotion.destination.run();
        }
    }

    @Override
    protected void startObject(DataObject object, boolean animate) {
        startObject(object, animate, FromState.home);
    }

    /**
     * Dispatches a selected object by type: a MoreButton opens its row and a last_channel
     * promotion starts the profile's channel, both returning at once; other types fall through the
     * checks below, and Content and History open only while startContent is set.
     */
    protected void startObject(DataObject object, boolean animate, FromState fromState) {

        if (object instanceof MoreButton) {
            MoreButton button = (MoreButton) object;
            action("show_row", button.row.getId(), button.row);
            return;
        }

        if (object instanceof People) {
            People people = (People) object;
            // No return here, so a People object still runs the checks below, none of which match
            // it.
            showPeople(people);
        }
        boolean is_promotion = object instanceof Promotion;
        if (is_promotion) {
            Promotion promotion = (Promotion) object;
            if (promotion.destination.type != null && promotion.destination.type.equals("last_channel")) {
                if (startObject) {
                    if (Profiles.getChannel() != null)
                        action("start_object", Profiles.getChannel().id, Profiles.getChannel());
                }
                return;
            }
        }

        if (object instanceof CategoryList) {
            CategoryList row = (CategoryList) object;
            if (getCurrentFragment() != null) {
                Log.i(TAG, "contentFragment: " + getCurrentFragment().getClass());
            }
            RowFragment frg = new RowFragment();

            // The fragment is pushed first and then given a channels row built from the category:
            // unsigned string id, its channels, its name as title, and "channels" as both row type
            // and template.
            stackManager.addFragment(frg);
            RowSetsDetail.Row.RowChannels rowch = new RowSetsDetail.Row.RowChannels();
            rowch.setId(DataLongObject.toUnsignedString(row.id));
            rowch.channels = row.getChannels();
            rowch.title = row.name;
            rowch.row_type = "channels";
            rowch.template = "channels";
            frg.setRow(rowch);
            action("hide_main_loader", 0L);

        }

        if (is_promotion) {
            Promotion promotion = (Promotion) object;
            Log.i(TAG, "start: " + (promotion).destination.type);
            startPromotion(promotion);
        }

        if (startContent) {
            if (object instanceof Content) {
                focusManage.show(false, 1L);
                startContent((Content) object, false, fromState);
            }

            // Channel objects are only logged here; nothing opens for them in this method.
            if (object instanceof ChannelList) {
                Log.i(TAG, "contentFragment: " + (getCurrentFragment() == null ? "none" : getCurrentFragment().getClass()));
            }

            if (object instanceof History) {
                History history = (History) object;
                Log.i(TAG, "contentFragment: " + (getCurrentFragment() != null ? getCurrentFragment().getClass() : "none"));
                startHistory(history);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result re-enables activity state through initActively; a payment success forwards
        // the serialized "obj" extra when data was returned.
        super.onActivityResult(requestCode, resultCode, data);

        initActively(true);
        ActivityResult result = ActivityResult.getValue(resultCode);
        switch (result) {
            case payment_success:
                if (data != null)
                    action("payment_success", 0L, (JObject) data.getSerializableExtra("obj"));
                else
                    action("payment_success", 0L);
                break;
        }
    }


    /**
     * True while any fragment is on the stack; hide_playback uses it to decide between showing
     * home and stopping playback.
     */
    public boolean exitMain() {
        return stackManager.getCurrentFragment() != null;
    }

    public Fragment getCurrentFragment() {
        Fragment fr = stackManager.getCurrentFragment();
        Log.i(TAG, "CurrentFragment:" + (fr == null ? "" : fr.getClass()));
        return fr;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MiBoxWrapper.restoreMiBox();
        ScreenServer.off();
    }

    /**
     * Fetches the current channel's schedule at the player's position in seconds (125000 ms gives
     * 125) and announces update_channel_epg on success. Errors retry after one second while i is
     * below 5, so at most five attempts are made; no current channel stops at once.
     */
    protected void reloadChannel(int i) {
        if (i < 5) {
            ChannelList current = ChannelList.getCurrent();
            if (current != null) {
                Log.i(TAG, "currentTime: " + PlaybackManagerFragment.getProgress()/1000);
                current.currentSchedule(PlaybackManagerFragment.getProgress()/1000, new ScheduleContent.LoaderOne(){

                    @Override
                    public void onLoad(ScheduleContent content) {
                        action("update_channel_epg", current.getId(), current);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        new Handler().postDelayed(()->reloadChannel(i+1), 1000L);
                    }
                });
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: offer status is checked, a vendor launcher message is received, and child
        // mode may replace the activity before anything else runs.
        TransactionManager.getInstance().checkOfferStatus();

        Log.i(TAG, "receiveLauncherMessage");
        if (Vendor.isImaqliq())
            ImaqliqSDK.receiveLauncherMessage(this);

        if (Vendor.isSberValue() && childMode()) {
            return;
        }

        Log.i(TAG, "onResume:" + DataMain.isNullChannel() + " Screen: " + ScreenState.isFullScreen());
        // After the first resume, lost channel data closes the activity with restart_app as its
        // result instead of showing stale screens.
        if (!firstStart && DataMain.isNullChannel()) {
            setResult(ActivityResult.restart_app.index());
            Metrics.event("crash_close");
            finish();
            return;
        }
        Log.i(TAG, "onResume: " + firstStart);

        firstStart = false;

        MiBoxWrapper.initMiBox();
        ScreenServer.update();

        // The schedule is reloaded unless the player is idle and the playback type is ad.
        if (PlayerSelector.isPlay() || PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad) {
            reloadChannel(0);
        }
    }

    @Override
    protected void resumeActivity() {
        Log.i(TAG, "resumeActivity: " + firstResume);
        if (firstResume)
            firstResume = false;
        else {
            if (!PlayerSelector.isPlay() && PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
                super.resumeActivity();
                return;
            }

            if (ParentalSettings.profileAccess() && Profiles.isAdultProfile()) {
                if (!parentControlShow) {
                    parentControlShow = true;
                    action("player_pause", 0L);
                    action("resume_parent_control", 1L);

                    ParentControl.parentControlCheck(false,
                            ScreenState.isFullScreen() ? "restart_playback_password_dialog" : "restart_password_dialog",
                            getString(ScreenState.isFullScreen() ? R.string.pincode_restart_description : R.string.pincode_restart_app_description),
                            new ParentControlCallback() {
                                @Override
                                public void success() {
                                    action("resume_parent_control", 1L);
                                    parentControlShow = false;
                                    AgeTime.setAccessTime();
                                    BaseActivity.super.resumeActivity();

                                    if (!OfferDialog.isShowing && !SettingsGlobalDialog.IsShow() && !ScreenState.isFullScreen()) {
                                        restoreFocus();
                                    }
                                }

                                @Override
                                public void cancel() {
                                    action("resume_parent_control", 1L);
                                    parentControlShow = false;
                                    changeProfile();
                                }
                            });
                }
            } else {
                super.resumeActivity();
                if (!OfferDialog.isShowing && !SettingsGlobalDialog.IsShow()
                        && !ScreenState.isFullScreen()
                        && !FailOver.isFailOver
                ) {
                    restoreFocus();
                }
            }
        }
    }
}
