/*
 * Reports whether each parental-control restriction is on and stores changes to them. Reads take
 * the device's server copy first and fall back to the local preference when the device or its
 * field is missing. Writes update the preference, then the device copy, then send the whole
 * parental_settings object to the server. The public getters also require the master switch, and
 * the three check methods further require that no recent right code is in effect.
 */
package ag.a24h.api.models.settings;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * What the parental code guards on this device (device "parental_settings"). Each switch is kept
 * on the device on the server and mirrored in the preference of the same name as its settings row
 * (ageAgeAccess, ageAccessCinema, profileAccess, payAccess, programAccess, settingsAccess). A switch
 * acts only while parental control is on (preference settings_restrictions_parent_controls).
 */
public class ParentalSettings extends DataObject {
    /**
     * Boolean rather than boolean, so a field absent from the server JSON stays null and the local
     * preference is used instead.
     */
    @SerializedName("age")
    public Boolean age;
    @SerializedName("cinema")
    public Boolean cinema;
    @SerializedName("profile")
    public Boolean profile;
    @SerializedName("pay")
    public Boolean pay;
    @SerializedName("program")
    public Boolean program;
    @SerializedName("settings")
    public Boolean settings;

    private static boolean enabled() {
        return GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
    }

    /**
     * Gives the device an empty settings object when it has none, so writes have somewhere to
     * land. Its null fields make reads fall back to the preference.
     */
    private static ParentalSettings current() {
        Device device = Device.getDevice();
        if (device == null) return null;
        if (device.parentalSettings == null) device.parentalSettings = new ParentalSettings();
        return device.parentalSettings;
    }

    /**
     * Example: server false with preference true gives false; server null with preference true
     * gives true.
     */
    private static boolean value(Boolean server, String key) {
        return server != null ? server : GlobalVar.GlobalVars().getPrefBoolean(key, false);
    }

    private static boolean read(String key) {
        ParentalSettings s = current();
        if (s == null) return GlobalVar.GlobalVars().getPrefBoolean(key, false);
        switch (key) {
            case "ageAgeAccess": return value(s.age, key);
            case "ageAccessCinema": return value(s.cinema, key);
            case "profileAccess": return value(s.profile, key);
            case "payAccess": return value(s.pay, key);
            case "programAccess": return value(s.program, key);
            case "settingsAccess": return value(s.settings, key);
        }
        // A key outside the switch above is read from the preference alone, defaulting to false.
        return GlobalVar.GlobalVars().getPrefBoolean(key, false);
    }

    /** Stores one switch locally and on the device (PATCH users/self/devices/{id} {parental_settings}), then runs done. */
    private static void write(String key, boolean state, Runnable done) {
        GlobalVar.GlobalVars().setPrefBoolean(key, state);
        ParentalSettings s = current();
        if (s == null) {
            if (done != null) done.run();
            return;
        }
        // An unknown key changes only the preference, yet the current object is still sent below.
        switch (key) {
            case "ageAgeAccess": s.age = state; break;
            case "ageAccessCinema": s.cinema = state; break;
            case "profileAccess": s.profile = state; break;
            case "payAccess": s.pay = state; break;
            case "programAccess": s.program = state; break;
            case "settingsAccess": s.settings = state; break;
        }
        Map<String, Object> body = new HashMap<>();
        // The whole object goes in the body, so every switch the device holds is resent, not only
        // the changed one.
        body.put("parental_settings", s);
        DataSource.patch(new String[]{"users", "self", "devices", Device.getDevice().id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                if (done != null) done.run();
            }

            // The local change is kept on failure and done still runs, so callers carry on the
            // same way after success or error.
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
                if (done != null) done.run();
            }
        }, body);
    }

    /** The raw switch of a settings row key. */
    public static boolean get(String key) {
        // Unlike the named getters, this ignores the master switch
        // settings_restrictions_parent_controls.
        return read(key);
    }

    /**
     * With the master switch off, && skips read and every getter returns false.
     */
    public static boolean ageAgeAccess() { return enabled() && read("ageAgeAccess"); }
    public static boolean ageAccessCinema() { return enabled() && read("ageAccessCinema"); }
    public static boolean profileAccess() { return enabled() && read("profileAccess"); }
    public static boolean payAccess() { return enabled() && read("payAccess"); }
    public static boolean programAccess() { return enabled() && read("programAccess"); }
    public static boolean settingsAccess() { return enabled() && read("settingsAccess"); }

    /**
     * Setters ignore the master switch, so rows can be changed while parental control is off.
     */
    public static void ageAgeAccess(boolean state, Runnable done) { write("ageAgeAccess", state, done); }
    public static void ageAccessCinema(boolean state, Runnable done) { write("ageAccessCinema", state, done); }
    public static void profileAccess(boolean state, Runnable done) { write("profileAccess", state, done); }
    public static void payAccess(boolean state, Runnable done) { write("payAccess", state, done); }
    public static void programAccess(boolean state, Runnable done) { write("programAccess", state, done); }
    public static void settingsAccess(boolean state, Runnable done) { write("settingsAccess", state, done); }

    /** True while the restriction applies now (switch on and no recent right code, see AgeTime). */
    public static boolean checkAgeAgeAccess() { return ageAgeAccess() && !AgeTime.isAccess(); }
    /**
     * Cinema and programme follow the same rule; this class gives no such check for the other
     * three switches.
     */
    public static boolean checkAgeAccessCinema() { return ageAccessCinema() && !AgeTime.isAccess(); }
    public static boolean checkProgramAccess() { return programAccess() && !AgeTime.isAccess(); }
}
