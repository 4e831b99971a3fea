package ag.a24h.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device's part of a run under Robolectric: starts the launcher activity named in the manifest as a TV would,
 * starts the activities the app asks for, lets time pass, sends keys to the top window, prints the windows' views.
 */
public final class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For an activity started for a result: the activity that asked and its request. */
    private final java.util.Map<Activity, Object[]> resultTo = new java.util.HashMap<>();
    private final PrintStream out;

    public AppDriver(PrintStream out) {
        this.out = out;
    }

    /** Starts the LEANBACK_LAUNCHER (else LAUNCHER) activity of the manifest. */
    public Activity launch() throws ClassNotFoundException {
        return launch(null);
    }

    /** A cold start: with a URI, by a deep link (the activity the manifest's VIEW filters name), else as launch(). */
    public Activity launch(String uri) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        // a TV has no touch screen: its windows are not in touch mode, so they focus their first view at once
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Decoders.register();   // the platform's decoders for the player
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        if (ri == null) {
            launch.removeCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            ri = app.getPackageManager().resolveActivity(launch, 0);
        }
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        // a TV's UI mode service says so
        shadowOf((android.app.UiModeManager) app.getSystemService(android.content.Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        // the TV's system TV provider (home-screen channels and programs): a stand-in, stubs/api
        if (app.getContentResolver().acquireContentProviderClient(android.media.tv.TvContract.AUTHORITY) == null)
            Robolectric.setupContentProvider(ag.stub.TvProvider.class, android.media.tv.TvContract.AUTHORITY);
        if (uri != null) open(uri);
        else start(launch);
        return current();
    }

    /**
     * Sends a URI as a VIEW intent, as another app or the TV's launcher does: to the activity whose manifest filter
     * takes it; a singleTask one alive in the stack (or a singleTop one on top) gets it as a new intent, the activities
     * above it finish; else a new one starts.
     */
    public void open(String uri) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(view, 0);
        if (ri == null) {
            out.println("no activity takes " + uri);
            return;
        }
        deliver(view.setPackage(null), ri);
    }

    /**
     * Hands an intent to the activity that resolved it: a singleTask one alive in the stack (or a singleTop one on
     * top) gets it as a new intent, the activities above it finish; else a new one starts.
     */
    private void deliver(Intent intent, ResolveInfo ri) throws ClassNotFoundException {
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        int mode = ri.activityInfo.launchMode;
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().getClass().getName().equals(ri.activityInfo.name) || c.get().isFinishing()) continue;
            if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && k == stack.size() - 1) {
                for (int j = stack.size() - 1; j > k; j--) stack.get(j).get().finish();
                settle();
                c.newIntent(intent);
                settle();
                out.println("new intent " + ri.activityInfo.name);
                return;
            }
        }
        start(intent);
    }

    /** The Robolectric controller of the top activity (its lifecycle, new intents). */
    public ActivityController<? extends Activity> controller() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        c.windowFocusChanged(true);
        out.println("started " + cls.getName());
    }

    /** Runs what is due on the main thread; starts requested activities; drops finished ones. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            boolean changed = false;
            if (next != null && next.getComponent() != null) {
                Activity parent = current();
                org.robolectric.shadows.ShadowActivity.IntentForResult fr =
                        parent == null ? null : shadowOf(parent).peekNextStartedActivityForResult();
                if (fr != null && fr.intent.filterEquals(next)) shadowOf(parent).getNextStartedActivityForResult();
                else fr = null;
                try {
                    start(next);
                    if (fr != null) resultTo.put(current(), new Object[]{parent, fr.intent});
                    changed = true;
                } catch (ClassNotFoundException e) {
                    out.println("cannot start " + next);
                }
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                ActivityController<? extends Activity> c = stack.get(k);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(k);
                    Object[] to = resultTo.remove(c.get());
                    if (to != null && stack.contains(controllerOf((Activity) to[0]))) {
                        // the system hands the result back to the activity that asked for it
                        shadowOf((Activity) to[0]).receiveResult((Intent) to[1], shadowOf(c.get()).getResultCode(),
                                shadowOf(c.get()).getResultIntent());
                    }
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    changed = true;
                    if (k == stack.size() && k > 0) stack.get(k - 1).resume().windowFocusChanged(true);
                }
            }
            if (!changed) return;
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    /** Lets real and looper time pass together, so that network replies and timers arrive. */
    public void waitFor(double seconds) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();      // on a busy machine a round takes longer than its sleep
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            settle();
        }
    }

    public void key(String name) {
        hold(name, 0);
    }

    /** A key held down for so many seconds, as on a TV remote (a long press of OK, say), then let go. */
    public void hold(String name, double seconds) {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        long t = SystemClock.uptimeMillis();
        View top = topWindow();
        if (top == null) return;
        // through ViewRootImpl's input stages, as on a device: DPAD keys move focus
        android.view.ViewRootImpl root = top.getViewRootImpl();
        if (!top.hasWindowFocus()) focusWindow(root);
        // Robolectric's activity reports its focused view (getCurrentFocus) only when told, a device's always
        Activity a = current();
        if (a != null) shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        root.dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        idle();
        try {
            waitFor(seconds);
            root.dispatchInputEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            settle();
            waitFor(0.1);   // the app hands key events on through its event bus: keys come at a person's pace
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The window manager gives the top window (a dialog too) the input focus, as a device does. */
    private static void focusWindow(android.view.ViewRootImpl root) {
        try {
            root.getClass().getMethod("windowFocusChanged", boolean.class).invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    public String focus() {
        View top = topWindow();
        return describe(top == null ? null : top.findFocus());
    }

    /** The root views of the shown windows, the top one last (activity windows and dialogs). */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        List<View> r = new ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            for (View v : (List<View>) f.get(inst)) if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) r.add(v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // as the window manager orders them: an activity's own window lies under its dialogs, even when a dialog was
        // shown before the activity's window was added (a dialog from onCreate/onPostCreate)
        for (int i = 0; i < r.size(); i++) {
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) r.get(i).getLayoutParams();
            if (lp.type != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION) continue;
            for (int j = 0; j < i; j++)
                if (((android.view.WindowManager.LayoutParams) r.get(j).getLayoutParams()).token == lp.token) {
                    r.add(j, r.remove(i));
                    break;
                }
        }
        return r;
    }

    public static View topWindow() {
        List<View> w = windows();
        return w.isEmpty() ? null : w.get(w.size() - 1);
    }

    /** All texts shown in the windows, for tests. */
    public static String texts() {
        StringBuilder sb = new StringBuilder();
        for (View w : windows()) collect(w, sb);
        return sb.toString();
    }

    /** The texts of one view tree, e.g. of a dialog that has closed since. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    public void dump() {
        for (View w : windows()) {
            out.println("window " + w.getClass().getSimpleName());
            dump(w, 1);
        }
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.println("  ".repeat(depth) + describe(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    static String describe(View v) {
        if (v == null) return "none";
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.isFocused()) sb.append(" [focused]");
        return sb.toString();
    }

    public void shot(File f) throws Exception {
        View root = windows().get(0);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (View w : windows()) {
            Canvas c = new Canvas(b);
            int[] xy = new int[2];
            w.getLocationOnScreen(xy);
            c.translate(xy[0], xy[1]);
            w.draw(c);
        }
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.println("ok " + f.getPath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A push notification the user opens, as the device delivers it: the launcher activity's intent with the push's
     * data as extras (type, id/value, title, description, program_id); a singleTask launcher alive in the stack gets it
     * as a new intent (the activities above it close), else a new one starts.
     */
    public void push(java.util.Map<String, String> data) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        data.forEach(launch::putExtra);
        deliver(launch.setPackage(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), ri);
    }
}
