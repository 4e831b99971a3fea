package ag.a24h._leanback.activities.fragments.tools;

import android.view.KeyEvent;

/**
 * Lets a held key scroll without closing the page: a "back" (e.g. LEFT on the first column) is accepted
 * only for a fresh press, not for a repeat of a key already held.
 */
public class BackController {
    private boolean repeat = false;

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) repeat = event.getRepeatCount() > 0;
        else if (event.getAction() == KeyEvent.ACTION_UP) repeat = false;
        return false;
    }

    public boolean acceptBack() {
        return !repeat;
    }
}
