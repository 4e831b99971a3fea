/*
 * Holds the app-wide playback error flags in one lazily created instance and opens the playback
 * error dialog. The error flag is set while that dialog is up, so a second failure does not stack
 * another dialog. Dismissing the dialog clears the flag.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h.api.models.system.Name;
import ag.common.tools.WinTools;

/** Playback error state: whether an error (or an ad error) is showing; show(Name) opens the error dialog once. */
public class PlaybackErrorManager {
    private static PlaybackErrorManager instance;
    private boolean error = false;
    private boolean ad = false;

    public static PlaybackErrorManager getInstance() {
        if (instance == null) instance = new PlaybackErrorManager();
        return instance;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public void show(Name name) {
        // No dialog is opened without an activity, or while one is still showing.
        if (error || WinTools.getActivity() == null) return;
        error = true;
        PlaybackErrorDialog dialog = new PlaybackErrorDialog(WinTools.getActivity(), name);
        // Dismissal resets the flag, so the next failure can open a dialog again.
        dialog.setOnDismissListener(d -> error = false);
        dialog.show();
    }
}
