/*
 * Polls the server for user messages of one type and shows the first one this device has not shown
 * before. check is throttled by a static timestamp shared by every instance. It sends nothing
 * while finishActivity is set, which holds until setFinishActivity(false) is called. It walks the
 * parsed array with show and stops after the first message that is displayed. show remembers each
 * displayed id in a boolean preference, so later checks skip it.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages for the user from the server (GET users/self/messages ?type=), shown on the activity
 * while it is in front; each message once (preference message_<id>), asked at most every 5 minutes.
 */
public class MessageManger {
    /**
     * 5 × 60 × 1000 = 300000 ms between requests.
     */
    private static final long PERIOD = 5 * 60 * 1000L;
    private static long lastCheck = 0;

    protected final EventsActivity activity;
    /**
     * Starts true, so check sends nothing until the owner calls setFinishActivity(false).
     */
    protected boolean finishActivity = true;

    public static class UserMessage extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("text")
        public String text;
    }

    public MessageManger(EventsActivity activity) {
        this.activity = activity;
    }

    public void setFinishActivity(boolean finish) {
        finishActivity = finish;
    }

    public void check(int type) {
        if (finishActivity || !Auth.isAuth() || System.currentTimeMillis() - lastCheck < PERIOD) return;
        // Stamped before the request, so a failed or empty answer also waits the full period. A
        // check at t=0 blocks every check, from any instance, until t=300000 ms.
        lastCheck = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        DataSource.call(new String[]{"users", "self", "messages"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    UserMessage[] list = new Gson().fromJson(data, UserMessage[].class);
                    // The loop breaks after the first message that is shown, so each check shows
                    // at most one dialog and the rest wait for later checks.
                    if (list != null)
                        for (UserMessage m : list)
                            if (show(m)) break;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // nothing to show
                }
            }

            @Override
            public void onError(int code, Message message) {
            }
        }, params);
    }

    /** Shows one not yet seen message; false when it was seen or the activity is gone. */
    protected boolean show(UserMessage m) {
        if (m == null || m.id == null || finishActivity || activity.isFinishing()) return false;
        if (GlobalVar.GlobalVars().getPrefBoolean("message_" + m.id, false)) return false;
        // The preference is written before the dialog shows, so the message counts as seen even if
        // the dialog is never closed.
        GlobalVar.GlobalVars().setPrefBoolean("message_" + m.id, true);
        BaseDialog.alert(m.title, m.text, activity.getString(R.string.dialog_ok), null).show();
        return true;
    }
}
