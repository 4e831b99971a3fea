/*
 * Binds the dialog_amount layout to eleven public view fields plus the root. inflate builds the
 * tree from that layout and passes its root to bind. bind finds ten children by id in a fixed
 * order, throws on the first one missing, and otherwise constructs the binding, so every field is
 * non-null once an instance exists. The root must be a FrameBaseLayout, and main is that root
 * itself rather than a child.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogAmountBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout balance;

  @NonNull
  public final TextView balanceValue;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final TextView currency;

  @NonNull
  public final ImageView currencyImage;

  /**
   * Same object as rootView and as getRoot, not a separate child.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView placeholder;

  /**
   * Held as a plain View, so the rectangle_2 lookup accepts a view of any class.
   */
  @NonNull
  public final View rectangle2;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView value;

  private DialogAmountBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout balance,
      @NonNull TextView balanceValue, @NonNull Button btnExit, @NonNull Button btnNext,
      @NonNull TextView currency, @NonNull ImageView currencyImage, @NonNull FrameBaseLayout main,
      @NonNull TextView placeholder, @NonNull View rectangle2, @NonNull TextView title,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.balance = balance;
    this.balanceValue = balanceValue;
    this.btnExit = btnExit;
    this.btnNext = btnNext;
    this.currency = currency;
    this.currencyImage = currencyImage;
    this.main = main;
    this.placeholder = placeholder;
    this.rectangle2 = rectangle2;
    this.title = title;
    this.value = value;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_amount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAmountBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so when a lookup yields null and breaks out, id names exactly
    // that view for the exception below.
    missingId: {
      id = R.id.balance;
      // The lookup's result type comes from the variable; a view of another class under this id
      // would fail with a ClassCastException at this assignment instead of a missing-id error.
      FrameLayout balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.balance_value;
      TextView balanceValue = ViewBindings.findChildViewById(rootView, id);
      if (balanceValue == null) {
        break missingId;
      }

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

      id = R.id.currency;
      TextView currency = ViewBindings.findChildViewById(rootView, id);
      if (currency == null) {
        break missingId;
      }

      id = R.id.currency_image;
      ImageView currencyImage = ViewBindings.findChildViewById(rootView, id);
      if (currencyImage == null) {
        break missingId;
      }

      // Taken from the root by cast rather than looked up, so it has no id check and is placed
      // between the currency_image and placeholder lookups.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.placeholder;
      TextView placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.rectangle_2;
      View rectangle2 = ViewBindings.findChildViewById(rootView, id);
      if (rectangle2 == null) {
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

      // Every local is non-null by this point, because each null result broke out of the block
      // before reaching here.
      return new DialogAmountBinding((FrameBaseLayout) rootView, balance, balanceValue, btnExit,
          btnNext, currency, currencyImage, main, placeholder, rectangle2, title, value);
    }
    // The numeric id from the failed step is turned into its resource name so the message shows
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
