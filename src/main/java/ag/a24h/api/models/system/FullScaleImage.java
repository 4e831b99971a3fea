package ag.a24h.api.models.system;

import com.google.gson.annotations.SerializedName;

/** One full-screen page of the first-time slides (Resources hotfix FTE): an image with its texts. */
public class FullScaleImage extends ImageScale {
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
}
