package ag.a24h._leanback.playback.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ag.a24h.api.FailOver;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.common.EventsActivity;
import ag.a24h.databinding.FragmentMoreDialogBinding;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

/**
 * Back in full-screen playback (TV-only, fail-over, no deep link): playback pauses and this menu offers
 * continue (cancel: the player resumes), all channels (EPG), sound/subtitles, settings, or leaving the player
 * (to the rows; out of the app in TV-only or fail-over). Layout fragment_more_dialog.
 */
public class PlayerMoreDialog extends EventDialog {
    private FragmentMoreDialogBinding binding;
    private long progress = 0;

    public PlayerMoreDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = FragmentMoreDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initWindow();
        binding.continueButton.setOnClickListener(v -> click("continue", this::cancel));
        binding.exitButton.setOnClickListener(v -> click("exit", () -> {
            dismiss();
            // Leaves the player: back to the rows, or out of the app where there are none (TV-only, fail-over).
            if (OnlyTV.isActive() || FailOver.isFailOver) WinTools.exitApp();
            else GlobalVar.GlobalVars().action("hide_playback_call", 0);
        }));
        binding.allButton.setOnClickListener(v -> click("all", () -> {
            dismiss();
            GlobalVar.GlobalVars().action("show_epg_main", 2);
        }));
        binding.settingsButton.setOnClickListener(v -> click("settings", () -> {
            dismiss();
            PlaySettingsDialog settings = new PlaySettingsDialog(activity);
            settings.setOnDismissListener(d -> cancel());   // plays on once the settings close, as Continue does
            settings.show();
        }));
        binding.audioButton.setOnClickListener(v -> click("audio", () -> {
            dismiss();
            new LanguageDialog(activity).show();
        }));
        binding.subtitleButton.setOnClickListener(v -> click("subtitle", () -> {
            dismiss();
            new LanguageDialog(activity).show();
        }));
        binding.audioButton.setVisibility(PlaybackOptions.getAudioTracks().size() > 1 ? View.VISIBLE : View.GONE);
        binding.subtitleButton.setVisibility(PlaybackOptions.getSubtitleTracks().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void click(String name, Runnable run) {
        Metrics.event("click_" + name, progress / 1000);
        run.run();
    }

    /** Position (ms) of the playback that was left. */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public void show() {
        super.show();
        GlobalVar.GlobalVars().action("player_pause", 0);
        if (binding != null) binding.continueButton.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
