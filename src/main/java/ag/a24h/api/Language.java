package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

/** A language the network offers (users/self/network languages: available, audio, subtitle). */
public class Language extends DataObject {
    @SerializedName("key")
    public String key;
    @SerializedName("name")
    public String name;
    @SerializedName("use_interface")
    public boolean use_interface;
    @SerializedName("priority")
    public int priority;

    public String getName() {
        return name == null ? key : name;
    }

    /** Key of the chosen interface language ("" before the network is loaded). */
    public static String availableLanguagesCode() {
        return Users.Network.availableLanguagesCode();
    }

    /** The player's chosen first audio and subtitle tracks (preferences language_audio1 / language_subtitle1). */
    public static class AudioLanguage {
        public static String getAudioLanguage() {
            String saved = GlobalVar.GlobalVars().getPrefStr("language_audio1", "");
            return saved == null || saved.isEmpty() ? Users.Network.availableAudio("language_audio1") : saved;
        }

        /** "--" means subtitles off. */
        public static String getTextLanguage() {
            String saved = GlobalVar.GlobalVars().getPrefStr("language_subtitle1", "");
            if (saved == null || saved.isEmpty()) saved = Users.Network.availableSubTile("language_subtitle1");
            return saved == null || saved.isEmpty() ? "--" : saved;
        }
    }
}
