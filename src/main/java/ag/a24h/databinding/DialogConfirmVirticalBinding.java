/*
 * Holds typed references to the views of the dialog_confirm_virtical layout so callers can skip
 * repeated lookups. Both inflate overloads build the view tree and end in bind, and bind can also
 * take a root inflated elsewhere. bind looks up each required child by id in a fixed order and
 * builds the binding only when every one is found. Otherwise it throws, naming the first id it
 * could not find. The root must be a FrameBaseLayout, and it also serves as mainViewWindow.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The constructor is private, so every instance comes from bind, and every public field refers to
 * a view already found under the same root.
 */
public final class DialogConfirmVirticalBinding implements ViewBinding {
  /**
   * The view the layout was inflated into or bound to, returned by getRoot. It is typed as
   * FrameBaseLayout because bind casts the root to that type.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonOk;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView description;

  @NonNull
  public final FrameLayout dialog;

  @NonNull
  public final ImageView error;

  @NonNull
  public final LinearLayout loader;

  /**
   * Same object as rootView: bind assigns the cast root here instead of looking up a child.
   */
  @NonNull
  public final FrameBaseLayout mainViewWindow;

  @NonNull
  public final ImageView ok;

  @NonNull
  public final TextView process;

  @NonNull
  public final FrameLayout scrim;

  @NonNull
  public final FrameLayout scrim1;

  @NonNull
  public final TextView title;

  private DialogConfirmVirticalBinding(@NonNull FrameBaseLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonOk, @NonNull LinearLayout buttons,
      @NonNull LinearLayout content, @NonNull TextView description, @NonNull FrameLayout dialog,
      @NonNull ImageView error, @NonNull LinearLayout loader,
      @NonNull FrameBaseLayout mainViewWindow, @NonNull ImageView ok, @NonNull TextView process,
      @NonNull FrameLayout scrim, @NonNull FrameLayout scrim1, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOk = buttonOk;
    this.buttons = buttons;
    this.content = content;
    this.description = description;
    this.dialog = dialog;
    this.error = error;
    this.loader = loader;
    this.mainViewWindow = mainViewWindow;
    this.ok = ok;
    this.process = process;
    this.scrim = scrim;
    this.scrim1 = scrim1;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static DialogConfirmVirticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmVirticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent while
    // leaving attachment to the check below. When attachToParent is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_confirm_virtical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order. If both button_ok and title are absent, the exception names
   * button_ok, because that check comes first.
   */
  @NonNull
  public static DialogConfirmVirticalBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_ok;
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.dialog;
      FrameLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.error;
      ImageView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.loader;
      LinearLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // No lookup here, so id keeps loader's value. The cast throws ClassCastException, not the
      // missing-view exception, if the root is not a FrameBaseLayout.
      FrameBaseLayout mainViewWindow = (FrameBaseLayout) rootView;

      id = R.id.ok;
      ImageView ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.process;
      TextView process = ViewBindings.findChildViewById(rootView, id);
      if (process == null) {
        break missingId;
      }

      id = R.id.scrim;
      FrameLayout scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.scrim1;
      FrameLayout scrim1 = ViewBindings.findChildViewById(rootView, id);
      if (scrim1 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogConfirmVirticalBinding((FrameBaseLayout) rootView, buttonCancel, buttonOk,
          buttons, content, description, dialog, error, loader, mainViewWindow, ok, process, scrim,
          scrim1, title);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message shows a readable id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
