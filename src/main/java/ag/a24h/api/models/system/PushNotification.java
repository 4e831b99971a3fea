package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A push message (FCM data or the "notification" extra as JSON): title, description and the
 * Destination it opens. id_2 is the home-screen preview program that announced it (0 = none).
 */
public class PushNotification extends DataObject {
    @SerializedName("id_2")
    public long id_2;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("destination")
    public Destination destination;

    @Override
    public long getId() {
        return destination == null ? 0 : destination.getId();
    }

    /** From FCM data: type, value / id (the destination) and program_id (preview program). */
    public static PushNotification parserRemoteMessage(String title, String description, HashMap<String, String> data) {
        PushNotification n = new PushNotification();
        n.title = title;
        n.description = description;
        n.destination = new Destination();
        if (data != null) {
            n.destination.type = data.get("type");
            n.destination.value = data.get("value");
            if (data.get("id") != null) n.destination.setId(data.get("id"));
            try {
                if (data.get("program_id") != null) n.id_2 = Long.parseLong(data.get("program_id"));
            } catch (NumberFormatException ignored) {
            }
        }
        return n;
    }

    /** The app's deep link of the "notification" task. */
    public Uri getDeepLink() {
        return Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName()
                + "/notification/" + id_2);
    }

    /** Opens the destination; false when there is none or no activity to open it in. */
    public boolean run() {
        if (destination == null || destination.type == null || WinTools.CurrentActivity() == null) return false;
        destination.run();
        return true;
    }
}
