/*
 * Binds the fragment_settings_enter layout, whose root is a FrameBaseLayout holding one Button.
 * inflate creates the tree and defers to bind. bind finds the button under the root, reuses the
 * root as main, and returns the binding, or throws a NullPointerException naming the missing id.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsEnterBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final FrameBaseLayout main;

  private FragmentSettingsEnterBinding(@NonNull FrameBaseLayout rootView, @NonNull Button button,
      @NonNull FrameBaseLayout main) {
    this.rootView = rootView;
    this.button = button;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsEnterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsEnterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_enter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsEnterBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      // id is set before each lookup so the code after the block can turn it into a resource name
      // for the error message.
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // main and rootView refer to the same object; a root that is not a FrameBaseLayout throws
      // ClassCastException here.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      return new FragmentSettingsEnterBinding((FrameBaseLayout) rootView, button, main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
