/*
 * Shows an array of ratings in a RecyclerView, each as a card with a formatted value, a label and
 * a background color taken from the rating's hex color. The layout is picked by device type when a
 * holder is created. Binding fills the texts and color, falling back to the card color captured at
 * creation. set() swaps the whole array and refreshes every row, and stable ids come from each
 * rating's own id.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ItemHolder> {

    private static final String TAG = RatingAdapter.class.getSimpleName();
    public  Content.Rating[] mDataSet;

    public static class ItemHolder extends RecyclerView.ViewHolder {

        protected Content.Rating data;
        /**
         * Captured once from the freshly inflated layout, so a recycled holder that a previous
         * rating recolored can be reset when a new rating's color cannot be parsed.
         */
        private final ColorStateList defaultBg;

        ItemHolder(View view) {
            super(view);
            defaultBg = ((CardView) view.findViewById(R.id.bg)).getCardBackgroundColor();
        }
    }

    public RatingAdapter(Content.Rating[] dataSet) {
        mDataSet = dataSet;
        // Stable ids rely on getItemId returning a fixed, unique id per rating, so rating ids are
        // expected not to repeat within one array.
        setHasStableIds(true);
    }

    public void set(Content.Rating[] dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // With no array or an out-of-range position it defers to the base adapter, which returns
        // RecyclerView.NO_ID.
        if (mDataSet == null || position >= mDataSet.length)
            return super.getItemId(position);
        return mDataSet[position].getId();
    }

    public Content.Rating[] getItems() {
        return mDataSet;
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so onBindViewHolder is never asked to index into it.
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        if (DeviceType.isMobile()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_rating_vertical, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_rating, parent, false);
        }
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        holder.data = mDataSet[position];

        TextView value = holder.itemView.findViewById(R.id.value);
        value.setText( GlobalVar.rating(holder.data.rating) );


        TextView tag = holder.itemView.findViewById(R.id.label);
        tag.setText( holder.data.name );

        Log.i(TAG, "name: "+ holder.data.name);
        CardView card = holder.itemView.findViewById(R.id.bg);
        try {
            // The color is stored without a leading '#'. A null or malformed value makes
            // parseColor throw, and the card then falls back to the layout's own background.
            card.setCardBackgroundColor(Color.parseColor("#" + holder.data.color));
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException", e);
            // Uses the layout's original card color.
            card.setCardBackgroundColor(holder.defaultBg);
        }
    }
}
