/*
 * Binds the fragment_preview layout's views: seven children found by ID, including a
 * CircleImageView and several ImageViews, plus the FrameBaseLayout root, which is stored both as
 * rootView and as main. Both inflate overloads build the tree from R.layout.fragment_preview and
 * hand the root to bind. bind checks each ID in sequence and throws with the resource name of the
 * first that is missing; otherwise it returns an instance whose every field is set.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Only bind can construct instances, since the constructor is private.
 */
public final class FragmentPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final TextView bigTitle;

  @NonNull
  public final FrameLayout contentMain;

  @NonNull
  public final ImageView fide;

  @NonNull
  public final FrameLayout hidePreview;

  @NonNull
  public final FrameBaseLayout main;

  /**
   * Looked up with the CircleImageView type, so the view behind the personPreview ID must be of
   * that class or the assignment fails with ClassCastException.
   */
  @NonNull
  public final CircleImageView personPreview;

  @NonNull
  public final ImageView productPreview;

  @NonNull
  public final FrameLayout productPreviewContainer;

  private FragmentPreviewBinding(@NonNull FrameBaseLayout rootView, @NonNull TextView bigTitle,
      @NonNull FrameLayout contentMain, @NonNull ImageView fide, @NonNull FrameLayout hidePreview,
      @NonNull FrameBaseLayout main, @NonNull CircleImageView personPreview,
      @NonNull ImageView productPreview, @NonNull FrameLayout productPreviewContainer) {
    this.rootView = rootView;
    this.bigTitle = bigTitle;
    this.contentMain = contentMain;
    this.fide = fide;
    this.hidePreview = hidePreview;
    this.main = main;
    this.personPreview = personPreview;
    this.productPreview = productPreview;
    this.productPreviewContainer = productPreviewContainer;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only for layout params during inflation. Attaching is done explicitly below when
    // attachToParent is true, and parent is then required to be non-null.
    View root = inflater.inflate(R.layout.fragment_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPreviewBinding bind(@NonNull View rootView) {
    int id;
    // The block ends either in the return below or in a break that carries the failed ID out in
    // id.
    missingId: {
      id = R.id.big_title;
      TextView bigTitle = ViewBindings.findChildViewById(rootView, id);
      if (bigTitle == null) {
        break missingId;
      }

      id = R.id.content_main;
      FrameLayout contentMain = ViewBindings.findChildViewById(rootView, id);
      if (contentMain == null) {
        break missingId;
      }

      id = R.id.fide;
      ImageView fide = ViewBindings.findChildViewById(rootView, id);
      if (fide == null) {
        break missingId;
      }

      id = R.id.hide_preview;
      FrameLayout hidePreview = ViewBindings.findChildViewById(rootView, id);
      if (hidePreview == null) {
        break missingId;
      }

      // Casting after the four lookups above means a missing big_title, content_main, fide or
      // hide_preview is reported before a root of the wrong type raises ClassCastException.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.personPreview;
      CircleImageView personPreview = ViewBindings.findChildViewById(rootView, id);
      if (personPreview == null) {
        break missingId;
      }

      id = R.id.productPreview;
      ImageView productPreview = ViewBindings.findChildViewById(rootView, id);
      if (productPreview == null) {
        break missingId;
      }

      id = R.id.productPreviewContainer;
      FrameLayout productPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (productPreviewContainer == null) {
        break missingId;
      }

      return new FragmentPreviewBinding((FrameBaseLayout) rootView, bigTitle, contentMain, fide,
          hidePreview, main, personPreview, productPreview, productPreviewContainer);
    }
    // For example, if productPreview is absent while all earlier IDs are present, id holds
    // productPreview and its resource name goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
