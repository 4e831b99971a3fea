/*
 * Stand-in for a device vendor SDK (ru.sberdevices, not served). This build runs on no such
 * device: it answers "not a Sber device" and sends nothing.
 */
package ru.sberdevices.services.published.deviceinfo;

import android.content.Context;

import ru.sberdevices.common.binderhelper.BinderHelperFactory2Impl;
import ru.sberdevices.common.coroutines.CoroutineDispatchers;

public final class PublicDeviceInfoFactory {
    public interface DeviceInfo {
        String getDeviceId();
    }

    public interface Listener {
        void onDeviceInfo(DeviceInfo info);
    }

    /** No vendor service: a registered listener is never called. */
    public static final class PublicDeviceInfo {
        public void registerDeviceInfoListener(Listener listener) {
        }
    }

    public static PublicDeviceInfo create(Context context, CoroutineDispatchers.Default dispatcher, BinderHelperFactory2Impl binder) {
        return new PublicDeviceInfo();
    }
}
