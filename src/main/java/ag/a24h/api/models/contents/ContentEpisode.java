package ag.a24h.api.models.contents;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataLongObject;

/** The episode part of a schedule item: its own id, title, subtitle ("Season n, episode m"), season/series numbers. */
public class ContentEpisode extends DataLongObject {
    @SerializedName("name")
    public String name;
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("short_description")
    public String shortDescription;
    @SerializedName("season")
    public int season;
    @SerializedName("series")
    public int series;

    public ContentEpisode() {
    }

    public ContentEpisode(String id, String name, String subtitle, int season, int series) {
        setId(id);
        this.name = name;
        this.subtitle = subtitle;
        this.season = season;
        this.series = series;
    }
}
