/*
 * Manages Firebase Cloud Messaging topic subscriptions for this device. initTopics first asks to
 * unsubscribe from older topics, then subscribes to the application-type topic and the system
 * topic. On devices that are not mobile it also subscribes to the v3 condition topic. Every call
 * returns at once and completes asynchronously, and its outcomes and errors are only logged, never
 * passed to the caller.
 */
package ag.common.wrapper;

import ag.common.system.ApplicationType;
import ag.common.system.DeviceType;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingWrapper extends Wrapper
{
    private final static String TAG = MessagingWrapper.class.getSimpleName();

    private static final String allUsers = "all_users";
    private static final String allUsersCondition = "all_users_condition";
    private static final String allUsersConditionV3 = "all_users_condition_v3";
    /**
     * Used as a topic name exactly as written, trailing underscore included.
     */
    private static final String Authorized = "authorized_";
    private static final String newUser = "unauthorized_";
    private static final String system = "system";

    public static void initTopics()
    {
        // Each removal request is only issued here; it may finish after the subscriptions below
        // have been requested.
        removeTopic(Authorized);
        removeTopic(allUsers);
        removeTopic(allUsersCondition);
        removeTopic(newUser);
        removeTopic(ApplicationType.getValue());
        initGlobalTopics();
        if(!DeviceType.isMobile())
            initTopic(allUsersConditionV3);
        initTopic(system);
    }

    public static void initGlobalTopics()
    {
        initTopic(ApplicationType.getTopic());
    }

    /**
     * Subscribes to a single topic and turns on delivery metrics export. Success, cancellation and
     * failure are logged, and thrown runtime and linkage errors are caught.
     */
    public static void initTopic(String name)
    {
        try {
            Log.i(TAG, "initTopic: " + name);
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
            FirebaseMessaging.getInstance().subscribeToTopic(name)
                    .addOnSuccessListener(unused -> Log.i(TAG, "subscribeToTopic:" + name))
                    .addOnCanceledListener(() -> Log.i(TAG, "subscribeToTopic:"))
                    .addOnFailureListener(e -> Log.i(TAG, "Failure subscribeToTopic:" + name));
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        }catch(NullPointerException | NoSuchFieldError e){Log.i(TAG, "NullPointerException", e);}
        catch(RuntimeException | NoSuchMethodError | AbstractMethodError e){Log.i(TAG, "RuntimeException", e);}
    }

    public static void removeTopic(String name)
    {
        try {
            // Only success and cancellation are logged here; a failed unsubscribe leaves no trace.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(name)
                    .addOnSuccessListener(unused -> Log.i(TAG, "unsubscribeFromTopic:" + name))
                    .addOnCanceledListener(() -> Log.i(TAG, "unsubscribeFromTopic:"));
        }catch(RuntimeException e){Log.i(TAG, "RuntimeException", e);}
    }

    public static void removeNewUser()
    {
    }
}
