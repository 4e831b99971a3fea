/*
 * A one-column list dialog that shows either the episodes of the current content's parent or, for
 * content without a parent, the channel recordings from its sources. show(boolean) opens the
 * window first and then loads asynchronously. fill inserts the rows only while the dialog is still
 * showing, and it closes the dialog on an empty result; a load error also closes it. Each Line
 * carries its target, and Enter plays that target through PlaybackManager after marking the start
 * as coming from the playlist. Without setCurrentContent, Content.getCurrent is used.
 */
package ag.a24h._leanback.playback.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;

import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

/**
 * The playlist under the player (DOWN): the episodes of the series being played, or, for a single content,
 * the channel recordings it has (sources). Enter plays the chosen one; Back closes it.
 */
public class PlaySourcesDialog extends EventDialog {
    /**
     * When set, this is used instead of Content.getCurrent for the list, and its parent is handed
     * to a chosen episode.
     */
    private Content currentContent;
    private ScheduleContent currentScheduleContent;
    private VerticalGridView grid;
    private DataObjectAdapter adapter;
    /**
     * Rows last given to the adapter. Enter indexes into this array by the grid's position, so it
     * must stay in step with the adapter data.
     */
    private Line[] lines = new Line[0];

    /** One row: an episode or a recording. */
    public static class Line extends DataObject {
        public final String name;
        final transient Object target;

        Line(String name, Object target) {
            this.name = name;
            this.target = target;
        }
    }

    public PlaySourcesDialog(EventsActivity activity) {
        super(activity);
    }

    public void setCurrentContent(Content content) {
        currentContent = content;
    }

    public void setCurrentScheduleContent(ScheduleContent scheduleContent) {
        currentScheduleContent = scheduleContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new VerticalGridView(getContext());
        grid.setNumColumns(1);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ButtonPresenter draws each Line, and the adapter stays empty until a load finishes.
        adapter = new DataObjectAdapter(new ButtonsList.ButtonPresenter());
        grid.setAdapter(new ItemBridgeAdapter(adapter));
        setContentView(grid);
        initWindow();
    }

    /** focusCurrent: put the selection on the item now playing. */
    public void show(boolean focusCurrent) {
        // The window is shown before loading, so fill's isShowing check passes when the result
        // arrives.
        show();
        Content content = currentContent != null ? currentContent : Content.getCurrent();
        if (content == null) return;
        Content parent = content.getParent();
        // A content with a parent is treated as an episode, so its siblings are listed; otherwise
        // its recordings are listed.
        if (parent != null) {
            parent.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] contents) {
                    ArrayList<Line> list = new ArrayList<>();
                    int selected = 0;
                    if (contents != null)
                        for (Content c : contents) {
                            // Remembers the row of the playing episode, matched by id, and falls
                            // back to row 0 if there is no match. For example, playing the third
                            // episode gives selected 2.
                            if (c.getId() == content.getId()) selected = list.size();
                            list.add(new Line(episodeName(c), c));
                        }
                    fill(list, focusCurrent ? selected : 0);
                }

                @Override
                public void onError(int code, Message error) {
                    dismiss();
                }
            });
        } else {
            content.sources(new Sources.Loader() {
                @Override
                public void onLoad(Sources sources) {
                    ArrayList<Line> list = new ArrayList<>();
                    // Each row shows the channel name and two spaces, then the recording start in
                    // day format. timestamp is multiplied by 1000 for the formatter, and an
                    // unknown channel gives just the time.
                    if (sources.catchUps != null)
                        for (CatchUp c : sources.catchUps) {
                            ChannelList ch = ChannelList.get(c.channel_id);
                            list.add(new Line((ch == null ? "" : ch.name + "  ")
                                    + TimeFunc.dayHumanFormat().format(c.timestamp * 1000L), c));
                        }
                    fill(list, 0);
                }

                @Override
                public void onError(int code, Message error) {
                    dismiss();
                }
            });
        }
    }

    /**
     * When season or series is above zero, the name is prefixed with the localized season and
     * series labels and two spaces. For example, season 2, series 5 gives both labels, then the
     * name. Otherwise the bare name is used, or an empty string when name is null.
     */
    private String episodeName(Content c) {
        String n = c.name == null ? "" : c.name;
        if (c.season > 0 || c.series > 0)
            n = getContext().getString(ag.a24h.R.string.season_n, String.valueOf(c.season))
                    + getContext().getString(ag.a24h.R.string.series_n, String.valueOf(c.series)) + "  " + n;
        return n;
    }

    private void fill(ArrayList<Line> list, int selected) {
        // A result that arrives after the dialog closed, or before onCreate built the adapter, is
        // dropped.
        if (!isShowing() || adapter == null) return;
        // With nothing to play, the dialog closes instead of showing an empty list.
        if (list.isEmpty()) {
            dismiss();
            return;
        }
        lines = list.toArray(new Line[0]);
        adapter.setData(lines);
        grid.setSelectedPosition(selected);
        grid.requestFocus();
    }

    private void play(Line line) {
        // The dialog closes before playback is requested.
        dismiss();
        PlayStartStatus.setStatus(PlayStartStatus.playlist);
        if (line.target instanceof Content) {
            Content episode = (Content) line.target;
            // An episode without its own parent takes the parent of currentContent. When
            // currentContent is null, no parent is set.
            Content parent = currentContent == null ? null : currentContent.getParent();
            if (parent != null && episode.getParent() == null) episode.setParent(parent);
            Runnable home = () -> PlayStartStatus.setStatus(PlayStartStatus.home);   // played or not (its payment left)
            PlaybackManager.getPlaybackManager().playbackContent(true, 0, episode, home, home);
        } else if (line.target instanceof CatchUp) {
            CatchUp c = (CatchUp) line.target;
            ChannelList ch = ChannelList.get(c.channel_id);
            // A recording plays through the channel path from its timestamp. An unknown channel
            // does nothing, even though the dialog has already closed.
            if (ch != null) PlaybackManager.getPlaybackManager().playbackChannel(true, c.timestamp, ch, null, null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here. Key-up and all other keys go to the default dispatch, so
        // the grid can still move its selection.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                cancel();
                return true;
            }
            if (GlobalVar.isEnter(event) && grid != null) {
                int p = grid.getSelectedPosition();
                // The bounds check covers Enter pressed before a load finishes, while lines is
                // still empty.
                if (p >= 0 && p < lines.length) play(lines[p]);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
