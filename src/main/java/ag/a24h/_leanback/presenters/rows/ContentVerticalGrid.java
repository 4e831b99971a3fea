package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;

import androidx.leanback.widget.ObjectAdapter;

/**
 * A row (or grid) of contents with vertical (2x3) posters.
 */
public class ContentVerticalGrid extends ContentHorizontalRow {
    public ContentVerticalGrid(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    protected int cardHeight() {
        return 180;
    }
}
