package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Application info lines (name/value) kept for the info screens; the list is dropped on user change. */
public class Info extends DataObject {
    private static final List<Info> list = new ArrayList<>();

    @SerializedName("name")
    public String name;
    @SerializedName("value")
    public String value;

    public Info(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Version name with the build number, e.g. "1.0.0 (100)". */
    public static String version() {
        return WinTools.getString(R.string.versionName) + " (" + WinTools.getContext().getResources().getInteger(R.integer.ver) + ")";
    }

    public static List<Info> getList() {
        synchronized (list) {
            if (list.isEmpty()) list.add(new Info("version", version()));
            return new ArrayList<>(list);
        }
    }

    public static void clearList() {
        synchronized (list) {
            list.clear();
        }
    }
}
