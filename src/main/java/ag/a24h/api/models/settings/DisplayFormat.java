/*
 * Maps the stored display_format preference to one of six fixed scale entries and back, and turns
 * a server key into that preference. Reads go through displayType, and writes go through
 * setDisplayFormat or parseDisplayType over one shared static table.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * The picture scale chosen for full screen (pref display_format, 1-6; 3 by default), the player's resize mode.
 * key is the value kept in the device settings on the server (stream_aspect).
 */
public class DisplayFormat extends DataObject {
    /**
     * Ids run 1 to 6 in array order, so list[i] has id i + 1. The fallback list[2] is id 3,
     * "fill", the same as the preference default.
     */
    private static final DisplayFormat[] list = {
            new DisplayFormat(1, "auto", R.string.display_format_auto),
            new DisplayFormat(2, "zoom", R.string.display_format_zoom),
            new DisplayFormat(3, "fill", R.string.display_format_fill),
            new DisplayFormat(4, "fit", R.string.display_format_fit),
            new DisplayFormat(5, "fixed_height", R.string.display_format_height),
            new DisplayFormat(6, "fixed_width", R.string.display_format_width)};

    private final long id;
    public final String key;
    private final int nameRes;

    DisplayFormat(long id, String key, int nameRes) {
        this.id = id;
        this.key = key;
        this.nameRes = nameRes;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return WinTools.getString(nameRes);
    }

    public static DisplayFormat[] list() {
        return list;
    }

    /**
     * A stored id outside the table, e.g. 9, matches nothing and also falls back to "fill".
     */
    public static DisplayFormat displayType() {
        int id = GlobalVar.GlobalVars().getPrefInt("display_format", 3);
        for (DisplayFormat f : list)
            if (f.id == id) return f;
        return list[2];
    }

    public static void setDisplayFormat(long id) {
        GlobalVar.GlobalVars().setPrefInt("display_format", (int) id);
    }

    /**
     * Keys match case-sensitively; an unknown or null key writes nothing and leaves the preference
     * as it was.
     */
    public static void parseDisplayType(String key) {
        for (DisplayFormat f : list)
            if (f.key.equals(key)) setDisplayFormat(f.id);
    }
}
