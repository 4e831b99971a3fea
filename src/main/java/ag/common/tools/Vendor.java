/*
 * Works out which kind of device the app runs on, and supplies identity strings such as brand,
 * model and serial. It reads android.os.Build fields, system properties fetched by reflection, the
 * installed-package list and /proc/cpuinfo. Several checks keep their answer in static Boolean
 * fields, where null means not yet computed, so the first result holds for the life of the
 * process. The package list is loaded once by getPackageInfos and shared by every package-based
 * check. isWildRed decides whether getBrand, getModel, getDevice, getName and the serial getters
 * take their values from the sys.wildred.* properties instead of Build.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.common.wrapper.SberWrapper;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Vendor {
    private static final String TAG = Vendor.class.getCanonicalName();

    /**
     * Patterns that the table scan in isHaier tests one by one through DeviceProp.isDevice. A null
     * manufacturer means any manufacturer is accepted. Entries built with four arguments have no
     * device value, so the device property is not checked for them.
     */
    protected static DeviceProp hair[] = {new DeviceProp("hanyang", "Haier", "Haier", "haierATV"),
            new DeviceProp("nippori", "Haier", "Haier", "haierATVnippori"),
            new DeviceProp("hanyang4KCANDY", "CANDY", "Haier", "CANDY Android TV"),
            new DeviceProp("nippori2KCANDY", "CANDY", "Haier", "CANDY Android TV 2K"),
            new DeviceProp("hanyang4KHEC", "HEC", null, "HEC Android TV","hanyang"),
            new DeviceProp("nippori2KHEC", "HEC", null, "HEC Android TV 2K","nippori"),
            new DeviceProp("HaierATVT31FFM", "Haier", "Haier", "Haier Android TV FF Pro", "daan"),
            new DeviceProp("SW4H_FF_Haier", "Haier", "skyworth", "OLED TV S9","SW4H_FF"),
            new DeviceProp("HaierATVT32DVB", "Haier", "Haier", "Haier Android TV DVB","dupont"),
            new DeviceProp("HaierATVT56DVB", "Haier", "Haier", "Haier Android TV DVB2K", "broadway"),
            new DeviceProp("HaierATVT31FFM", "Haier", "Haier", "Haier Android TV FF Pro", "daan")
    };
    /**
     * Cache for getAndroidSerial, filled from ANDROID_ID on the first successful call.
     */
    private static String deviceSerials;
    /**
     * Separate public cache for getAndroidSerialFull, filled from the same ANDROID_ID source; code
     * that can reach this field can clear it to force a re-read.
     */
    public static String deviceSerialsUnic;

    /**
     * isHaier is overwritten on every isHaier or isHaierLog call, so it holds the last result
     * rather than acting as a cache; isImaqliqValue is a null-means-unknown cache.
     */
    private static Boolean isHaier, isImaqliqValue;
    protected static Boolean isWildRedVal;
    private static Boolean isGoogleValue;
    private static Boolean isSberDevice;
    private static Boolean isKvant;

    /**
     * Expected build values for one device, where a null field acts as a wildcard in isDevice.
     */
    public static class DeviceProp {
        String name, brand, manufacturer, model, device;

        public DeviceProp(String name, String brand, String manufacturer, String model) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
        }

        public DeviceProp(String name, String brand, String manufacturer, String model, String device) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
            this.device = device;
        }

        /**
         * Calls Vendor's static getters, so the text describes the running device, not this
         * pattern, and is the same for every instance.
         */
        public String getDeviceLog() {
            return "ProductName: " + getProductName() + "<br/>\n" +
                    "Brand: " + getBrand() + "<br/>\n" +
                    "Manufactory: " + getManufactory() + "<br/>\n" +
                    "Model: " + getModel() + "<br/>\n" +
                    "Device: " + getDevice() + "<br/>\n";

        }

        /**
         * Every non-null field must equal the live value, and the first mismatch returns false.
         * For example, ("hanyang4KHEC","HEC",null,"HEC Android TV","hanyang") matches when PRODUCT
         * is hanyang4KHEC, the brand is HEC, ro.product.device is hanyang and the model is "HEC
         * Android TV", whatever the manufacturer. Because getDevice2 returns "" when the property
         * is missing, a pattern with a device value cannot match such a device.
         */
        public boolean isDevice() {
            if (name != null)
                if (!getProductName().equals(name)) return false;
            if (brand != null)
                if (!getBrand().equals(brand)) return false;
            if (manufacturer != null)
                if (!getManufactory().equals(manufacturer)) return false;
            if (device != null)
                if (!getDevice2().equals(device)) return false;
            if (model != null)
                if (!getModel().equals(model)) return false;
            return true;
        }
    }

    /**
     * Stays null until an Application instance exists and the list loads.
     */
    protected static List<PackageInfo> packageInfo;

    /**
     * The local named manufacturer actually holds MODEL; brand and model must each contain their
     * fixed token after upper-casing, so case does not matter.
     */
    public static boolean isSony() {
        String manufacturer = android.os.Build.MODEL;
        if (android.os.Build.BRAND.toUpperCase().contains("SONY"))
            if (manufacturer.toUpperCase().contains("BRAVIA"))
                return true;
        return false;
    }

    /**
     * Upper-cases BRAND before the substring test, so the match ignores case.
     */
    public static boolean isSelenga() {
        String manufacturer = android.os.Build.BRAND;
        if (manufacturer.toUpperCase().contains("SELENGA")) {
            return true;
        }
        return false;
    }

    /**
     * A missing property gives null and so false; the value is lower-cased before the substring
     * test.
     */
    public static boolean isYandex() {
        String ig=getSystemProperty("yndx.intercept.tv.key");
        return (ig!=null && ig.toLowerCase().contains("com.yandex.tv.home"));
    }


    /**
     * Unlike the neighbouring checks, this substring test on BRAND is case-sensitive.
     */
    public static boolean AllWinner() {
        String manufacturer = android.os.Build.BRAND;
        if (manufacturer.contains("Allwinner"))
            return true;
        return false;
    }

    /**
     * All tests are case-sensitive substring matches on MODEL; any exception is logged and the
     * result is false.
     */
    public static boolean isIconBit() {
        try {
            String manufacturer = android.os.Build.MODEL;
            if (manufacturer.contains("iconBIT")) return true;
            if (manufacturer.contains("iconBIT XDS 300")) return true;
            if (manufacturer.contains("iconBIT Movie Quatra")) return true;
            if (manufacturer.contains("iconBIT Movie One")) return true;
            if (manufacturer.contains("iconBIT Home")) return true;
            if (manufacturer.contains("iconBIT_Movie_Prime")) return true;
            if (manufacturer.contains("iconBIT Movie UNO")) return true;
            if (manufacturer.contains("iconBIT XDS 800")) return true;
            if (manufacturer.contains("iconBIT XDS 110")) return true;
            if (manufacturer.contains("iconBIT XDS 1000")) return true;
            if (manufacturer.contains("iconBIT Movie X")) return true;
            if (manufacturer.contains("iconBIT Movie Prime")) return true;
            if (manufacturer.contains("iconBIT Key Digital")) return true;
            if (manufacturer.contains("iconBIT Movie Play")) return true;
            if (manufacturer.contains("iconBIT Movie 30K")) return true;
            if (manufacturer.contains("iconBIT Movie 34\u041a")) return true;
            if (manufacturer.contains("iconBIT XDS51K")) return true;
            if (manufacturer.contains("iconBIT XDS432K")) return true;
            if (manufacturer.contains("iconBIT Movie 2000")) return true;
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
        return false;
    }

    /**
     * Tests the two exact model strings first and falls back to the package list only when neither
     * matches. The answer is cached even if the package list was unavailable at that moment.
     */
    public static boolean isKvant() {
        if (isKvant == null) {
            isKvant =
                    ("TV_PCB_KV9632".equals(Vendor.getModel()) || "TV_PCB_SKT-KV_9256".equals(Vendor.getModel()));
            if (!isKvant) {
                isKvant = isPackageInstalled("com.oneway.tv");
            }
        }
        return isKvant;
    }

    /**
     * Scans every installed package name for the substring, skipping null entries; a missing
     * package list gives false.
     */
    public static boolean isZeasn() {
        try {
            List<PackageInfo> packages = getPackageInfos();
            if (packages != null)
                for (PackageInfo pi : packages) {
                    if (pi == null) continue;
                    if (pi.packageName == null) continue;
                    if (pi.packageName.contains("cn.zeasn"))
                        return true;
                }
        } catch (NullPointerException e) {
            Log.i(TAG, "PackageManager.NameNotFoundException | NullPointerException", e);
        }
        return false;
    }

    /// V.M.GoldMaster
    public static boolean isGoldMaster() {
        // Exact, case-sensitive match on Build.MANUFACTURER.
        return getManufactory().equals("V.M.GoldMaster");
    }

    public static boolean isRombica() {
        // equalsIgnoreCase returns false for null, so a missing property gives false.
        String br = getSystemProperty("ro.product.vendor");
        return "Rombica".equalsIgnoreCase(br);
    }

    public static boolean isEltex() {
        // Only the exact value "24TV" counts; null compares unequal.
        String e = getSystemProperty("ro.vendor.eltex.retail");
        return "24TV".equals(e);
    }


    /**
     * Case-sensitive substring on MODEL.
     */
    public static boolean isVermax() {
        String vermax = Build.MODEL;
        return vermax.contains("Vermax");
    }

    /**
     * Resets the shared field first, so each call recomputes. The two early returns need the
     * device, model, board and name all to agree; note that getDevice and getName return MODEL
     * unless isWildRed is true. After those come the exact model names and then the table scan. An
     * exception returns whatever the field held when it was thrown.
     */
    public static boolean isHaier() {
        try {
            isHaier = false;
            String mBoard = android.os.Build.BOARD;
            String mModel = Vendor.getModel();
            if ("hanyang".equals(getDevice()) && "CANDY Android TV".equals(mModel) && "CANDY".equals(mBoard))
                if ("hanyang4KCANDY".equals(getName())) return true;
            if ("nippori".equals(getDevice()) && "CANDY Android TV 2K".equals(mModel) && "CANDY".equals(mBoard))
                if ("nippori2KCANDY".equals(getName())) return true;
            if (mModel.equals("Haier") || mModel.equals("haierATV") || mModel.equals("CANDY") || mModel.equals("haierATVhanyang"))
                isHaier = true;
            for (DeviceProp hh : hair) {
                if (hh.isDevice()) {
                    isHaier = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
        return isHaier;
    }

    /**
     * Makes the same decision as isHaier but reads the device through getDevice2, and returns
     * diagnostics instead of a boolean: "OK" for the two early matches, "error:" plus the message
     * on an exception, otherwise the live device values followed by the flag. It also overwrites
     * the shared isHaier field.
     */
    public static String isHaierLog() {
        String out = hair[0].getDeviceLog();
        try {
            isHaier = false;
            String mBoard = android.os.Build.BOARD;
            String mModel = Vendor.getModel();
            if ("hanyang".equals(getDevice2()) && "CANDY Android TV".equals(mModel) && "CANDY".equals(mBoard))
                if ("hanyang4KCANDY".equals(getName())) return "OK";
            if ("nippori".equals(getDevice2()) && "CANDY Android TV 2K".equals(mModel) && "CANDY".equals(mBoard))
                if ("nippori2KCANDY".equals(getName())) return "OK";
            if (mModel.equals("Haier") || mModel.equals("haierATV") || mModel.equals("CANDY") || mModel.equals("haierATVhanyang"))
                isHaier = true;
            for (DeviceProp hh : hair) {
                if (hh.isDevice()) {
                    isHaier = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
            return "error:" + e.getMessage();
        }


        return out + "<br/>\n isHaier:" + isHaier;
    }

    public static boolean isXiaomi1() {
        int mi = isXiaomi();
        if (mi == 1) return true;
        return false;
    }

    /**
     * Only code 3 counts here; code 2 is reported only through isXiaomiAll.
     */
    public static boolean isXiaomi2() {
        int mi = isXiaomi();
        if (mi == 3) return true;
        return false;
    }

    public static boolean isXiaomiAll() {
        int mi = isXiaomi();
        if (mi == 0) return false;
        return true;
    }


    /**
     * Maps exact MODEL strings to a code from 0 to 3. The three model sets do not overlap, so at
     * most one assignment fires. For example, "MIBOX4" gives 3 and an unlisted model gives 0. A
     * NoSuchFieldError also yields 0.
     */
    public static int isXiaomi() {
        try {
            String mBrand = android.os.Build.MODEL;
            Log.i(TAG, "Build.MODEL:" + mBrand);
            int out = 0;
            if (mBrand.equals("MiTV-AXSO0"))
                out = 2;

            if (mBrand.equals("MiTV-MSSP0"))
                out = 1;

            if (mBrand.equals("MiTV-MSSP1") || mBrand.equals("MiTV-MOOQ0") || mBrand.equals("MiTV-MOOQ1") ||
                    mBrand.equals("MiTV-MOOQ2") || mBrand.equals("MIBOX3") || mBrand.equals("MIBOX4") || mBrand.equals("MITV-AESP0"))
                out = 3;
            return out;
        } catch (NoSuchFieldError e) {
            return 0;
        }
    }

    public static String getProductName() {
        return android.os.Build.PRODUCT;
    }

    public static String getManufactory() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * The property overrides BRAND only on a WildRed device and only when it is non-empty.
     */
    public static String getBrand() {

        if (isWildRed()) {
            String br = getSystemProperty("sys.wildred.brand");
            if (br != null)
                if (!br.isEmpty())
                    return br;
        }
        return android.os.Build.BRAND;
    }


    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection; any failure is
     * logged and gives null. The platform returns an empty string for unset keys, which is why
     * callers test both null and empty.
     */
    public static String getSystemProperty(String key) {
        String value = null;

        try {
            value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
        return value;
    }

    /**
     * On a brand containing Allwinner, returns true unless the property is exactly "1", so a
     * missing value or "0" gives true. Otherwise it is true only on the Vermax model.
     */
    public static boolean fixAC3() {
        if (AllWinner()) {
            String ac3 = getSystemProperty("ro.product.platform.ac3");
            Log.i(TAG, "ro.product.platform.ac3:" + ac3);
            if (ac3 == null) return true;
            if (!ac3.equals("1")) return true;
            return false;
        }
        if (isVermax()) return true;
        return false;
    }

    /**
     * Tries the WildRed hardware id, then the Vermax property, each only when non-empty, and
     * finally ANDROID_ID. A RuntimeException from those lookups also falls through to ANDROID_ID.
     */
    public static String getSerials() {

        try {
            if (isWildRed()) {
                String serialNo = getSystemProperty("sys.wildred.hw_id");
                if (serialNo != null)
                    if (!serialNo.isEmpty())
                        return serialNo;
            }
            if (isVermax()) {
                String serialNo = getSystemProperty("persist.sys.sen5.serialno");
                Log.i(TAG, "Vermax:" + serialNo);
                if (serialNo != null)
                    if (!serialNo.isEmpty())
                        return serialNo;
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException", e);
        }
        return getAndroidSerial();
    }

    /**
     * "error" is returned only when a NoSuchFieldError or NoSuchMethodError is thrown.
     */
    public static String getModel() {
        try {
            if (isWildRed()) {
                String m = getSystemProperty("sys.wildred.model");
                if (m != null)
                    if (!m.isEmpty())
                        return m;
            }
            return android.os.Build.MODEL;
        } catch (NoSuchFieldError | NoSuchMethodError e) {
            Log.i(TAG, "NoSuchFieldError", e);
        }
        return "error";
    }

    /**
     * Reads ro.product.device only on WildRed; elsewhere it falls back to MODEL, not Build.DEVICE.
     */
    public static String getDevice() {
        if (isWildRed()) {
            String m = getSystemProperty("ro.product.device");
            if (m != null)
                if (!m.isEmpty())
                    return m;
        }
        return Build.MODEL;
    }

    /**
     * Reads the property whatever the platform and yields "" when it is absent;
     * DeviceProp.isDevice and isHaierLog rely on this.
     */
    public static String getDevice2() {
        String m = getSystemProperty("ro.product.device");
        if (m != null)
            if (!m.isEmpty())
                return m;
        return "";
    }

    /**
     * Product name on WildRed when non-empty, otherwise MODEL.
     */
    public static String getName() {
        if (isWildRed()) {
            String m = getSystemProperty("ro.product.name");
            if (m != null)
                if (!m.isEmpty())
                    return m;
        }
        return Build.MODEL;
    }

    /**
     * Starts from ANDROID_ID and lets a non-empty WildRed hardware id replace it. On the Vermax
     * model the property value replaces the result unconditionally, so null or "" can be returned,
     * unlike getSerials, which falls back.
     */
    public static String getVendorSerial() {
        String device_serials = getAndroidSerial();
        try {
            if (isWildRed()) {
                String serialNo = getSystemProperty("sys.wildred.hw_id");
                if (serialNo != null)
                    if (!serialNo.isEmpty())
                        device_serials = serialNo;
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException", e);
        }
        if (isVermax()) {
                String serialNo = getSystemProperty("persist.sys.sen5.serialno");
                Log.i(TAG, "Vermax:" + serialNo + " device_serials:" + device_serials);
                device_serials = serialNo;
        }
        return device_serials;
    }

    /**
     * Needs WinTools.getContext() to be usable. On the caught errors the literal text
     * "NoSuchFieldError" is returned and nothing is cached, so a later call tries again.
     */
    public static String getAndroidSerial() {
        try {
            if (deviceSerials == null)
                deviceSerials = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return deviceSerials;
        } catch (NoSuchFieldError | NoClassDefFoundError e) {
            Log.i(TAG, "NoSuchFieldError", e);
        }
        return "NoSuchFieldError";
    }

    public static String getAndroidSerialFull() {
        try {
            if (deviceSerialsUnic == null)
                deviceSerialsUnic = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return deviceSerialsUnic;
        } catch (NoSuchFieldError | NoClassDefFoundError e) {
            Log.i(TAG, "NoSuchFieldError", e);
        }
        return "NoSuchFieldError";
    }

    // for WildRed
    public static boolean isWildRed() {
        // Checks the version property, the brand property and then two launcher packages, stopping
        // at the first hit. The result is cached, including false, so a call made before the
        // Application exists and with no properties set stays false.
        if (isWildRedVal == null) {
            try {
                isWildRedVal = false;
                String version = getSystemProperty("sys.wildred.version");
                if (version != null)
                    if (!version.isEmpty())
                        isWildRedVal = true;

                if (!isWildRedVal) {
                    String  br= getSystemProperty("sys.wildred.brand");
                    if (br != null) {
                        if (!br.isEmpty()) {
                            isWildRedVal = true;
                        }
                    }
                }

                if (!isWildRedVal)
                    isWildRedVal = isPackageInstalled("com.asd.launcher");
                if (!isWildRedVal)
                    isWildRedVal = isPackageInstalled("com.family.atlas.launcher");
            } catch (NoSuchMethodError | NoSuchFieldError e) {
                Log.i(TAG, "NoSuchMethodError", e);
                isWildRedVal = false;
            }
        }
        return isWildRedVal;
    }

    /**
     * Loads once with GET_META_DATA. If no Application exists yet, or an OutOfMemoryError is
     * caught, the field stays null and the next call retries.
     */
    public static List<PackageInfo> getPackageInfos() {
        if (packageInfo == null) {
            try {
                PackageManager pm = null;
                final Application app = a24hApplication.getSelf();
                if (app != null) {
                    pm = app.getPackageManager();
                    List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_META_DATA);
                    packs = pm.getInstalledPackages(PackageManager.GET_META_DATA); // 128
                    packageInfo = packs;
                }
            } catch (OutOfMemoryError e) {
                Log.i(TAG, "OutOfMemoryError", e);
            }
        }
        return packageInfo;
    }


    /**
     * Exact name match. A null packagename, or a null list entry, throws a NullPointerException
     * that is caught, and false is returned.
     */
    public static boolean isPackageInstalled(final String packagename) {
        try {

            List<PackageInfo> packages = getPackageInfos();
            if (packages != null)
                for (PackageInfo pi : packages) {
                    if (packagename.equals(pi.packageName))
                        return true;
                }
        } catch (NullPointerException e) {
            Log.i(TAG, "PackageManager.NameNotFoundException | NullPointerException", e);
        }
        return false;
    }

    /**
     * Cached after the first call, so later package installs are not seen.
     */
    public static boolean isGoogle() {
        if (isGoogleValue == null) {
            if (isPackageInstalled("com.google.tv.settings.chromecast")) {
                Log.i(TAG, "isGoogle: " + android.os.Build.DEVICE);
                isGoogleValue = true;
            } else
                isGoogleValue = false;
        }
        return isGoogleValue;
    }

    /**
     * Cached the same way as isGoogle.
     */
    public static boolean isImaqliq() {
        if (isImaqliqValue == null) {
            if (isPackageInstalled("tv.imaqliq.launcher")) {
                Log.i(TAG, "isGoogle: " + android.os.Build.DEVICE);
                isImaqliqValue = true;
            } else
                isImaqliqValue = false;
        }
        return isImaqliqValue;
    }

    /**
     * Unlike audioSupport, no resource flag gates this result.
     */
    public static boolean AudioSupport(){
        return isSberValue() || isKvant();
    }
    /**
     * @return Устройство Сбер в рантайме.
     *
     */

    public static synchronized boolean isSberValue() {
        // Computed once under the class lock and cached. A false save_device resource, or SDK
        // below 24, yields false. Otherwise any of these sets true: a non-empty hardware property,
        // SberWrapper.isSber(), either of two packages, or, on SDK 28 and later, a non-null
        // SberWrapper.Version().
        if (isSberDevice == null) {
            boolean save_device = WinTools.getContext().getResources().getBoolean(R.bool.save_device);
            if (!save_device) {
                isSberDevice = false;

            } else {
                if (Build.VERSION.SDK_INT < 24) {
                    isSberDevice = false;
                } else {
                    isSberDevice = false;
                    boolean issb=false;
                    String r = getSystemProperty("sberdevices.hardware.sberdevices_device");
                    if (r!=null) {
                        if (!r.isEmpty())
                            issb=true;
                    }
                    Log.i(TAG, "isSber: " +issb);
                    isSberDevice =issb||SberWrapper.isSber();
                    if (!isSberDevice) {
                        if (isPackageInstalled("ru.sberdevices.services") || isPackageInstalled("ru.sberdevices.settings")) {
                            isSberDevice = true;
                        }
                    }
                    if(Build.VERSION.SDK_INT >= 28) { // для версии 9 и выше
                        if (!isSberDevice) {
                            if((SberWrapper.Version()) != null) {
                                isSberDevice = true;
                            }
                        }
                    }
                    Log.i(TAG, ">isSberDevice: " + isSberDevice);
                }
            }
        }
        return isSberDevice;
    }
    /**
     * Only the exact value "1" returns true, so the null and empty tests just reach the same false
     * sooner.
     */
    public static boolean isHiBox(){
        String hiBox = Vendor.getSystemProperty("ro.product.hibox.retail");
        Log.d(TAG, "hiBox:" + hiBox);
        if (hiBox != null)
            if (!hiBox.isEmpty())
                if ("1".equals(hiBox))
                    return true;
        return false;
    }

    /**
     * The resource flag is read first and short-circuits, so when it is false neither device check
     * runs or fills its cache.
     */
    public static boolean audioSupport() {
        return WinTools.getContext().getResources().getBoolean(R.bool.check_audio) && ( isKvant() || isSberValue());
    }

    /**
     * Returns the raw value, so an absent property appears as the text "null".
     */
    public static String isHiBoxLog(){
        String hiBox = Vendor.getSystemProperty("ro.product.hibox.retail");
        Log.d(TAG, "hiBox:" + hiBox);
        return "ro.product.hibox.retail:"+hiBox;
    }

    /**
     * Appends each cpuinfo line without a separator and keeps reading to the end. It sets the flag
     * once both tokens appear anywhere in the text read so far, so they may come from different
     * lines.
     */
    public static boolean isAmlogic() {
        boolean amlogic = false;
        File filePath = new File("/proc/cpuinfo");

        //check file exists and read
        if (filePath.exists() && filePath.canRead()) {
            FileInputStream cpuStream = null;
            try {
                cpuStream = new FileInputStream("/proc/cpuinfo");

                InputStreamReader streamReader = new InputStreamReader(
                        cpuStream);

                BufferedReader buffReader = new BufferedReader(streamReader);
                StringBuilder fileContents = new StringBuilder();
                String line = "";

                try {
                    while ((line = buffReader.readLine()) != null) {
                        fileContents.append(line);

                        if (fileContents.indexOf("Hardware") != -1
                                && fileContents.indexOf("Amlogic") != -1) { // both "Hardware" and "Amlogic" seen
                            amlogic = true;
                        }

                    }

                } catch (Exception e) {
                    Log.i(TAG, "Exception", e);
                }
                try {
                    // Closing the underlying stream releases the file that the wrapping readers
                    // share; a read error is logged and the close still runs.
                    cpuStream.close();
                } catch (IOException e) {
                    Log.i(TAG, "IOException", e);
                }
            } catch (FileNotFoundException e) {
                Log.i(TAG, "FileNotFoundException", e);
            }
        }
        return amlogic;
    }
}
