package ag.a24h.widgets.keyboard;

/** Holds the layout a keyboard fragment shows (its own, apart from the shared KeyView layout). */
public class KayViewHandler {
    private KeyboardTypes.KeyboardChars keyView;

    public KayViewHandler(KeyboardTypes.KeyboardChars keyView) {
        this.keyView = keyView;
    }

    public KeyboardTypes.KeyboardChars getKeyView() {
        return keyView;
    }

    public void setKeyView(KeyboardTypes.KeyboardChars keyView) {
        this.keyView = keyView;
    }
}
