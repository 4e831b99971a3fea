/*
 * Static helpers for an ad network's user identity. A lazily created persistent cookie store is
 * shared by callers of getCookieStore, and an MD5 hex helper hashes the device id. init fetches an
 * id once and caches it in preferences under "adfox". adInit and adFoxCommon fire GET requests
 * whose responses are discarded, because they pass a null callback.
 */
package ag.advertising.unique;

import ag.a24h.R;
import ag.a24h.api.Advertisement;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.PersistentCookieStore;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdFoxUnique {
    private static final String TAG = AdFoxUnique.class.getName();

    /**
     * Built on first use from the application context held by GlobalVar, so cookies outlive any
     * single activity.
     */
    private static PersistentCookieStore cookieStore = null;

    public static PersistentCookieStore getCookieStore(){
        if (null == cookieStore) {
            cookieStore = new PersistentCookieStore(GlobalVar.GlobalVars().app());
        }
        return cookieStore;
    }

    /**
     * Returns lowercase hex, two digits per digest byte, so 32 characters in all. Example: byte
     * 0x0A gives "a", which is padded to "0a". The bytes come from the platform default charset,
     * and "" is returned if MD5 is unavailable.
     */
    public static String md5(String s)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString()  ;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String adFox = null;
    public static void init(){
        // Linkage errors and runtime exceptions from adfoxOld are printed and swallowed, so
        // startup continues without an id.
        try {
            adfoxOld();
        }catch (java.lang.NoSuchFieldError | NoSuchMethodError | RuntimeException | NoClassDefFoundError e){
            e.printStackTrace();
        }

    }

    public static void adInit(){
       Advertisement.init(new Advertisement.AdInstructions.Load() {
            @Override
            public void onLoad(Advertisement.AdInstructions data) {
                if (data != null &&  data.instructions != null){
                    for (Advertisement.AdInstruction instruction: data.instructions){
                        String url = "http:" + instruction.url;
                        Log.i(TAG, "adFoxCommon url: " + url);
                        // The null callback discards the response; the request matters only for
                        // the side effects of its delivery.
                        XMLTransport.getInstance().api(url, null);
                    }
                }
            }

            @Override
            public void onError(int error, Message errorString) {

            }
        });
    }

    public static void adFoxCommon(){
        //https://an.yandex.ru/mapuid/adfox/[md5(uuid)]
        if (Device.getDevice() != null){
            // The URL is the resource string followed by the MD5 hex of the device id. Nothing is
            // sent until a device is known.
            String url = WinTools.getString(R.string.adfox_mapuid_url) + md5(Device.getDevice().id);
            Log.i(TAG, "adFoxCommon url: " + url);
            XMLTransport.getInstance().api(url, null);
        }

    }

    public static void adfoxOld(){
        adFox = GlobalVar.GlobalVars().getPrefStr("adfox");
        // A request is made only while no id is stored, so after the first success later calls
        // just log the cached value.
        if (adFox.isEmpty()) {
            // Example: r = 1234.56 rounds to pr=1235, followed by t=json; the value only varies
            // the request URL.
            double r = Math.random() * 10000;
            final String urlAdfox = WinTools.getString(R.string.adfox_getid_url) + "?pr=" + Math.round(r) + "&t=json";
            XMLTransport tran = new XMLTransport();
            tran.api(urlAdfox, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String res) {
                    Gson gson = new Gson();
                    try {
                        // Expects JSON such as {"lpd_id": "..."}. Gson returns null for empty
                        // input, in which case nothing is stored.
                        lpdId lpdId = gson.fromJson(res, AdFoxUnique.lpdId.class);
                        if(lpdId != null) {
                            adFox = lpdId.lpdID;
                            Log.i(TAG, "adfox:" + adFox);
                            GlobalVar.GlobalVars().setPrefStr("adfox", adFox);
                        }
                    }
                    catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int error, Message errorString) {

                }
            });
        }
        else
            Log.i(TAG, "adfox: " + adFox);

    }

    /**
     * Returns its argument unchanged.
     */
    public static String updateUrl(String url){
        return url;
    }

    /**
     * Gson maps the JSON key lpd_id onto lpdID.
     */
    static class lpdId implements Serializable {
        @SerializedName("lpd_id")
        public String lpdID;
    }
}
