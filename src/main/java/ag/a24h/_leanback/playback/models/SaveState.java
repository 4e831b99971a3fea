package ag.a24h._leanback.playback.models;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;

/**
 * What was playing when the user left the player for a content card: the object type, channel, library and
 * content current at creation, plus the position (ms), so "return_playback" can start it again.
 */
public class SaveState extends DataObject implements Cloneable {
    private final PlaybackObjectType playbackObjectType;
    private final ChannelList channelList;
    private final Library library;
    private final Content content;
    private long position;

    public SaveState() {
        playbackObjectType = PlaybackObjectType.getPlaybackObjectType();
        channelList = ChannelList.getCurrent();
        library = Library.getCurrent();
        content = Content.getCurrent();
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public PlaybackObjectType getPlaybackObjectType() {
        return playbackObjectType;
    }

    public ChannelList getChannelList() {
        return channelList;
    }

    public Library getLibrary() {
        return library;
    }

    public Content getContent() {
        return content;
    }

    @Override
    public SaveState clone() throws CloneNotSupportedException {
        return (SaveState) super.clone();
    }
}
