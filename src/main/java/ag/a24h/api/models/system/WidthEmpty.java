package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/** A blank list cell of a given size that closes a row (spacer). */
public class WidthEmpty extends DataObject {
    public final int width;
    public final int height;

    public WidthEmpty(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
