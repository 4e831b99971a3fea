package ag.a24h.widgets.keyboard;

/**
 * Kind of a keyboard cell: how it is drawn (text, word, image; small or big). EMPTY and NONE are
 * blank cells that only keep the rows aligned and take no focus.
 */
public enum KeyType {
    CHAR(50), CHAR_ENG(50), CHAR_ENG2(50),
    CHAR_WORD(50), CHAR_WORD4(50), CHAR_WORD5(50), WORD(50),
    NUM(50), NUM_BIG(80), NUM_BIG2(80), NUM_SMALL(60), NUM_SMALL2(60),
    IMAGE(50), IMAGE3(50), IMAGE4(80), IMAGE6(80), IMAGE7(60), IMAGE8(50),
    EMPTY(50), NONE(50);

    /** Cell height in points (scaled by GlobalVar.scaleVal). */
    public final int heightPT;

    KeyType(int heightPT) {
        this.heightPT = heightPT;
    }

    public boolean isBlank() {
        return this == EMPTY || this == NONE;
    }

    public boolean isImage() {
        return name().startsWith("IMAGE");
    }
}
