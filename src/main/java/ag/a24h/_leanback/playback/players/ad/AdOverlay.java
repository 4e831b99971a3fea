/*
 * Shows skip and link buttons over a playing ad and turns their use into app-wide actions. The
 * fragment reacts to the "ad_skip", "ad_link", "ad_finish" and "ad_stop" events to reveal or hide
 * the buttons, and sends "skip_ad" or "ad_link_click" when they are pressed. The static current
 * field lets other code reach the overlay whose view now exists. Enter and Back are consumed here
 * and go to the focused button or to skip.
 */
package ag.a24h._leanback.playback.players.ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ag.a24h.common.Base24hFragment;
import ag.a24h.databinding.FragmentAdOverlayBinding;
import ag.common.tools.GlobalVar;

/**
 * Controls over a playing ad (layout fragment_ad_overlay): the skip button appears once the ad allows it
 * ("ad_skip"), the link button when the ad has a click-through. While an ad shows, the player hands it every key.
 */
public class AdOverlay extends Base24hFragment {
    /**
     * Set when a view is created and cleared when that same overlay's view is destroyed.
     */
    private static AdOverlay current;
    private FragmentAdOverlayBinding binding;
    /**
     * Set only by an "ad_skip" event and cleared on finish or stop, so skip() sends nothing until
     * the ad allows it.
     */
    private boolean skipAllowed = false;

    public static AdOverlay getCurrent() {
        return current;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAdOverlayBinding.inflate(inflater, container, false);
        mMainView = binding.getRoot();
        init();
        binding.skip.setVisibility(View.GONE);
        binding.linkButton.setVisibility(View.GONE);
        binding.skip.setOnClickListener(v -> skip());
        binding.linkButton.setOnClickListener(v -> action("ad_link_click", 0));
        current = this;
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Clears the shared reference only if it still points here, so a newer overlay that was
        // created first stays reachable.
        if (current == this) current = null;
        binding = null;
        super.onDestroyView();
    }

    private void skip() {
        if (!skipAllowed) return;
        action("skip_ad", 0);
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        // Events that arrive after onDestroyView cleared the binding are ignored.
        if (binding == null) return;
        switch (event) {
            case "ad_skip":
                skipAllowed = true;
                binding.skip.setVisibility(View.VISIBLE);
                binding.skip.requestFocus();
                break;
            case "ad_link":
                binding.linkButton.setVisibility(View.VISIBLE);
                break;
            case "ad_finish":
            case "ad_stop":
                skipAllowed = false;
                binding.skip.setVisibility(View.GONE);
                binding.linkButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other non-down actions are consumed without acting, so each press acts only
        // once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (GlobalVar.isEnter(event)) {
            View f = mMainView == null ? null : mMainView.findFocus();
            // Enter on the link button opens the link. Enter anywhere else tries to skip, which
            // does nothing until skipping is allowed.
            if (f == binding.linkButton) action("ad_link_click", 0);
            else skip();
            return true;
        }
        if (GlobalVar.isBack(event)) {
            skip();
            return true;
        }
        // Other keys are not consumed and go on to the player.
        return false;
    }
}
