/*
 * Holds an error text and hands it out through getMessage, which toString also uses. The text is
 * either parsed by Gson from the backend's error body or built in the app from a string.
 */
package ag.a24h.api;

import ag.common.models.JObject;
import com.google.gson.annotations.SerializedName;

/**
 * An error or info message: the backend's error body ({"error":{"message":..},"error_code":..,"status_code":..})
 * or a text of the app's own.
 */
public class Message extends JObject {
    @SerializedName("error")
    public Error error;
    @SerializedName("error_code")
    public String errorCode;
    @SerializedName("status_code")
    public int status_code;

    public Message() {
    }

    public Message(String text) {
        this(new Error(text));
    }

    public Message(Error error) {
        this.error = error;
    }

    public String getMessage() {
        // Gives "" instead of null when there is no error object or it has no text, so callers can
        // show or join it without checks.
        return error == null || error.message == null ? "" : error.message;
    }

    @Override
    public long getId() {
        return status_code;
    }

    @Override
    public String toString() {
        return getMessage();
    }

    public static class Error extends JObject {
        @SerializedName("message")
        public String message;

        public Error(String message) {
            this.message = message;
        }

        @Override
        public long getId() {
            return 0;
        }
    }
}
