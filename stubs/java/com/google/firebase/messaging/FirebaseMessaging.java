/*
 * Stand-in for firebase-messaging (not served): topic subscriptions are kept in memory and
 * succeed at once; no push connection is made.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean bigQuery = false;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
        bigQuery = enable;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
