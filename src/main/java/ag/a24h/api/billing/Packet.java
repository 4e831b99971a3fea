/*
 * Models a billable packet as Gson reads it from the packets endpoint. It adds trial data,
 * included channels and videos, and a nested list of other available packets to the fields
 * inherited from PayProduct. Trial and period text come from Period objects built lazily and
 * cached in instance fields. Both static loaders request packets with includes=availables, and the
 * list loader also keeps its last parsed result in the static packets field.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Packet extends PayProduct {

    @SerializedName("trial_period")
    public String trialPeriod;

    @SerializedName("trial_price")
    public float trialPrice;

    @SerializedName("trial_period_human")
    public Period trialPeriodObject;

    @SerializedName("is_used_trial")
    public Boolean isUsedTrial;

    @SerializedName("channels")
    public Channel[] channels;

    @SerializedName("videos")
    public Subscription.Video[] videos;

    @SerializedName("available")
    public Packet[] available;

    private Period periodObject;
    /**
     * Lazy cache for getTrialPeriodTime, built from the trialPeriod string rather than from
     * trialPeriodObject.
     */
    protected Period trialObject;

    /**
     * True only when isUsedTrial is explicitly false and the readable trial period is not all
     * zero; a null isUsedTrial counts as no trial. For example, isUsedTrial false with a
     * trialPeriodObject of 0 days, 0 months and 0 years returns false. A null trialPeriodObject
     * leaves the answer to isUsedTrial alone.
     */
    public boolean haveTrial() {

        boolean res = isUsedTrial != null && !isUsedTrial;

        if( trialPeriodObject!=null &&
                trialPeriodObject.days==0 &&
                trialPeriodObject.months==0 &&
                trialPeriodObject.years==0 ) return false;

        return res ;
    }

    public String getTrialPeriodTime() {

        // Built once, so later changes to trialPeriod do not reach the cached Period.
        if( trialObject==null )
            trialObject = new Period( trialPeriod );

        return trialObject.timeString( );
    }


    public String getPeriodTime() {

        // The inherited periodHuman takes priority, and the parsed period string is only a
        // fallback that is also cached after first use.
        if( periodHuman!=null ) return periodHuman.timeString();

        if( periodObject==null ) periodObject = new Period( period);

        return periodObject.timeString();
    }

    static public Packet[] packets;
    static public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Packet[] packets);
    }
    static public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Packet packet);
    }

    static public void packets( Packet.Loader loader ) {

        Map<String,String> params=new HashMap<>();
        params.put("includes", "availables" );

        DataSource.call(new String[]{"packets" }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String resultRaw) {

                try {
                    // Assigned only after a successful parse, so a failed reply leaves the
                    // previous static list in place.
                    packets = new Gson().fromJson(resultRaw, Packet[].class);
                    if (loader != null) loader.onLoad( packets );
                } catch ( JsonSyntaxException | IllegalStateException e ) {
                    if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }
            }

            @Override
            public void onError( int errorCode, Message message) {
                if( loader!= null ) loader.onError(errorCode,message);
            }
        }, params);
    }

    static public DataSource.dataClient packetsOne( long id, LoaderOne loader ) {

        Map<String,String> params=new HashMap<>();
        params.put("includes", "availables" );

        return DataSource.call(new String[]{"packets", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String resultRaw) {

                try {
                    Packet packet = new Gson().fromJson(resultRaw, Packet.class);
                    loader.onLoad( packet );
                } catch ( JsonSyntaxException | IllegalStateException e ) {
                    if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }
            }

            @Override
            public void onError( int errorCode, Message message) {
                loader.onError(errorCode,message);
            }
        }, params);
    }

    /**
     * Formats name and price with the tariff string resource when base is set, and with the packet
     * resource otherwise. With no current activity to read resources from, it returns an empty
     * string.
     */
    public String toString() {
        Activity context = WinTools.CurrentActivity();
        if( context!=null ) {
            if( base )
                return context.getString(R.string.settings_tariff_price, name, price );
            else
                return context.getString(R.string.settings_packet_price, name, price );
        }
        return "";
    }

}
