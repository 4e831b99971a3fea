/*
 * Shows one row of a row set as a full-screen grid. loadData picks a column count from the row's
 * template, and createGrid swaps in a new AtvGridFragment. After short delays, createGrid builds
 * the matching BaseRow, which fills the grid's adapter, and then requests focus. dispatchKeyEvent
 * moves the selection itself through focusLeft, focusRight, focusDown and the up case, and hideTop
 * fades out the lines above the selection. A back press, or a left press at the first column,
 * closes the screen through hide. The item listeners send actions and metrics, and focusRow places
 * the focus frame from the BaseRow's geometry; atvGridFragment, gridPresenter and baseRow are
 * shared state set by createGrid, and many methods return early while they are null.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.tools.BackController;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalGrid;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h._leanback.tools.TimingManager;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as a StackItem; setActive and prepareRestore do nothing here.
 */
public class RowFragment extends Base24hFragment implements StackItem {
    private static final String TAG = RowFragment.class.getSimpleName();
    /**
     * Set once the grid's window alignment has been taken from the BaseRow, so initGrid applies it
     * only the first time a grid view exists.
     */
    private boolean initGrid = false;
    /**
     * Receives every key event; its acceptBack decides whether a left press at the first column
     * closes the row.
     */
    private final BackController backController = new BackController();

    @Override
    public void setActive(boolean active) {

    }

    public void prepareRestore() {

    }

    /**
     * Built in createGrid's delayed task and cleared by hide; its real size bounds right and down
     * moves, and its geometry drives focusRow.
     */
    private BaseRow baseRow;
    protected AtvGridFragment atvGridFragment;

    /**
     * Cached from atvGridFragment; focusDown and dispatchKeyEvent fill it in when it is still
     * null.
     */
    private GridPresentSelector gridPresenter;

    /**
     * Holds the clone made in setRow, with moreCount set to 0.
     */
    protected RowSetsDetail.Row row;
    protected TextView title;

    protected DataObjectAdapter.DataView dataView;
    protected Presenter.ViewHolder currentItemViewHolder;

