/*
 * Holds a fixed table mapping a numeric page id to a title string resource, the fragment class to
 * show and the name reported to metrics. It also holds the ordered id list of the dialog menu and
 * the row set of the restrictions page. Lookups go through getPage, which scans SettingsPages from
 * the start and never throws: an id not in the table yields a placeholder whose fragment is null.
 * MainPages and the restrictions rows refer to pages only by id. So a restrictions row whose id
 * has no table entry (522 to 527, 503, 505) resolves to that placeholder if passed to getPage.
 */
package ag.a24h._leanback.settings.tools;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.GeneralFragment;
import ag.a24h.settings2.LanguageFragment;
import ag.a24h.settings2.PacketFragment;
import ag.a24h.settings2.PacketQuickFragment;
import ag.a24h.settings2.ParentControlFragment;
import ag.a24h.settings2.PaymentAmountFragment;
import ag.a24h.settings2.PaymentCardFragment;
import ag.a24h.settings2.PaymentLinkedCardFragment;
import ag.a24h.settings2.PaymentPhoneFragment;
import ag.a24h.settings2.PaymentProcessFragment;
import ag.a24h.settings2.PaymentSystemFragment;
import ag.a24h.settings2.ProfileSelectFragment;
import ag.a24h.settings2.PromocodeConfirmFragment;
import ag.a24h.settings2.PromocodeFailFragment;
import ag.a24h.settings2.PromocodeFragment;
import ag.a24h.settings2.PromocodeOkFragment;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.SettingsAgreementFragment;
import ag.a24h.settings2.SettingsExitFragment;
import ag.a24h.settings2.SettingsMainFragment;
import ag.a24h.settings2.SettingsPrivacyFragment;
import ag.a24h.settings2.SettingsSupportFragment;
import ag.a24h.settings2.SettingsTermsFragment;
import ag.a24h.settings2.SubscriptionsFragment;
import ag.a24h.settings2.TariffFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.settings2.models.SettingsTypeMenu.MenuType;

/**
 * The settings pages (id, title, fragment, metrics name) shared by the settings dialog and the
 * settings activity, and the rows of the restrictions page.
 */
public class SettingsManager {

    /**
     * One row of the page table. The id is fixed once built, but titleId and fragment are public
     * and non-final. getPage hands out the shared table entry rather than a copy, so a change to
     * either is seen by every later getPage caller for that id.
     */
    public static class SettingsPage {
        private final int id;
        public int titleId;
        /**
         * Declared as Class<?>, so nothing here checks that it is a fragment type. It is null only
         * on the placeholder built by getPage, and ids 203 and 204 use the plain Base24hFragment.
         */
        public Class<?> fragment;
        /**
         * Not unique: 304 and 305 both report settings_payment_linked, 9 and 109 both report
         * settings_languages, and 203 and 204 report the empty string. It cannot serve as a key
         * back to a page.
         */
        public final String statName;

        public int getId() {
            return id;
        }

        /**
         * Package-private, so code outside this package gets pages only from the table or from
         * getPage's placeholder.
         */
        SettingsPage(int id, int titleId, Class<?> fragment, String statName) {
            this.id = id;
            this.titleId = titleId;
            this.fragment = fragment;
            this.statName = statName;
        }
    }

