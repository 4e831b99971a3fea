/*
 * Holds the signed-in user's profile and, in static fields, the session state the app shares: the
 * current user, the network descriptor, saved cards, cached pay forms and a memoized subscription
 * id list. Static loaders send requests through DataSource and parse each JSON reply with Gson.
 * They store the result in those static fields or in the Billing singleton, then report to the
 * caller's onLoad, or to onError with the HTTP error or -1 for a parse failure. Network's static
 * helpers read Users.network and Users.user and save language choices in GlobalVar preferences.
 * They therefore depend on network() having run first. network() computes a clock offset and runs
 * initLanguages before it hands the descriptor on. Account wraps the payment-form endpoints.
 * debt() combines the balance, the subscriptions in Billing and the saved cards to decide whether
 * an amount is due.
 */
package ag.a24h.api;

import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.R;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.system.Favorite;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.api.widget.ParentalDialogue;
import ag.a24h.tools.Constants;
import ag.a24h.tools.DataMain;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.FixProviderWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Gson-mapped record of users/self; each annotated field takes the JSON key named in its
 * SerializedName, and most static members below read or replace the shared instance in Users.user
 * rather than this one.
 */
public class Users extends DataObject {
    private final static String TAG = "Users";

    /**
     * Descriptor returned by users/self/network. network() keeps one instance in Users.network,
     * and the static helpers here read that shared instance, not whichever Network they are called
     * through.
     */
    public static class Network extends DataObject {
        @SerializedName("net")
        public String net;
        @SerializedName("speedtest_url")
        public String speedTestUrl;
        @SerializedName("is_guest_allowed")
        public boolean is_guest_allowed;
        @SerializedName("is_registration_allowed")
        public boolean is_registration_allowed;
        @SerializedName("currency")
        public Users.Currency currency;
        /**
         * Language lists keyed by role; the code reads only the keys "available", "audio" and
         * "subtitle", and a missing key yields null from the getters.
         */
        @SerializedName("languages")
        public HashMap<String, Language[]> languages;
        @SerializedName("provider")
        public Provider provider;
        @SerializedName("remote")
        public String remote;
        @SerializedName("timezone")
        public String timezone;
        @SerializedName("static_url")
        public String static_url;
        @SerializedName("agreement")
        public String agreement;

        /**
         * privacy policy
         */
        @SerializedName("privacy")
        public String privacy;

        /**
         * terms of use
         */
        @SerializedName("terms")
        public String terms;

        /**
         * Network-wide fallback for support contacts, login text and logo, consulted by the
         * support helpers when the provider lacks a value.
         */
        @SerializedName("default")
        public Default default1;

        @SerializedName("wamp")
        public WAMP wamp;

        @SerializedName("login_background")
        public LoginBackgrounds loginBackgrounds;

        @SerializedName("country")
        public String country;

        @SerializedName("city")
        public String city;

        @SerializedName("media_url")
        public String media_url;

        /**
         * Server time in seconds; network() multiplies it by 1000 before comparing it with local
         * milliseconds.
         */
        @SerializedName("timestamp")
        public long timestamp;
        @SerializedName("promo_days")
        public int promo_days;

        /**
         * Local time in milliseconds at which network() finished parsing; network() assigns it
         * after the JSON is read.
         */
        public long loadTime;
        /**
         * Estimated clock offset in milliseconds computed by network(); positive means the server
         * clock is ahead once request time is taken off.
         */
        public long diffServerTime;

        /**
         * True only when the shared network has a provider whose auto_auth string is non-empty; a
         * missing network or provider gives false rather than an exception.
         */
        public static boolean isAutoAuth() {
            return (network != null && network.provider != null && network.provider.autoAuth != null
                    && !network.provider.autoAuth.isEmpty()
            );
        }

        /**
         * Returns 0 until network() has stored a descriptor, so adding this to local time leaves
         * the clock unadjusted before the first load.
         */
        public static long errorTime() {
            if (network == null)
                return 0;
            return network.diffServerTime;
        }

        /**
         * Picks one support contact, phone before email. The user's provider is used once a user
         * is loaded, the network's provider before that, and the default block fills the gaps.
         */
        public static String support() {
            String ret = "";
            if (network != null) {
                Provider provider = user == null ? network.provider : user.provider;
                if (provider != null) {
                    // A non-empty provider phone wins outright; otherwise the default phone is
                    // taken, which may itself be empty.
                    if (provider.landing.support.phone != null && !provider.landing.support.phone.isEmpty())
                        ret = provider.landing.support.phone;
                    else if (network.default1 != null)
                        ret = network.default1.support.phone;
                    // An empty phone result falls through to email: the provider's email when it
                    // is non-null, else the default's, else an empty string.
                    if (ret.isEmpty())
                        ret = provider.landing.support.email != null ? provider.landing.support.email : network.default1 != null ? network.default1.support.email : "";
                } else if (network.default1 != null) {
                    // With no provider at all, only the default block is read: its phone when
                    // non-empty, otherwise its email, otherwise "".
                    ret = network.default1.support.phone != null && !network.default1.support.phone.isEmpty() ? network.default1.support.phone : "";
                    if (ret.isEmpty())
                        ret = network.default1.support.email != null ? network.default1.support.email : "";
                }
            }
            // Logs the chosen contact so the resolved fallback can be seen in logcat.
            Log.i(TAG, "support: " + ret);
            return ret;
        }

        /**
         * Returns only the email, using the same provider choice as support(): the provider's
         * email, or the default's when the provider's is null. A provider email that is empty but
         * not null is returned as it is.
         */
        public static String supportEmail() {
            String res = "";
            if (network != null) {
                Provider provider = user == null ? network.provider : user.provider;
                if (provider != null)
                    res = provider.landing.support.email == null ? network.default1.support.email : provider.landing.support.email;
                else if (network.default1 != null && network.default1.support.email != null)
                    res = network.default1.support.email;
            }
            return res;
        }

        /**
         * Phone counterpart of supportEmail: the provider phone, or the default phone when the
         * provider's is null; an empty provider phone is kept as it is.
         */
        public static String supportPhone() {
            String res = "";
            if (network != null) {
                Provider provider = user == null ? network.provider : user.provider;
                if (provider != null)
                    res = provider.landing.support.phone == null ? network.default1.support.phone : provider.landing.support.phone;
                else if (network.default1 != null && network.default1.support.phone != null)
                    res = network.default1.support.phone;
            }
            return res;
        }

        /**
         * URL counterpart of supportEmail. It keeps the same order: the provider's URL, then the
         * default's URL, and an empty string when no network is loaded.
         */
        public static String supportUrl() {
            String res = "";
            if (network != null) {
                Provider provider = user == null ? network.provider : user.provider;
                if (provider != null)
                    res = provider.landing.support.url == null ? network.default1.support.url : provider.landing.support.url;
                else if (network.default1 != null && network.default1.support.url != null)
                    res = network.default1.support.url;
            }
            return res;
        }

        /**
         * Null both when no network has been loaded and when the descriptor had no
         * login_background block.
         */
        public static LoginBackgrounds loginBackgrounds() {
            if (network != null && network.loginBackgrounds != null)
                return network.loginBackgrounds;
            else
                return null;
        }

        /**
         * Raw role-to-list map; callers see the arrays after any in-place sorting done by
         * initLanguages or getAudioLanguages.
         */
        public HashMap<String, Language[]> getLanguages() {
            return languages;
        }

        /**
         * Returns the "available" list, or null when the map is absent or has no such key; the
         * logged count is 0 for null.
         */
        public Language[] getAvailableLanguages() {
            if (languages != null) {
                Language[] result = languages.get("available");
                Log.i(TAG, "availableLanguages: " + (result == null ? 0 : result.length));
                return result;
            }
            return null;
        }

        /**
         * Counts available languages flagged use_interface; for example three entries with two
         * flagged give 2, and a missing map gives 0.
         */
        public long interfaceLanguages() {
            long interfaceLanguages = 0;
            if (languages != null) {
                Language[] lang = languages.get("available");
                for (Language l : lang) {
                    interfaceLanguages += l.use_interface ? 1 : 0;
                }
            }
            return interfaceLanguages;
        }

        /**
         * Moves the stored interface language one step forward in the available list, wrapping
         * round, and returns the display name that availableLanguage then resolves.
         */
        public static String nextAvailableLanguages() {
            String ret = "";

            Language[] langs = network.getAvailableLanguages();
            if (langs == null || langs.length == 0)
                return ret;

            // With nothing stored yet, the first available key counts as current, so the first
            // call moves to the second entry.
            String currentLang = GlobalVar.GlobalVars().getPrefStr("available_languages", langs[0].key);

            // z counts the entries visited, so at a match it already equals the index of the
            // following entry; for keys en, ru, de and current ru, z is 2 and de is stored.
            int z = 0;
            for (Language it : langs) {
                z++;
                if (it.key.equals(currentLang)) {
                    String s = langs[z % langs.length].key;
                    Log.i(TAG, "nextLang: language:" + s + " z:" + (z));
                    GlobalVar.GlobalVars().setPrefStr("available_languages", s);
                    break;
                }
            }
            // z reaches the list length both when the last entry matched and when no entry
            // matched. Either way the first key is stored. For the last entry this repeats the
            // wrap-around already written, since 3 % 3 is 0.
            if (!(z < langs.length)) {
                GlobalVar.GlobalVars().setPrefStr("available_languages", langs[0].key);
            }
            // The result is read back through availableLanguage, so the returned name matches
            // whatever key ended up stored.
            return availableLanguages();
        }

        /**
         * Moves the audio preference for one track one step backward in the priority-sorted audio
         * list, wrapping to the last entry. The preference key is "language_audio" plus the track
         * number.
         */
        public static String nextAvailableAudioLanguages(int track) {
            String ret = "";
            if (network.getAudioLanguages().length == 0)
                return ret;
            // The first, highest-priority audio key is the default when the track has no stored
            // value.
            String currentLang = GlobalVar.GlobalVars().getPrefStr("language_audio" + track, network.getAudioLanguages()[0].key);
            // A stored empty value stops the rotation and returns an empty string without writing
            // anything.
            if (currentLang.isEmpty())
                return ret;
            // s starts at the last key so a match on the first entry wraps backward. For a, b, c
            // and current a, c is stored; for current b, a is stored.
            String s = network.getAudioLanguages()[network.getAudioLanguages().length - 1].key;
            for (Language it : network.getAudioLanguages()) {
                if (it.key.equals(currentLang)) {
                    GlobalVar.GlobalVars().setPrefStr("language_audio" + track, s);
                    return availableLanguages();
                } else {
                    // s trails one entry behind the loop, so at a match it holds the previous key.
                    s = it.key;
                }
            }
            // A stored key missing from the list leaves s at the last key, which is then stored.
            GlobalVar.GlobalVars().setPrefStr("language_audio" + track, s);
            // Returns the interface language name from availableLanguages, the same value
            // nextAvailableLanguages returns.
            return availableLanguages();
        }

