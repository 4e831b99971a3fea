/*
 * Hosts an AdVideoFragment for the current media file inside a borderless full-screen dialog. The
 * setters only store values, while play also swaps a new fragment into R.id.ad_fragment. A file
 * set before the view exists starts from onViewCreated instead. The showing flag tracks visibility
 * itself, so isShowing needs no fragment-manager query, and the caller's listener hears every
 * dismissal.
 */
package ag.advertising.show;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.AdPlay;
import ag.advertising.models.XMLVastModels;
import ag.advertising.player.AdVideoFragment;
import ag.common.tools.GlobalVar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Full-screen dialog (layout dialog_ad_play) that plays the session's media files one after the
 * other in an AdVideoFragment. Back closes the session ("player_close").
 */
public class AdShowDialog extends DialogFragment implements ShowImplementation {

    private EventsHandler handler;
    private XMLVastModels.MediaFile mediaFile;
    private AdPlay.Info info;
    private AdPlay.ClickInfo clickInfo;
    private boolean allowDisable = false;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Starts as the normal ad_return index; only onCancel changes it, to ad_return_skip.
     */
    private int result = ActivityResult.ad_return.index();
    private boolean showing = false;

    /**
     * No-argument form used when the framework recreates the fragment; handler then stays null, so
     * show() returns without showing anything.
     */
    public AdShowDialog() {
    }

    public AdShowDialog(EventsHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ad_play, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startFragment();
    }

    private void startFragment() {
        // Returns when no file is set yet or the view is not built; onViewCreated calls back here,
        // so a file stored earlier still starts.
        if (mediaFile == null || !isAdded() || getView() == null) return;
        // replace drops the previous video fragment, and commitAllowingStateLoss avoids an
        // exception once state has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ad_fragment, AdVideoFragment.newInstance(mediaFile, null, allowDisable))
                .commitAllowingStateLoss();
    }

    @Override
    public void setInfo(AdPlay.Info info) {
        this.info = info;
    }

    @Override
    public void setClickInfo(AdPlay.ClickInfo clickInfo) {
        this.clickInfo = clickInfo;
    }

    @Override
    public void setMediaFile(XMLVastModels.MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    @Override
    public void play(XMLVastModels.MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        startFragment();
    }

    @Override
    public void setAllowDisable(boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void show() {
        Activity activity = handler == null ? null : handler.getActivity();
        // Needs a live FragmentActivity for its support fragment manager; otherwise nothing is
        // shown and showing stays false.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) return;
        try {
            // Set first so isShowing is true at once; cleared again if show throws
            // IllegalStateException, as it does after the activity saved its state.
            showing = true;
            show(((FragmentActivity) activity).getSupportFragmentManager(), "ad_play");
        } catch (IllegalStateException e) {
            showing = false;
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void dismiss() {
        // A second call, or one before show, does nothing.
        if (!showing) return;
        showing = false;
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs before onDismiss, so a dismiss listener after Back already reads the skip
        // result.
        result = ActivityResult.ad_return_skip.index();
        GlobalVar.GlobalVars().action("player_close", 0);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also covers closes not made through dismiss(), such as Back.
        showing = false;
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }

    @Override
    public int getResult() {
        return result;
    }
}
