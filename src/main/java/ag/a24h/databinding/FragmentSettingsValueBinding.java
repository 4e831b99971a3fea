/*
 * Binds the fragment_settings_value layout: a FrameBaseLayout root holding FrameLayout containers,
 * a TextView and an H24tvButton. inflate builds the tree detached, optionally adds it to a parent
 * afterwards, and calls bind. bind resolves eight children in a fixed order. It returns a binding
 * with every field set, or throws a NullPointerException built from the resource name of the first
 * id not found. The root is held privately for getRoot and is also published as main.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;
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

public final class FragmentSettingsValueBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout addProfile;

  @NonNull
  public final FrameLayout backgroundValue;

  @NonNull
  public final TextView exitQuestion;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout propertyContainer;

  @NonNull
  public final H24tvButton sendButton;

  @NonNull
  public final FrameLayout sendSms;

  @NonNull
  public final FrameLayout valueContent;

  @NonNull
  public final FrameLayout valueFocus;

  private FragmentSettingsValueBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout addProfile, @NonNull FrameLayout backgroundValue,
      @NonNull TextView exitQuestion, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout propertyContainer, @NonNull H24tvButton sendButton,
      @NonNull FrameLayout sendSms, @NonNull FrameLayout valueContent,
      @NonNull FrameLayout valueFocus) {
    this.rootView = rootView;
    this.addProfile = addProfile;
    this.backgroundValue = backgroundValue;
    this.exitQuestion = exitQuestion;
    this.main = main;
    this.propertyContainer = propertyContainer;
    this.sendButton = sendButton;
    this.sendSms = sendSms;
    this.valueContent = valueContent;
    this.valueFocus = valueFocus;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root that bind casts. When
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_settings_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsValueBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      // Lookups go in declaration order, and each sets id first so the code after the block can
      // name the failure. With exit_question and send_sms both absent, addProfile and
      // background_value succeed, exit_question breaks out, and exit_question is the id reported.
      id = R.id.addProfile;
      FrameLayout addProfile = ViewBindings.findChildViewById(rootView, id);
      if (addProfile == null) {
        break missingId;
      }

      id = R.id.background_value;
      FrameLayout backgroundValue = ViewBindings.findChildViewById(rootView, id);
      if (backgroundValue == null) {
        break missingId;
      }

      id = R.id.exit_question;
      TextView exitQuestion = ViewBindings.findChildViewById(rootView, id);
      if (exitQuestion == null) {
        break missingId;
      }

      // The root is cast after three lookups; a root that is not a FrameBaseLayout throws
      // ClassCastException here instead of the missing-view exception.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.property_container;
      FrameLayout propertyContainer = ViewBindings.findChildViewById(rootView, id);
      if (propertyContainer == null) {
        break missingId;
      }

      id = R.id.send_button;
      // findChildViewById is generic, so the result takes the H24tvButton type through the
      // assignment. A view with this id but of another type fails with ClassCastException rather
      // than being treated as missing.
      H24tvButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.send_sms;
      FrameLayout sendSms = ViewBindings.findChildViewById(rootView, id);
      if (sendSms == null) {
        break missingId;
      }

      id = R.id.value_content;
      FrameLayout valueContent = ViewBindings.findChildViewById(rootView, id);
      if (valueContent == null) {
        break missingId;
      }

      id = R.id.value_focus;
      FrameLayout valueFocus = ViewBindings.findChildViewById(rootView, id);
      if (valueFocus == null) {
        break missingId;
      }

      return new FragmentSettingsValueBinding((FrameBaseLayout) rootView, addProfile,
          backgroundValue, exitQuestion, main, propertyContainer, sendButton, sendSms, valueContent,
          valueFocus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
