/*
 * Gives a view a fixed spoken label. set() writes the text as the view's content description and
 * installs a delegate that writes the same text into the node info each time accessibility
 * services build it.
 */
package ag.a24h._leanback.presenters;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Makes a view announce the given text (content description) to accessibility services.
 */
public class AccessibilityDelegate extends View.AccessibilityDelegate {
    private final String text;

    public AccessibilityDelegate(String text) {
        this.text = text;
    }

    public static void set(View view, String text) {
        if (view == null) return;
        view.setContentDescription(text);
        view.setAccessibilityDelegate(new AccessibilityDelegate(text));
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Runs after the default info is filled, so the stored text replaces any description the
        // view derived itself.
        info.setContentDescription(text);
    }
}
