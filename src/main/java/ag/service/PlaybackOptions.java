/*
 * Keeps, as static state shared across the app, the audio, subtitle and video track lists of the
 * current stream and the track chosen from each. The getters return the live lists, so whoever
 * fills them does so through those references. prepareTextTracks and prepareVideoTracks then
 * insert the synthetic first entry, and clear resets everything between streams. The two-argument
 * setters can also store the choice in preferences so it carries over to later streams.
 */
package ag.service;

import androidx.media3.common.C;

import java.util.ArrayList;

import ag.a24h.R;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * The tracks of the stream now playing (filled by the player on each track change) and the ones chosen.
 * The subtitle and video lists get a synthetic first entry (track_id -2): subtitles off / automatic quality.
 */
public class PlaybackOptions {
    private static final ArrayList<Track> audioTracks = new ArrayList<>();
    private static final ArrayList<Track> subtitleTracks = new ArrayList<>();
    private static final ArrayList<Track> videoTracks = new ArrayList<>();
    private static Track audioTrack, subtitleTrack, videoTrack;

    public static ArrayList<Track> getAudioTracks() {
        return audioTracks;
    }

    public static ArrayList<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public static ArrayList<Track> getVideoTracks() {
        return videoTracks;
    }

    public static Track getAudioTrack() {
        return audioTrack;
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    public static Track getVideoTrack() {
        return videoTrack;
    }

    public static void setAudioTrack(Track track) {
        audioTrack = track;
    }

    public static void setSubtitleTrack(Track track) {
        subtitleTrack = track;
    }

    /** onlyCurrent false also keeps the language as the user's choice (pref play_subtitle_lang). */
    public static void setSubtitleTrack(Track track, boolean onlyCurrent) {
        // Both null and the synthetic entry (track_id -2) mean subtitles off, and both are stored
        // as null.
        subtitleTrack = track == null || track.track_id == -2 ? null : track;
        // A null track leaves the preference as it was. The off entry, or a track without a
        // language, stores "--".
        if (!onlyCurrent && track != null)
            GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", track.track_id == -2 || track.lang == null ? "--" : track.lang);
    }

    /** onlyCurrent false also keeps the quality (prefs play_video_high / play_video_bitrate; 0 = automatic). */
    public static void setVideoTrack(Track track, boolean onlyCurrent) {
        videoTrack = track;
        if (onlyCurrent || track == null) return;
        // Automatic quality is the -2 entry or a track with no format, and both prefs then get 0.
        // A track whose format has height 1080 stores 1080 and its own bitrate instead.
        boolean auto = track.track_id == -2 || track.getFormat() == null;
        GlobalVar.GlobalVars().setPrefInt("play_video_high", auto ? 0 : track.getFormat().height);
        GlobalVar.GlobalVars().setPrefInt("play_video_bitrate", auto ? 0 : track.getFormat().bitrate);
    }

    public static void prepareAudioTracks() {
    }

    public static void prepareTextTracks() {
        // Inserts the off entry at most once. An empty list, or one that already starts with -2,
        // is left alone, so a repeated call adds no duplicate.
        if (subtitleTracks.isEmpty() || subtitleTracks.get(0).track_id == -2) return;
        subtitleTracks.add(0, new Track(-2, WinTools.getString(R.string.subtitle_default), -2, -2, -2, "--", C.TRACK_TYPE_TEXT, null));
    }

    public static void prepareVideoTracks() {
        if (videoTracks.isEmpty() || videoTracks.get(0).track_id == -2) return;
        // Sorts by height, tallest first. A pair in which either format is null compares as equal.
        videoTracks.sort((a, b) -> a.getFormat() == null || b.getFormat() == null ? 0 : b.getFormat().height - a.getFormat().height);
        // Added after sorting so that automatic stays first in the list.
        videoTracks.add(0, new Track(-2, WinTools.getString(R.string.exo_track_selection_auto), -2, -2, -2, "--", C.TRACK_TYPE_VIDEO, null));
    }

    /**
     * The lists are final, so they are emptied in place. References handed out earlier stay valid
     * and now see empty lists.
     */
    public static void clear() {
        audioTracks.clear();
        subtitleTracks.clear();
        videoTracks.clear();
        audioTrack = null;
        subtitleTrack = null;
        videoTrack = null;
    }
}
