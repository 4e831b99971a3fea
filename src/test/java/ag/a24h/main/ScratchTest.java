package ag.a24h.main;

import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.tools.AppDriver;
import java.io.File;
import java.io.PrintStream;
import org.junit.Test;

public class ScratchTest extends AppTest {
    @Test
    public void explore() throws Exception {
        String script = System.getProperty("script", "");
        app = new AppDriver(System.out);
        String token = signedIn(System.getProperty("phone", "79990000002"));
        backend("POST", "/v2/users/self/history?access_token=" + token, "{\"content_id\":103,\"seconds\":600}");
        app.launch();
        System.out.println("MAIN " + waitForActivity(MainActivity.class, 20));
        for (String cmd : script.split(";")) {
            cmd = cmd.trim();
            if (cmd.isEmpty()) continue;
            System.out.println("CMD " + cmd);
            String[] p = cmd.split(" ");
            if (p[0].equals("wait")) app.waitFor(Double.parseDouble(p[1]));
            else if (p[0].equals("key")) for (int i = 1; i < p.length; i++) {
                android.app.Activity a = app.current();
                org.robolectric.Shadows.shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
                app.key(p[i]);
            }
            else if (p[0].equals("dump")) app.dump();
            else if (p[0].equals("shot")) app.shot(new File(p[1]));
            else if (p[0].equals("bounds")) bounds(AppDriver.topWindow(), 0);
            else if (p[0].equals("focus")) System.out.println("FOCUS " + app.focus() + " act " + app.current() + " cf " + app.current().getCurrentFocus() + " same " + (app.current().getWindow().getDecorView() == AppDriver.topWindow()) + " wins " + AppDriver.windows());
        }
    }

    static void bounds(android.view.View v, int d) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        String id = "";
        try { if (v.getId() != -1) id = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { }
        System.out.println("  ".repeat(d) + v.getClass().getSimpleName() + " #" + id + " " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight() + " a=" + v.getAlpha() + " tx=" + v.getTranslationX() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\" c=" + Integer.toHexString(((android.widget.TextView) v).getCurrentTextColor()) : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) bounds(((android.view.ViewGroup) v).getChildAt(i), d + 1);
    }
}
