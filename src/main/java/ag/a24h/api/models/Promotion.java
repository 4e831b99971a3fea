package ag.a24h.api.models;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.Destination;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A promotion tile of a row: picture, texts and the destination it opens.
 */
public class Promotion extends DataObject implements Cloneable {
    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("image")
    public String image;
    @SerializedName("destination")
    public Destination destination;
    @SerializedName("library_id")
    public long library_id;
    /** The row it came from (set by the row loader). */
    public transient RowSetsDetail.Row row;

    public Promotion(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Promotion clone() throws CloneNotSupportedException {
        return (Promotion) super.clone();
    }
}
