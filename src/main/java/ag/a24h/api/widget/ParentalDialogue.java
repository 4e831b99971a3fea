package ag.a24h.api.widget;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/** The user's pending dialogue (users/self parental_dialogue); type "parental_dialogue" asks to set the parental code. */
public class ParentalDialogue extends DataObject {
    @SerializedName("type")
    public String type;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
}
