package ag.a24h.common;

/**
 * Player state sent as the value of the "playState" event (2 = playing).
 */
public enum PlayState {
    STOPPED(0), PAUSED(1), PLAYING(2);

    private final long text;

    PlayState(long text) {
        this.text = text;
    }

    public long getText() {
        return text;
    }
}
