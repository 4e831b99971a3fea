/*
 * Requests and abandons media audio focus through one static instance, the most recently
 * constructed, which setEnable reaches. Focus changes from the system become player_pause and
 * player_play actions on GlobalVar. pausedByLoss records that a pause came from a focus loss. It
 * makes the next gain resume playback, and it stops abandon from dropping the listener, so that
 * gain can still arrive.
 */
package ag.a24h._leanback.system.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import ag.common.tools.GlobalVar;

/**
 * Holds the audio focus while the player plays (setEnable(true) on play, false on pause/stop). Losing the focus
 * to another app pauses playback; getting it back after such a loss resumes it.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private static AudioFocusManager instance;
    private final AudioManager audioManager;
    private AudioFocusRequest request;
    private boolean hasFocus = false;
    private boolean pausedByLoss = false;

    public AudioFocusManager(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Each construction replaces the static instance; close() clears it only if it still
        // points to this object.
        instance = this;
    }

    public static void setEnable(boolean enable) {
        if (instance == null) return;
        if (enable) instance.request();
        else instance.abandon();
    }

    private void request() {
        pausedByLoss = false;
        // pausedByLoss is cleared before the early return, so an explicit play cancels any pending
        // resume even when focus is already held.
        if (hasFocus || audioManager == null) return;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setOnAudioFocusChangeListener(this).build();
            result = audioManager.requestAudioFocus(request);
        } else
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A request that is not granted leaves hasFocus false, so the next setEnable(true) asks
        // again.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandon() {
        if (!hasFocus || pausedByLoss || audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null)
            audioManager.abandonAudioFocusRequest(request);
        else
            audioManager.abandonAudioFocus(this);
        hasFocus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss keeps hasFocus true because the system hands focus back by
                // itself. A permanent loss sets it false so that the next play requests focus
                // again. In both cases abandon is blocked until a gain or an explicit play clears
                // pausedByLoss.
                hasFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                pausedByLoss = true;
                GlobalVar.GlobalVars().action("player_pause", 0);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                if (pausedByLoss) {
                    pausedByLoss = false;
                    GlobalVar.GlobalVars().action("player_play", 0);
                }
                break;
        }
    }

    public void close() {
        pausedByLoss = false;
        abandon();
        if (instance == this) instance = null;
    }
}
