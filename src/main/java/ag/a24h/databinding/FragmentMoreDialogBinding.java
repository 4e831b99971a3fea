/*
 * Binds the views of the fragment_more_dialog layout: seven child views (six buttons and a
 * RelativeLayout) found by ID under a FrameBaseLayout root. The inflate overloads create the tree
 * and pass its root to bind. bind checks each ID in turn and reports the first missing one by
 * name; otherwise it returns an instance whose fields all hold views from that tree.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The private constructor means only bind produces instances, after every lookup has passed.
 */
public final class FragmentMoreDialogBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button allButton;

  @NonNull
  public final Button audioButton;

  @NonNull
  public final RelativeLayout bg;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Button exitButton;

  /**
   * Same object as rootView, assigned by casting the root rather than by ID lookup.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final Button settingsButton;

  @NonNull
  public final Button subtitleButton;

  private FragmentMoreDialogBinding(@NonNull FrameBaseLayout rootView, @NonNull Button allButton,
      @NonNull Button audioButton, @NonNull RelativeLayout bg, @NonNull Button continueButton,
      @NonNull Button exitButton, @NonNull FrameBaseLayout main, @NonNull Button settingsButton,
      @NonNull Button subtitleButton) {
    this.rootView = rootView;
    this.allButton = allButton;
    this.audioButton = audioButton;
    this.bg = bg;
    this.continueButton = continueButton;
    this.exitButton = exitButton;
    this.main = main;
    this.settingsButton = settingsButton;
    this.subtitleButton = subtitleButton;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoreDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root: no parent, no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoreDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attachment happens through addView only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_more_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoreDialogBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order. The first absent ID leaves the block with id still pointing at
    // it, so later views are not looked up.
    missingId: {
      id = R.id.all_button;
      Button allButton = ViewBindings.findChildViewById(rootView, id);
      if (allButton == null) {
        break missingId;
      }

      id = R.id.audio_button;
      Button audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      id = R.id.bg;
      RelativeLayout bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.exit_button;
      Button exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      // A root that is not a FrameBaseLayout throws ClassCastException here, after the five
      // lookups above succeed.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.settings_button;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.subtitle_button;
      Button subtitleButton = ViewBindings.findChildViewById(rootView, id);
      if (subtitleButton == null) {
        break missingId;
      }

      return new FragmentMoreDialogBinding((FrameBaseLayout) rootView, allButton, audioButton, bg,
          continueButton, exitButton, main, settingsButton, subtitleButton);
    }
    // For example, a layout without settings_button but with every earlier ID reaches this point
    // with id set to settings_button, whose resource name then goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
