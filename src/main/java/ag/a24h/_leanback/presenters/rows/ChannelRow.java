/*
 * Loads a row's channels starting at the first item, with the page size from pageLimit(). It hands
 * them and the server's more count to show(). A null response gives an empty row.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;

import androidx.leanback.widget.ObjectAdapter;

/**
 * A row (or grid) of channel logos.
 */
public class ChannelRow extends ItemsRow {
    public ChannelRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    public void load() {
        cancel();
        dataClient = row.loadChannels(0, pageLimit(), new ChannelsLoader());
    }

    class ChannelsLoader extends Result implements RowSetsDetail.Row.RowChannels.Loader {
        @Override
        public void onLoad(RowSetsDetail.Row.RowChannels item) {
            show(item == null ? null : item.channels, item == null ? 0 : item.moreCount);
        }
    }

    @Override
    protected int cardHeight() {
        // Logo tiles are shorter than the default 114, so the grid's top offset is computed from
        // 88.
        return 88;
    }
}
