package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/** A named value: voice input text, an error text, a list entry of the player settings. */
public class Name extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

    public Name() {
    }

    public Name(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
