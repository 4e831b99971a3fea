/*
 * Binds the presenter_avatar layout, a FrameLayout root holding two CircleImageView children, bg
 * and image. inflate builds the tree and passes the root to bind. bind looks up bg, then image,
 * and returns a binding holding both, or throws a NullPointerException naming the first id not
 * found.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

public final class PresenterAvatarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircleImageView bg;

  @NonNull
  public final CircleImageView image;

  private PresenterAvatarBinding(@NonNull FrameLayout rootView, @NonNull CircleImageView bg,
      @NonNull CircleImageView image) {
    this.rootView = rootView;
    this.bg = bg;
    this.image = image;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresenterAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresenterAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the call return the layout root. If attachToParent is
    // true, the root is then added with addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.presenter_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresenterAvatarBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      // bg is searched first, so when both children are absent the reported id is bg.
      id = R.id.bg;
      CircleImageView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.image;
      CircleImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after both lookups.
      return new PresenterAvatarBinding((FrameLayout) rootView, bg, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
