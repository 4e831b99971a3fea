/*
 * Drives one non-focusable view used as a movable highlight: the constructor sets its background
 * and hides it, and pages then show, place and size it. Position is set through translation,
 * either animated over DURATION or at once, and size through the view's layout params. Every
 * method does nothing when there is no frame.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.R;
import ag.a24h.api.models.system.FocusPosition;

import android.view.View;
import android.view.ViewGroup;

/**
 * The shared focus frame of the main screen (R.id.focus_main): pages place, size and show it.
 */
public class FocusManage {
    /**
     * Milliseconds used for the fade-in and for animated moves.
     */
    private static final long DURATION = 150L;
    private final View frame;

    public FocusManage(View frame) {
        this.frame = frame;
        if (frame != null) {
            frame.setFocusable(false);
            frame.setBackgroundResource(R.drawable.focus_frame);
            frame.setVisibility(View.INVISIBLE);
        }
    }

    /** Shows or hides the frame; event 0 hides it at once. */
    public void show(boolean show, long event) {
        if (frame == null) return;
        // A running fade or move is stopped first so it cannot undo this show or hide.
        frame.animate().cancel();
        if (show) {
            frame.setVisibility(View.VISIBLE);
            frame.bringToFront();
            // Fades from the current alpha to fully opaque; after a hide the alpha is 0, so it
            // fades from 0 to 1.
            frame.animate().alpha(1f).setDuration(DURATION).start();
        } else {
            // Hiding takes effect at once, with no fade.
            frame.setAlpha(0f);
            frame.setVisibility(View.INVISIBLE);
        }
    }

    public void topMove(int top) {
        if (frame != null) frame.animate().translationY(top).setDuration(DURATION).start();
    }

    public void top(int top) {
        if (frame != null) frame.setTranslationY(top);
    }

    public void left(int left) {
        if (frame != null) frame.setTranslationX(left);
    }

    public void width(int width) {
        size(width, -1);
    }

    public void height(int height) {
        size(-1, height);
    }

    /**
     * A negative value keeps that dimension: width(300) calls size(300, -1) and changes only the
     * width.
     */
    protected void size(int width, int height) {
        if (frame == null) return;
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // A frame that has no layout params yet is not resized.
        if (params == null) return;
        if (width >= 0) params.width = width;
        if (height >= 0) params.height = height;
        frame.setLayoutParams(params);
    }

    /** Moves (animated) and sizes the frame. */
    public void positionMove(FocusPosition position) {
        if (frame == null || position == null) return;
        size(position.width, position.height);
        frame.animate().translationX(position.left).translationY(position.top).setDuration(DURATION).start();
    }

    /** Places and sizes the frame at once. */
    public void focusPosition(FocusPosition position) {
        if (frame == null || position == null) return;
        // Stops any running move so it cannot carry the frame away from the place set below.
        frame.animate().cancel();
        size(position.width, position.height);
        frame.setTranslationX(position.left);
        frame.setTranslationY(position.top);
    }

    /** Grid cells: at once when the position asks for no animation, animated otherwise. */
    public void positionGrid(FocusPosition position) {
        if (position == null) return;
        // Chooses between the immediate and the animated placement from the position's noAnimation
        // flag.
        if (position.noAnimation) focusPosition(position);
        else positionMove(position);
    }
}
