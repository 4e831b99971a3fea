/*
 * Binds the fragment_vod_player_exo layout: a FrameLayout root with an ExoPlayer StyledPlayerView,
 * a ProgressBar and a TextView. Either inflate overload inflates the tree detached and calls bind,
 * which resolves Video, pbLoading and videoInfo in that order. bind returns a binding only when
 * all three are found. Otherwise it throws a NullPointerException naming the first id that came
 * back null.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class FragmentVodPlayerExoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final StyledPlayerView Video;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView videoInfo;

  private FragmentVodPlayerExoBinding(@NonNull FrameLayout rootView,
      @NonNull StyledPlayerView Video, @NonNull ProgressBar pbLoading,
      @NonNull TextView videoInfo) {
    this.rootView = rootView;
    this.Video = Video;
    this.pbLoading = pbLoading;
    this.videoInfo = videoInfo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVodPlayerExoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the caller gets a detached root without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVodPlayerExoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vod_player_exo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVodPlayerExoBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.Video;
      StyledPlayerView Video = ViewBindings.findChildViewById(rootView, id);
      if (Video == null) {
        break missingId;
      }

      // With pbLoading and videoInfo both absent, id holds pbLoading when the block is left, so
      // the message names pbLoading.
      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.videoInfo;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      // The root is cast last, so a root of another type fails with ClassCastException after all
      // three lookups have succeeded.
      return new FragmentVodPlayerExoBinding((FrameLayout) rootView, Video, pbLoading, videoInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
