package ag.a24h.launch;

import ag.a24h.AppTest;
import ag.a24h.tools.AppDriver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Shadows;

/** Helpers of the launch tests: backend state, digits as keys, a long press. */
abstract class LaunchTest extends AppTest {
    static final String ANNA = "79990000001";

    JsonObject state() throws Exception {
        return backend("GET", "/debug/state", null);
    }

    JsonObject user(String phone) throws Exception {
        for (JsonElement e : state().getAsJsonArray("users"))
            if (phone.equals(e.getAsJsonObject().get("phone").getAsString())) return e.getAsJsonObject();
        return null;
    }

    List<String> profiles(String phone) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement p : user(phone).getAsJsonArray("profiles")) names.add(p.getAsJsonObject().get("name").getAsString());
        return names;
    }

    void typeDigits(String s) {
        for (char c : s.toCharArray()) app.key(String.valueOf(c));
    }

    /** A whole line among the shown texts. */
    static boolean shows(String line) {
        return ("\n" + AppDriver.texts()).contains("\n" + line + "\n");
    }

    boolean waitForLine(String line, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds && !shows(line); t += 0.25) app.waitFor(0.25);
        return shows(line);
    }

    /** The name on the focused profile tile ("" when none). */
    static String focusedTile() {
        android.view.View f = AppDriver.topWindow().findFocus();
        android.view.View n = f == null ? null : f.findViewById(ag.a24h.R.id.name);
        return n instanceof android.widget.TextView ? ((android.widget.TextView) n).getText().toString() : "";
    }

    /** Moves right along the profile grid, as a person does, until the tile with this name has the focus. */
    void focusTile(String name) {
        for (int i = 0; i < 6 && !name.equals(focusedTile()); i++) app.key("DPAD_RIGHT");
    }

    /** Holds DPAD_CENTER down for a second, as a person does for a long press. */
    void longPress() throws InterruptedException {
        ViewRootImpl root = AppDriver.topWindow().getViewRootImpl();
        long t = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        root.dispatchInputEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        app.waitFor(1);
    }
}
