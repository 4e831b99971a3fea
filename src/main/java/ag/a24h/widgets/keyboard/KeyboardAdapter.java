/*
 * Feeds an array of KeyView keys into a RecyclerView and builds each cell in code: a FrameLayout
 * holding a centered TextView and an ImageView. Each bind takes height, offset, visibility and
 * text from the key, and the fragment supplies the shift state and locale. Input leaves the
 * adapter only as bus actions through GlobalVar, so the fragment learns of clicks and focus by
 * listening for them.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.common.tools.GlobalVar;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keys of a KeyboardFragment. Each cell holds a text (R.id.name) and an image (R.id.img); a click
 * sends "keyPress" with the position, a long click "longKeyPress", focus "key_focus" with the key id.
 */
public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder> {
    protected final KeyboardFragment fragment;
    public KeyView[] mDataSet = new KeyView[0];

    public KeyboardAdapter(KeyboardFragment fragment) {
        this.fragment = fragment;
        // Ids come from KeyView.id, which a shared counter hands out, so each key object has its
        // own id and RecyclerView can match cells across notifyDataSetChanged.
        setHasStableIds(true);
    }

    public static class KeyViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView img;

        KeyViewHolder(FrameLayout view, TextView name, ImageView img) {
            super(view);
            this.name = name;
            this.img = img;
        }
    }

    public void setData(KeyView[] data) {
        // A null array becomes empty, so the other methods never see null; the full refresh also
        // redraws the text after a shift change.
        mDataSet = data == null ? new KeyView[0] : data;
        notifyDataSetChanged();
    }

    public KeyView[] get() {
        return mDataSet;
    }

    public KeyView get(int position) {
        // An out-of-range position, including -1 from an unbound holder, gives null rather than an
        // exception.
        return position >= 0 && position < mDataSet.length ? mDataSet[position] : null;
    }

    /** Position of the key with this id, or 0. */
    public long getPosition(long id) {
        for (int i = 0; i < mDataSet.length; i++)
            if (mDataSet[i].id == id) return i;
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return mDataSet[position].id;
    }

    @Override
    public int getItemCount() {
        return mDataSet.length;
    }

    @NonNull
    @Override
    public KeyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        TextView name = new TextView(parent.getContext());
        name.setId(R.id.name);
        name.setGravity(Gravity.CENTER);
        // The text takes on the cell's focused or pressed state, so the settings_text colour list
        // follows the cell.
        name.setDuplicateParentStateEnabled(true);
        name.setTextColor(parent.getResources().getColorStateList(R.drawable.settings_text));
        cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = new ImageView(parent.getContext());
        img.setId(R.id.img);
        cell.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cell.setBackgroundResource(R.drawable.settings_menu);
        return new KeyViewHolder(cell, name, img);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyViewHolder holder, int position) {
        KeyView key = mDataSet[position];
        boolean blank = key.type.isBlank();
        // Height and x offset are points, scaled for each key; e.g. NUM_BIG is 80 pt against 50
        // for CHAR. Layout params are replaced on every bind because a recycled cell may have held
        // another key type.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(key.type.heightPT)));
        holder.itemView.setTranslationX(GlobalVar.scaleVal(key.offset));
        holder.itemView.setFocusable(!blank);
        // INVISIBLE, not GONE, keeps the blank cell's space so the other keys stay in their
        // columns.
        holder.itemView.setVisibility(blank ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
        String text = key.showValue();
        boolean image = key.image != 0;
        holder.img.setVisibility(image ? android.view.View.VISIBLE : android.view.View.GONE);
        if (image) holder.img.setImageResource(key.image);
        holder.name.setText(image ? "" : (fragment.getShift() ? text.toUpperCase(fragment.getLocale()) : text));
        // Listeners are set again on every bind. The click sends the position at click time, while
        // the focus listener sends the id of the key bound here.
        holder.itemView.setOnClickListener(v -> GlobalVar.GlobalVars().action("keyPress", holder.getBindingAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            GlobalVar.GlobalVars().action("longKeyPress", holder.getBindingAdapterPosition());
            return true;
        });
        holder.itemView.setOnFocusChangeListener((v, focus) -> {
            if (focus) GlobalVar.GlobalVars().action("key_focus", key.id);
        });
    }
}
