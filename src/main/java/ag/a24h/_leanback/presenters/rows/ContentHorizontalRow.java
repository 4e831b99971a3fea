/*
 * Loads a row's contents and passes on only the elements that are DataObjects. The array and the
 * server's more count go to show(). ContentVerticalGrid reuses this loading with a taller card
 * height.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;

import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;

/**
 * A row of contents with horizontal (16x9) posters.
 */
public class ContentHorizontalRow extends ItemsRow {
    public ContentHorizontalRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    public void load() {
        cancel();
        dataClient = row.loadContent(0, pageLimit(), new ContentLoader());
    }

    class ContentLoader extends Result implements RowSetsDetail.Row.RowContent.Loader {
        @Override
        public void onLoad(RowSetsDetail.Row.RowContent<?> item) {
            ArrayList<DataObject> list = new ArrayList<>();
            if (item != null && item.contents != null)
                for (Object c : item.contents) if (c instanceof DataObject) list.add((DataObject) c);
            show(list.toArray(new DataObject[0]), item == null ? 0 : item.moreCount);
        }
    }
}
