/*
 * Bridges a payment web page's JavaScript to native code: a WebView exposes the
 * @JavascriptInterface methods, and each page event is logged and forwarded to the PaymentCard
 * callback given at construction. The page can read back a URL set natively with setPaymentUrl and
 * can raise the public isStart flag. showHTML lets the page hand over its markup, and
 * finishPayment fires only when that markup holds both the fixed host string and the word
 * backlink.
 */
package ag.common.system;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class PaymentJSInterface {
    private static final String TAG = PaymentJSInterface.class.getSimpleName();

    /**
     * Set only by setStart from the page and never cleared here, so native code that checks it
     * sees true from then on.
     */
    public boolean isStart;
    private PaymentJSInterface.PaymentCard context;
    private String paymentUrl;
    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }
    /** Instantiate the interface and set the context */
    public PaymentJSInterface(PaymentJSInterface.PaymentCard context) {
        this.context = context;
    }
    @JavascriptInterface
    public void setStart() {
        this.isStart = true;
    }
    @JavascriptInterface
    public String getPaymentUrl() {
        return this.paymentUrl;
    }
    @JavascriptInterface
    public void submit() {
        Log.i(TAG, "submit");
        context.submit();
    }
    @JavascriptInterface
    public void loadOk() {
        Log.i(TAG, "loadOk");
        context.loadOk();
    }
    @JavascriptInterface
    public void error() {
        Log.i(TAG, "error");
        context.error();
    }
    @JavascriptInterface
    public void form_load() {
        Log.i(TAG, "form_load");
        // The page's form_load event maps to the callback's data_load method.
        context.data_load();
    }
    @JavascriptInterface
    public void start() {
        Log.i(TAG, "start");
        context.start();
    }
    @JavascriptInterface
    public void success() {
        context.success();
    }
    @JavascriptInterface
    public void callReturn() {
        context.callReturn();
    }
    /** Write a message from the web page to the log */
    @JavascriptInterface
    public void log(String msg) {
        Log.i(TAG, "JavaScript: " + msg );
    }

    @JavascriptInterface
    public boolean postMessage(String msg, String origin) {
        // Logs the message and always returns false; nothing is forwarded to the callback.
        Log.i(TAG, "JavaScript: " + "postMessage" + msg);
        return false;
    }
    /** Finish the payment once the page shows the return link */
    @JavascriptInterface
    public void showHTML(String html) {
        Log.e("HTML", "contains ret " + String.valueOf(html.contains("provider.example")));
        if( html.contains("provider.example") && html.contains("backlink") ) {
            context.finishPayment();
        }
    }

    public interface PaymentCard {
        void submit();
        void loadOk();
        void error();
        void data_load();
        void start();
        void success();
        void callReturn();
        void finishPayment();
    }
}
