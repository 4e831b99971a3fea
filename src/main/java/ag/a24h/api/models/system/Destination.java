/*
 * Describes a navigation target, decoded from JSON or built in code, and opens it. start switches
 * on the type. Some types load their object from the API and hand it to the app through GlobalVar
 * actions. A channel is looked up locally, and promo_key opens a dialog. Any other non-empty type
 * becomes a deep link passed to DeepLinkManger. The ok or err callback runs once the outcome is
 * known; for loading types, that is when the request answers.
 */
package ag.a24h.api.models.system;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PromoCodeDialog;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Where a promotion, a notification or a postponed action leads: a type ("content", "channel", "row",
 * "rowset", "promo_key", "filter", "playChannel"...) and an object id; run() opens it.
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

    /**
     * The id is kept as text through DataLongObject.toUnsignedString, the form getStringId
     * returns.
     */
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

    /**
     * Maps aliases to the deep-link path: "playChannel" shares the channel path and "people" the
     * person path. A null type gives an empty segment.
     */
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

    /**
     * Example: type "playChannel", id "42", event 900 and package p give
     * <scheme>://p/channel/42/900. With event 0, the last segment is left off.
     */
    public String getDeepLink(String pkg) {
        String link = WinTools.getString(R.string.deeplink_scheme) + "://" + pkg + "/" + path() + "/" + getStringId();
        if (event != 0) link += "/" + event;
        return link;
    }

    public void run() {
        start(null, null);
    }

    /**
     * Opens the destination: a content card, a channel (at a position for "playChannel"), a person, a row,
     * a row set, the promo-code dialog; any other type through the app's deep link of the same name.
     * ok runs once it was taken, err when it could not be.
     */
    public void start(Runnable ok, Runnable err) {
        Activity activity = WinTools.CurrentActivity();
        // A null type would make the string switch throw. As "" it matches no case and ends in err
        // below.
        String type = this.type == null ? "" : this.type;
        Log.i(TAG, "start: " + type + " " + getStringId());
        switch (type) {
            case "content":
                Content.one(getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        // The loaded API object, not this destination, goes out with the action.
                        // Only this branch shows the load error to the user; the other loaders
                        // fail without a message.
                        GlobalVar.GlobalVars().action("open", content.getId(), content);
                        done(ok);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                        done(err);
                    }
                });
                return;
            case "channel":
            case "playChannel": {
                // Channels come from a list already held, so no request is made and the callback
                // runs before start returns.
                ChannelList channel = ChannelList.get(getId());
                if (channel == null) {
                    done(err);
                    return;
                }
                // The channel object is shared, so this overwrites any earlier resume value; it is
                // 0 for a destination built without a position.
                channel.resume = event;
                GlobalVar.GlobalVars().action("start_object", channel.getId(), channel);
                done(ok);
                return;
            }
            case "person":
            case "people":
                People.load(getId(), new People.Loader() {
                    @Override
                    public void onLoad(People people) {
                        GlobalVar.GlobalVars().action("show_people", people.getId(), people);
                        done(ok);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        done(err);
                    }
                });
                return;
            case "row":
                RowSetsDetail.Row.load(getStringId(), 0, new RowSetsDetail.Row.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row row) {
                        GlobalVar.GlobalVars().action("show_row", row.getId(), row);
                        done(ok);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        done(err);
                    }
                });
                return;
            case "rowset":
                RowSets.load(getStringId(), new RowSetsDetail.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail rowSets) {
                        GlobalVar.GlobalVars().action("show_rowset", rowSets.getId(), rowSets);
                        done(ok);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        done(err);
                    }
                });
                return;
            case "promo_key":
                // The dialog needs an EventsActivity; from any other screen, or with none open,
                // err runs without showing it.
                if (activity instanceof EventsActivity) {
                    PromoCodeDialog dialog = new PromoCodeDialog((EventsActivity) activity);
                    dialog.setValue(getStringId());
                    // The outcome is decided only on dismiss, by the dialog's success flag, so
                    // closing it without success counts as err.
                    dialog.setOnDismissListener(d -> done(dialog.isSuccess() ? ok : err));
                    dialog.show();
                } else done(err);
                return;
        }
        boolean result = false;
        // Without an activity, or with an empty type, no link is tried; result stays false and err
        // runs.
        if (activity != null && !type.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDeepLink(activity.getPackageName())));
            result = DeepLinkManger.run(intent, activity, null);
        }
        done(result ? ok : err);
    }

    /**
     * Accepts null so every branch can pass ok or err exactly as the caller gave them.
     */
    private static void done(Runnable next) {
        if (next != null) next.run();
    }
}
