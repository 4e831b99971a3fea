package ag.a24h.api.v3.tools;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataObject;

/** The audio/subtitle choice saved for a channel (POST users/self/channels/{id}/language). */
public class TracksLanguages extends DataObject {
    @SerializedName("audio_language")
    public String audioLanguage;
    @SerializedName("audio_codec")
    public String audioCodec;
    @SerializedName("subtitle_language")
    public String subtitleLanguage;
}
