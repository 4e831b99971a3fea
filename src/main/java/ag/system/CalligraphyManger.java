/*
 * Loads the app's two typefaces from assets lazily and caches each in a static field. Each getter
 * loads its face once and falls back to a system default face when loading fails.
 */
package ag.system;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * The app's typefaces (assets/fonts): the regular face for text and the medium one for focused items.
 */
public class CalligraphyManger {
    public static final String FONT_REGULAR = "fonts/Roboto-Regular.ttf";
    public static final String FONT_FOCUS = "fonts/Roboto-Medium.ttf";
    private static Typeface face, faceFocus;

    public static Typeface getFace() {
        if (face == null) face = load(FONT_REGULAR, Typeface.NORMAL);
        return face;
    }

    public static Typeface getFaceFocus() {
        if (faceFocus == null) faceFocus = load(FONT_FOCUS, Typeface.BOLD);
        return faceFocus;
    }

    private static Typeface load(String path, int style) {
        // Prefers the application object and falls back to WinTools.getContext().
        Context context = GlobalVar.GlobalVars().app() != null ? GlobalVar.GlobalVars().app() : WinTools.getContext();
        try {
            if (context != null) return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            Log.i("CalligraphyManger", "font " + path, e);
        }
        // Reached when no context exists or the asset cannot be read. The fallback is cached like
        // a loaded face, so the asset is not tried again on later calls.
        return Typeface.defaultFromStyle(style);
    }
}
