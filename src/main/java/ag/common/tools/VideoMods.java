package ag.common.tools;

/**
 * Stream delivery modes; the preference "stream_list" holds the name.
 */
public enum VideoMods {
    HLS, UDP, COMPRESS, DASH, LOCAL;

    /** The mode of the name (any case), HLS when it is empty or unknown. */
    public static VideoMods fromString(String value) {
        if (value != null)
            for (VideoMods m : values())
                if (m.name().equalsIgnoreCase(value.trim())) return m;
        return HLS;
    }
}
