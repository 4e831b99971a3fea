/*
 * Shows the details of a selected program-guide schedule entry beside a one-column menu with
 * favorite and info items. Broadcast actions arriving in onEvent set the shared state. A
 * schedule_view action stores scheduleContent and clears currentContent and favorite. load then
 * fetches the full Content by id, and view fills the cover, time range, title, subtitle and
 * description. Selecting a menu item moves the infoFocus highlight, clicking it runs clickMenu,
 * and D-pad left hides the highlight and sends return_schedule. The menu grid is a child
 * EpgVerticalGrid looked up in onCreateView, and setup and initSubMenu run only after that lookup
 * because both use it.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.tools.GuestFavControls;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.models.IconMenuFocus;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EpgScheduleInfoFragment extends Base24hFragment {
    protected static final String TAG = EpgScheduleInfoFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; when false, the info item only records the click
     * metric and does not stop playback or open the object.
     */
    public static boolean showInfo = true;
    protected FrameLayout infoFocus, contentView;
    protected  EpgVerticalGrid buttonsList;
    protected ImageView preview;
    protected TextView timeView, name, subTitle, description;
    /**
     * Backing list for the menu; initSubMenu fills it with fav then info, so adapter position 0 is
     * favorites and position 1 is info, which focusInfo and select_info rely on.
     */
    protected final ArrayList<IconMenu> subMenuIconMenus = new ArrayList<>();
    protected IconMenu currentMenu;
    protected Content currentContent;
    protected Favorite favorite;
    protected Presenter.ViewHolder currentViewHolder;

    /**
     * Last schedule entry received; its id decides whether load(ScheduleContent) reloads and
     * whether clear_schedule hides the panel.
     */
    private ScheduleContent scheduleContent;
    /**
     * Id of the content currently requested; load responses for any other id are dropped, and
     * clearing actions set it to null so late responses are ignored too.
     */
    private String contentId = null;

    protected ChannelList channelList;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_schedule_info, container, false);
        init();

        contentView = mMainView.findViewById(R.id.content);
        infoFocus = mMainView.findViewById(R.id.info_focus);
        // The highlight starts hidden; select_info fades it in, and D-pad left, hide_epg and
        // epg_will_hide hide it again.
        infoFocus.setAlpha(0);
        preview = mMainView.findViewById(R.id.preview);
        // setClipToOutline exists only from API 21, so older devices show the preview unclipped.
        if (Build.VERSION.SDK_INT >= 21)
            preview.setClipToOutline(true);

        timeView = mMainView.findViewById(R.id.time_view);
        name = mMainView.findViewById(R.id.name);
        subTitle = mMainView.findViewById(R.id.sub_title);
        description = mMainView.findViewById(R.id.description);

        // The grid is a child fragment declared in the layout, so it exists once inflation is
        // done; setup and initSubMenu below dereference it and must stay after this line.
        buttonsList = (EpgVerticalGrid) getChildFragmentManager().
                findFragmentById(R.id.buttonList);

        setup();
        initSubMenu();

        return mMainView;
    }
    protected void initSubMenu(){
        // Clearing first keeps repeated calls, such as on updating_locale, from doubling the
        // items; the array is then handed to the grid adapter with titles in the current locale.
        subMenuIconMenus.clear();
        subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.fav.index(), WinTools.getString(R.string.icon_menu_title_fav), R.drawable.menu_fav));
        subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.info.index(), WinTools.getString(R.string.icon_menu_title_info), R.drawable.menu_info));
        ((DataObjectAdapter)buttonsList.getAdapter()).setData(subMenuIconMenus.toArray(new IconMenu[0]));

    }
    /**
     * Moves focus to the info item at position 1. The selection is set at once, and after 300 ms
     * the row view itself is asked for focus, because its view holder may not be laid out yet; a
     * null holder is skipped.
     */
    public void focusInfo() {
        Log.i(TAG, "focusInfo: " + scheduleContent);
        if(scheduleContent != null)
            Metrics.back("play_epg_info", scheduleContent.getId());
        buttonsList.getVerticalGridView().requestFocus();
        buttonsList.setSelectedPositionQuick(1);
        new Handler().postDelayed(() -> {
            RecyclerView.ViewHolder h= buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(1);
            if (h != null) h.itemView.requestFocus();
        }, 300);

    }
    protected void setup(){

        // Clicks act only while EpgPlayDialog.isShow is set; the item is cast to IconMenuFocus,
        // the type initSubMenu puts into the adapter.
        buttonsList.setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder,
                                                  Object item,
                                                  RowPresenter.ViewHolder rowViewHolder,
                                                  Row row) -> {
            if (EpgPlayDialog.isShow) {
                IconMenuFocus focus = (IconMenuFocus) item;
                currentMenu = focus;
                Log.i(TAG, "IconMenu:" + focus.name);
                clickMenu(focus);
            }
        });
        buttonsList.setOnItemViewSelectedListener((@Nullable Presenter.ViewHolder itemViewHolder,
                                                   Object item,
                                                   @Nullable RowPresenter.ViewHolder rowViewHolder,
                                                   @Nullable Row row) -> {
            currentViewHolder = itemViewHolder;
            currentMenu = (IconMenuFocus) item;
            // Vertical offset of the highlight derived from the item's adapter position: 53 units
            // per row minus 34, so position 0 gives -34 and position 1 gives 19, then scaled to
            // the screen by GlobalVar.scaleVal.
            int val = 53 * ((DataObjectAdapter)buttonsList.getAdapter()).getPosition(currentMenu.getId()) - 34;
            // Animate only while the highlight is visible; when it is hidden, jump straight to the
            // offset so it is already in place when it fades in.
            if (infoFocus.getAlpha() == 1)
                infoFocus.animate().translationY(GlobalVar.scaleVal(val)).setDuration(200).start();
            else
                infoFocus.setTranslationY(GlobalVar.scaleVal(val));
            // Focus metrics go out only while the dialog is shown and the item view really holds
            // focus, so selection changes without focus are not counted.
            if (EpgPlayDialog.isShow && itemViewHolder != null && itemViewHolder.view.isFocused() ) {
                Log.i(TAG, "IconMenu:" + currentMenu.name);
                metricsFocus();
            }
        });
    }
    /**
     * Records a focus event for the selected menu item, but only once content has loaded, the
     * metrics page is play_epg_info and an item is selected; menu types other than fav and info
     * are ignored.
     */
    protected void metricsFocus(){
        if(currentContent == null) return;
        if(!"play_epg_info".equals(Metrics.getCurrentPage())) return;
        if(currentMenu == null) return;
        switch (IconMenu.MenuType.getValue(currentMenu.getId())){
            case fav:
                Metrics.event("focus_favorite", currentContent.getId());
                break;
            case info:
                Metrics.event("focus_info", currentContent.getId());
                break;
        }
    }

    /**
     * Toggles favorite state: with a favorite it deletes it by id, otherwise it adds
     * currentContent. On success loadFavor runs; on error the message is shown and the main loader
     * hidden. With neither a favorite nor content it does nothing.
     */
    protected void fav(){
        if (favorite != null) {
            Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    loadFavor();
                }

                @Override
                public void onError(int cod, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }else if(currentContent != null){
            Users.favorites(currentContent, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content){
                    loadFavor();
                }
                @Override
                public void onError(int cod, Message message){
                    GlobalVar.GlobalVars().error(message,2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }

    /**
     * Marks the favorite metrics page, then opens FavoriteDialog for currentContent and
     * channelList, but only when an activity is current; on dismiss, focus returns to the last
     * selected menu view.
     */
    protected void fav2(){
        Metrics.pageIndex("favorite");
        if (WinTools.CurrentActivity() != null) {
            FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
            dialog.setContent(currentContent);
            dialog.setChannelList(channelList);
            dialog.show();
            dialog.setOnDismissListener(dialog1 -> {
                if(currentViewHolder != null) {
                    currentViewHolder.view.requestFocus();
                }
            });
        }
    }
    /**
     * Does nothing until view has set currentContent, which schedule_view resets to null.
     */
    protected void clickMenu(IconMenuFocus menu) {
        if (currentContent == null) return;
        switch (IconMenu.MenuType.getValue(menu.getId())) {
            case fav:
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                Metrics.event("click_favorite", currentContent.getId());
                // The schedule entry and its id go to GuestFavControls.start together with two
                // callbacks, fav2 and a lambda that puts focus back on the selected menu view.
                GuestFavControls.start(scheduleContent,"schedule_content", scheduleContent.getId(), this::fav2, ()->{
                    if ( this.currentViewHolder != null)
                        this.currentViewHolder.view.requestFocus();
                });
                break;
            case info:
                if(currentContent != null)
                    Metrics.event("click_info", currentContent.getId(), "", "offer");
                if(showInfo) {
                    // Playback stops first. The 100 ms delay lets stop_play be handled before
                    // start_object_epg opens the object. currentContent is checked again because a
                    // schedule_view action may clear it in the meantime.
                    action("stop_play", 0);
                    new Handler().postDelayed(() -> {
                        if(currentContent != null) {
                            ScreenState.setFullScreen(false);
                            action("start_object_epg", currentContent.getId(), currentContent);
                            action("hide_epg_quick", 0);
                        }
                    }, 100);
                }
                break;
        }
    }
    /**
     * Only key-down events are handled here. Left with a schedule entry hides the highlight and
     * sends return_schedule with that entry, and up on the first item is consumed so focus cannot
     * leave the menu upward. All other keys go to the base class, whose result is returned.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(scheduleContent != null) {
                        infoFocus.animate().alpha(0).setDuration(200).start();
                        action("return_schedule", scheduleContent.getId(), scheduleContent);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (buttonsList.getVerticalGridView().getSelectedPosition() == 0) {
                        return true;
                    }
            }
        }
        if(!super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        // The base handler runs first, and then the actions below update this panel's state.
        super.onEvent(action, id, intent);
        switch (action){
            case "show_epg":
                break;
            case "show_schedule":
            case "show_schedule_channel":
                // Kept so fav2 can pass the channel list to FavoriteDialog.
                channelList = (ChannelList) intent.getSerializableExtra("obj");
                break;
            case "clear_channel":
            case "return_channel":
            case "show_category":
            case "select_category":
                // Leaving the channel or category hides the details panel and forgets the
                // requested id, so a late load response is ignored.
                contentId = null;
                contentView.setAlpha(0);
                break;

            case "hide_epg":
                infoFocus.animate().alpha(0).setDuration(200).start();
                break;
            case "epg_will_hide":
                infoFocus.setAlpha(0);
                break;
            // With content loaded, this shows the highlight, records the page only if it is not
            // already current, focuses position 0 (favorites) and sends the focus metric. Without
            // content it goes back to the schedule, passing the entry when there is one.
            case "select_info":
                if(currentContent != null) {
                    infoFocus.animate().alpha(1).setDuration(200).start();
                    if(!"play_epg_info".equals(Metrics.getCurrentPage()))
                        Metrics.page("play_epg_info", currentContent.getId());
                    buttonsList.getVerticalGridView().requestFocus();
                    buttonsList.setSelectedPosition(0);
                    metricsFocus();
                }
                else if(scheduleContent == null) {
                    action("return_schedule", 0);
                }
                else {
                    action("return_schedule", scheduleContent.getId(), scheduleContent);
                }
                break;
            case "clear_schedule":
                // Hides the panel unless the cleared id matches the shown entry; for example,
                // clear_schedule with id 7 while entry 7 is shown keeps the panel, and id 8 hides
                // it.
                if(scheduleContent == null || ( scheduleContent != null && scheduleContent.getId() != id)) {
                    contentId = null;
                    contentView.setAlpha(0);
                }
                break;
            case "updating_locale":
                initSubMenu();
                break;
            case "schedule_view":
                // A new entry resets content and favorite before fetching, so clickMenu and
                // metricsFocus do nothing until view runs; load(true) later fades the panel in.
                scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                currentContent = null;
                favorite = null;
                if(scheduleContent != null)
                    load(true);
                break;
        }
    }
    /**
     * Reloads, showing the panel without a fade, only when the entry changes, meaning either side
     * is null or the ids differ. The same id twice does nothing, and a null argument is stored,
     * after which load returns early.
     */
    public void load(ScheduleContent arg) {
        if (scheduleContent == null ||
                arg == null || scheduleContent.getId() != arg.getId()){
            this.scheduleContent = arg;
            load(false);
        }
    }
    /**
     * Returns early when the entry or its content is missing; otherwise it appends another
     * favorites item to the backing list.
     */
    protected void loadFavor(){
        if(scheduleContent == null || scheduleContent.content == null) return;
        subMenuIconMenus.add(new IconMenuFocus(IconMenu.MenuType.fav.index(), WinTools.getString(R.string.icon_menu_title_fav), R.drawable.menu_fav));
    }
    /**
     * Requests the full Content by the entry's string id, and transparent chooses a fade-in or an
     * instant show in view. contentId is set before the request so the callback can recognise and
     * drop stale responses.
     */
    protected void load(boolean transparent) {
        if(scheduleContent == null || scheduleContent.content == null)
            return;
        contentId = scheduleContent.content.getStringId();
        loadFavor();
        Content.one(contentId, new Content.LoaderOne() {
            @Override
            public void onLoad(Content arg) {
                // ignore responses for content that is no longer current
                if (arg == null || arg.getStringId() == null ||
                        !arg.getStringId().equals(contentId)) return;

                view(arg, transparent);
            }

            @Override
            public void onError(int cod, Message message) {
                // The error is shown through the global handler, and the panel keeps whatever it
                // showed before.
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Fills the panel: a 440x248 cover, or no image when the URL is null or empty, then the time
     * range, title, episode line and description. An IllegalStateException, such as getString
     * thrown while the fragment is detached, is caught and printed.
     */
    protected void view(Content content, boolean arg){
        try {
            this.currentContent = content;
            String img = content.getCover16x9(440, 248);
            Log.i(TAG, "img: " + img);
            if (img == null || img.isEmpty()) {
                preview.setImageDrawable(null);
            } else {
                ImageShow.load(img).
                        noFade().
                        priority(Picasso.Priority.LOW).
                        into(preview);
            }

            if(arg)
                contentView.animate().alpha(1).setDuration(200).start();
            else
                contentView.setAlpha(1);
            if(scheduleContent != null) {
                // Times are in seconds; TimeFunc.gmt() is subtracted before converting to
                // milliseconds, and the end time comes from etm().
                timeView.setText(getString(R.string.schedule_time,
                        TimeFunc.dataShort().format((scheduleContent.timestamp - TimeFunc.gmt()) * 1000L),
                        TimeFunc.dataShort().format((scheduleContent.etm() - TimeFunc.gmt()) * 1000L)
                ));

                name.setText(scheduleContent.content==null?"":scheduleContent.content.name);
                String txt = "";
                // The subtitle prefers the episode name, falls back to the episode subtitle, and
                // is hidden when the result is null or empty.
                if(scheduleContent.contentEpisode != null) {
                    if (scheduleContent.contentEpisode.name == null)
                        txt = scheduleContent.contentEpisode.subtitle;
                    else
                        txt = scheduleContent.contentEpisode.name;
                }
                subTitle.setText(txt);
                subTitle.setVisibility(txt == null || txt.length() == 0 ? View.GONE:View.VISIBLE);
            }
            description.setText(content.shortDescription);

        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

}
