/*
 * Loads the account's profiles into buttons under a header and focuses the current profile's
 * button. select() puts a PIN check in front of adult profiles when profile access is guarded.
 * start() then switches the profile on the server, stores it as current and last used, closes the
 * dialog, and reloads the app data before broadcasting the change. Key events are blocked for the
 * whole switch and unblocked on each completion or error path.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Switches the profile from the menu: the chosen profile (its PIN when it is adult and profiles are
 * guarded) becomes current, the data reloads and "change_profile" is sent. Back cancels.
 */
public class ProfilesDialog extends EventDialog {
    protected LinearLayout list;

    public ProfilesDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("profiles_dialog");
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER);
        list.setBackgroundColor(Color.argb(230, 0, 0, 0));
        TextView head = new TextView(getContext());
        head.setTextColor(Color.WHITE);
        head.setTextSize(24);
        head.setText(R.string.profiles_title);
        list.addView(head);
        setContentView(list);
        initWindow();
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                Button focus = null;
                for (Profiles p : profiles) {
                    Button b = new Button(getContext());
                    b.setFocusableInTouchMode(true);
                    b.setText(p.name);
                    b.setMinWidth(GlobalVar.scaleVal(300));
                    b.setOnClickListener(v -> select(p));
                    list.addView(b);
                    // The first button is the default, and the current profile's button overrides
                    // it. With profiles A, B and C and B current, focus goes to B.
                    if (focus == null || (Profiles.getCurrent() != null && p.id.equals(Profiles.getCurrent().id))) focus = b;
                }
                if (focus != null) focus.post(focus::requestFocus);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    protected void select(Profiles profile) {
        // Only adult profiles with profile access guarded need the PIN; all others start at once.
        if (profile.isAdult() && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheck(false, "profiles_dialog_password", WinTools.getString(R.string.pincode_access_profile_description), new ParentControlCallback() {
                @Override
                public void success() {
                    start(profile);
                }

                // A cancelled PIN entry leaves this dialog open on the list.
                @Override
                public void cancel() {
                }
            });
        } else
            start(profile);
    }

    protected void start(Profiles profile) {
        // Blocks remote keys, so no input arrives while the profile and data are changing.
        WinTools.blockKeyEvents(true);
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles item) {
                Profiles.setCurrent(item);
                // Stores the id in the "last_profile" preference.
                GlobalVar.GlobalVars().setPrefStr("last_profile", item.id);
                // The dialog closes before the data reload, which then runs with no dialog on
                // screen.
                dismiss();
                DataMain.instance().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        WinTools.blockKeyEvents(false);
                        GlobalVar.GlobalVars().action("change_profile", 0, item);
                    }

                    // Progress text is ignored, and keys stay blocked until onLoad or onError.
                    @Override
                    public void onInfo(String info) {
                    }

                    @Override
                    public void onError(int code, Message message) {
                        WinTools.blockKeyEvents(false);
                        // Each failure unblocks keys first, so the user can act on the error.
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                WinTools.blockKeyEvents(false);
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }
}
