/*
 * Shows the app's full-screen main menu as an event dialog: a vertical grid of row-set sections, a
 * profile entry with name and avatar, and settings and exit entries. show() plays the slide-in
 * animations and then, 200 ms later, fills the grid and focuses the current section; dismiss()
 * plays them in reverse before really closing. A section click, the profile, settings and exit
 * entries all close the dialog and report what happened through action() events, which other
 * screens act on. The static flags isShow and first are shared across instances: isShow blocks a
 * second show() while the menu is open, and first stays true until the first animated dismiss
 * finishes.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h._leanback.presenters.AccessibilityDelegate;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;
import ag.system.ImageShow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public class BaseMainDialog extends EventDialog  {

    private final static String TAG = "BaseMainDialog";
    protected TextView exit;
    protected TextView settings;
    protected TextView profile;
    /**
     * Grid fragment of sections, looked up in the host activity's fragment manager by setup(); it
     * stays null if no such fragment exists.
     */
    private VerticalGrid verticalGrid;
    /**
     * Panel that slides right on show and left on dismiss.
     */
    private View scrim;
    private View rowSetsList;
    /**
     * Time of the last show(); dispatchKeyEvent swallows key presses made within 100 ms of it.
     */
    private long showTime = 0;
    private FrameLayout iconMenu;
    public static boolean isShow=false;
    public static boolean allowChangeProfile=true;
    /**
     * Metrics page name saved in show() so super_cancel() can go back to it.
     */
    private String currentPage = "";
    /**
     * Time of the last show(); cancel() asks for confirmation when Back comes less than 1000 ms
     * after it.
     */
    protected long startShowTime=0;
    /**
     * Section index last received through a change_page event; unlike currentPage it is not a
     * metrics page name.
     */
    private int current_page=0;
    /**
     * View that takes focus before the dialog closes, so no menu entry keeps focus.
     */
    private FrameLayout fake;
    /**
     * True only while the menu accepts clicks; each click handler clears it first, so a second
     * click arriving before the dialog closes is ignored.
     */
    private boolean isActive=false;
    /**
     * Stays true until the first animated dismiss() finishes; until then show() does not set
     * isShow or isActive, and cancel() does nothing.
     */
    public static boolean first=true;


    public BaseMainDialog(EventsHandler ev) {
        super(ev,R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base_main);

        Window window = getWindow();
        if(window!=null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrim = findViewById(R.id.scrim);
        fake = findViewById(R.id.fake);
        iconMenu = findViewById(R.id.icon_menu);
        rowSetsList = findViewById(R.id.rowSetsList);

        setup();
        // The menu fragment sits inside the host activity, so it is looked up through the
        // activity's fragment manager rather than the dialog's.
        MenuFragment menuFragment =  ((MenuFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.MenuFragmentDialog));
        if(menuFragment!=null)
            menuFragment.setIsDialog(true);

        profile = findViewById(R.id.profile);
        profile.setOnClickListener(p->profile());
        initProfile();
        RelativeLayout profile_container = findViewById(R.id.profile_container);
        // This listener reads settings and exit, which are assigned below; it only runs on a later
        // focus change, by which time both are set.
        profile.setOnFocusChangeListener((v,g)->{
            if(g)
                if("main_menu".equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_menu_profile");
            profile.setTypeface(g?CalligraphyManger.getFaceFocus():CalligraphyManger.getFace());
            profile.setTextColor(settings.getContext().getResources()
                    .getColor(g?R.color.background_base:R.color.dialog_title_color));
            profile_container.setBackgroundColor(exit.getContext().getResources()
                    .getColor(g?R.color.background_white:R.color.transparent));
        });

        settings = findViewById(R.id.settings);
        settings.setOnClickListener(p->settings());
        settings.setOnFocusChangeListener((v,g)->{
            if(g)
                if("main_menu".equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_menu_settings");
            Log.i(TAG,"settings focus: "+g);
            settings.setBackgroundColor(exit.getContext().getResources()
                    .getColor(g?R.color.background_white:R.color.transparent));
            settings.setTypeface(g?CalligraphyManger.getFaceFocus():CalligraphyManger.getFace());
            settings.setTextColor(settings.getContext().getResources()
                    .getColor(g?R.color.background_base:R.color.dialog_title_color));
        });
        exit = findViewById(R.id.exit);
        exit.setOnFocusChangeListener((v,g)->{
            if(g)
                if("main_menu".equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_menu_exit");
            exit.setBackgroundColor(exit.getContext().getResources()
                    .getColor(g?R.color.background_white:R.color.transparent));
            exit.setTextColor(exit.getContext().getResources()
                    .getColor(g?R.color.background_base:R.color.dialog_title_color));
            exit.setTypeface(g?CalligraphyManger.getFaceFocus():CalligraphyManger.getFace());
        });
        // Checks only the key code, so both the press and the release of Up are consumed here.
        exit.setOnKeyListener((v, i, keyEvent)->{
            if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                Log.i(TAG,"exit: up2");
                settings.requestFocus();
                return true;
            }
            return false;
        });
        AccessibilityDelegate.set(settings, String.valueOf(settings.getContentDescription()));
        AccessibilityDelegate.set(exit, String.valueOf(exit.getContentDescription()));
        exit.setOnClickListener(p->exit());
    }

    @Override
    public void show() {
        if(!isShow) {
            this.startShowTime=System.currentTimeMillis();
            // On the very first show the menu is displayed without becoming active or changing the
            // metrics page.
            if (!first) {
                this.isActive = true;
                isShow = true;
                currentPage = Metrics.getCurrentPage();
                Metrics.pageIndex("main_menu");
            }
            showTime = System.currentTimeMillis();
            super.show();
            initProfile();
            action("focus_show", 0);
            if (scrim != null) {
                scrim.setAlpha(1f);
                scrim.setTranslationX(0f);
                scrim.animate().translationX(GlobalVar.scaleVal(636)).setDuration(300).start();
            }
            if (iconMenu != null) {
                iconMenu.setAlpha(0f);
                iconMenu.animate().alpha(1f).setDuration(300).start();
            }
            findViewById(R.id.profile_container).animate().alpha(1f).setDuration(300).start();
            findViewById(R.id.menu_item).animate().alpha(1f).setDuration(300).start();
            rowSetsList.animate().alpha(1f).translationX(GlobalVar.scaleVal(20)).setDuration(300).start();

            // The delay leaves time for the open animations to start and the grid to lay out
            // before data is loaded and focus is placed.
            new Handler().postDelayed(this::focusCurrent, 200);
        }
    }

    private void initProfile(){
        TextView profile_name = findViewById(R.id.profile);
        if(profile_name!=null){
            // Kept hidden here; focusCurrent() makes it visible again 100 ms after the grid has
            // focus.
            profile_name.setVisibility(View.GONE);
            String name = Profiles.getCurrent()==null ? "": Profiles.getCurrent().name;
            profile_name.setText(name);
            profile.setContentDescription(name);
            AccessibilityDelegate.set(profile, name);
        }
        CircleImageView profile_icon = findViewById(R.id.profile_image);
        if(Profiles.getCurrent()!=null) {
            // The avatar URL gets width and height query parameters equal to 40 run through
            // GlobalVar.scaleVal.
            String icon = Profiles.getCurrent().icon+"?w="+GlobalVar.scaleVal(40)+"&h="+GlobalVar.scaleVal(40);
            Log.i(TAG, "profiles icon: " + icon);
            try {
                ImageShow.load(icon).into(profile_icon);
            } catch (java.lang.NoClassDefFoundError e) {
                Log.i(TAG,"NoClassDefFoundError",e);
            }
        }
    }

    private void setup(){
        verticalGrid = (VerticalGrid) (((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.rowSetsList));
        if ( verticalGrid != null ) {
            // Reports a focus metric only while the menu is both shown and active and the metrics
            // page is still the main menu.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(item==null) return;
                RowSets data = ((RowSets) item);
                if(isShow && isActive)
                    if("main_menu".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_menu",data.getId());
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // The order of checks matters: isActive is tested first and cleared right after,
                // so only the first click in an open menu gets through.
                if(!isActive ) return;
                RowSets el = (RowSets) item;

                if(item==null) return;
                if(!isShow) return;
                isActive = false;
                if("main_menu".equals(Metrics.getCurrentPage())) {
                    Metrics.event("click_menu", el.getId());
                    // если нажали на той же странице
                    if(el.getId() == RowSets.getCurrentRowSetID())
                        Metrics.backPage();
                    else
                        Metrics.back("home");
                }
                // Sections whose template is a TV-channel one are not stored as the current row
                // set, but change_page is still sent for them.
                if(useSwitch( el ))
                    RowSets.setCurrentRowSet( el );
                action("change_page", el.getId(), el); // событие на изменение страницы
                ((DataObjectAdapter)verticalGrid.getAdapter()).notifyChangedData();
                // Focus moves to the fake view before the animated dismiss, so the clicked item
                // does not keep a focused look while it fades.
                fake.requestFocus();
                dismiss();
            });
            Log.i(TAG, "show_main_loader:dialog: " + isActive);
        }
    }

    /**
     * Returns false for the tvchannels20 and tvchannels templates and true for every other
     * template, including null.
     */
    protected boolean useSwitch( RowSets rowSets ){
        if("tvchannels20".equals( rowSets.template ))
            return false;
        if("tvchannels".equals( rowSets.template ))
            return false;
        return true;
    }
    public void clear(){
        if(verticalGrid!=null)
            ((DataObjectAdapter)verticalGrid.getAdapter()).clear();
    }

    public void reloadData(){
        Log.i(TAG, "current_page: " + current_page);
        if(verticalGrid!=null) {
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(RowSets.getRowSets());
            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams)verticalGrid.getVerticalGridView().getLayoutParams();
            params1.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(params1);

            // Heights are in unscaled units; the grid is centred in a 480-unit container with
            // 36-unit items and at least 24 units between them.
            final float itemHeight = 36, minInterval = 24, containerHeight = 480; // высчитываем интервал для меню
            float interval = minInterval;
            // Spacing shrinks only when the list would overflow: 10 sections need 60*10-24 = 576 >
            // 480, so interval = round((480-360)/9) = 13 and the height becomes 49*10-13 = 477; 5
            // sections need 276 and keep 24. With one section the test is false, so the division
            // by zero is never reached.
            if((itemHeight+minInterval)*RowSets.getRowSets().length-minInterval>containerHeight)
                interval = Math.round((containerHeight-RowSets.getRowSets().length*itemHeight)/(float)(RowSets.getRowSets().length-1));

            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal((itemHeight + interval) * RowSets.getRowSets().length  - interval);
            verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(interval));
        }
    }
    /**
     * Needs verticalGrid to exist; it reloads data each time so the grid reflects the latest row
     * sets before selecting the current one.
     */
    protected void focusCurrent() {
        reloadData();
        verticalGrid.getVerticalGridView().requestFocus();
        int position = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition(RowSets.getCurrentRowSetID());
        verticalGrid.setSelectedPosition( position );
        focusPosition( position, 0);
        new Handler().postDelayed(() -> findViewById(R.id.profile).setVisibility(View.VISIBLE),100);
    }

    /**
     * Retries every 10 ms while the item's view holder is not yet bound, or the view neither takes
     * nor has focus, giving up after n passes 100 (about 101 tries) or once the dialog is no
     * longer showing.
     */
    public void focusPosition(int pos, int n) {
        if(n> 100) return;
        if(!isShowing()) return;
        try {
            RecyclerView.ViewHolder item0 = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(pos);
            if (item0 == null || !item0.itemView.requestFocus() && !item0.itemView.isFocused())
                new Handler().postDelayed((() -> focusPosition(pos, n + 1)), 10);
        } catch (NullPointerException e){
            Log.i(TAG,"NullPointerException", e);
        }
    }

    public void setCurrentPage(int currentPage) {
        this.current_page = currentPage;
    }

    public int getCurrentPage() {
        return current_page;
    }

    public void updatingLocale() {
        Log.i(TAG, "updatingLocale");
        settings.setText(R.string.settings_title);
        exit.setText(R.string.exit_label);
    }

    @Override
    protected void onEvent(String event, long index, Intent mIntent) {
        super.onEvent(event, index, mIntent);
        switch(event){
            case "change_page":
                Log.i(TAG, "current_page: " + index);
                // The long index of the event is narrowed to int.
                this.current_page = (int)index;
                break;
            case "updating_locale":
                updatingLocale();
                break;
            case "update_profile":
                Profiles prof = (Profiles) mIntent.getSerializableExtra("obj");
                // Only name and icon are copied onto the current profile; an update for another
                // profile is ignored.
                if (prof != null && prof.id.equals(Profiles.getCurrent().id)) {
                    Profiles.getCurrent().name = prof.name;
                    Profiles.getCurrent().icon = prof.icon;
                    initProfile();
                }
                break;

        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event) {
        if( event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent( event );
        // Key presses within 100 ms of show() are swallowed so a key held while opening the menu
        // does not act on it.
        if(System.currentTimeMillis() - showTime < 100) return true;
        boolean processed = false;
        switch( event.getKeyCode() ) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From the profile, Down goes to the first section; with only one section the next
                // check also applies and moves focus on to settings.
                if(profile.isFocused()) {
                    verticalGrid.setSelectedPosition(0);
                    focusPosition(0, 0);
                    processed=true;
                }
                // From the last section Down leaves the grid for settings and clears the section
                // highlight.
                if(verticalGrid.getVerticalGridView().getSelectedPosition() == RowSets.getRowSets().length-1) {
                    if (!settings.isFocused() && !exit.isFocused()) {
                        RowSetsIconPresenter.setSelectID("");
                        settings.requestFocus();
                        processed=true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(exit.isFocused()) {
                    Log.i(TAG, "exit: up");
                    settings.requestFocus();
                    processed=true;
                    break;
                }
                // With the first section selected, Up goes to the profile unless settings has
                // focus; from settings it wraps to the last section, which happens when the grid's
                // selection is still at 0.
                if (verticalGrid.getVerticalGridView().getSelectedPosition() == 0) {
                    Log.i(TAG, "settings: up");
                    if (!settings.isFocused()){ RowSetsIconPresenter.setSelectID(""); profile.requestFocus(); processed=true; break;}
                    processed=true;
                    if(verticalGrid!=null && verticalGrid.getAdapter()!=null) {
                        verticalGrid.setSelectedPosition(verticalGrid.getAdapter().size() - 1);
                        focusPosition(verticalGrid.getAdapter().size() - 1, 0);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left is consumed so focus cannot leave the menu sideways.
                processed=true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                processed=true;
                // Right closes the menu and sends cancelMenu to the rest of the app.
                action("cancelMenu",0);
                super_cancel();
                break; // выходим в window
        }
        // Keys not handled above keep the dialog's default handling.
        return processed || super.dispatchKeyEvent( event );
    }

    public void profile(){
        if( allowChangeProfile){
        if("main_menu".equals(Metrics.getCurrentPage())) {
            Metrics.event( "click_menu_profile" );
            Metrics.back( "home" );
        }
        // Closes without the hide animation; the profile screen is requested one second later.
        super_dismiss();
        new Handler().postDelayed(() -> action("open_profile", 0),1000);}
    }
    public void exit(){

        if(isActive) {
            // Both isActive and WinTools.allowExit must hold; otherwise the click does nothing and
            // the menu stays active.
            if (!WinTools.allowExit) return;
            isActive = false;
            if("main_menu".equals(Metrics.getCurrentPage()))
                Metrics.event("click_exit_app");
            // The dialog closes after 100 ms, while the main window fades out over 500 ms, after
            // which the app exits.
            new Handler().postDelayed(this::super_dismiss,100);

            Activity activity = WinTools.CurrentActivity();
            if( activity != null){
                View w = activity.findViewById( R.id.main_view_window );
                if (w != null)
                    w.animate().alpha( 0f ).setDuration( 500 ).start();
            }
            if( WinTools.allowExit)
                new Handler().postDelayed(WinTools::exitApp,500);
        }
    }

    public void settings(){
        // The metrics event is sent even when the menu is inactive or settings are not allowed.
        if("main_menu".equals(Metrics.getCurrentPage())) {
            Metrics.event("click_menu_settings");
            Metrics.back("home");
        }
        if(isActive) {
            if (!CommonV3Activity.allowSettings)
                return;
            Log.i(TAG,"fake.requestFocus");
            fake.setFocusable(true);
            fake.requestFocus();

            // Resets the font by hand because the focus change to the fake view happens as the
            // dialog closes.
            settings.setTypeface(CalligraphyManger.getFace());
            if(verticalGrid!=null){
                // в адаптер выставляем текущее активное меню, для выделения цветом
                new Handler().postDelayed((() -> {
                    if (RowSets.getCurrentRowSet() != null)
                        RowSetsIconPresenter.setSelectID(RowSets.getCurrentRowSet().getStringId());
                    ((DataObjectAdapter)verticalGrid.getAdapter()).notifyChangedData();
                }), 100);
            }
            // Blocks key events through WinTools before settings is requested; the dialog closes
            // after 100 ms and showSettings is sent 500 ms after that.
            WinTools.blockKeyEvents( true );
            isActive = false;
            new Handler().postDelayed(() -> {
                super_dismiss(); // закрываем без анимации
                new Handler().postDelayed(() -> action("showSettings", 0), 500);
            },100);
        }
    }

    @Override
    public void cancel() {
        if(isActive && !first) {
            isActive=false;
            // защита от случайного нажатия на Esc
            if (System.currentTimeMillis() - startShowTime < 1000)
                WinTools.exitConfirm( "menu", new BaseDialog.ConfirmMoreAction() {
                    @Override
                    public void onMore() {
                        BaseMainDialog.this.super_cancel();
                    }

                    @Override
                    public void onAccept() {
                        isActive = true;
                    }

                    @Override
                    public void onCancel() {
                        isActive = true;
                    }
                } );
            else {
                if("main_menu".equals(Metrics.getCurrentPage()))
                    Metrics.event("delay_cancel");
                // Past the first second Back closes the menu straight away, returning metrics to
                // the page saved in show().
                super_cancel();
            }
        }
    }

    // анимация скрытия меню
    @Override
    public void dismiss() {
        // Sent before the animations so other screens can react while the menu is still fading.
        action("will_hide_menu",0);
        if(iconMenu!=null) {
            iconMenu.animate().alpha(0f).setDuration(300).start();
            // The scrim slides left by 1300-164 = 1136 units, run through GlobalVar.scaleVal.
            scrim.animate().translationX(-GlobalVar.scaleVal(1300-164)).setDuration(200).start();
            findViewById(R.id.profile_container).animate().alpha(0f).setDuration(300).start();
            findViewById(R.id.menu_item).animate().alpha(0f).setDuration(300).start();
            if(rowSetsList!=null)
                rowSetsList.animate().alpha(0f).translationX(-GlobalVar.scaleVal(20)).setDuration(300).start();
        }
        // The 300 ms delay matches the longest hide animation, so the real dismiss happens once
        // the fade has finished.
        new Handler().postDelayed(()->{
            super_dismiss();
            // Set only here, so first stays true until an animated dismiss completes.
            first=false;
            new Handler().postDelayed(()->action("main_menu_show", 0),10);
            RowSetsIconPresenter.setSelectID(""); // обнуляем выбранный пункт в левом меню

        },300);
    }

    /**
     * Closes at once without animation; clearing isShow lets the next show() run.
     */
    public void super_dismiss(){
        isShow = false;
        super.dismiss();
    }
    /**
     * Restores the metrics page saved in show() and moves focus to the fake view before cancelling
     * the dialog.
     */
    public void super_cancel(){
        Metrics.back(currentPage);
        fake.setFocusable(true);
        fake.requestFocus();
        super.cancel();
    }
}
