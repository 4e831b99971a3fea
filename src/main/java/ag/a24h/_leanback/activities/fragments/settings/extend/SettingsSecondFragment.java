package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.counters.Metrics;

import android.view.KeyEvent;

import androidx.leanback.widget.Presenter;

/**
 * A settings page with a menu list on the left (verticalGrid) and a value panel on the right.
 * isFocus is true while the menu has the focus; Right moves into the panel, Left comes back.
 */
public class SettingsSecondFragment extends Base24hFragment {

    protected VerticalGrid verticalGrid;
    protected SettingsTypeMenu settingsTypeMenuCurrent;
    protected Presenter.ViewHolder currentViewHolder;
    protected boolean isFocus = true;

    /** The page's restore action (e.g. restoring store purchases). */
    public void restore() {
    }

    /** Moves the focus from the menu to the value panel of the current row. */
    protected boolean right() {
        if (settingsTypeMenuCurrent == null) return true;
        isFocus = false;
        action("focus_value", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && isFocus) return right();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !isFocus) {
                action("return_top", settingsTypeMenuCurrent == null ? 0 : settingsTypeMenuCurrent.getId());
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void focusPosition(int index, int point) {
        if (verticalGrid == null) return;
        verticalGrid.setSelectedPosition(index);
        if (verticalGrid.getVerticalGridView() != null) verticalGrid.getVerticalGridView().requestFocus();
    }

    protected void focus(boolean focus) {
        isFocus = focus;
    }

    protected void metricsFocusCurrent() {
        if (settingsTypeMenuCurrent != null)
            Metrics.event("focus_" + settingsTypeMenuCurrent.key, settingsTypeMenuCurrent.getId());
    }
}
