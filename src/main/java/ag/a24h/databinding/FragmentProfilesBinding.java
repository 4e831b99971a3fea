/*
 * Holds typed references to the views of the fragment_profiles layout so callers need no repeated
 * id lookups. Either inflate overload builds the view tree and passes its root to bind. bind looks
 * up each required child once and returns the filled binding, or throws naming the first id it
 * could not find. The root FrameLayout is kept privately for getRoot and is also exposed as main.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

public final class FragmentProfilesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircleImageView focusImage;

  @NonNull
  public final FrameLayout main;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView profileLongEdit;

  @NonNull
  public final TextView subTile;

  private FragmentProfilesBinding(@NonNull FrameLayout rootView,
      @NonNull CircleImageView focusImage, @NonNull FrameLayout main, @NonNull TextView name,
      @NonNull TextView profileLongEdit, @NonNull TextView subTile) {
    this.rootView = rootView;
    this.focusImage = focusImage;
    this.main = main;
    this.name = name;
    this.profileLongEdit = profileLongEdit;
    this.subTile = subTile;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // and bind needs that root; the parent, if any, still supplies layout params. When
    // attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfilesBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    // Lookups run in the order shown, so if both name and subTile are absent the exception reports
    // name, the earlier one.
    missingId: {
      id = R.id.focus_image;
      CircleImageView focusImage = ViewBindings.findChildViewById(rootView, id);
      if (focusImage == null) {
        break missingId;
      }

      // The root itself stands in as main. A root that is not a FrameLayout fails this cast with
      // ClassCastException rather than with the missing-view exception.
      FrameLayout main = (FrameLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profile_long_edit;
      TextView profileLongEdit = ViewBindings.findChildViewById(rootView, id);
      if (profileLongEdit == null) {
        break missingId;
      }

      id = R.id.sub_tile;
      TextView subTile = ViewBindings.findChildViewById(rootView, id);
      if (subTile == null) {
        break missingId;
      }

      return new FragmentProfilesBinding((FrameLayout) rootView, focusImage, main, name,
          profileLongEdit, subTile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
