/*
 * Two-panel player settings dialog. Each panel hosts a VerticalGrid value list taken from the host
 * activity's fragment manager, plus a highlight frame that slides to the selected row and fades in
 * on the panel that has focus. The highlight's alpha also serves as the focus state: focus1 and
 * focus2 set one highlight to 1 and the other to 0, and Enter acts on whichever is fully opaque.
 * Left and right keys switch panels. show fades the dialog in and picks a panel after 400 ms, and
 * dismiss removes both list fragments, then fades out and closes.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class SettingsDialog extends EventDialog {
    private static final String TAG = "SettingsDialog";

    protected FrameBaseLayout main;
    protected FrameLayout settings1;
    protected FrameLayout settings2;
    protected LinearLayout content1;
    protected LinearLayout content2;
    protected TextView title1;
    protected TextView title2;
    protected ImageView ico1;
    protected ImageView ico2;
    /**
     * Highlight frames. Their alpha is changed by focus1, focus2, show and dismiss, and read by
     * dispatchKeyEvent to decide which panel Enter acts on.
     */
    protected FrameLayout settingsFocus1;
    protected FrameLayout settingsFocus2;

    /**
     * Looked up with findFragmentById, which can return null, so setup and setSelect1/setSelect2
     * check for null before using them.
     */
    protected VerticalGrid valueList1;
    protected VerticalGrid valueList2;

    /**
     * Last selected item of each list, set by the selection listeners. Enter casts it to Name for
     * select1/select2, and the focus and click metrics report its id.
     */
    protected DataObject dataObject1 = null;
    protected DataObject dataObject2 = null;

    public SettingsDialog(EventsHandler activity) {
        super(activity, R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create: " + getClass().getCanonicalName());
        setContentView(R.layout.dialog_play_settings);

        main = findViewById(R.id.main1);
        settings1 = findViewById(R.id.settings1);
        settings2 = findViewById(R.id.settings2);
        settingsFocus1 = findViewById(R.id.settings_focus1);
        settingsFocus2 = findViewById(R.id.settings_focus2);
        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);
        ico1 = findViewById(R.id.icon_add);
        ico2 = findViewById(R.id.icon_remove);
        content1 = findViewById(R.id.content1);
        content2 = findViewById(R.id.content2);
        // The constructor's handler is cast to FragmentActivity here, so it must be one.
        valueList1 = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.valueList1);
        valueList2 = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.valueList2);

        // Listeners are attached before init runs. The window is set up last: full screen,
        // transparent background, and the play dialog animation.
        setup();
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.PlayDialogAnimation);
        }
    }

    @Override
    protected void init() {
    }

    /**
     * Fades this panel's highlight in and the other out over 400 ms. A focus metric is sent only
     * while the metrics page is player_settings and a value has been selected.
     */
    protected void focus1(){
        settingsFocus1.animate().setDuration(400).alpha(1).start();
        settingsFocus2.animate().setDuration(400).alpha(0).start();
        if(dataObject1 != null && "player_settings".equals(Metrics.getCurrentPage())) Metrics.event("focus_scale", dataObject1.getId());
    }

    protected void focus2(){
        if(dataObject2 != null && "player_settings".equals(Metrics.getCurrentPage())) Metrics.event("focus_quality", dataObject2.getId());
        settingsFocus1.animate().setDuration(400).alpha(0).start();
        settingsFocus2.animate().setDuration(400).alpha(1).start();
    }

    protected void setup(){
        if(valueList1!=null){
            valueList1.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(item != null){
                    dataObject1 = (DataObject) item;
                    Log.i(TAG, "select1: "+ dataObject1.getId());
                    // show_pos is the visible row (0 to 2) the highlight moves to. Rows strictly
                    // inside the list keep it on row 1, a later row above 2 puts it on row 2, and
                    // otherwise the row's own index is used. With 5 items, positions 0,1,2,3,4
                    // give 0,1,1,1,2. With 3 items, position 2 is neither below size-1 nor above
                    // 2, so it stays 2.
                    int pos = ((DataObjectAdapter)valueList1.getAdapter()).getPosition(dataObject1.getId());
                    int show_pos = 1;
                    if(pos > 1 && pos < valueList1.getAdapter().size()-1)
                        show_pos = 1;
                    else if( pos > 2) {
                        show_pos = 2;
                    }else {
                        show_pos = pos;
                    }
                    Log.i(TAG, "pos: " + pos + " show_pos: " + show_pos + " id: " + dataObject1.getId() + " size: " + valueList1.getAdapter().size());
                    // Each row is 60 units before scaling, the same pitch updateHeight uses.
                    settingsFocus1.animate().translationY(GlobalVar.scaleVal(show_pos*60)).setDuration(200).start();
                }
                // The highlight fades in only when the newly selected row actually holds focus.
                if(itemViewHolder!=null && itemViewHolder.view.isFocused()) {
                    focus1();
                }
            });

            valueList1.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(item instanceof Name) select1((Name) item);
            });
            // Sizes both grids. When the first list is absent, the else branch instead clears the
            // second panel's start and end margins.
            updateHeight();
        }else {
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginStart(0);
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginEnd(0);
        }
        if(valueList2 != null){
            valueList2.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(item != null) {
                    dataObject2 = (DataObject) item;
                    Log.i(TAG, "select2: "+ dataObject2.getId());
                    int pos = ((DataObjectAdapter)valueList2.getAdapter()).getPosition(dataObject2.getId());
                    int show_pos = 1;
                    if(pos > 1 && pos < valueList2.getAdapter().size()-1)
                        show_pos = 1;
                    else if( pos > 2) {
                        show_pos = 2;
                    }else {
                        show_pos = pos;
                    }
                    Log.i(TAG, "pos: " + pos + " show_pos: " + show_pos + " id: " + dataObject2.getId() + " size: " + valueList2.getAdapter().size());
                    settingsFocus2.animate().translationY(GlobalVar.scaleVal(show_pos*60)).setDuration(200).start();

                }
                if(itemViewHolder!=null && itemViewHolder.view.isFocused()){
                    focus2();
                }
            });
            valueList2.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(item instanceof Name) select2((Name) item);
            });
        }
    }

    protected void updateHeight() {
        // Height is clamped to two or three 60-unit rows: 1 item gives 2 rows (120), 5 items give
        // 3 rows (180).
        int scrollSize = Math.min(Math.max(valueList1.getAdapter().size(), 2), 3);
        Log.i(TAG, "scrollSize: " + scrollSize);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) valueList1.getVerticalGridView().getLayoutParams();
        params.height = GlobalVar.scaleVal(scrollSize * 60);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        valueList1.getVerticalGridView().setLayoutParams(params);

        int scrollSize2 = Math.min(Math.max(valueList2.getAdapter().size(), 2), 3);
        Log.i(TAG, "scrollSize2: " + scrollSize2);

        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) valueList2.getVerticalGridView().getLayoutParams();
        params1.height = GlobalVar.scaleVal(scrollSize2 * 60);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        valueList2.getVerticalGridView().setLayoutParams(params1);
    }

    /**
     * Lights panel 1 only when its list exists and has items, and returns whether it did, so
     * callers can fall back or report the key as unhandled.
     */
    private boolean setSelect1() {
        if (valueList1 != null && valueList1.getAdapter().size() > 0) {
            focus1();
            return true;
        }
        return false;
    }
    private boolean setSelect2() {
        if (valueList2 != null && valueList2.getAdapter().size() > 0) {
            focus2();
            return true;
        }
        return false;
    }

    /**
     * Only key-down is handled. Enter fires the click action for the panel whose highlight is
     * fully opaque, so a press during the 400 ms fade does nothing. Back cancels. Left and Right
     * switch panels only when the target list is non-empty.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean is = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyEvent: " + event.getKeyCode());
            if(GlobalVar.isEnter(event)) {
                if (settingsFocus1.getAlpha()==1){
                    select1((Name) dataObject1);
                    is = true;
                }
                if (settingsFocus2.getAlpha()==1) {
                    select2((Name) dataObject2);
                    is = true;
                }
            }
            if(GlobalVar.isBack(event)){
                cancel();
                is = true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    is = setSelect1();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    is = setSelect2();
                    break;
            }
        }
        // Events not marked handled return false without reaching super. Handled ones still pass
        // through super's dispatch.
        return is && super.dispatchKeyEvent(event);
    }

    /**
     * Records a click metric for list 1's current value on the player_settings page. Both Enter
     * and list clicks route here.
     */
    protected void select1(Name data){
        if(dataObject1 != null && "player_settings".equals(Metrics.getCurrentPage())) Metrics.event("click_scale", dataObject1.getId());
    }
    protected void select2(Name data){
        if(dataObject2 != null && "player_settings".equals(Metrics.getCurrentPage())) Metrics.event("click_quality", dataObject2.getId());
    }

    /**
     * Hides the highlights and removes both list fragments from the activity before the fade.
     * commitAllowingStateLoss lets the removal run even after state was saved. A
     * NullPointerException here is logged so the fade-out still runs.
     */
    @Override
    public void dismiss() {
        try {
            if(settingsFocus2!=null)    settingsFocus2.setAlpha(0);
            if(settingsFocus1!=null)    settingsFocus1.setAlpha(0);

            EventsActivity activity = (EventsActivity) getActivity().getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(valueList1)
                        .remove(valueList2)
                        .commitAllowingStateLoss();
            }
        } catch (NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }
        // The real dismiss happens only when main's 500 ms fade to transparent ends.
        if (main != null)
            main.animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    SettingsDialog.super.dismiss();
                }
            }).start();
    }

    /**
     * Starts main fully transparent and fades it in over 500 ms, hides both highlights, then calls
     * select after 400 ms to light a panel.
     */
    @Override
    public void show() {
        super.show();
        if (main != null) {
            main.setAlpha(0);
            main.animate().setDuration(500).alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
        }
        if(settingsFocus2!=null)    settingsFocus2.setAlpha(0);
        if(settingsFocus1!=null)    settingsFocus1.setAlpha(0);
        (new Handler()).postDelayed(this::select, 400);
    }

    /**
     * Prefers panel 1 and falls back to panel 2 when list 1 is missing or empty.
     */
    protected void select(){
        if (!setSelect1()){
            setSelect2();
        }
    }
}
