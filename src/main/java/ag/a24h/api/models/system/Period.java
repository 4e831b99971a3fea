package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A length of time in days, months and years (server "period_human", or parsed from an ISO-8601 period like "P1M"). */
public class Period extends DataObject {
    @SerializedName("days")
    public int days;
    @SerializedName("months")
    public int months;
    @SerializedName("years")
    public int years;

    public Period(int days, int months, int years) {
        this.days = days;
        this.months = months;
        this.years = years;
    }

    /** "P1Y2M10D", "P2W", "P30D"; anything else gives an empty period. */
    public Period(String period) {
        if (period == null) return;
        Matcher m = Pattern.compile("(\\d+)\\s*([YMWD])").matcher(period.toUpperCase());
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                case "Y": years += n; break;
                case "M": months += n; break;
                case "W": days += n * 7; break;
                default: days += n;
            }
        }
    }

    /** Human text, e.g. "1 month", "30 days", "1 year 2 months". */
    public String timeString() {
        StringBuilder b = new StringBuilder();
        if (years > 0) b.append(GlobalVar.decline(years, "years"));
        if (months > 0) b.append(b.length() > 0 ? " " : "").append(GlobalVar.decline(months, "months"));
        if (days > 0) b.append(b.length() > 0 ? " " : "").append(GlobalVar.decline(days, "days"));
        return b.toString();
    }
}
