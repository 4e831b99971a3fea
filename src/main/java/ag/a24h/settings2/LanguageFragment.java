package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Language;
import ag.a24h.api.Users;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

/**
 * Pages 8/9/109: the interface languages of the network; a choice is saved and the screen closes
 * with update_language.
 */
public class LanguageFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_main_language);
        if (Users.network == null) return;
        Language current = Users.Network.availableLanguage();
        for (Language language : Users.network.getAvailableLanguages()) {
            if (!language.use_interface) continue;
            String name = language.getName() + (language == current ? "  ✓" : "");
            addButton(name, () -> {
                Metrics.event("select_language", 0, language.key);
                GlobalVar.GlobalVars().setPrefStr("available_languages", language.key);
                PropertyWrapper.setLocale(language.key);
                finish(ActivityResult.update_language.index(), null);
            });
        }
    }
}
