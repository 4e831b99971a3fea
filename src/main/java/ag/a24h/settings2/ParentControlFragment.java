package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;

/**
 * Page 502: parental control PIN; it can be sent to the user's phone by SMS.
 */
public class ParentControlFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_restrictions_parent_controls);
        setText(getString(R.string.restrictions_parent_description));
        addButton(getString(R.string.restrictions_code_send), () -> Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult result) {
                if (isAdded()) setText(result == null ? "" : result.message);
            }

            @Override
            public void onError(int code, Message message) {
                if (isAdded()) setText(message == null ? "" : message.getMessage());
            }
        }));
    }
}
