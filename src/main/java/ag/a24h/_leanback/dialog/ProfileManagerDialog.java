/*
 * Builds a plain vertical layout in code and fills it with a header, one button per profile from
 * Profiles.list, and an add button. Choosing a profile opens ProfilesActionDialog with rename,
 * avatar and delete choices, and each of these follow-ups calls reload(). reload() fetches the
 * profiles again and rebuilds the whole list. The static isShow flag is set in show() and cleared
 * in dismiss().
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.AvatarDialog;
import ag.a24h.dialog.ChangeNameDialog;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Profile settings: the account's profiles to rename, re-picture or delete, and "add a profile". */
public class ProfileManagerDialog extends EventDialog {
    /**
     * Shared by all instances, so it reflects only the most recent show or dismiss of any of them.
     */
    public static boolean isShow = false;
    /**
     * Prefix for metric keys: used alone for the page itself, and with _create or _edit for the
     * follow-up dialogs.
     */
    protected String pageKey = "profile_settings";
    protected LinearLayout list;

    public ProfileManagerDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title bar removal is requested before any content is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Metrics.pageIndex(pageKey);
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER);
        list.setBackgroundColor(Color.argb(230, 0, 0, 0));
        setContentView(list);
        initWindow();
        reload();
    }

    @Override
    public void show() {
        isShow = true;
        super.show();
    }

    @Override
    public void dismiss() {
        isShow = false;
        super.dismiss();
    }

    protected void reload() {
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                show(profiles);
            }

            @Override
            public void onError(int code, Message message) {
                // Load errors are reported through GlobalVar with 4L, and the list keeps its
                // previous content.
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    protected void show(Profiles[] profiles) {
        // Clearing first lets every reload rebuild the list from scratch, header included.
        list.removeAllViews();
        TextView head = new TextView(getContext());
        head.setTextColor(Color.WHITE);
        head.setTextSize(24);
        head.setText(R.string.profile_manager_title);
        list.addView(head);
        Button first = null;
        for (Profiles p : profiles) {
            Button b = button(p.name, () -> edit(p));
            if (first == null) first = b;
        }
        Button add = button(getContext().getString(R.string.profile_manager_add), this::add);
        // Focus goes to the first profile, or to the add button when there are no profiles. post
        // defers the request until the new buttons are attached.
        Button focus = first == null ? add : first;
        focus.post(focus::requestFocus);
    }

    /**
     * Creates the button and appends it to the list at once, so the order of calls sets the order
     * on screen.
     */
    private Button button(String text, Runnable click) {
        Button b = new Button(getContext());
        b.setFocusableInTouchMode(true);
        b.setText(text);
        b.setMinWidth(GlobalVar.scaleVal(300));
        b.setOnClickListener(v -> click.run());
        list.addView(b);
        return b;
    }

    protected void add() {
        // After a profile is created, the list is reloaded to show it.
        ProfileManager.instance(pageKey + "_create", (EventsActivity) activity.getActivity()).createProfile(p -> reload());
    }

    protected void edit(Profiles profile) {
        ProfilesActionDialog dialog = new ProfilesActionDialog(activity);
        // The ids 2, 5 and 3 are matched by the switch in the dismiss listener, not the labels.
        dialog.setItems(profile.name, new Name[]{
                new Name(2, getContext().getString(R.string.profile_manager_rename)),
                new Name(5, getContext().getString(R.string.profile_manager_avatar)),
                new Name(3, getContext().getString(R.string.profile_manager_delete))});
        dialog.setOnDismissListener(d -> {
            // The dialog was closed without a choice, so there is nothing to do.
            if (dialog.getSelect() == null) return;
            EventsActivity a = (EventsActivity) activity.getActivity();
            switch ((int) dialog.getSelect().getId()) {
                case 2: {
                    ChangeNameDialog name = new ChangeNameDialog(pageKey + "_edit", a, true);
                    name.setProfile(profile);
                    name.setOnDismissListener(x -> reload());
                    name.show();
                    break;
                }
                case 5: {
                    AvatarDialog avatar = new AvatarDialog(a);
                    avatar.setProfile(profile);
                    avatar.setOnDismissListener(x -> reload());
                    avatar.show();
                    break;
                }
                case 3:
                    profile.delete(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles p) {
                            // Deleting the current profile also clears the current one.
                            if (Profiles.getCurrent() != null && profile.id.equals(Profiles.getCurrent().id))
                                Profiles.setCurrent(null);
                            reload();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });
                    break;
            }
        });
        dialog.show();
    }
}
