package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The store token of an earlier purchase of the same purchase type, used to upgrade or replace a
 * Play subscription. GET billing/paysystem/googleplay/check?purchase_type_id=
 */
public class CheckPurchase extends DataObject {

    @SerializedName("purchase_token")
    public String purchaseToken;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(CheckPurchase checkPurchase);
    }

    public static void chek(String purchaseTypeId, Loader loader) {
        Map<String, String> params = new HashMap<>();
        params.put("purchase_type_id", purchaseTypeId);
        DataSource.call(new String[]{"billing", "paysystem", "googleplay", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                CheckPurchase result;
                try {
                    result = new Gson().fromJson(data, CheckPurchase.class);
                } catch (RuntimeException e) {
                    result = null;
                }
                // No earlier purchase: go on without a token.
                if (loader != null) loader.onLoad(result);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }
}
