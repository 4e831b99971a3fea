/*
 * Describes one device of the account and the calls that manage it: list fetches
 * users/self/devices as an array, and delete removes one device by its string id. The server sends
 * the id as a string, and getId converts it for code that expects a long. setProfile only changes
 * the local profile_id field.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/** A device of the account as users/self/devices lists it. */
public class DeviceList extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("model")
    public String model;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("login_at")
    public String loginAt;
    @SerializedName("version")
    public String version;
    @SerializedName("device_type")
    public String deviceType;
    @SerializedName("vendor")
    public String vendor;
    @SerializedName("serial")
    public String serial;
    @SerializedName("profile")
    public Profile profile;
    @SerializedName("parental_settings")
    public ParentalSettings parentalSettings;
    @SerializedName("profile_id")
    public String profile_id;
    @SerializedName("timezone")
    public String timezone;
    @SerializedName("timezone_utcoffset")
    public int timezone_utcoffset;
    @SerializedName("store_source")
    public String storeSource;
    @SerializedName("application_type")
    public String applicationType;
    /**
     * Boxed so that a missing key stays null, separate from an explicit false.
     */
    @SerializedName("codec_structure_exist")
    public Boolean codecStructureExist;

    public static class Profile extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;

        @Override
        public String toString() {
            // Formats as "id:name", e.g. "5:Kids"; a null part prints as "null".
            return id + ":" + name;
        }
    }

    public interface loadDevices extends ResponseObject.LoaderResult {
        void onLoad(DeviceList[] devices);
    }

    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(DeviceList device);
    }

    /**
     * Returns 0 for a null or non-numeric id: "42" gives 42, "abc" gives 0.
     */
    @Override
    public long getId() {
        try {
            return id == null ? 0 : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Chooses the profile this device starts with; sent by the next update(). */
    public void setProfile(String id) {
        profile_id = id;
    }

    /** GET users/self/devices. */
    public static void list(loadDevices loader) {
        DataSource.call(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // A JSON error becomes onError(-1, ...); the loader must not be null.
                    loader.onLoad(new Gson().fromJson(data, DeviceList[].class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /** DELETE users/self/devices/{id}: signs this device out of the account. */
    public void delete(loadDevice loader) {
        // The string id goes straight into the path, so it must be set before calling.
        DataSource.delete(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // Falls back to this object when the answer is empty or not JSON, so on success
                // the loader always receives a non-null device.
                DeviceList device = DeviceList.this;
                try {
                    DeviceList d = new Gson().fromJson(data, DeviceList.class);
                    if (d != null) device = d;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // the answer is not needed
                }
                if (loader != null) loader.onLoad(device);
            }

            @Override
            public void onError(int code, Message message) {
                // A null loader is allowed here, unlike in list().
                if (loader != null) loader.onError(code, message);
            }
        });
    }
}
