package ag.common.wrapper;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.sberdevices.messaging.MessageName;
import ru.sberdevices.messaging.Messaging;
import ru.sberdevices.messaging.Payload;
import ru.sberdevices.messaging.ServerActionMode;
import ru.sberdevices.messaging.StateLevel;

/**
 * Vendor (SberDevices) device support: device check, child mode and the smart-app messaging
 * channel used for in-store payments. On any other device it answers "not a Sber device",
 * messaging stays null and every callback reports failure.
 */
public class SberWrapper {
    private static final String TAG = "SberWrapper";

    // Set only on a Sber device with the vendor messaging service.
    public static Messaging messaging = null;

    public static boolean isChildModeEnabled = false;

    public interface Callback {
        void onSuccess(CallbackData data);

        void onFail(CallbackData data);
    }

    public interface PartnerListener {
        void onResult(boolean success);
    }

    /** A server answer to a sent action. */
    public static class CallbackData {
        public String action;
        public String data;

        public CallbackData(String action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    /** A server action: its type (or invoice id) plus parameters, sent as JSON. */
    public static class SberData {
        public final String type;
        public final HashMap<String, String> parameters = new HashMap<>();

        public SberData(String type) {
            this.type = type;
        }

        public Payload payload() {
            return new Payload(toString());
        }

        @Override
        public String toString() {
            HashMap<String, Object> action = new HashMap<>();
            action.put("type", type);
            action.put("parameters", parameters);
            HashMap<String, Object> root = new HashMap<>();
            root.put("server_action", action);
            return new Gson().toJson(root);
        }
    }

    private static final List<Callback> callbacks = new ArrayList<>();

    public static boolean isSber() {
        return "SberDevices".equalsIgnoreCase(Build.MANUFACTURER) || "SberDevices".equalsIgnoreCase(Build.BRAND);
    }

    /** Vendor firmware version, or null on other devices. */
    public static String Version() {
        return isSber() ? Build.DISPLAY : null;
    }

    public static void checkPartnerDevice(PartnerListener listener) {
        if (listener != null) listener.onResult(isSber() && messaging != null);
    }

    /** Registers for the answer to the next action; without messaging it fails at once. */
    public static void initMessage(Callback callback) {
        if (callback == null) return;
        if (messaging == null) {
            callback.onFail(new CallbackData(null, null));
            return;
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /** Delivers a server answer to the waiting callbacks (called by the messaging listener). */
    public static void onMessage(boolean success, CallbackData data) {
        List<Callback> list;
        synchronized (callbacks) {
            list = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Callback one : list) {
            if (success) one.onSuccess(data);
            else one.onFail(data);
        }
    }

    /** Must run off the main thread. */
    public static void sendAction(Payload payload) {
        if (messaging == null) return;
        try {
            messaging.sendAction(MessageName.SERVER_ACTION, payload, StateLevel.UNSUPPORTED, ServerActionMode.FOREGROUND);
        } catch (RuntimeException e) {
            Log.i(TAG, "sendAction", e);
        }
    }

    /** Child mode is a vendor setting; off unless the vendor service reports it. */
    public static void initChildMode() {
        if (!isSber() || messaging == null) isChildModeEnabled = false;
    }
}
