/*
 * Builds a horizontal RecyclerView from an array of data objects passed to setData. Profiles
 * entries become focusable tiles with an image and a name; any other entry becomes a thin spacer.
 * Tiles report focus, click and long click through action(). setSelectedPosition scrolls to a tile
 * and focuses it once the tile is laid out. The adapter's array is shared state that setData
 * replaces as a whole, and focus calls do nothing until the view has been created.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The row of profile tiles on the profile screen. Focus sends "profiles_focus", a click
 * "profiles_select" and a long click "profile_long_click", each with the profile as "obj".
 */
public class ProfilesListFragment extends Base24hFragment {
    protected RecyclerView list;
    protected final Adapter adapter = new Adapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // Clipping is off, so the 40-point left padding acts as a starting offset and tiles scroll
        // through it instead of being cut off at the edge.
        list.setClipToPadding(false);
        list.setPadding(GlobalVar.scaleVal(40), 0, 0, 0);
        mMainView = list;
        init();
        return list;
    }

    public void setData(DataObject[] data) {
        // Null becomes an empty array, so getItemCount and the binds never see null. The full
        // refresh rebinds every tile and reattaches its listeners.
        adapter.data = data == null ? new DataObject[0] : data;
        adapter.notifyDataSetChanged();
    }

    public DataObject[] getData() {
        return adapter.data;
    }

    /**
     * Scrolling comes first so the target gets laid out. The focus request is posted because the
     * holder exists only after the next layout pass; if no holder is found then, nothing gains
     * focus.
     */
    public void setSelectedPosition(int position) {
        if (list == null) return;
        list.scrollToPosition(position);
        list.post(() -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            if (h != null) h.itemView.requestFocus();
        });
    }

    public boolean focus() {
        // Returns true even when the list is not built yet or position 0 holds no tile.
        setSelectedPosition(0);
        return true;
    }

    protected class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        DataObject[] data = new DataObject[0];

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a profile tile and 1 is a spacer; onCreateViewHolder depends on this
            // numbering.
            return data[position] instanceof Profiles ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return data.length;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Spacers are a bare View whose size is set on each bind, because a WidthEmpty can
            // carry its own width.
            if (viewType == 1)
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            LinearLayout tile = new LinearLayout(parent.getContext());
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setFocusable(true);
            tile.setPadding(GlobalVar.scaleVal(16), GlobalVar.scaleVal(16), GlobalVar.scaleVal(16), GlobalVar.scaleVal(16));
            CircleImageView image = new CircleImageView(parent.getContext());
            image.setId(ag.a24h.R.id.image);
            tile.addView(image, new LinearLayout.LayoutParams(GlobalVar.scaleVal(120), GlobalVar.scaleVal(120)));
            TextView name = new TextView(parent.getContext());
            name.setId(ag.a24h.R.id.name);
            name.setTextColor(Color.WHITE);
            name.setGravity(Gravity.CENTER);
            tile.addView(name);
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DataObject item = data[position];
            if (!(item instanceof Profiles)) {
                // The spacer width comes from WidthEmpty, or 1 px for any other entry, and is used
                // as pixels: a width of 30 gives a 30 px spacer. A negative width becomes
                // scaleVal(1). The height is always 1 px.
                int w = item instanceof WidthEmpty ? ((WidthEmpty) item).width : 1;
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(w < 0 ? GlobalVar.scaleVal(1) : w, 1));
                return;
            }
            Profiles profile = (Profiles) item;
            View tile = holder.itemView;
            ((TextView) tile.findViewById(ag.a24h.R.id.name)).setText(profile.name);
            ImageView image = tile.findViewById(ag.a24h.R.id.image);
            // The add icon is set first, so a tile with no icon, or whose load fails or is still
            // running, shows a picture and never a stale image from an earlier bind.
            image.setImageResource(ag.a24h.R.drawable.v3_add);
            if (profile.icon != null && !profile.icon.isEmpty()) {
                try {
                    ImageShow.load(profile.icon).into(image);
                } catch (RuntimeException | NoClassDefFoundError e) {
                    // the placeholder stays
                }
            }
            // Tiles rest at 70% opacity and turn fully opaque on focus. The listeners are replaced
            // on every bind, so they always refer to the profile currently bound.
            tile.setAlpha(0.7f);
            tile.setOnFocusChangeListener((v, focus) -> {
                v.setAlpha(focus ? 1f : 0.7f);
                if (focus) action("profiles_focus", profile.getId(), profile);
            });
            tile.setOnClickListener(v -> action("profiles_select", profile.getId(), profile));
            tile.setOnLongClickListener(v -> {
                action("profile_long_click", profile.getId(), profile);
                return true;
            });
        }
    }
}
