/*
 * A Button that is focusable in both touch and key modes; the shorter constructors chain down with
 * the platform button style, so all three set focus the same way.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's focusable TV button (speed test and settings value screens).
 */
public class H24tvButton extends Button {
    public H24tvButton(Context context) {
        this(context, null);
    }

    public H24tvButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
