/*
 * Fills list 1 with the display formats from DisplayFormat.list and list 2 with the stream's video
 * tracks, preselecting the active format and track. Picking a format stores it and broadcasts
 * update_player_property with its id. Picking a quality finds the track with that id and
 * broadcasts play_video. The static select helper is shared with LanguageDialog to move a list's
 * selection onto the row with a given id.
 */
package ag.a24h._leanback.playback.dialog;

import java.util.ArrayList;

import ag.a24h.R;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.service.PlaybackOptions;

/** Player settings: list 1 the picture scale (DisplayFormat), list 2 the video quality (tracks of the stream). */
public class PlaySettingsDialog extends SettingsDialog {
    public PlaySettingsDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void init() {
        if (title1 != null) title1.setText(R.string.play_settings_scale);
        if (title2 != null) title2.setText(R.string.play_settings_quality);
        if (valueList1 != null) {
            ArrayList<Name> formats = new ArrayList<>();
            // Format ids are cast to int for Name, and the rows follow the order of
            // DisplayFormat.list.
            for (DisplayFormat f : DisplayFormat.list()) formats.add(new Name((int) f.getId(), f.getName()));
            ((DataObjectAdapter) valueList1.getAdapter()).setData(formats.toArray(new Name[0]));
            select(valueList1, DisplayFormat.displayType().getId(), formats.size());
        }
        if (valueList2 != null) {
            ArrayList<Name> tracks = new ArrayList<>();
            for (Track t : PlaybackOptions.getVideoTracks()) tracks.add(new Name(t.id, t.getTitle()));
            ((DataObjectAdapter) valueList2.getAdapter()).setData(tracks.toArray(new Name[0]));
            Track current = PlaybackOptions.getVideoTrack();
            // Without a current track, -2 is passed as the id, and a row is selected only if the
            // adapter maps that id to a position.
            select(valueList2, current == null ? -2 : current.id, tracks.size());
        }
    }

    /**
     * Maps an id to an adapter position and selects it only when the position lies in 0..size-1.
     * Any other result leaves the grid's selection unchanged.
     */
    static void select(ag.a24h.widgets.VerticalGrid list, long id, int size) {
        int position = ((DataObjectAdapter) list.getAdapter()).getPosition(id);
        if (position >= 0 && position < size) list.setSelectedPosition(position);
    }

    @Override
    protected void select1(Name data) {
        super.select1(data);
        // A null row returns without closing the dialog.
        if (data == null) return;
        DisplayFormat.setDisplayFormat(data.getId());
        GlobalVar.GlobalVars().action("update_player_property", data.getId());
        dismiss();
    }

    @Override
    protected void select2(Name data) {
        super.select2(data);
        if (data == null) return;
        // Only the first track with a matching id is played, and the dialog closes whether or not
        // one matched.
        for (Track t : PlaybackOptions.getVideoTracks())
            if (t.id == data.getId()) {
                GlobalVar.GlobalVars().action("play_video", t.id, t);
                break;
            }
        dismiss();
    }
}
