package ag.common.data;

import com.google.gson.annotations.SerializedName;

/**
 * A model whose id is a 64-bit unsigned number: kept as its decimal string (id_2), the form used in request paths.
 */
public class DataLongObject extends DataObject {
    @SerializedName("id")
    public String id_2;

    public void setId(String id) {
        id_2 = id;
    }

    @Override
    public long getId() {
        return getLong(id_2);
    }

    public String getStringId() {
        return id_2;
    }

    public static long getLong(String id) {
        if (id == null || id.isEmpty()) return 0;
        try {
            return parseUnsignedLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toUnsignedString(long id) {
        return Long.toUnsignedString(id);
    }

    public static long parseUnsignedLong(String id) {
        return Long.parseUnsignedLong(id.trim());
    }
}
