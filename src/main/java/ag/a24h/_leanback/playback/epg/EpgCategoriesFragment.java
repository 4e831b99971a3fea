/*
 * Category column of the playback EPG. It fills an EpgVerticalGrid child fragment with all
 * categories, keeps the current category, and slides a highlight frame to the selected row. While
 * EpgPlayDialog.isShow is set, selections and clicks are broadcast as select_category and
 * epg_select_category actions. Incoming events such as show_category, def_catalog and
 * reload_category move the selection or reload the data. A select_category event is debounced by
 * 100 ms before show_channels is sent for the category that is still current. With the
 * circle_scroll_epg resource set, Up on the first row and Down on the last wrap around.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EpgCategoriesFragment extends Base24hFragment {
    protected final static String TAG = "EpgCategoriesFragment";
    protected FrameLayout focusCategory;

    /**
     * Null when the child fragment is not found. setup then returns early, and show_epg,
     * reload_category and def_catalog check for it.
     */
    private EpgVerticalGrid verticalGridSupportFragment = null;
    /**
     * Snapshot of CategoryList.getAllCategoryList used for the adapter, bounds checks and key
     * wrapping. getPosition fetches the list afresh instead.
     */
    private CategoryList[] data;
    private CategoryList current;
    private int position = 0;
    /**
     * Row pitch in unscaled units, used by focusPosition.
     */
    final int rowHeight = 82;

    public EpgCategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_categories, container, false);
        init();
        setup();

        focusCategory = mMainView.findViewById(R.id.focus_category);

        return mMainView;
    }

    public CategoryList getCurrent() {
        return current;
    }

    private void setup() {
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager().findFragmentById(R.id.categoriesList);
        if(verticalGridSupportFragment == null) return;

        data = CategoryList.getAllCategoryList();
        Log.i(TAG, "Categories:"+data.length);

        ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).setData(data);

        // The metric reports the clicked category's id, but epg_select_category is sent with
        // current, the category last selected while the dialog was shown.
        verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if(EpgPlayDialog.isShow){
                if (item instanceof CategoryList && current != null) {
                    Metrics.event("click_category", ((CategoryList)item).getId());
                    action("epg_select_category", current.getId());
                }
            }
        });
        // The highlight follows every selection. current, the focus metric and the select_category
        // action update only while the EPG dialog is shown, and the action also needs the row to
        // hold focus.
        verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row)->{
            position = getPosition(item);
            Log.i(TAG, "position: "+position);
            focusPosition(position);

            if(EpgPlayDialog.isShow) {
                current = (CategoryList) item;
                if("play_epg_categories".equals(Metrics.getCurrentPage()) && current!=null) Metrics.event("focus_category",  current.getId());
                if (itemViewHolder!=null && itemViewHolder.view!=null && itemViewHolder.view.isFocused()) {
                    action("select_category", position, current);
                }
            }
        });

        verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
        verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(80));
    }

    public void focusVisible(boolean is){
        focusCategory.animate().alpha(is? 1: 0).setDuration(150).start();
    }

    /**
     * Computes the highlight offset in unscaled units. The first three rows, or any row in a list
     * under 7 items, use 82*position+70 (position 2 gives 234). The last rows of a longer list use
     * 82*row+74, with row counted from count-7 (10 items, position 8: row 5, top 484). Middle rows
     * keep 320 (10 items, position 6), and so does a missing adapter.
     */
    protected void focusPosition(int position){
        int top = 320;

        if(verticalGridSupportFragment.getVerticalGridView().getAdapter() != null)
        if(position < 3 || verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() < 7) {
            top = rowHeight*position + 70;
        }
        else if(position + 4 > verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()){
            int row = position - (verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()-7);
            Log.i(TAG, "row: " + row);
            top = rowHeight*row + 74;
        }

        Log.i(TAG, "top:"+top
                + " position: " + position
                + " total: " + (verticalGridSupportFragment.getVerticalGridView().getAdapter() == null ? "null" : verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) );


        // With circle scrolling the move is almost instant (30 ms); otherwise it takes 150 ms.
        if(WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
            focusCategory.animate().translationY(GlobalVar.scaleVal(top)).setDuration(30).start();
        }else {
            focusCategory.animate().translationY(GlobalVar.scaleVal(top)).setDuration(150).start();
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event){
            // After 100 ms, jumps to the first category and focuses the list when there is no
            // current channel or the event id is 2.
            case "show_epg":
                if(verticalGridSupportFragment==null) break;
                (new Handler()).postDelayed(()->{
                    if(ChannelList.getCurrent() == null || id == 2){
                        verticalGridSupportFragment.setSelectedPositionQuick(0);
                        verticalGridSupportFragment.getVerticalGridView().requestFocus();
                    }
                }, 100);
                break;
            case "reload_category":
                if (verticalGridSupportFragment != null) {
                    data = CategoryList.getAllCategoryList();
                    ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(data);
                }
                break;
            // Takes the category from the intent's obj extra and selects its row. A missing extra
            // clears current and leaves the selection alone.
            case "def_catalog":
                current = (CategoryList) intent.getSerializableExtra("obj");
                if (current != null && verticalGridSupportFragment != null) {
                    verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
                }
                break;
            case "show_category":
                // Coming from play_epg counts as a new page, and from anywhere else as going back.
                // Nothing is recorded if already on play_epg_categories.
                if(!Metrics.getCurrentPage().equals("play_epg_categories")){
                    if(Metrics.getCurrentPage().equals("play_epg") )
                        Metrics.page("play_epg_categories", id);
                    else
                        Metrics.back("play_epg_categories", id);
                }
                show_category(id);
                break;
            case "select_category":
                categoriesFocus((int)id);
                break;
        }
    }

    /**
     * Sends select_category with id 0 first, then selects the category's row and moves the
     * highlight to it.
     */
    public void showCategory(long id){
        position = getPosition(id);
        Log.i(TAG, "position: "+position);
        action("select_category", 0L);
        show_category(id);
        focusPosition(position);
    }

    /**
     * Focuses the list, makes the category with this id current and selects its row. A
     * NullPointerException on the way is logged and the remaining steps are skipped.
     */
    public void show_category(long categoryId) {
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        try {
            current = CategoryList.getCategory(categoryId);
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(categoryId));
            verticalGridSupportFragment.getVerticalGridView().requestFocus();
        }catch (NullPointerException e){
            Log.i(TAG, "NullPointerException", e);
        }
    }

    /**
     * Ignores -1 and positions past the end of data. Otherwise records a back metric if needed and
     * schedules the channel list for that category.
     */
    private void categoriesFocus(int position) {
        if (position == -1) return;
        if (position > data.length - 1) return;
        if(!Metrics.getCurrentPage().equals("play_epg_categories")) Metrics.back("play_epg_categories", data[position].getId());
        categorie_focus_channel(data[position].getId());
    }

    private final Handler showChannels = new Handler();
    private Runnable runShowChannels;

    /**
     * Debounce: each call cancels the pending runnable and posts a new one 100 ms later. Quick
     * scrolling therefore sends show_channels only for the last category, and only if it is still
     * current at that moment.
     */
    private void categorie_focus_channel(long categoryId) {
        if (runShowChannels != null) showChannels.removeCallbacks(runShowChannels);
        showChannels.postDelayed((runShowChannels = () -> {
            if(current != null && categoryId == current.id)
                showChannels(categoryId);
        }), 100);
    }

    private void showChannels(long categoryId){
        action("show_channels", categoryId);
    }

    /**
     * Index of the item in a fresh category list, matched by id, or -1 for null or no match. A
     * non-null item must be a CategoryList or the cast throws.
     */
    private int getPosition(Object item) {
        if(item==null) return -1;
        CategoryList[] listCategories = CategoryList.getAllCategoryList();
        if(listCategories!=null){
            int i = 0;
            for (CategoryList c : listCategories) {
                if (c.id == ((CategoryList) item).id) return i;
                i++;
            }
        }
        return -1;
    }

    private int getPosition(long categoryId) {
        CategoryList[] listCategories = CategoryList.getAllCategoryList();
        if(listCategories!=null){
            int i = 0;
            for (CategoryList c : listCategories) {
                if (c.id == categoryId) return i;
                i++;
            }
        }
        return -1;
    }

    /**
     * With circle_scroll_epg and a non-empty list, Up on row 0 and Down on the last row jump to
     * the other end, send select_category, and consume the key. Left is always consumed. Right
     * sends epg_select_category for current and is consumed. All other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean is = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(!WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) break;
                    if(verticalGridSupportFragment==null || verticalGridSupportFragment.getVerticalGridView()==null || data==null || data.length<=0) break;
                    int position_up = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                    Log.i(TAG, "UpPosition: " + position_up);

                    if (position_up == 0) {
                        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(data.length - 1);
                        // current is assigned inline so the action and later Right presses use the
                        // category jumped to.
                        action("select_category", data.length - 1, current = data[data.length - 1]);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(!WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) break;
                    if(verticalGridSupportFragment==null || verticalGridSupportFragment.getVerticalGridView()==null || data==null || data.length<=0) break;
                    int position_down = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                    Log.i(TAG, "DownPosition: " + position_down);

                    if (position_down == data.length - 1) {
                        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);
                        action("select_category", 0L, current = data[0]);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(current!=null) action("epg_select_category", current.getId());
                    return true;
            }
        }
        return is || super.dispatchKeyEvent(event);
    }
}
