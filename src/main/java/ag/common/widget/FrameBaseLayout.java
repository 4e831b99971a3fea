/*
 * A FrameLayout that passes focus requests and key-down events to an optional owner of the same
 * Common interface before its own handling. This lets an owning component take input meant for the
 * layout. Its own view is what getMainView returns.
 */
package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FrameBaseLayout extends FrameLayout implements Common
{
    protected final static String TAG = FrameBaseLayout.class.getSimpleName();

    /**
     * Delegate that gets the first chance at focus and key-down events; while null, focus returns
     * false and keys go straight to the normal dispatch.
     */
    public Common owner = null;

    public FrameBaseLayout(Context context) {
        super(context);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setSelected(boolean isSelected)
    {
        super.setSelected(isSelected);
        if(!isSelected)
            Log.i(TAG, "setSelected: " + this);
    }

    @Override
    public boolean focus(){
        if (owner != null)
            return owner.focus();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN events reach the owner; key-up and other actions go straight to the
        // normal view dispatch.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean result = false;
        if(owner != null)
            result = owner.dispatchKeyEvent(event);

        // Normal dispatch still runs when the owner returns false, so children get a key the owner
        // did not consume.
        return result || super.dispatchKeyEvent(event);
    }

    @Override
    public void call(String name, long id, JObject data) {

    }

    @Override
    public View getMainView() {
        return this;
    }

}
