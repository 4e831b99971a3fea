/*
 * Builds and binds the card used for every row item. size() picks a tile size in unscaled points
 * from the item's class (for a "more" tile, from its row's template), and title() and image() pick
 * the text and picture URL. onBindViewHolder applies these to the card_image and card_title views.
 * A HeightEmpty item becomes an invisible, unfocusable spacer 1 pixel wide and its own height
 * tall. Unbinding drops the picture so that a recycled card starts blank.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.MoreButton;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ImageShow;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The tile of every row item: a picture and a title, sized by the kind of item (channel logo, vertical or
 * horizontal poster, promotion banner, person photo, "more" tile, empty spacer).
 */
public class CardPresenter extends BasePresenter {
    private static final String TAG = CardPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_card, parent, false);
        // Focus marks the card selected, so selector-based backgrounds and text follow the focus.
        view.setOnFocusChangeListener((v, focus) -> v.setSelected(focus));
        return new BaseViewHolder(view);
    }

    /** Tile size in scaled points {width, height} for an item: fixed, as a TV row card (7 or 5 fit a line). */
    public static int[] size(DataObject item) {
        if (item instanceof ChannelList || item instanceof CategoryList) return new int[]{112, 64};
        if (item instanceof RowSetsDetail.Row.ContentVertical) return new int[]{104, 156};
        if (item instanceof Promotion) return new int[]{320, 136};
        if (item instanceof People) return new int[]{96, 96};
        if (item instanceof MoreButton) {
            // A "more" tile takes the size of the row it ends, so it lines up with that row's
            // cards. With no row the template is "" and the default size applies.
            String template = ((MoreButton) item).row == null ? "" : ((MoreButton) item).row.template;
            if ("content-v".equals(template)) return new int[]{104, 156};
            if ("channel".equals(template)) return new int[]{112, 64};
        }
        // Any other item, including History and plain Content, gets the 16:9 size of 160 x 90.
        return new int[]{160, 90};
    }

    public static String title(DataObject item) {
        if (item instanceof ChannelList) return ((ChannelList) item).name;
        if (item instanceof CategoryList) return ((CategoryList) item).name;
        if (item instanceof Content) return ((Content) item).name;
        if (item instanceof Promotion) return ((Promotion) item).title;
        if (item instanceof People) return ((People) item).name;
        if (item instanceof History) {
            History h = (History) item;
            // Uses the episode name when there is one, otherwise the content's name, otherwise "".
            if (h.contentEpisode != null && h.contentEpisode.name != null) return h.contentEpisode.name;
            return h.content == null ? "" : h.content.name;
        }
        if (item instanceof MoreButton) return WinTools.getString(R.string.row_more);
        return "";
    }

    /** Picture URL for a tile of w x h scaled points (content covers scale the size themselves). */
    public static String image(DataObject item, int w, int h) {
        // Channel logos are asked for at the scaled pixel size, while covers get the unscaled
        // points and scale them themselves.
        if (item instanceof ChannelList) return ((ChannelList) item).getLogo(GlobalVar.scaleVal(w), GlobalVar.scaleVal(h));
        // A ContentVertical item is cast to Content, so it also matches the next check. Testing it
        // first picks the 2x3 cover over the 16x9 one.
        if (item instanceof RowSetsDetail.Row.ContentVertical) return ((Content) item).getCover2x3(w, h);
        if (item instanceof Content) return ((Content) item).getCover16x9(w, h);
        if (item instanceof Promotion) return ((Promotion) item).image;
        if (item instanceof People) return ((People) item).getImage();
        if (item instanceof History && ((History) item).content != null) return ((History) item).content.getCover16x9(w, h);
        return "";
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        // ItemsRow.setData wraps items in DataView, whose object is the real item. Any other item
        // must itself be a DataObject, or the cast fails.
        DataObject object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : (DataObject) item;
        View view = viewHolder.view;
        ImageView image = view.findViewById(R.id.card_image);
        TextView title = view.findViewById(R.id.card_title);
        boolean spacer = object instanceof HeightEmpty;
        int[] size = size(object);
        // Points become pixels here. The default 160 x 90 tile is scaled by GlobalVar.scaleVal on
        // each side.
        int w = GlobalVar.scaleVal(size[0]), h = GlobalVar.scaleVal(size[1]);
        ViewGroup.LayoutParams root = view.getLayoutParams();
        if (root == null) root = new ViewGroup.LayoutParams(0, 0);
        // the tile keeps its own size whatever the picture's size is
        root.width = spacer ? 1 : w + view.getPaddingLeft() + view.getPaddingRight();
        // A spacer stays at least 1 pixel tall, even when its height is 0 or negative.
        root.height = spacer ? Math.max(1, ((HeightEmpty) object).height) : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(root);
        view.setFocusable(!spacer);
        view.setVisibility(spacer ? View.INVISIBLE : View.VISIBLE);
        // Spacers have no picture or title to bind.
        if (spacer) return;
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = w;
        params.height = h;
        image.setLayoutParams(params);
        String text = title(object);
        title.setText(text);
        if (viewHolder instanceof BaseViewHolder) ((BaseViewHolder) viewHolder).setContentDescription(text);
        // Clears the old picture first, so a recycled card does not show the previous item while
        // the new image loads.
        image.setImageDrawable(null);
        // Gets the unscaled size, because image() scales only for channel logos.
        String url = image(object, size[0], size[1]);
        if (url != null && !url.isEmpty()) {
            try {
                ImageShow.load(url).into(image);
            } catch (RuntimeException | NoClassDefFoundError e) {
                Log.i(TAG, "image: " + url, e);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageView image = viewHolder.view.findViewById(R.id.card_image);
        if (image != null) image.setImageDrawable(null);
    }
}
