/*
 * Binds the dialog_pay layout: a FrameLayout root holding a dialog_view frame and a pay_fragment
 * FragmentContainerView. The inflate overloads build the view tree and hand its root to bind. bind
 * checks that both children exist before creating the binding, and otherwise throws with the
 * missing id's name.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogPayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout dialogView;

  @NonNull
  public final FragmentContainerView payFragment;

  private DialogPayBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout dialogView,
      @NonNull FragmentContainerView payFragment) {
    this.rootView = rootView;
    this.dialogView = dialogView;
    this.payFragment = payFragment;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only shapes the layout params. Attaching happens separately and needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * dialog_view is checked before pay_fragment, so when both are absent the error names
   * dialog_view.
   */
  @NonNull
  public static DialogPayBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.dialog_view;
      FrameLayout dialogView = ViewBindings.findChildViewById(rootView, id);
      if (dialogView == null) {
        break missingId;
      }

      id = R.id.pay_fragment;
      FragmentContainerView payFragment = ViewBindings.findChildViewById(rootView, id);
      if (payFragment == null) {
        break missingId;
      }

      // The cast to FrameLayout fails with ClassCastException if the root passed in is some other
      // view type.
      return new DialogPayBinding((FrameLayout) rootView, dialogView, payFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
