/*
 * Base for a Leanback list row that loads its own data through the abstract load() and tracks the
 * horizontal and vertical grids, main view and layout values the hosting screen assigns to it. The
 * constructor assigns a process-wide sequential id and can trigger loading immediately. After data
 * arrives, updateHighlight dims cards left of the selection and flags the first card, fixPosition
 * pulls the selection back from the last card, and fixLoop builds a repeated list for rows whose
 * settings request looping.
 */
package ag.a24h._leanback.rows;

import ag.a24h._leanback.presenters.cards.BasePresenter;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRow extends ListRow {
    private static final String TAG = "BaseRow";
    protected HorizontalGridView horizontalGridView;
    protected VerticalGridView verticalGridView;

    protected View mainView;
    protected DataSource.dataClient dataClient;
    protected int index = 0;
    protected boolean showFirst = true;
    protected int left = 88; protected int width;
    protected int top; protected int height;
    public RowSetsDetail.Row getRow() {
        return row;
    }

    protected RowSetsDetail.Row row;
    /**
     * Shared by all rows and only increased, so each row made by the four-argument constructor
     * gets a distinct id in creation order; the single-adapter constructor leaves the id unset.
     */
    protected static int globalId = 0;
    protected int percent;
    protected int _width;
    protected int _height;
    protected final int windowAlign = 2;
    protected boolean fullLoad = false;
    protected boolean isUpdating = false;
    protected int limit = 10;
    protected final int updatedStep = 10;
    public int realSize = 0;

    public int loopCount(){
        if (row != null)
            return row.loopCount;
        return 0;
    }

    public void setShowFirst(boolean showFirst) {
        this.showFirst = showFirst;
    }

    public boolean getShowFirst() {
        return showFirst;
    }

    public int getIndex() {
        return index;
    }

    public int getLeft() {
        return GlobalVar.scaleVal( left);
    }

    public int getWidth() {
        return width;
    }

    public int getTop() {
        return top;
    }

    public int getPercent() {
        return percent;
    }

    public int getHeight() {
        return height;
    }

    public void setData(DataObject[] data){

    }

    public BaseRow(HeaderItem header, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(header, adapter);
        setId(globalId++);
        this.row = row;
        this.index = index;
        showFirst = true;

        // Runs from the constructor, so a subclass's autLoad and load execute before that
        // subclass's own field initialisers have run.
        if (autLoad())
            load();
    }

    public BaseRow(ObjectAdapter adapter) {
        super(adapter);
    }

    protected boolean autLoad(){
        return false;
    }

    public void load(boolean addForce){
        load();
    }
    public abstract void load();

    public HorizontalGridView getHorizontalGridView() {
        return horizontalGridView;
    }

    public void setHorizontalGridView(HorizontalGridView horizontalGridView) {
        this.horizontalGridView = horizontalGridView;
    }

    public void setVerticalGridView(VerticalGridView verticalGridView) {
        this.verticalGridView = verticalGridView;
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    public void updateHighlight(int pos){
        // Size falls back to 0 when the grid or its adapter is missing, in which case the loop in
        // the two-argument version does nothing.
        int size = horizontalGridView != null && horizontalGridView.getAdapter() != null ? horizontalGridView.getAdapter().getItemCount() : 0;
        updateHighlight(pos, size);
    }
    public void updateHighlight(int pos, int size){
        Log.i(TAG, "updateHighlight: " + pos);
        if (horizontalGridView == null) {
            Log.i(TAG, "updateHighlight: horizontalGridView skip");
            return;
        }

        // A selection above 0 overrides the caller's position, so a passed position only counts
        // while the first card (or nothing) is selected.
        pos = horizontalGridView.getSelectedPosition() > 0 ? horizontalGridView.getSelectedPosition() : pos;
        if (pos >= 0 && horizontalGridView.getAdapter() != null) {
            Log.i(TAG, "updateHighlight: " + pos + " count: " + horizontalGridView.getAdapter().getItemCount());

            // items before the current position are dimmed
            for (int i = 0; i < size; i++) {
                // Holders exist only for cards currently laid out; off-screen positions return
                // null and are skipped, so they keep whatever alpha they last had.
                RecyclerView.ViewHolder holder = horizontalGridView.findViewHolderForAdapterPosition( i);
                if (holder != null) {
                    // For example with pos 3, cards 0 to 2 get 0.25 and cards 3 onward get full
                    // opacity.
                    float alpha = i < pos ? 0.25f : 1f;
                    Log.i(TAG, "updateHighlight RecyclerView.ViewHolder no vh " + i + " pos:" + pos + " alpha: " + alpha);
                    if (alpha != holder.itemView.getAlpha())
                        holder.itemView.setAlpha( alpha);
                    if (holder instanceof ItemBridgeAdapter.ViewHolder) {
                        Presenter.ViewHolder vh = ((ItemBridgeAdapter.ViewHolder) holder).getViewHolder();
                        if (vh instanceof BasePresenter.BaseViewHolder)
                            ((BasePresenter.BaseViewHolder) vh).setFirs( i == 0);
                    }
                }
            }
        }
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
        // Hides the whole parent container when the row's adapter is empty; the main view must
        // already be attached to a parent for the cast to work.
        if (mainView != null)
            ((ViewGroup)mainView.getParent()).setVisibility( getAdapter().size() > 0 ? View.VISIBLE : View.GONE);
    }

    protected void showRow(){
        if (mainView != null)
            ((ViewGroup)mainView.getParent()).setVisibility(View.VISIBLE);
    }

    public void setAlpha(float alpha, boolean smooth){
        if (mainView != null) {
            // Cancelling first stops an earlier smooth fade from finishing later and overwriting
            // the value set now.
            mainView.animate().cancel();
            if (smooth)
                mainView.animate().setDuration(200L).alpha(alpha).start();
            else
                mainView.setAlpha(alpha);
        }
    }
    public void setFullLoad(boolean b) {
        fullLoad = b;
    }

    public void updateData(){

    }

    public void updateDataIfNeed(){

    }

    public int getWindowAlign() {
        return windowAlign;
    }

    public void update(long cursor, int count){}

    public void cancel() {
        if (dataClient != null) {
            Log.i(TAG, "cancel: " + this);
            dataClient.cancel();
        }
    }

    protected void fixPosition() {
        Log.i(TAG, "fixPosition: " + horizontalGridView);
        if (horizontalGridView != null) {
            RecyclerView.Adapter adapter = horizontalGridView.getAdapter();
            if (adapter != null) {
                Log.i(TAG, "verticalGridView.getSelectedPosition" + horizontalGridView.getSelectedPosition() + " arrayList.size(): " + adapter.getItemCount());
                // Only acts when the selection is on one of the last two cards; with 10 cards and
                // card 9 selected, the selection moves to 8 and the highlight is refreshed 100 ms
                // later with position 9.
                if (adapter.getItemCount() >= 2 && horizontalGridView.getSelectedPosition() >= adapter.getItemCount() - 2) {
                    Log.i(TAG, "new Pos: " + (adapter.getItemCount() - 2));
                    horizontalGridView.setSelectedPositionSmooth(adapter.getItemCount() - 2);
                    new Handler().postDelayed(() -> updateHighlight( adapter.getItemCount() - 1), 100);
                }
            }
        }
    }

    public int getRealSize() {
        return realSize;
    }

    public void setRealSize(int realSize) {
        this.realSize = realSize;
    }

    // repeats the first loopCount items to build a list of twice that length
    protected ArrayList<DataObject> fixLoop(ArrayList<DataObject> list) {
        // Applies when looping is enabled and either enough items arrived or the row is already
        // fully loaded; the row's loopCount is shrunk to the list size and that reduction persists
        // on the row. With loopCount 3 and items a,b,c,d,e the result is a,b,c,a,b,c; with
        // fullLoad set, loopCount 3 and only a,b it becomes 2 and the result is a,b,a,b. The row
        // must not be null here.
        if (row.loopCount > 0 && (list.size() >= row.loopCount || fullLoad)) {
            fullLoad = true;
            row.loopCount = Math.min(list.size(), row.loopCount);
            List<DataObject> l = list.subList(0, row.loopCount);
            list = new ArrayList<>(l);
            while (list.size() < row.loopCount * 2)
                list.addAll(l);
            // Trims the repeated list to exactly twice loopCount, since appending whole copies can
            // overshoot.
            list = new ArrayList<>(list.subList(0, Math.min(list.size(), row.loopCount * 2)));
            Log.i(TAG, "loop: total size: " + list.size());
        }
        return list;
    }

}
