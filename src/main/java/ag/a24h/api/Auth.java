package ag.a24h.api;

import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The session token. It is kept in the preference "token" (the key the rest of the app clears on sign-out),
 * so a started app is signed in again with the token of its last session.
 */
public class Auth {
    private static Token currentToken;
    private static AuthType authType = AuthType.phone;

    /** How users sign in: by phone and code, or by login and password (provider accounts). */
    public enum AuthType {phone, login}

    public static class Token extends JObject {
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("refresh_token")
        public String refresh_token;
        @SerializedName("expires_in")
        public long expires_in;

        public Token() {
        }

        public Token(String accessToken) {
            access_token = accessToken;
        }

        @Override
        public long getId() {
            return 0;
        }

        @Override
        public String toString() {
            return access_token == null || access_token.length() < 6 ? "***" : access_token.substring(0, 4) + "***";
        }
    }

    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    public static boolean isAuth() {
        Token token = getCurrentToken();
        return token != null && token.access_token != null && !token.access_token.isEmpty();
    }

    public static Token getCurrentToken() {
        if (currentToken == null) {
            String saved = GlobalVar.GlobalVars().getPrefStr("token");
            if (saved != null && !saved.isEmpty()) currentToken = new Token(saved);
        }
        return currentToken;
    }

    /** Sets (and stores) the session token; null signs out. */
    public static void setCurrentToken(Token token) {
        currentToken = token == null || token.access_token == null || token.access_token.isEmpty() ? null : token;
        String value = currentToken == null ? "" : currentToken.access_token;
        GlobalVar.GlobalVars().setPrefStr("token", value);
        HTTPTransport.setToken(currentToken == null ? null : value);
    }

    public static void setToken(String accessToken) {
        setCurrentToken(accessToken == null ? null : new Token(accessToken));
    }

    public static AuthType getAuthType() {
        return authType;
    }

    public static void setAuthType(AuthType type) {
        authType = type == null ? AuthType.phone : type;
    }

    /**
     * Signs a device in with its login and password: POST auth/device {login, password} (JSON) → Token,
     * which becomes the current token.
     */
    public static void device(String login, String password, accessToken loader) {
        Map<String, String> body = new HashMap<>();
        body.put("login", login);
        body.put("password", password);
        DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Token token = null;
                try {
                    token = new Gson().fromJson(data, Token.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // handled below
                }
                if (token == null || token.access_token == null || token.access_token.isEmpty()) {
                    if (loader != null) loader.onError(-1, new Message("no token"));
                    return;
                }
                setCurrentToken(token);
                if (loader != null) loader.onLoad(token);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, (Object) body);
    }
}
