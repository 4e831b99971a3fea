/*
 * Holds typed references to the views of the fragment_content layout, so callers can reach them
 * without repeated ID lookups. Callers either use an inflate overload, which creates the view tree
 * and passes its root to bind, or hand an already inflated root straight to bind. bind looks up
 * seventeen child IDs in a fixed order and builds the instance only when each of them is found.
 * The root itself serves both as getRoot() and as the main field, so it must be a FrameBaseLayout.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances exist only through bind because the constructor is private, so every public field
 * holds a view that bind has already found.
 */
public final class FragmentContentBinding implements ViewBinding {
  /**
   * Root of the bound tree; the same object is exposed again through main.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FragmentContainerView buttonList;

  @NonNull
  public final FrameLayout detail;

  @NonNull
  public final FragmentContainerView detailList;

  @NonNull
  public final FrameLayout detailListFrame;

  @NonNull
  public final FrameLayout focus2;

  @NonNull
  public final FrameLayout gridContent;

  /**
   * Not looked up by ID: bind casts the root to FrameBaseLayout and stores it here.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout mainDescription;

  @NonNull
  public final FrameLayout menuBorder;

  @NonNull
  public final FrameLayout menuContainer;

  @NonNull
  public final TextView payInfo;

  @NonNull
  public final ImageView scrimDown;

  @NonNull
  public final ImageView scrimUp;

  @NonNull
  public final ScrollView scrollContainer;

  @NonNull
  public final FrameLayout similar;

  @NonNull
  public final FragmentContainerView subButtonList;

  @NonNull
  public final FrameLayout subMenuLayout;

  @NonNull
  public final TextView textDescription;

  private FragmentContentBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FragmentContainerView buttonList, @NonNull FrameLayout detail,
      @NonNull FragmentContainerView detailList, @NonNull FrameLayout detailListFrame,
      @NonNull FrameLayout focus2, @NonNull FrameLayout gridContent, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout mainDescription, @NonNull FrameLayout menuBorder,
      @NonNull FrameLayout menuContainer, @NonNull TextView payInfo, @NonNull ImageView scrimDown,
      @NonNull ImageView scrimUp, @NonNull ScrollView scrollContainer, @NonNull FrameLayout similar,
      @NonNull FragmentContainerView subButtonList, @NonNull FrameLayout subMenuLayout,
      @NonNull TextView textDescription) {
    this.rootView = rootView;
    this.buttonList = buttonList;
    this.detail = detail;
    this.detailList = detailList;
    this.detailListFrame = detailListFrame;
    this.focus2 = focus2;
    this.gridContent = gridContent;
    this.main = main;
    this.mainDescription = mainDescription;
    this.menuBorder = menuBorder;
    this.menuContainer = menuContainer;
    this.payInfo = payInfo;
    this.scrimDown = scrimDown;
    this.scrimUp = scrimUp;
    this.scrollContainer = scrollContainer;
    this.similar = similar;
    this.subButtonList = subButtonList;
    this.subMenuLayout = subMenuLayout;
    this.textDescription = textDescription;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent to the inflater with false lets the root take the parent's layout params
    // without being attached. The explicit addView below attaches it only when asked, and with
    // attachToParent true the parent has to be non-null.
    View root = inflater.inflate(R.layout.fragment_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated root goes through the same ID checks as a root supplied from outside.
    return bind(root);
  }

  @NonNull
  public static FragmentContentBinding bind(@NonNull View rootView) {
    // Holds the ID being checked, so after a break it names the view that was missing.
    int id;
    // Every failed lookup breaks out of this block with id still set; only a full run reaches the
    // return statement.
    missingId: {
      id = R.id.buttonList;
      FragmentContainerView buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.detail;
      FrameLayout detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.detailList;
      FragmentContainerView detailList = ViewBindings.findChildViewById(rootView, id);
      if (detailList == null) {
        break missingId;
      }

      id = R.id.detailListFrame;
      FrameLayout detailListFrame = ViewBindings.findChildViewById(rootView, id);
      if (detailListFrame == null) {
        break missingId;
      }

      id = R.id.focus2;
      FrameLayout focus2 = ViewBindings.findChildViewById(rootView, id);
      if (focus2 == null) {
        break missingId;
      }

      id = R.id.grid_content;
      FrameLayout gridContent = ViewBindings.findChildViewById(rootView, id);
      if (gridContent == null) {
        break missingId;
      }

      // If the root is not a FrameBaseLayout, this cast throws ClassCastException, but only after
      // the six lookups above have passed; a missing earlier ID is reported first.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.main_description;
      FrameLayout mainDescription = ViewBindings.findChildViewById(rootView, id);
      if (mainDescription == null) {
        break missingId;
      }

      id = R.id.menu_border;
      FrameLayout menuBorder = ViewBindings.findChildViewById(rootView, id);
      if (menuBorder == null) {
        break missingId;
      }

      id = R.id.menu_container;
      FrameLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.pay_info;
      TextView payInfo = ViewBindings.findChildViewById(rootView, id);
      if (payInfo == null) {
        break missingId;
      }

      id = R.id.scrim_down;
      ImageView scrimDown = ViewBindings.findChildViewById(rootView, id);
      if (scrimDown == null) {
        break missingId;
      }

      id = R.id.scrim_up;
      ImageView scrimUp = ViewBindings.findChildViewById(rootView, id);
      if (scrimUp == null) {
        break missingId;
      }

      id = R.id.scrollContainer;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.similar;
      FrameLayout similar = ViewBindings.findChildViewById(rootView, id);
      if (similar == null) {
        break missingId;
      }

      id = R.id.subButtonList;
      FragmentContainerView subButtonList = ViewBindings.findChildViewById(rootView, id);
      if (subButtonList == null) {
        break missingId;
      }

      id = R.id.sub_menu_layout;
      FrameLayout subMenuLayout = ViewBindings.findChildViewById(rootView, id);
      if (subMenuLayout == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      // All seventeen lookups succeeded, so none of the constructor arguments is null.
      return new FragmentContentBinding((FrameBaseLayout) rootView, buttonList, detail, detailList,
          detailListFrame, focus2, gridContent, main, mainDescription, menuBorder, menuContainer,
          payInfo, scrimDown, scrimUp, scrollContainer, similar, subButtonList, subMenuLayout,
          textDescription);
    }
    // Turns the numeric ID into its resource name. For example, if both detail and similar are
    // absent, the checks stop at detail because it comes first, and only that name appears in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
