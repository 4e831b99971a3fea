package ag.a24h._leanback.presenters.cards;

import ag.a24h._leanback.presenters.AccessibilityDelegate;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Base of the app's card presenters: view holders carry an accessibility text and know whether they
 * are the first item of their row.
 */
public abstract class BasePresenter extends Presenter {

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (viewHolder instanceof BaseViewHolder) ((BaseViewHolder) viewHolder).setFirs(false);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public static class BaseViewHolder extends ViewHolder {
        protected boolean first = false;

        public BaseViewHolder(View view) {
            super(view);
        }

        public void setContentDescription(String text) {
            AccessibilityDelegate.set(view, text);
        }

        /** Marks the holder as the first item of its row (drawn undimmed). */
        public void setFirs(boolean first) {
            this.first = first;
        }
    }
}
