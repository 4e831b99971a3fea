package ag.a24h.api.models.system;

import androidx.media3.common.Format;

import ag.common.data.DataObject;

/**
 * One selectable audio, subtitle or video track of the current stream: where it sits in the player
 * (renderer, group, index) and its language. track_id -2 is the synthetic "off"/"auto" entry.
 */
public class Track extends DataObject {
    public final int id;
    public final String name;
    public final int render_index;
    public final int group_id;
    public final int track_id;
    public final String lang;
    public final int trackType;
    private final transient Format format;

    public Track(int id, String name, int renderIndex, int groupId, int trackId, String lang, int trackType, Format format) {
        this.id = id;
        this.name = name;
        this.render_index = renderIndex;
        this.group_id = groupId;
        this.track_id = trackId;
        this.lang = lang;
        this.trackType = trackType;
        this.format = format;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Name shown in the lists: the track name, else its language. */
    public String getTitle() {
        return name != null && !name.isEmpty() ? name : (lang == null ? "" : lang);
    }

    public Format getFormat() {
        return format;
    }
}
