/*
 * Binds the fragment_settings_general layout, a FrameBaseLayout root with five FrameLayout
 * children and one TextView. The inflate overloads create the tree without attaching it during
 * inflation and pass the root to bind. bind searches for the six children in a fixed order, stops
 * at the first one not found, and reuses the root as main. Callers get either a binding with every
 * field set or a NullPointerException naming the failed id.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsGeneralBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout balance;

  @NonNull
  public final TextView balanceValue;

  @NonNull
  public final FrameLayout bgOver;

  @NonNull
  public final FrameLayout generalContainer;

  @NonNull
  public final FrameLayout generalFocus;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout valueContent;

  private FragmentSettingsGeneralBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout balance, @NonNull TextView balanceValue, @NonNull FrameLayout bgOver,
      @NonNull FrameLayout generalContainer, @NonNull FrameLayout generalFocus,
      @NonNull FrameBaseLayout main, @NonNull FrameLayout valueContent) {
    this.rootView = rootView;
    this.balance = balance;
    this.balanceValue = balanceValue;
    this.bgOver = bgOver;
    this.generalContainer = generalContainer;
    this.generalFocus = generalFocus;
    this.main = main;
    this.valueContent = valueContent;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the caller must add getRoot to
    // a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root, not the parent, and that root is the view bind
    // expects. Any attachment is done afterwards by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    // The block is left by break at the first failed lookup, with id still holding that child's
    // id. For example, if bg_over and value_content are both absent, balance and balance_value are
    // found, bg_over fails, and the message names bg_over.
    missingId: {
      id = R.id.balance;
      FrameLayout balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.balance_value;
      TextView balanceValue = ViewBindings.findChildViewById(rootView, id);
      if (balanceValue == null) {
        break missingId;
      }

      id = R.id.bg_over;
      FrameLayout bgOver = ViewBindings.findChildViewById(rootView, id);
      if (bgOver == null) {
        break missingId;
      }

      id = R.id.general_container;
      FrameLayout generalContainer = ViewBindings.findChildViewById(rootView, id);
      if (generalContainer == null) {
        break missingId;
      }

      id = R.id.general_focus;
      FrameLayout generalFocus = ViewBindings.findChildViewById(rootView, id);
      if (generalFocus == null) {
        break missingId;
      }

      // Because the root is cast here, between lookups, a root of the wrong type throws
      // ClassCastException after the first five children have already been found.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.value_content;
      FrameLayout valueContent = ViewBindings.findChildViewById(rootView, id);
      if (valueContent == null) {
        break missingId;
      }

      return new FragmentSettingsGeneralBinding((FrameBaseLayout) rootView, balance, balanceValue,
          bgOver, generalContainer, generalFocus, main, valueContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
