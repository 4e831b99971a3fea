package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of a content: URL, kind ("cover"...) and aspect ratio ("2x3", "16x9").
 */
public class Image extends DataObject {
    @SerializedName("src")
    public String src;
    @SerializedName("type")
    public String type;
    @SerializedName("ar")
    public String ar;
}
