/*
 * Rotates its image one full turn every 2.6 seconds around its own centre, with no end. The
 * rotation starts once the view is inflated from XML and again each time it is made visible. It is
 * dropped whenever visibility is set to anything else.
 */
package ag.common.widget;

import ag.a24h.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Image view that keeps rotating endlessly while it is visible. Without an image source of its own
 * it shows the loader drawable.
 */
public class LoadingSpinner extends ImageView {
    private static final int IMAGE_RESOURCE_ID = R.drawable.loader_v3;
    /**
     * Milliseconds per full 0 to 360 degree turn.
     */
    private static final int ROTATE_ANIMATION_DURATION = 2600;

    public LoadingSpinner(Context context) {
        super(context, null);
        if (getDrawable() == null) setImageResource(IMAGE_RESOURCE_ID);
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        // The check runs after super, so an image source given in the layout attributes is kept
        // rather than replaced by the loader.
        super(context, attrs);
        if (getDrawable() == null) setImageResource(IMAGE_RESOURCE_ID);
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getDrawable() == null) setImageResource(IMAGE_RESOURCE_ID);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startAnimation();
    }

    private void startAnimation() {
        // Drops any current animation, so each call starts a fresh rotation from 0 degrees.
        clearAnimation();
        final RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ROTATE_ANIMATION_DURATION);
        rotate.setRepeatCount(Animation.INFINITE);
        startAnimation(rotate);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Both INVISIBLE and GONE clear the animation, so a hidden spinner keeps no rotation
        // running.
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            clearAnimation();
        }
    }
}
