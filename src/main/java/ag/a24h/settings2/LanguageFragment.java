package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Language;
import ag.a24h.api.Users;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.widget.Button;

import java.util.function.Supplier;

/**
 * Pages 8/9/109: the interface languages of the network; a choice is saved and the screen closes
 * with update_language. Below them the player's audio and subtitle languages (track 1): a click
 * moves to the next of the network's list (Users.Network.nextAvailable*Languages), read by the player.
 */
public class LanguageFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_main_language);
        if (Users.network == null) return;
        Language current = Users.Network.availableLanguage();
        Language[] available = Users.network.getAvailableLanguages();
        if (available != null) for (Language language : available) {
            if (!language.use_interface) continue;
            String name = language.getName() + (language == current ? "  ✓" : "");
            addButton(name, () -> {
                Metrics.event("select_language", 0, language.key);
                GlobalVar.GlobalVars().setPrefStr("available_languages", language.key);
                PropertyWrapper.setLocale(language.key);
                finish(ActivityResult.update_language.index(), null);
            });
        }
        track(R.string.play_settings_audio, Users.network.getAudioLanguages(), Language.AudioLanguage::getAudioLanguage, () -> Users.Network.nextAvailableAudioLanguages(1));
        track(R.string.play_settings_subtitles, Users.network.getSubtitleLanguages(), Language.AudioLanguage::getTextLanguage, () -> Users.Network.nextAvailableSubTileLanguages(1));
    }

    /** A button showing the chosen track language; a click stores the next one. */
    protected void track(int label, Language[] languages, Supplier<String> current, Runnable next) {
        if (languages == null || languages.length == 0) return;
        Button[] button = new Button[1];
        Runnable show = () -> {
            String name = current.get();
            for (Language language : languages) if (language.key.equals(name)) name = language.getName();
            button[0].setText(getString(label) + ": " + name);
        };
        button[0] = addButton("", () -> { next.run(); show.run(); });
        show.run();
    }
}
