/*
 * Binds the fragment_auth layout to typed fields for its loader container, code, phone and
 * settings containers, message text and send_ok frame. The inflate overloads create the tree and
 * pass the root to bind. bind requires six children, checks them in a fixed order, and throws
 * naming the first that is absent. The root must be a FrameBaseLayout and is also exposed as main.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The private constructor limits creation to bind, so each field holds a view found in the same
 * tree.
 */
public final class FragmentAuthBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout authLoaderFragmentContainer;

  @NonNull
  public final RelativeLayout codeContainer;

  /**
   * Same object as the root returned by getRoot.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final RelativeLayout phoneContainer;

  @NonNull
  public final FrameLayout sendOk;

  @NonNull
  public final RelativeLayout settingsContainer;

  private FragmentAuthBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout authLoaderFragmentContainer, @NonNull RelativeLayout codeContainer,
      @NonNull FrameBaseLayout main, @NonNull TextView messageText,
      @NonNull RelativeLayout phoneContainer, @NonNull FrameLayout sendOk,
      @NonNull RelativeLayout settingsContainer) {
    this.rootView = rootView;
    this.authLoaderFragmentContainer = authLoaderFragmentContainer;
    this.codeContainer = codeContainer;
    this.main = main;
    this.messageText = messageText;
    this.phoneContainer = phoneContainer;
    this.sendOk = sendOk;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only sets layout params. Attaching is done after inflation and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if phone_container and settings_container are both missing, the message names
   * phone_container, because it is checked earlier.
   */
  @NonNull
  public static FragmentAuthBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.authLoaderFragmentContainer;
      FrameLayout authLoaderFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (authLoaderFragmentContainer == null) {
        break missingId;
      }

      id = R.id.code_container;
      RelativeLayout codeContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeContainer == null) {
        break missingId;
      }

      // The root is cast instead of looked up, so id keeps code_container's value. A root of
      // another type throws ClassCastException, not the missing-view exception.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.phone_container;
      RelativeLayout phoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.send_ok;
      FrameLayout sendOk = ViewBindings.findChildViewById(rootView, id);
      if (sendOk == null) {
        break missingId;
      }

      id = R.id.settings_container;
      RelativeLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      // Reached only after all six lookups return views.
      return new FragmentAuthBinding((FrameBaseLayout) rootView, authLoaderFragmentContainer,
          codeContainer, main, messageText, phoneContainer, sendOk, settingsContainer);
    }
    // id holds the value set before the lookup that failed, so getResourceName reports that view's
    // readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
