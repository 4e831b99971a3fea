package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Background picture of a content (JSON {tv}).
 */
public class Background extends DataObject {
    @SerializedName("tv")
    public String tv;
}
