/*
 * Shows the row-set icons in a vertical grid fed by one adapter: onCreateView builds the grid,
 * then update() replaces the adapter's data with RowSets.getRowSetsIcon(). Events received in
 * onEvent keep it current afterwards, either by reloading that list or by only redrawing the items
 * already held. focus() refuses focus, so the strip stays passive.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h.api.RowSets;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

/**
 * The strip of row-set icons at the left edge of the main screen (and under the side menu). It takes no
 * focus; the current row set is drawn selected.
 */
public class MenuFragment extends Base24hFragment {
    private final DataObjectAdapter adapter = new DataObjectAdapter(new RowSetsIconPresenter());
    private boolean isDialog = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_menu, container, false);
        VerticalGridView grid = mMainView.findViewById(R.id.menu_icons);
        // The grid and all its children are kept out of focus, so D-pad navigation passes the
        // strip by.
        grid.setFocusable(false);
        grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        grid.setAdapter(new ItemBridgeAdapter(adapter));
        init();
        update();
        return mMainView;
    }

    public void setIsDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    public void update() {
        adapter.setData(RowSets.getRowSetsIcon());
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            // Only tells the adapter its data changed, so the items redraw without fetching the
            // icon list again.
            case "update_icon_menu":
                adapter.notifyChangedData();
                break;
            case "change_page":
            case "will_hide_menu":
            case "main_menu_show":
            case "reload_data":
            case "start_application":
                update();
                break;
        }
    }

    /**
     * Returning false tells the caller that this fragment took no focus.
     */
    @Override
    public boolean focus() {
        return false;
    }
}
