/*
 * Binds the fragment_settings_exit2 layout, a FrameBaseLayout root with a Button and a TextView.
 * inflate builds the tree detached and hands the root to bind. bind resolves button, then
 * exit_question, then reuses the root as main. A binding is returned only when both lookups
 * succeed; otherwise the labeled block is left and a NullPointerException carries the resource
 * name of the id that failed.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsExit2Binding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView exitQuestion;

  @NonNull
  public final FrameBaseLayout main;

  private FragmentSettingsExit2Binding(@NonNull FrameBaseLayout rootView, @NonNull Button button,
      @NonNull TextView exitQuestion, @NonNull FrameBaseLayout main) {
    this.rootView = rootView;
    this.button = button;
    this.exitQuestion = exitQuestion;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsExit2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsExit2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the returned view. With attachToParent true, the
    // parent must be non-null for the following addView.
    View root = inflater.inflate(R.layout.fragment_settings_exit2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsExit2Binding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // Lookup order decides the reported id: with both children absent, the message names button,
      // not exit_question.
      id = R.id.exit_question;
      TextView exitQuestion = ViewBindings.findChildViewById(rootView, id);
      if (exitQuestion == null) {
        break missingId;
      }

      FrameBaseLayout main = (FrameBaseLayout) rootView;

      return new FragmentSettingsExit2Binding((FrameBaseLayout) rootView, button, exitQuestion,
          main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
