/*
 * Shows a row of row-set icons and highlights the one whose string id equals the shared static
 * `selectID`. That selection is resolved lazily from `RowSets.getCurrentRowSet()` while it is
 * empty, and it is replaced through `setSelectID`, which `RowSetsPresenter` calls when one of its
 * cards gains focus. Icon bitmaps come from one static async HTTP client and are kept in a static
 * map keyed by id (plain icon) or id + "select" (highlighted icon). `RowSetsPresenter` reads and
 * fills the same map, so a download by either presenter serves both.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.common.tools.GlobalVar;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class RowSetsIconPresenter extends Presenter {
    private static final String TAG = RowSetsIconPresenter.class.getSimpleName();

    /**
     * Shared by every instance. Empty means not yet resolved. onBindViewHolder fills it with
     * the current row set's id only while it is empty.
     */
    protected static String selectID = "";

    /**
     * Resolves the selection on the first view creation if it is still empty. If no current row
     * set exists yet, `selectID` stays empty and `onBindViewHolder` tries again.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets_icon,
                parent, false);
        if (selectID.isEmpty()) {
            RowSets sets = RowSets.getCurrentRowSet();
            if (sets != null) {
                selectID = sets.getStringId();
                Log.i(TAG, "selectID: " + selectID);
            }
        }
        return new ViewHolder(view);
    }

    /**
     * Replaces the shared selection and then raises the global "update_icon_menu" action with 1L.
     * Views already bound only show the change when they are bound again, since the comparison
     * happens in `onBindViewHolder`.
     */
    public static void setSelectID(String id) {
        selectID = id;
        GlobalVar.GlobalVars().action("update_icon_menu", 1L);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The item must be a `RowSetsIcon`; any other type throws `ClassCastException` here.
        RowSets.RowSetsIcon sets = (RowSets.RowSetsIcon) item;
        final View view = viewHolder.view;
        // Icons cannot take focus in either touch or non-touch mode, so this row only displays the
        // selection.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        ImageView ico = view.findViewById(R.id.icon);
        ImageView icoSelect = view.findViewById(R.id.icon_select);
        RowSets rsCh = RowSets.getCurrentRowSet();
        if (rsCh != null && selectID.isEmpty()) {
            selectID = rsCh.getStringId();
        }
        // Example: with `selectID` "5", the item with id "5" shows the bg frame and its select
        // icon and hides the plain icon. Every other item shows only its plain icon.
        boolean select = sets.getStringId().equals(selectID);
        FrameLayout st = view.findViewById(R.id.bg);
        st.setVisibility(select ? View.VISIBLE : View.GONE);
        ico.setVisibility(select ? View.GONE : View.VISIBLE);
        icoSelect.setVisibility(!select ? View.GONE : View.VISIBLE);
        // Both variants are loaded whatever the state, under distinct cache keys, so a later
        // change of selection finds both bitmaps cached.
        imageLoad(ico, sets.getStringId(), sets.getImage());
        imageLoad(icoSelect, sets.getStringId() + "select", sets.getImageSelect());
        FrameLayout select1 = view.findViewById(R.id.select);
        Log.i(TAG, ">>" + "RowSetsIconPresenter: " + selectID + " state:" + select);

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    /**
     * One client shared by all instances of this presenter.
     */
    @SuppressLint("StaticFieldLeak")
    public static final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Unbounded and never cleared; entries live as long as the class.
     */
    public final static HashMap<String, Bitmap> cacheImage = new HashMap<>();


    protected void imageLoad(final ImageView mImageView, final String key, final String sImg) {
            // The key is stored under the `R.id.icon` tag so the response callback can tell
            // whether this view has since been rebound to another item.
            mImageView.setTag(R.id.icon, key);
            Bitmap bitmap = cacheImage.get(key);
            // On a cache miss the view is cleared and the image is fetched asynchronously, then
            // set only on success and only if the view still shows the same key.
            if (bitmap == null) {
                if(sImg != null && !sImg.isEmpty()) {
                   mImageView.setImageBitmap(null);
                   client.get(mImageView.getContext(), sImg, null,  "image/png", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // If the bytes do not decode, `decodeByteArray` returns null; that
                            // null is stored, and it reads back as a cache miss on the next bind.
                            Bitmap bitmap2 = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                            cacheImage.put(key, bitmap2);
                            if (key.equals(mImageView.getTag(R.id.icon))) {
                                mImageView.setImageBitmap(bitmap2);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.i(TAG, "fail load key: " + key + " url: " + sImg + " statusCode: " + statusCode);
                        }
                    });

                } else {
                    // With no URL the view is cleared and nothing is cached, so every bind takes
                    // this branch again.
                    Log.i(TAG, "empty image");
                    mImageView.setImageBitmap(null);
                }
            } else {
                mImageView.setImageBitmap(bitmap);

            }
    }
}
