/*
 * Loads a row's promotion banners and keeps only the elements that are DataObjects. The resulting
 * array and the server's more count go to show().
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;

import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;

/**
 * A row of promotion banners.
 */
public class PromotionRow extends ItemsRow {
    public PromotionRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    public void load() {
        cancel();
        dataClient = row.loadPromotion(0, pageLimit(), new PromotionLoader());
    }

    class PromotionLoader extends Result implements RowSetsDetail.Row.RowPromotion.Loader {
        @Override
        public void onLoad(RowSetsDetail.Row.RowPromotion<?> item) {
            ArrayList<DataObject> list = new ArrayList<>();
            if (item != null && item.promotions != null)
                for (Object p : item.promotions) if (p instanceof DataObject) list.add((DataObject) p);
            show(list.toArray(new DataObject[0]), item == null ? 0 : item.moreCount);
        }
    }
}
