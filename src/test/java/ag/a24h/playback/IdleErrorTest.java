package ag.a24h.playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h._leanback.playback.TimeoutControl;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.models.Stream;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import ag.common.tools.GlobalVar;
import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;

/** Job 5: the idle pause asks to go on; the audio focus pauses and resumes; a broken stream tells the user and the player tries again. */
public class IdleErrorTest extends MainScreenBase {

    private static PlayerBase player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder();
    }

    @Test
    public void idlePauseAudioFocusAndBrokenStream() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_CENTER");
        waitFor(() -> player() != null && player().isPlaying(), 20);
        assertTrue(player().isPlaying());

        // one hour allowed, two without a key: paused, and the question
        GlobalVar.GlobalVars().setPrefInt("play_timeout", 1);
        TimeoutControl.idleStart = System.currentTimeMillis() - 2 * 3600_000L;
        // the question shows, and the idle clock starts again under it (as it does while an alert is open)
        waitFor(() -> AppDriver.texts().contains("Playback paused") && !player().isPlaying()
                && System.currentTimeMillis() - TimeoutControl.idleStart < 3600_000L, 20);
        assertTrue(AppDriver.texts(), AppDriver.texts().contains("Playback paused"));
        assertFalse(player().isPlaying());
        press("DPAD_CENTER");                             // Keep watching
        waitFor(() -> !AppDriver.texts().contains("Playback paused") && player().isPlaying(), 20);
        assertFalse(AppDriver.texts().contains("Playback paused"));
        assertTrue(player().isPlaying());

        // another app takes the sound: the player pauses, and plays again when the sound comes back
        AudioManager audio = (AudioManager) app.current().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> !player().isPlaying(), 5);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> player().isPlaying(), 20);
        assertTrue(player().isPlaying());

        // the user leaves the app and comes back: the player stops, then the channel plays again
        controller().pause().stop();
        waitFor(() -> PlayerSelector.getPlayerSelector().getVideoHolder() == null, 5);
        assertTrue(PlayerSelector.getPlayerSelector().getVideoHolder() == null);
        controller().restart().resume().windowFocusChanged(true);
        waitFor(() -> player() != null && player().isPlaying(), 20);
        assertTrue(player().isPlaying());

        // a stream that cannot be played (not found on the stand-in): the message, then a new start
        Stream broken = new Stream();
        broken.url = "http://127.0.0.1:18024/nothing/clip.mp4";                   // 404
        GlobalVar.GlobalVars().action("play_stream", 0, broken);
        assertTrue(AppDriver.texts(), waitForText("The video stream cannot be played.", 12));   // after the loader's retries
        waitFor(() -> player() != null && player().isPlaying(), 20);
        assertTrue(player().isPlaying());
    }
}
