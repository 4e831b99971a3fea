/*
 * Drives the app from launch through the intro slides to the phone login, then reads the promo
 * fragment's ExoPlayer by reflection and checks that it plays, with the video view visible, behind
 * the login screen. It then types a phone number and the code that lastCode() returns. It waits
 * until the current activity is no longer Login2Activity and the same player reports playWhenReady
 * false.
 */
package ag.a24h.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h._leanback.system.PromoVideoFragment;
import ag.a24h.AppTest;
import ag.a24h.tools.AppDriver;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.ExoPlayer;
import java.lang.reflect.Field;
import org.junit.Test;

/** Job 4: the network's tv_video plays behind the login screen and stops when sign-in goes on. */
public class PromoVideoTest extends AppTest {

    @Test
    public void promoPlaysBehindLoginAndStopsAfterSignIn() throws Exception {
        assertEquals(Login2Activity.class, app.launch().getClass());
        assertTrue(AppDriver.texts(), waitForText("Skip", 10));
        app.key("DPAD_CENTER");                           // the slides' Sign in: the login screen
        assertTrue(waitForText("Enter your phone number", 5));
        app.waitFor(2);
        // The fragment is looked up in the current activity's support fragment manager under
        // R.id.video_content; the cast fails if a different fragment sits in that container.
        PromoVideoFragment promo = (PromoVideoFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentById(R.id.video_content);
        ExoPlayer player = player(promo);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.video).getVisibility());
        keys("9", "9", "9", "0", "0", "0", "0", "0", "0", "1");
        app.key("DPAD_CENTER");
        assertTrue(waitForText("Enter the code", 5));
        // split("") turns the code into one-character strings, so each digit is sent as its own
        // key.
        keys(lastCode().split(""));
        app.key("DPAD_CENTER");
        // The result of waitFor is not checked here; the two asserts after it show which of the
        // two conditions failed.
        waitFor(() -> !(app.current() instanceof Login2Activity) && !player.getPlayWhenReady(), 10);
        assertFalse(app.current() instanceof Login2Activity);
        assertFalse(player.getPlayWhenReady());
    }

    /**
     * The player is held in a private field, so it is read through reflection; setAccessible(true)
     * is needed or get throws IllegalAccessException.
     */
    private static ExoPlayer player(PromoVideoFragment f) throws Exception {
        Field p = PromoVideoFragment.class.getDeclaredField("player");
        p.setAccessible(true);
        return (ExoPlayer) p.get(f);
    }
}
