/*
 * Binds the dialog_speed_test_dialog layout, exposing its buttons, text fields, image and
 * containers as typed fields. The inflate overloads create the view tree from that layout and pass
 * its root to bind. bind requires all ten child views to be present and checks them one at a time
 * in a fixed order. It throws a NullPointerException naming the first absent id, and the root
 * itself must be a FrameLayout.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind through the private constructor, so each field's view has already
 * been verified to exist under the root.
 */
public final class DialogSpeedTestDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final H24tvButton btnCancel;

  @NonNull
  public final H24tvButton btnRetest;

  @NonNull
  public final LinearLayout button;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView out;

  @NonNull
  public final TextView progress;

  @NonNull
  public final LinearLayout progressLineContainer;

  @NonNull
  public final TextView speed;

  @NonNull
  public final H24tvButton stopButton;

  @NonNull
  public final FrameLayout stopButtons;

  private DialogSpeedTestDialogBinding(@NonNull FrameLayout rootView,
      @NonNull H24tvButton btnCancel, @NonNull H24tvButton btnRetest, @NonNull LinearLayout button,
      @NonNull TextView name, @NonNull ImageView out, @NonNull TextView progress,
      @NonNull LinearLayout progressLineContainer, @NonNull TextView speed,
      @NonNull H24tvButton stopButton, @NonNull FrameLayout stopButtons) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRetest = btnRetest;
    this.button = button;
    this.name = name;
    this.out = out;
    this.progress = progress;
    this.progressLineContainer = progressLineContainer;
    this.speed = speed;
    this.stopButton = stopButton;
    this.stopButtons = stopButtons;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form: no parent, so nothing is attached and no container layout params are
   * applied.
   */
  @NonNull
  public static DialogSpeedTestDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedTestDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. parent still supplies layout params, and attaching
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_speed_test_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if the layout lacks both speed and stopButtons, checking stops at speed, so only
   * speed is named in the exception.
   */
  @NonNull
  public static DialogSpeedTestDialogBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // The lookup result is assigned to an H24tvButton local, so a view of another class under
      // this id fails with ClassCastException instead of the missing-view error.
      H24tvButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnRetest;
      H24tvButton btnRetest = ViewBindings.findChildViewById(rootView, id);
      if (btnRetest == null) {
        break missingId;
      }

      id = R.id.button;
      LinearLayout button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.out;
      ImageView out = ViewBindings.findChildViewById(rootView, id);
      if (out == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressLineContainer;
      LinearLayout progressLineContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressLineContainer == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.stopButton;
      H24tvButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.stopButtons;
      FrameLayout stopButtons = ViewBindings.findChildViewById(rootView, id);
      if (stopButtons == null) {
        break missingId;
      }

      // Reached only after all ten checks pass. Casting the root throws ClassCastException if it
      // is not a FrameLayout.
      return new DialogSpeedTestDialogBinding((FrameLayout) rootView, btnCancel, btnRetest, button,
          name, out, progress, progressLineContainer, speed, stopButton, stopButtons);
    }
    // id still holds the value set just before the failed lookup, so the message names exactly
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
