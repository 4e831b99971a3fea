package ag.a24h.api.models.system;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Where a promotion, a notification or a postponed action leads: a type ("content", "channel", "row",
 * "rowset", "promo_key", "filter", "playChannel"...) and an object id. run() opens it through the app's
 * own deep links.
 */
public class Destination extends DataObject {
    private static final String TAG = Destination.class.getSimpleName();

    @SerializedName("id")
    protected String id;
    @SerializedName("type")
    public String type;
    @SerializedName("value")
    public String value;
    /** Extra path segment (a position for "playChannel"), 0 = none. */
    protected long event = 0;

    public Destination() {
    }

    public Destination(long id, String type, long event) {
        this.id = DataLongObject.toUnsignedString(id);
        this.type = type;
        this.event = event;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The object id; the JSON may carry it as "id" or as "value". */
    public String getStringId() {
        if (id != null && !id.isEmpty()) return id;
        return value == null ? "" : value;
    }

    @Override
    public long getId() {
        return DataLongObject.getLong(getStringId());
    }

    protected String path() {
        if (type == null) return "";
        switch (type) {
            case "playChannel":
                return "channel";
            case "person":
            case "people":
                return "person";
            default:
                return type;
        }
    }

    public String getDeepLink(String pkg) {
        String link = WinTools.getString(R.string.deeplink_scheme) + "://" + pkg + "/" + path() + "/" + getStringId();
        if (event != 0) link += "/" + event;
        return link;
    }

    public void run() {
        start(null, null);
    }

    /** Opens the destination in the current activity; ok runs when a deep link task took it, err otherwise. */
    public void start(Runnable ok, Runnable err) {
        Activity activity = WinTools.CurrentActivity();
        boolean result = false;
        if (activity != null && type != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDeepLink(activity.getPackageName())));
            Log.i(TAG, "run: " + intent.getData());
            result = DeepLinkManger.run(intent, activity, null);
        }
        Runnable next = result ? ok : err;
        if (next != null) next.run();
    }
}
