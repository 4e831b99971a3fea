package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * A Glide bitmap target that is not a view: the caller puts the bitmap where it wants (e.g. as a background).
 */
public abstract class Background extends CustomTarget<Bitmap> {
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
