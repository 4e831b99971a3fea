/*
 * Presents the row-set cards of a dialog, each with a title, a plain icon and a focused icon. When
 * a card gains focus, its views switch to the focused background, icon, text colour and typeface.
 * The card's string id, kept in the root view's tag, is passed to
 * `RowSetsIconPresenter.setSelectID`, which is how focus here drives the selection shown in the
 * icon row. A separate `bg_select` marker shows the card whose numeric id equals the current row
 * set id. Images use this class's own client but `RowSetsIconPresenter`'s cache.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h._leanback.presenters.cards.BasePresenter;
import ag.a24h.api.RowSets;
import ag.system.CalligraphyManger;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class RowSetsPresenter extends BasePresenter {
    private static final String TAG = RowSetsPresenter.class.getName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets,
                parent, false);

        return new BaseViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    /**
     * Called from the focus listener and once per bind. Only gaining focus changes the shared
     * selection; losing focus leaves it, so the last focused card stays selected. The id is read
     * from the root view's tag, which `onBindViewHolder` sets before installing the listener.
     */
    private void focus(boolean focus, final View view) {
        FrameLayout b = view.findViewById(R.id.bg_full);
        b.setVisibility(focus ? View.VISIBLE : View.GONE);
        ImageView ic2 = view.findViewById(R.id.icon_select);
        ic2.setVisibility(focus ? View.VISIBLE : View.GONE);
        ImageView ico = view.findViewById(R.id.icon);
        ico.setVisibility(focus ? View.GONE : View.VISIBLE);
        TextView textView = view.findViewById(R.id.name);
        textView.setTextColor(view.getContext().getResources().getColor(focus ? R.color.background_base : R.color.dialog_title_color));
        textView.setTypeface( focus? CalligraphyManger.getFaceFocus() :  CalligraphyManger.getFace()) ;
        if (focus) {
            RowSetsIconPresenter.setSelectID((String) view.getTag());
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        RowSets cards = (RowSets) item;
        final View view = viewHolder.view;
        // The tag on the root view holds the row set's string id for `focus()`. The image views
        // carry their own cache-key tags set in `imageLoad`.
        view.setTag(cards.getStringId());
        // Rebinding replaces the listener, so a recycled view always reports the card it currently
        // shows.
        view.setOnFocusChangeListener((v, focus) -> focus(focus, view));

        ImageView ico = view.findViewById(R.id.icon);
        imageLoad(ico, cards.getStringId(), cards.getImage());
        imageLoad(view.findViewById(R.id.icon_select), cards.getStringId() + "select", cards.getImageSelect());
        TextView textView = view.findViewById(R.id.name);
        if (viewHolder instanceof BaseViewHolder) {
            ((BaseViewHolder) viewHolder).setContentDescription(cards.title);
        }
        textView.setText(cards.title);
        // Applies the current focus state right away, so a recycled view does not keep the
        // previous card's styling. If the view is focused at bind time, this also updates the
        // shared selection.
        focus(viewHolder.view.isFocused(), viewHolder.view);
        FrameLayout select = view.findViewById(R.id.bg_select);
        // This marker compares the numeric id with the current row set and does not depend on
        // focus. The icon row instead compares string ids against `selectID`.
        long id = RowSets.getCurrentRowSetID();
        select.setVisibility(cards.getId() == id ? View.VISIBLE : View.GONE);

    }

    /**
     * Separate from `RowSetsIconPresenter.client`; only the bitmap cache is shared.
     */
    @SuppressLint("StaticFieldLeak")
    public static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Uses RowSetsIconPresenter's cache with the same keys (id and id + "select"), so a bitmap
     * downloaded by either presenter is reused. Failures are ignored, leaving the view empty.
     */
    protected void imageLoad(final ImageView mImageView, final String key, final String sImg) {
        // The plain view tag records the requested key, so a response for an earlier item is not
        // shown on a view that has since been rebound.
        mImageView.setTag(key);
        Bitmap bitmap = RowSetsIconPresenter.cacheImage.get(key);

        if (bitmap == null) {
            if (sImg != null && !sImg.isEmpty()) {
                mImageView.setImageBitmap(null);
                client.get(mImageView.getContext(), sImg, null, "image/png", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "key: " + key+ " url: " + sImg);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                        RowSetsIconPresenter.cacheImage.put(key, bitmap);
                        if (key.equals(mImageView.getTag())) {
                            mImageView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            } else {
                mImageView.setImageBitmap(null);
            }
        } else {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
