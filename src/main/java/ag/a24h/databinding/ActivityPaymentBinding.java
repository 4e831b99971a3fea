/*
 * Gives typed, non-null access to the views of the activity_payment layout. inflate builds the
 * view tree from that layout and hands its root to bind, or bind can be called on a tree that
 * already exists. bind looks up seven required children by id, stops at the first one that is
 * absent and throws. Otherwise it passes every view to the private constructor, so any instance
 * holds all seven children plus the root, which bind casts to FrameLayout.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.LoadingSpinner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityPaymentBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same object that was passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final LoadingSpinner loader;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ImageView stateIcon;

  @NonNull
  public final TextView title;

  @NonNull
  public final FrameLayout titleBar;

  /**
   * Typed as WebView, so callers can drive it directly without a cast.
   */
  @NonNull
  public final WebView wb;

  private ActivityPaymentBinding(@NonNull FrameLayout rootView, @NonNull Button buttonClose,
      @NonNull LoadingSpinner loader, @NonNull TextView messageText, @NonNull ImageView stateIcon,
      @NonNull TextView title, @NonNull FrameLayout titleBar, @NonNull WebView wb) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.loader = loader;
    this.messageText = messageText;
    this.stateIcon = stateIcon;
    this.title = title;
    this.titleBar = titleBar;
    this.wb = wb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so no layout params are taken from a parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the inflater can build the root's layout params from it, but the
    // inflater never attaches; with attachToParent true the parent must be non-null, since addView
    // is called on it.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break out of this labeled block leaves id holding
    // the missing view's id; the lookups run in a fixed order, so the first absent view in that
    // order is the one reported.
    missingId: {
      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.loader;
      LoadingSpinner loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.state_icon;
      ImageView stateIcon = ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_bar;
      FrameLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.wb;
      WebView wb = ViewBindings.findChildViewById(rootView, id);
      if (wb == null) {
        break missingId;
      }

      return new ActivityPaymentBinding((FrameLayout) rootView, buttonClose, loader, messageText,
          stateIcon, title, titleBar, wb);
    }
    // Reached only through a break; the numeric id becomes its resource name in package:type/entry
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
