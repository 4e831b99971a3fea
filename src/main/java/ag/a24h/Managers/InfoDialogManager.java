/*
 * Fetches server notices for a key and shows the unseen ones as a chain of alert dialogs.
 * loadStart parses the JSON array and drops entries that have no id or whose id is already in the
 * static shown set. It hands the rest to showNext, which takes the head, records its id, shows it
 * and calls itself again from the dialog's close handlers until the list is empty. showInfoDialog
 * is true while that chain runs. progress limits a caller-supplied reload to one run per period.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server notices shown at given places of the app (GET users/self/info_dialogs ?key=): each one
 * once per session, one after the other; then the caller goes on. No notices (or no answer) go on at once.
 */
public class InfoDialogManager {
    /**
     * Holds the ids shown in this process; clearAll empties it so the same notices can appear
     * again.
     */
    private static final Set<String> shown = new HashSet<>();
    private static boolean showInfoDialog = false;
    private static long lastProgressCheck = 0;
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long PROGRESS_PERIOD = 15 * 60 * 1000L;

    public static class InfoDialog extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("button")
        public String button;
    }

    public static boolean isShowInfoDialog() {
        return showInfoDialog;
    }

    public static void clearAll() {
        shown.clear();
    }

    /** During playback: asks for notices at most once per 15 minutes of watching. */
    public static void progress(long progress, Runnable load) {
        long now = System.currentTimeMillis();
        // The first call only starts the clock. With a first call at t=0, load next runs on the
        // first call at t ≥ 900000 ms.
        if (lastProgressCheck == 0) lastProgressCheck = now;
        if (now - lastProgressCheck < PROGRESS_PERIOD) return;
        // The stamp is reset before load runs, so the next window starts now whatever load does.
        lastProgressCheck = now;
        load.run();
    }

    public static void loadStart(String key, Runnable done) {
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        DataSource.call(new String[]{"users", "self", "info_dialogs"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                List<InfoDialog> list = new ArrayList<>();
                try {
                    InfoDialog[] all = new Gson().fromJson(data, InfoDialog[].class);
                    // Skipping ids already in shown means a key asked for again returns only
                    // notices not yet displayed.
                    if (all != null)
                        for (InfoDialog d : all)
                            if (d != null && d.id != null && !shown.contains(d.id)) list.add(d);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // nothing to show
                }
                // An empty list (bad JSON, a null body, everything already seen) still goes
                // through showNext, which clears the flag and runs done.
                showNext(list, done);
            }

            @Override
            public void onError(int code, Message message) {
                // The error path runs done without touching showInfoDialog.
                if (done != null) done.run();
            }
        }, params);
    }

    private static void showNext(List<InfoDialog> list, Runnable done) {
        // Without an activity the chain stops and done runs. Notices left in the list were never
        // added to shown, so a later loadStart can offer them again.
        if (list.isEmpty() || WinTools.getActivity() == null) {
            showInfoDialog = false;
            if (done != null) done.run();
            return;
        }
        InfoDialog d = list.remove(0);
        // The id is recorded before the dialog shows, so a loadStart made while it is open skips
        // it.
        shown.add(d.id);
        showInfoDialog = true;
        BaseDialog.alert(d.title, d.description, d.button == null ? WinTools.getString(R.string.dialog_ok) : d.button,
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        // Accept and cancel both advance, so closing one dialog opens the next.
                        showNext(list, done);
                    }

                    @Override
                    public void onCancel() {
                        showNext(list, done);
                    }
                }).show();
    }
}