    /**
     * True until the first selection, so the selection listener's first focusRow places the frame
     * without animation and later calls animate.
     */
    protected boolean noAnimation = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_row, container, false);
        title = mMainView.findViewById(R.id.title);
        init();
        WinTools.restore();

        // setRow may run before the view exists; in that case the title and data are loaded here.
        // A later setRow only updates the title.
        if( row != null ) {
            title.setText(row.title);
            loadData();
        }

        return mMainView;
    }

    /**
     * Moves the selection one line down, clamped to the last real item. With 7 columns and
     * position 10, line is 1 and the target is 17; if the real size is 15, the target becomes 14.
     * Returns false only when no grid is available, and true even when a null baseRow raises the
     * caught exception.
     */
    protected boolean focusDown() {
        if( atvGridFragment == null || atvGridFragment.getGridPresenter() == null )
            return false;

        if( gridPresenter == null)
            gridPresenter = atvGridFragment.getGridPresenter();

        VerticalGridView grid = gridPresenter.getVerticalGridView();

        if( grid == null )
            return false;


        try {
            int size = baseRow.getRealSize();
            int pos = grid.getSelectedPosition();
            // Whole-line index, pos divided by the column count after removing the remainder;
            // rowStart is only logged.
            int line = (pos - (pos % gridPresenter.getNumberOfColumns())) / gridPresenter.getNumberOfColumns();
            int rowStart = gridPresenter.getNumberOfColumns() * line;

            pos = pos + gridPresenter.getNumberOfColumns();
            if(pos >= size) {
                pos = size - 1;
            }

            Log.i(TAG, ">line: " + line  + " col_size: "+ gridPresenter.getNumberOfColumns() + " size: " + size + " rowStart: " + rowStart + " pos: " + grid.getSelectedPosition() + " new pos: " + pos);
            grid.smoothScrollToPosition(pos);
            // Fades the lines above the new target so they are already hidden as the scroll
            // arrives.
            hideTop(pos);
        } catch (NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }

        return true;
    }

    /**
     * Relies on the caller having checked gridPresenter. At the last column it consumes the key
     * without moving, so focus stays in the grid. With 5 columns, position 4 is consumed; position
     * 7 moves to 8, or stays at 7 if the real size is 8.
     */
    protected boolean focusRight() {
        int cols = gridPresenter.getNumberOfColumns();
        int pos = gridPresenter.getVerticalGridView().getSelectedPosition();
        int firstCol = pos % cols;
        if( firstCol == (cols - 1) )
            return true;

        pos = pos + 1;

        if(baseRow == null)
            return false;

        if( pos >= baseRow.realSize)
            pos = baseRow.realSize - 1;

        Log.i(TAG, "cols: " + cols + " pos: " + pos + " first: " + firstCol + " realSize: " + baseRow.realSize);

        if( firstCol < cols) {
            gridPresenter.getVerticalGridView().setSelectedPositionSmooth(pos);
            return true;
        }
        return false;
    }

    /**
     * Reads the presenter from the fragment rather than the cached field. Moves one item left
     * within the line, and returns false at the first column so that dispatchKeyEvent can treat
     * the press as a back step.
     */
    protected boolean focusLeft() {
        if( atvGridFragment == null || atvGridFragment.getGridPresenter() == null )
            return false;

        GridPresentSelector gridPresenter = this.atvGridFragment.getGridPresenter();
        if( gridPresenter.getVerticalGridView() == null )
            return false;

        int cols = gridPresenter.getNumberOfColumns();
        int pos = gridPresenter.getVerticalGridView().getSelectedPosition();
        int firstCol = pos % cols;
        Log.i(TAG, "cols: " + cols + " pos: " + pos + " first: " + firstCol);

        if( firstCol != 0) {
            gridPresenter.getVerticalGridView().setSelectedPositionSmooth(pos - 1);
            return true;
        }
        return false;
    }

    /**
     * Called from the selection listener; it waits until the grid view exists before applying the
     * BaseRow's alignment, percent and top offset.
     */
    private void initGrid() {
        if( ! initGrid ) {
            VerticalGridView grid = atvGridFragment.getGridPresenter().getVerticalGridView();
            if( grid != null ) {
                initGrid = true;

                grid.setWindowAlignment(baseRow.getWindowAlign());
                grid.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                grid.setWindowAlignmentOffset(baseRow.getTop());
            }
        }
    }

    /**
     * Every key is passed to backController first. On key down with no grid yet, the key is
     * consumed. Up and down are always consumed, even when TimingManager throttles them, so the
     * grid's default navigation never handles them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, ">keyCode: " + event.getKeyCode() + " Action: " + event.getAction());
        backController.dispatchKeyEvent(event);
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if( atvGridFragment == null || atvGridFragment.getGridPresenter() == null
                    || atvGridFragment.getGridPresenter().getVerticalGridView() == null )
                return true;

            int pos = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition();
            if( gridPresenter == null)
                gridPresenter = atvGridFragment.getGridPresenter();

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // A throttled or refused right press leaves result false, so the event falls
                    // through to the superclass.
                    result = TimingManager.scrollAcceptVertGrid(event) && gridPresenter != null && focusRight();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if( TimingManager.scrollAcceptVertGrid(event) ) {
                        result = gridPresenter != null && focusLeft();
                        if( !result ) {
                            // Left at the first column closes the row only if backController
                            // accepts it, but the key is consumed either way.
                            if(backController.acceptBack())
                                hide();
                            result = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if( TimingManager.scrollAcceptVertGrid(event)) {
                        Log.i(TAG, "focusUP: ");

                        // Acts only below the first line, since pos + 1 > cols means pos >= cols.
                        // With 7 columns, position 9 goes to 2; position 3 does nothing.
                        if (gridPresenter != null && (pos + 1) > gridPresenter.getNumberOfColumns()) {
                            int newPos = pos - gridPresenter.getNumberOfColumns();
                            hideTop(newPos);
                            gridPresenter.getVerticalGridView().smoothScrollToPosition(newPos);
                        }
                     } else
                        Log.i(TAG, "skip" );
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if( TimingManager.scrollAcceptVertGrid(event)) {
                        result = focusDown();
                        Log.i(TAG, "focusDown: " + result);
                     } else
                        Log.i(TAG, "skip" );
                    result = true;
                    break;
            }

            // back button
            if (GlobalVar.isBack(event)) {
                // Back always closes the row, whatever the switch decided.
                hide();
                result = true;
            }


        }
        if (!result) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }


    /**
     * A failed clone is rethrown unchecked. moreCount is zeroed on the copy only.
     */
    public void setRow(RowSetsDetail.Row row) {
        try {
            this.row = row.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        this.row.moreCount = 0;

        Log.i(TAG, "row id:" + row.getId());
        if( title != null )
            title.setText(row.title);

    }

    /**
     * content-h gets 5 columns, while content-v, channel and channels get 7. Any other template
     * creates no grid.
     */
    protected void loadData() {
        Log.i(TAG, "template: " + row.template);
        switch (row.template) {
            case "content-h": {
                createGrid(5);
                break;
            }
            case "content-v":
            case "channel": {
                createGrid(7);
                break;
            }
            case "channels": {
                // A channels row that carries its own channel array fills the grid directly
                // instead of loading, and hides the main loader at once.
                if( row instanceof RowSetsDetail.Row.RowChannels ) {
                    RowSetsDetail.Row.RowChannels channels = (RowSetsDetail.Row.RowChannels) row;
                    channels.moreCount = 0;
                    List<DataObject> list = new ArrayList<>(Arrays.asList(channels.channels));
                    // A spacer of scaled height 720 goes after the channels. createGrid keeps only
                    // the ChannelList items and appends its own spacer, and it counts only the
                    // channels as the real size.
                    list.add(new HeightEmpty( -1, GlobalVar.scaleVal(720)) );

                    createGrid(7, list.toArray(new DataObject[0]));
                    action("hide_main_loader", 0);
                } else {
                    createGrid(7);
                }
                break;
            }
        }
    }

    /**
     * baseRow is cleared first so the selection listener ignores events during teardown.
     * hide_second is sent 50 ms after hide_row.
     */
    protected void hide() {
        baseRow = null;
        action("focus_show", 0);
        action("hide_row", row.getId(), row);

        new Handler().postDelayed(() -> {
            action("hide_second", row.getId(), row);
        }, 50);
    }

    protected void hideTop() {
        if( gridPresenter == null )
            return;
        hideTop(gridPresenter.getVerticalGridView().getSelectedPosition());
    }

    /**
     * firstCol is the first index on the line of so. With 5 columns and so = 12, firstCol is 10:
     * items 0 to 4 turn transparent at once, 5 to 9 fade over 300 ms, and 10 onward have their
     * animation cancelled and are fully shown. Only items with a bound view holder are touched.
     */
    protected void hideTop(int so) {
        if( gridPresenter == null )
            return;
        VerticalGridView grid = gridPresenter.getVerticalGridView();
        int cols = atvGridFragment.getGridPresenter().getNumberOfColumns();
        int firstCol = so - (so % cols);

        Log.i(TAG, "gridPresenter: " + cols  + " pos: " + firstCol);

        if (grid.getAdapter() == null)
            return;
        for(int i = 0; i < grid.getAdapter().getItemCount(); i++ ) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if( holder != null ) {
                if (i < (firstCol - cols))
                    holder.itemView.setAlpha(0);
                else if (i < firstCol )
                    holder
                            .itemView
                            .animate()
                            .setDuration(300)
                            .alpha(0)
                            .start();
                else {
                    holder.itemView.animate().cancel();
                    holder.itemView.setAlpha(1);
                }
            }
        }
    }

    protected void createGrid(int col) {
        Log.i(TAG, "createGrid: " + col);
        createGrid(col, null);
    }

    protected void metrics(String action, String type, int position, DataObject object) {
        if( BaseMainDialog.isShow )
            return;
        if(type == null)
            type = "channel";

        int col = position % atvGridFragment.getGridPresenter().getNumberOfColumns();
        int line = (position - col) / atvGridFragment.getGridPresenter().getNumberOfColumns();

        if( "click".equals(action) ) {
            Metrics.event(action + "_" + type, object.getId(), line + "x" + col, "offer");
        } else {
            Metrics.event(action + "_" + type, object.getId(), line + "x" + col);
        }
    }

    /**
     * Does nothing without an activity. Each call replaces the grid with a fresh AtvGridFragment,
     * and the listeners are attached before the commit.
     */
    protected void createGrid(int col, DataObject[] list) {

        if(getActivity() == null)
            return;

        atvGridFragment = new AtvGridFragment(col);
        gridPresenter = atvGridFragment.getGridPresenter();

        setup();
        getChildFragmentManager().beginTransaction().replace(R.id.grid_content, atvGridFragment).commitAllowingStateLoss();

        // The commit is asynchronous, so the BaseRow that needs the grid view is built in a task
        // posted 10 ms later.
        new Handler().postDelayed(() -> {
            Log.i(TAG, "template: " + row.template);
            switch (row.template) {
                case "content-h": {
                    baseRow = new ContentHorizontalRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                }
                case "content-v":  {
                    baseRow = new ContentVerticalGrid(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                }
                case "channel": {
                    baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                    baseRow.load();
                    break;
                }
                case "channels": {
                    baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);
                    baseRow.setShowFirst(false);
                    baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());

                    // Data given by loadData is set directly; with no list, the row loads itself.
                    if (list != null) {
                        List<DataObject> newlist = new ArrayList<>();
                        for(DataObject dataObject : list) {
                            if(dataObject instanceof ChannelList)
                                newlist.add(dataObject);
                        }
                        newlist.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
                        Log.i(TAG, "channels size: " + list.length);
                        baseRow.setData(newlist.toArray(new DataObject[0]) );
                        // The real size is the number of channels in the filtered list, without
                        // the spacer.
                        baseRow.setRealSize(newlist.size() - 1);
                    } else {
                        Log.i(TAG, "channels size: 0 ");
                        baseRow.load();
                    }
                    break;
                }
            }
        }, 10);

        // If baseRow is still null at this point, focusRow does nothing.
        focusRow(true);

        // focus retries until the grid view exists.
        new Handler().postDelayed(this::focus, 10);

    }


    protected void setup() {

        // Stores the clicked holder and data for restoreFocus, clears the current category and
        // sends start_object. The click metric uses the row's contentType, or "channels" when the
        // BaseRow has no row.
        atvGridFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if(item == null)
                return;

            currentItemViewHolder = itemViewHolder;
            dataView = (DataObjectAdapter.DataView) item;

            Profiles.setCurrentCategory(null);

            action("start_object", dataView.getId(), dataView);
            if (baseRow != null) {
                metrics("click",
                        baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                        atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(),
                        dataView.object
                );
            }
        });

        // Ignored until createGrid's delayed task has built baseRow. hideTop runs on the current
        // selection now and again 10 ms later.
        atvGridFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if(baseRow == null)
                return;
            initGrid();
            if(item != null) {
                dataView = (DataObjectAdapter.DataView) item;
                action("pre_select_object", dataView.getId(), dataView.object);
                if( (itemViewHolder != null) && (itemViewHolder.view != null))
                    metrics("focus",
                            baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                            atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(),
                            dataView.object
                    );
            }
            focusRow(noAnimation);
            noAnimation = false;
            hideTop();
            new Handler().postDelayed(this::hideTop, 10);
        });
    }


    @Override
    public boolean focus() {
        return focus(0);
    }

    /**
     * Retries every 10 ms while the grid view is missing; calls with count 0 to 100 go ahead, so
     * at most 101 attempts are made. Returns false whenever a retry is scheduled.
     */
    public boolean focus(int count) {
        if(count > 100)
            return false;

        if( atvGridFragment != null && atvGridFragment.getGridPresenter() != null && atvGridFragment.getGridPresenter().getVerticalGridView() != null ) {
            atvGridFragment.getGridPresenter().getVerticalGridView().requestFocus();
            return super.focus();
        } else {
            new Handler().postDelayed(() -> focus(count + 1), 10);
        }
        return false;
    }

    /**
     * Records the page view, then sends focus_show with 0 and show_back with 1.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        metrics();
        action("focus_show", 0);
        action("show_back", 1);
    }

    /**
     * Gives "category_page" for a row of type channels, "row_page" for any other row, and an empty
     * name when no row is set.
     */
    protected String metricsName() {
        if( row != null ) {
            if ("channels".equals(row.row_type))
                return "category_page";
            return "row_page";
        }
        return "";
    }

    protected void metrics() {
        if(row == null )
            return ;
        Metrics.page(metricsName(), row.getId());
    }

    @Override
    public void onDetach() {
        action("focus_show", 0);
        super.onDetach();
    }

    /**
     * Reports a return to this page if it is not current, then refocuses the grid and the last
     * clicked holder and sends pre_select_object again. A null row or grid is absorbed by the
     * catch.
     */
    @Override
    public void restoreFocus() {
        try {
            if( ! Metrics.isCurrent(metricsName(), row.getId()) )
                Metrics.back(metricsName(), row.getId());

            if( atvGridFragment.getView() != null )
                atvGridFragment.getView().requestFocus();
            Log.i(TAG, "restoreFocus:" + currentItemViewHolder);
            if( currentItemViewHolder != null ) {
                Log.i(TAG, "restoreFocus:" + currentItemViewHolder.view.requestFocus());
                focusRow(true);
            }
            if( dataView != null )
                action("pre_select_object", dataView.getId(), dataView.object);
        } catch (NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }

    }

    /**
     * Sends a show metric only while this fragment is on top of the stack.
     */
    protected void showData(DataObjectAdapter.DataView dataView) {
        if( BaseActivity.getStackManager().getCurrentFragment() == this && dataView.getBaseRow() != null) {
            metrics("show",
                    dataView.getBaseRow().getRow() == null ? "channels" : dataView.getBaseRow().getRow().contentType,
                    dataView.position,
                    dataView.object
            );
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "show_data":
                showData((DataObjectAdapter.DataView) intent.getSerializableExtra("obj"));
                break;
            case "hide_content":
                // After content is hidden, the frame is put back without animation after 200 ms.
                new Handler().postDelayed(() -> focusRow(true), 200);
                break;
        }
    }

    /**
     * The frame's top is the row top minus half the height plus a scaled 6. Its left is shifted by
     * whole cells: with left 100, width 200, spacing 20 and column 2, it becomes 100 + 2 × 220 =
     * 540. When now is true, the frame does not animate and focus_show is not sent.
     */
    public void focusRow(boolean now) {
        if( baseRow != null ) {
            FocusPosition p = new FocusPosition(baseRow.getLeft(), baseRow.getTop() - (baseRow.getHeight() / 2) + GlobalVar.scaleVal(6), baseRow.getWidth(), baseRow.getHeight());
            p.noAnimation = now;
            if( atvGridFragment.getGridPresenter() != null) {
                int column = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition() % atvGridFragment.getGridPresenter().getNumberOfColumns();
                p.left = baseRow.getLeft() + column * (baseRow.getWidth() + atvGridFragment.getGridPresenter().getVerticalGridView().getHorizontalSpacing());
            }
            action("focus_position_grid", p.getId(), p);
            if( ! now )
                action("focus_show", 1);

        }
    }
}
