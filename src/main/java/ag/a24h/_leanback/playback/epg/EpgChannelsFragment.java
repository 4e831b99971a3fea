/*
 * Shows the channel list of one category inside the EPG overlay, using a vertical grid child
 * fragment whose DataObjectAdapter holds the category's sorted channels, plus a frame view that is
 * moved to the selected row and a category title. Global string events arrive through onEvent, and
 * the fragment sends its own events with action and GlobalVar actions (channel_focus,
 * show_schedule, show_category, hide_epg). The current channel, the channels array,
 * mCatalogCurrent and position are shared by the listeners, the delayed handlers and the key
 * handling. setup must run after the layout is inflated, because showChannels, focusPosition and
 * the key handling use the grid it looks up. Playback goes through PlaybackManager with a success
 * and a failure callback, and isStarting keeps a second start from overlapping the first.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.preview.PreviewStack;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class EpgChannelsFragment extends Base24hFragment {

    protected static final String TAG = "EpgChannelsFragment";
    /**
     * Index of the last selected channel in channels, or -1 when getPosition finds no match.
     */
    private int position = 0;
    /**
     * Row pitch in unscaled units; focusPosition multiplies it by a row index and passes the sum
     * through GlobalVar.scaleVal.
     */
    final int rowHeight = 82;

    protected FrameLayout focus;
    protected View channelsList;
    protected TextView title;

    protected PreviewStack previewStack;

    protected ChannelList current;
    private EpgVerticalGrid verticalGridSupportFragment;
    private CategoryList mCatalogCurrent;
    /**
     * Sorted channels of mCatalogCurrent, set by showChannels and stays null until then; the same
     * array goes to the adapter, so its indexes are adapter positions.
     */
    private ChannelList[] channels;
    /**
     * While true, the next focusPosition places the frame without animation; hide_epg sets it back
     * to true.
     */
    public boolean firstShow = true;
    /**
     * Re-entry guard for startPlayback, cleared by a 10 ms timer or by either playback callback,
     * whichever runs first.
     */
    private boolean isStarting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_channels, container, false);

        previewStack = new PreviewStack();
        // A channel picked in the preview stack goes through channelSelect, the same path as a
        // channel_focus event.
        previewStack.setCollBack((obj, id) -> channelSelect((ChannelList) obj, obj.getId()));


        title = mMainView.findViewById(R.id.title);
        channelsList = mMainView.findViewById(R.id.channelsList);
        focus = mMainView.findViewById(R.id.focus_category);


        // The title stays hidden until the list takes focus (focusList, or showChannels with focus
        // set).
        title.setVisibility(View.GONE);


        init();

        // setup needs the inflated layout, because it finds the grid child fragment by the
        // channelsList id.
        setup();


        return mMainView;
    }


    private void setup() {
        // When this lookup returns null, no listeners or grid settings are applied.
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager().findFragmentById(R.id.channelsList);

        if (verticalGridSupportFragment != null) {

            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Selection only acts while the EPG play dialog is showing. The frame follows
                // every selection, but current and the focus events change only for a row that
                // holds focus and is not current already (the row that keeps the focus when the
                // list is shown again is not announced over the dialog's channel).
                if (EpgPlayDialog.isShow) {
                    if (item != null) {

                        ChannelList channel = (ChannelList) item;
                        // The index comes from channels rather than from the adapter position, so
                        // it is -1 if the item is not in the current array.
                        position = getPosition(channel.getId());

                        focusPosition(position);

                        // Without the focus check, a selection made while the grid is not focused
                        // would replace current and announce a channel.
                        if (itemViewHolder != null && itemViewHolder.view.isFocused() && (current == null || current.getId() != channel.getId())) {
                            current = channel;

                            if ("play_epg_channels".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_channel", current.getId());

                            // clear_channel is always sent before channel_focus, in the same order
                            // as in the wrap-around key handling.
                            GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                            GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);
                        }
                    }
                }
            });

            // Clicking starts playback only through the channel_play event, which onEvent handles;
            // the local current shadows the field, so the field is not changed here.
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, o, rowViewHolder, row) -> {
                if (EpgPlayDialog.isShow) {
                    ChannelList current = (ChannelList) o;
                    if ("play_epg_channels".equals(Metrics.getCurrentPage()))
                        Metrics.event("click_channel", current.getId(), "", "offer");

                    GlobalVar.GlobalVars().action("channel_play", current.getId(), current);
                }
            });

            verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
            // With the alignment at 50 percent and a zero offset, the selected row is kept at the
            // middle of the grid, inside the scaled top and bottom padding set below.
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffsetPercent(50);
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            verticalGridSupportFragment.getVerticalGridView().setPadding(0,
                    GlobalVar.scaleVal(74),
                    0,
                    GlobalVar.scaleVal(80));

        }
    }


    public void focusVisible(final boolean focused) {
        // Fades the frame in or out over 150 ms without moving it.
        focus.animate().alpha(focused ? 1f : 0f).setDuration(150).start();
    }

    /**
     * Computes the frame's top from the row index: the first four rows and short lists move the
     * frame, the last rows move it toward the bottom, and any other row keeps it at slot 3 while
     * the grid scrolls. With 20 channels, position 2 gives 2*82+70=234, position 10 gives
     * 3*82+70=316 with a shift of 2, and position 18 gives row 7-20+18=5, so 5*82+70=480.
     */
    protected void focusPosition(int position) {

        int pos;
        int shift = 0;

        if (verticalGridSupportFragment.getVerticalGridView().getAdapter() != null)
            if (position < 4 || verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() < 7) {
                pos = position * rowHeight + 70;
            } else if ((position + 4) > verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) {

                // Maps the last rows onto frame slots 4 to 6. For example, with 10 items, position
                // 7 gives row 7-10+7=4.
                int row = 7 - verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() + position;
                Log.i(TAG, "row: " + row);
                pos = row * rowHeight + 70;
            } else {
                pos = 3 * rowHeight + 70;
                // In the middle case the list is lifted by 2 scaled units; in the other cases
                // shift stays 0, which resets the translation.
                shift += 2;
            }
        else {
            pos = 3 * rowHeight + 70;
            shift += 2;
        }

        channelsList.setTranslationY(-GlobalVar.scaleVal(shift));

        Log.i(TAG, "top:" + pos + " position: " + position + " total: " + (verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()));
        Log.i(TAG, "focus: " + firstShow + " top: " + pos);

        final int top = pos;

        // The first placement after the EPG opens jumps straight to the row; later ones animate.
        if (firstShow) {
            firstShow = false;

            focus.setTranslationY(GlobalVar.scaleVal(top));
        } else {
            // With circle_scroll_epg set, the move lasts 10 ms instead of 150 ms, so a wrap from
            // the last row to the first does not glide across the whole list.
            if (WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg))
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(10).start();
            else
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(150).start();
        }

    }


    /**
     * Linear scan by id that returns the index of the first match, or -1 when there is no match or
     * when channels is null.
     */
    private int getPosition(long id) {
        if (channels == null) return -1;

        int position = 0;
        for (ChannelList channel : channels) {
            if (channel.id == id)
                return position;
            position++;

        }
        return -1;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            // Makes the next focusPosition jump instead of animate when the EPG is opened again.
            case "hide_epg":
                firstShow = true;
                break;

            case "show_channels":
                Log.i(TAG, "show_channels:" + id);
                showChannels(id);
                break;

            // The list takes focus only when channels of the same category are already loaded. An
            // empty list or a different id is sent on as show_category, and with no catalog the
            // event is ignored.
            case "epg_select_category":

                Log.i(TAG, "epg_select_category:" + id);

                if (mCatalogCurrent == null) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                    break;
                }

                if (channels == null || channels.length == 0) {
                    action("show_category", id);
                    Log.i(TAG, "channels channels.length: skip");
                    break;
                }

                if (id != mCatalogCurrent.getId()) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                    action("show_category", id);
                    break;
                }

                focusList();
                showChannels(id, true);
                break;
            case "channel_play":
                Log.i(TAG, "channel_play:" + id);
                // The catalog is stored as the current category list before playback starts, so
                // that category is the one recorded with the channel.
                ChannelList channelList = (ChannelList) intent.getSerializableExtra("obj");
                if (mCatalogCurrent != null)
                    CategoryList.setCurrentCategoryList(mCatalogCurrent);

                if (channelList != null)
                    startPlayback(channelList);
                break;

            case "def_catalog":
                // Sets the catalog and the title only; the channel list and the adapter are left
                // unchanged.
                CategoryList catalog = (CategoryList) intent.getSerializableExtra("obj");

                mCatalogCurrent = catalog;
                if (catalog != null)
                    title.setText(catalog.name);
                break;

            case "channel_focus":

                Log.i(TAG, "channel_focus:" + id);
                channelSelect((ChannelList) intent.getSerializableExtra("obj"), id);

                break;

            case "return_channel":
                ChannelList obj = (ChannelList) intent.getSerializableExtra("obj");

                // Without a channel in the intent, the current channel is selected again.
                if (obj == null) obj = current;
                if (obj != null)
                    return_channel(obj);

                break;


            case "channel":
                if ( verticalGridSupportFragment!=null && verticalGridSupportFragment.getAdapter() !=null )
                    ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).notifyChangedData();
                break;

            case "select_category":
                title.setVisibility(View.GONE);
                break;
        }

    }


    /**
     * Synchronized because it is reached from the preview stack callback and from events. current
     * and position are set even for a null or unlisted channel. The schedule request waits 100 ms
     * and runs only if the same channel is still current, so if A and then B are focused within
     * 100 ms, A's request is dropped.
     */
    private synchronized void channelSelect(ChannelList obj, long id) {
        current = obj;

        position = getPosition(id);

        if (current == null) return;

        new Handler().postDelayed(() -> {
            if (current != null && current.getId() == id)
                showSchedule(id);
        }, 100);

    }

    /**
     * channel must not be null, since its name is logged. When the current catalog lacks the
     * channel, the category that contains it is looked up, and then the list is shown without
     * taking focus.
     */
    public void setCurrent(final ChannelList channel) {
        current = channel;
        Log.i(TAG, "ChannelList: " + channel.name);
        // текущий канал не в текущей категории, ищем
        if (mCatalogCurrent == null || !mCatalogCurrent.existChannel(channel.id))
            mCatalogCurrent = CategoryList.search(channel.id);
        if (mCatalogCurrent != null) {
            Log.i(TAG, "CatalogCurrent: " + mCatalogCurrent.name);
            showChannels(mCatalogCurrent.id, false);
        }
    }

    /**
     * Picks the channel to select: the global current channel if it is in this list, else the
     * field current, else the first row. channels must hold at least one entry when neither is
     * set.
     */
    public void focusList() {
        title.setVisibility(View.VISIBLE);
        ChannelList channel = ChannelList.getCurrent();
        if (channel != null && getPosition(channel.getId()) != -1)
            current = channel;

        if (current == null)
            current = channels[0];

        // A null grid or catalog is logged and skipped, and then hide_category is not sent.
        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
            verticalGridSupportFragment.getVerticalGridView().requestFocus();

            action("hide_category", mCatalogCurrent.getId());
        } catch (NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }

    }

    private void showSchedule(long id) {
        // Checked again because callers run this after a delay, when current may have changed.
        if (current == null) return;
        if (current.getId() != id) return;

        action("show_schedule", current.id, current);
    }

    /**
     * Blocks key events and marks WillPlay before asking PlaybackManager to play. On success, the
     * catalog becomes the global category, the start status is set to epg, the EPG is hidden and
     * the learning screen dialog opens after 100 ms. On failure, the metrics page captured before
     * the call is restored and the EPG is shown again.
     */
    private void startPlayback(ChannelList channel) {
        if (channel == null) return;
        if (isStarting) return;
        isStarting = true;
        Log.i(TAG, "startPlayback?" );
        WinTools.blockKeyEvents(true);
        WillPlay.set(true);
        String old_page = Metrics.getCurrentPage();

        // Keys are unblocked and the guard is cleared after 10 ms whatever the outcome, so the
        // guard only covers that window or the time until a callback runs.
        new Handler().postDelayed(() -> {

            isStarting = false;
            WinTools.blockKeyEvents(false);
        },  10);

        PlaybackManager.getPlaybackManager().playbackChannel(channel, () -> {

                    if ( mCatalogCurrent!=null )
                        GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);

                    isStarting = false;
                    WinTools.blockKeyEvents(false);

                    PlayStartStatus.setStatus(PlayStartStatus.epg);
                    WillPlay.set(true);
                    action("hide_epg", 0L);

                    new Handler().postDelayed(LearningScreenDialog::start, 100);
                }
                , () -> {

                    Metrics.back(old_page);
                    action("show_epg", 0L);
                    WinTools.blockKeyEvents(false);
                    isStarting = false;
                }
        );
    }

    public void showChannels(final long id) {
        showChannels(id, false);
    }

    /**
     * Loads category id into the grid. It returns early, leaving channels unchanged, when the grid
     * has no adapter or the category is unknown. With focus set, it records the page metric once,
     * shows the title and, after 200 ms, selects and focuses the global current channel or the
     * first row. Without focus, it only moves the selection after 100 ms.
     */
    public void showChannels(final long id, boolean focus) {

        if (!"play_epg_channels".equals(Metrics.getCurrentPage()) && focus)
            Metrics.page("play_epg_channels", id);

        if (focus)
            title.setVisibility(View.VISIBLE);

        if (verticalGridSupportFragment.getAdapter() == null) {
            Log.i(TAG, "no Adapter");
            return;
        }

        // An unknown id also clears mCatalogCurrent, because the lookup result is stored before
        // the null check.
        mCatalogCurrent = CategoryList.getCategory(id);
        if (mCatalogCurrent == null) {
            return;
        }

        title.setText(mCatalogCurrent.name);
        mMainView.setVisibility(View.VISIBLE);
        channels = mCatalogCurrent.getSortList();
        final ChannelList channel = ChannelList.getCurrent();
        // current becomes the global current channel even when that channel is not in this
        // category; the focus branch below corrects it to the first row.
        current = channel;

        if (current != null) {
            Log.i(TAG, "channels length: " + channels.length + " exist: "
                    + mCatalogCurrent.existChannel(current.getId()) + " CatalogCurrent: "
                    + mCatalogCurrent.getId() + " id: " + mCatalogCurrent.name);
        }

        WinTools.restore();


        DataObjectAdapter mAdapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();

        mAdapter.setData(channels);

        if (focus) {

            Log.i(TAG, "showChannels:" + (channel == null ? "none" : channel.getId()));

            // channel is fixed now, but mCatalogCurrent is read when the block runs, so a later
            // showChannels within 200 ms changes which category is checked.
            new Handler().postDelayed(() -> {


                if (mCatalogCurrent != null && channel != null && mCatalogCurrent.existChannel(channel.id)) {
                    current = channel;
                    // получаем программу канала
                    showSchedule(channel.id);

                    Log.i(TAG, "setSelectedPositionQuick:" + channel.getId());
                    final int position = getPosition(channel.getId());
                    // Selects the row without focusing it; focusChannel then keeps retrying until
                    // the row's view exists and holds focus.
                    verticalGridSupportFragment.setSelectedPositionQuick(position);

                    new Handler().postDelayed(() -> {
                        Log.i(TAG, ">focusChannel:" + position);
                        focusChannel(position, 0);
                    }, 10);

                } else {
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();

                    // Falls back to the first row; for an empty list, current keeps the global
                    // channel and its schedule is requested.
                    if (channels.length > 0)
                        current = channels[0];
                    if (current != null) // получаем программу канала
                        showSchedule(current.id);

                    verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
                }
            }, 200);
        } else {
            new Handler().postDelayed(() -> {
                if (verticalGridSupportFragment != null)
                    if (channel != null && mCatalogCurrent.existChannel(channel.id)) {
                        int p = getPosition(channel.getId());
                        Log.i(TAG, "getPosition: " + p);
                        try {
                            // A position of -1 or one outside the adapter can raise
                            // IllegalArgumentException here; it is logged and the selection is
                            // left unchanged.
                            verticalGridSupportFragment.setSelectedPositionQuick(p);
                        } catch (IllegalArgumentException e) {
                            Log.i(TAG, "IllegalArgumentException", e);
                        }


                    } else
                        try {
                            verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
                        } catch (NullPointerException e) {
                            Log.i(TAG, "NullPointerException", e);
                        }
            }, 100);
        }
    }

    /**
     * Gives focus to the row at adapter position p, retrying every 100 ms while the row has no
     * view holder or cannot take focus. Attempts run from n=0 to n=100, so there are at most 101
     * lookups over about 10 seconds; the call with n=101 returns at once.
     */
    protected void focusChannel(final int p, int n) {
        if (n > 100) return;

        RecyclerView.ViewHolder itemViewHolder = verticalGridSupportFragment.getVerticalGridView().findViewHolderForAdapterPosition(p);

        if ( itemViewHolder==null || !itemViewHolder.itemView.isFocused() && !itemViewHolder.itemView.requestFocus()) {

            Log.i(TAG, "focusChannel:" + p + " n:" + n);

            new Handler().postDelayed(() -> focusChannel(p, n + 1), 100);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if ( WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
                        if (verticalGridSupportFragment != null
                                && verticalGridSupportFragment.getVerticalGridView() != null
                                && channels != null) {

                            int position = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();

                            Log.i(TAG, "UpPosition: "+position+ " size: "+channels.length);
                            if ( position == 0){
                                int newPos = channels.length-1;
                                Log.i(TAG, "UpPosition: "+position+ " new Pos: "+newPos);
                                verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(newPos);

                                current = channels[newPos];

                                GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                                GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);

                                return true;
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if ( WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
                        if (verticalGridSupportFragment != null
                                && verticalGridSupportFragment.getVerticalGridView() != null
                                && channels != null) {

                            int position = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();

                            Log.i(TAG, "DownPosition: "+position+ " size: "+channels.length);
                            if ( channels.length > 0 && position == (channels.length-1) ) {
                                Log.i(TAG, "DownPosition: " + position + " newPos: 0");
                                verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);

                                current = channels[0];

                                GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                                GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);

                                return true;
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mCatalogCurrent != null) {
                        action("show_category", mCatalogCurrent.getId());

                        // Reloads the same category without focus, so the grid keeps the global
                        // current channel selected while the category list takes over.
                        showChannels(mCatalogCurrent.getId());
                    }

                    title.setVisibility(View.GONE);

                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (current != null) {
                        Log.i(TAG, "focus:" + current.getId() + " name: " + current.name);
                        // Sent with the channel, so the schedule side knows whose programs should
                        // take focus.
                        action("focus_schedule", current.getId(), current);
                    }

                    return true;
            }

        }
        // Any key not consumed above goes to the base fragment, and its result is returned.
        return super.dispatchKeyEvent(event) ? true : false;
    }

    /**
     * Records a back step to this page for the catalog, then focuses the grid and selects the
     * channel; a channel not in channels gives position -1.
     */
    private void return_channel(ChannelList channel) {
        if (mCatalogCurrent != null)
            Metrics.back("play_epg_channels", mCatalogCurrent.getId());

        Log.i(TAG, "return_channel: " + channel.name + " id:" + channel.getId());
        current = channel;
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(channel.getId()));

    }

}
