/*
 * Turns layout attributes into a presenter for the grid fragments and supplies the fallback cards.
 * fromAttrs reads the GridInjector styleable: it may overwrite columns[0] and creates the class
 * named by vg_presenter through its no-argument constructor. Both fallback presenters read item
 * data by reflection: field returns the first non-null public field among the given names, and
 * title falls back to toString. ImagePresenter loads a picture with Glide and TextPresenter shows
 * the title.
 */
package ag.a24h.widgets;

import ag.a24h.R;
import ag.a24h.databinding.PresenterAvatarBinding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;

/**
 * Presenter choice for the grid fragments: the class named by the layout attribute vg_presenter,
 * or a default card: text (title / name) for lists, a round picture for HorizontalGrid.
 */
final class GridPresenters {
    private static final String TAG = GridPresenters.class.getSimpleName();

    private GridPresenters() {
    }

    /** Reads vg_presenter / vg_columns; returns the presenter (Presenter or PresenterSelector) or null. */
    static Object fromAttrs(Context context, AttributeSet attrs, int[] columns) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridInjector);
        try {
            // columns is a one-element in/out array. Its current value stays as the default when
            // the attribute is absent, and a null array skips the attribute.
            if (columns != null && a.hasValue(R.styleable.GridInjector_vg_columns))
                columns[0] = a.getInt(R.styleable.GridInjector_vg_columns, columns[0]);
            String name = a.getString(R.styleable.GridInjector_vg_presenter);
            if (name == null || name.isEmpty()) return null;
            // Any lookup, constructor or instantiation error is logged and yields null, so the
            // caller uses its default card.
            Object p = Class.forName(name).getDeclaredConstructor().newInstance();
            // An object that is neither a Presenter nor a PresenterSelector is dropped the same
            // way.
            return (p instanceof Presenter || p instanceof PresenterSelector) ? p : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.i(TAG, "presenter", e);
            return null;
        } finally {
            // Recycled on every path, including the early returns.
            a.recycle();
        }
    }

    /** The first non-null public field of the given names, as text. */
    static String field(Object item, String... names) {
        if (item == null) return null;
        for (String f : names) {
            try {
                // getField sees only public fields, inherited ones included; a missing name throws
                // and the next name is tried.
                Field field = item.getClass().getField(f);
                Object v = field.get(item);
                // A null value also moves on; e.g. with title null and name "News" the result is
                // "News".
                if (v != null) return v.toString();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    static String title(Object item) {
        String t = field(item, "title", "name", "value");
        // A null item gives an empty string, not the text "null".
        return t != null ? t : item == null ? "" : item.toString();
    }

    /** Round picture card (layout presenter_avatar) of the item's src / image / url. */
    static class ImagePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            PresenterAvatarBinding b = PresenterAvatarBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            View root = b.getRoot();
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            // The highlight background stays hidden until the card gains focus.
            b.bg.setAlpha(0f);
            root.setOnFocusChangeListener((v, has) -> b.bg.setAlpha(has ? 1f : 0f));
            ViewHolder holder = new ViewHolder(root);
            // The binding is kept in the view tag so onBindViewHolder reaches image without
            // another lookup.
            root.setTag(b);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            PresenterAvatarBinding b = (PresenterAvatarBinding) viewHolder.view.getTag();
            String url = field(item, "src", "image", "url");
            viewHolder.view.setContentDescription(title(item));
            // Clearing on an empty url keeps a recycled card from showing the previous item's
            // picture.
            if (url != null && !url.isEmpty())
                Glide.with(viewHolder.view.getContext()).load(url).dontAnimate().into(b.image);
            else
                Glide.with(viewHolder.view.getContext()).clear(b.image);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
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
            // 12dp in pixels; e.g. density 2 gives 24 px at the sides and 12 px at the top and
            // bottom.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            // Focused rows get a translucent white background; others are transparent.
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
