/*
 * Loads a row's watch-history entries starting at the first item, with the page size from
 * pageLimit(). It shows them with the server's more count.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;

import androidx.leanback.widget.ObjectAdapter;

/**
 * The "continue watching" row.
 */
public class HistoryRow extends ItemsRow {
    public HistoryRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    public void load() {
        row.loadHistory(0, pageLimit(), new HistoryLoader());
    }

    class HistoryLoader extends Result implements RowSetsDetail.Row.RowHistory.Loader {
        @Override
        public void onLoad(RowSetsDetail.Row.RowHistory item) {
            // A null response passes a null array, which show() treats as empty. The more count is
            // then 0, so no "more" tile is added.
            show(item == null ? null : item.histories, item == null ? 0 : item.moreCount);
        }
    }
}
