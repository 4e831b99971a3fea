package ag.a24h._leanback.playback;

import android.util.Log;

import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamError;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

/**
 * Starts playback of a channel or a content and settles what the start check answers: ok plays (the model
 * has already sent "play_stream"), age asks for the parental PIN and retries, access offers the purchase and
 * retries after it, ad hands over to the ad side and reopens the channel or the content, error tells the user. ok runs on success, fail otherwise.
 */
public class PlaybackManager {
    private static final String TAG = PlaybackManager.class.getSimpleName();
    private static PlaybackManager self;
    private PlayerSelector playerSelector;

    public PlaybackManager() {
        self = this;
    }

    public static PlaybackManager getPlaybackManager() {
        if (self == null) self = new PlaybackManager();
        return self;
    }

    public void setPlayerSelector(PlayerSelector playerSelector) {
        this.playerSelector = playerSelector;
    }

    // ---- channels ----

    public void playbackChannel(ChannelList channel, Runnable ok, Runnable fail) {
        playbackChannel(true, 0, channel, ok, fail);
    }

    public void playbackChannel(long position, ChannelList channel, Runnable ok, Runnable fail) {
        playbackChannel(true, position, channel, ok, fail);
    }

    /** position: archive time in seconds (0 = live); userStart: started by the user (pre-roll allowed). */
    public void playbackChannel(boolean userStart, long position, ChannelList channel, Runnable ok, Runnable fail) {
        if (channel == null) {
            run(fail);
            return;
        }
        Log.i(TAG, "playbackChannel: " + channel.getId() + " position: " + position);
        channel.startPlayBack(position, userStart, null, null, type -> {
            Log.i(TAG, "playbackChannel result: " + type);
            switch (type) {
                case ok:
                case blackOur:
                    run(ok);
                    break;
                case age:
                    parentControl(() -> playbackChannel(userStart, position, channel, ok, fail), fail);
                    break;
                case access:
                    payChannel(channel, position, () -> playbackChannel(userStart, position, channel, ok, fail), fail);
                    break;
                case ad:
                    // The pre-roll plays over the full-screen player (AdStarter), then the channel is opened again.
                    AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                    run(ok);
                    AdStarter.instance(WinTools.getActivity()).prePlay(channel, Stream.current, state -> {
                        WillPlay.set(true);
                        GlobalVar.GlobalVars().action("start_object", channel.getId(), channel);
                    });
                    break;
                case already:
                    break;
                default:
                    error(type);
                    run(fail);
            }
        });
    }

    /** Offers the purchase of the channel; ok after a purchase, cancel when the dialog is left without one. */
    public void payChannel(ChannelList channel, long position, Runnable ok, Runnable cancel) {
        EventsHandler activity = WinTools.getActivity();
        if (activity == null) {
            run(cancel);
            return;
        }
        Metrics.event("pay_channel", channel.getId());
        PayDialog.setPayObject(channel);
        PayDialog dialog = new PayDialog(activity);
        dialog.setChannelList(channel, position);
        dialog.setShowContent(true);
        dialog.setOnDismissListener(d -> {
            if (dialog.isCancel()) run(cancel);
            else run(ok);
        });
        dialog.show();
    }

    // ---- contents ----

    public void playbackContent(boolean userStart, long position, Content content, Runnable ok, Runnable fail) {
        playbackContent(userStart, position, null, content, ok, fail);
    }

    /** position in seconds; a library plays the content from that library, else from its own metadata. */
    public void playbackContent(boolean userStart, long position, Library library, Content content, Runnable ok, Runnable fail) {
        if (content == null) {
            run(fail);
            return;
        }
        Start start = contentResult(() -> playbackContent(userStart, position, library, content, ok, fail), content, ok, fail);
        if (library != null) library.startPlayBack(content, userStart, position, start);
        else content.startPlayBack(position, start, userStart);
    }

    /** Library playback that checks the content's age first: an 18+ content asks for the parental PIN before it starts. */
    public void playbackContentAge(boolean userStart, long position, Library library, Content content, Runnable ok, Runnable fail) {
        if (content == null) {
            run(fail);
            return;
        }
        Content top = content.getParent() != null ? content.getParent() : content;
        if (!top.ageAccess()) parentControl(() -> playbackContent(userStart, position, library, content, ok, fail), fail);
        else playbackContent(userStart, position, library, content, ok, fail);
    }

    /** Start from metadata already loaded by the content card. */
    public void playbackMetadata(String page, long position, Content.Metadata metadata, Content content, boolean userStart,
                                 Runnable ok, Runnable fail) {
        if (metadata == null || content == null) {
            run(fail);
            return;
        }
        Log.i(TAG, "playbackMetadata: " + page + " " + content.getId());
        metadata.startPlayBack(position, contentResult(() -> playbackContent(userStart, position, content, ok, fail), content, ok, fail),
                content, userStart);
    }

    private Start contentResult(Runnable retry, Content content, Runnable ok, Runnable fail) {
        return type -> {
            Log.i(TAG, "playbackContent result: " + type);
            switch (type) {
                case ok:
                case blackOur:
                    run(ok);
                    break;
                case age:
                    parentControl(retry, fail);
                    break;
                case access:
                    payContent(content, retry, fail);
                    break;
                case ad:
                    // The film's pre-roll plays over the full-screen player, then the film is started again. ok's
                    // actions resize the player later, so full screen is set here for the ad.
                    AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                    run(ok);
                    ScreenState.setFullScreen(true);
                    AdStarter.instance(WinTools.getActivity()).prePlay(Content.getCurrent(), Stream.current, state -> retry.run());
                    break;
                case already:
                    break;
                default:
                    error(type);
                    run(fail);
            }
        };
    }

    private void payContent(Content content, Runnable ok, Runnable cancel) {
        EventsHandler activity = WinTools.getActivity();
        if (activity == null) {
            run(cancel);
            return;
        }
        PayDialog.setPayObject(content);
        PayDialog dialog = new PayDialog(activity);
        dialog.setContent(content);
        dialog.setShowContent(true);
        dialog.setOnDismissListener(d -> {
            if (dialog.isCancel()) run(cancel);
            else run(ok);
        });
        dialog.show();
    }

    // ---- helpers ----

    private void parentControl(Runnable ok, Runnable fail) {
        if (playerSelector != null) {
            playerSelector.parentControl(ok, () -> {
                WinTools.blockKeyEvents(false);
                run(fail);
            });
        } else run(fail);
    }

    private void error(StartType type) {
        if (type == StartType.guest || type == StartType.auth_error) return;
        String message = StreamError.getLastErrorMessage();
        BaseDialog.alert(WinTools.getString(R.string.error_playback_title),
                message == null || message.isEmpty() ? WinTools.getString(R.string.error_playback_url) : message,
                WinTools.getString(R.string.button_close), null).show();
    }

    private static void run(Runnable r) {
        if (r != null) r.run();
    }

    /** Asks the info-dialog manager for a dialog due at this point of playback. */
    public void loadInfoDialog() {
        InfoDialogManager.loadStart("playback", () -> { });
    }
}
