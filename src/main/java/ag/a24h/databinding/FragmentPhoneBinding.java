/*
 * Binds the fragment_phone layout's views to typed fields: ten children found by ID, plus the
 * FrameBaseLayout root, which is exposed both as getRoot() and as main. The two inflate overloads
 * build the tree from R.layout.fragment_phone and delegate to bind, which is also the entry point
 * for a root inflated elsewhere. bind stops at the first absent ID and throws with its resource
 * name, so a constructed instance never has a null field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every field is final and set once in the private constructor, which only bind calls.
 */
public final class FragmentPhoneBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final TextView codeRetry;

  @NonNull
  public final FrameLayout inputPhone;

  @NonNull
  public final FrameLayout keyboardConteiner;

  @NonNull
  public final FrameBaseLayout main;

  /**
   * Typed as plain View, so the lookup accepts any kind of view with the rectangle_2 ID.
   */
  @NonNull
  public final View rectangle2;

  @NonNull
  public final TextView timer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView value;

  @NonNull
  public final TextView value2;

  private FragmentPhoneBinding(@NonNull FrameBaseLayout rootView, @NonNull Button btnExit,
      @NonNull Button btnNext, @NonNull TextView codeRetry, @NonNull FrameLayout inputPhone,
      @NonNull FrameLayout keyboardConteiner, @NonNull FrameBaseLayout main,
      @NonNull View rectangle2, @NonNull TextView timer, @NonNull TextView title,
      @NonNull TextView value, @NonNull TextView value2) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnNext = btnNext;
    this.codeRetry = codeRetry;
    this.inputPhone = inputPhone;
    this.keyboardConteiner = keyboardConteiner;
    this.main = main;
    this.rectangle2 = rectangle2;
    this.timer = timer;
    this.title = title;
    this.value = value;
    this.value2 = value2;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, giving a root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. When attachToParent is true the root is added to parent below, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhoneBinding bind(@NonNull View rootView) {
    int id;
    // A labelled block lets each failed lookup jump to the shared error code after it, instead of
    // repeating the throw ten times.
    missingId: {
      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.code_retry;
      TextView codeRetry = ViewBindings.findChildViewById(rootView, id);
      if (codeRetry == null) {
        break missingId;
      }

      id = R.id.inputPhone;
      FrameLayout inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      id = R.id.keyboardConteiner;
      FrameLayout keyboardConteiner = ViewBindings.findChildViewById(rootView, id);
      if (keyboardConteiner == null) {
        break missingId;
      }

      // The root must be a FrameBaseLayout or this cast throws ClassCastException. It runs after
      // the five lookups above, so a missing btnExit, for instance, is reported before a wrong
      // root type.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.rectangle_2;
      View rectangle2 = ViewBindings.findChildViewById(rootView, id);
      if (rectangle2 == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      id = R.id.value2;
      TextView value2 = ViewBindings.findChildViewById(rootView, id);
      if (value2 == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views.
      return new FragmentPhoneBinding((FrameBaseLayout) rootView, btnExit, btnNext, codeRetry,
          inputPhone, keyboardConteiner, main, rectangle2, timer, title, value, value2);
    }
    // getResourceName gives the package-qualified name of the ID left in id, which makes the
    // message readable without looking up the number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
