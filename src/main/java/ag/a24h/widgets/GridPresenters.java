package ag.a24h.widgets;

import ag.a24h.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.lang.reflect.Field;

/**
 * Presenter choice for the grid fragments: the class named by the layout attribute vg_presenter,
 * or a plain text card showing the item's title / name.
 */
final class GridPresenters {
    private static final String TAG = GridPresenters.class.getSimpleName();

    private GridPresenters() {
    }

    /** Reads vg_presenter / vg_columns; returns the presenter (Presenter or PresenterSelector) or null. */
    static Object fromAttrs(Context context, AttributeSet attrs, int[] columns) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridInjector);
        try {
            if (columns != null && a.hasValue(R.styleable.GridInjector_vg_columns))
                columns[0] = a.getInt(R.styleable.GridInjector_vg_columns, columns[0]);
            String name = a.getString(R.styleable.GridInjector_vg_presenter);
            if (name == null || name.isEmpty()) return null;
            Object p = Class.forName(name).getDeclaredConstructor().newInstance();
            return (p instanceof Presenter || p instanceof PresenterSelector) ? p : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.i(TAG, "presenter", e);
            return null;
        } finally {
            a.recycle();
        }
    }

    static String title(Object item) {
        if (item == null) return "";
        for (String f : new String[]{"title", "name", "value"}) {
            try {
                Field field = item.getClass().getField(f);
                Object v = field.get(item);
                if (v != null) return v.toString();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return item.toString();
    }

    /** Focusable text card. */
    static class TextPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            view.setOnFocusChangeListener((v, has) -> v.setBackgroundColor(has ? 0x55FFFFFF : Color.TRANSPARENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText(title(item));
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
