/*
 * Binds the fragment_ad_overlay layout, whose root is a FrameBaseLayout, to typed fields for its
 * progress frames, button containers, link button and skip button. Inflation goes through bind,
 * which checks six children in a fixed order and throws with the name of the first missing one.
 * The root is exposed twice, through getRoot and as main.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Constructed only by bind, so all fields are non-null views from one tree.
 */
public final class FragmentAdOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout adProgress;

  @NonNull
  public final FrameLayout adProgressMain;

  @NonNull
  public final FrameLayout buttons;

  @NonNull
  public final FrameLayout fackeFocus;

  @NonNull
  public final LinearLayout linkButton;

  /**
   * Refers to the root view itself, not to a separate child.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final Button skip;

  private FragmentAdOverlayBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout adProgress,
      @NonNull FrameLayout adProgressMain, @NonNull FrameLayout buttons,
      @NonNull FrameLayout fackeFocus, @NonNull LinearLayout linkButton,
      @NonNull FrameBaseLayout main, @NonNull Button skip) {
    this.rootView = rootView;
    this.adProgress = adProgress;
    this.adProgressMain = adProgressMain;
    this.buttons = buttons;
    this.fackeFocus = fackeFocus;
    this.linkButton = linkButton;
    this.main = main;
    this.skip = skip;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only shapes layout params here. When attachToParent is true, parent must
    // be non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_ad_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run ad_progress, ad_progress_main, buttons, fackeFocus, link_button, skip. With
   * fackeFocus and skip both absent, the exception names fackeFocus.
   */
  @NonNull
  public static FragmentAdOverlayBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.ad_progress;
      FrameLayout adProgress = ViewBindings.findChildViewById(rootView, id);
      if (adProgress == null) {
        break missingId;
      }

      id = R.id.ad_progress_main;
      FrameLayout adProgressMain = ViewBindings.findChildViewById(rootView, id);
      if (adProgressMain == null) {
        break missingId;
      }

      id = R.id.buttons;
      FrameLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.fackeFocus;
      FrameLayout fackeFocus = ViewBindings.findChildViewById(rootView, id);
      if (fackeFocus == null) {
        break missingId;
      }

      id = R.id.link_button;
      LinearLayout linkButton = ViewBindings.findChildViewById(rootView, id);
      if (linkButton == null) {
        break missingId;
      }

      // main needs no lookup, so id stays at link_button's value. The cast throws
      // ClassCastException if the root is another type.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.skip;
      Button skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // rootView and main are the same object, passed twice.
      return new FragmentAdOverlayBinding((FrameBaseLayout) rootView, adProgress, adProgressMain,
          buttons, fackeFocus, linkButton, main, skip);
    }
    // Only reachable through a break, with id naming the failed lookup in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
