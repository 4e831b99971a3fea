/*
 * Binds the dialog_ad_play layout, whose root is a FrameBaseLayout holding a FragmentContainerView
 * with id ad_fragment. inflate builds the tree and passes it to bind, which needs only that one
 * child lookup; adMain is the root itself, so adMain and getRoot return the same object.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogAdPlayBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FragmentContainerView adFragment;

  @NonNull
  public final FrameBaseLayout adMain;

  private DialogAdPlayBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FragmentContainerView adFragment, @NonNull FrameBaseLayout adMain) {
    this.rootView = rootView;
    this.adFragment = adFragment;
    this.adMain = adMain;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below rather than the inflater, so attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.dialog_ad_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdPlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ad_fragment;
      FragmentContainerView adFragment = ViewBindings.findChildViewById(rootView, id);
      if (adFragment == null) {
        break missingId;
      }

      // No lookup is done here: the root is cast, so this step cannot fail on a missing id, only
      // on a root that is not a FrameBaseLayout.
      FrameBaseLayout adMain = (FrameBaseLayout) rootView;

      return new DialogAdPlayBinding((FrameBaseLayout) rootView, adFragment, adMain);
    }
    // Reached only when ad_fragment was not found, because that is the only break in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
