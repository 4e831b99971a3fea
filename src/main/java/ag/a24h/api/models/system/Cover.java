package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Pictures of a channel (logo, coloured / dark / full backgrounds) or of a content (2x3 and 16x9 posters).
 */
public class Cover extends DataObject {
    @SerializedName("full")
    public String full;
    @SerializedName("color_bg")
    public String color_bg;
    @SerializedName("dark_bg")
    public String dark_bg;
    @SerializedName("bg")
    public String bg;
    @SerializedName("src2x3")
    public String src2x3;
    @SerializedName("src16x9")
    public String src16x9;
}
