/*
 * Contract for the ad session's screen: setters configure it, play hands over the next media file,
 * show, dismiss and isShowing manage visibility, and getResult reports the outcome once it closes.
 */
package ag.advertising.show;

import ag.advertising.AdPlay;
import ag.advertising.models.XMLVastModels;

import android.content.DialogInterface;

/**
 * The screen an ad session plays in.
 */
public interface ShowImplementation {
    void setInfo(AdPlay.Info info);

    void setClickInfo(AdPlay.ClickInfo clickInfo);

    void setMediaFile(XMLVastModels.MediaFile mediaFile);

    void play(XMLVastModels.MediaFile mediaFile);

    void setAllowDisable(boolean allowDisable);

    void setOnDismissListener(DialogInterface.OnDismissListener listener);

    void show();

    boolean isShowing();

    void dismiss();

    /** An ActivityResult index. */
    int getResult();
}
