package ag.a24h._leanback.activities.home;

import android.view.View;

/**
 * A page of the home stack (StackManager).
 */
public interface StackItem {
    /** Active pages take keys and focus; a page under a new one is made inactive. */
    void setActive(boolean active);

    void restoreFocus();

    View getMainView();

    /** Called before the page is shown again after the one above it is removed. */
    void prepareRestore();
}
