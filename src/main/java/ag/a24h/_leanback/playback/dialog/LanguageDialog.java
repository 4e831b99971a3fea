/*
 * Fills the two lists of a SettingsDialog from PlaybackOptions: audio tracks in list 1 and
 * subtitle tracks in list 2. Each row id is the track id, and the current track is preselected.
 * Choosing a row looks the track up again by id in the current list. If it is found, the track is
 * broadcast as a GlobalVar action; in either case the dialog then closes.
 */
package ag.a24h._leanback.playback.dialog;

import java.util.ArrayList;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.service.PlaybackOptions;

/** Sound and subtitles of the stream: list 1 the audio tracks ("play_language"), list 2 subtitles ("play_subtitle"). */
public class LanguageDialog extends SettingsDialog {
    public LanguageDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void init() {
        if (title1 != null) title1.setText(R.string.play_settings_audio);
        if (title2 != null) title2.setText(R.string.play_settings_subtitles);
        fill(valueList1, PlaybackOptions.getAudioTracks(), PlaybackOptions.getAudioTrack());
        fill(valueList2, PlaybackOptions.getSubtitleTracks(), PlaybackOptions.getSubtitleTrack());
    }

    /**
     * Builds one Name per track in list order, so adapter positions follow track order. A null
     * list is skipped.
     */
    private static void fill(ag.a24h.widgets.VerticalGrid list, ArrayList<Track> tracks, Track current) {
        if (list == null) return;
        ArrayList<Name> names = new ArrayList<>();
        for (Track t : tracks) names.add(new Name(t.id, t.getTitle()));
        ((DataObjectAdapter) list.getAdapter()).setData(names.toArray(new Name[0]));
        // Without a current track, -2 is passed as the id, and the shared select helper moves the
        // selection only if the adapter finds a row for that id.
        PlaySettingsDialog.select(list, current == null ? -2 : current.id, names.size());
    }

    /**
     * Linear search by id that returns the first match or null.
     */
    private static Track find(ArrayList<Track> tracks, long id) {
        for (Track t : tracks) if (t.id == id) return t;
        return null;
    }

    @Override
    protected void select1(Name data) {
        super.select1(data);
        // The track list is read again at selection time, so an id no longer present sends
        // nothing, but the dialog still closes.
        Track track = data == null ? null : find(PlaybackOptions.getAudioTracks(), data.getId());
        if (track != null) GlobalVar.GlobalVars().action("play_language", track.id, track);
        dismiss();
    }

    @Override
    protected void select2(Name data) {
        super.select2(data);
        Track track = data == null ? null : find(PlaybackOptions.getSubtitleTracks(), data.getId());
        if (track != null) GlobalVar.GlobalVars().action("play_subtitle", track.id, track);
        dismiss();
    }
}
