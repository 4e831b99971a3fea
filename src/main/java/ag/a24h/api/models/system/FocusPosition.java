package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Place and size of the focus frame, in pixels.
 */
public class FocusPosition extends DataObject {
    public int left;
    public int top;
    public int width;
    public int height;
    /** Move the frame at once instead of animating it. */
    public boolean noAnimation = false;

    public FocusPosition(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
