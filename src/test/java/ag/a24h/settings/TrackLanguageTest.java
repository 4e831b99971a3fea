package ag.a24h.settings;

import static org.junit.Assert.assertEquals;

import ag.a24h.api.Language;
import org.junit.Test;

/** Job 2: the audio and subtitle languages of the network's list, chosen on the language page, are the ones the player reads. */
public class TrackLanguageTest extends SettingsBase {

    @Test
    public void trackLanguagesStoredForThePlayer() throws Exception {
        home();
        openSettings();
        entry("Language");
        press("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals("Sound: English", focused());
        press("DPAD_CENTER");
        assertEquals("Sound: Русский", focused());
        assertEquals("rus", Language.AudioLanguage.getAudioLanguage());
        press("DPAD_DOWN");
        assertEquals("Subtitles: Русский", focused());
        press("DPAD_CENTER");
        assertEquals("Subtitles: English", focused());
        assertEquals("eng", Language.AudioLanguage.getTextLanguage());
    }
}
