/*
 * Shows a full-screen dialog fragment with a menu of the main settings pages on the left and the
 * chosen page's fragment in settings_page. Focusing a menu button swaps the page in place. A
 * click, or opening with a known start id, also moves focus into the page and sends
 * "focus_second". Back from inside a page sends "return_settings" and returns focus to that page's
 * menu button. Back from the menu closes the dialog. show() sets the static self until dismissal,
 * and IsShow() also needs the base dialog's isOpen flag.
 */
package ag.a24h._leanback.settings;

import ag.a24h.R;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The settings screen over the main activity: the main pages on the left, the chosen page's
 * fragment on the right. Back returns from a page to the menu, then closes.
 */
public class SettingsGlobalDialog extends SettingsDialog {
    private static final String TAG = "SettingsGlobalDialog";

    /**
     * Cleared on dismiss only if it still points to this instance.
     */
    private static SettingsGlobalDialog self;

    public static boolean IsShow() {
        return self != null && self.isOpen;
    }

    public static SettingsGlobalDialog getSelf() {
        return self;
    }

    private EventsActivity activity;
    private long startId = 0;
    /**
     * Set to -1 until a page has been loaded. Back then finds no menu button tagged -1 and moves
     * no focus.
     */
    private int currentPage = -1;
    private DialogInterface.OnDismissListener onDismissListener;
    private LinearLayout menu;

    public SettingsGlobalDialog() {
    }

    /**
     * Only this constructor supplies the activity that show() needs. With the no-argument one,
     * show() returns without doing anything.
     */
    public SettingsGlobalDialog(EventsActivity activity) {
        this.activity = activity;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) return;
        try {
            // self is set and opened() is called before the transaction. If the fragment manager
            // throws IllegalStateException, which it does after the activity saved its state, the
            // failure is logged and closed() is called.
            self = this;
            opened();
            show(activity.getSupportFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Log.i(TAG, "show", e);
            closed();
        }
    }

    /** Closes at once (e.g. before a deep link reopens settings). */
    public void dismissQuick() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no frame and a black full-screen theme without a title bar.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Back acts on key-up only, so one press runs back() once.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) return back();
            // Back key-down is consumed too, so the dialog's default cancel-on-back never closes
            // it. Other keys pass on.
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_global, container, false);
        ((TextView) view.findViewById(R.id.settings_title)).setText(R.string.settings_main);
        menu = view.findViewById(R.id.settings_menu);
        for (int id : SettingsManager.MainPages) {
            SettingsManager.SettingsPage page = SettingsManager.getPage(id);
            Button button = new Button(inflater.getContext());
            button.setText(page.titleId);
            button.setTag(id);
            button.setOnFocusChangeListener((v, hasFocus) -> {
                // Focus loads the page without entering it, so moving through the menu previews
                // each page.
                if (hasFocus) openPage(id, false);
            });
            button.setOnClickListener(v -> openPage(id, true));
            menu.addView(button);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Metrics.pageIndex("settings");
        // startId is a long but page ids are ints. A start counts as known only if it equals one
        // of the main pages.
        int start = (int) startId;
        boolean known = false;
        for (int id : SettingsManager.MainPages) known |= id == start;
        // For an unknown start the first button gets focus, and its focus listener loads that page
        // without entering it.
        View first = known ? menu.findViewWithTag(start) : menu.getChildAt(0);
        if (first != null) first.requestFocus();
        // A known start loads its page and moves focus into it.
        if (known) openPage(start, true);
    }

    /** Shows a page on the right; enter moves the focus into it. */
    protected void openPage(int id, boolean enter) {
        SettingsManager.SettingsPage page = SettingsManager.getPage(id);
        // The fragment is not replaced when the page is already shown, has no fragment class, or
        // the dialog is not added. Entering still moves the focus.
        if (id != currentPage && page.fragment != null && isAdded()) {
            try {
                // The page's class is created through its no-argument constructor. On failure the
                // error is logged and the method returns without entering.
                Fragment fragment = (Fragment) page.fragment.newInstance();
                // Commits at once, so the page's views exist before focus is moved into them
                // below.
                getChildFragmentManager().beginTransaction().replace(R.id.settings_page, fragment).commitNowAllowingStateLoss();
                currentPage = id;
                Metrics.pageIndex(page.statName);
                // When the page is not entered, focus is put back on that page's menu button.
                if (!enter && menu.findViewWithTag(id) != null) menu.findViewWithTag(id).requestFocus();
            } catch (IllegalAccessException | java.lang.InstantiationException | RuntimeException e) {
                Log.i(TAG, "page " + id, e);
                return;
            }
        }
        if (enter) {
            GlobalVar.GlobalVars().action("focus_second", id);
            View pageView = getView() == null ? null : getView().findViewById(R.id.settings_page);
            // FOCUS_RIGHT lets the page pick its first focusable view as if focus were arriving
            // from the menu on its left.
            if (pageView != null) pageView.requestFocus(View.FOCUS_RIGHT);
        }
    }

    protected boolean back() {
        View focused = getDialog() == null ? null : getDialog().getCurrentFocus();
        View pageView = getView() == null ? null : getView().findViewById(R.id.settings_page);
        // Focus is inside the page when settings_page is among the focused view's ancestors.
        if (focused != null && pageView != null && isInside(focused, pageView)) {
            GlobalVar.GlobalVars().action("return_settings", 0);
            View item = menu.findViewWithTag(currentPage);
            if (item != null) item.requestFocus();
            return true;
        }
        // With focus in the menu, or with no focus, Back closes the dialog.
        dismissAllowingStateLoss();
        return true;
    }

    private static boolean isInside(View view, View parent) {
        // Climbs the parent chain and stops at the first parent that is not a View, such as the
        // window's root.
        for (Object v = view; v instanceof View; v = ((View) v).getParent())
            if (v == parent) return true;
        return false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (self == this) self = null;
        // The caller's listener runs after self is cleared, so IsShow() already reports false
        // inside it.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
