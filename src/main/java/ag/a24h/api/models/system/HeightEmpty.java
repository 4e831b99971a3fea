package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * An empty list item of a given height (spacer).
 */
public class HeightEmpty extends DataObject {
    public final long id;
    public final int height;

    public HeightEmpty(long id, int height) {
        this.id = id;
        this.height = height;
    }

    @Override
    public long getId() {
        return id;
    }
}
