/*
 * Hosts one settings screen per launch and routes the results of the screens it opens. onCreate
 * reads the page id from the "page" extra and finds the first entry with that id in
 * SettingsManager.SettingsPages. It sets the title and the optional price or balance header for
 * that page, creates the page's fragment by reflection and puts it in main_view. Guest users who
 * ask for pages 2, 3 or 4 get a registration prompt (accessCode) instead. onActivityResult turns
 * returned result codes into finish, setResult or "update_view"/"update_locale" actions, and
 * dispatchKeyEvent offers key presses to focused Common views before treating back as finish.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.MessageFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class Settings2Activity extends EventsActivity {
    /**
     * Page id from the "page" extra, 0 when absent; onActivityResult also uses it to decide how
     * hide_dialog and the raw codes 20/201 are handled.
     */
    private int current_page = 0;
    /**
     * Stat name of the matched page, or null if no page matched; reported by the "metrics_back"
     * event and used as the base of the pageIndex name.
     */
    private String page;
    private TextView mTitleView;
    /**
     * Stays null when no SettingsManager entry matches current_page; otherwise its titleId is
     * re-read on locale change and its statName is reported in onActivityResult.
     */
    private SettingsManager.SettingsPage currentSettingsPage = null;
    private final static String TAG = Settings2Activity.class.getSimpleName();

    /**
     * Page table for getPage and getSettingsPages; indentation groups child ids under their
     * section, e.g. 301–305 under payment 3. Ids are not unique: 202 appears twice, and getPage
     * only ever returns the first of them. Several ids share one fragment class and differ only in
     * title or stat name.
     */
    private static final SettingsPage[] SettingsPages = {
            // SettingsPage( id, string.id,  Base24hFragment.class, "txt title stat")
            new SettingsPage(7, R.string.settings_title_exit , SettingsExitFragment.class, "settings_exit"),  //  settings_exit - страница выхода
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
            new SettingsPage(3, R.string.settings_main_payment,PaymentSystemFragment.class, "settings_main_payment"), // главная страничка платежных систем
            // ветка платежа для баланса
                new SettingsPage(301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"), // ввод кол-во
                new SettingsPage(302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"), // телефон
                new SettingsPage(303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"), // по картам
                new SettingsPage(304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"), // по уже добавленным картам.
                new SettingsPage(305, R.string.settings_payment_packet, PaymentLinkedCardFragment.class, "settings_payment_linked"), // по уже добавленным картам.
                new SettingsPage(300, R.string.settings_payment_packet,PaymentSystemFragment.class, "settings_main_payment_packet"), // выборка провайдера платежа
                new SettingsPage(330, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_packet"),
                new SettingsPage(331, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_packet"),
                new SettingsPage(343, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_single_packet"),
                new SettingsPage(342, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_single_packet"), // телефон
            new SettingsPage(310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"), // ввод колличесва и выбор платежей
            new SettingsPage(320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),
            new SettingsPage(321, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_process_packet"), // стартовая страница платежа
            new SettingsPage(322, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_single_packet"), // стартовая страница платежа

            // стартовая страница продления
            new SettingsPage(2, R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"), // продление
                new SettingsPage(201, R.string.settings_active_subscription, TariffFragment.class, "settings_main_tariff"),
                new SettingsPage(202, R.string.settings_add_subscription, PacketFragment.class, "packet_list"),
                    new SettingsPage(202, R.string.settings_base_subscription, PacketFragment.class, "settings_main_tariff"),
                new SettingsPage(203, R.string.settings_active_subscription, Base24hFragment.class, ""),
                new SettingsPage(204, R.string.settings_base_subscription, Base24hFragment.class, ""),
                new SettingsPage(210, R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),
            new SettingsPage(1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),
            new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class, "settings"), // головной экран настроек
            new SettingsPage(9, R.string.settings_main_language, LanguageFragment.class, "settings_exit"), // страничка выбора языка из настроек.
            new SettingsPage(8, R.string.settings_main_language, LanguageFragment.class, "settings_profiles"), // страничка выбора языка из настроек.
            new SettingsPage(109, R.string.settings_main_language, LanguageFragment.class, "settings_languages"), // страничка выбора языка из настроек.
    };

    public static SettingsPage[] getSettingsPages() {
        return SettingsPages;
    }

    /**
     * Linear search that returns the first entry whose id matches. For example, getPage(202)
     * yields the settings_add_subscription/"packet_list" entry, never the second 202 entry.
     */
    public static SettingsPage getPage(int id) {
        for ( SettingsPage page: SettingsPages) {
            if (id == page.getId())
                return page;
        }
        // Unknown ids get a new page with id 0, title_error, a null fragment class and stat
        // "error", not an entry from the table.
        return new SettingsPage(0, R.string.title_error, null, "error");
    }

    @Override
    public void call(String m, long param, JObject data) {
        // The base class handles the event first; the cases below only add behaviour for these
        // three names.
        super.call(m, param, data);
        switch (m) {
            case "updating_locale":
                // Both are null when onCreate returned early for a guest or found no matching
                // page, so the title is only refreshed once a page is shown.
                if (null != mTitleView && null != currentSettingsPage) {
                    Resources res = getResources();
                    String name = res.getString(currentSettingsPage.titleId);
                    mTitleView.setText(name);
                }
                break;
            case "accessCode":
                // param carries the page id that accessCode reports to metrics.
                accessCode(param);
                break;
            case "metrics_back":
                Metrics.back(page);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        mTitleView = findViewById(R.id.title);
        TextView title;
        float price = 0;
        Intent intent = getIntent();
        current_page = 0;
        if (intent != null) {
            current_page = intent.getIntExtra("page", current_page);
            // Guests opening pages 2, 4 or 3 (subscriptions, promo code, payment) get only the
            // registration prompt. The early return skips the title, header and fragment setup,
            // and the prompt is posted 100 ms later instead of being shown inside onCreate.
            if (Users.user != null && Users.user.is_guest) {
                if (current_page == 2 || current_page == 4 || current_page == 3) {
                    new Handler().postDelayed(() -> accessCode(current_page), 100);
                    return;
                }
            }

            Log.i(TAG, "current_page:" + current_page);
            price = intent.getFloatExtra("price", price);
            Log.i(TAG, "price:" + price);

            // A non-zero "price" extra shows the price header with the payment-type label; page 3
            // below shows the balance only when no price was passed.
            if (0 != price ) {
                String o = String.valueOf( Math.round(price*100));
                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                TextView t2 = findViewById(R.id.packetTime);
                t2.setText(R.string.settings_main_payment_type);
                t2 = findViewById(R.id.packetPrices);
                t2.setText(PropertyWrapper.amount(price));
            }
        }
        // Stays null if no page id matches, and then the fragment-swap block at the end of
        // onCreate is skipped.
        Base24hFragment babyfragment = null;

        // Searches SettingsManager's table, not this class's SettingsPages, and stops at the first
        // match through the break at the end of the loop body.
        for (SettingsManager.SettingsPage page : SettingsManager.SettingsPages) {
            if (page.getId() !=  current_page) continue;
            setTitle(page.titleId);
            this.page = page.statName;
            title = findViewById(R.id.title);
            title.setText(page.titleId);
            switch (page.getId()) {
                case 0: // стартовая страница
                    // The balance loads asynchronously, so the header can appear after the
                    // fragment. It shows only for a positive balance and a known user, and load
                    // errors are ignored. Float.parseFloat throws NumberFormatException if
                    // userBalance() is not numeric.
                    Users.Balance.load(new Users.Balance.Load() {
                        @Override
                        public void onLoad(Users.Balance balance) {
                            if (balance.balance > 0 && Users.user != null) {
                                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                                TextView t2 = findViewById(R.id.packetTime);
                                t2.setText(R.string.settings_payment_balans_title);
                                t2 = findViewById(R.id.packetPrices);
                                t2.setText(PropertyWrapper.amount(Float.parseFloat(Users.user.userBalance())));
                            }
                        }
                        @Override
                        public void onError(int code, Message mess) {
                        }
                    });
                    break;
                case 3:  // стартовая страница платежной фирмы
                    // On the payment start page, the user's balance goes in the header only when
                    // no price was passed; with a price, the header set earlier from the intent
                    // stays.
                    if (0 == price) {
                        if (Users.user != null) {
                            findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                            TextView t2 = findViewById(R.id.packetTime);
                            t2.setText(R.string.settings_payment_balans_title);
                            t2 = findViewById(R.id.packetPrices);
                            t2.setText(PropertyWrapper.amount(Float.parseFloat(Users.user.userBalance())));
                        }
                    } else {
                        String o = String.valueOf( Math.round(price*100));
                    }
                    title = findViewById(R.id.title);
                    title.setText(page.titleId);
                    break;
                case 202: // базовый пакет
                    Intent data = getIntent();
                    // The "obj" extra picks the header. A Packet shows its name, price and period;
                    // QuickPackets shows the total price and a title that falls back to the
                    // generic settings_main_packet_all text past 24 characters (a 30-character
                    // title gives the generic text). The header is made visible even when obj is
                    // neither type.
                    DataObject obj = data == null ? null : (DataObject) data.getSerializableExtra("obj");
                    if (obj instanceof Packet) {
                        Packet packet = (Packet) obj;
                        String pid = String.valueOf(packet.getId());
                        title = findViewById(R.id.title);
                        title.setText(getString(R.string.settings_main_packet, packet.name));
                        TextView t2 = findViewById(R.id.packetPrices);
                        t2.setText(PropertyWrapper.amount(packet.price));
                        t2 = findViewById(R.id.packetTime);
                        t2.setText(packet.getPeriodTime());
                    } else if (obj instanceof QuickPackets) {
                        QuickPackets quickPackets = (QuickPackets) obj;
                        title = findViewById(R.id.title);
                        String t = quickPackets.getTitle();
                        if (t.length() > 24)
                            title.setText(getString(R.string.settings_main_packet_all));
                        else
                            title.setText(getString(R.string.settings_main_packet, t));

                        TextView t2 = findViewById(R.id.packetPrices);
                        t2.setText(PropertyWrapper.amount(quickPackets.totalPrice));
                    }

                    findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                    findViewById(R.id.packetTime).setVisibility(View.VISIBLE);
                    break;
                case 210:// стартовая страничка quick
                    if (getIntent() != null) {
                        Intent intentQ = getIntent();
                        // A channel extra takes precedence over a video extra; with neither, the
                        // title from the page entry stays.
                        Channel channel = (Channel) intentQ.getSerializableExtra("channel");
                        if (null != channel) {
                            title = findViewById(R.id.title);
                            title.setText(getString(R.string.settings_main_packet_quick, channel.name));
                        } else {
                            Video video = (Video) intentQ.getSerializableExtra("video");
                            if (null != video) {
                                title = findViewById(R.id.title);
                                title.setText(getString(R.string.settings_main_video_quick, video.name));
                            }
                        }
                    }
                    break;
                case 411:
                    String receipt = getIntent() != null ? String.valueOf(getIntent().getIntExtra("key_id", 0)) : "";
                    break;
                case 310:
                    PayForms payForms = (PayForms) (getIntent() != null ? getIntent().getSerializableExtra("payment") : null);
                    if (null != payForms) {
                        String pay = String.valueOf(payForms.index);
                    }
                    break;
                default:
                    // Every page without its own case just gets the page's title string.
                    title = findViewById(R.id.title);
                    title.setText(page.titleId);
            }
            try {
                // Class.newInstance needs an accessible no-argument constructor. If instantiation
                // or access fails, the main settings fragment is shown instead and the error is
                // logged.
                babyfragment = (Base24hFragment) page.fragment.newInstance();
            } catch (java.lang.InstantiationException ee) {
                babyfragment = new SettingsMainFragment();
                Log.i(TAG, "InstantiationException", ee);
            } catch (java.lang.IllegalAccessException ee) {
                babyfragment = new SettingsMainFragment();
                Log.i(TAG, "IllegalAccessException", ee);
            }
            currentSettingsPage = page;
            String statPage = this.page;

            // A non-empty "prefix" extra is joined with an underscore, e.g. prefix "quick" and
            // "settings_main_payment" give "quick_settings_main_payment".
            if (getIntent() != null) {
                String prefix = getIntent().getStringExtra("prefix");
                if (prefix != null && !prefix.isEmpty())
                    statPage = prefix + "_" + statPage;
            }
            Metrics.pageIndex(statPage);
            break;
        }

        // Every existing fragment except MessageFragment is removed, each in its own transaction,
        // before the new page is added. commitAllowingStateLoss keeps these commits from throwing
        // if the state has already been saved.
        if (null != babyfragment) {
            FragmentManager fm1 = getSupportFragmentManager();
            List<Fragment> fragments = fm1.getFragments();
            for (Fragment f : fragments) {
                if (f instanceof MessageFragment) continue;
                fm1.beginTransaction().remove(f).commitAllowingStateLoss();
            }

            FragmentTransaction ft = fm1.beginTransaction();
            ft.add(R.id.main_view, babyfragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Asks a guest to register. In the answer callback, button index 0 only logs the start and
     * leaves this activity open; the other answer logs a refusal and finishes. restoreView runs
     * first on whichever EventsActivity DialogTools reports.
     */
    private void accessCode(long page) {
        Metrics.event("guest_settings_register", page);
        Metrics.pageIndex("guest_settings_register");
        DialogTools.confirm(WinTools.getString(R.string.enter_title), WinTools.getString(R.string.enter_message),
                WinTools.getString(R.string.enter_message_no), WinTools.getString(R.string.enter_message_ok),
                2,
                (dialog, which) -> {
                    Activity activity = DialogTools.getActivity();
                    if (activity instanceof EventsActivity)
                        ((EventsActivity) activity).restoreView();
                    if (which == 0) { // пора регаться
                        Metrics.event("guest_settings_register_start", 0);
                    } else { // пока нет
                        Metrics.event("guest_settings_register_no", page);
                        finish();
                    }
                });
        // The cast assumes DialogTools.getActivity() is an EventsActivity. Cancelling the dialog,
        // e.g. with back, reports a back for the page and finishes the activity like a refusal.
        if (((EventsActivity) DialogTools.getActivity()).alertDialog != null) {
            ((EventsActivity) DialogTools.getActivity()).alertDialog.setOnCancelListener(dialog -> {
                Metrics.backPage(page);
                Metrics.event("guest_settings_register_cancel", page);
                finish();
            });
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current page's back is reported before any result handling, so it is counted even
        // for results that then finish this activity.
        if (null != currentSettingsPage) {
            Metrics.back(currentSettingsPage.statName);
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, String.format("back settings page:%d result: %d", current_page, resultCode));

        // resultCode is mapped to an ActivityResult value. error_web_form shows a payment error
        // and stays, while update_language, no_action and exit_app copy the same code to this
        // activity's own result so that the caller sees it too.
        switch (ActivityResult.getValue(resultCode)) {
            case error_web_form: {
                String t = getString(R.string.title_error);
                String m = getString(R.string.error_payment);
                DialogTools.alert(t, m, null);
                break;
            } case update_language:
                setResult(ActivityResult.update_language.index());
                action("update_locale", 0);
                break;
            case no_action:
                setResult(ActivityResult.no_action.index());
                finish();
                break;
            case exit_app:
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case hide_dialog:
                // On the main, subscription, active-tariff and payment pages, hide_dialog only
                // refreshes the view. Pages reached for packets instead pass pay_state (0 when
                // absent) back to the caller and close.
                if (current_page == 0 ||
                        current_page == 2 ||
                        current_page == 201 ||
                        current_page == 3) {
                    action("update_view", 0);
                    break;
                }
                // для пакетов
                Intent data1 = new Intent();
                if (null != data) {
                    int pay_state = data.getIntExtra("pay_state", 0);
                    data1.putExtra("pay_state", pay_state);
                }
                // getIntent() is assumed non-null here. The quickPay flow finishes at once, while
                // other packet flows finish on a handler 10 ms later.
                if (getIntent().getBooleanExtra("quickPay", false)) {
                    // для кихпея возврат статуса
                    setResult(ActivityResult.hide_dialog.index(), data1);
                    finish();
                } else {
                    setResult(ActivityResult.hide_dialog.index(), data1);
                    Handler handler = new Handler();
                    handler.postDelayed(this::finish, 10);
                }
                break;
            case update_view: {
                action("update_view", 0);
                break;
            }
            default:
        }

        // The raw codes 20 and 201 on the main page reload the user and refresh once loading
        // succeeds; load errors go to the global error handler.
        if ((resultCode == 20 || resultCode == 201) && current_page == 0) {
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    action("update_view", 0);
                }

                @Override
                public void onError(int code, Message mess) {
                    GlobalVar.GlobalVars().error(mess, 2);
                }
            });
        }
        // Runs after every case, including those that already finished the activity, so the
        // update_view branches send the action twice.
        action("update_view", 0);
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed; key-up and other actions go straight to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        boolean rez = false;
        View focused = getCurrentFocus();
        // Walks from the focused view up through its View parents and offers the event to each
        // Common view on the way. It stops at the first view that consumes the event.
        if (focused != null) {
            do {
                if ( focused instanceof Common) {
                    // проверка фокуса на видимость родителей
                    boolean focus_parent_visible = true;
                    View parent = focused;
                    // The event is skipped when any ancestor is GONE; the climb ends at the first
                    // parent whose own parent is not a View, such as the root of the window.
                    while ((parent = (View)parent.getParent()) != null) {
                        if (parent.getVisibility() == View.GONE) {
                            focus_parent_visible = false;
                            break;
                        }
                        if ( !(parent.getParent() instanceof View))
                            break;

                    };
                    if (focus_parent_visible) {
                        rez = focused.dispatchKeyEvent(event);
                        if (rez)
                            break;
                    }
                }
                if (!(focused.getParent() instanceof View))
                    break;
                focused = (View) focused.getParent();
            } while (focused != null);

        }

        // An unconsumed back key closes this activity instead of going to the default handling.
        if ( !rez && GlobalVar.isBack(event)) {
            finish();
            rez = true;
        }
        if ( rez || super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * id and statName are fixed after construction, while titleId and fragment are public and
     * mutable. The package-private constructor limits creation to this package.
     */
    public static class SettingsPage {
        private final int id;
        public int titleId;
        public Class<?> fragment;
        public final String statName;

        public int getId() { return id; }

        SettingsPage(int id, int titleId, Class<?> fragment, final String stat) {
            this.id = id;
            this.titleId = titleId;
            this.fragment = fragment;
            this.statName  = stat;
        }
    }
}