        /**
         * Subtitle counterpart of the audio rotation. It steps the "language_subtitle" preference
         * of the track one entry backward and wraps to the last entry. It has no early return for
         * an empty stored value.
         */
        public static String nextAvailableSubTileLanguages(int track) {
            String ret = "";
            Language[] langs = network.getSubtitleLanguages();
            if (langs.length == 0)
                return ret;
            String currentLang = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + track, langs[0].key);
            String s = langs[langs.length - 1].key;
            for (Language it : langs) {
                if (it.key.equals(currentLang)) {
                    GlobalVar.GlobalVars().setPrefStr("language_subtitle" + track, s);
                    return availableLanguages();
                } else {
                    s = it.key;
                }
            }
            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + track, s);
            return availableLanguages();
        }

        /**
         * Resolves the stored interface language to a Language entry. The device locale is the
         * default when an interface-capable entry matches it, and the first available key is the
         * default otherwise. A stored preference overrides that default, and the first entry is
         * returned when nothing matches.
         */
        public static Language availableLanguage() {
            if (network == null)
                return null;
            Language[] langs = network.getAvailableLanguages();
            if (langs == null || langs.length == 0)
                return null;
            boolean notFind = true;
            // The device locale's ISO3 code goes through PropertyWrapper.key2Lang, as each
            // candidate key does, so both sides of the comparison are converted the same way.
            String l = PropertyWrapper.key2Lang(Locale.getDefault().getISO3Language());

            Log.i(TAG, "locale getDefault: " + l);
            for (Language it : langs) {
                // Entries not flagged use_interface cannot become the locale-based default.
                if (!it.use_interface) {
                    continue;
                }
                String key = PropertyWrapper.key2Lang(it.key);

                Log.i(TAG, "locale ikey: '" + key + "' = '" + l + "'");
                if (l.equals(key)) {
                    notFind = false;
                    break;
                }
            }
            // No interface-capable entry matched the device locale, so the first available key
            // becomes the default even if that entry is not flagged use_interface.
            if (notFind) {
                l = PropertyWrapper.key2Lang(langs[0].key);
            }
            Log.i(TAG, "def key: " + l  + " notFind: "+notFind);
            // The stored choice in "available_languages" wins over the derived default; the
            // default only applies when nothing is stored.
            String currentLang = PropertyWrapper.key2Lang(GlobalVar.GlobalVars().getPrefStr("available_languages", l));
            Log.i(TAG, "availableLanguage: " + currentLang);
            for (Language it : langs) {
                if (PropertyWrapper.key2Lang(PropertyWrapper.key2Lang(it.key)).equals(currentLang))
                    return it;
            }
            // A stored key that matches no entry falls back to the first available language rather
            // than null.
            return langs[0];
        }

        /**
         * Display name of the resolved interface language, or "" when no network or no available
         * list is loaded.
         */
        public static String availableLanguages() {
            String ret = "";
            if (network == null)
                return ret;
            Language lang = availableLanguage();
            if (lang == null)
                return ret;
            return lang.getName();
        }

        /**
         * Same resolution as availableLanguages but returns the language key; initLanguages stores
         * this value when system locale mode applies.
         */
        public static String availableLanguagesCode() {
            String ret = "";
            if (network == null)
                return ret;
            Language lang = availableLanguage();
            if (lang == null)
                return ret;
            return lang.key;
        }


        /**
         * track is the full preference key, such as "language_audio1" written by initLanguages. A
         * stored key found in the audio list is returned as it is, and any other value gives the
         * first audio key.
         */
        public static String availableAudio(String track) {
            String ret = "";

            if (network == null)
                return ret;
            Language[] langs = network.getAudioLanguages();
            if (langs == null || langs.length == 0)
                return ret;
            String currentLang = GlobalVar.GlobalVars().getPrefStr(track, langs[0].key);
            for (Language it : langs) {
                if (it.key.equals(currentLang)) {
                    return currentLang;
                }
            }
            return langs[0].key;
        }

        /**
         * Subtitle counterpart of availableAudio: the stored key when it is in the subtitle list,
         * else the first subtitle key, or "" with no network or no subtitles.
         */
        public static String availableSubTile(String track) {
            String ret = "";

            if (network == null)
                return ret;
            Language[] langs = network.getSubtitleLanguages();
            if (langs == null || langs.length == 0)
                return ret;
            String currentLang = GlobalVar.GlobalVars().getPrefStr(track, langs[0].key);
            for (Language it : langs) {
                if (it.key.equals(currentLang)) {
                    return currentLang;
                }
            }
            return langs[0].key;
        }

        /**
         * Gives an empty array only when the whole map is absent; a map without a "subtitle" key
         * gives null.
         */
        public Language[] getSubtitleLanguages() {
            if (languages != null)
                return languages.get("subtitle");
            else
                return new Language[0];

        }

        /**
         * Sorts the stored audio array in place by descending priority on each call, so other
         * readers of the map see that order too. Priorities 1, 5, 3 become 5, 3, 1, reversing the
         * ascending order left by initLanguages.
         */
        public Language[] getAudioLanguages() {
            if (languages != null) {
                Language[] lang = languages.get("audio");
                if (lang != null)
                    Arrays.sort(lang, (a, b) -> Integer.compare(b.priority, a.priority));
                return lang;
            } else
                return new Language[0];
        }


        /**
         * Runs from network() after each load when the use_language_interface resource is true. It
         * settles the interface language and fills missing per-track audio and subtitle
         * preferences. It then applies the locale and fires the "updating_locale" action.
         */
        protected void initLanguages() {
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_language_interface)) {
                String languageInterfaceSave = GlobalVar.GlobalVars().getPrefStr("available_languages");
                Log.i(TAG, "languageInterfaceSave: " + languageInterfaceSave);

                // sort languages by priority
                if (this.languages != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Ascending order, so priorities 3, 1, 2 become 1, 2, 3; Map.forEach needs API
                    // level 24, hence the SDK check, and older devices keep server order.
                    this.languages.forEach((key, languages) ->
                            Arrays.sort(languages, (a, b) -> a.priority - b.priority));
                }
                Language[] availableList = getAvailableLanguages();
                // The labelled do-while(false) lets each branch leave language selection with
                // break; running off its end stores the code resolved by availableLanguagesCode in
                // both preferences.
                interfaceSet:
                do {
                    if (availableList == null || availableList.length <= 0)
                        break;
                    // Outside system locale mode, a stored choice is reapplied as both the
                    // interface language and the locale, and nothing else in the block runs.
                    if (!WinTools.getContext().getResources().getBoolean(R.bool.use_system_locale)) {
                        String availableLanguages = GlobalVar.GlobalVars().getPrefStr("available_languages");
                        Log.i(TAG, "initLanguages: " + availableLanguages);
                        if (availableLanguages != null && !availableLanguages.isEmpty()) {
                            GlobalVar.GlobalVars().setPrefStr("language_interface", availableLanguages);
                            PropertyWrapper.setLocale(availableLanguages);
                            break;
                        } else {
                            // With no stored choice, the first interface-capable language is
                            // written to both preferences and applied, then the whole labelled
                            // block is left.
                            for (Language language : getAvailableLanguages()) {
                                if (language.use_interface) {
                                    GlobalVar.GlobalVars().setPrefStr("language_interface", PropertyWrapper.key2Lang(language.key));
                                    GlobalVar.GlobalVars().setPrefStr("available_languages", PropertyWrapper.key2Lang(language.key));
                                    Log.i(TAG, "initLanguages > language.key: " + PropertyWrapper.key2Lang(language.key));
                                    PropertyWrapper.setLocale(GlobalVar.GlobalVars().getPrefStr("language_interface"));
                                    break interfaceSet;
                                }
                            }
                        }
                    }
                    // Reached in system locale mode, or when no available entry is
                    // interface-capable. The code resolved by availableLanguage is written to both
                    // keys: the stored choice, else the device locale, else the first entry.
                    String availableLanguages = availableLanguagesCode();
                    Log.i(TAG, "languageInterfaceSave: " + availableLanguages);
                    GlobalVar.GlobalVars().setPrefStr("language_interface", availableLanguages);
                    GlobalVar.GlobalVars().setPrefStr("available_languages", availableLanguages);
                } while (false);

                if (getAudioLanguages() != null) {
                    int max = getAudioLanguages().length;
                }
                // Audio slots are numbered from 1 in priority order, and the nth language fills
                // language_audio{n} only when that slot is empty, so earlier choices survive.
                // Three audio languages fill language_audio1 to language_audio3.
                int num = 1;
                if (getAudioLanguages() != null)
                for (Language l : getAudioLanguages()) {
                    if (GlobalVar.GlobalVars().getPrefStr("language_audio" + num, "").isEmpty()) {
                        GlobalVar.GlobalVars().setPrefStr("language_audio" + num, l.key);
                    }
                    num++;
                }

                // Subtitle slots are seeded the same way, counting again from 1, and only when the
                // shared network has a non-empty subtitle list.
                if (network.getSubtitleLanguages() != null && network.getSubtitleLanguages().length > 0) {
                    num = 1;
                    for (Language l : getSubtitleLanguages()) {
                        if (GlobalVar.GlobalVars().getPrefStr("language_subtitle" + num, "").isEmpty()) {
                            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + num, l.key);
                        }
                        num++;
                    }
                }
                // Applies whatever "available_languages" now holds, so the locale reflects every
                // value written above.
                PropertyWrapper.setLocale(GlobalVar.GlobalVars().getPrefStr("available_languages"));
                // Broadcasts through GlobalVar with value 0 so listeners can react to the new
                // locale.
                GlobalVar.GlobalVars().action("updating_locale", 0);
            }
        }


        /**
         * Router and realm strings read from the descriptor's "wamp" block.
         */
        public static class WAMP  extends DataObject{
            @SerializedName("router")
            public String router;
            @SerializedName("realm")
            public String realm;
        }

        /**
         * Network-wide fallback block read when the provider gives no support contact; also
         * carries login text and a logo.
         */
        public static class Default {
            @SerializedName("support")
            public Support support;

            public static class Support {
                @SerializedName("phone")
                public String phone = "";
                @SerializedName("email")
                public String email = "";
                @SerializedName("url")
                public String url = "";
            }

            @SerializedName("login")
            public Login login;

            @SerializedName("logo")
            public String logo;
        }

        /**
         * Login-screen media; declared as a non-static inner class of Network, unlike the other
         * nested types.
         */
        public class LoginBackgrounds extends DataObject {
            @SerializedName("image")
            public ImageScale imageScale;

            @SerializedName("mobile_video")
            public String mobileVideo;

            @SerializedName("tv_video")
            public String tvVideo;

        }
    }

    /**
     * Operator data attached both to the network and to each user; the support helpers prefer the
     * user's copy once a user is loaded.
     */
    public static class Provider extends DataObject {
        /**
         * Provider of the loaded user, set by self() through setCurrent; isHavePurchases reads it.
         */
        protected static Provider current;

        @SerializedName("proxy")
        public String proxy;
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public Long id;
        @SerializedName("auto_auth")
        public String autoAuth;
        @SerializedName("phone_mask")
        public String phoneMask;
        @SerializedName("landing")
        public Landing landing;
        @SerializedName("free_channels_count")
        public int freeChannelsCount;
        @SerializedName("is_allow_additional_packets_without_base")
        public boolean isAllowAdditionalPacketsWithoutBase;
        @SerializedName("currency")
        public Currency currency;
        @SerializedName("is_have_purchases")
        public boolean isHavePurchases;

        /**
         * Provider landing-page data, including its own support contacts that the Network support
         * helpers read first.
         */
        public static class Landing extends DataObject {

            @SerializedName("support")
            public Support support;

            /**
             * Provider-specific contacts; the empty-string initializers apply when a key is absent
             * from the JSON.
             */
            public static class Support extends DataObject {
                @SerializedName("phone")
                public String phone = "";
                @SerializedName("email")
                public String email = "";
                @SerializedName("url")
                public String url = "";

            }

            @SerializedName("login")
            public Login login;

            @SerializedName("url")
            public String url;

            @SerializedName("shortname")
            public String shortname;

            @SerializedName("logo")
            public String logo;

            /**
             * Kept as a string here, unlike the int field of the same JSON name on Provider.
             */
            @SerializedName("free_channels_count")
            public String freeChannelsCount;
        }


        /**
         * Stores the provider and writes its id to the "provider.id" preference only when it
         * differs from the stored one. A null argument clears current and leaves the preference
         * alone.
         */
        public static void setCurrent(Provider current) {
            Provider.current = current;
            if (Provider.current != null) {
                // The boxed id is compared with the stored long as a number, so an unchanged id
                // causes no write.
                if (GlobalVar.GlobalVars().getPrefLong("provider.id", 0L) != Provider.current.id)
                    GlobalVar.GlobalVars().setPrefLong("provider.id", Provider.current.id);
            }
        }

        public static Provider getCurrent() {
            return current;
        }

        /**
         * False until setCurrent has stored a provider; afterwards it mirrors that provider's
         * is_have_purchases flag.
         */
        public static boolean isHavePurchases() {
            if (current != null)
                return current.isHavePurchases;
            return false;
        }
    }

    /**
     * Title and description text shown on the login screen, read from provider landing or network
     * default data.
     */
    public static class Login {
        @SerializedName("description")
        public String description;
        @SerializedName("title")
        public String title;
    }

    /**
     * Amount due and the time left before it is due, as built by debt() and emptyDebt(). The time
     * is in milliseconds until the nearest expiry, or 0 when no expiry applies.
     */
    public static class Debt extends DataObject {
        /**
         * Mapped from "skipAd"; neither constructor sets it, so it stays false unless the object
         * is parsed from JSON carrying true.
         */
        @SerializedName("skipAd")
        public boolean skip = false;
        @SerializedName("sum")
        public float sum;
        @SerializedName("time")
        public long time;
        @SerializedName("packet")
        public Packet packet;

        /**
         * Form used by debt(): time is the shortest remaining period it found and sum the total it
         * added up.
         */
        public Debt(long time, float sum) {
            this.sum = sum;
            this.time = time;
        }

        /**
         * Form used by emptyDebt(): no expiry is involved, so time is 0 and the packet is kept for
         * display.
         */
        public Debt(Packet packet, float sum) {
            this.sum = sum;
            this.time = 0;
            this.packet = packet;
        }
    }

    /**
     * Currency formatting data as delivered by the server under upper-case keys.
     */
    public static class Currency extends DataObject {
        @SerializedName("FORMAT")
        public String format;
        @SerializedName("ISO_CODE")
        public String isoCode;
        @SerializedName("ASCII_NAME")
        public String asciiNAME;
        @SerializedName("UTF_NAME")
        public String utfNAME;
    }

    /**
     * Balance source; userBalance and userBalanceValue take the first source with a positive
     * amount before looking at accounts.
     */
    public static class Sources extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("amount")
        public float amount;
    }

    /**
     * Server reply to a request to send the parental code by SMS, passed on as it is to the
     * SMSResult.load callback.
     */
    public static class SMSResult extends DataObject {
        @SerializedName("message")
        public String message;
        @SerializedName("result")
        public String result;
        @SerializedName("title")
        public String title;
        @SerializedName("type")
        public String type;

        public interface load extends ResponseObject.LoaderResult {
            void onLoad(SMSResult result);
        }
    }

    /**
     * Billing account of the user. Its id goes into each payforms URL below, and
     * is_payment_allowed decides which account getAccount returns and whether allowPayment is
     * true.
     */
    public static class Account extends DataObject {

        @SerializedName("id")
        public String id;

        /**
         * Package-private balance, read directly by userBalance and userBalanceValue.
         */
        @SerializedName("amount")
        float amount;

        @SerializedName("is_payment_allowed")
        boolean is_payment_allowed;

        public String getStrId() {
            return id;
        }

        /**
         * Posts one AddPacket per packet, each with renew true, to the rebill endpoint and passes
         * the parsed PayInfo on. Packets with ids 7 and 9 give a two-entry body with packet_id 7
         * and 9.
         */
        public void rebill(Packet[] packets, PayInfo.load loadPayInfo) {
            AddPacket[] addPackets = new AddPacket[packets.length];
            for (int i = 0; i < packets.length; i++)
                addPackets[i] = new AddPacket(packets[i].getId());

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "rebill"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    PayInfo payInfo = new Gson().fromJson(data, PayInfo.class);
                    if (loadPayInfo != null)
                        loadPayInfo.onLoad(payInfo);

                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayInfo != null)
                        loadPayInfo.onError(code, message);
                }
            }, addPackets);
        }

        /**
         * Serves the static payForms from memory when a previous loadPayForm has filled it.
         * Because the field is static, the cache is shared by every account.
         */
        public void loadPayFormCatch(loadAll loadPayForm) {
            if (payForms != null) {
                loadPayForm.onLoad(payForms);
            } else {
                loadPayForm(loadPayForm);
            }
        }

        /**
         * Requests the account's pay forms, sending the pay_froms string resource as the "version"
         * query parameter.
         */
        public void loadPayForm(loadAll loadPayForm) {
            Map<String, String> map = new HashMap<>();
            map.put("version", WinTools.getString(R.string.pay_froms));
            DataSource.call(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Log.i(TAG, "tag" + data);
                    try {
                        // The parsed array replaces the static cache, then the forms are numbered
                        // from 1 in response order, so three forms get index 1, 2 and 3.
                        payForms = new Gson().fromJson(data, PayForms[].class);
                        int index = 1;
                        for (PayForms form : payForms)
                            form.index = index++;
                        if (loadPayForm != null)
                            loadPayForm.onLoad(payForms);
                    } catch (Exception ignored) {
                        // Any failure while parsing or numbering is reported as code -1 with no
                        // message.
                        if (loadPayForm != null)
                            loadPayForm.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayForm != null)
                        loadPayForm.onError(code, message);
                }
            }, map);
        }


        /**
         * Builds the request from the amount plus every param of the first nested payform, then
         * posts to short_url to obtain a payment link. The param named "paysystems" is renamed to
         * "paysystem_shortname".
         */
        public void loadPayInfo(PayForms payforms, float amount, boolean phone, PayInfo.load loadPayInfo) {

            HashMap<String, String> map = new HashMap<>();
            // String.valueOf on a float gives a decimal form, so an amount of 100 is sent as
            // "100.0".
            map.put("amount", String.valueOf(amount));
            // Only payforms.payforms[0] is read, so it must exist. A param named amount is put
            // after the value above and would replace it. Params {paysystems: X, foo: 1} give
            // amount, paysystem_shortname X and foo 1.
            for (Map.Entry<String, String> entry : payforms.payforms[0].params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals("paysystems")) {
                    key = "paysystem_shortname";
                }
                map.put(key, value);
            }
            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "short_url"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    PayInfo payInfo;
                    try {
                        payInfo = new Gson().fromJson(data, PayInfo.class);
                        Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
                        // Callers receive full_url in the url field, so the short link from the
                        // server is replaced by the full one.
                        payInfo.url = payInfo.full_url;
                        if (loadPayInfo != null)
                            loadPayInfo.onLoad(payInfo);
                    } catch (Exception e) {
                        if (loadPayInfo != null)
                            loadPayInfo.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayInfo != null)
                        loadPayInfo.onError(code, message);
                }
            }, map);
        }

        /**
         * Same parameter building as loadPayInfo, posted to qrcode_make_transaction; here url is
         * passed on unchanged, and the returned transaction_id feeds the loadPayQR(String)
         * overload.
         */
        public void loadPayQR(PayForms payforms, float amount, PayInfo.load loadQR) {
            HashMap<String, String> map = new HashMap<>();
            map.put("amount", String.valueOf(amount));
            String key;
            for (Map.Entry<String, String> entry : payforms.payforms[0].params.entrySet()) {
                key = entry.getKey();
                String value = entry.getValue();
                Log.i(TAG, key + "=" + value);
                if (key.equals("paysystems")) {
                    key = "paysystem_shortname";
                }
                map.put(key, value);
            }
            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "qrcode_make_transaction"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    PayInfo payInfo;
                    try {
                        Gson gson = new Gson();
                        Log.i(TAG, "payInfo:" + data);
                        payInfo = gson.fromJson(data, PayInfo.class);
                        Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
                        if (loadQR != null)
                            loadQR.onLoad(payInfo);
                    } catch (Exception e) {
                        if (loadQR != null)
                            loadQR.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadQR != null)
                        loadQR.onError(code, message);
                }
            }, map);
        }

        /**
         * Builds, without a request, the qrcode_image URL for one transaction through
         * DataSource.url; the caller loads the image from it.
         */
        public String loadPayQR(String transaction_id) {
            HashMap<String, String> map = new HashMap<>();
            map.put("transaction_id", transaction_id);
            return DataSource.url(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "qrcode_image"}, map);
        }

        /**
         * Phone payment: phone and amount go in first, so a form param named phone or amount would
         * replace them; the reply is passed on with url unchanged.
         */
        public void loadPayInfoPhone(PayForms payforms, String phone, float amount, PayInfo.load loadPayInfo) {

            HashMap<String, String> map = new HashMap<>();
            map.put("amount", String.valueOf(amount));
            map.put("phone", phone);
            for (Map.Entry<String, String> entry : payforms.payforms[0].params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals("paysystems")) {
                    key = "paysystem_shortname";
                }
                map.put(key, value);
            }

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "phone"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(data, PayInfo.class);
                        if (loadPayInfo != null)
                            loadPayInfo.onLoad(payInfo);
                    } catch (Exception e) {
                        if (loadPayInfo != null)
                            loadPayInfo.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayInfo != null)
                        loadPayInfo.onError(code, message);
                }
            }, map);
        }

        /**
         * Pays with a saved card identified by card_id; the pay system short name is fixed in code
         * rather than taken from a pay form.
         */
        public void loadPayInfoLink(String card_id, float amount, PayInfo.load loadPayInfo) {

            HashMap<String, String> map = new HashMap<>();
            map.put("amount", String.valueOf(amount));
            map.put("card_id", card_id);
            map.put("paysystem_shortname", "payonlinetv");

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "linkedcard"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(data, PayInfo.class);
                        if (loadPayInfo != null)
                            loadPayInfo.onLoad(payInfo);
                    } catch (Exception e) {
                        if (loadPayInfo != null)
                            loadPayInfo.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayInfo != null)
                        loadPayInfo.onError(code, message);
                }
            }, map);
        }

        /**
         * Asks the server for invoice parameters of the given pay system and amount; the parsed
         * PayInfo carries them back.
         */
        public void invoiceParams(String paysystem_shortname, float amount, PayInfo.load loadPayInfo) {

            HashMap<String, String> map = new HashMap<>();
            map.put("amount", String.valueOf(amount));
            map.put("paysystem_shortname", paysystem_shortname);

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "get_invoice_params"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(data, PayInfo.class);
                        if (loadPayInfo != null)
                            loadPayInfo.onLoad(payInfo);
                    } catch (Exception e) {
                        if (loadPayInfo != null)
                            loadPayInfo.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loadPayInfo != null)
                        loadPayInfo.onError(code, message);
                }
            }, map);
        }


        /**
         * Result shared by the payment-form calls; which fields are filled depends on the endpoint
         * that produced it.
         */
        public static class PayInfo extends DataObject {
            @SerializedName("account")
            public Account account;

            @SerializedName("transaction")
            public Transaction transaction;

            @SerializedName("url")
            public String url;

            @SerializedName("full_url")
            public String full_url;

            @SerializedName("invoice_id")
            public long invoice_id;

            @SerializedName("transaction_id")
            public String transaction_id;

            /**
             * Confirms an SMS-verified payment. The code is sent as token, and the transaction id,
             * source name and account id are read from this.transaction. transaction, its source
             * and its account must therefore be present, as in a PayInfo returned by
             * loadPayInfoPhone.
             */
            public void confirm(String code, load loadPayInfo) {
                HashMap<String, String> map = new HashMap<>();
                map.put("token", code);
                map.put("transaction_id", this.transaction.getStringId());
                map.put("paysystem_shortname", this.transaction.source.name);
                DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(this.transaction.account.id), "payforms", "confirm_by_sms"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            PayInfo payInfo = new Gson().fromJson(data, PayInfo.class);
                            Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
                            // As in loadPayInfo, url is replaced by full_url before the callback
                            // sees it.
                            payInfo.url = payInfo.full_url;
                            if (loadPayInfo != null)
                                loadPayInfo.onLoad(payInfo);
                        } catch (Exception e) {
                            if (loadPayInfo != null)
                                loadPayInfo.onError(-1, null);
                        }

                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loadPayInfo != null)
                            loadPayInfo.onError(code, message);
                    }
                }, map);
            }

            public interface load extends ResponseObject.LoaderResult {
                void onLoad(PayInfo payInfo);
            }
        }

        /**
         * Payment transaction record; the id used to reload it comes from DataLongObject.
         */
        public static class Transaction extends DataLongObject {
            @SerializedName("status")
            public String status;

            @SerializedName("status_description")
            public String statusDescription;

            @SerializedName("amount")
            public float amount;

            @SerializedName("source_tid")
            public String source_tid;

            @SerializedName("account")
            public Account account;

            @SerializedName("source")
            public Source source;


            /**
             * Reloads this transaction from users/self/transactions using id_2; the empty map adds
             * no query parameters.
             */
            public void info(loadOne loadOnePackets) {
                HashMap<String, String> map = new HashMap<>();
                DataSource.call(new String[]{"users", "self", "transactions", String.valueOf(id_2)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Transaction transaction = new Gson().fromJson(data, Transaction.class);
                            if (loadOnePackets != null)
                                loadOnePackets.onLoad(transaction);
                        } catch (Exception e) {
                            if (loadOnePackets != null)
                                loadOnePackets.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loadOnePackets != null)
                            loadOnePackets.onError(code, message);
                    }
                }, map);
            }


            /**
             * Loads a transaction by an id held as a string, such as one received from a payment
             * page, without needing an existing Transaction object.
             */
            public static void info(String res, loadOne loadOnePackets) {
                HashMap<String, String> map = new HashMap<>();
                DataSource.call(new String[]{"users", "self", "transactions", res}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {

                            Transaction transaction = new Gson().fromJson(data, Transaction.class);
                            if (loadOnePackets != null)
                                loadOnePackets.onLoad(transaction);
                        } catch (Exception e) {
                            if (loadOnePackets != null)
                                loadOnePackets.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loadOnePackets != null)
                            loadOnePackets.onError(code, message);
                    }
                }, map);
            }

            public interface loadOne extends ResponseObject.LoaderResult {
                void onLoad(Transaction transaction);
            }
        }

        /**
         * Payment source of a transaction; confirm sends its name as paysystem_shortname.
         */
        public static class Source extends DataObject {
            @SerializedName("id")
            public int id;

            @SerializedName("name")
            public String name;

        }

        /**
         * Callback for loadPayForm and loadPayFormCatch, receiving the numbered pay forms.
         */
        public interface loadAll extends ResponseObject.LoaderResult {
            void onLoad(PayForms[] payForms);
        }
    }

    public interface UserLoad extends ResponseObject.LoaderResult {
        void onLoad(Users value);
    }

    public interface NetworkLoad extends ResponseObject.LoaderResult {
        void onLoad(Network value);
    }

    /**
     * Request body entry for subscribe, subscribes and rebill; the only constructor sets renew to
     * true, so each entry asks for renewal.
     */
    static class AddPacket extends DataObject {

        @SerializedName("packet_id")
        final long packet_id;

        @SerializedName("renew")
        final boolean renew;

        AddPacket(long packet_id) {
            this.packet_id = packet_id;
            renew = true;
        }
    }

    @SerializedName("first_name")
    public String first_name;

    @SerializedName("last_name")
    public String last_name;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    @SerializedName("parental_dialogue")
    public ParentalDialogue parentalDialog;

    /**
     * True only when a parental dialogue exists and its type is exactly "parental_dialogue";
     * comparing from the constant side also handles a null type.
     */
    public boolean haveParentDialog() {
        return !(parentalDialog == null || !"parental_dialogue".equals(parentalDialog.type));
    }

    @SerializedName("id")
    public long id;

    @SerializedName("username")
    public String username;

    @SerializedName("parental_status")
    public String parentalStatus;

    @SerializedName("parental_code")
    public String parental_code;

    @SerializedName("provider_uid")
    public String provider_uid;

    @SerializedName("provider")
    public Provider provider;

    @SerializedName("is_guest")
    public boolean is_guest;

    @SerializedName("is_testuser")
    public boolean isTestUser;

    @SerializedName("accounts")
    public Account[] accounts;

    @SerializedName("sources")
    public Sources[] sources;

    /**
     * UTC offset in seconds, the unit timeZone() sends.
     */
    @SerializedName("timezone_utcoffset")
    public int timezone_utcoffset;

    @SerializedName("timezone")
    public String timezone;

    public static boolean payAvailable = true;


    /**
     * Builds the account label. Non-guest login accounts show the username with the app prefix
     * removed, masked with app_auth_mask. Others show the masked phone, re-masked with the
     * provider's mask when user_provider_code is set. Guests and empty results fall back to "#"
     * and the id.
     */
    public String accountName() {
        String mask = WinTools.getContext().getString(R.string.phone_mask_text);
        // A null phone becomes "" on the shared user so the isEmpty and masking calls below have a
        // string to work on.
        if (Users.user.phone == null)
            Users.user.phone = "";
        String ret = Users.user.phone.isEmpty() ? "" : GlobalVar.maskedText(mask, Users.user.phone, '0');
        if (WinTools.getContext().getResources().getBoolean(R.bool.user_provider_code))
            if (Users.user != null && Users.user.provider != null && Users.user.provider.phoneMask != null) {
                // Each digit in the provider mask becomes '*', and '*' is then the placeholder
                // passed to maskedText, so a mask "99-999" becomes "**-***". The user's provider
                // mask is tried before the network's.
                ret = GlobalVar.maskedText(Users.user.provider.phoneMask.replaceAll("\\d", "*"), this.phone, '*');
            } else if (network.provider != null && network.provider.phoneMask != null)
                ret = GlobalVar.maskedText(network.provider.phoneMask.replaceAll("\\d", "*"), this.phone, '*');

        if (Auth.getAuthType() == Auth.AuthType.login && !is_guest) {
            String pref = WinTools.getContext().getString(R.string.app_pref);
            Log.i(TAG, "pref:" + pref);
            Log.i(TAG, "username:" + Users.user.username);
            if (network.provider != null) {
                // The {prv} placeholder of app_pref becomes the network provider id, or is removed
                // when there is none. For example, a template "a{prv}_" with provider 12 gives
                // "a12_", which is cut from a username "a12_5001" to leave "5001".
                pref = pref.replace("{prv}", String.valueOf(network.provider.id));
                Log.i(TAG, "pref :" + network.provider.id);
            } else {
                Log.i(TAG, "pref :null");
                pref = pref.replace("{prv}", "");
            }

            ret = GlobalVar.maskedText(WinTools.getContext().getString(R.string.app_auth_mask), Users.user.username.replace(pref, ""), '0');
            // Also strips the prefix with {prv} removed, covering usernames that were stored
            // without the provider id.
            ret = ret.replace(WinTools.getContext().getString(R.string.app_pref).replace("{prv}", ""), "");
        } else if (ret.isEmpty() || is_guest) {
            // Guests, and anyone whose label is still empty, get "#" followed by the numeric id,
            // such as "#4051".
            ret = "#" + (Users.user != null ? Users.user.id : "");
        }
        return ret;
    }

    /**
     * Length of the static card list, which starts as an empty array, so 0 before any card load.
     */
    public static int cardCount() {
        return cards.length;
    }


    /**
     * Formats the first positive amount among sources, then among accounts, through
     * Constants.amount. Sources [0, 15.5] give 15.5, and all-zero or negative balances give the
     * formatted 0.
     */
    public String userBalance() {
        if (sources != null)
            for (Sources s : sources) {
                if (s.amount > 0)
                    return Constants.amount(s.amount);
            }
        if (accounts == null)
            return Constants.amount(0);
        for (Account s : accounts) {
            if (s.amount > 0)
                return Constants.amount(s.amount);
        }
        return Constants.amount(0);
    }

    /**
     * Numeric form of userBalance with the same search order; debt() uses it as a credit, and 0
     * means no positive balance was found.
     */
    public float userBalanceValue() {
        if (sources != null)
            for (Sources s : sources) {
                if (s.amount > 0)
                    return s.amount;
            }
        if (accounts != null)
            for (Account s : accounts) {
                if (s.amount > 0)
                    return s.amount;
            }
        return 0;
    }

    /**
     * Patches the user's time zone with the raw offset in seconds and the zone id; UTC+3 gives
     * 10800. getRawOffset leaves out daylight saving time.
     */
    public void timeZone(TimeZone timeZone, UserLoad loader) {
        HashMap map = new HashMap<>();
        map.put("timezone_utcoffset", String.valueOf(timeZone.getRawOffset() / 1000));
        map.put("timezone", timeZone.getID());

        DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // Only the two time zone fields are copied into the static user, so the rest of
                // the shared object keeps its current values; the callback gets that static user.
                Users used = new Gson().fromJson(data, Users.class);
                user.timezone_utcoffset = used.timezone_utcoffset;
                user.timezone = used.timezone;
                if (loader != null)
                    loader.onLoad(user);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Sends the same code under both parental_code and pincode, and replaces the whole static user
     * with the record in the response.
     */
    public void parentalCode(String code, UserLoad loader) {
        HashMap map = new HashMap<>();
        map.put("parental_code", code);
        map.put("pincode", code);
        DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Users.user = new Gson().fromJson(data, Users.class);
                if (loader != null)
                    loader.onLoad(user);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Settings label taken from the static user. Login accounts get the settings_contract string,
     * ": " and the username without the app prefix. Others get settings_account and the phone
     * masked with phone_mask, or with the provider mask when use_provider_mask is set.
     */
    public String userName() {
        String mask = GlobalVar.maskedText(WinTools.getString(R.string.phone_mask), user.phone, '0');
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) && network.provider != null && network.provider.phoneMask != null) {
            mask = GlobalVar.maskedText(network.provider.phoneMask, user.phone, '*');
        }
        if (Auth.getAuthType() == Auth.AuthType.login) {
            String pref = WinTools.CurrentActivity().getString(R.string.app_pref);
            if (network.provider != null) {
                pref = pref.replace("{prv}", String.valueOf(network.provider.id));
            } else {
                pref = pref.replace("{prv}", "");
            }
            String tm = user.username.replace(pref, "");
            mask = tm.replace(WinTools.CurrentActivity().getString(R.string.app_pref).replace("{prv}", ""), "");
            mask = WinTools.getString(R.string.settings_contract) + ": " + mask;
        } else {
            mask = WinTools.getString(R.string.settings_account) + ": " + mask;
        }
        return mask;
    }


    /**
     * Saved payment cards, replaced by Card.load and Card.loadCache; debt() reads its length
     * through cardCount.
     */
    public static Card[] cards = {};
    /**
     * Current user, assigned by self(), selfCached(), create() and parentalCode(); null until one
     * of them succeeds.
     */
    public static Users user;
    /**
     * Network descriptor assigned by network(); networkReal passes its result to the caller
     * without storing it here.
     */
    public static Network network;
    /**
     * Pay forms cached by Account.loadPayForm and served by loadPayFormCatch.
     */
    public static PayForms[] payForms;
    /**
     * Runtime switch that isAllowGuest requires, along with the server flag, outside test-guest
     * builds.
     */
    public static boolean globalAllowGuest = true;

    public static void setGlobalAllowGuest(boolean allow) {
        globalAllowGuest = allow;
    }

    /**
     * Builds with allow_test_guest set allow guests unconditionally. Otherwise the runtime flag
     * and the server's is_guest_allowed must both be true, and the is_guest_allowed resource then
     * decides.
     */
    public static boolean isAllowGuest() {
        if (WinTools.getContext().getResources().getBoolean(R.bool.allow_test_guest)) {
            return true;
        } else if (globalAllowGuest && network != null && network.is_guest_allowed) {
            return WinTools.getContext().getResources().getBoolean(R.bool.is_guest_allowed);
        } else
            return false;
    }

    /**
     * Fetches the network descriptor without provider overrides and hands the parsed object
     * straight to the callback. It computes no clock offset, runs no language setup and does not
     * store the object.
     */
    public static void networkReal(NetworkLoad LoaderOne) {
        DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Network _network = new Gson().fromJson(data, Network.class);
                    LoaderOne.onLoad(_network);
                } catch (JsonSyntaxException | NoSuchFieldError | IllegalStateException e) {
                    LoaderOne.onError(-1, null);
                } catch (RuntimeException e) {
                    LoaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int error, Message message) {
                LoaderOne.onError(error, message);
            }
        }, null);
    }

    /**
     * Loads the network descriptor and stores it in the static field. It computes diffServerTime,
     * seeds provider.id and runs initLanguages, all before the callback runs. Fixed provider and
     * remote values from FixProviderWrapper are sent as query parameters only when non-empty.
     */
    public static void network(NetworkLoad LoaderOne) {
        HashMap<String, String> map = new HashMap<>();
        if (!FixProviderWrapper.getFixProvider().isEmpty()) {
            map.put("provider", FixProviderWrapper.getFixProvider());
        }
        if (!FixProviderWrapper.getFixRemote().isEmpty()) {
            map.put("remote", FixProviderWrapper.getFixRemote());
        }
        // Local time when the request starts, used to take the request's duration out of the clock
        // offset.
        final long startLoad = System.currentTimeMillis();
        DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // serverTime holds the local clock at the moment the response arrived.
                    long serverTime = System.currentTimeMillis();
                    Log.i(TAG, "diffServerTime: " + serverTime);
                    network = new Gson().fromJson(data, Network.class);
                    // Offset = start - arrival + server time - now. Take a start of 1,000,000 ms,
                    // an arrival at 1,000,400 and a server timestamp of 1005 s. That gives
                    // 1,000,000 - 1,000,400 + 1,005,000 - 1,000,400 = 4,200 ms: the 4,600 ms lead
                    // less the 400 ms request time.
                    network.diffServerTime = (startLoad - serverTime + (network.timestamp * 1000) - System.currentTimeMillis());
                    Log.i(TAG, "diffServerTime: " + network.diffServerTime + " timestamp:" + (network.timestamp * 1000) + " local:" + System.currentTimeMillis());
                    // provider.id is seeded from the network only while no provider has been
                    // stored; Provider.setCurrent later overwrites it with the user's provider.
                    if (network.provider != null)
                        if (GlobalVar.GlobalVars().getPrefLong("provider.id", 0L) == 0) {
                            GlobalVar.GlobalVars().setPrefLong("provider.id", network.provider.id);
                        }

                    // Set before initLanguages so the timestamp marks when parsing ended.
                    network.loadTime = System.currentTimeMillis();
                    // Must follow the assignment of the static network, because initLanguages
                    // reads Users.network for the subtitle list and the static language helpers.
                    network.initLanguages();
                    LoaderOne.onLoad(network);
                } catch (JsonSyntaxException | NoSuchFieldError | NoSuchMethodError | GenericSignatureFormatError | OutOfMemoryError e) {
                    // Parse, linkage and memory errors during parsing or language setup all end as
                    // code -1 with no message, after being logged.
                    Log.i(TAG, "JsonSyntaxException", e);
                    LoaderOne.onError(-1, null);
                } catch (RuntimeException e) {
                    Log.i(TAG, "RuntimeException", e);
                    LoaderOne.onError(-1, null);
                }
            }

            @Override
            public void onError(int error, Message message) {
                LoaderOne.onError(error, message);
            }
        }, map);
    }

    /**
     * Requests that the parental code be sent by SMS. The parsed reply, or a message built from
     * the parse error, goes to the loader.
     */
    public static void parentalCode(SMSResult.load loader) {
        HashMap map = new HashMap<>();
        map.put("method", "sms");
        DataSource.post(new String[]{"users", "self", "parental_code", "send"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    SMSResult smsResult = new Gson().fromJson(data, SMSResult.class);
                    if (loader != null)
                        loader.onLoad(smsResult);
                } catch (JsonSyntaxException | VerifyError s) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(s.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (loader != null)
                    loader.onError(error, message);
            }
        }, map);
    }

    /**
     * Reads the widget copy of users/self through callCache, passing 5 * 60 * 1000 = 300000 ms,
     * the same figure Card.loadCache passes. It stores the result as the static user, then loads
     * the cached cards.
     */
    public static void selfCached(UserLoad LoaderOne) {
        DataSource.callCache(new String[]{"widget", "users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The user is stored and reported before the cards are requested, so a card
                    // failure reaches the same loader's onError after its onLoad has run.
                    Users.user = new Gson().fromJson(data, Users.class);
                    if (LoaderOne != null)
                        LoaderOne.onLoad(Users.user);

                    // The card result only updates the static cards array; success is just logged.
                    Card.loadCache(new Card.CardLoad() {
                        @Override
                        public void onLoad(Card[] value) {
                            Log.i(TAG, "load cards:" + value.length);
                        }

                        @Override
                        public void onError(int error, Message message) {
                            if (LoaderOne != null)
                                LoaderOne.onError(-1, message);
                        }
                    });
                } catch (JsonSyntaxException | StackOverflowError | IncompatibleClassChangeError | NoClassDefFoundError | UnsupportedOperationException e) {
                    // Parse and class-linkage failures are passed on with the exception text as
                    // the message.
                    if (LoaderOne != null)
                        LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    if (LoaderOne != null)
                        LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
                // Runs after any outcome, so when parsing failed the Crashlytics key is set from a
                // user kept from an earlier load.
                if (user != null)
                    FirebaseCrashlytics.getInstance().setCustomKey("user_id", Users.user.id);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoaderOne != null)
                    LoaderOne.onError(error, message);
            }
        }, null, false, 5 * 60 * 1000);
    }

    /**
     * Clears Info's list, then loads users/self and stores it as the static user. When the user is
     * non-null it sets Provider.current from the user's provider.
     */
    public static void self(UserLoad LoaderOne) {
        Info.clearList();
        DataSource.call(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    user = new Gson().fromJson(data, Users.class);
                    if (user != null) {
                        Provider.setCurrent(user.provider);

                        // Only on builds with screen_secure, the current activity gets
                        // WinTools.setSecure with the negated isTestUser flag.
                        if (WinTools.getContext().getResources().getBoolean(R.bool.screen_secure)) {
                            WinTools.setSecure(!user.isTestUser, WinTools.CurrentActivity());
                        }
                    }
                    if (LoaderOne!=null)
                        LoaderOne.onLoad(user);
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    if (LoaderOne!=null)
                        LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
                // FirebaseWrapper.initUser runs after the callback; its null-pointer and
                // missing-class errors are only logged.
                if (user != null)
                    try {
                        FirebaseWrapper.initUser();
                    } catch (NullPointerException | NoClassDefFoundError e) {
                        Log.i(TAG, "NullPointerException", e);
                    }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoaderOne!=null)
                    LoaderOne.onError(error, message);
            }
        }, null);
    }

    /**
     * Status string in priority order: "fail_over" during failover, "not_login" without a user,
     * "not_loading" while Billing holds neither subscriptions nor purchases, else the user's own
     * state.
     */
    public static String getCurrentUserStatus() {
        if (FailOver.isFailOver) {
            return "fail_over";
        }
        if (user == null) {
            return "not_login";
        }
        if (Billing.getInstance().getSubscriptions() == null && Billing.getInstance().getPurchases() == null) {
            return "not_loading";
        }
        return user.getUserState();
    }

    /**
     * Parses the memoized JSON id list into ints; malformed JSON gives an empty array.
     */
    public static int[] getCurrentUserSubscriptionsArray() {
        try {
            Gson g = new Gson();
            String s = getCurrentUserSubscriptions();
            int[] u = g.fromJson(s, int[].class);
            return u;
        } catch (JsonSyntaxException e) {
            Log.i(TAG, "JsonSyntaxException", e);
            return new int[]{};
        }
    }

    /**
     * Memoized JSON id list, computed by getCurrentUserSubscriptions and reused for as long as it
     * is non-null.
     */
    public static String subscriptions = null;

    /**
     * The first call computes and caches the list and saves it under "user.subscription" when a
     * user exists. A "[]" computed before billing data arrives is cached like any other value.
     */
    public static String getCurrentUserSubscriptions() {
        if (subscriptions == null) {
            subscriptions = getCurrentUserSubscriptionsInternal();
            Log.i(TAG, ">subscriptions: " + subscriptions);
            if (Users.user != null)
                GlobalVar.GlobalVars().setPrefStr("user.subscription", subscriptions);
        }
        return subscriptions;
    }

    /**
     * Joins subscribed packet ids and paid purchase ids into a JSON array, keeping duplicates.
     * Subscriptions to packets 3 and 8 plus paid purchase 21 give "[3,8,21]".
     */
    public static String getCurrentUserSubscriptionsInternal() {
        // Without a user, or before Billing holds subscriptions or purchases, the list is the
        // empty JSON array.
        if (Users.user == null)
            return "[]";
        if (Billing.getInstance().getSubscriptions() == null && Billing.getInstance().getPurchases() == null)
            return "[]";
        ArrayList<Long> list = new ArrayList<>();
        final Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        if (subscriptions != null)
            for (Subscription item : subscriptions) {
                list.add(item.packet.getId());
            }

        final Purchase[] purchases = Billing.getInstance().getPurchases();
        if (purchases != null) {
            for (Purchase item : purchases)
                if (item.isPayed())
                    list.add(item.getId());
        }
        Gson g = new Gson();
        return g.toJson(list);
    }


    /**
     * Provider id of the user when loaded, else of the network, else 0.
     */
    public static long getCurrentProvider() {
        if (Users.user != null && Users.user.provider != null)
            return Users.user.provider.id;
        else if (Users.network != null && Users.network.provider != null)
            return Users.network.provider.id;
        return 0;
    }

    /**
     * Guests report "guest"; other users get the state computed by Billing.
     */
    public String getUserState() {
        if (is_guest) {
            return "guest";
        } else
            return Billing.getInstance().userState();
    }

    /**
     * True only for a loaded user with a non-empty parental_code.
     */
    public static boolean HasParentCode() {
        return user != null && (user.parental_code != null && !user.parental_code.isEmpty());
    }

    /**
     * True only when the loaded user's parental status is exactly "notset"; no user gives false.
     */
    public static boolean NotSet() {
        if (user == null)
            return false;
        return "notset".equals(user.parentalStatus);
    }

    /**
     * True only when the parental status is exactly "set"; no user gives false.
     */
    public static boolean set() {
        if (user == null)
            return false;
        Log.i(TAG, "parentalStatus: " + user.parentalStatus);
        return "set".equals(user.parentalStatus);
    }

    /**
     * True when any account of the loaded user allows payment; no user or no accounts gives false.
     */
    public static boolean allowPayment() {
        if (Users.user == null || Users.user.accounts == null)
            return false;
        for (Account account : Users.user.accounts)
            if (account.is_payment_allowed)
                return true;
        return false;
    }

    /**
     * First account that allows payment, or null; the payment flows call their Account methods on
     * it.
     */
    public Account getAccount() {
        if (accounts == null)
            return null;
        for (Account account : accounts)
            if (account.is_payment_allowed)
                return account;
        return null;
    }

    /**
     * Registers a user with the same value as phone and username and stores the reply as the
     * static user before the callback.
     */
    public static void create(String username, UserLoad LoaderOne) {
        HashMap map = new HashMap<String, String>();
        map.put("phone", username);
        map.put("username", username);
        map.put("app_version", WinTools.getString(R.string.create_user_version));
        DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Users.user = new Gson().fromJson(data, Users.class);
                LoaderOne.onLoad(Users.user);
            }

            @Override
            public void onError(int error, Message message) {
                LoaderOne.onError(error, message);
            }
        }, map);
    }

    /**
     * Patches the phone with compatibility_mode true. The callback receives the static user as it
     * was, and this method does not write the new phone into it.
     */
    public void updatePhone(String phone, UserLoad LoaderOne) {
        HashMap map = new HashMap<String, String>();
        map.put("phone", phone);
        map.put("compatibility_mode", true);
        map.put("app_version", WinTools.getString(R.string.create_user_version));
        DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    LoaderOne.onLoad(Users.user);
                } catch (JsonSyntaxException e) {
                    if (LoaderOne != null)
                        LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                LoaderOne.onError(error, message);
            }
        }, map);
    }

    /**
     * Guest registration: login as username, device as password and is_guest true; the reply
     * becomes the static user.
     */
    public static void create(String login, String device, UserLoad LoaderOne) {
        HashMap map = new HashMap<String, String>();
        map.put("username", login);
        map.put("password", device);
        map.put("is_guest", true);
        map.put("app_version", WinTools.getString(R.string.create_user_version));
        DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Users.user = new Gson().fromJson(data, Users.class);
                    LoaderOne.onLoad(Users.user);
                } catch (JsonSyntaxException e) {
                    if (LoaderOne != null)
                        LoaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                LoaderOne.onError(error, message);
            }
        }, map);
    }

    /**
     * Fetches the user's channel list and passes the parsed array on; parse errors carry the
     * exception text.
     */
    public static void channels(Channel.Loader loadChannel) {
        HashMap map = new HashMap<String, String>();
        DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Channel[] channels = new Gson().fromJson(data, Channel[].class);
                    loadChannel.onLoad(channels);
                } catch (JsonSyntaxException e) {
                    if (loadChannel != null)
                        loadChannel.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (loadChannel != null)
                    loadChannel.onError(error, message);
            }
        }, map);
    }

    /**
     * Clears the row sets and category list and reinitializes ContentManger; full also clears the
     * info dialogs.
     */
    public static void renew(boolean full) {
        RowSets.clear();
        CategoryList.clear();
        ContentManger.init();
        if (full)
            InfoDialogManager.clearAll();
    }

    /**
     * Last recommended-channel list, reused by channelsRecommended for one minute.
     */
    @Deprecated
    public static ChannelList[] channelsRecommendedList;
    /**
     * Local time of the last successful load, compared against the 60000 ms reuse window.
     */
    @Deprecated
    private static long channelsRecommendedTime = 0;

    /**
     * A call within 60000 ms of the last load returns the stored list without a request; a call 45
     * s after a load is served from memory. The request asks for at most 30 channels.
     */
    @Deprecated
    public static void channelsRecommended(ChannelList.Loader loaderChannelRecommended) {
        long time = System.currentTimeMillis();
        if (channelsRecommendedList != null && (time - channelsRecommendedTime) < 60000) {
            loaderChannelRecommended.onLoad(channelsRecommendedList);
            return;
        }
        HashMap map = new HashMap<String, String>();
        map.put("limit", "30");
        DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    channelsRecommendedList = gson.fromJson(data, ChannelList[].class);
                    channelsRecommendedTime = System.currentTimeMillis();
                    loaderChannelRecommended.onLoad(channelsRecommendedList);
                } catch (JsonSyntaxException | UnsupportedOperationException e) {
                    if (loaderChannelRecommended != null)
                        loaderChannelRecommended.onError(-1, null);
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (loaderChannelRecommended != null)
                    loaderChannelRecommended.onError(error, message);
            }
        }, map);
    }

    /**
     * Fetches current subscriptions with packet.available included through DataSource.call and
     * stores them with Billing.setSubscription before the callback.
     */
    public static void subscriptionsCached(Subscription.Loader LoadSubscribe) {
        HashMap map = new HashMap<String, String>();
        map.put("includes", "packet.available");
        DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Subscription[] subscriptions = new Gson().fromJson(data, Subscription[].class);
                    Billing.getInstance().setSubscription(subscriptions);
                    if (LoadSubscribe != null)
                        LoadSubscribe.onLoad(subscriptions);
                } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e) {
                    if (LoadSubscribe != null)
                        LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    if (LoadSubscribe != null)
                        LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadSubscribe != null)
                    LoadSubscribe.onError(error, message);
            }
        }, map);
    }


    /**
     * Reads the widget copy of current subscriptions through callCache, passing 300000 ms, and
     * stores it with Billing.setSubscriptions.
     */
    public static void subscriptionsCache(Subscription.Loader LoadSubscribe) {
        HashMap map = new HashMap<String, String>();
        map.put("includes", "packet.available");
        DataSource.callCache(new String[]{"widget", "users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Subscription[] subscriptions = new Gson().fromJson(data, Subscription[].class);
                    Billing.getInstance().setSubscriptions(subscriptions);
                    if (LoadSubscribe != null)
                        LoadSubscribe.onLoad(subscriptions);
                } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError | OutOfMemoryError | GenericSignatureFormatError e) {
                    if (LoadSubscribe != null)
                        LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (LoadSubscribe != null)
                        LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadSubscribe != null)
                    LoadSubscribe.onError(error, message);
            }
        }, map, false, 5 * 60 * 1000);
    }


    /**
     * Returns the subscriptions Billing already holds unless force is set or none are held;
     * otherwise fetches them, stores them in Billing and passes them on.
     */
    public static void subscriptions(boolean force, Subscription.Loader LoadSubscribe) {
        HashMap map = new HashMap<String, String>();
        map.put("includes", "packet.available");
        Subscription[] items = Billing.getInstance().getSubscriptions();
        if (!force && items != null) {
            if (LoadSubscribe != null)
                LoadSubscribe.onLoad(items);
        } else {
            DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        Subscription[] subscriptions = new Gson().fromJson(data, Subscription[].class);
                        Billing.getInstance().setSubscription(subscriptions);
                        if (LoadSubscribe != null)
                            LoadSubscribe.onLoad(subscriptions);
                    } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError e) {
                        if (LoadSubscribe != null)
                            LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        if (LoadSubscribe != null)
                            LoadSubscribe.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    if (LoadSubscribe != null)
                        LoadSubscribe.onError(error, message);
                }
            }, map, true);
        }
    }

    /**
     * Fetches the user's purchases and hands them to Billing.setPurchasesUser before the callback;
     * getCurrentUserSubscriptionsInternal later reads them from Billing.
     */
    public static void purchases(Purchase.Loader LoadOne) {
        DataSource.call(new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    Purchase[] purchases = gson.fromJson(data, Purchase[].class);
                    Billing.getInstance().setPurchasesUser(purchases);
                    if (LoadOne != null)
                        LoadOne.onLoad(purchases);
                } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e) {
                    if (LoadOne != null)
                        LoadOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (LoadOne != null)
                        LoadOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadOne != null)
                    LoadOne.onError(error, message);
            }
        }, null, false);
    }

    /**
     * Finds the cheapest base packet for a user with no subscription. Base prices 300, 150 and 200
     * give the 150 packet, returned as Debt(packet, 150). A null packet list gives Debt(null, 0).
     */
    public static Debt emptyDebt() {
        Packet base = null;
        float bayValue = 0;
        if (Packet.packets != null)
            for (Packet item : Packet.packets) {
                if (item.base && (bayValue == 0 || bayValue > item.price)) {
                    base = item;
                    bayValue = item.price;
                }
            }
        return new Debt(base, bayValue);
    }

    /**
     * Decides whether a payment prompt is needed. Null means none: no user, no payable account, a
     * renewing base packet with a saved card, or nothing due within three days. Debt(0, 0) is
     * returned when there are no subscriptions or no base subscription.
     */
    public static Debt debt() {
        Subscription base = DataMain.instance().getBase();
        if (user == null)
            return null;
        if (!allowPayment()) {
            return null;
        }
        // The balance counts as a credit: 100 on account starts total at -100. min starts one
        // millisecond above three days, so any expiry inside the window lowers it.
        float total = -1 * user.userBalanceValue();
        // three days in milliseconds, plus one
        long min = 60 * 60 * 24 * 3 * 1000L + 1;
        Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        // No held subscriptions gives Debt(0, 0) rather than null.
        if (subscriptions == null || subscriptions.length == 0) {
            Log.i(TAG, "emptyDebt");
            return new Debt(0, 0);
        }
        if (subscriptions != null && base != null) {
            Log.i(TAG, "debt subscription");
            for (Subscription item : subscriptions) {
                // Paused subscriptions are neither summed nor timed.
                if (item.isPaused)
                    continue;
                // A non-paused base packet set to renew while any card is saved ends the check
                // with null, whatever the other items hold.
                if (item.packet.base && item.renew && cardCount() > 0 ) {
                    return null;
                }
                Log.i(TAG, "debt item.endAt: " + item.endAt);
                Date dat = TimeFunc.parse(item.endAt);
                Log.i(TAG, "tm: "  +TimeFunc.fullDate().format(dat));
                Log.i(TAG, "tm2: "  +TimeFunc.fullDate2().format(dat));
                Log.i(TAG, "l tm: "  +TimeFunc.fullDate().format(System.currentTimeMillis()));
                Log.i(TAG, "l tm2: "  +TimeFunc.fullDate2().format(System.currentTimeMillis()));
                long dif = dat.getTime() - System.currentTimeMillis();

                Log.i(TAG, "price: " + item.packet.price + " dif:" + dif + " dif: " + TimeFunc.fullDate().format(dif) );
                Log.i(TAG, "debt dif time: " + dif + " check time:" + min);
                // min keeps the shortest remaining time seen. An item exactly three days out sets
                // min, but the strict test below leaves it out of the sum.
                if (min > dif){
                    Log.i(TAG, "debt dif time: " + dif + " use time: " + dif);
                    min = dif;
                }
                // Items ending within three days add their price. Balance 100, a base at 250
                // ending in 2 days and an extra at 50 ending in 10 days give total 150 and min
                // 172,800,000.
                if (dif < 60 * 60 * 24 * 3 * 1000L) {
                    total += item.packet.price;
                    Log.i(TAG, ">>>debt dif time: " + dif + " use time:" + min + " total sum: " + total + " dif:" + dif + " dif: " + TimeFunc.timeShort().format(dif) + " subscription: " + item.getId());
                }
            }
            // A free base packet owes nothing: Debt with its remaining time and sum 0 when it ends
            // within three days, otherwise null.
            if (base.packet.price == 0) {
                long dif = TimeFunc.parse(base.endAt).getTime()- System.currentTimeMillis();
                if (dif < 60 * 60 * 24 * 3 * 1000L) {
                    Log.i(TAG, ">debt time: " + dif + " sum: 0.0" );
                    return new Debt(dif, 0);
                }
                return null;
            }
            Log.i(TAG, "total: " + total + " time:" + min + " dif: " + TimeFunc.timeShort().format(min));
            Log.i(TAG, "total: " + total + " time:" + min + " dif: " + TimeFunc.timeShort().format(min));
            // A prompt needs both an expiry inside the window and a positive total; the worked
            // case returns Debt(172800000, 150).
            if (min < 60 * 60 * 24 * 3 * 1000L && total > 0)
                return new Debt(min, total);
            else
                return null;
        } else {
            return new Debt(0, 0);
        }
    }

    /**
     * Looks the subscription up in DataMain by id. An unknown id calls onLoad(null) without a
     * request; otherwise the subscription is deleted by its string id and the returned record is
     * passed on.
     */
    public static void unSubscribe(long id, Subscription.LoaderOne LoadOne) {
        Subscription item = DataMain.instance().getSubscription(id);
        if (item == null)
            LoadOne.onLoad(null);
        else {
            DataSource.delete(new String[]{"users", "self", "subscriptions", item.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Subscription item = new Gson().fromJson(data, Subscription.class);
                    if (LoadOne != null)
                        LoadOne.onLoad(item);
                }

                @Override
                public void onError(int error, Message message) {
                    if (LoadOne != null)
                        LoadOne.onError(error, message);
                }
            });
        }
    }

    /**
     * Array-callback variant of unSubscribe: same lookup and delete, with the single returned
     * record wrapped in a one-element array.
     */
    public static void unSubscribe(long id, Subscription.Loader LoadOne) {
        Subscription item = DataMain.instance().getSubscription(id);
        if (item == null)
            LoadOne.onLoad(null);
        else {
            DataSource.delete(new String[]{"users", "self", "subscriptions", item.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Subscription item = new Gson().fromJson(data, Subscription.class);
                    if (LoadOne != null)
                        LoadOne.onLoad(new Subscription[]{item});
                }

                @Override
                public void onError(int error, Message message) {
                    if (LoadOne != null)
                        LoadOne.onError(error, message);
                }
            });
        }
    }

    /**
     * Turns renewal back on by patching renew true; the id goes straight into the path without a
     * DataMain lookup.
     */
    public static void reSubscribe(long id, Subscription.Loader LoadOne) {
        HashMap map = new HashMap<String, String>();
        map.put("renew", "true");
        DataSource.patch(new String[]{"users", "self", "subscriptions", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Subscription item = new Gson().fromJson(data, Subscription.class);
                if (LoadOne != null)
                    LoadOne.onLoad(new Subscription[]{item});
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadOne != null)
                    LoadOne.onError(error, message);
            }
        }, map);
    }

    /**
     * Subscribes to one packet as an async payment. The metrics event fires before parsing, so it
     * is recorded even if the reply fails to parse. Parse failures are reported as -2 rather than
     * -1.
     */
    public static void subscribe(long packet_id, Subscription.Loader LoadOne) {
        AddPacket[] addPacket = {new AddPacket(packet_id)};
        HashMap map = new HashMap<String, String>();
        map.put("paytype", "async");
        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {

                    Gson gson = new Gson();
                    Metrics.event("subscriptions_accept", packet_id);
                    Subscription[] item = gson.fromJson(data, Subscription[].class);
                    if (LoadOne != null)
                        LoadOne.onLoad(item);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (LoadOne != null)
                        LoadOne.onError(-2, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadOne != null)
                    LoadOne.onError(error, message);
            }
        }, addPacket, map);
    }


    /**
     * Subscribes to several packets in one request; one metrics event per packet is sent only
     * after the reply has parsed, and parse failures are reported as -2.
     */
    public static void subscribes(Packet[] packets, Subscription.Loader LoadOne) {
        AddPacket[] addPackets = new AddPacket[packets.length];
        for (int i = 0; i < packets.length; i++) {
            addPackets[i] = new AddPacket(packets[i].getId());
        }
        HashMap map = new HashMap<String, String>();
        map.put("paytype", "async");
        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    Subscription[] item = gson.fromJson(data, Subscription[].class);
                    for (AddPacket tmp : addPackets) {
                        Metrics.event("subscriptions_accept", tmp.packet_id);
                    }
                    if (LoadOne != null)
                        LoadOne.onLoad(item);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (LoadOne != null)
                        LoadOne.onError(-2, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadOne != null)
                    LoadOne.onError(error, message);
            }
        }, addPackets, map);
    }

    /**
     * Fetches recommended programs; parse, linkage and memory errors are all reported as code -1
     * with the exception text.
     */
    public static void recommended(Program.Loader LoadOne) {
        DataSource.call(new String[]{"users", "self", "programs", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Program[] programs = new Gson().fromJson(data, Program[].class);
                    if (LoadOne != null)
                        LoadOne.onLoad(programs);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (LoadOne != null)
                        LoadOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException | VerifyError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError e) {
                    if (LoadOne != null)
                        LoadOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int error, Message message) {
                LoadOne.onError(error, message);
            }
        }, null);

    }

    /**
     * Adds a program to favorites and reports success as onLoad(null) without reading the reply.
     */
    public static void favorites(Program program, Content.LoaderOne loadOnePackets) {
        HashMap map = new HashMap<String, String>();
        map.put("program_id", String.valueOf(program.id));
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                loadOnePackets.onLoad(null);
            }

            @Override
            public void onError(int code, Message message) {
                loadOnePackets.onError(code, message);
            }
        }, map);
    }

    /**
     * Adds a program to favorites and returns the program from the reply, with a new
     * Program.Favorite carrying the favorite record's id so it can later be deleted.
     */
    public static void favorites(Program program, Program.LoaderOne LoadFavorite) {
        HashMap map = new HashMap<String, String>();
        map.put("program_id", String.valueOf(program.id));
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite favorite = new Gson().fromJson(data, Favorite.class);
                favorite.program.favorite = new Program.Favorite();
                favorite.program.favorite.id = favorite.id;
                LoadFavorite.onLoad(favorite.program);
            }

            @Override
            public void onError(int error, Message message) {
                LoadFavorite.onError(error, message);
            }
        }, map);
    }

    /**
     * Deletes a favorite by id and clears the favorite mark of any program in the reply. The
     * Favorite record goes to the callback before "fav_update" is broadcast.
     */
    public static void favoritesDelete(String favorite_id, Favorite.LoaderOne LoadFavorite) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite program = new Gson().fromJson(data, Favorite.class);
                if (program.program != null) program.program.favorite = null;
                LoadFavorite.onLoad(program);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadFavorite != null)
                    LoadFavorite.onError(error, message);
            }
        });
    }


    /**
     * Same delete, returning the program from the reply; this variant broadcasts no "fav_update".
     */
    public static void favoritesDelete(String favorite_id, Program.LoaderOne LoadFavorite) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite program = new Gson().fromJson(data, Favorite.class);
                if (program.program != null) program.program.favorite = null;
                LoadFavorite.onLoad(program.program);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadFavorite != null)
                    LoadFavorite.onError(error, message);
            }
        });
    }


    /**
     * Same delete, returning the channel from the reply and then broadcasting "fav_update".
     */
    public static void favoritesDelete(String favorite_id, Channel.LoaderOne LoadChannel) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite program = new Gson().fromJson(data, Favorite.class);
                if (program.program != null) program.program.favorite = null;
                LoadChannel.onLoad(program.channel);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadChannel != null)
                    LoadChannel.onError(error, message);
            }
        });
    }


    /**
     * Same delete with parse errors caught. The callback gets onLoad(null), followed by
     * "fav_update".
     */
    public static void favoritesDelete(String favorite_id, UsersChannel.LoaderOne LoadChannelUser) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Log.i(TAG, "favoritesDelete: " + data);

                    Favorite program = new Gson().fromJson(data, Favorite.class);
                    if (program.program != null) program.program.favorite = null;
                    if (LoadChannelUser != null)
                        LoadChannelUser.onLoad(null);
                    GlobalVar.GlobalVars().action("fav_update", 0);
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                    if (LoadChannelUser != null)
                        LoadChannelUser.onError(-1, new Message(e.getMessage()));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadChannelUser != null)
                    LoadChannelUser.onError(error, message);
            }
        });
    }

    /**
     * Deletes without parsing the reply; "fav_update" is broadcast before the callback gets
     * onLoad(null).
     */
    public static void favoritesDelete(String favorite_id, Content.LoaderOne LoadContent) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                GlobalVar.GlobalVars().action("fav_update", 0);
                LoadContent.onLoad(null);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadContent != null)
                    LoadContent.onError(error, message);
            }
        });
    }


    /**
     * Deletes a video favorite, clears the video's favorite mark and returns the video from the
     * reply.
     */
    public static void favoritesDelete(String favorite_id, Video.LoaderOne LoadVideo) {
        DataSource.delete(new String[]{"users", "self", "favorites", favorite_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite favorite = new Gson().fromJson(data, Favorite.class);
                favorite.video.favorite = null;
                LoadVideo.onLoad(favorite.video);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadVideo != null)
                    LoadVideo.onError(error, message);
            }
        });
    }

    /**
     * Adds a video favorite and attaches a property Favorite carrying the record's id to the
     * returned video.
     */
    public static void favorites(Video video, Video.LoaderOne LoadChannel) {
        HashMap map = new HashMap<String, String>();
        map.put("video_id", String.valueOf(video.id));
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite item = new Gson().fromJson(data, Favorite.class);
                item.video.favorite = new ag.a24h.api.models.system.property.Favorite();
                item.video.favorite.id = item.id;
                LoadChannel.onLoad(item.video);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadChannel != null)
                    LoadChannel.onError(error, message);
            }
        }, map);
    }

    /**
     * Adds a channel favorite, marks the returned channel with the record's id, then broadcasts
     * "fav_update".
     */
    public static void favorites(Channel channel, Channel.LoaderOne LoadChannel) {
        HashMap map = new HashMap<String, String>();
        map.put("channel_id", String.valueOf(channel.id));
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite item = new Gson().fromJson(data, Favorite.class);
                item.channel.favorite = new ag.a24h.api.models.system.property.Favorite();
                item.channel.favorite.id = item.id;
                LoadChannel.onLoad(item.channel);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadChannel != null)
                    LoadChannel.onError(error, message);
            }
        }, map);
    }

    /**
     * Same as the Channel overload but takes the channel id from a ChannelList entry, with parse
     * errors caught and reported as -1.
     */
    public static void favorites(ChannelList programCurrent, Channel.LoaderOne LoadChannel) {
        HashMap map = new HashMap<String, String>();
        map.put("channel_id", String.valueOf(programCurrent.id));
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Favorite item = new Gson().fromJson(data, Favorite.class);
                    item.channel.favorite = new ag.a24h.api.models.system.property.Favorite();
                    item.channel.favorite.id = item.id;
                    if (LoadChannel != null)
                        LoadChannel.onLoad(item.channel);
                    GlobalVar.GlobalVars().action("fav_update", 0);
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                    if (LoadChannel != null)
                        LoadChannel.onError(-1, new Message(e.getMessage()));
                }
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadChannel != null)
                    LoadChannel.onError(error, message);
            }
        }, map);
    }

    /**
     * A null content returns at once, with no request and no callback; otherwise the content is
     * added by string id and success is onLoad(null).
     */
    public static void favorites(Content content, Content.LoaderOne LoadContent) {
        if (content == null)
            return;
        HashMap map = new HashMap<String, String>();
        map.put("content_type", "content");
        map.put("content_id", content.getStringId());
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                LoadContent.onLoad(null);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadContent != null)
                    LoadContent.onError(error, message);
            }
        }, map);
    }

    /**
     * A null person returns at once with no callback. Otherwise the person is added by id and the
     * whole parsed favorite record is stored on the passed object before it is returned.
     */
    public static void favorites(People obj, People.Loader LoadPeople) {
        if (obj == null)
            return;
        HashMap map = new HashMap<String, String>();
        map.put("person_id", obj.getId());
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Log.i(TAG, "fav: " + data);
                ag.a24h.api.models.system.property.Favorite favorite = new Gson().fromJson(data, ag.a24h.api.models.system.property.Favorite.class);
                obj.favorite = favorite;
                LoadPeople.onLoad(obj);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int code, Message message) {
                if (LoadPeople != null)
                    LoadPeople.onError(code, message);
            }
        }, map);
    }

    /**
     * Adds content by id; a null id returns at once with no callback, and no "fav_update" is
     * broadcast.
     */
    public static void favoritesContent(String content_id, Content.LoaderOne LoadContent) {
        if (content_id == null)
            return;
        HashMap map = new HashMap<String, String>();
        map.put("content_type", "content");
        map.put("content_id", content_id);
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                LoadContent.onLoad(null);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadContent != null)
                    LoadContent.onError(error, message);
            }
        }, map);
    }

    /**
     * Adds a scheduled content item and stores the parsed favorite record on the passed object
     * before returning it and broadcasting "fav_update".
     */
    public static void favorites(ScheduleContentContent obj, ScheduleContentContent.LoaderOne LoadContent) {
        HashMap map = new HashMap<String, String>();
        map.put("content_type", "content");
        map.put("content_id", obj.getStringId());
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                obj.favorite = new Gson().fromJson(data, ag.a24h.api.models.system.property.Favorite.class);
                LoadContent.onLoad(obj);
                GlobalVar.GlobalVars().action("fav_update", 0);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadContent != null)
                    LoadContent.onError(error, message);
            }
        }, map);
    }

    /**
     * Reads users/self/favorites and parses the reply as a single Favorite record.
     */
    public static void favorites(Favorite.LoaderOne LoadFav) {
        DataSource.call(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Favorite item = new Gson().fromJson(data, Favorite.class);
                LoadFav.onLoad(item);
            }

            @Override
            public void onError(int error, Message message) {
                if (LoadFav != null)
                    LoadFav.onError(error, message);
            }
        }, null);
    }

    /**
     * False when no user is loaded, so code before login treats the session as a full account.
     */
    public static boolean isGuest() {
        if (user != null)
            return user.is_guest;
        return false;
    }


    /**
     * Saved payment card; the static cards array holds the list loaded by load or loadCache.
     */
    public static class Card extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("number")
        public String number;

        @SerializedName("is_primary")
        public Boolean is_primary;

        /**
         * Replaces the static cards array only when parsing succeeds; a failed parse reports -1
         * and keeps the previous list.
         */
        public static void load(CardLoad LoadCards) {
            DataSource.call(new String[]{"users", "self", "cards"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        cards = new Gson().fromJson(data, Card[].class);
                        if (LoadCards != null)
                            LoadCards.onLoad(cards);
                    } catch (Exception e) {
                        if (LoadCards != null)
                            LoadCards.onError(-1, null);
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    if (LoadCards != null)
                        LoadCards.onError(error, message);
                }
            }, null);
        }

        /**
         * Widget-cache variant called from selfCached, passing 300000 ms to callCache; it updates
         * the static cards the same way.
         */
        static void loadCache(CardLoad LoadCards) {
            DataSource.callCache(new String[]{"widget", "users", "self", "cards"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        cards = new Gson().fromJson(data, Card[].class);
                        if (LoadCards != null)
                            LoadCards.onLoad(cards);
                    } catch (Exception e) {
                        if (LoadCards != null)
                            LoadCards.onError(-1, null);
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    if (LoadCards != null)
                        LoadCards.onError(error, message);
                }
            }, null, false, 300000);
        }

        /**
         * Adapter for callers that want a card list in any case: errors reach the wrapped loader
         * as an empty array through onLoad.
         */
        public static class CardsLoad implements Card.CardLoad {
            final private CardLoad loader;

            /**
             * Inside CardsLoad the simple name CardLoad means the nested interface below, which
             * has only onLoad, so errors can only be forwarded as an empty array.
             */
            public CardsLoad(CardLoad _loader) {
                loader = _loader;
            }

            @Override
            public void onLoad(Card[] value) {
                loader.onLoad(value);
            }

            @Override
            public void onError(int error, Message message) {
                loader.onLoad(new Card[]{});
            }

            public interface CardLoad {
                void onLoad(Card[] value);
            }
        }

        public interface CardLoad extends ResponseObject.LoaderResult {
            void onLoad(Card[] value);
        }
    }

    /**
     * Balance figure read from users/self/balance, separate from the amounts on sources and
     * accounts.
     */
    public static class Balance extends DataObject {
        @SerializedName("balance")
        public float balance;

        /**
         * Fetches the balance; only JSON syntax errors are caught, and they are reported as code
         * -1 with no message.
         */
        public static void load(final Load loadBalance) {
            DataSource.call(new String[]{"users", "self", "balance"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        Balance balance = new Gson().fromJson(data, Balance.class);
                        if (loadBalance != null)
                            loadBalance.onLoad(balance);
                    } catch (JsonSyntaxException s) {
                        if (loadBalance != null)
                            loadBalance.onError(-1, null);
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    if (loadBalance != null)
                        loadBalance.onError(error, message);
                }
            }, null);
        }

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(Balance balance);
        }
    }
}
