/*
 * Fetches an ad description XML from a URL through the shared XMLTransport, rewrites the raw text
 * with fixed string replacements, parses it with GsonXml into XmlVast, and hands the inner vast
 * object to the caller's LoadVast. Transport failures are passed to the caller's onError
 * unchanged. Empty text produces code -1. A JsonSyntaxException produces -2 if it is thrown before
 * xmlVast is assigned and 1 otherwise. A null LoadVast is allowed; every callback is null-checked,
 * so the request then runs only for its logging.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.models.XmlVast;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.wrapper.SentryWrapper;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.stanfy.gsonxml.GsonXml;

import io.sentry.SentryLevel;

public class VastLoader {
    private static final String TAG = VastLoader.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards; getInstance is package-private,
     * so only classes in ag.advertising reach it.
     */
    private static VastLoader vast = null;
    static VastLoader getInstance(){
        if (null == vast)
            vast = new VastLoader();
        return vast;
    }

    /**
     * onError(int, Message) comes from ResponseObject.LoaderResult and receives both transport and
     * parse failures.
     */
    public interface LoadVast extends ResponseObject.LoaderResult
    {
        void onLoad(XmlData data);
    }

    public void load(String url, LoadVast loadVast)
    {
        // Captured before the request so the callback can log the round-trip time.
        final long time = System.currentTimeMillis();
        Log.i(TAG, "advertisement  url: " + url);
        XMLTransport.getInstance().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String vastXml) {
                Log.i(TAG, "load time: " + (System.currentTimeMillis() - time) + " url:"+url);

                GsonXml gsonTmp;
                XmlVast xmlVast = null;
                gsonTmp = XMLTransport.getInstance().getGsonXml();
                try {
                    // The replacements run before newlines are stripped at 55, so the multi-line
                    // empty VideoClicks pattern at 51 can still match. Empty VideoClicks are
                    // removed at 50–51 before 53 runs, so only non-empty VideoClicks gain an empty
                    // ClickThrough child.
                    vastXml = vastXml.replace("<Extensions></Extensions>", "" );
                    vastXml = vastXml.replace("<Extensions></Extensions>", "" );
                    vastXml = vastXml.replace("<VideoClicks></VideoClicks>", "" );
                    vastXml = vastXml.replace("<VideoClicks>\n" +
                            "                        </VideoClicks>", "" );
                    vastXml = vastXml.replace("<VideoClicks>", "<VideoClicks><ClickThrough></ClickThrough>" );
                    vastXml = vastXml.replace("<Creatives/>", "" );
                    // After newline stripping, a response made only of newlines becomes empty and
                    // is rejected by the check below.
                    vastXml = vastXml.replace("\n", "" );

                    // Empty text is reported with code -1 and an empty error message, and the
                    // parser is never called.
                    if (vastXml.isEmpty()) {
                        if (loadVast != null) {
                            loadVast.onError(-1, new Message(new Message.Error("")));
                        }
                        return;
                    }
                    if (url.contains("ivi"))
                    Log.i(TAG, "advertisement  AdPlayDialog:" + " url:" + url+  "   vast: " + vastXml);
                    // Only this exact namespace attribute text, in this order and spacing, is
                    // removed from the root element.
                    vastXml = vastXml.replace("xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.iab.com/VAST\"", "" );
                    xmlVast = gsonTmp.fromXml(vastXml, XmlVast.class);
                    // When vast parsed but holds no ads, each non-null error tracker URL is
                    // logged. A null vast falls to the else branch and logs "0".
                    if (xmlVast.vast != null && xmlVast.vast.getAds().length == 0) {
                        for (XMLVastModels.Tracker tracker : xmlVast.vast.getError()) {
                            if (tracker != null)
                                Log.i(TAG, "error:" + tracker.url);
                        }
                    }
                    else
                        Log.i(TAG, "ads:" + ((xmlVast.vast == null)?"0":xmlVast.vast.getAds().length));

                    if (loadVast != null)
                    {
                        if (null == xmlVast.vast || xmlVast.vast.getAds().length == 0)
                            Log.i(TAG, "AdPlayDialog " + vastXml);
                        // onLoad is still called when vast is null or has no ads, so the receiver
                        // must handle both.
                        loadVast.onLoad(xmlVast.vast);
                    }

                } catch(com.google.gson.JsonSyntaxException e) {
                    // The raw XML and the exception are sent to Sentry only when AdLinks.logVast()
                    // is true.
                    if (AdLinks.logVast()){
                        SentryWrapper.message(vastXml, SentryLevel.ERROR);
                        SentryWrapper.capture(e);
                    }
                    Log.i(TAG, "AdPlayDialog: " + " error: " +  e.getMessage());
                    Log.println(Log.INFO, TAG, vastXml);
                    Log.i(TAG, "AdPlayDialog: " + " error: " + vastXml);
                    if (loadVast != null)
                        if (xmlVast == null)
                            loadVast.onError(-2, new Message(new Message.Error(e.getMessage())));
                        else
                            loadVast.onError(1, new Message(new Message.Error(e.getMessage())));

                }
            }

            // Transport errors reach the caller with their original code and message.
            @Override
            public void onError(int error, Message errorString) {
                if (loadVast != null)
                     loadVast.onError(error, errorString);
            }
        });
    }
}
