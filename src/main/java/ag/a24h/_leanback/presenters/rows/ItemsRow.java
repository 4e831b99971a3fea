package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.MoreButton;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A row whose items come from GET rows/{id}. On the home page (showFirst) it asks for the first items and
 * ends with a "more" tile when the server has more; in the full-screen grid it asks for all of them.
 */
public abstract class ItemsRow extends BaseRow {
    private static final String TAG = ItemsRow.class.getSimpleName();
    protected static final int GRID_LIMIT = 100;

    public ItemsRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(new HeaderItem(row == null ? 0 : row.getId(), row == null ? "" : row.title), adapter, row, 0);
        percent = 0;
        top = GlobalVar.scaleVal(cardHeight() / 2 + 40);
    }

    /** Height of this row's tiles in scaled points (grid alignment in the full-screen row). */
    protected int cardHeight() {
        return 114;
    }

    protected int pageLimit() {
        return showFirst ? limit : GRID_LIMIT;
    }

    /** Templates the full-screen row grid (RowFragment) can show. */
    public static boolean gridTemplate(String template) {
        return "content-h".equals(template) || "content-v".equals(template) || "channel".equals(template);
    }

    /** Puts the loaded items (and a "more" tile) into the adapter as DataViews of this row. */
    public void show(DataObject[] items, int moreCount) {
        ArrayList<DataObject> list = fixLoop(new ArrayList<>(Arrays.asList(items == null ? new DataObject[0] : items)));
        if (showFirst && moreCount > 0 && row.loopCount == 0 && gridTemplate(row.template)) list.add(new MoreButton(row));
        setData(list.toArray(new DataObject[0]));
        Log.i(TAG, "row " + (row == null ? "" : row.title) + ": " + list.size());
    }

    @Override
    public void setData(DataObject[] data) {
        DataObjectAdapter.DataView[] views = new DataObjectAdapter.DataView[data.length];
        for (int i = 0; i < data.length; i++) views[i] = new DataObjectAdapter.DataView(i, data.length, data[i], this);
        realSize = data.length;
        if (getAdapter() instanceof DataObjectAdapter) ((DataObjectAdapter) getAdapter()).setData(views);
        showRow();
    }

    /** Error half of the row loaders: the row stays empty. */
    protected abstract class Result implements ResponseObject.LoaderResult {
        @Override
        public void onError(int code, Message message) {
            Log.i(TAG, "row " + (row == null ? "" : row.getStringId()) + " error " + code);
            setData(new DataObject[0]);
        }
    }
}
