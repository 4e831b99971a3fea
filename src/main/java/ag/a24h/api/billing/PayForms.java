/*
 * Describes one payment method offered to the user, as Gson reads it, together with the PayForm
 * entries whose shortname decides how a payment is carried out. The has* checks and accept test
 * which short names are present. pay walks the forms and opens the matching dialog or payment
 * activity, and the dialog paths report back through PayResult with a cancel flag. A static cache
 * holds the method list loaded through the first user account, and the restore calls send this
 * method's restore requests to the billing server.
 */
package ag.a24h.api.billing;

import ag.a24h._leanback.dialog.PayInfoDialog;
import ag.a24h._leanback.dialog.PhoneSMSDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.dialog.QRCodeDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PayForms extends DataObject {

    final protected static String TAG = "PayForms";

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    /**
     * Ordering index; getId returns it instead of the string id, which is exposed through
     * getStingId.
     */
    @SerializedName("index")
    public int index;

    @SerializedName("is_active")
    public boolean is_active;

    @SerializedName("payforms")
    public PayForm[] payforms;

    @SerializedName("background_image")
    public String backgroundImage;

    @SerializedName("button_text")
    public String buttonText;

    @SerializedName("how_to_use")
    public String howToUse;

    @SerializedName("how_to_use_packet")
    public String howToUsePacket;

    @SerializedName("skip_parental_control")
    public boolean skipParentalControl;




    public String getStingId() {
        return this.id;
    }

    @Override
    public long getId() {
        return index;
    }


    /**
     * Rewrites the backgroundImage field in place and returns it. Any existing query starting at
     * ?w= is cut off before the new width and height are appended, so repeated calls replace the
     * size instead of stacking it. A null or empty image becomes an empty string.
     */
    public String getBackground( int width, int height ){
        if( backgroundImage !=null && !backgroundImage.isEmpty() ) {


            int q = backgroundImage.indexOf("?w=");
            if (q >= 0) backgroundImage = backgroundImage.substring(0, q);
            // Both dimensions pass through GlobalVar.scaleVal before going into the query, so the
            // requested size follows that scaling rather than the raw arguments.
            int weight = GlobalVar.scaleVal(width);
            int h = GlobalVar.scaleVal(height);
            backgroundImage += "?w=" + weight + "&h=" + h;

            Log.i(TAG, "backgroundImage: " + backgroundImage);
        } else backgroundImage = "";
        return backgroundImage;
    }


    /**
     * True when at least one form has a short name that one of the has* checks recognises. A null
     * payforms array makes every check false.
     */
    public boolean accept() {
        return hasPhone() || hasUrl() || hasQRCode() || hasInfo() || hasPhoneSMS();
    }

    public boolean hasPhone() {

        if( payforms!=null )
            for( PayForm form : payforms) {
                if( form.shortname!=null && form.shortname.equals("phone") ) return true;
            }

        return false;
    }

    public boolean hasUrl() {

        if( payforms!=null )
            for( PayForm form : payforms) {
                if( form.shortname!=null && form.shortname.equals("short_url") ) return true;
            }

        return false;
    }

    public boolean hasInfo() {

        if( payforms!=null )
            for( PayForm form : payforms) {
                if( form.shortname!=null && form.shortname.equals("info")) return true;
            }

        return false;
    }

    public boolean hasPhoneSMS() {
        if( payforms!=null )
            for( PayForm form : payforms) {
                if( form.shortname!=null && form.shortname.equals("phone_sms")) return true;
            }

        return false;
    }

    /**
     * Both the qrcode and qrcode_png short names count as a QR code form.
     */
    public boolean hasQRCode() {

        if( payforms!=null )
            for( PayForm form : payforms) {
                if( form.shortname!=null && (form.shortname.equals("qrcode") || form.shortname.equals("qrcode_png") )) return true;
            }

        return false;
    }


    /**
     * Shows the SMS dialog for this method and amount. The result callback fires from the dismiss
     * listener with the dialog's cancel state, so it runs when the dialog is dismissed.
     */
    public void payPhoneSMS( float amount, ActivityResultLauncher<Intent> startActivity, PayResult result) {

        PhoneSMSDialog payDialog = new PhoneSMSDialog((EventsActivity) WinTools.getActivity())
                .setPayForms( this )
                .setPrice( amount );

        payDialog.show();

        payDialog.setOnDismissListener(dialog -> {
            if (result != null) result.onResult(payDialog.isCancel());
        });

    }

    /**
     * Same flow as payPhoneSMS but with PhoneDialog, which takes the activity without a cast to
     * EventsActivity.
     */
    public void payPhone( float amount, ActivityResultLauncher<Intent> startActivity, PayResult result) {

        PhoneDialog payDialog = new PhoneDialog(WinTools.getActivity())
                .setPayForms(this)
                .setPrice(amount);

        payDialog.show();

        payDialog.setOnDismissListener(dialog -> {
            if (result != null) result.onResult(payDialog.isCancel());
        });
    }


    /**
     * Launches the payment activity through the given launcher after a 100 ms delay, using a
     * Handler bound to the calling thread's looper. The intent carries this object, the amount and
     * a subscribe flag. It also carries the packet extra copied from the current activity's intent
     * when that intent exists.
     */
    public void payUrl( float amount, ActivityResultLauncher<Intent> startActivity, PayResult result) {


        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.paymentActivity);
            intent.putExtra("pref", "settings");
            intent.putExtra("payForms", this);
            intent.putExtra("payment_subscribe", true);
            intent.putExtra("price", amount);

            Activity currentActivity = WinTools.CurrentActivity();
            if( currentActivity !=null && currentActivity.getIntent()!=null )
                intent.putExtra("packet", currentActivity.getIntent().getSerializableExtra("packet"));
            startActivity.launch(intent);
        }, 100);
    }

    /**
     * Passes the packet and the checkBalance flag on to the info dialog; result receives the
     * cancel state on dismiss.
     */
    public void payInfo(Packet packet,  float amount, boolean checkBalance, ActivityResultLauncher<Intent> startActivity, PayResult result) {
        PayInfoDialog payDialog = new PayInfoDialog((EventsActivity) WinTools.getActivity())
                .setPayForms(this)
                .setPrice(amount)
                .setCheckBalance( checkBalance )
                .setPacket( packet );
        payDialog.show();
        payDialog.setOnDismissListener(dialog -> {
            if (result != null) {
                result.onResult(payDialog.isCancel() );
            }

        });
    }


    /**
     * QR code counterpart of payInfo, where the packet is handed to the dialog as the purchase.
     */
    public void payQrcode(Packet packet,  float amount, boolean checkBalance, ActivityResultLauncher<Intent> startActivity, PayResult result) {
        QRCodeDialog payDialog = new QRCodeDialog((EventsActivity) WinTools.getActivity())
                .setPayForms(this)
                .setPrice(amount)
                .setCheckBalance( checkBalance )
                .setPurchase( packet );
        payDialog.show();
        payDialog.setOnDismissListener(dialog -> {
            if (result != null) {
                result.onResult(payDialog.isCancel() );
            }

        });
    }

    public static interface PayResult{
        void onResult( boolean cancel);
    };

    /**
     * Dispatches on the forms' short names in array order: phone and saved_card both use the phone
     * dialog, and qrcode and qrcode_png both use the QR dialog. Null or unknown short names are
     * skipped. If no form matches, or payforms is null, result is told the payment was cancelled.
     */
    public void pay(Packet packet, float amount, boolean checkBalance, ActivityResultLauncher<Intent> startActivity, PayResult result) {
        // Only the first form with a known short name is used
        if (this.payforms != null)
            for (PayForm form : payforms) {
                if (form.shortname == null) continue;
                switch (form.shortname) {
                    case "phone_sms":
                        payPhoneSMS(amount, startActivity, result);
                        break;
                    case "short_url":
                        payUrl(amount, startActivity, result);
                        break;
                    case "phone":
                    case "saved_card":
                        payPhone(amount, startActivity, result);
                        break;
                    case "info":
                        payInfo(packet, amount, checkBalance, startActivity, result);
                        break;
                    case "qrcode_png":
                    case "qrcode":
                        payQrcode(packet, amount, checkBalance, startActivity, result);
                        break;
                    default:
                        // Moves on to the next form without reaching the return below, so only a
                        // handled short name ends the loop.
                        continue;
                }

                return;
            }
        result.onResult(true);

    }

    /**
     * Process-wide cache filled by loadPayForms; once set, it is returned without contacting the
     * server again.
     */
    static protected PayForms[] payForms;

    /**
     * Resolves the method list in steps. If the cache is set, it is returned. With no loaded user,
     * the user is fetched through Users.self and the method calls itself again. With accounts
     * present, the list is loaded from the first account and the reply is cached. Errors are
     * passed on and never cached.
     */
    static public void loadPayForms(Users.Account.loadAll loadAll) {
        if( payForms==null){
            if( Users.user!=null && Users.user.accounts !=null) {

                if( Users.user.accounts.length>0 ) {
                    Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {

                        @Override
                        public void onLoad(PayForms[] data) {
                            payForms = data;
                            loadAll.onLoad(payForms);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            loadAll.onError(code, message);
                        }
                    });
                } else {
                    // An account list of length zero yields an empty array that is not stored, so
                    // a later call asks again.
                    loadAll.onLoad( new PayForms[]{} );
                }
            } else {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users users) {
                        PayForms.loadPayForms( loadAll );
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loadAll.onError(code, message);
                    }
                });
            }
        } else loadAll.onLoad( payForms );
    }


    /**
     * Posts to the restore path named by this method's own id and parses the reply as an array of
     * transactions. Any exception while parsing reaches the loader as error -1 with a null
     * message.
     */
    public void restore(PurchaseOffer.Transaction.load loader) {
        DataSource.post(new String[]{"billing", "paysystem", this.id, "restore"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    Log.i(TAG,"restore:" + resultRaw );
                    PurchaseOffer.Transaction[] result = new Gson().fromJson(resultRaw, PurchaseOffer.Transaction[].class);

                    if( loader!=null )  loader.onLoad( result );

                } catch (Exception e) {

                    if( loader!=null ) loader.onError(-1, null);
                }


            }

            @Override
            public void onError(int errorCode, Message message) {
                if( loader!=null ) loader.onError(errorCode, message);
            }

        }, null );
    }

    /**
     * Builds the path from the paysystem_shortname parameter of the first form, so payforms needs
     * at least one entry. It sends process=check, while restoreStart sends process=restore to the
     * same path.
     */
    public void restoreCheck(SberRestore.load loader) {
        Map<String,String> params=new HashMap<>();
        params.put("process", "check" );

        String[] serverAPI = {"billing","paysystem",payforms[0].params.get("paysystem_shortname"), "restore"};

        DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    Log.i(TAG,"restore:" + resultRaw );
                    SberRestore result = new Gson().fromJson(resultRaw, SberRestore.class);

                    if( loader!=null )  loader.onLoad( result );

                } catch (Exception e) {

                    if( loader!=null ) loader.onError(-1, null);
                }

            }

            @Override
            public void onError(int errorCode, Message message) {
                if( loader!=null ) loader.onError(errorCode, message);
            }
        }, params);
    }

    /**
     * Same request as restoreCheck except for process=restore, and the reply has the same
     * SberRestore shape.
     */
    public void restoreStart(SberRestore.load loader) {
        Map<String,String> params=new HashMap<>();
        params.put("process", "restore" );

        String[] serverAPI = {"billing","paysystem",payforms[0].params.get("paysystem_shortname"), "restore"};

        DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    Log.i(TAG,"restore:" + resultRaw );
                    SberRestore result = new Gson().fromJson(resultRaw, SberRestore.class);

                    if( loader!=null )  loader.onLoad( result );

                } catch (Exception e) {

                    if( loader!=null ) loader.onError(-1, null);
                }

            }

            @Override
            public void onError(int errorCode, Message message) {
                if( loader!=null ) loader.onError(errorCode, message);
            }
        }, params);
    }

    /**
     * One way of paying: shortname drives the dispatch in pay and the has* checks, and params
     * holds extra string values such as the paysystem_shortname used by the restore calls.
     */
    static public class PayForm extends DataObject{

        @SerializedName("shortname")
        public String shortname;

        @SerializedName("params")
        public Map<String, String> params;

    }

    /**
     * Reply of the restore check and restore calls, telling whether the request succeeded and
     * whether subscriptions exist. Every instance reports id 0.
     */
    static public class SberRestore extends JObject {

        @Override
        public long getId() {
            return 0;
        }

        @SerializedName("result")
        public boolean result;

        @SerializedName("is_have_subscriptions")
        public boolean isHaveSubscriptions;

        static public interface load extends ResponseObject.LoaderResult {
            void onLoad( SberRestore data );
        }
    }

}
