package ag.a24h.widgets.keyboard;

import ag.common.models.JObject;
import ag.common.tools.WinTools;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One key of an on-screen keyboard: its text (or a string resource), the Android key code it
 * types, its kind, an image and a horizontal offset in points. The layout in use is kept statically.
 */
public class KeyView extends JObject {
    private static final AtomicLong ids = new AtomicLong(1);
    private static KeyboardTypes.KeyboardChars keyBoard = KeyboardTypes.Eng;

    public final long id = ids.getAndIncrement();
    public final String name;
    public final int nameRes;
    public final int code;
    public final KeyType type;
    public final int image;
    public final int offset;

    public KeyView(String name, int code, KeyType type) {
        this(name, 0, code, 0, type, 0);
    }

    public KeyView(String name, int code, KeyType type, int offset) {
        this(name, 0, code, 0, type, offset);
    }

    public KeyView(int nameRes, int code, KeyType type) {
        this(null, nameRes, code, 0, type, 0);
    }

    public KeyView(int nameRes, int code, KeyType type, int offset) {
        this(null, nameRes, code, 0, type, offset);
    }

    public KeyView(String name, int code, int image) {
        this(name, 0, code, image, KeyType.IMAGE, 0);
    }

    public KeyView(String name, int code, int image, KeyType type) {
        this(name, 0, code, image, type, 0);
    }

    public KeyView(String name, int code, int image, KeyType type, int offset) {
        this(name, 0, code, image, type, offset);
    }

    private KeyView(String name, int nameRes, int code, int image, KeyType type, int offset) {
        this.name = name;
        this.nameRes = nameRes;
        this.code = code;
        this.image = image;
        this.type = type;
        this.offset = offset;
    }

    @Override
    public long getId() {
        return id;
    }

    /** The text the key types or shows. */
    public String showValue() {
        if (name != null) return name;
        return nameRes == 0 ? "" : WinTools.getString(nameRes);
    }

    public static KeyboardTypes.KeyboardChars getKeyBoard() {
        return keyBoard;
    }

    public static void setKeyBoard(KeyboardTypes.KeyboardChars board) {
        keyBoard = board;
    }
}
