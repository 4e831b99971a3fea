/*
 * Gives typed access to the fragment_playback_manager layout: six child views found by ID under a
 * FrameBaseLayout root, which also fills main. inflate builds the tree and hands the root to bind.
 * bind verifies each ID in order and throws on the first that is absent; otherwise it returns a
 * fully populated instance.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Construction is private and only reached from bind once every lookup has passed.
 */
public final class FragmentPlaybackManagerBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout hider;

  /**
   * Not a child: bind stores the root cast to FrameBaseLayout here.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FragmentContainerView playFromBegin;

  @NonNull
  public final FrameLayout playerControls;

  @NonNull
  public final ImageView playerFade;

  @NonNull
  public final FrameLayout playerTools;

  @NonNull
  public final RelativeLayout videoHolder;

  private FragmentPlaybackManagerBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout hider, @NonNull FrameBaseLayout main,
      @NonNull FragmentContainerView playFromBegin, @NonNull FrameLayout playerControls,
      @NonNull ImageView playerFade, @NonNull FrameLayout playerTools,
      @NonNull RelativeLayout videoHolder) {
    this.rootView = rootView;
    this.hider = hider;
    this.main = main;
    this.playFromBegin = playFromBegin;
    this.playerControls = playerControls;
    this.playerFade = playerFade;
    this.playerTools = playerTools;
    this.videoHolder = videoHolder;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaybackManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaybackManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater. The root is added to parent explicitly when
    // attachToParent is true, which requires parent to be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_playback_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaybackManagerBinding bind(@NonNull View rootView) {
    int id;
    // Each null result breaks out with id naming the failed lookup, skipping the remaining ones.
    missingId: {
      id = R.id.hider;
      FrameLayout hider = ViewBindings.findChildViewById(rootView, id);
      if (hider == null) {
        break missingId;
      }

      // The cast happens after hider is found; a root of another type throws ClassCastException
      // here, before the remaining IDs are checked.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.play_from_begin;
      FragmentContainerView playFromBegin = ViewBindings.findChildViewById(rootView, id);
      if (playFromBegin == null) {
        break missingId;
      }

      id = R.id.player_controls;
      FrameLayout playerControls = ViewBindings.findChildViewById(rootView, id);
      if (playerControls == null) {
        break missingId;
      }

      id = R.id.player_fade;
      ImageView playerFade = ViewBindings.findChildViewById(rootView, id);
      if (playerFade == null) {
        break missingId;
      }

      id = R.id.player_tools;
      FrameLayout playerTools = ViewBindings.findChildViewById(rootView, id);
      if (playerTools == null) {
        break missingId;
      }

      id = R.id.videoHolder;
      RelativeLayout videoHolder = ViewBindings.findChildViewById(rootView, id);
      if (videoHolder == null) {
        break missingId;
      }

      return new FragmentPlaybackManagerBinding((FrameBaseLayout) rootView, hider, main,
          playFromBegin, playerControls, playerFade, playerTools, videoHolder);
    }
    // For example, a tree that has hider, play_from_begin and player_controls but no player_fade
    // ends up here with id equal to player_fade, and that resource name is placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
