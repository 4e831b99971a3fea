/*
 * Shows an array of genres as a row of plain text labels, one holder per genre. A null array is
 * treated as empty, so the row simply shows nothing.
 */
package ag.a24h._leanback.activities.system;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ag.a24h.api.models.contents.Content;

/** The genres line of the content info panel: one label per genre. */
public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.Holder> {
    private final Content.ContentGenre[] genres;

    public GenreAdapter(Content.ContentGenre[] genres) {
        this.genres = genres == null ? new Content.ContentGenre[0] : genres;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setTextColor(Color.LTGRAY);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The right padding of 6 density-independent pixels separates neighbouring labels. At
        // density 2.0 this is 12 px, and the int cast drops any fraction.
        int pad = (int) (6 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(0, 0, pad, 0);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String name = genres[position].name;
        // A genre without a name binds an empty string, so a recycled holder never keeps the
        // previous genre's text.
        holder.text.setText(name == null ? "" : name);
    }

    @Override
    public int getItemCount() {
        return genres.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView view) {
            super(view);
            text = view;
        }
    }
}
