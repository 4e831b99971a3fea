/*
 * Builds a two-list favourites dialog on top of SettingsDialog, with list 1 acting on a channel
 * and list 2 on a content. init asks each FavManager.FavObject whether it is already a favourite
 * and fills its list with one Add or one Remove row. Choosing that row calls favorite with true
 * for Add and false for Remove, and the dialog closes when that call reports back. The constructor
 * seeds both targets, and the setters only take effect if they are called before init reads the
 * fields.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.tools.FavManager;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.WinTools;

/**
 * Favourites from the player: list 1 adds/removes the channel, list 2 the programme's content. Without
 * setChannelList/setContent it takes the current channel and the programme now playing.
 */
public class FavoriteDialog extends SettingsDialog {
    /**
     * Row ids for the single row of each list: apply turns ADD into favorite(true) and any other
     * id into favorite(false).
     */
    private static final int ADD = 1, REMOVE = 2;
    private ChannelList channelList;
    private Content content;

    public FavoriteDialog(EventsHandler activity) {
        super(activity);
        channelList = ChannelList.getCurrent();
        ScheduleContent schedule = ScheduleContent.getScheduleContentCurrent();
        // content stays null when nothing is on air or the schedule entry has no content, and load
        // then shows an empty list 2.
        if (schedule != null && schedule.content != null) content = Content.fromScheduleContentContent(schedule.content);
    }

    public void setChannelList(ChannelList channelList) {
        this.channelList = channelList;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    @Override
    protected void init() {
        if (title1 != null) title1.setText(R.string.favorite_channel);
        if (title2 != null) title2.setText(R.string.favorite_content);
        load(valueList1, channelList);
        load(valueList2, content);
    }

    /**
     * Fills one list from one favourite target, and a null list does nothing.
     */
    private void load(ag.a24h.widgets.VerticalGrid list, FavManager.FavObject object) {
        if (list == null) return;
        if (object == null) {
            ((DataObjectAdapter) list.getAdapter()).setData(new Name[0]);
            return;
        }
        // The lookup is asynchronous, so the list keeps its old rows until onLoad or onError
        // arrives.
        object.isFavorite(new Favorite.LoaderOne() {
            @Override
            public void onLoad(Favorite favorite) {
                // Caches the lookup on the object. A null favourite means it is not yet a
                // favourite, so the row offers Add.
                object.setFavorite(favorite);
                ((DataObjectAdapter) list.getAdapter()).setData(new Name[]{favorite == null
                        ? new Name(ADD, WinTools.getString(R.string.favorite_add))
                        : new Name(REMOVE, WinTools.getString(R.string.favorite_remove))});
            }

            // A failed lookup still offers Add.
            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                ((DataObjectAdapter) list.getAdapter()).setData(new Name[]{new Name(ADD, WinTools.getString(R.string.favorite_add))});
            }
        });
    }

    private void apply(FavManager.FavObject object, Name data) {
        if (object == null || data == null) {
            dismiss();
            return;
        }
        // dismiss is passed as the callback, so the dialog stays open until favorite reports back.
        // A null target or row closes it at once instead.
        object.favorite(data.getId() == ADD, this::dismiss);
    }

    @Override
    protected void select1(Name data) {
        super.select1(data);
        apply(channelList, data);
    }

    @Override
    protected void select2(Name data) {
        super.select2(data);
        apply(content, data);
    }
}
