/*
 * Binds the fragment_player_exo layout: a media3 PlayerView and two FrameLayouts found by ID, plus
 * the FrameBaseLayout root, which is also exposed as main. inflate creates the tree and passes it
 * to bind, which checks the three IDs in order and throws with the name of the first missing one.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The private constructor is called only from bind, so each field holds a view located there.
 */
public final class FragmentPlayerExoBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final PlayerView Video;

  @NonNull
  public final FrameLayout exoControllerPlaceholder;

  @NonNull
  public final FrameLayout hide;

  @NonNull
  public final FrameBaseLayout main;

  private FragmentPlayerExoBinding(@NonNull FrameBaseLayout rootView, @NonNull PlayerView Video,
      @NonNull FrameLayout exoControllerPlaceholder, @NonNull FrameLayout hide,
      @NonNull FrameBaseLayout main) {
    this.rootView = rootView;
    this.Video = Video;
    this.exoControllerPlaceholder = exoControllerPlaceholder;
    this.hide = hide;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerExoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerExoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root to parent only when attachToParent is true;
    // parent has to be non-null then.
    View root = inflater.inflate(R.layout.fragment_player_exo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerExoBinding bind(@NonNull View rootView) {
    int id;
    // If any of the three lookups returns null, control breaks out with id set to that ID.
    missingId: {
      id = R.id.Video;
      PlayerView Video = ViewBindings.findChildViewById(rootView, id);
      if (Video == null) {
        break missingId;
      }

      id = R.id.exo_controller_placeholder;
      FrameLayout exoControllerPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (exoControllerPlaceholder == null) {
        break missingId;
      }

      id = R.id.hide;
      FrameLayout hide = ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }

      // The cast comes only after all three lookups succeed, so a missing ID is reported before a
      // root that is not a FrameBaseLayout causes ClassCastException.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      return new FragmentPlayerExoBinding((FrameBaseLayout) rootView, Video, exoControllerPlaceholder, hide,
          main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
