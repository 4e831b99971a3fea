package ag.advertising.models;

import com.google.gson.annotations.SerializedName;

/**
 * The VAST root element: its ads and the document level error trackers.
 */
public class XmlData {
    @SerializedName("@version")
    public String version;

    @SerializedName("Ad")
    public XMLVastModels.Ad[] ads;

    @SerializedName("Error")
    public XMLVastModels.Tracker[] error;

    public XMLVastModels.Ad[] getAds() {
        return ads == null ? new XMLVastModels.Ad[0] : ads;
    }

    public XMLVastModels.Tracker[] getError() {
        return error == null ? new XMLVastModels.Tracker[0] : error;
    }
}
