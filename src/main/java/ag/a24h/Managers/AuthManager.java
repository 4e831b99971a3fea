package ag.a24h.Managers;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in and device authorization. Every sign-in endpoint of the app is named here (AUTH_*).
 * A signed-in start loads the user, finds or registers this device and then lets the launcher go on
 * ("check_update"); without a token the launcher is sent to the login path ("startAppType" 2).
 */
public class AuthManager {
    private static final String TAG = AuthManager.class.getSimpleName();

    /** POST {phone} → PhoneResult: a one-time code is sent. */
    public static final String[] AUTH_PHONE = {"auth", "phone"};
    /** POST {phone, code} → token. */
    public static final String[] AUTH_CODE = {"auth", "code"};
    /** POST {username, password} → token of a guest account (this device's own). */
    public static final String[] AUTH_GUEST = {"auth", "guest"};
    /** POST {login, password} → token (Auth.device uses the same path). */
    public static final String[] AUTH_LOGIN = {"auth", "device"};

    public interface AuthResult {
        void result(boolean success);
    }

    public interface PhoneLoader extends ResponseObject.LoaderResult {
        void onLoad(PhoneResult result);
    }

    public interface TokenLoader extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    /** Answer to a code request. */
    public static class PhoneResult {
        @SerializedName("code_length")
        public int codeLength;
        @SerializedName(value = "resend_after", alternate = {"retry"})
        public int retry;
        @SerializedName("message")
        public String message;
    }

    /** Sign-in answer: the token and whether the account was just created. */
    public static class Token extends Auth.Token {
        @SerializedName(value = "is_new_user", alternate = {"is_new"})
        public boolean isNew;
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Launch authorization (Login2Activity.auth): user, then device. */
    public static void authDepth(Activity activity, AuthResult result) {
        if (!Auth.isAuth()) {
            // a deep link may carry device credentials; otherwise the login path starts
            if (activity != null && activity.getIntent() != null)
                DeepLinkManger.auth(activity.getIntent(), ok -> {
                    if (!ok) login(result);
                });
            else
                login(result);
            return;
        }
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
                device(result);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "self: " + code);
                if (code == 401 || code == 403) {
                    Auth.setCurrentToken(null);
                    login(result);
                } else {
                    GlobalVar.GlobalVars().error(message, 2);
                    handler.postDelayed(() -> authDepth(activity, result), 1000);
                }
            }
        });
    }

    private static void login(AuthResult result) {
        GlobalVar.GlobalVars().action("startAppType", 2);
        result.result(false);
    }

    /** This device on the account: the saved one (device_id_24h), else found by serial or registered. */
    private static void device(AuthResult result) {
        auth(valid -> {
            if (valid) result.result(true);
            else Device.deviceCheck(() -> result.result(true), (code, message) -> {
                // 400 (device limit) has opened DeviceActivity, whose result goes on
                if (code != 400) result.result(false);
            });
        });
    }

    /** Authorizes the saved device: loads it and sends its current state; false when there is none. */
    public static void auth(AuthResult result) {
        String id = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        if (!Auth.isAuth() || id == null || id.isEmpty()) {
            result.result(false);
            return;
        }
        Device.load(id, new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                if (device == null || device.id == null) {
                    result.result(false);
                    return;
                }
                device.update(false, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device d) {
                        result.result(true);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        result.result(Device.getDevice() != null);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "device " + id + ": " + code);
                if (code == 404) GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                result.result(false);
            }
        });
    }

    /** Finds or registers this device; then result(true), or "check_update" when no result is given. */
    public static void deviceCheck(AuthResult result) {
        Device.deviceCheck(() -> {
            if (result != null) result.result(true);
            else GlobalVar.GlobalVars().action("check_update", 0);
        }, (code, message) -> {
            if (result != null && code != 400) result.result(false);
        });
    }

    /** Guest sign-in (skip registration); relogin drops a current token first. */
    public static void skipRegister(boolean relogin, AuthResult result) {
        if (Auth.isAuth() && !relogin) {
            signed(result);
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("username", "guest_" + Device.getUniqueID());
        body.put("password", Device.getUniqueID());
        post(AUTH_GUEST, body, new TokenLoader() {
            @Override
            public void onLoad(Token token) {
                signed(result);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
                result.result(false);
            }
        });
    }

    /** After a token: the user and this device; result(true) when both are known. */
    public static void signed(AuthResult result) {
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
                device(result);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
                result.result(false);
            }
        });
    }

    /** Asks the server to send a sign-in code to the phone. */
    public static void sendPhone(String phone, PhoneLoader loader) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        DataSource.post(AUTH_PHONE, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                PhoneResult r = null;
                try {
                    r = new Gson().fromJson(data, PhoneResult.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.i(TAG, "phone", e);
                }
                loader.onLoad(r == null ? new PhoneResult() : r);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, (Object) body);
    }

    /** Signs in with the phone and the code it got; the token becomes current. */
    public static void sendCode(String phone, String code, TokenLoader loader) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("code", code);
        post(AUTH_CODE, body, loader);
    }

    /** Signs in with login and password; the token becomes current. */
    public static void login(String login, String password, TokenLoader loader) {
        Map<String, String> body = new HashMap<>();
        body.put("login", login);
        body.put("password", password);
        post(AUTH_LOGIN, body, loader);
    }

    private static void post(String[] path, Map<String, String> body, TokenLoader loader) {
        DataSource.post(path, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Token token = null;
                try {
                    token = new Gson().fromJson(data, Token.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.i(TAG, "token", e);
                }
                if (token == null || token.access_token == null || token.access_token.isEmpty()) {
                    loader.onError(-1, new Message("no token"));
                    return;
                }
                Auth.setCurrentToken(token);
                loader.onLoad(token);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, (Object) body);
    }

    /**
     * The deep-link secret: Base64 text (a URL query turns its "+" into spaces, which the caller
     * restores) of "login&password". Any further cipher is not known here; undecodable text gives "".
     */
    public static String getDecryptSecret(String secret) {
        try {
            return new String(Base64.decode(secret, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
