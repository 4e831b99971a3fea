/*
 * Binds the dialog_base_main layout to ten public fields: nine children found by id, one of them a
 * CircleImageView from the de.hdodenhof library, and mainViewWindow, which is the FrameBaseLayout
 * root itself. inflate builds the tree and passes its root to bind. bind checks the children in a
 * fixed order, reports the first missing id by name in a NullPointerException, and otherwise calls
 * the private constructor. Because of this, an instance never has a null field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

public final class DialogBaseMainBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final TextView exit;

  @NonNull
  public final FrameLayout fake;

  @NonNull
  public final FrameLayout iconMenu;

  /**
   * Same object as rootView; both come from one cast of the root in bind.
   */
  @NonNull
  public final FrameBaseLayout mainViewWindow;

  @NonNull
  public final LinearLayout menuItem;

  @NonNull
  public final TextView profile;

  @NonNull
  public final RelativeLayout profileContainer;

  /**
   * Typed as the library's CircleImageView, so the layout must declare that class under
   * profile_image or the assignment in bind fails with a cast error.
   */
  @NonNull
  public final CircleImageView profileImage;

  @NonNull
  public final ImageView scrim;

  @NonNull
  public final TextView settings;

  private DialogBaseMainBinding(@NonNull FrameBaseLayout rootView, @NonNull TextView exit,
      @NonNull FrameLayout fake, @NonNull FrameLayout iconMenu,
      @NonNull FrameBaseLayout mainViewWindow, @NonNull LinearLayout menuItem,
      @NonNull TextView profile, @NonNull RelativeLayout profileContainer,
      @NonNull CircleImageView profileImage, @NonNull ImageView scrim, @NonNull TextView settings) {
    this.rootView = rootView;
    this.exit = exit;
    this.fake = fake;
    this.iconMenu = iconMenu;
    this.mainViewWindow = mainViewWindow;
    this.menuItem = menuItem;
    this.profile = profile;
    this.profileContainer = profileContainer;
    this.profileImage = profileImage;
    this.scrim = scrim;
    this.settings = settings;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBaseMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params are applied to the inflated root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBaseMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView does it when asked, so attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_base_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBaseMainBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks here with id still set to the view that was sought.
    missingId: {
      id = R.id.exit;
      TextView exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.fake;
      FrameLayout fake = ViewBindings.findChildViewById(rootView, id);
      if (fake == null) {
        break missingId;
      }

      id = R.id.icon_menu;
      FrameLayout iconMenu = ViewBindings.findChildViewById(rootView, id);
      if (iconMenu == null) {
        break missingId;
      }

      // Not looked up and never null: this is the root cast, which requires the root to be a
      // FrameBaseLayout.
      FrameBaseLayout mainViewWindow = (FrameBaseLayout) rootView;

      id = R.id.menu_item;
      LinearLayout menuItem = ViewBindings.findChildViewById(rootView, id);
      if (menuItem == null) {
        break missingId;
      }

      id = R.id.profile;
      TextView profile = ViewBindings.findChildViewById(rootView, id);
      if (profile == null) {
        break missingId;
      }

      id = R.id.profile_container;
      RelativeLayout profileContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileContainer == null) {
        break missingId;
      }

      // If the view under profile_image is not a CircleImageView, this assignment throws
      // ClassCastException rather than taking the missing-id path.
      id = R.id.profile_image;
      CircleImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.scrim;
      ImageView scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.settings;
      TextView settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, giving the same object as mainViewWindow.
      return new DialogBaseMainBinding((FrameBaseLayout) rootView, exit, fake, iconMenu,
          mainViewWindow, menuItem, profile, profileContainer, profileImage, scrim, settings);
    }
    // Only the first missing view is named; later ones in the order are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
