package ag.a24h;

import ag.common.data.DataSource;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.system.ActivityManager;
import ag.system.CalligraphyManger;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.Locale;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * The application: registers itself with GlobalVar (preferences, app context), runs the first-run setup
 * (process policy, player defaults, Firebase when R.bool.use_fire_base) and keeps app-wide state (started flag, screen orientation).
 */
public class a24hApplication extends Application {
    private static final String TAG = a24hApplication.class.getSimpleName();
    private static a24hApplication self;
    private static boolean calligraphy;
    /** The launcher has run in this process. */
    public static boolean isStart = false;

    private final MutableLiveData<Integer> orientation = new MutableLiveData<>();

    public static a24hApplication getSelf() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        GlobalVar.GlobalVars().setApp(this);
        initCalligraphyInterceptor();
        PropertyWrapper.init();
        PropertyWrapper.initStreams();
        FirebaseWrapper.initFireBase();
    }

    /** Text views get the app's font (assets/fonts) through ViewPump; set up once. */
    public static void initCalligraphyInterceptor() {
        if (calligraphy) return;
        calligraphy = true;
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(CalligraphyManger.FONT_REGULAR)
                        .build()))
                .build());
    }

    public MutableLiveData<Integer> getOrientation() {
        return orientation;
    }

    public void setOrientation(int value) {
        orientation.setValue(value);
    }

    /** Puts the interface language chosen in the app on the application's resources too. */
    public void updateLocale() {
        String lang = PropertyWrapper.key2Lang(PropertyWrapper.getCurrentLanguage());
        if (lang == null || lang.isEmpty()) return;
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        if (lang.equalsIgnoreCase(conf.locale.getLanguage())) return;
        conf.setLocale(new Locale(lang.toLowerCase()));
        res.updateConfiguration(conf, res.getDisplayMetrics());
        Log.i(TAG, "updateLocale: " + lang);
    }

    /** The user or session changed: cached answers are dropped and the app's widgets are told to refresh. */
    public void updateApplication() {
        DataSource.clearCache();
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        if (wm == null) return;
        for (AppWidgetProviderInfo info : wm.getInstalledProviders()) {
            if (!getPackageName().equals(info.provider.getPackageName())) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wm.getAppWidgetIds(info.provider));
            sendBroadcast(intent);
        }
    }

    /** Before signing out: stop loading and forget cached answers (the session itself is ended by the caller). */
    public void applicationLogout() {
        GlobalDataLoader.getInstance().cancel();
        DataSource.clearCache();
    }

    /** The app is being left: the next start is a full start. */
    public void onExitApp() {
        isStart = false;
        GlobalDataLoader.getInstance().cancel();
        DataSource.clearCache();
    }

    /** Starts the app again from its launcher, as a new task. */
    public void restartApplication() {
        Intent intent = new Intent(this, ActivityManager.getStartActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        Activity current = WinTools.CurrentActivity();
        if (current != null) current.finish();
    }
}
