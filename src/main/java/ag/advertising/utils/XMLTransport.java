/*
 * Fetches advertising XML over HTTP with a shared async client and cookie store, and offers
 * GsonXml and DOM parsing for the text. A lazily created singleton holds one AsyncHttpClient with
 * automatic redirects off, so api follows 301, 302, 307 and 308 responses itself by calling itself
 * again with the resolved Location and a raised count. Before each request, cookies of parent
 * domains are copied onto the request host, and Set-Cookie headers from successful and redirect
 * responses are stored back in the same store. The response body goes to the caller's LoaderAll
 * and is also kept in the static xml field.
 */
package ag.advertising.utils;

import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLTransport {
    private static final String TAG = XMLTransport.class.getSimpleName();
    /**
     * Upper bound on redirect hops: api recurses with count+1 and stops once count reaches 20,
     * then reports the 3xx status through onError.
     */
    private static final int MAX_REDIRECTS = 20;

    /**
     * Body of the most recent successful response, overwritten in each onSuccess; it is set to an
     * empty string when the body was null.
     */
    public static String xml;
    private static XMLTransport transport;
    private AsyncHttpClient client;
    /**
     * Reassigned from AdFoxUnique.getCookieStore() at the start of every api call; the response
     * handlers read this static field when they run.
     */
    private static PersistentCookieStore cookieStore;
    private final GsonXml gsonXml;

    /**
     * Exposes the configured GsonXml so callers can map response text onto model classes.
     */
    public GsonXml getGsonXml() {
        return gsonXml;
    }

    public XMLTransport(){
        // The creator wraps any parser-factory exception in a RuntimeException, since the
        // interface method cannot throw checked ones.
        XmlParserCreator parserCreator = () -> {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // Keeps the root element, honours namespaces and maps repeated same-name elements to
        // lists, so model classes must mirror the whole document including its root.
        gsonXml = new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .setSkipRoot( false )
                .setTreatNamespaces(true)
                .setSameNameLists(true)
                .setRootArrayPrimitive(false)
                .setPrimitiveArrays(false)
                .create();
    }

    /**
     * Creates the instance on the first call; later calls return that same object and its cached
     * client.
     */
    public static XMLTransport getInstance(){
        if(transport == null)
            transport = new XMLTransport();
        return transport;
    }




    /**
     * Builds the client once and reuses it. Redirects are disabled so 3xx responses reach
     * onFailure in api, where cookies and Location are handled by hand.
     */
    private AsyncHttpClient getClient(){
        if (client ==null){
            client = new AsyncHttpClient(false, 80, 443);
            client.setUserAgent("AndroidTV");
            client.setEnableRedirects(false);

                try {
                    ConnectivityManager connectMgr =  (ConnectivityManager)WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // ConnectivityManager.getDefaultProxy exists only from API 23, so older
                    // devices connect without a proxy.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        ProxyInfo linkProperties = connectMgr.getDefaultProxy();


                        if(linkProperties != null) {

                            Log.i(TAG, "proxy host:"+linkProperties.getHost()+":"+linkProperties.getPort());

                            client.setProxy(linkProperties.getHost(), linkProperties.getPort());

                        }
                    }
                }
                catch (SecurityException e){
                    // A missing permission leaves the client without a proxy; it is still cached
                    // and returned.
                    e.printStackTrace();
                }

        }
        return client;
    }

    /**
     * Entry point for a fresh request: no override of the https downgrade and a redirect count of
     * zero.
     */
    public void api(final String url, final ResponseObject.LoaderAll cb) {
        api(url, false,0, cb);
    }

    /**
     * Issues an asynchronous GET. Results reach cb through onLoad with the body text, or through
     * onError with the HTTP status, 500 for a rejected URL or out-of-memory while sending, and 0
     * for the errors caught around the whole setup. Redirects re-enter this method with newFormat
     * true and count+1.
     */
    public void api(final String uri, final boolean newFormat, final int count, final ResponseObject.LoaderAll cb) {

        try {

            String _url = uri;
            if (!_url.contains("http"))
                _url = "http:" + uri;
            Log.i(TAG, "url:" + _url);

            final AsyncHttpClient client = this.getClient();

            cookieStore = AdFoxUnique.getCookieStore();
            if(_url.contains("buzzoola.com"))
                client.setEnableRedirects(false);
            List<Cookie> cookies = cookieStore.getCookies();


            // Start time for the load-time figure logged in onSuccess.
            final long time = new Date().getTime();

            client.setURLEncodingEnabled(true);

            if(!_url.contains("http"))
                _url = "http:"+_url;

            // on old Android versions the first request goes over plain http
            final String url = newFormat || Build.VERSION.SDK_INT > 20 ? _url : _url.replace("https://", "http://");

            // копируем коккки с домена на субдомен
            ArrayList<Cookie> coockList = new ArrayList<>();
            // The host of the final URL, after any https downgrade, decides which stored cookies
            // are copied.
            Uri uri1 = Uri.parse(url);

            String domain = uri1.getHost();
            if(domain != null)
                for (Cookie cookie : cookies) {
                    // Cookies of a parent domain are copied to the request host. The host must
                    // end with the cookie domain at a label boundary, so a cookie for "example.com" is re-added for host
                    // "ads.example.com". A cookie whose domain equals the host is not copied
                    // again.
                    if ( !domain.equals(cookie.getDomain()) && domain.endsWith(cookie.getDomain().startsWith(".") ? cookie.getDomain() : "." + cookie.getDomain())) {
                        BasicClientCookie cookie2 = new BasicClientCookie(cookie.getName(), cookie.getValue());
                        cookie2.setDomain(domain);
                        coockList.add(cookie2);
                    }
                }
            // Copies go into the shared store, so they are sent with this request and kept for
            // later ones.
            for (Cookie cookie : coockList) {
                cookieStore.addCookie(cookie);
            }

            // Handed over on every call because cookieStore was just reassigned from AdFoxUnique.
            client.setCookieStore(cookieStore);

            // Вызываемый метод API
            Log.i(TAG, "url: call: " + url);


                try {



            client.get(url, new AsyncHttpResponseHandler() {
                @Override

                public void onSuccess(int codeStatus, Header[] headers, byte[] response) {
                    long etime = new Date().getTime();
                    Log.i(TAG, "FINISH:" + url + " status:" + codeStatus + " loadTime:" + (etime - time));

                    // HttpCookie.parse accepts the full header line including its name prefix;
                    // each cookie keeps its own Domain attribute or, when it has none, is bound to
                    // the request host.
                    if (headers != null) {
                        Uri uri1 = Uri.parse(url);
                        for (Header header : headers) {
                            if (header.getName().equals("Set-Cookie")) {
                                String cookieString = header.toString();
                                List<HttpCookie> listCoockie = HttpCookie.parse(cookieString);
                                for (HttpCookie httpCookyaCookie : listCoockie) {
                                    BasicClientCookie cookyaCookie = new BasicClientCookie(
                                            httpCookyaCookie.getName(), httpCookyaCookie.getValue());
                                    cookyaCookie.setDomain(httpCookyaCookie.getDomain());
                                    String domain = httpCookyaCookie.getDomain();
                                    Log.i(TAG, ">cookie: url: " +uri1.getHost() + " count: "+listCoockie.size());
                                    Log.i(TAG, ">cookie: " + cookyaCookie.getName() + " Domain: " + cookyaCookie.getDomain() + " call: " + uri1.getHost());
                                    if(cookyaCookie.getDomain() == null || cookyaCookie.getDomain().isEmpty())
                                        cookyaCookie.setDomain(uri1.getHost()); // bind this cookie
                                    cookieStore.addCookie(cookyaCookie);
                                }
                            }
                        }
                    }
                    // Stays empty when the body is null or decoding fails with one of the caught
                    // errors, so cb.onLoad always receives a non-null string.
                    String xml = "";
                    try {
                        if(response != null) {
                            // StandardCharsets is unavailable before KitKat, so the platform
                            // default charset decodes the bytes there.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                xml = new String(response, StandardCharsets.UTF_8);
                            else
                                xml = new String(response);
                        }
                        XMLTransport.xml = xml;
                    }
                    catch ( OutOfMemoryError e){
                        e.printStackTrace();
                    }
                    catch (NoSuchFieldError | NoSuchMethodError e){
                        e.printStackTrace();
                    }


                    if(cb != null)
                        cb.onLoad(xml);

                }

                @Override
                public void onFailure(int codeStatus, Header[] headers, byte[] response, Throwable e) {
                    long etime = new Date().getTime();
                    // The failure body is only logged; nothing from it reaches the callback.
                    if (response != null) {
                        String loadTime;
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            loadTime = new String(response, StandardCharsets.UTF_8);
                        else
                            loadTime = new String(response);

                        Log.i(TAG, "ERROR status:" + codeStatus + " url: " + url + " loadTime:" + loadTime);
                    }
                    // With redirects off, these statuses land here. Set-Cookie values are bound to
                    // the current host regardless of their Domain attribute, and Location decides
                    // the next URL.
                    if (codeStatus == 307 || codeStatus == 302 || codeStatus == 301 || codeStatus == 308) {
                        String redirularion_url = url;

                        Uri uri = Uri.parse(redirularion_url);
                        for (Header header : headers) {
                            switch (header.getName()) {
                                case "Set-Cookie":
                                    String cookieString = header.toString();
                                    List<HttpCookie> listCoockie = HttpCookie.parse(cookieString);
                                    BasicClientCookie cookyaCookie;
                                    for (HttpCookie httpCookyaCookie : listCoockie) {
                                        cookyaCookie = new BasicClientCookie(
                                                httpCookyaCookie.getName(), httpCookyaCookie.getValue());
                                        cookyaCookie.setDomain(uri.getHost()); // bind this cookie

                                        cookieStore.addCookie(cookyaCookie);
                                    }
                                    break;
                                // Lowercase location only adds a log line and then falls through
                                // into the Location case.
                                case "location":
                                    Log.i(TAG, "old Ulr: " + url);
                                case "Location":
                                    String _url = header.getValue();
                                    if (_url.contains("http:") || _url.contains("https:") || _url.contains("//")) {

                                        if(!_url.contains("http"))
                                            _url = "http:" + _url;

                                        redirularion_url = _url;
                                    } else if (!_url.contains(uri.getHost())) {
                                        if(!(uri.getScheme().length() >0))
                                            redirularion_url = "http" + "://" + uri.getHost() + header.getValue();
                                        else
                                            redirularion_url = uri.getScheme() + "://" + uri.getHost() + header.getValue();
                                        Log.i(TAG, "redirect to: getHost: " + uri.getHost() + " Location:" + header.getValue() + " url:" + url);
                                    }
                                    break;
                            }

                        }


                        // The call recurses only when the target differs from the current URL and
                        // fewer than MAX_REDIRECTS redirects were followed. It passes newFormat true
                        // so an https target is not downgraded. Otherwise the status is reported
                        // through onError.
                        if (!url.equals(redirularion_url) && count < MAX_REDIRECTS) {
                            Log.i(TAG, "redirect to:" + redirularion_url);
                            api(redirularion_url, true,count +1, cb);
                            return;
                        }

                    }
                    // Non-redirect failures and stopped redirect chains reach the caller with the
                    // raw status and an empty Message.
                    Message error = new Message();
                    if (cb != null)
                        cb.onError(codeStatus, error);
                }

            });
                }
                catch (IllegalArgumentException | java.lang.OutOfMemoryError e){
                    // The log shows the URL in its encoded form; afterwards the current
                    // EventsActivity, if any, is asked to free memory and cb receives status 500.
                    Log.i(TAG, "error url: " + url + " error: " + e.getMessage() + " encode: "+ AsyncHttpClient.getUrlWithQueryString(true, url, null));

                    EventsActivity activity = (EventsActivity) WinTools.getActivity();


                    if (activity != null)
                        activity.freeMemory();

                    if (cb != null)
                        cb.onError(500, new Message(new Message.Error("")));


                  // Only an IllegalArgumentException leads to errorColl; an out-of-memory error
                  // does not.
                  if(e instanceof IllegalArgumentException)
                      errorColl(url);

                }
        }
        catch (java.lang.OutOfMemoryError | java.lang.ClassCircularityError | java.lang.AbstractMethodError e) {
            // These errors, thrown anywhere outside the inner try, are reported with status 0
            // after asking the activity to free memory.
            EventsActivity activity = (EventsActivity) WinTools.getActivity();

            if (activity != null)
                activity.freeMemory();

            if (cb != null)
                cb.onError(0, new Message(new Message.Error("")));

            e.printStackTrace();
        }

    }

    /**
     * Opens an HttpURLConnection for the failing URL through Firebase Performance instrumentation
     * and disconnects it in the finally block; a malformed URL or I/O error is only logged and
     * nothing is returned to the caller.
     */
    private void errorColl(String myurl)
    {
        HttpURLConnection urlConnection = null;
        try {
            Log.d(TAG, "error url: fix: " + myurl);

            URL url = new URL(myurl);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            Log.d(TAG, "error url: Lichterkette1 pressed");


        } catch (MalformedURLException e) {

            e.printStackTrace();
            Log.d(TAG, "error url:  URL Malformed");

        } catch (IOException e) {

            e.printStackTrace();
            Log.d(TAG, "error url: IO exception");

        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.d(TAG, "error url: Disconnected");
        }
    }


    /**
     * Parses XML text into a DOM Document, returning null when the builder cannot be created or
     * the text fails to parse.
     */
    public Document document(String xmlText){
        DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
        // keep external entities out of the parsed document where the parser allows it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            Document doc = null;
            // The charset-name overload is used before KitKat, where StandardCharsets is
            // unavailable; both branches encode the text as UTF-8.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                doc = db.parse(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8)));
            else
                doc = db.parse(new ByteArrayInputStream(xmlText.getBytes("UTF-8")));

            return doc;

        }
        catch (ParserConfigurationException | NoSuchFieldError e) {
            e.printStackTrace();
        }

        catch (SAXException e) {
            e.printStackTrace();
        }

        catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after any caught configuration, parse or I/O error, so callers must handle a
        // null result.
        return null;
    }

}
