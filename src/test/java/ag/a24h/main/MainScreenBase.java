package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.content.ContentFragment;
import ag.a24h._leanback.activities.fragments.my.MyEmptyFragment;
import ag.a24h.tools.AppDriver;
import android.app.Activity;
import org.robolectric.android.controller.ActivityController;
import android.view.View;
import android.widget.TextView;

/** Helpers of the main-screen tests: a signed-in start to the home page, keys, focus and page checks. */
public abstract class MainScreenBase extends AppTest {

    /** Boris has one profile: a start goes straight to the home page. */
    protected void home() throws Exception {
        signedIn("79990000002");
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 20));
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 10));
        app.waitFor(1);
    }

    /** From the home page, the free film Paper Kites' card and its Watch. */
    protected void watchPaperKites() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("Paper Kites", focusedCard());
        press("DPAD_CENTER");
        app.waitFor(3);
        press("DPAD_CENTER");                             // Watch
    }

    /** Keys at a person's pace: the rows scroll smoothly. */
    protected void press(String... names) {
        for (String n : names) {
            app.key(n);
            try {
                app.waitFor(0.3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static String focusedCard() {
        View f = AppDriver.topWindow().findFocus();
        TextView t = f == null ? null : f.findViewById(R.id.card_title);
        return t == null ? null : t.getText().toString();
    }

    protected ActivityController<? extends Activity> controller() {
        return app.controller();
    }

    protected String preview() {
        return ((TextView) app.current().findViewById(R.id.big_title)).getText().toString();
    }

    protected Object top() {
        return BaseActivity.getStackManager().getCurrentFragment();
    }

    protected boolean waitForTop(Class<?> cls, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds && !cls.isInstance(top()); t += 0.25) app.waitFor(0.25);
        return cls.isInstance(top());
    }

    /** Back in the full-screen player opens its menu (PlayerMoreDialog); its "Exit" leaves the player. */
    protected void leavePlayer() {
        press("BACK");
        View exit = AppDriver.topWindow().findViewById(R.id.exit_button);
        if (exit != null && exit.isShown()) exit.performClick();
        try {
            app.waitFor(0.5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
