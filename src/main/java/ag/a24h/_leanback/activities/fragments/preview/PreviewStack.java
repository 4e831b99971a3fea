package ag.a24h._leanback.activities.fragments.preview;

import ag.common.data.DataObject;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the last object pushed while focus runs over a list and hands it to the callback once focus
 * has rested on it for a moment, so a preview is built only for the item the user stops on.
 */
public class PreviewStack {
    public interface CollBack {
        void onSelect(DataObject object, long id);
    }

    public static final long DELAY = 300L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CollBack collBack;
    private DataObject current;
    private final Runnable fire = () -> {
        if (collBack != null && current != null) collBack.onSelect(current, current.getId());
    };

    public void setCollBack(CollBack collBack) {
        this.collBack = collBack;
    }

    public void push(DataObject object) {
        current = object;
        handler.removeCallbacks(fire);
        if (object != null) handler.postDelayed(fire, DELAY);
    }

    public void clear() {
        handler.removeCallbacks(fire);
        current = null;
    }
}
