/*
 * Pauses playback after a configurable idle period and asks the user to confirm before playback
 * resumes. `idleStart` is static, so every instance measures from the same moment, which
 * `clearTimeout` resets. `update` is meant to be called repeatedly; once the idle time exceeds the
 * limit in full screen, `showTimeOut` pauses the player and shows a dialog. Accepting or
 * cancelling that dialog both clear the per-instance flag and call `resume`.
 */
package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.settings.TimeOut;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;
import android.view.InflateException;

public class TimeoutControl {
    private static final String TAG = TimeoutControl.class.getSimpleName();

    public TimeoutControl() {
        clearTimeout();
    }

    public static void clearTimeout() {
        idleStart = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch at which the current idle period began; shared by all
     * instances.
     */
    public static long idleStart;
    protected boolean timeoutPause = false;

    /**
     * Example: a setting of 2 gives 7,200,000 ms, so in full screen the dialog appears once more
     * than two hours have passed since `idleStart`. A setting of zero or less never triggers it.
     */
    public void update() {
        // timeout setting is in hours
        int delay = TimeOut.current() * 3600000;
        if (delay > 0 && System.currentTimeMillis() - idleStart > delay && ScreenState.isFullScreen()) {
            // The flag limits the dialog to one showing until the user answers. onAccept and
            // onCancel clear it, as does a showing that cannot take place.
            if (!timeoutPause) {
                timeoutPause = true;
                showTimeOut();
            }
        }
    }

    protected void showTimeOut() {
        GlobalVar.GlobalVars().hideError(4L);
        // The player is paused before the dialog is attempted. Without an activity it stays
        // paused, and the flag is cleared, so the next `update` tries again at once.
        GlobalVar.GlobalVars().action("player_pause", 0L);
        try {
            if (WinTools.getActivity() != null) {
                Metrics.pageIndex("confirm_pause");
                BaseDialog.alert(WinTools.getString(R.string.settings_video_timeout_title),
                        WinTools.getString(R.string.settings_video_timeout_message),
                        WinTools.getString(R.string.settings_video_timeout_button),
                        new BaseDialog.ConfirmAction() {
                            // Accept and cancel differ only in the metrics event name. The event
                            // is recorded only while the dialog's page is still current.
                            @Override
                            public void onAccept() {
                                if ("confirm_pause".equals(Metrics.getCurrentPage()))
                                    Metrics.event("confirm_pause_resume");
                                timeoutPause = false;
                                TimeoutControl.this.resume();
                            }

                            @Override
                            public void onCancel() {
                                if ("confirm_pause".equals(Metrics.getCurrentPage()))
                                    Metrics.event("confirm_pause_cancel");
                                timeoutPause = false;
                                TimeoutControl.this.resume();
                            }
                        }).showDialog();
            } else {
                timeoutPause = false;
            }
        } catch (InflateException | VerifyError e) {
            Log.i(TAG, "InflateException | VerifyError", e);
            timeoutPause = false;
            // Restarts the idle period, so after a failed inflation the next attempt waits a full
            // delay.
            clearTimeout();
        }
    }

    /**
     * Returns the metrics page to "play" if it was changed, then raises "player_play".
     */
    protected void resume() {
        if (!"play".equals(Metrics.getCurrentPage())) Metrics.back("play");
        GlobalVar.GlobalVars().action("player_play", 0L);
    }
}
