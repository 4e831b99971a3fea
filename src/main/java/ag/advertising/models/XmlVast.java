package ag.advertising.models;

import com.google.gson.annotations.SerializedName;

/**
 * The parsed VAST document (gson-xml, root kept).
 */
public class XmlVast {
    @SerializedName("VAST")
    public XmlData vast;
}
