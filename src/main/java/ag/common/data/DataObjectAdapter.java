package ag.common.data;

import ag.a24h._leanback.rows.BaseRow;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Leanback adapter over an array of DataObjects. setData keeps the array as given; setDataIndex wraps each
 * item in a DataView that remembers its position.
 */
public class DataObjectAdapter extends ObjectAdapter {
    private DataObject[] data = new DataObject[0];

    public DataObjectAdapter() {
    }

    public DataObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public DataObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    public DataObjectAdapter(DataObject[] data, Presenter presenter) {
        super(presenter);
        setData(data);
    }

    public void setData(DataObject[] data) {
        setData(data, true);
    }

    /**
     * reset: true announces a new list; false rebinds in place when the size is unchanged (keeps focus).
     */
    public void setData(DataObject[] data, boolean reset) {
        int old = this.data.length;
        this.data = data == null ? new DataObject[0] : data;
        if (!reset && old == this.data.length && old > 0) notifyItemRangeChanged(0, old);
        else notifyChanged();
    }

    public void setDataIndex(DataObject[] data) {
        setDataIndex(data, true);
    }

    public void setDataIndex(DataObject[] data, boolean reset) {
        DataObject[] src = data == null ? new DataObject[0] : data;
        DataView[] views = new DataView[src.length];
        for (int i = 0; i < src.length; i++)
            views[i] = src[i] instanceof DataView ? (DataView) src[i] : new DataView(i, src.length, src[i], null);
        setData(views, reset);
    }

    public DataObject[] getData() {
        return data;
    }

    /** Position of the first item with this id, -1 if none. */
    public int getPosition(long id) {
        for (int i = 0; i < data.length; i++)
            if (data[i] != null && data[i].getId() == id) return i;
        return -1;
    }

    public void notifyChangedData() {
        notifyItemRangeChanged(0, data.length);
    }

    public void clear() {
        setData(new DataObject[0]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public Object get(int position) {
        return data[position];
    }

    /**
     * A list item with its place: position, count of its list, the object and the row it belongs to.
     */
    public static class DataView extends DataObject {
        public final int position;
        public final int count;
        public final DataObject object;
        private final transient BaseRow baseRow;

        public DataView(int position, int count, DataObject object, BaseRow baseRow) {
            this.position = position;
            this.count = count;
            this.object = object;
            this.baseRow = baseRow;
        }

        public BaseRow getBaseRow() {
            return baseRow;
        }

        @Override
        public long getId() {
            return object == null ? 0 : object.getId();
        }
    }
}
