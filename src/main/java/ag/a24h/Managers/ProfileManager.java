/*
 * Walks the user through creating a viewing profile as a chain of dialogs, each one started from
 * the previous one's dismiss listener. createProfile fetches the available profile types.
 * chooseType lets the user pick one when there are two or more. chooseName asks for the name, and
 * chooseAvatar asks for a picture and then calls Profiles.create. Every path ends by calling
 * Created exactly once: with the new profile, or with null on a cancel or a refusal.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.ProfilesActionDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AvatarDialog;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Creates a profile step by step: who watches (profile type, users/self/profile_types), its name
 * (ChangeNameDialog) and picture (AvatarDialog); then POST users/self/profiles. The result is the new
 * profile, or null when the user backs out or the server refuses (its message is shown).
 */
public class ProfileManager {
    public interface Created {
        void result(Profiles profile);
    }

    protected final String pageKey;
    protected final EventsActivity activity;

    protected ProfileManager(String pageKey, EventsActivity activity) {
        this.pageKey = pageKey;
        this.activity = activity;
    }

    /**
     * Returns a new manager on each call. pageKey is used for the metrics page and is passed to
     * the name dialog.
     */
    public static ProfileManager instance(String pageKey, EventsActivity activity) {
        return new ProfileManager(pageKey, activity);
    }

    public void createProfile(Created created) {
        Metrics.pageIndex(pageKey);
        // No query parameters are sent; the answer is parsed as a JSON array of profile types.
        DataSource.call(new String[]{"users", "self", "profile_types"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles.Profile[] types = null;
                try {
                    types = new Gson().fromJson(data, Profiles.Profile[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // no choice offered
                }
                chooseType(types, created);
            }

            @Override
            public void onError(int code, Message message) {
                // A failed type request is treated like an empty list, so creation still goes on
                // with the default type.
                chooseType(null, created);
            }
        }, null);
    }

    protected void chooseType(Profiles.Profile[] types, Created created) {
        // Fewer than two types skip the picker: no types gives type 1, and a single type gives its
        // own id. For example, [{id:3}] goes straight to chooseName(3).
        if (types == null || types.length < 2) {
            chooseName(types == null || types.length == 0 ? 1 : types[0].getId(), created);
            return;
        }
        Name[] items = new Name[types.length];
        // Each type becomes a Name item with the same id, so the selected item's id is the profile
        // type.
        for (int i = 0; i < types.length; i++) items[i] = new Name(types[i].getId(), types[i].name);
        ProfilesActionDialog dialog = new ProfilesActionDialog(activity);
        dialog.setItems(activity.getString(R.string.profile_type_title), items);
        dialog.setOnDismissListener(d -> {
            // A dismiss with nothing selected is read as backing out.
            if (dialog.getSelect() == null) created.result(null);
            else chooseName(dialog.getSelect().getId(), created);
        });
        dialog.show();
    }

    protected void chooseName(long type, Created created) {
        ChangeNameDialog dialog = new ChangeNameDialog(pageKey, activity, true);
        dialog.setOnDismissListener(d -> {
            // A cancelled name dialog ends the chain; otherwise the typed value is carried forward
            // as the profile name.
            if (dialog.isCancel()) created.result(null);
            else chooseAvatar(type, dialog.getValue(), created);
        });
        dialog.show();
    }

    protected void chooseAvatar(long type, String name, Created created) {
        AvatarDialog dialog = new AvatarDialog(activity);
        dialog.setOnDismissListener(d -> {
            if (dialog.isCancel()) {
                created.result(null);
                return;
            }
            Avatar avatar = dialog.getCurrentAvatar();
            // When no avatar was picked, id 0 is sent.
            Profiles.create(type, name, avatar == null ? 0 : avatar.id, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profile) {
                    // The metric's value is the profile type id.
                    Metrics.event("profile_created", type);
                    created.result(profile);
                }

                @Override
                public void onError(int code, Message message) {
                    // The server's message is shown, then the caller gets null.
                    GlobalVar.GlobalVars().error(message, 4L);
                    created.result(null);
                }
            });
        });
        dialog.show();
    }
}
