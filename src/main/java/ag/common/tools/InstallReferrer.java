/*
 * Reads the install referrer from the Play install-referrer service and hands a non-null URL to
 * the device's referrerUrl. The static checking flag lets only one request run at a time. It is
 * set before the client is built and cleared on each exit the code handles: build failure,
 * connection failure, setup finished or service disconnected. The connection is asynchronous, so
 * the referrer is read inside the listener callback, and the connection is ended there.
 */
package ag.common.tools;

import ag.a24h.api.Device;

import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads the store's install referrer once and hands it to the device settings.
 */
public class InstallReferrer {
    private static final String TAG = InstallReferrer.class.getSimpleName();
    /**
     * True from the start of a request until one of its exit paths clears it, so calls made in
     * between return at once.
     */
    private static boolean checking;

    public static void checkInstallReferrer() {
        // Also returns when getContext has neither an activity nor an application to give.
        if (checking || WinTools.getContext() == null) return;
        checking = true;
        final InstallReferrerClient client;
        try {
            // The application context is used so the client keeps no reference to the activity.
            client = InstallReferrerClient.newBuilder(WinTools.getContext().getApplicationContext()).build();
        } catch (RuntimeException e) {
            Log.i(TAG, "no referrer client", e);
            checking = false;
            return;
        }
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Any other response code skips the read but still ends the connection below.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            ReferrerDetails details = client.getInstallReferrer();
                            String url = details.getInstallReferrer();
                            Log.i(TAG, "referrer: " + url);
                            // The URL reaches the device settings only when both it and the Device
                            // instance exist.
                            if (url != null && Device.getDevice() != null) Device.getDevice().referrerUrl(url);
                        } catch (RemoteException | RuntimeException e) {
                            Log.i(TAG, "referrer", e);
                        }
                    }
                    // The connection is ended after every setup result, and only then is the flag
                    // cleared.
                    client.endConnection();
                    checking = false;
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Only clears the flag; no retry is made here, so the next
                    // checkInstallReferrer call opens a new connection.
                    checking = false;
                }
            });
        } catch (RuntimeException e) {
            Log.i(TAG, "referrer service", e);
            checking = false;
        }
    }
}
