/*
 * Shows the restriction settings as a list built from SettingsManager.getRestrictionMenu() and
 * reacts to the events its rows raise. The nested adapter binds each row according to its menu
 * type and reports focus, clicks, long clicks and switch toggles through
 * GlobalVar.GlobalVars().action() as "select_menu", "click_menu", "long_click_menu", "check_menu"
 * and "set_value_state". onEvent handles events with the first three of those names and
 * "update_view": it fills the description panel, requests a parental code for item 505, opens the
 * settings activity for other items and triggers a delayed device settings save for item 503.
 * Switch states are kept in boolean preferences keyed by each item's key, and items 522–527 also
 * flip matching ParentalSettings flags.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import es.dmoral.toasty.Toasty;

public class RestrictionsFragment extends Base24hFragment {
    protected static final String TAG = "RestrictionsFragment";

    /**
     * Filled by "select_menu" handling, so it stays null until onCreateView has run.
     */
    private TextView description;

    /**
     * The same array is handed to the adapter, so the "update_view" loop bound always matches the
     * adapter's item count.
     */
    private SettingsTypeMenu[] settingsMenu;
    private RecyclerView list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();

        settingsMenu = SettingsManager.getRestrictionMenu();
        list = mMainView.findViewById(R.id.mainList);

        LinearLayoutManager manager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(manager);
        list.setAdapter(new ListAdapter(settingsMenu));

        // Looked up after the list is wired; select_menu events write HTML-rendered text into it.
        description = mMainView.findViewById(R.id.description);
        return mMainView;
    }

    @Override
    protected void onEvent(@NonNull String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "click_menu":
                // Item 505 sends a parental code request; any other id opens the settings activity
                // with "page" set to the item id and request code 1.
                SettingsTypeMenu item = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (item != null) {
                    switch ((int) item.getId()) {
                        case 505:
                            parentControl();
                            break;
                        default:
                            if (getActivity() != null) {
                                Intent in = new Intent(getActivity(), ActivityManager.settingsActivity);
                                in.putExtra("page", item.id);
                                getActivity().startActivityForResult(in, 1);
                            }
                            break;
                    }
                }
                break;

            case "update_view":
                // Only rows that currently have a bound holder are refreshed, since
                // findViewHolderForAdapterPosition returns null for rows off screen; those get
                // their value again when onBindViewHolder calls showValue.
                for(int i = 0; i < settingsMenu.length; i++) {
                    ListAdapter.ItemHolder holder = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (list.getAdapter() != null && holder != null)
                        ((ListAdapter) list.getAdapter()).showValue(holder);
                }
                break;
            case "select_menu":
                DataObject itemS = (DataObject) intent.getSerializableExtra("obj");
                if (itemS instanceof SettingsTypeMenu) {
                    // Every focused menu row is logged as a focus_menu metric with its id, before
                    // its description is shown.
                    Metrics.event("focus_menu", itemS.getId());
                    SettingsTypeMenu item1 = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (item1 != null) {
                        // For item 505 the description is a format string whose placeholder
                        // receives the masked user phone number.
                        String desc = item1.getDescription();
                        if (itemS.getId() == 505L) {
                            String text = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone, '0');
                            // The provider's phoneMask with '*' is used only when the
                            // use_provider_mask flag is true and both the provider and its mask
                            // are non-null; otherwise the phone_mask_text resource is applied with
                            // '0'.
                            String mask = WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) && Users.network.provider != null && Users.network.provider.phoneMask != null
                            ? GlobalVar.maskedText(Users.network.provider.phoneMask, Users.user.phone, '*')
                            : text;
                            desc = String.format(desc, mask);
                        }

                        // Descriptions may carry HTML markup, which Html.fromHtml turns into
                        // styled text.
                        Spanned result = Html.fromHtml(desc);
                        description.setText(result);
                    }

                }
                break;
            case "check_menu":
                ListAdapter.ItemHolder holder =  (ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition((int) id);
                SettingsTypeMenu item2 = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if(item2 != null) {
                    Log.i(TAG, "SettingsTypeMenu: " + item2.getId());
                    // Here id is the new switch state sent by clickCheckBox (1 on, 0 off), so for
                    // item 503 the metric records that state under the item key, and after 10 ms
                    // the current Device, if one exists, is asked to save its settings.
                    switch ((int) item2.getId()) {
                        case 503:
                            Metrics.event(item2.key, id);
                            new Handler().postDelayed(() -> {
                                if(Device.getDevice() != null) {
                                    Device.getDevice().updateSettingsSave(null);
                                }
                            }, 10);
                            break;
                    }
                }
                break;

        }
    }
    /**
     * Requests a parental code through Users.parentalCode and only records metrics: one when the
     * request is sent, then one for success or one for failure.
     */
    private void parentControl() {
        Metrics.event("parent_control_send", 0L);
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult sms_result) {
                Metrics.event("parent_control_send_ok", 0L);
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.event("parent_control_send_failed", 0L);
                if(message != null && message.error != null) {
                    String text = message.error.message;
                }
            }
        });
    }

    /**
     * When both the settingsAccess and settings_restrictions_parent_controls preferences are true,
     * a number dialog is shown after 10 ms; otherwise page 502 opens at once.
     */
    protected void openRestriction() {
        if(GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false) && GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls",false)) {
            new Handler().postDelayed(() -> {
                NumbersDialog.run(
                        (EventsActivity) getActivity(),
                        getString(R.string.password_enter_title_dialog),
                        new NumbersDialog.Result() {
                            @Override
                            public boolean onSubmit(String test) {
                                // The typed code must equal Users.user.parental_code; a mismatch
                                // reports the password error with code 4, shows an error toast if
                                // the activity is still attached and returns false.
                                boolean success = test.equals(Users.user.parental_code);
                                if(!success) {
                                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                                    if(getActivity() != null) {
                                        Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                return success;
                            }
                            @Override
                            public void onHide() {
                                // The restriction page is opened from the dialog's hide callback
                                // rather than from onSubmit.
                                openRestrictionActivity();
                            }
                        }
                );}, 10);
        } else {
            openRestrictionActivity();
        }
    }

    /**
     * Opens the settings activity on page 502 with request code 1; does nothing once the fragment
     * is detached.
     */
    protected void openRestrictionActivity() {
        if(getActivity() != null) {
            Intent in = new Intent(getActivity(), ActivityManager.settingsActivity );
            in.putExtra("page", 502);
            getActivity().startActivityForResult(in, 1);
        }
    }

    /**
     * Binds SettingsTypeMenu rows by type: TITLE headers, CHECKBOX switches, SELECT and MORE rows
     * with arrows, ATTENTION rows in a warning color.
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {
        SettingsTypeMenu[] mDataSet;

        public ListAdapter(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            // Stable ids come from getItemId, which returns each item's own id, so item ids must
            // be unique within the array.
            setHasStableIds(true);
        }

        /**
         * Replaces the whole array and rebinds every row.
         */
        public void set(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            notifyDataSetChanged();
        }

        public SettingsTypeMenu get(int pos) {
            // Returns null when there is no data or pos is past the end; pos must not be negative.
            if(mDataSet == null || pos >= mDataSet.length )
                return null;
            return mDataSet[pos];
        }
        @Override
        public long getItemId(int position) {
            // Falls back to the RecyclerView default id when the position has no item.
            if(mDataSet == null || position >= mDataSet.length )
                return super.getItemId(position);
            return mDataSet[position].getId();
        }
        /**
         * Linear scan returning the first item with that id, or null when none matches or there is
         * no data.
         */
        public SettingsTypeMenu getItemBy(long id) {
            if (mDataSet != null) {
                for (SettingsTypeMenu i : mDataSet) {
                    if (i.getId() == id)
                        return i;
                }
            }
            return null;
        }




        @NonNull
        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_settings_type, parent, false);
            return new  ListAdapter.ItemHolder(view);
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            /**
             * Set on every bind; the listeners read it when the event fires, not when they were
             * created.
             */
            public SettingsTypeMenu data;
            ItemHolder(@NonNull View itemView) {
                super(itemView);
            }
        }


        /**
         * ATTENTION rows keep their warning color; other rows switch between focus and normal text
         * colors. Gaining focus raises "select_menu" with the row position, which the fragment
         * turns into description text.
         */
        public void focus(boolean hasFocus, int position, View mView, SettingsTypeMenu data) {
            TextView name = mView.findViewById(R.id.name);
            if (!data.type.equals(SettingsTypeMenu.MenuType.ATTENTION)) {
                name.setTextColor(mView.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
            }
            if (hasFocus) {
                GlobalVar.GlobalVars().action("select_menu", position, data);
            }
        }
        public void showCheckValue(ItemHolder holder) {
            SwitchMaterial checkbox = holder.itemView.findViewById(R.id.checkbox);
            // The preference under the item key gives the state, defaulting to false; for ids 522
            // to 527 the ParentalSettings value read by that key replaces it.
            boolean menuCheck = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            if(holder.data.getId() >= 522L && holder.data.getId() <= 527L) {
                menuCheck = ParentalSettings.get(holder.data.key);
            }
            Log.i(TAG, "showCheckValue: " + holder.data.getId() + " value: " + menuCheck);
            checkbox.setChecked(menuCheck);
        }
        @Override
        public void onBindViewHolder(@NonNull ListAdapter.ItemHolder holder, final int position) {
            holder.data = mDataSet[position];

            TextView name = holder.itemView.findViewById(R.id.name);
            name.setText(holder.data.getName());
            TextView valueView = holder.itemView.findViewById(R.id.value);
            SwitchMaterial checkbox = holder.itemView.findViewById(R.id.checkbox);
            // The switch is visible only for CHECKBOX rows.
            checkbox.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX ? View.VISIBLE : View.GONE);

            ImageView more = holder.itemView.findViewById(R.id.more);
            ImageView next = holder.itemView.findViewById(R.id.next);

            if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                showCheckValue(holder);
                valueView.setVisibility(View.GONE);
            } else {
                if(valueView != null) valueView.setVisibility(View.VISIBLE);
            }

            // The lambda captures the position given at bind time, and focus is also applied right
            // away so a row that is already focused when rebound gets its color and description
            // again.
            holder.itemView.setOnFocusChangeListener((mView, hasFocus) -> {
                focus(hasFocus, position, mView, holder.data);
            });
            focus(holder.itemView.isFocused(), position, holder.itemView, holder.data);

            // SELECT rows show the "more" icon and MORE rows the "next" icon.
            more.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE);
            next.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.MORE ? View.VISIBLE : View.GONE);

            // TITLE rows act as headers: not focusable or clickable, transparent background, no
            // arrows or value text.
            if (holder.data.type == SettingsTypeMenu.MenuType.TITLE) {
                if(valueView != null) valueView.setVisibility(View.GONE);
                holder.itemView.setFocusable(false);
                holder.itemView.setFocusableInTouchMode(false);
                holder.itemView.setClickable(false);
                Drawable res = holder.itemView.getResources().getDrawable(R.color.transparent);
                holder.itemView.setBackground(res);
                more.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) name.getLayoutParams()).setMarginStart(0);
            } else {
                // With the use_scale flag set, the name margin is scaled from 30 through
                // GlobalVar.scaleVal.
                if(holder.itemView.getResources().getBoolean(R.bool.use_scale)) {
                    ((RelativeLayout.LayoutParams) name.getLayoutParams()).setMarginStart(GlobalVar.scaleVal(30));
                }
                holder.itemView.setFocusable(true);
                holder.itemView.setClickable(true);
                Drawable res = holder.itemView.getResources().getDrawable(R.drawable.settings_menu);
                // mutate() keeps this row's background state from being shared with other rows
                // drawn from the same resource.
                res.mutate();
                holder.itemView.setBackground(res);
            }


            if (holder.data.type == SettingsTypeMenu.MenuType.MORE)
                next.setVisibility(View.VISIBLE);
            // This overrides the color set by the focus call above; non-attention rows get a color
            // state list that follows focus by itself.
            if (holder.data.type == SettingsTypeMenu.MenuType.ATTENTION)
                name.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.settings_text_attention));
            else
                name.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));

            // Родительский контроль
            if (holder.data.getId() == 513L || holder.data.getId() == 514L ) {
                // Rows 513 and 514 get switch listeners here only while the parent controls
                // preference is false; when it is true they just get normal text colors and full
                // opacity.
                if(!GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
                    if(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                        checkbox.setOnClickListener((v) -> clickCheck(holder, checkbox));
                        // Returning true consumes every touch so the switch never toggles itself;
                        // only ACTION_UP calls clickCheck, and the posted showCheckValue runs
                        // after this handler returns, re-syncing the switch with the stored value.
                        checkbox.setOnTouchListener((v, m) -> {
                            Log.i(TAG, "setOnTouchListener: " + m.getAction());
                            // 0 down, 2 move, 1 up
                            // 3 cancel
                            if (m.getAction() == MotionEvent.ACTION_UP) {
                                clickCheck(holder, checkbox);
                            }
                            new Handler().postDelayed(() -> showCheckValue(holder), 0);
                            return true;
                        });
                    }
                } else {
                    name.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));
                    holder.itemView.setAlpha(1f);
                }
            } else {
                holder.itemView.setAlpha(1f);
                if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    Log.i(TAG, "initCheck:clickCheck");
                    checkbox.setOnClickListener((v) -> clickCheck(holder, checkbox));
                    // Same handling as the rows above; the refresh is posted, so it still runs
                    // after clickCheck even though it is written first.
                    checkbox.setOnTouchListener((v, m) -> {
                        Log.i(TAG, "setOnTouchListener: " + m.getAction());
                        // 0 down, 2 move, 1 up
                        // 3 cancel
                        new Handler().postDelayed(() -> showCheckValue(holder), 0);
                        if(m.getAction() == MotionEvent.ACTION_UP) {
                            clickCheck(holder, checkbox);
                        }
                        return true;
                    });
                }

            }

            // A row click toggles CHECKBOX rows directly and raises "click_menu" for every other
            // type.
            holder.itemView.setOnClickListener(v -> {
                if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    clickCheck(holder, checkbox);
                } else {
                    GlobalVar.GlobalVars().action("click_menu", position, holder.data);
                }
            });

            showValue(holder);
            // Long clicks raise "long_click_menu" and are consumed so no normal click follows.
            holder.itemView.setOnLongClickListener(v -> {
                GlobalVar.GlobalVars().action("long_click_menu", position, holder.data);
                return true;
            });
        }

        protected void clickCheck(ItemHolder holder, SwitchMaterial checkbox) {
            Log.i(TAG, "clickCheck: " + holder.data.key);
            // Ids 522 to 527 flip the matching ParentalSettings flag (522 age, 523 profile, 524
            // cinema, 525 pay, 526 program, 527 settings), and the callback raises
            // "set_value_state" with the item id.
            if(holder.data.getId() >= 522L && holder.data.getId() <= 527L) {

                Runnable run = () -> {
                    GlobalVar.GlobalVars().action("set_value_state", holder.data.getId(), holder.data);
                };
                switch ((int)holder.data.getId()) {
                    case 524:
                        ParentalSettings.ageAccessCinema(!ParentalSettings.ageAccessCinema(), run);
                        break; // возраст
                    case 522:
                        ParentalSettings.ageAgeAccess(!ParentalSettings.ageAgeAccess(), run); // возраст
                        break;
                    case 523:
                        ParentalSettings.profileAccess(!ParentalSettings.profileAccess(), run);
                        break;
                    case 525:
                        ParentalSettings.payAccess(!ParentalSettings.payAccess(), run);
                        break;
                    case 526:
                        ParentalSettings.programAccess(!ParentalSettings.programAccess(), run);
                        break;
                    case 527:
                        ParentalSettings.settingsAccess(!ParentalSettings.settingsAccess(), run);
                        break;
                }
            }
            // Runs for every row, so rows 522 to 527 also flip their boolean preference alongside
            // the ParentalSettings flag.
            clickCheckBox(holder, checkbox);
        }

        void clickCheckBox(ItemHolder holder, SwitchMaterial checkbox) {
            // Inverts the stored preference and mirrors it on the switch; for example a stored
            // false becomes true, the switch is checked and "check_menu" is raised with id 1.
            boolean value = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            GlobalVar.GlobalVars().setPrefBoolean(holder.data.key, !value);
            checkbox.setChecked(!value);
            GlobalVar.GlobalVars().action("check_menu", !value ? 1L : 0L, holder.data);
        }

        public void showValue(ItemHolder holder) {
            TextView valueView = holder.itemView.findViewById(R.id.value);
            // SettingsManager.settingsMenuValue must not return null, since isEmpty is called on
            // the result; the "m0" key uses the item's own value field instead.
            String value = SettingsManager.settingsMenuValue(holder.data.key, holder.data.getId());
            if(holder.data.key.equals("m0")) {
                value = holder.data.value;
            }
            if (valueView != null) {
                // An empty value hides the text view, but a non-empty one does not make it visible
                // again; onBindViewHolder shows it for non-checkbox rows before calling this.
                if (value.isEmpty()) {
                    valueView.setVisibility(View.GONE);
                }
                valueView.setText(value);
            }
        }

        @Override
        public int getItemCount() {
            // mDataSet must be non-null while the adapter is attached, since its length is read
            // without a check.
            return mDataSet.length;
        }
    }
}
