package ag.a24h.api.models.tools;

import ag.a24h.api.models.DeviceList;

import java.util.TimeZone;

/** Keeps the device's time zone on the server in step with the device clock. */
public class DeviceTimeZone {
    /** True (and the device's fields updated) when the device's time zone differs from the one stored on the server. */
    public static boolean needUpdate(DeviceList device) {
        if (device == null) return false;
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getRawOffset() / 1000;
        if (zone.getID().equals(device.timezone) && offset == device.timezone_utcoffset) return false;
        device.timezone = zone.getID();
        device.timezone_utcoffset = offset;
        return true;
    }
}
