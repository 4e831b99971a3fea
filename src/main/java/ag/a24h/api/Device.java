/*
 * Represents the current user's device record on the API and keeps the active one in a static
 * field, which every network callback here overwrites with the parsed response. Registration runs
 * through deviceCheck, which lists the account's devices and matches the serial from getUniqueID;
 * useDevice then authenticates, or deviceAdd posts a new record and tries again. update compares
 * the stored version, application type, interfaces, timezone and store source with local values
 * and, when any of them changed, patches users/self/devices/{id}, saves settings and reloads the
 * record. updateSettings copies local state into the nested Settings before an upload, and
 * restoreSettings copies downloaded values back into preferences, stream type and display format.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.tools.DeviceTimeZone;
import ag.a24h.api.platform.Configuration;
import ag.a24h.system.BillingWrapper;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.system.ApplicationType;
import ag.common.system.DevicePerformanceChecker;
import ag.common.tools.GlobalVar;
import ag.common.tools.InstallReferrer;
import ag.common.tools.StringFunction;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.tools.MediaCodecManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.sberdevices.common.binderhelper.BinderHelperFactory2Impl;
import ru.sberdevices.common.coroutines.CoroutineDispatchers;
import ru.sberdevices.services.published.deviceinfo.PublicDeviceInfoFactory;

@SuppressWarnings({"unused"})
public class Device extends DeviceList {
    private static final String TAG = Device.class.getSimpleName();
    // The active device shared by the whole app. setDevice replaces it, and so do the load, add,
    // setProfile, setAction and updateSettingsSave callbacks. add clears it when the server
    // answers HTTP 400.
    private static Device device = null;
    // Cached advertising-ID lookup. It stays null until a lookup succeeds, so a failed lookup is
    // tried again on the next call.
    private static AdvertisingIdClient.Info adInfo = null;


    // One network interface as uploaded in the interfaces array. id is its position in the
    // enumeration, and mac is colon-separated uppercase hex, or a placeholder of zeros when no
    // hardware address is reported.
    public static class Interface extends DataObject {
        @SerializedName("id")
        String id;
        @SerializedName("name")
        String name;
        @SerializedName("mac")
        String mac;

        public String getMac() {
            return mac;
        }
    }

    // Interfaces as last received from the server. update forces a full upload when this is null
    // or empty.
    @SerializedName("interfaces")
    public Interface[] interfaces;

    @SerializedName("notification")
    private Notification notification;

    // Per-device settings stored on the server. A response without settings leaves this null until
    // getSettings or updateSettings creates it.
    @SerializedName("settings")
    private Settings settings;

    // Push registration payload, holding the fixed type "android_stb" and the stored push token.
    static class Notification extends DataObject {
        @SerializedName("notification_type")
        String notificationType;
        @SerializedName("token")
        String token;
    }

    // Settings object serialized into the settings key of device patches. updateSettings fills it
    // from local state and restoreSettings reads it back.
    public static class Settings extends DataObject {

        /**
         * Sent with the list of stream types the client accepts. value is filled from
         * Stream.streamType().key in updateSettings and applied back through
         * Stream.parseStreamType.
         */
        static class StreamType extends DataObject {
            public StreamType() {
            }

            @SerializedName("accept")
            public String[] accept = new String[]{"hls", "local_low", "local"};

            @SerializedName("value")
            String value;
        }

        /**
         * Same scheme as StreamType for the picture aspect, using DisplayFormat.displayType().key
         * and DisplayFormat.parseDisplayType.
         */
        static class StreamAspect extends DataObject {
            public StreamAspect() {
            }

            @SerializedName("accept")
            public String[] accept = new String[]{"original", "zoom", "wide", "letterbox"};

            @SerializedName("value")
            String value;
        }

        /**
         * Performance score from DevicePerformanceChecker. It is computed once while null and only
         * on API 18 or later; on older releases it stays null.
         */
        @SerializedName("rating")
        public Integer rating;

        @SerializedName("tvOnly")
        public Boolean tvOnly;

        @SerializedName("sleepTimer")
        public Integer sleepTimer;

        /**
         * 0 means unset. updateSettings fills it once from R.integer.ver, so it keeps the version
         * that first saved settings.
         */
        @SerializedName("startVersion")
        public int startVersion;

        @SerializedName("parentalControl")
        public Boolean parentalControl;

        /**
         * Filled once from getUniqueID and not rewritten afterwards, even if the MAC or serial
         * later changes.
         */
        @SerializedName("unique_id")
        public String uniqueID;

        /**
         * Set through referrerUrl. While it is null, update starts an install-referrer check.
         */
        @SerializedName("referrer_url")
        public String referrer_url;

        @SerializedName("streamType")
        StreamType streamType;

        @SerializedName("streamAspect")
        StreamAspect streamAspect;
    }

    // Builds a label such as "Box (Android 11 r:N)". It joins the shared device's name (empty when
    // there is no device), the OS release and, on API 18+, the DevicePerformanceChecker score.
    public static String getName() {
        StringBuilder name = new StringBuilder();
        if (device != null)
            name.append(device.name);
        name.append(" (Android ").append(Build.VERSION.RELEASE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DevicePerformanceChecker d = new DevicePerformanceChecker();
            name.append(" r:");
            name.append(d.checkPerformance());
        }
        name.append(")");
        String res = name.toString();
        Log.i(TAG, "name: " + res);
        return res;

    }


    public Settings getSettings() {
        if (settings == null) settings = new Settings();
        return settings;
    }

    // Works on the shared static device, not on this instance. An embedded profile's id is first
    // copied into profile_id, so a stale profile_id is overwritten, and the id is then resolved
    // through Profiles.getProfile. Returns null when no id is known.
    public Profiles currentProfile() {
        if (device.profile != null && device.profile.id != null)
            device.profile_id = device.profile.id;

        if (device.profile_id == null) {
            return null;
        }
        return Profiles.getProfile(device.profile_id);
    }

    public static Device getDevice() {
        return device;
    }

    // Replaces the shared device without any network call.
    public static void setDevice(Device device) {
        Device.device = device;
    }


    // Callback for device requests. onError is inherited from ResponseObject.LoaderResult.
    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(Device device);
    }


    // Uses the Android serial, or a UUID derived from the IMEI when the serial is missing or the known emulator value
    public static String getAndroidDeviceID() {
        // Starting from null lets the random fallback below cover a missing IMEI and any exception
        // alike.
        String id = null;
        try {
            String serial = Vendor.getAndroidSerial();
            if (TextUtils.isEmpty(serial) || "9774d56d682e549c".equals(serial)) {
                TelephonyManager telephonyManager = (TelephonyManager) WinTools.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephonyManager.getDeviceId();
                if (imei != null) {
                    // nameUUIDFromBytes is deterministic, so the same IMEI always maps to the same
                    // id. On API 19+ the bytes are taken as UTF-8; older releases use the platform
                    // default charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        id = UUID.nameUUIDFromBytes(imei.getBytes(StandardCharsets.UTF_8)).toString();
                    } else {
                        id = UUID.nameUUIDFromBytes(imei.getBytes()).toString();
                    }
                }
            } else
                id = serial;
        } catch (Exception ignored) {
            Log.i(TAG, "Exception", ignored);
        }
        // A random UUID differs on every call, so the result is stable only when the serial or
        // IMEI could be read.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    // Returns the Google advertising id, or the fixed default string when Vendor.isSberValue() is
    // true, when limit-ad-tracking is on, or when the lookup fails. The Play Services lookup
    // blocks, which is why update calls this on a background thread.
    public static String getAdvertisingID() {
        if (adInfo == null) {
            // Checked before any Play Services call, so on these devices the lookup never runs and
            // adInfo stays null.
            if (Vendor.isSberValue())
                return "00000000-0000-0000-0000-000000000000";
            final String def = "00000000-0000-0000-0000-000000000000";
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(WinTools.getContext().getApplicationContext());
                // adInfo is already cached at this point, so later calls skip the lookup and
                // return the default through the limit check below.
                if (adInfo.isLimitAdTrackingEnabled())
                    return def;
            } catch (IOException e) {
                Log.i(TAG, "IOException", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.i(TAG, "GooglePlayServicesNotAvailableException", e);
            } catch (GooglePlayServicesRepairableException e) {
                Log.i(TAG, "GooglePlayServicesRepairableException", e);
            } catch (SecurityException | IllegalAccessError | IllegalStateException |
                     NoSuchMethodError | NoSuchFieldError | IllegalCharsetNameException |
                     NullPointerException | StackOverflowError | NoClassDefFoundError |
                     AbstractMethodError | ExceptionInInitializerError e) {
                // Linkage errors and runtime failures from an absent or incompatible Play Services
                // client all end with the default value.
                Log.i(TAG, "SecurityException", e);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "IllegalArgumentException", e);
            } catch (IncompatibleClassChangeError e) {
                Log.i(TAG, "IncompatibleClassChangeError", e);
            } catch (RuntimeException e) {
                Log.i(TAG, "RuntimeException", e);
            }
            // Reached after any caught failure. adInfo is left null so the next call tries again.
            if (adInfo == null)
                return def;
        }
        // Once a lookup succeeds, adInfo is cached and later calls reuse it without asking
        // again.
        if (adInfo.isLimitAdTrackingEnabled())
            return "00000000-0000-0000-0000-000000000000";
        return adInfo.getId();
    }


    // Returns an empty string when PropertyWrapper.useNetworkInterface() is false or no interface
    // is found. Otherwise it scans every interface, starting from an empty string, and takes a MAC
    // whenever StringFunction.stringCompare(res, mac) is below zero, so the pick depends on that
    // comparison and not on enumeration order.
    public static String getMac() {
        String res = "";
        if (PropertyWrapper.useNetworkInterface()) {
            Interface[] interfaces = getInterfaces();
            try {
                for (Interface networkInterface : interfaces) {
                    String mac = networkInterface.getMac();
                    if (StringFunction.stringCompare(res, mac) < 0) {
                        res = mac;
                    }
                }
            } catch (NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }
        }
        return res;
    }

    // Joins brand, model, Android serial, vendor serial and getMac() with underscores; for example
    // brand X, model Y, serials S and V and MAC M give X_Y_S_V_M. deviceCheck matches server
    // records by this string, so a change to any part makes the device look new and registers
    // another record.
    public static String getUniqueID() {
        String id = Vendor.getBrand() + "_" + Vendor.getModel();
        id += "_" + Vendor.getAndroidSerial();
        id += "_" + Vendor.getVendorSerial();
        id += "_" + getMac();
        return id;
    }

    // updateSettings runs first so settings is non-null, and a save is sent only when the url
    // differs. url must be non-null because equals is called on it.
    public void referrerUrl(String url) {
        updateSettings();
        if (!url.equals(settings.referrer_url)) {
            settings.referrer_url = url;
            updateSettingsSave(null);
        }
    }

    // Copies local state into settings before an upload. Parental control, the tv-only preference,
    // stream type and aspect are overwritten on every call, while uniqueID, startVersion and
    // rating are set only while unset and keep their first values.
    private void updateSettings() {
        if (settings == null) settings = new Settings();
        settings.parentalControl = ParentalSettings.ageAgeAccess();
        settings.tvOnly = GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false);
        if (settings.streamType == null) {
            settings.streamType = new Settings.StreamType();
        }
        // The nested objects are created before their value is written, so a settings object
        // parsed without them is completed here.
        settings.streamType.value = Stream.streamType().key;
        if (settings.streamAspect == null) {
            settings.streamAspect = new Settings.StreamAspect();
        }
        settings.streamAspect.value = DisplayFormat.displayType().key;

        if (settings.uniqueID == null)
            settings.uniqueID = getUniqueID();

        if (settings.startVersion == 0) {
            settings.startVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);
        }

        if (settings.rating == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DevicePerformanceChecker d = new DevicePerformanceChecker();
            settings.rating = d.checkPerformance();
        }
    }

    // One-time migration, active only when the R.bool.downgrade_local_to_hls resource is true. If
    // the saved stream type is "local", migration is not stopped by Configuration and the
    // isDownGradeStream preference is unset, it calls Stream.setStreamType(1L), records a metric
    // and sets the preference so later calls skip it.
    protected void fixStream() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.downgrade_local_to_hls))
            return;
        // Reads settings.streamType.value, so updateSettings must have refreshed it from Stream
        // first, as update does right before calling this.
        if (settings != null && settings.streamType != null
                && !GlobalVar.GlobalVars().getPrefBoolean("isDownGradeStream", false) && "local".equals(settings.streamType.value)
                && !Configuration.getStopHLSMigration()) {
            Stream.setStreamType(1L);
            Metrics.event("downgrade_stream", Stream.StreamType.currentType());
            GlobalVar.GlobalVars().setPrefBoolean("isDownGradeStream", true);
        }
    }


    // Reverse of updateSettings: applies stored server values to local state. Each null field is
    // skipped, so a missing value keeps the local setting.
    private void restoreSettings() {
        if (settings == null) return;
        if (settings.tvOnly != null) {
            GlobalVar.GlobalVars().setPrefBoolean("onlyTV", settings.tvOnly);
        }
        if (settings.streamType != null && settings.streamType.value != null) {
            Stream.parseStreamType(settings.streamType.value);
        }
        if (settings.streamAspect != null && settings.streamAspect.value != null) {
            DisplayFormat.parseDisplayType(settings.streamAspect.value);
        }
    }


    // Lists every network interface with its index as id, its display name and its MAC as
    // uppercase two-digit hex pairs joined by colons; for example bytes 0x0A and 0x1B give
    // "0A:1B". Any failure, including missing classes or running out of memory, returns an empty
    // array, never null.
    private static Interface[] getInterfaces() {
        try {
            java.util.List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            Interface[] Interfaces = new Interface[interfaces.size()];
            int nt = 0;
            for (NetworkInterface intf : interfaces) {
                // Kept when getHardwareAddress returns null for this interface.
                String mac = "00:00:00:00:00:00";
                byte[] hmac = intf.getHardwareAddress();
                if (hmac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hmac) {
                        sb.append(String.format("%02X:", b));
                    }

                    // Drops the trailing colon. A zero-length hardware address gives an empty
                    // string, not the placeholder.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    mac = sb.toString();
                }
                Interface mInterface = new Interface();
                mInterface.id = String.valueOf(nt);
                mInterface.mac = mac;
                mInterface.name = intf.getDisplayName();
                Interfaces[nt] = mInterface;
                nt++;
            }
            return Interfaces;
        } catch (NoSuchFieldError | NoClassDefFoundError | NoSuchMethodError | OutOfMemoryError e) {
            Log.i(TAG, "NoSuchFieldError", e);
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
        return new Interface[]{};
    }

    // Wraps the payload under the "notification" key, so the patch body has the form
    // {"notification": {...}}.
    static class DeviceNotification extends DataObject {
        @SerializedName("notification")
        public Notification notification;
    }

    // Builds the patch body from the stored push_token preference. Returns null when no token has
    // been stored, and then no notification patch is sent.
    private DeviceNotification getNotification() {
        String push_token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        if (push_token != null) {
            Log.i(TAG, "/device notification:" + push_token);

            Notification n = new Notification();
            n.notificationType = "android_stb";
            n.token = push_token;

            DeviceNotification notification = new DeviceNotification();
            notification.notification = n;
            Log.i(TAG, "notification:" + new Gson().toJson(notification));

            return notification;
        }
        return null;
    }

    // profile_id changes locally at once, then only profile_id is patched on the server. The
    // response replaces the shared device; if it fails to parse, the previous shared device is
    // passed to the callback instead.
    public void setProfile(final String id, final loadDevice loadDevice) {
        profile_id = id;
        Map<String, String> map = new HashMap<>();
        map.put("profile_id", id);
        DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String jsonString) {
                Gson gson = new Gson();
                try {
                    device = gson.fromJson(jsonString, Device.class);
                } catch (JsonSyntaxException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                }
                loadDevice.onLoad(device);
            }

            @Override
            public void onError(int code, Message error) {
                loadDevice.onError(code, error);
            }
        }, map);
    }

    // Patches {"action": action} without reporting back, and errors are ignored. The response
    // replaces the shared device. A body that does not parse as Device is parsed as DeviceList and
    // its fields, parental settings included, are copied into a new Device.
    public void setAction(String action) {
        Action actionObject = new Action(action);

        try {
            DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String jsonString) {
                    Gson gson = new Gson();
                    try {
                        device = gson.fromJson(jsonString, Device.class);
                    } catch (JsonSyntaxException e) {
                        try {
                            DeviceList deviceL = gson.fromJson(jsonString, DeviceList.class);
                            device = new Device();
                            device.id = deviceL.id;
                            device.name = deviceL.name;
                            device.model = deviceL.model;
                            device.createdAt = deviceL.createdAt;
                            device.loginAt = deviceL.loginAt;
                            device.version = deviceL.version;
                            device.deviceType = deviceL.deviceType;
                            device.vendor = deviceL.vendor;
                            device.serial = deviceL.serial;
                            device.profile = deviceL.profile;
                            device.parentalSettings = deviceL.parentalSettings;
                        } catch (JsonSyntaxException | IllegalStateException ex) {
                            Log.i(TAG, "JsonSyntaxException", ex);
                        }
                    }
                }

                @Override
                public void onError(int code, Message error) {
                }
            }, actionObject);
        } catch (Exception | OutOfMemoryError ex) {
            Log.i(TAG, "Exception | OutOfMemoryError", ex);
        }
    }

    // Sends the push registration body on its own. The response is only logged, and on error the
    // shared device's notification field is logged.
    private void updateNotification(DeviceNotification notification) {
        try {
            DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String jsonString) {
                    Log.i(TAG, new Gson().toJson(jsonString));
                }

                @Override
                public void onError(int code, Message error) {
                    if (Device.getDevice() != null)
                        Log.i(TAG, new Gson().toJson(Device.getDevice().notification));
                }
            }, notification);

        } catch (Exception | OutOfMemoryError ex) {
            Log.i(TAG, "OutOfMemoryError", ex);
        }
    }


    // Uploads settings, plus interfaces when PropertyWrapper.useNetworkInterface() is true, in one
    // patch. On success it replaces the shared device, reapplies settings locally and keeps the
    // earlier parentalSettings when the response has none. Parse failures reach the callback as
    // onError with code -1, and a null callback is allowed.
    public void updateSettingsSave(final loadDevice loaderOne) {
        Map<String, Object> map = new HashMap<>();
        updateSettings();
        map.put("settings", settings);
        if (PropertyWrapper.useNetworkInterface()) {
            Interface[] interfaces = getInterfaces();
            try {
                map.put("interfaces", interfaces);
            } catch (NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }
        }
        DeviceNotification notification = getNotification();

        if (notification != null) {
            // The push token goes in a separate patch 5 seconds later. The Handler is bound to the
            // calling thread, so this must be called from a thread that has a Looper.
            new Handler().postDelayed(() -> updateNotification(notification), 5000);
        }

        DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String jsonString) {
                try {
                    Gson gson = new Gson();
                    // Taken before the shared device is replaced, because the response may leave
                    // parental settings out.
                    ParentalSettings settings = device == null ? null : device.parentalSettings;
                    device = gson.fromJson(jsonString, Device.class);
                    if (device != null) {
                        restoreSettings();
                        if (device.parentalSettings == null) {
                            device.parentalSettings = settings;
                        }
                    }
                    if (loaderOne != null) {
                        loaderOne.onLoad(device);
                    }
                } catch (IllegalStateException | JsonSyntaxException ex) {
                    if (loaderOne != null) {
                        loaderOne.onError(-1, new Message(new Message.Error(ex.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loaderOne != null) {
                    loaderOne.onError(code, error);
                }
            }
        }, map);

    }

    // Refetches the shared device's record. load has already stored the result; this callback
    // stores it again, logs the parental program and ignores errors.
    public void reload() {
        reload(new loadDevice() {
            @Override
            public void onLoad(Device dev) {
                device = dev;
                Log.i(TAG, "reload parentProgram: " + (device != null && device.parentalSettings != null ? device.parentalSettings.program : null));

            }

            @Override
            public void onError(int code, Message error) {

            }
        });
    }

    // Uses the id of the shared static device rather than this instance, so a device must have
    // been set or loaded beforehand.
    public void reload(loadDevice device) {
        load(Device.device.id, device);
    }


    // Same request with no query map.
    public static void load(String deviceId, loadDevice device) {
        load(deviceId, null, device);
    }

    // GETs users/self/devices/{deviceId}, passing map to DataSource.call, stores the result as the
    // shared device and hands it to the optional callback. In this fallback the DeviceList copy
    // leaves parentalSettings unset. When both parses fail, the previous shared device is passed
    // on.
    public static void load(String deviceId, Map<String, String> map, loadDevice loaderOne) {
        DataSource.call(new String[]{"users", "self", "devices", deviceId}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String jsonString) {
                Gson gson = new Gson();
                try {
                    device = gson.fromJson(jsonString, Device.class);
                } catch (JsonSyntaxException e) {
                    try {
                        DeviceList deviceL = gson.fromJson(jsonString, DeviceList.class);
                        device = new Device();
                        device.id = deviceL.id;
                        device.name = deviceL.name;
                        device.model = deviceL.model;
                        device.createdAt = deviceL.createdAt;
                        device.loginAt = deviceL.loginAt;
                        device.version = deviceL.version;
                        device.deviceType = deviceL.deviceType;
                        device.vendor = deviceL.vendor;
                        device.serial = deviceL.serial;
                        device.profile = deviceL.profile;
                    } catch (JsonSyntaxException | IllegalStateException ex) {
                        Log.i(TAG, "JsonSyntaxException", ex);
                    }
                }
                if (loaderOne != null)
                    loaderOne.onLoad(device);
            }

            @Override
            public void onError(int code, Message error) {
                if (loaderOne != null) {
                    loaderOne.onError(code, error);
                }
            }
        }, map);
    }


    // Runs only when the R.bool.sber_save_id resource is true, and continues to sberDeviceInfo
    // only when SberWrapper.checkPartnerDevice reports success.
    public void sberDevice() {
        Log.i(TAG, "SberWrapper > sberDevice:" + WinTools.getContext().getResources().getBoolean(R.bool.sber_save_id));
        if (WinTools.getContext().getResources().getBoolean(R.bool.sber_save_id)) {
            SberWrapper.checkPartnerDevice(success -> {
                if (success) {
                    sberDeviceInfo();
                }
            });
        }
    }


    // Sets store_source to "sberdevice" on the server if it is not already that value, then
    // schedules two SberWrapper calls, each on its own thread: the save-id action with the
    // advertisement url, token and api after 60 seconds, and initChildMode after 100 ms. Both
    // Handlers need a Looper on the calling thread. Linkage errors are logged.
    private void sberDeviceInfo() {
        try {
            if (!"sberdevice".equals(storeSource)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("store_source", "sberdevice");
                DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String jsonString) {
                        // Refreshes the shared device so its storeSource shows the new value; load
                        // accepts a null callback.
                        load(id, null);
                    }

                    @Override
                    public void onError(int code, Message error) {
                    }
                }, map);
            }
            String url = Advertisement.url();
            Log.i(TAG, "SberSave: " + url);
            SberWrapper.SberData data = new SberWrapper.SberData("ACTION_FROM_NATIVE_SAVE_ID");
            data.parameters.put("url", url);
            data.parameters.put("token", HTTPTransport.getToken());
            data.parameters.put("api", DataSource.getTransport().getApi());
            new Handler().postDelayed(() -> {
                new Thread(() -> SberWrapper.sendAction(data.payload())).start();
            }, 60000);
            new Handler().postDelayed(() -> {
                new Thread(SberWrapper::initChildMode).start();
            }, 100);
        } catch (NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError ex) {
            Log.i(TAG, "NoClassDefFoundError", ex);
        }
    }

    // Uploads MediaCodecManager.info() as codec_structure, with no callback. Nothing is sent when
    // the info string is empty.
    protected void saveCodecStructure() {
        String info = MediaCodecManager.info();
        if (!info.isEmpty()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("codec_structure", info);
            DataSource.patch(new String[]{"users", "self", "devices", this.id}, null, map);
        }
    }


    // Exits unless the R.bool.sber_save_id resource is true. Besides sberDevice, it registers a
    // PublicDeviceInfoFactory listener that saves each reported device id through
    // Advertisement.saveId with the tag "sber".
    private void sberDeviceUpdate() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.sber_save_id))
            return;
        Log.i(TAG, ">IsSber: " + Vendor.isSberValue());
        if (Vendor.isSberValue()) {
            sberDevice();
            Log.i(TAG, "onPublicDeviceInfo: Start");
            CoroutineDispatchers.Default d = CoroutineDispatchers.Default_2;
            PublicDeviceInfoFactory
                    .create(WinTools.getContext(), d,
                            new BinderHelperFactory2Impl())
                    .registerDeviceInfoListener(deviceInfo -> {
                        Log.i(TAG, "onPublicDeviceInfo2 " + deviceInfo.getDeviceId());
                        Advertisement.saveId(deviceInfo.getDeviceId(), "sber");
                    });
        }

    }


    // Syncs this record with the server. A full patch is sent when the stored version differs from
    // R.string.versionName, or when needUpdate is set by the caller, a newly set push token, a
    // changed or missing application type, missing interfaces, a timezone change or a connected
    // billing client. With no trigger the callback gets this instance at once and no request is
    // made.
    public void update(boolean needUpdate, final loadDevice loaderOne) {
        String versionName = WinTools.getContext().getResources().getString(R.string.versionName);
        restoreSettings();
        try {
            Log.i(TAG, "getUniqueID:" + getUniqueID());
            // getAdvertisingID blocks on Play Services, so it runs on its own thread and does not
            // delay the sync.
            new Thread(() -> {
                Advertisement.saveId(getAdvertisingID());
            }).start();

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "OutOfMemoryError", e);
        }
        String push_token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        boolean push_token_set = GlobalVar.GlobalVars().getPrefBoolean("push_token_set", false);
        if (push_token != null && push_token_set) {
            // The flag is cleared, so a new push token forces only one full update.
            GlobalVar.GlobalVars().setPrefBoolean("push_token_set", false);
            needUpdate = true;
        }
        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);

        if (applicationType == null || !applicationType.equals(ApplicationType.getValue())) {
            needUpdate = true;
        }

        if (interfaces == null || interfaces.length == 0) {
            needUpdate = true;
        }
        // A record without stream settings has them uploaded at once, separately from the main
        // patch.
        if (settings == null || settings.streamType == null) {
            updateSettingsSave(null);
        }
        // A null value sends nothing; only an explicit false from the server triggers the codec
        // upload.
        if (codecStructureExist != null && !codecStructureExist) {
            saveCodecStructure();
        }
        Map<String, String> map = new HashMap<>();
        // если сменилась временнаяя зона
        if (DeviceTimeZone.needUpdate(device)) {
            map.put("timezone", device.timezone);
            map.put("timezone_utcoffset", String.valueOf(device.timezone_utcoffset));
            needUpdate = true;
        }
        // store_source is sent only while it is still null, and only if the billing client is
        // connected at this moment.
        if (storeSource == null && WinTools.getContext().getResources().getBoolean(R.bool.use_google_play)) {
            try {
                Log.i(TAG, "BillingWrapper: " + BillingWrapper.getInstance().isConnected());
                if (BillingWrapper.getInstance().isConnected()) {
                    map.put("store_source", "google_play");
                    needUpdate = true;
                }
            } catch (NoClassDefFoundError e) {
                Log.i(TAG, "NoClassDefFoundError", e);
            }
        }
        sberDeviceUpdate();

        if (!versionName.equals(version) || needUpdate || applicationType == null) {
            map.put("name", getDeviceName());
            map.put("device_type", getDeviceType());
            Log.i(TAG, "application_type:" + ApplicationType.getValue());
            map.put("application_type", ApplicationType.getValue());
            // serial is refreshed from the current getUniqueID, so deviceCheck keeps matching this
            // record after the MAC or serial changes.
            serial = getUniqueID();
            map.put("serial", serial);
            map.put("vendor", Vendor.getBrand());
            map.put("model", Vendor.getModel());
            map.put("profile_id", profile_id);
            map.put("version", WinTools.getContext().getResources().getString(R.string.versionName));
            map.put("os_name", PropertyWrapper.isTV() ? "AndroidTV" : "Android");
            map.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            Log.i(TAG, "brand:" + Build.BOARD + " MODEL:" + Build.MODEL);
            // updateSettings runs before fixStream so that settings and its streamType exist and
            // hold the current stream when fixStream reads them.
            updateSettings();
            fixStream();

            // The install-referrer check starts only while no referrer url has been stored.
            if (settings.referrer_url == null) {
                InstallReferrer.checkInstallReferrer();
            }

            DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String jsonString) {
                    // After the main patch succeeds, settings are saved and load fetches the
                    // record for the callback. The two requests run independently, so the callback
                    // may arrive before the settings save finishes.
                    updateSettingsSave(null);
                    load(id, loaderOne);
                }

                @Override
                public void onError(int code, Message error) {
                    if (loaderOne != null) {
                        loaderOne.onError(code, error);
                    }
                }
            }, map);
        } else {
            if (loaderOne != null) {
                loaderOne.onLoad(this);
            }
        }
    }

    // Resource flags decide phone or tablet on mobile builds. Other builds report tv or stb from
    // PropertyWrapper.isTV().
    protected static String getDeviceType() {
        if (WinTools.getContext().getResources().getBoolean(R.bool.is_mobile)) {
            if (WinTools.getContext().getResources().getBoolean(R.bool.is_tablet))
                return "tablet";
            else
                return "phone";
        } else {
            return PropertyWrapper.isTV() ? "tv" : "stb";
        }
    }

    // Uses the device_name global setting on API 25+, or else the bluetooth_name secure setting,
    // and falls back to DeviceName.getDeviceName() when the result is null or empty. Control
    // characters become spaces, so "Box\n1" turns into "Box 1".
    static String getDeviceName() {
        String deviceNameLocal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceNameLocal = android.provider.Settings.Global.getString(WinTools.getContext().getApplicationContext().getContentResolver(), "device_name");
            Log.i(TAG, "device_name>deviceNameLocal:" + deviceNameLocal);
        } else {
            deviceNameLocal = android.provider.Settings.Secure.getString(WinTools.getContext().getApplicationContext().getContentResolver(), "bluetooth_name");
        }
        if (deviceNameLocal == null || deviceNameLocal.isEmpty()) {
            deviceNameLocal = DeviceName.getDeviceName();
        }
        deviceNameLocal = deviceNameLocal.replaceAll("\\p{C}", " ");
        Log.i(TAG, "deviceNameLocal:" + deviceNameLocal);
        return deviceNameLocal;

    }

    // POSTs a new record built from the given serial and local device details. It also resets the
    // save_show_epg preference and sets the parental-control preference to its resource default
    // before parsing the response.
    public static void add(String serial, loadDevice loaderOne) {
        Map<String, String> map = new HashMap<>();
        map.put("name", getDeviceName());
        map.put("device_type", getDeviceType());

        map.put("serial", serial);
        map.put("vendor", Vendor.getBrand());
        map.put("model", Vendor.getModel());
        map.put("application_type", ApplicationType.getValue());

        map.put("version", WinTools.getContext().getResources().getString(R.string.versionName));
        DataSource.post(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String jsonString) {
                Gson gson = new Gson();
                Log.i(TAG, "device:" + jsonString);
                // A settings value sent as an empty string would make Gson fail, since Settings
                // expects an object, so it is rewritten to null first.
                jsonString = jsonString.replace("\"settings\":\"\"", "\"settings\":null");
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", false);
                GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls",
                        WinTools.getContext().getResources().getBoolean(R.bool.parent_control_by_default));
                try {
                    device = gson.fromJson(jsonString, Device.class);
                } catch (JsonSyntaxException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                }
                if (device != null) {
                    device.restoreSettings();
                }
                if (loaderOne != null)
                    loaderOne.onLoad(device);
            }

            @Override
            public void onError(int code, Message error) {
                // On HTTP 400 the shared device is cleared and DeviceActivity opens from the
                // current activity, if there is one. loaderOne must be non-null, because onError
                // is called on it in every case.
                if (code == 400) {
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        device = null;
                        final Intent intent = new Intent(activity, DeviceActivity.class);
                        activity.startActivityForResult(intent, 0);
                    }
                }
                loaderOne.onError(code, error);
            }
        }, map);
    }

    // Stores deviceL.id in the device_id_24h preference, then authenticates. A valid result runs
    // runnable, after the SberWrapper flow when a shared device exists and Vendor.isSberValue() is
    // true. Otherwise deviceAdd registers a new record, whose success calls this method again, so
    // the two repeat until auth reports valid or add fails.
    public static void useDevice(final DeviceList deviceL, final Runnable runnable, final ErrorAdd error) {
        Log.i(TAG, "useDevice");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceL.id);
        AuthManager.auth((valid) -> {
            if (valid) {
                if (device != null && Vendor.isSberValue()) {
                    device.sberDevice();
                }
                runnable.run();
            } else {
                deviceAdd(getUniqueID(), runnable, error);
            }
        });
    }

    // Receives the status and message when adding a device fails.
    public interface ErrorAdd {
        void on(int status, Message error);
    }


    // On success it records a metric, stores the new id and re-enters useDevice. On failure it
    // shows the error through GlobalVar at level 2 and then calls the optional error callback.
    private static void deviceAdd(String device_serials, Runnable runnable, ErrorAdd error) {
        Log.i(TAG, "deviceAdd");
        add(device_serials, new loadDevice() {
            @Override
            public void onLoad(Device dev) {
                Metrics.eventGlobal("add_device");
                Log.i(TAG, "device_id_24h:" + dev.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", dev.id);
                useDevice(dev, runnable, error);
            }

            @Override
            public void onError(int errorCode, Message errorMessage) {
                GlobalVar.GlobalVars().error(errorMessage, 2);
                if (error != null) {
                    error.on(errorCode, errorMessage);
                }
            }
        });

    }

    // Lists the account's devices and uses the first one whose serial equals getUniqueID(). When
    // nothing matches, the list is null or the request fails, a new device is added instead.
    public static void deviceCheck(Runnable runnable, ErrorAdd error) {
        String device_serials = getUniqueID();
        list(new loadDevices() {
            @Override
            public void onLoad(DeviceList[] deviceList) {
                if (deviceList != null) {
                    for (DeviceList deviceL : deviceList) {
                        Log.i(TAG, "device:" + deviceL.serial + " device_serials:" + device_serials);
                        if (deviceL.serial != null && deviceL.serial.equals(device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceL.id);
                            useDevice(deviceL, runnable, error);
                            Log.i(TAG, "device:" + deviceL.serial + " device_serials:" + device_serials + " exist");
                            return;
                        }
                    }
                }
                Log.i(TAG, "deviceAdd");
                deviceAdd(device_serials, runnable, error);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "deviceAdd");
                deviceAdd(device_serials, runnable, error);
            }
        });
    }

    // Request body for setAction, serialized as {"action": ...}.
    public static class Action implements Serializable {
        @SerializedName("action")
        public String action;


        public Action(String action) {
            this.action = action;
        }
    }
}
