/*
 * Builds a page with a description and one button that opens the activity class held in
 * ActivityManager.profileActivity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;

/**
 * Page 501: the profiles the restrictions apply to; opens the profile screen.
 */
public class ProfileSelectFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_restrictions_profile);
        setText(getString(R.string.restrictions_profile_description));
        addButton(getString(R.string.settings_restrictions_profile), () -> {
            // A detached fragment has no activity, and the click then does nothing.
            Activity activity = getActivity();
            if (activity != null) activity.startActivity(new Intent(activity, ActivityManager.profileActivity));
        });
    }
}
