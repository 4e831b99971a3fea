package ag.common.data;

import ag.a24h.api.Message;

/**
 * The callback types of every backend call: LoaderResult is the error half that each model loader extends,
 * LoaderAll receives the raw body.
 */
public class ResponseObject {
    public interface LoaderResult {
        void onError(int code, Message message);
    }

    public interface LoaderAll extends LoaderResult {
        void onLoad(String body);
    }
}
