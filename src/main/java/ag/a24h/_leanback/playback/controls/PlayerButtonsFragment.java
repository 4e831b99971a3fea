/*
 * Inflates and runs the player's bottom button bar (play/pause, info, favorite, settings,
 * language), which starts hidden and is shown, hidden and focused through named events handled in
 * onEvent and sent out with action. Focus listeners swap each button between its normal and
 * focused icon, and click handlers log Metrics events and either post player actions or open
 * dialogs that lock the timeline while open. For non-live items the favorite state is held in the
 * content and favorite fields; favContent and addClick refresh it through updateFav, which redraws
 * the add icon. currentStatePlay holds the last drawn play state so that showPlayButton redraws
 * only on a change or when forced. Back, up and down keys hide the bar and hand over to playback,
 * the EPG or the seek bar.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.tools.GuestFavControls;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySettingsDialog;
import ag.a24h._leanback.playback.epg.EpgScheduleInfoFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.presenters.AccessibilityDelegate;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class PlayerButtonsFragment extends Base24hFragment {

    protected static final String TAG = PlayerButtonsFragment.class.getSimpleName();

    /**
     * Set from the "obj" extra of "current_schedule" and "schedule" events; in live mode
     * showButtons hides the info button while this is null.
     */
    protected ScheduleContent currentScheduleContent;
    protected ImageButton play, info, more, settings;
    protected ImageButton add;
    protected TextView noLive;
    /**
     * Non-live item whose favorite state the add button reflects, already moved up to its parent
     * when it has one; cleared on "stop_play" so the next favContent reloads it even for the same
     * id.
     */
    private Content content;
    /**
     * Null means not a favorite or the lookup failed; this makes addFocus draw the add icon and
     * makes addClick add rather than delete.
     */
    private Favorite favorite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_buttons, container, false);
        init();

        noLive = mMainView.findViewById(R.id.no_live);

        info = mMainView.findViewById(R.id.info);
        info.setOnFocusChangeListener((v, hasFocus) -> {

            // Focus metrics are logged only while the current Metrics page is "play", so focus
            // moving inside other pages is not counted.
            if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_info");

            // Fragment.getResources throws IllegalStateException when the fragment is detached;
            // the activity check and the catch keep a late focus callback from crashing.
            if (getActivity() != null) {
                try {
                    WinTools.restore();
                    info.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_i_focus : R.drawable.v3_i));
                } catch (IllegalStateException e) {
                    Log.i(TAG, "IllegalStateException", e);
                }
            }
        });
        info.setOnClickListener(v -> info());

        add = mMainView.findViewById(R.id.add);
        add.setOnFocusChangeListener((v, hasFocus) -> addFocus(hasFocus));
        add.setOnClickListener(v -> {

            // Live favorites are keyed by the current channel and passed to GuestFavControls as
            // "channel". addClick is the action to run, and the second callback puts focus back on
            // add.
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                ChannelList content = ChannelList.getCurrent();
                if (content == null)
                    return;

                GuestFavControls.start(content, "channel", content.getId(), this::addClick, () -> {
                    if (add != null)
                        add.requestFocus();
                });

            } else {

                // The item is resolved lazily from Content.getCurrent and moved up to its parent,
                // so the favorite is set on the parent when one exists.
                if (content == null) {
                    content = Content.getCurrent();

                    if ((content != null) && (content.getParent() != null))
                        content = content.getParent();
                }

                Log.i(TAG, "content: " + content);

                if (content == null)
                    return;

                GuestFavControls.start(content, "content", content.getId(), this::addClick, () -> {
                    if (add != null)
                        add.requestFocus();
                });
            }
        });

        play = mMainView.findViewById(R.id.pause_button);
        play.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_play");
            WinTools.restore();
            showPlayButton(hasFocus, true);
        });
        play.setOnClickListener(v -> {
            // While playing, a click pauses: it logs a per-type pause metric, sends player_pause,
            // then payOnPause may start a channel payment for live playback.
            if (PlaybackManagerFragment.isPlay()) {
                showPlayButton(play.isFocused(), true);

                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                    case ad:
                        // Logs channel id 0 when there is no current channel.
                        Metrics.event("player_live_pause", ChannelList.getCurrent() == null ? 0 : ChannelList.getCurrent().id, "", "offer");
                        break;
                    case vod:
                    case pack_shot:
                        Metrics.event("player_vod_pause", Content.getCurrentId(), "", "offer");
                        break;
                    case trailer:
                        Metrics.event("player_trailer_pause", Content.getCurrentId(), "", "offer");
                        break;
                }

                action("player_pause", 0);
                payOnPause();
            } else {
                // Not forced here, so the icon is redrawn only if isPlay() differs from
                // currentStatePlay.
                showPlayButton(play.isFocused(), false);

                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                    case ad:
                        Metrics.event("player_live_resume", ChannelList.getCurrent() == null ? 0 : ChannelList.getCurrent().id, "", "offer");
                        break;
                    case vod:
                    case pack_shot:
                        Metrics.event("player_vod_resume", Content.getCurrentId(), "", "offer");
                        break;
                    case trailer:
                        Metrics.event("player_trailer_resume", Content.getCurrentId(), "", "offer");
                        break;
                }

                action("player_play_user", 0);
            }
        });
        settings = mMainView.findViewById(R.id.settings);
        settings.setOnFocusChangeListener((v, hasFocus) -> {

            if (getActivity() != null) {
                if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_settings");
                WinTools.restore();
                settings.setImageDrawable(WinTools.getContext().getResources().getDrawable(hasFocus ? R.drawable.v3_settings_focus : R.drawable.v3_settings));
            }
        });
        settings.setOnClickListener(v -> {
            // lock_time_line is set to 1 before the dialog and back to 0 on dismiss; dismiss also
            // restores the window and returns focus to settings.
            action("lock_time_line", 1);
            PlaySettingsDialog dialog = new PlaySettingsDialog(eventsHandler);
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0);
                action("lock_time_line", 0);
                WinTools.restore();
                settings.requestFocus();
            });
            Metrics.pageIndex("player_settings");
            dialog.show();
        });

        more = mMainView.findViewById(R.id.more);
        more.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus && "play".equals(Metrics.getCurrentPage()))
                Metrics.event("focus_language");

            WinTools.restore();
            more.setImageDrawable(WinTools.getContext().getResources().getDrawable(hasFocus ? R.drawable.v3_more_focus : R.drawable.v3_more));
        });
        more.setOnClickListener(v -> {
            action("lock_time_line", 1);
            LanguageDialog dialog = new LanguageDialog(eventsHandler);
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0);
                action("lock_time_line", 0);
                WinTools.restore();
                more.requestFocus();
            });

            Metrics.pageIndex("player_language");
            dialog.show();
        });

        // Hidden until showButtons, "focus_buttons" or "seek_bar_prev" makes it visible.
        mMainView.setVisibility(View.GONE);

        return mMainView;
    }

    /**
     * Only for live playback of a current channel. It finds a reference time in seconds and calls
     * PlaybackManager.payChannel when the channel does not grant access at that time. The first
     * callback flags WillPlay and restarts the channel with start_object. The second redraws the
     * play icon and resumes with player_play.
     */
    protected void payOnPause() {
        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
            return;

        final ChannelList channel = ChannelList.getCurrent();
        if (channel == null)
            return;

        // Progress is in milliseconds. When it is 0, the time falls back to five minutes before
        // now; with now at 10,000 s that gives 9,700.
        long time = PlaybackManagerFragment.getProgress() / 1000;
        if (time == 0)
            time = System.currentTimeMillis() / 1000 - 5 * 60;

        long timeSeconds = time;
        ScheduleContent currentSchedule = ScheduleContent.getScheduleContentCurrent();
        // A known current programme overrides the computed time with its own timestamp.
        if (currentSchedule != null)
            timeSeconds = currentSchedule.timestamp;

        if (channel.access(timeSeconds))
            return;

        // The payment step is skipped while WinTools has no activity.
        if (WinTools.getActivity() == null)
            return;

        PlaybackManager playbackManager = PlaybackManager.getPlaybackManager();
        playbackManager.payChannel(
                channel,
                0,
                () -> {
                    WillPlay.set(true);
                    action("start_object", channel.getId(), channel);
                }, () -> {
                    showPlayButton(play.isFocused(), false);
                    action("player_play", 0);
                });
    }

    /**
     * Live: opens FavoriteDialog with the timeline locked and unlocks it on dismiss. Non-live:
     * toggles the favorite by calling Users.favorites when favorite is null, otherwise
     * Users.favoritesDelete with its id. On both success and error it calls updateFav and
     * refocuses add, so the icon follows the server's answer.
     */
    private void addClick() {
        Log.i(TAG, "addClick");

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            action("lock_time_line", 1);

            FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
            Metrics.pageIndex("favorite");
            dialog.show();
            // The dismiss listener is attached after show(); it sends dismiss, unlocks the
            // timeline and refocuses add.
            dialog.setOnDismissListener(dialog1 -> {
                action("dismiss", 0);
                action("lock_time_line", 0);
                add.requestFocus();
            });

        } else if (content != null) {
            Log.i(TAG, "addClick content");

            if (favorite == null)
                Users.favorites(content, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content model) {
                        updateFav();
                        add.requestFocus();
                    }

                    @Override
                    public void onError(int err, Message msg) {
                        updateFav();
                        add.requestFocus();
                    }
                });
            else Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content model) {
                    updateFav();
                    add.requestFocus();
                }

                @Override
                public void onError(int err, Message msg) {
                    updateFav();
                    add.requestFocus();
                }
            });
        }
    }

    /**
     * Asks the current content for its Favorite record and stores it. An error is treated as not a
     * favorite. In both cases the add icon is redrawn, keeping its present focus state.
     */
    private void updateFav() {
        Log.i(TAG, "updateFav");
        if (content != null)
            content.isFavorite(new Favorite.LoaderOne() {
                @Override
                public void onLoad(Favorite f) {
                    favorite = f;
                    Log.i(TAG, "on load fav: " + favorite);
                    addFocus(add.isFocused());
                }

                @Override
                public void onError(int err, Message msg) {
                    favorite = null;
                    addFocus(add.isFocused());
                }
            });
    }

    /**
     * The remove icon is drawn only for a known favorite outside live mode; in live mode the add
     * icon is always shown.
     */
    private void addFocus(boolean hasFocus) {
        if (getActivity() == null)
            return;

        WinTools.restore();

        if (hasFocus && "play".equals(Metrics.getCurrentPage()))
            Metrics.event("focus_favorite");

        if (favorite != null && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
            add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_remove_focus : R.drawable.v3_remove));
        else
            add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_add_focus : R.drawable.v3_add));
    }

    /**
     * Last play state drawn on the play button, compared with the requested state to skip
     * redundant redraws.
     */
    protected boolean currentStatePlay = false;

    public void showPlayButton(boolean hasFocus, boolean force) {
        showPlayButton(hasFocus, PlaybackManagerFragment.isPlay(), force);
    }

    /**
     * Example: with currentStatePlay false, statePlay true and force false, it redraws the pause
     * icon and sets the pause accessibility label. When the state is unchanged and force is false,
     * nothing happens. currentStatePlay is updated before drawing, so a draw that fails with the
     * caught errors is retried only when forced.
     */
    protected void showPlayButton(boolean hasFocus, boolean statePlay, boolean force) {
        if ((currentStatePlay != statePlay) || force) {
            currentStatePlay = statePlay;
            Log.i(TAG, "showPlayButton:" + statePlay);
            Resources resources = WinTools.getContext().getResources();
            if (getActivity() != null)
                try {
                    if (statePlay)
                        play.setImageDrawable(resources.getDrawable(hasFocus ? R.drawable.v3_pause_focus : R.drawable.v3_pause));
                    else
                        play.setImageDrawable(resources.getDrawable(hasFocus ? R.drawable.v3_play_focus : R.drawable.v3_play));
                    AccessibilityDelegate.set(play, resources.getString(statePlay ? R.string.play_button_pause : R.string.play_button_play));
                } catch (OutOfMemoryError | Resources.NotFoundException e) {
                    Log.i(TAG, "OutOfMemoryError | Resources.NotFoundException", e);
                }
        }
    }

    protected void info() {

        Log.i(TAG, "info: " + PlaybackObjectType.getPlaybackObjectType());

        // Does nothing unless EpgScheduleInfoFragment.showInfo is set; otherwise playback is
        // stopped before the card opens.
        if (!EpgScheduleInfoFragment.showInfo)
            return;
        action("stop_play", 0);

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            // Live: loads the full item for the current programme by its string id and opens it
            // with start_object_play. Load errors go to the global error display, and a programme
            // without content leaves only the stop.
            case live: {
                ScreenState.setFullScreen(false);
                ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                if (scheduleContent != null) {

                    if (scheduleContent.content != null) {

                        action("hide_buttons", 0);
                        action("hide_controls", 0);

                        Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                            @Override
                            public void onLoad(Content model) {
                                ScreenState.setFullScreen(false);
                                action("start_object_play", model.getId(), model);
                            }

                            @Override
                            public void onError(int err, Message msg) {
                                GlobalVar.GlobalVars().error(msg, 2);
                            }
                        });
                    }
                } else
                    Log.i(TAG, "scheduleContent -no");
            }
            break;

            case vod:
            // VOD and pack shots open the current item's parent when it has one, otherwise the
            // item itself.
            case pack_shot: {
                ScreenState.setFullScreen(false);
                Content content = Content.getCurrent();
                action("hide_controls", 0);
                if (content.getParent() != null)
                    content = content.getParent();

                action("player_pause", 0);
                action("start_object_play", content.getId(), content);
            }
            break;

            // Ads and trailers only hide the buttons and the playback overlay.
            case ad:
            case trailer:
                ScreenState.setFullScreen(false);
                action("hide_buttons", 0);
                action("hide_playback", 0);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are handled here; other actions go straight to the base class.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        action("clearIdle", 0);

        Log.i(TAG, "keyCode:" + event.getKeyCode());

        // Back resumes playback if paused, hides the bar and controls, and consumes the key.
        if (GlobalVar.isBack(event)) {

            if (!PlaybackManagerFragment.isPlay())
                action("player_play", 0);

            action("hide_buttons", 0);
            action("hide_controls", 0);

            return true;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:

                if (!PlaybackManagerFragment.isPlay())
                    action("player_play", 0);

                action("hide_buttons", 0);
                action("hide_controls", 0);
                // show_epg is posted 50 ms later, so it goes out after the hide actions sent just
                // before.
                new Handler().postDelayed(() -> action("show_epg", 0), 50);

                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                // In failover mode, down only hides the bar and does not open the seek bar.
                if (FailOver.isFailOver) {
                    action("hide_buttons", 0);
                    action("hide_controls", 0);
                    return true;
                }

                action("hide_buttons", 0);
                action("show_seek_bar", 0);
                return true;
        }

        // Keys not handled above go to the base class, and its result is returned.
        if (!super.dispatchKeyEvent(event))
            return false;
        return true;
    }

    /**
     * Reloads the favorite only when the resolved parent-or-self id differs from the held item. If
     * an episode's parent has id 5 and content already has id 5, no lookup is made.
     */
    protected void favContent() {
        Content content = Content.getCurrent();
        if (content == null)
            return;
        if (content.getParent() != null)
            content = content.getParent();

        if ((this.content == null) || (this.content.getId() != content.getId())) {
            this.content = content;
            updateFav();
        }
    }

    protected void updatingLocale() {
        noLive.setText(WinTools.getString(R.string.no_archive_channel_pause));
    }

    @Override
    protected void onEvent(String event, long param, Intent intent) {
        super.onEvent(event, param, intent);

        switch (event) {
            case "stop_play":
                content = null;
                break;

            case "resume_activity":
                // After the activity resumes, a visible bar is refocused 100 ms later through
                // "focus_buttons".
                if (mMainView.getVisibility() == View.VISIBLE)
                    new Handler().postDelayed(() -> action("focus_buttons", 0), 100);
                break;

            case "play_library":
                favContent();
                break;

            case "updating_locale":
                updatingLocale();
                break;

            case "playState":
                showPlayButton(play.isFocused(), false);
                break;

            // Both events hide the whole bar; the seek bar takes over on "show_seek_bar".
            case "hide_buttons":
            case "show_seek_bar":
                mMainView.setVisibility(View.GONE);
                break;

            // On a channel change the add icon is redrawn. A visible bar is rebuilt with
            // showButtons(0), and "show_fide" is sent 10 ms later.
            case "channel":
                addFocus(add.isFocused());
                if (mMainView.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(() -> action("show_fide", 0), 10);
                    showButtons(0);
                }
                break;

            // Coming back from the seek bar, focus goes to play when it is shown; otherwise to
            // add, since channels without archive hide play.
            case "seek_bar_prev":
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                    showPlayButton(play.isFocused(), true);
                } else
                    add.requestFocus();
                break;

            case "current_schedule":
            case "schedule":
                currentScheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");
                break;

            case "show_buttons":
                showPlayButton(play.isFocused(), true);
                break;

            case "focus_buttons":
                mMainView.setVisibility(View.VISIBLE);
                if (play.getVisibility() == View.VISIBLE) {
                    play.requestFocus();
                } else            //noLive
                    add.requestFocus();
                break;

            case "track_updated":
                showMore();
                break;
        }
    }

    public boolean isShow() {
        return mMainView.getVisibility() == View.VISIBLE;
    }

    /**
     * The language button is shown only with more than one audio track or at least one subtitle
     * track; one audio track and no subtitles hides it.
     */
    protected void showMore() {
        if (PlaybackOptions.getAudioTracks().size() > 1 || !PlaybackOptions.getSubtitleTracks().isEmpty())
            more.setVisibility(View.VISIBLE);
        else
            more.setVisibility(View.GONE);
    }

    /**
     * Trailers hide add and info, and live mode shows info only when a schedule item is known. A
     * live channel with zero archived days cannot be paused, so play is hidden, the no-live text
     * shows and add gets focus.
     */
    public void showButtons(int mode) {
        action("clearIdle", 0);
        add.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);
        info.setVisibility(PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer ? View.VISIBLE : View.GONE);

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
            info.setVisibility(currentScheduleContent == null ? View.GONE : View.VISIBLE);

        action("select_left", 0);
        showMore();

        mMainView.setVisibility(View.VISIBLE);

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays == 0) {
            noLive.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> add.requestFocus(), 10);
            play.setVisibility(View.GONE);
        } else {
            // Otherwise play is shown, force-redrawn, then focused after 50 ms. Mode 1 instead
            // focuses add after a further 100 ms.
            play.setVisibility(View.VISIBLE);
            noLive.setVisibility(View.GONE);
            showPlayButton(play.isFocused(), true);
            new Handler().postDelayed(() -> {
                if (mode == 1)
                    new Handler().postDelayed(() -> add.requestFocus(), 100);
                else
                    play.requestFocus();
            }, 50);
        }
    }
}
