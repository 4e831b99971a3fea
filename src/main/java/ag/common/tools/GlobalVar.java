/*
 * Holds the app's shared state and helpers behind one lazily created instance plus static members:
 * display sizes and a layout scale factor, typed access to the default SharedPreferences, key
 * classification, text masking and count-word declension. setActivity is the entry point for
 * display state: it fills the size fields, currentScale and defScale, which scaleVal then reads.
 * Preference access depends on setApp (or setContext) having run first, otherwise reads return
 * defaults and writes are dropped. Alerts and actions are forwarded to the activity returned by
 * WinTools.getActivity(), and declension strings are cached from the current activity's resources
 * until updateLocale rebuilds them.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.system.ApplicationType;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.SentryWrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVar {
    private static final String TAG = "GlobalVar";


    /**
     * Empty until setActivity loads it from ApplicationType; stays empty and is retried on the
     * next setActivity if the resource lookup fails.
     */
    private  static String  applicationType ="";
    public static String getApplicationType(){
        return applicationType;
    }

    /**
     * Screen density times ten, rounded, as measured in setActivity before any override, e.g.
     * density 1.5 gives 15.
     */
    public  static long getCurrentScale(){
        return currentScale;
    }


    /**
     * Real display size in pixels from getPoint, shared statically; 0 until setActivity,
     * updateSize or updateWidthHeightSize runs.
     */
    protected static int widthSize=0, heightSize=0;
    protected DisplayMetrics metrics;
    /**
     * Window size from getMetrics in pixels, which can differ from widthSize/heightSize because it
     * is not the real display size.
     */
    protected int width, height;
    private static GlobalVar self = null;
    private static long currentScale;
    /**
     * Multiplier used by scaleVal; 1.0 until setActivity sets it to 1.0, 1.5 or the real density.
     */
    private static float defScale = 1.0f;
    private a24hApplication app;
    private Context context;
    private SharedPreferences prefs;

    public void setContext(Context cntx) {
        context = cntx;
    }

    /**
     * Returns the single shared instance, creating it on the first call; all preference and
     * display state lives on this object.
     */
    public static GlobalVar GlobalVars() {
        if (self == null) {
            self = new GlobalVar();
        }
        return self;
    }

    /**
     * Upper-cases only the first character; null and strings of length 0 or 1 are returned
     * unchanged.
     */
    public static String showValue(String val) {
        if (val != null && val.length() > 1)
            return val.substring(0, 1).toUpperCase() + val.substring(1);
        else
            return val;
    }

    /**
     * Walks the template text, copying literal characters and replacing each mask_char slot with
     * the next character of mask. Once mask runs out, remaining slots are dropped but literals are
     * still copied, e.g. text "+7 (___) ___", mask "123", '_' gives "+7 (123) ". A null mask
     * yields an empty string.
     */
    public static String maskedText(String text, String mask, char mask_char) {
        StringBuilder iot = new StringBuilder();
        int j = 0;
        if (mask != null)
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == mask_char) {
                    if (mask.length() > j) {
                        mask.charAt(j);
                        iot.append(mask.charAt(j));
                        j++;
                    } else
                        text.charAt(i);
                } else {
                    text.charAt(i);
                    iot.append(text.charAt(i));
                }
            }
        return iot.toString();
    }

    public static String maskedText2(String text, String mask) {
        return maskedText2(text, mask, '0');
    }

    /**
     * Like maskedText but output ends right after the last consumed mask character: a slot with no
     * mask left breaks the loop, and a literal met once mask is used up pushes i past the end.
     * Example: text "00-00", mask "123" gives "12-3"; mask "12" gives "12" without the dash.
     */
    public static String maskedText2(String text, String mask, char mask_char) {
        StringBuilder iot = new StringBuilder();
        int j = 0;
        if (mask != null)
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == mask_char) {
                    if (mask.length() > j) {
                        mask.charAt(j);
                        iot.append(mask.charAt(j));
                        j++;
                    } else {
                        text.charAt(i);
                        break;
                    }
                } else {
                    if (mask.length() > j) {
                        text.charAt(i);
                        iot.append(text.charAt(i));
                    } else
                        i = text.length() + 10;
                }
            }
        return iot.toString();
    }

    public static boolean isBack(KeyEvent event) {
        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE);
    }

    public static boolean isEnter(KeyEvent event) {
        return (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    public a24hApplication app() {
        return app;
    }

    /**
     * Sets app, context and prefs together, so every preference method works afterwards; linkage
     * errors from the preference library are logged and leave the fields partly set.
     */
    public void setApp(a24hApplication a24app) {
        try {
            app = a24app;
            context = a24app;
            prefs = PreferenceManager.getDefaultSharedPreferences(a24app);
        } catch (NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }
    }

    /**
     * Sets only prefs; app stays null, but the non-null prefs is enough for the reads and writes
     * below to proceed.
     */
    public void setApp(Application a24app) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(a24app);
        } catch (NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }
    }

    public static void stat(long index, String what) {
        FirebaseWrapper.stat(index, what);
    }

    /**
     * The key is the current profile's id followed by "_", so each profile keeps its own category,
     * e.g. profile id 5 uses key "5_"; with no profile the key is the empty string.
     */
    public void setCategory(long index) {
        setPrefLong(Profiles.getCurrent() == null ? "" : Profiles.getCurrent().id + "_", index);
    }

    public long getCategory() {
        return getPrefLong(Profiles.getCurrent() == null ? "" : Profiles.getCurrent().id + "_", 0);
    }

    public static int getWidthSize() {
        return widthSize;
    }

    public static int getHeightSize() {
        return heightSize;
    }

    /**
     * Reads the real display size twice through getPoint; with no current activity both become 0.
     */
    public static void updateWidthHeightSize() {
        widthSize = getPoint().x;
        heightSize = getPoint().y;

    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Keeps the previous width and height when there is no current activity.
     */
    public void updateWidthHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        Activity act = WinTools.CurrentActivity();
        if (act != null) {
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
            height = dm.heightPixels;
            width = dm.widthPixels;
        }
        Log.i(TAG, "updateWidthHeight: orientation width:  " + width + " height: " + height);
    }

    /**
     * Returns (0, 0) when there is no current activity; otherwise the real display size, which
     * getRealSize reports without subtracting system decorations.
     */
    public static Point getPoint() {
        Point size = new Point();
        Activity act = WinTools.CurrentActivity();
        if (act != null) {
            act.getWindowManager().getDefaultDisplay().getRealSize(size);
        }
        return size;
    }

    public void setActivity(Activity act) {
        setActivity(act, true);
    }

    /**
     * Measures the activity's display, records its class name as a Sentry breadcrumb and decides
     * defScale. Width, height and currentScale are taken from the real metrics before any
     * override. With allowScale and R.bool.use_scale both true, defScale becomes 1.5 when density
     * is above 1.0 and height above 720 pixels, otherwise 1.0, and the activity's resource metrics
     * are replaced with a 1920x1080 layout; in every other case defScale equals the real density.
     */
    public void setActivity(Activity act, boolean allowScale) {
        if(applicationType.isEmpty()) {
            try {
                applicationType = ApplicationType.getValue();
            } catch (Resources.NotFoundException nf) {
                Log.i(TAG, "NotFoundException", nf);
            }
        }
        SentryWrapper.recordBreadcrumb(act.getClass().getName());

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        widthSize = getPoint().x;
        heightSize = getPoint().y;

        Log.i(TAG, "widthSize: " + widthSize + " heightSize: " + heightSize + " density:" + metrics.density);

        // Example: density 2.0 gives 20, density 1.33 gives 13.
        currentScale = Math.round(metrics.density * 10);

        Log.i(TAG, "metrics.density:" + metrics.density
                + " width:" + width + " height:" + height
                + " scale: " + act.getResources().getBoolean(R.bool.use_scale)
                + " dpi: " + metrics.densityDpi
                + " scaledDensity: " + metrics.scaledDensity);

        float loscale = metrics.density;

        if (allowScale) {
            Log.i(TAG, "use_scale:" + act.getResources().getBoolean(R.bool.use_scale));
            if (act.getResources().getBoolean(R.bool.use_scale)) {
                if ((metrics.density > 1.0f) && (metrics.heightPixels) > 720) {
                    defScale = 1.5f;
                } else {
                    defScale = 1.0f;
                }
                // force a fixed 1920x1080 layout on the activity resources
                Log.i(TAG, "metrics.density:" + metrics.density);
                metrics.density = defScale;
                metrics.scaledDensity = defScale;
                metrics.densityDpi = 120;
                metrics.heightPixels = 1080;
                metrics.widthPixels = 1920;
                metrics.xdpi = 254;
                metrics.ydpi = 254;
                metrics.scaledDensity = 1.5f;
                // Copies the edited values into the activity's own Resources metrics, so layouts
                // inflated afterwards use them.
                act.getResources().getDisplayMetrics().setTo(metrics);
                Log.i(TAG, "metrics.density:" + metrics.density);
            } else defScale = metrics.density;
        } else defScale = metrics.density;
        Log.i(TAG, "scale: " + defScale);
    }

    public static void updateSize() {
        widthSize = getPoint().x;
        heightSize = getPoint().y;
        Log.i(TAG, "widthSize: " + widthSize + " heightSize: " + heightSize);
    }


    /**
     * Formats with one decimal and replaces a locale comma separator with a dot, e.g. 4.55 in a
     * comma locale becomes "4.6" rather than "4,6".
     */
    public static String rating(Double d) {
        return String.format("%.1f", d).replace(",", ".");
    }

    public static String rating(Float f) {
        return String.format("%.1f", f).replace(",", ".");

    }
    private static float scale()
    {
        return defScale;
    }

    /**
     * Multiplies by defScale from setActivity and rounds, e.g. defScale 1.5 and val 10 give 15.
     */
    public static int scaleVal(int val) {
        return Math.round(scale() * val);
    }

    public static int scaleValMobile(int val) {
        // Converts dp to pixels with the display metrics of WinTools.getContext()'s resources
        // rather than defScale.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, WinTools.getContext().getResources().getDisplayMetrics()));
    }



    public static int scaleVal(float val) {
        return Math.round(scale() * val);
    }

    public int getPrefInt(String name) {
        return getPrefInt(name, 0);
    }

    /**
     * Returns def when neither app nor prefs is set; otherwise prefs is fetched lazily from
     * context. If the stored value cannot be read as an int, the key is overwritten with def and
     * def is returned.
     */
    public int getPrefInt(String name, int def) {
        try {
            if ((app == null) && (prefs == null)) return def;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            if (prefs == null) return def;
            return prefs.getInt(name, def);
        } catch (ClassCastException | OutOfMemoryError ex) {
            setPrefInt(name, def);
        }
        return def;
    }

    /**
     * Unlike the other readers this does not check app first; it fetches prefs from context and
     * defaults to false.
     */
    public boolean getPrefBoolean(String name) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return false;
        return prefs.getBoolean(name, false);
    }

    /**
     * Reports whether the key exists: reading with default false and then default true returns
     * false then true only when the key is absent. Returns true when no preferences are available
     * and false after a linkage error.
     */
    public boolean isSetPrefBoolean(String name) {
        try {
            if ((app == null) && (prefs == null)) return true;
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if (prefs == null) return true;
            if ((prefs.getBoolean(name, false) == false) &&
                    (prefs.getBoolean(name, true) == true))
                return false;
            else return true;
        } catch (NoSuchMethodError | NoSuchFieldError noMethodError) {
            Log.i(TAG, "NoSuchMethodError", noMethodError);
        }
        return false;
    }

    public boolean getPrefBoolean(String name, boolean defValue) {
        if ((app == null) && (prefs == null)) return defValue;
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return defValue;
        return prefs.getBoolean(name, defValue);
    }

    /**
     * Writes asynchronously with apply and returns the value read back through getPrefBoolean;
     * without app or prefs nothing is stored and token is returned unchanged.
     */
    public boolean setPrefBoolean(String name, boolean token) {
        try {
            if ((app == null) && (prefs == null)) return token;
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if (prefs == null) return token;
            prefs.edit().putBoolean(name, token).apply();
            Log.i(TAG, "set bool: " + name + " value: " + token);
            return getPrefBoolean(name);
        } catch (NoSuchMethodError noMethodError) {
            Log.i(TAG, "NoSuchMethodError", noMethodError);
        }
        return token;

    }

    /**
     * Returns token without storing when neither app nor prefs is set; otherwise writes with apply
     * and returns the value read back through getPrefInt.
     */
    public int setPrefInt(String name, int token) {
        if ((app == null) && (prefs == null)) return token;
        if ("stream_type".equals(name))
            Log.i(TAG, "set Int:" + name + " value:" + token);
        a24hApplication ap = app;
        // Writing needs app or cached prefs; a context alone is not enough here.
        if ((ap == null) && (prefs == null)) return token;
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(ap);
        if (prefs == null)
            return token;
        prefs.edit().putInt(name, token).apply();
        return getPrefInt(name);
    }

    /**
     * Silently does nothing without app or prefs; the read-back result is discarded.
     */
    public void setPrefLong(String name, long token) {
        if ((app == null) && (prefs == null)) return;
        Log.i(TAG, "set Long: " + name + " value:" + token);
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (prefs == null) return;
        prefs.edit().putLong(name, token).apply();
        getPrefLong(name, 0);
    }

    /**
     * A stored value of another type makes getLong throw ClassCastException, which is logged and
     * def is returned; the stored value is left as is.
     */
    public long getPrefLong(String name, long def) {
        try {
            if ((app == null) && (prefs == null))
                return def;
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs == null) return def;
            return prefs.getLong(name, def);
        } catch (ClassCastException ex) {
            Log.i(TAG, "ClassCastException", ex);
        }
        return def;
    }

    @Nullable
    public String getPrefStr(@Nullable String name) {

        try {
            if ((app == null) && (prefs == null)) return "";
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs == null)
                return "";
            return prefs.getString(name, "");
        } catch (java.lang.NoSuchMethodError | java.lang.NoSuchFieldError | java.lang.NoClassDefFoundError e) {
            Log.i(TAG, "NoSuchMethodError", e);
        }
        return "";
    }

    @Nullable
    public String getPrefStr(@Nullable String name, @Nullable String def) {
        if ((app == null) && (prefs == null)) return def;
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return def;
        return prefs.getString(name, def);
    }

    @Nullable
    public String setPrefStr(@Nullable String name, @Nullable String token) {
        try {
            if ((app == null) && (prefs == null)) return token;
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs == null)
                return token;

            prefs.edit().putString(name, token).apply();
            Log.i(TAG, "save " + name + ": " + token);
            if (name.equals("device_id_24h")) {
                Log.i(TAG, "save " + name + ": " + token);
            }
            return getPrefStr(name);
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            Log.i(TAG, "NoSuchMethodError", e);

        }
        return getPrefStr(name);
    }

    /**
     * Removes every key from the default preferences file, profile categories included; commit
     * writes synchronously, unlike the apply calls used by the setters.
     */
    public void clear() {
        if ((app == null) && (prefs == null)) return;
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (prefs == null) return;
        prefs.edit().clear().commit();
        Log.i(TAG, "save  clear");
    }

    /**
     * Builds the mode from the "stream_list" string, which is "" when never set.
     */
    public VideoMods videoMode() {
        return VideoMods.fromString(
                getPrefStr("stream_list"));
    }

    /**
     * Shows an info alert only when R.bool.show_all_error is true.
     */
    public void info(Message msg, long id) {
        if (WinTools.getContext().getResources().getBoolean(R.bool.show_all_error)) {
            action("showAlertInfo", id, msg);
        }
    }

    /**
     * Ignored when the message or its error text is missing or empty; the alert is suppressed
     * while FailOver.isFailOver is set or R.bool.show_all_error is false.
     */
    public void error(Message msg, long id) {
        if ((msg == null) || (msg.error == null)||(msg.error.message == null) || (msg.error.message.isEmpty()))
            return;
        Log.i(TAG, "error:" + msg.error.message);
        if (!FailOver.isFailOver&&WinTools.getContext().getResources().getBoolean(R.bool.show_all_error))
            action("showAlertError", id, msg);
    }

    public void hideError(long id) {
        action("hideAlertError", id, null);
    }

    /**
     * Forwards to callMain on the activity from WinTools.getActivity(); with no such activity the
     * action is dropped.
     */
    public void action(String type, long cat_id, JObject msg) {
        if (WinTools.getActivity() != null) WinTools.getActivity().callMain(type, cat_id, msg);
    }

    public void action(String type, long cat_id) {
        if (WinTools.getActivity() != null) WinTools.getActivity().callMain(type, cat_id, null);
    }

    public void runAction(@NonNull final String type, final long cat_id) {
        runAction(type, cat_id, null);
    }

    public void runAction(@NonNull final String type, final long cat_id, final JObject msg) {
        Log.i(TAG, "runAction: " + WinTools.getActivity());
        if (WinTools.getActivity() != null) WinTools.getActivity().callMain(type, cat_id, msg);
    }

    /**
     * Declension word forms by key, built from the current activity's string arrays; null until
     * the first decline or updateLocale.
     */
    private static Map<String, String[]> declineMap;

    /**
     * Returns an empty unmodifiable map when there is no current activity or resources. Because
     * decline caches the result, an empty map stays in use and decline returns bare numbers until
     * updateLocale runs with an activity present.
     */
    private static Map<String, String[]> initializeMap() {
        Log.i(TAG, "initializeMap");
        Map<String, String[]> myMap = new HashMap<String, String[]>();
        Activity activity;

        activity = WinTools.CurrentActivity();

        if (activity == null) {
            return Collections.unmodifiableMap(myMap);
        }
        Resources res = activity.getResources();
        if (res == null) {
            return Collections.unmodifiableMap(myMap);
        }
        myMap.put("series", res.getStringArray(R.array.series));
        myMap.put("hour", res.getStringArray(R.array.hour));
        myMap.put("days", res.getStringArray(R.array.days));
        myMap.put("months", res.getStringArray(R.array.months));
        myMap.put("seasons", res.getStringArray(R.array.seasons));
        myMap.put("years", res.getStringArray(R.array.years));
        myMap.put("seria", res.getStringArray(R.array.seria));
        myMap.put("channel", res.getStringArray(R.array.channels));
        myMap.put("sec", res.getStringArray(R.array.sec));
        myMap.put("sec2", res.getStringArray(R.array.sec2));
        myMap.put("min", res.getStringArray(R.array.min));
        myMap.put("min2", res.getStringArray(R.array.min2));
        myMap.put("min4", res.getStringArray(R.array.min4));
        myMap.put("tvchannels", res.getStringArray(R.array.tvchannels));
        myMap.put("rub", res.getStringArray(R.array.rub));
        return Collections.unmodifiableMap(myMap);
    }

    /**
     * Rebuilds locale-dependent state in order: the application locale first, so the string arrays
     * are then read in the new language, then TimeFunc.clear().
     */
    public static void updateLocale() {
        if (GlobalVars().app() != null)
            GlobalVars().app().updateLocale();
        declineMap = initializeMap();
        TimeFunc.clear();
    }

    /**
     * Appends the word form chosen by the number's last two digits: index 0 for endings 1, index 1
     * for endings 2 to 4, and index 2 otherwise, with 11 to 19 counting as "otherwise". An unknown
     * key returns only the number, without the non-breaking space. Each array must hold at least
     * three forms.
     */
    public static String decline(long q, String what) {
        if (declineMap == null)
            declineMap = initializeMap();
        String txt = q + "\u00A0" /*Неразрывный пробел*/;
        String[] s;
        s = declineMap.get(what);
        if (s == null)
            return String.valueOf(q);
        while (q > 99) q = q % 100;
        int q2 = (int) ((q > 20) ? q % 10 : q); // процесс исключения двух последних цифр

        // Examples: 21 leads to 1 and index 0, 12 stays 12 and gives index 2, 111 leads to 11 and
        // index 2; a negative q is never reduced and falls to the default.
        switch (q2) {
            case 1:
                txt = txt + s[0];
                break;
            case 2:
            case 3:
            case 4:
                txt = txt + s[1];
                break;
            default:
                txt = txt + s[2];
                break;
        }
        return txt;
    }
}
