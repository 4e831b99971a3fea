/*
 * Shows the rows of a row set one under another in a leanback rows fragment. load fetches the
 * set's detail, resets the shared counters and hands each row to addRow. addRow builds the row
 * through createRow and registers an observer, so loaded runs each time that row's adapter
 * changes. loaded drops rows that came back empty and, once every created row has reported, lets
 * checkEmpty swap in the empty-favourites page when nothing arrived. Selection and clicks go out
 * as actions, and key handling closes the page on Back only when it was opened as a second page.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.presenters.cards.CardPresenter;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalGrid;
import ag.a24h._leanback.presenters.rows.HistoryRow;
import ag.a24h._leanback.presenters.rows.PersonsRow;
import ag.a24h._leanback.presenters.rows.PromotionRow;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.RowPresenter;

import java.util.HashSet;

/**
 * The page of a row set: its rows (channels, contents, promotions, history, persons) one under another
 * (GET rowsets/{id}, then GET rows/{id} per row). Focus on an item feeds the preview panel, a click opens
 * it ("start_object"). Rows that come back empty are dropped; a page with no items at all is replaced by
 * the empty-favourites page.
 */
public class MainV3Fragment extends Base24hFragment implements StackItem {
    private static final String TAG = MainV3Fragment.class.getSimpleName();
    /**
     * The set shown; it stays null until setRowSets is called, or until load falls back to the
     * current row set.
     */
    private RowSets rowSets;
    /** Opened on top of another page (deep link): Back closes it. */
    private boolean second = false;
    /**
     * Gates the selection announcements and restoreFocus; setActive switches it and prepareRestore
     * turns it back on.
     */
    private boolean active = true;
    private RowsSupportFragment rowsFragment;
    /**
     * Rows get no zoom on focus and no focus dimmer.
     */
    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false));
    /**
     * Rows whose adapter has reported at least once. It is a set, so repeated reports from the
     * same row count once against rowCount.
     */
    private final HashSet<BaseRow> done = new HashSet<>();
    /**
     * Rows created in the current load, including rows later removed for being empty.
     */
    private int rowCount = 0;
    /**
     * Becomes true once any row reports at least one item; checkEmpty reads it.
     */
    private boolean anyItems = false;

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
    }

    public RowSets getRowSets() {
        return rowSets;
    }

    public void setSecond(boolean second) {
        this.second = second;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_main_v3, container, false);
        init();
        rowsFragment = new RowsSupportFragment();
        rowsFragment.setAdapter(rowsAdapter);
        // Only an active page feeds the preview panel, so a page hidden under another one stays
        // quiet.
        rowsFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView && active) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) item;
                action("pre_select_object", view.getId(), view.object);
            }
        });
        // A click passes the whole DataView, while selection passes only its object.
        rowsFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) item;
                action("start_object", view.getId(), view);
            }
        });
        // The state-loss variant does not throw if the activity has already saved its state.
        getChildFragmentManager().beginTransaction().replace(R.id.rows_container, rowsFragment).commitAllowingStateLoss();
        load();
        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is counted while no row set is known.
        if (rowSets != null) Metrics.page("home", rowSets.getId());
    }

    protected void load() {
        // Without a set given and without a current one, nothing loads and the loader is never
        // shown.
        if (rowSets == null) rowSets = RowSets.getCurrentRowSet();
        if (rowSets == null) return;
        action("show_main_loader", 0);
        RowSets.load(rowSets.getStringId(), new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                // The loader is hidden before the isAdded check, so it does not stay up when the
                // fragment was detached meanwhile.
                action("hide_main_loader", 0);
                if (!isAdded()) return;
                // A reload starts from scratch: old rows and all three counters are cleared before
                // the new rows are added.
                rowsAdapter.clear();
                done.clear();
                rowCount = 0;
                anyItems = false;
                if (detail.rows != null)
                    for (RowSetsDetail.Row r : detail.rows) addRow(r);
                // When no row was created (no rows, or only kinds createRow does not know), no
                // loaded call will ever come, so the empty check runs here instead.
                if (rowCount == 0) checkEmpty();
                // The delay gives the rows fragment time to attach the new rows before focus is
                // requested.
                new Handler().postDelayed(() -> restoreFocus(), 100);
            }

            @Override
            public void onError(int code, Message message) {
                action("hide_main_loader", 0);
                // The page keeps whatever it showed before; only the global error display is told.
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /** The row class for a row by its content type and template; null for kinds not shown here. */
    public static BaseRow createRow(RowSetsDetail.Row r, ObjectAdapter adapter) {
        // A missing content type is treated as "" and matches no case, so createRow returns null.
        String type = r.contentType == null ? "" : r.contentType;
        switch (type) {
            case "channel":
                return new ChannelRow(adapter, r);
            case "content":
                // For example, template "favorite-v" gives a vertical grid, while any other
                // template, null included, gives a horizontal row.
                return "content-v".equals(r.template) || "favorite-v".equals(r.template)
                        ? new ContentVerticalGrid(adapter, r) : new ContentHorizontalRow(adapter, r);
            case "promotion":
                return new PromotionRow(adapter, r);
            case "history":
                return new HistoryRow(adapter, r);
            case "person":
            case "persons":
                return new PersonsRow(adapter, r);
        }
        return null;
    }

    protected void addRow(RowSetsDetail.Row r) {
        // Each row gets its own adapter with card presenters, and the row fills it.
        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenter());
        BaseRow row = createRow(r, adapter);
        // Unknown kinds are neither shown nor counted, so they cannot hold back the check at the
        // end of loaded.
        if (row == null) return;
        rowCount++;
        // The observer is registered before row.load, so a row that fills its adapter straight
        // away is still reported.
        adapter.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                loaded(row);
            }
        });
        rowsAdapter.add(row);
        row.load();
    }

    protected void loaded(BaseRow row) {
        // Empty rows count as done too, so the total can reach rowCount.
        done.add(row);
        if (row.getAdapter().size() > 0) {
            anyItems = true;
            // The first items to arrive take the focus when the page has none yet.
            if (active && mMainView != null && !mMainView.hasFocus()) new Handler().post(this::restoreFocus);
        } else {
            int index = rowsAdapter.indexOf(row);
            if (index >= 0) rowsAdapter.removeItems(index, 1);
        }
        // For example, with 3 rows created: if two come back empty and one has items, anyItems is
        // true and the page stays. If all three are empty, the third report makes done.size() 3
        // and show_empty_fav is sent.
        if (done.size() >= rowCount) checkEmpty();
    }

    protected void checkEmpty() {
        // A page opened over another one never turns into the empty page.
        if (!anyItems && !second && isAdded()) {
            Log.i(TAG, "empty page: " + (rowSets == null ? "" : rowSets.title));
            action("show_empty_fav", 0);
        }
    }

    /** The card grid of the focused row. */
    protected HorizontalGridView selectedRowGrid() {
        // Null until the rows fragment has its view.
        if (rowsFragment == null || rowsFragment.getView() == null) return null;
        RowPresenter.ViewHolder holder = rowsFragment.getRowViewHolder(rowsFragment.getSelectedPosition());
        // Only list-row holders carry a horizontal grid; any other holder gives null, and LEFT is
        // then not handled here.
        if (holder instanceof ListRowPresenter.ViewHolder) return ((ListRowPresenter.ViewHolder) holder).getGridView();
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; everything else returns false.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            // LEFT moves inside the row; on its first item it falls through (the activity opens the menu).
            HorizontalGridView grid = selectedRowGrid();
            if (grid != null && grid.getSelectedPosition() > 0) {
                grid.setSelectedPositionSmooth(grid.getSelectedPosition() - 1);
                return true;
            }
            // On the first item, a second page consumes LEFT, so no menu opens under it; the main
            // page returns false and lets the activity handle it.
            return second;
        }
        // Back is taken here only on a second page; otherwise it falls through to the activity.
        if (second && GlobalVar.isBack(event)) {
            action("hide_second", 0);
            return true;
        }
        return false;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void prepareRestore() {
        active = true;
    }

    @Override
    public void restoreFocus() {
        // Does nothing while inactive or before the rows fragment has its view.
        if (!active || rowsFragment == null || rowsFragment.getView() == null) return;
        action("focus_show", 0);
        rowsFragment.getView().requestFocus();
        // The focused item is announced again: the preview panel may still show a page's item opened over this one.
        RowPresenter.ViewHolder row = rowsFragment.getRowViewHolder(rowsFragment.getSelectedPosition());
        if (row != null && row.getSelectedItem() instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) row.getSelectedItem();
            action("pre_select_object", view.getId(), view.object);
        }
    }

    @Override
    public boolean focus() {
        // Returns true even when restoreFocus returned early.
        restoreFocus();
        return true;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        // On an EPG update, only channel rows are told that their data changed, so their cards
        // redraw with the new programme.
        if ("update_channel_epg".equals(event)) {
            for (int i = 0; i < rowsAdapter.size(); i++)
                if (rowsAdapter.get(i) instanceof ChannelRow)
                    ((DataObjectAdapter) ((ChannelRow) rowsAdapter.get(i)).getAdapter()).notifyChangedData();
        }
    }
}
