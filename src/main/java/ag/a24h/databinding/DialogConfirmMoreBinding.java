/*
 * Binds the dialog_confirm_more layout to nineteen public fields: eighteen children found by id
 * and mainViewWindow, the FrameBaseLayout root itself. inflate builds the tree from that layout
 * and passes its root to bind. bind checks each child in a fixed order and throws a
 * NullPointerException naming the first id that is absent. Otherwise it builds the binding through
 * the private constructor, so every field of any instance is non-null. Several fields share
 * similar names but come from distinct ids and types, so the field chosen decides which view is
 * touched.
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

public final class DialogConfirmMoreBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  /**
   * Bound from btn_close and typed as ImageView; it is a different view from buttonClose, which
   * comes from button_close and is a Button.
   */
  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonMore;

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
  public final LinearLayout info;

  /**
   * Bound as a LinearLayout, so the view with id loader in this layout must be that class.
   */
  @NonNull
  public final LinearLayout loader;

  /**
   * The root itself, so mainViewWindow and getRoot return the same object.
   */
  @NonNull
  public final FrameBaseLayout mainViewWindow;

  @NonNull
  public final ImageView ok;

  @NonNull
  public final TextView process;

  @NonNull
  public final TextView productInfo;

  @NonNull
  public final TextView productTitle;

  /**
   * scrim and scrim1 come from two separate ids, scrim and scrim1, and are both FrameLayouts.
   */
  @NonNull
  public final FrameLayout scrim;

  @NonNull
  public final FrameLayout scrim1;

  @NonNull
  public final TextView title;

  private DialogConfirmMoreBinding(@NonNull FrameBaseLayout rootView, @NonNull ImageView btnClose,
      @NonNull Button buttonClose, @NonNull Button buttonMore, @NonNull Button buttonOk,
      @NonNull LinearLayout buttons, @NonNull LinearLayout content, @NonNull TextView description,
      @NonNull FrameLayout dialog, @NonNull ImageView error, @NonNull LinearLayout info,
      @NonNull LinearLayout loader, @NonNull FrameBaseLayout mainViewWindow, @NonNull ImageView ok,
      @NonNull TextView process, @NonNull TextView productInfo, @NonNull TextView productTitle,
      @NonNull FrameLayout scrim, @NonNull FrameLayout scrim1, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.buttonClose = buttonClose;
    this.buttonMore = buttonMore;
    this.buttonOk = buttonOk;
    this.buttons = buttons;
    this.content = content;
    this.description = description;
    this.dialog = dialog;
    this.error = error;
    this.info = info;
    this.loader = loader;
    this.mainViewWindow = mainViewWindow;
    this.ok = ok;
    this.process = process;
    this.productInfo = productInfo;
    this.productTitle = productTitle;
    this.scrim = scrim;
    this.scrim1 = scrim1;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only informs layout params; attaching is done by addView below and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_confirm_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmMoreBinding bind(@NonNull View rootView) {
    int id;
    // Because each step writes id before its lookup, a break leaves id pointing at the first view
    // in this order that was not found.
    missingId: {
      id = R.id.btn_close;
      // The variable's type fixes what the lookup returns; a view of another class under this id
      // fails with a ClassCastException here rather than being reported as missing.
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_more;
      Button buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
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

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.loader;
      LinearLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // This step has no lookup and cannot break; it only casts the root, which must be a
      // FrameBaseLayout.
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

      id = R.id.product_info;
      TextView productInfo = ViewBindings.findChildViewById(rootView, id);
      if (productInfo == null) {
        break missingId;
      }

      id = R.id.product_title;
      TextView productTitle = ViewBindings.findChildViewById(rootView, id);
      if (productTitle == null) {
        break missingId;
      }

      id = R.id.scrim;
      FrameLayout scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      // Checked separately from scrim, so a layout with only one of the two ids still fails here.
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

      // All eighteen looked-up views are non-null at this point, since each null result left the
      // block earlier.
      return new DialogConfirmMoreBinding((FrameBaseLayout) rootView, btnClose, buttonClose,
          buttonMore, buttonOk, buttons, content, description, dialog, error, info, loader,
          mainViewWindow, ok, process, productInfo, productTitle, scrim, scrim1, title);
    }
    // Reached only by a break, so id is always one of the eighteen looked-up ids and never the
    // root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