    // The first entry with an id wins (see getPage).
    public static final SettingsPage[] SettingsPages = {
            new SettingsPage(7, R.string.settings_title_exit, SettingsExitFragment.class, "settings_exit"),
            new SettingsPage(6, R.string.settings_main_support, SettingsSupportFragment.class, "settings_support"),
            new SettingsPage(601, R.string.settings_support_agreement, SettingsAgreementFragment.class, "settings_agreement"),
            new SettingsPage(602, R.string.settings_support_regulation, SettingsTermsFragment.class, "settings_terms_of_use"),
            new SettingsPage(603, R.string.settings_support_policy, SettingsPrivacyFragment.class, "settings_privacy_policy"),
            new SettingsPage(607, R.string.settings_support_info, SettingsPrivacyFragment.class, "settings_info"),
            new SettingsPage(5, R.string.settings_main_restrictions, RestrictionsFragment.class, "settings_restrictions"),
            new SettingsPage(501, R.string.settings_restrictions_profile, ProfileSelectFragment.class, "settings_restrictions_profile"),
            new SettingsPage(502, R.string.settings_restrictions_parent_controls, ParentControlFragment.class, "settings_restrictions_parent_controls"),
            new SettingsPage(4, R.string.settings_main_promocode, PromocodeFragment.class, "settings_main_promo_code"),
            new SettingsPage(401, R.string.settings_main_promocode, PromocodeConfirmFragment.class, "settings_main_promo_code_confirm"),
            new SettingsPage(411, R.string.settings_main_promocode, PromocodeOkFragment.class, "settings_main_promo_code_ok"),
            new SettingsPage(412, R.string.settings_main_promocode, PromocodeFailFragment.class, "settings_main_promo_code_fail"),
            new SettingsPage(3, R.string.settings_main_payment, PaymentSystemFragment.class, "settings_main_payment"),
            new SettingsPage(301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"),
            new SettingsPage(302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"),
            new SettingsPage(303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"),
            new SettingsPage(304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(305, R.string.settings_payment_packet, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(300, R.string.settings_payment_packet, PaymentSystemFragment.class, "settings_main_payment_packet"),
            new SettingsPage(330, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_packet"),
            new SettingsPage(331, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_packet"),
            new SettingsPage(343, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_single_packet"),
            new SettingsPage(342, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_single_packet"),
            new SettingsPage(310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"),
            new SettingsPage(320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),
            new SettingsPage(321, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_process_packet"),
            new SettingsPage(322, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_single_packet"),
            new SettingsPage(2, R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"),
            new SettingsPage(201, R.string.settings_active_subscription, TariffFragment.class, "settings_main_tariff"),
            new SettingsPage(202, R.string.settings_add_subscription, PacketFragment.class, "packet_list"),
            new SettingsPage(203, R.string.settings_active_subscription, Base24hFragment.class, ""),
            new SettingsPage(204, R.string.settings_base_subscription, Base24hFragment.class, ""),
            new SettingsPage(210, R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),
            new SettingsPage(1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),
            new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class, "settings"),
            new SettingsPage(9, R.string.settings_main_language, LanguageFragment.class, "settings_languages"),
            new SettingsPage(8, R.string.settings_main_language, LanguageFragment.class, "settings_profiles"),
            new SettingsPage(109, R.string.settings_main_language, LanguageFragment.class, "settings_languages"),
    };

    // Pages listed in the settings dialog's menu, in order.
    public static final int[] MainPages = {1, 2, 3, 4, 5, 9, 6, 7};

    /** Unknown ids get a placeholder page with no fragment. */
    public static SettingsPage getPage(int id) {
        // Linear scan in table order that returns the shared entry itself; for id 305 the loop
        // matches on the 19th entry.
        for (SettingsPage page : SettingsPages)
            if (page.getId() == id) return page;
        // A new object on every miss, with id 0, the error title, a null fragment and metrics name
        // "error". Callers must check fragment for null before instantiating it. Its id equals
        // that of page 0, so the id alone does not tell a miss from the main page.
        return new SettingsPage(0, R.string.title_error, null, "error");
    }

    /**
     * Builds a new array of new rows on every call, so one caller can change or reorder its rows
     * without touching another caller's.
     */
    public static SettingsTypeMenu[] getRestrictionMenu() {
        // Only 501 and 502 are MORE rows, and they are the only ids here that also have an entry
        // in SettingsPages (ProfileSelectFragment and ParentControlFragment). The checkbox rows
        // and the ATTENTION row 505 have none. The ids are not in numeric order (524 before 523,
        // 503 after 527), so the array order, not the id, fixes the row sequence.
        return new SettingsTypeMenu[]{
                new SettingsTypeMenu(501, "profile_restrictions", R.string.settings_restrictions_profile, R.string.restrictions_profile_description, MenuType.MORE),
                new SettingsTypeMenu(502, "parent_control", R.string.settings_restrictions_parent_controls, R.string.restrictions_parent_description, MenuType.MORE),
                new SettingsTypeMenu(522, "age_access", R.string.restrictions_age_access, R.string.restrictions_age_access_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(524, "age_access_cinema", R.string.restrictions_age_access_cinema, R.string.restrictions_age_access_cinema_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(523, "profile_access", R.string.restrictions_profile_access, R.string.restrictions_profile_access_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(525, "pay_access", R.string.restrictions_pay_access, R.string.restrictions_pay_access_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(526, "program_access", R.string.restrictions_program_access, R.string.restrictions_program_access_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(527, "settings_access", R.string.restrictions_settings_access, R.string.restrictions_settings_access_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(503, "device_restrictions", R.string.restrictions_device, R.string.restrictions_device_description, MenuType.CHECKBOX),
                new SettingsTypeMenu(505, "parental_code_send", R.string.restrictions_code_send, R.string.restrictions_code_send_description, MenuType.ATTENTION),
        };
    }

    /** The value line of a menu row; "" for rows that show none. */
    public static String settingsMenuValue(String key, long id) {
        return "";
    }
}
