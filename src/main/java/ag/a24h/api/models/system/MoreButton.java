package ag.a24h.api.models.system;

import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;

/**
 * The "more" tile at the end of a row; opening it shows the whole row.
 */
public class MoreButton extends DataObject {
    public RowSetsDetail.Row row;

    public MoreButton(RowSetsDetail.Row row) {
        this.row = row;
    }

    @Override
    public long getId() {
        return row == null ? 0 : row.getId();
    }
}
