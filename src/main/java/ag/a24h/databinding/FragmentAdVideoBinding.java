/*
 * Binds the fragment_ad_video layout, giving typed access to its media3 PlayerView, skip and
 * payment controls, button frame and time text. The inflate overloads build the tree and call
 * bind. bind checks six children in a fixed order and stops at the first missing one, throwing
 * with its resource name. The FrameBaseLayout root is exposed both by getRoot and as main.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Only bind creates instances, after every child has been found, so no field is null.
 */
public final class FragmentAdVideoBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final PlayerView Video;

  @NonNull
  public final FrameLayout bgSkip2;

  @NonNull
  public final FrameLayout buttons;

  /**
   * The root view itself, assigned in bind without a lookup.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final Button payment;

  @NonNull
  public final FrameLayout skip;

  @NonNull
  public final TextView timeView;

  private FragmentAdVideoBinding(@NonNull FrameBaseLayout rootView, @NonNull PlayerView Video,
      @NonNull FrameLayout bgSkip2, @NonNull FrameLayout buttons, @NonNull FrameBaseLayout main,
      @NonNull Button payment, @NonNull FrameLayout skip, @NonNull TextView timeView) {
    this.rootView = rootView;
    this.Video = Video;
    this.bgSkip2 = bgSkip2;
    this.buttons = buttons;
    this.main = main;
    this.payment = payment;
    this.skip = skip;
    this.timeView = timeView;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the check below does it instead. This requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_ad_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: a root missing payment and time_view fails on payment, since that check runs first.
   */
  @NonNull
  public static FragmentAdVideoBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.Video;
      PlayerView Video = ViewBindings.findChildViewById(rootView, id);
      if (Video == null) {
        break missingId;
      }

      id = R.id.bg_skip2;
      FrameLayout bgSkip2 = ViewBindings.findChildViewById(rootView, id);
      if (bgSkip2 == null) {
        break missingId;
      }

      id = R.id.buttons;
      FrameLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      // Skips the lookup, so id still holds the buttons value. A root that is not a
      // FrameBaseLayout causes ClassCastException here.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.payment;
      Button payment = ViewBindings.findChildViewById(rootView, id);
      if (payment == null) {
        break missingId;
      }

      id = R.id.skip;
      FrameLayout skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded.
      return new FragmentAdVideoBinding((FrameBaseLayout) rootView, Video, bgSkip2, buttons, main,
          payment, skip, timeView);
    }
    // Turns the id of the failed lookup into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
