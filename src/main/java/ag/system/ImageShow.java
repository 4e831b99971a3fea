package ag.system;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Image loading (Picasso) with the app's own Picasso instance, so no provider start-up is needed.
 */
public class ImageShow {
    private static Picasso picasso;

    /** A load callback that also gets the error drawable. */
    public interface ISCallback extends Callback {
        void onError(Exception e, Drawable errorDrawable);

        @Override
        default void onError(Exception e) {
            onError(e, null);
        }
    }

    public static synchronized Picasso picasso() {
        if (picasso == null) {
            Context context = GlobalVar.GlobalVars().app() != null ? GlobalVar.GlobalVars().app() : WinTools.getContext();
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }

    /** A request for the url; a null or empty url gives a request that shows nothing. */
    public static RequestCreator load(String url) {
        if (url == null || url.trim().isEmpty()) return picasso().load((String) null);
        return picasso().load(url);
    }
}
