/*
 * Keeps one app-wide MediaSession, built lazily on the application context, and bridges it both
 * ways. Transport commands from the session become GlobalVar actions, and app events fed into
 * onEvent update the session's playback state. onEvent does nothing until getInstance has run, and
 * setState does nothing until initMediaSession has built the session. After release, the next
 * initMediaSession builds a fresh session.
 */
package ag.a24h._leanback.system.media;

import android.content.Context;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

/**
 * The app's media session: remote/system media buttons become player events, and the session follows the
 * player's state (events "playState": 2 playing, else paused; "stop_play" stopped).
 */
public class PlayerEventManager {
    private static PlayerEventManager instance;
    private final Context context;
    private MediaSession session;

    private PlayerEventManager(Context context) {
        // Held as the application context so the singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public static PlayerEventManager getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (instance == null) instance = new PlayerEventManager(context);
        return instance;
    }

    public void initMediaSession() {
        if (session != null) return;
        session = new MediaSession(context, "player");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                GlobalVar.GlobalVars().action("player_play", 0);
            }

            @Override
            public void onPause() {
                GlobalVar.GlobalVars().action("player_pause", 0);
            }

            @Override
            public void onStop() {
                GlobalVar.GlobalVars().action("stop_play", 0);
            }

            @Override
            public void onFastForward() {
                GlobalVar.GlobalVars().action("forward", 0);
            }

            @Override
            public void onRewind() {
                GlobalVar.GlobalVars().action("rewind", 0);
            }
        });
        // The session starts in STATE_NONE, so it reports no playback until the first playState or
        // stop_play event.
        setState(PlaybackState.STATE_NONE);
        session.setActive(true);
    }

    public void release() {
        if (session == null) return;
        session.setActive(false);
        session.release();
        session = null;
    }

    private void setState(int state) {
        if (session == null) return;
        // Each call rebuilds the full action mask, so play, pause, stop, fast-forward and rewind
        // stay advertised in every state; position is always unknown and speed is 1.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
    }

    /** Every app event passes here (BaseActivity.call). */
    public static void onEvent(String action, long value, JObject object) {
        if (instance == null) return;
        switch (action) {
            case "playState":
                // Only the value 2 counts as playing; any other value, such as 1 or 3, is shown as
                // paused.
                instance.setState(value == 2 ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
                break;
            case "stop_play":
                instance.setState(PlaybackState.STATE_STOPPED);
                break;
        }
    }
}
