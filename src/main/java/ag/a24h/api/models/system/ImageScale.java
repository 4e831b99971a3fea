package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

/** An image the server scales on request; its TV size is given in points (scaled by GlobalVar.scaleVal). */
public class ImageScale extends DataObject {
    @SerializedName("src")
    public String src;
    @SerializedName("tv_width_pt")
    public int tvWidthPT;
    @SerializedName("tv_height_pt")
    public int tvHeightPT;

    /** The image URL for a width in points: src?w=<scaled width>. */
    public String getUrl(int widthPT) {
        if (src == null || src.isEmpty()) return "";
        return src + (src.contains("?") ? "&" : "?") + "w=" + GlobalVar.scaleVal(widthPT);
    }
}
