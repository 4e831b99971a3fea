/*
 * Small replacement for androidx.tvprovider (not served): writes a channel logo through the
 * platform's TvContract logo URI.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the logo as PNG; any runtime failure gives false, unlike androidx, where SecurityException
 * propagates.
 */
public final class ChannelLogoUtils {
    private ChannelLogoUtils() {
    }

    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null) return false;
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | RuntimeException e) {
            Log.i("ChannelLogoUtils", "storeChannelLogo", e);
            return false;
        }
    }
}
