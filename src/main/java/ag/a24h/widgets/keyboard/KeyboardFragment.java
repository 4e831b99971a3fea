/*
 * Shows an on-screen keyboard as a RecyclerView grid and turns key selections, hardware keys and
 * D-pad moves into named events passed to action(...). onCreateView picks a numbered layout from
 * the keyboard name or the activity's "useNum" extra. setKeyboard then installs that layout in the
 * static KeyView holder and in kayViewHandler, and feeds its key list to the adapter. Events
 * reaching onEvent drive shift and caps-lock state, layout switches, focus tracking and voice
 * input. currentPosition is the adapter index the focus logic works from. The active flag gates
 * event handling and pending focus retries.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Locale;

public class KeyboardFragment extends Base24hFragment {
    protected final static String TAG= KeyboardFragment.class.getSimpleName();

    /**
     * Request code for the recognizer activity; onActivityResult reads results only under this
     * code.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 112;
    /**
     * Request code for the record-audio permission; onRequestPermissionsResult starts voice input
     * only when this code comes back and the first grant result is granted.
     */
    public final static Integer RecordAudioRequestCode = 1;

    /**
     * Layout name turned into a layout number in onCreateView; a null or unmatched name leaves the
     * intent's "useNum" value in effect.
     */
    protected String keyboard;
    /**
     * Only the value "KeyboardPHONE" has an effect: it moves focus to a configured start key
     * shortly after the view is created.
     */
    protected String key_start;
    private RecyclerView grid;
    /**
     * Boxed and unboxed in the "KeyboardNUM" branch, so it must be set whenever that layout is
     * requested; the no-argument constructor leaves it null.
     */
    protected Boolean number_small;
    private KeyboardAdapter mKeyboardAdapter;
    /**
     * Starts true so the first letter is upper case; onCreateView replaces it with the intent's
     * "shift" extra. getShift treats either this or capsLock as an active shift.
     */
    private boolean shift = true;
    private boolean capsLock = false;

    /**
     * Built from whatever layout KeyView holds statically when the fragment is constructed;
     * setKeyboard keeps the two in step, and focusLeft reads its column count from here.
     */
    protected KayViewHandler kayViewHandler = new KayViewHandler(KeyView.getKeyBoard());

    /**
     * Also stops pending restoreFocus retries, which check this flag before each attempt.
     */
    protected boolean active = true; // Если неактивный то не обрабатывать события
    /**
     * Id of the last key reported by a "key_focus" event.
     */
    protected long currentId;
    /**
     * Adapter index used by focus(), the row checks in focusUp and focusDown, and the walk in
     * focusLeft.
     */
    private int currentPosition; // последняя выбранная позиция

    public KeyboardFragment() {
        super();
    }

    /**
     * The values are read only in onCreateView, so they take effect only if set before the view is
     * created.
     */
    public KeyboardFragment(String keyboard, String key_start, boolean number_small) {
        super();
        this.keyboard = keyboard;
        this.key_start = key_start;
        this.number_small = number_small;
    }

    /**
     * When the XML tag carries the keyboard attribute, all three settings are overwritten from the
     * attributes, with number_small defaulting to false; otherwise the constructor values stay.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Keyboard_Injector);
        if (a.hasValue(R.styleable.Keyboard_Injector_keyboard )) {
            this.keyboard = a.getString(R.styleable.Keyboard_Injector_keyboard);
            this.key_start = a.getString(R.styleable.Keyboard_Injector_key_start);
            this.number_small = a.getBoolean(R.styleable.Keyboard_Injector_number_small, false);
        }
        // Returns the TypedArray to the system; the attributes are already copied, so nothing
        // reads it afterwards.
        a.recycle();
    }

    /**
     * Like the two setters below, this changes only the stored value; the layout is chosen from it
     * the next time onCreateView runs.
     */
    public void setKeyboard(String keyboard) {
        this.keyboard = keyboard;
    }

    public void setKeyStart(String key_start) {
        this.key_start = key_start;
    }

    public void setNumberSmall(Boolean number_small) {
        this.number_small = number_small;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The grid and layout are set up only when an activity is attached; with no activity the
        // inflated view comes back without an adapter, and event handling stays off.
        mMainView =  inflater.inflate(R.layout.fragment_keyboard, container, false);
        init();
        if (getActivity() != null) {
            shift = getActivity().getIntent().getBooleanExtra("shift", true);

            grid = mMainView.findViewById(R.id.gridKeyboard);
            grid.setHasFixedSize(false);

            // Example: keyboard "KeyboardNUM" with number_small true gives 11, the small numeric
            // layout; with keyboard null and no extra the value stays 0, which falls to
            // setKeyboard's default branch.
            int useNumEnable = getActivity().getIntent().getIntExtra("useNum", 0);
            if (keyboard != null)
                switch (keyboard) {
                    case "KeyboardNUM":
                        useNumEnable = number_small ? 11 : 10;
                        break;
                    case "KeyboardCST":
                        useNumEnable = 12;
                        break;
                    case "KeyboardRUS":
                        useNumEnable = 7;
                        break;
                    case "KeyboardAMOUT":
                        useNumEnable = 8;
                        break;
                    case "KeyboardPROMO_CODE":
                        useNumEnable = 9;
                        break;
                    case "KeyboardDEF":
                        useNumEnable = this.getResources().getInteger(R.integer.keyboard_default);
                        break;
                }
            // The adapter has to exist before setKeyboard, which passes the key list to it.
            mKeyboardAdapter = new KeyboardAdapter(this);
            grid.setAdapter(mKeyboardAdapter);
            // Раскладка по умолчанию.
            setKeyboard(useNumEnable);

            if (key_start != null) {
                // The 100 ms delay gives the grid time to lay out; restoreFocus then keeps
                // retrying until the target key's view holder exists.
                Handler handler = new Handler();
                handler.postDelayed(() -> {

                    if ("KeyboardPHONE".equals(key_start))
                        restoreFocus(WinTools.getContext().getResources().getInteger(R.integer.keyboard_phone_start), 0);
                }, 100);

            }
        }
        return mMainView;
    }

    /**
     * Puts focus back on the last recorded key and always reports success.
     */
    @Override
    public boolean focus() {
        Log.i(TAG, "currentPosition: "+currentPosition);
        restoreFocus(currentPosition, 0);
        return true;
    }

    /**
     * Раскладка клавиатуры
     * @param useNumEnable раскладка
     */
    protected void setKeyboard(int useNumEnable) {
        Log.i(TAG, "setKeyboard: "+useNumEnable);
        // Each branch installs the same layout in KeyView and kayViewHandler, sets the grid's
        // column count and width from that layout, and passes its key list to the adapter. The
        // column count fixes how positions map to rows for the focus methods. Example: 8 gives the
        // amount layout when the fraction_money resource is true, and the plain numeric layout
        // otherwise.
        switch (useNumEnable) {
            case 1:
                // Цифорная малая ввод наименования
                KeyView.setKeyBoard(KeyboardTypes.Num);
                kayViewHandler.setKeyView(KeyboardTypes.Num);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 2:
                // Цифорная малая. Английский
                KeyView.setKeyBoard(KeyboardTypes.NumENG);
                kayViewHandler.setKeyView(KeyboardTypes.NumENG);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 3:
                // Английская полная клавиатура c цыфрами и символами
                KeyView.setKeyBoard(KeyboardTypes.EngFull);
                kayViewHandler.setKeyView(KeyboardTypes.EngFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.getKeyBoard().getWidth());
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();

                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                // Установить первую клавишу
                if (currentPosition == 0)
                    currentPosition = 1;
                break;
            case 4:
                // Русская полная клавиатура c цыфрами и символами
                KeyView.setKeyBoard(KeyboardTypes.RusFull);
                kayViewHandler.setKeyView(KeyboardTypes.RusFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 7:
                // Русская полная клавиатура c цыфрами и символами
                KeyView.setKeyBoard(KeyboardTypes.RusFull);
                kayViewHandler.setKeyView(KeyboardTypes.RusFull);
                GridLayoutManager glm = new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols());
                grid.setLayoutManager(glm);
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 8:
                // Цифорная клавиатура c точкой
                if (WinTools.getContext().getResources().getBoolean(R.bool.fraction_money)) {
                    KeyView.setKeyBoard(KeyboardTypes.NumAmount);
                    kayViewHandler.setKeyView(KeyboardTypes.NumAmount);
                }
                else {
                    KeyView.setKeyBoard(KeyboardTypes.Nums);
                    kayViewHandler.setKeyView(KeyboardTypes.Nums);
                }
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 9:
                // Английская полная клавиатура c цыфрами и символами
                KeyView.setKeyBoard(KeyboardTypes.EngNumFull);
                kayViewHandler.setKeyView(KeyboardTypes.EngNumFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 10:
                // Цифорная клавиатура
                KeyView.setKeyBoard(KeyboardTypes.Nums);
                kayViewHandler.setKeyView(KeyboardTypes.Nums);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 11:
                // Цифорная маленькая клавиатура
                KeyView.setKeyBoard(KeyboardTypes.NumsSmall);
                kayViewHandler.setKeyView(KeyboardTypes.NumsSmall);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            case 12:
                // Цифорная полная клавиатура c цыфрами и символами
                KeyView.setKeyBoard(KeyboardTypes.CustomFull);
                kayViewHandler.setKeyView(KeyboardTypes.CustomFull);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
            // Reached by 0, 5, 6 and any number outside 1 to 12.
            default:
                // Цифорная английская
                KeyView.setKeyBoard(KeyboardTypes.Eng);
                kayViewHandler.setKeyView(KeyboardTypes.Eng);
                grid.setLayoutManager(new GridLayoutManager(getActivity(), KeyView.getKeyBoard().cols()));
                grid.getLayoutParams().width = KeyView.getKeyBoard().getWidth();
                mKeyboardAdapter.setData(KeyView.getKeyBoard().list);
                break;
        }
    }

    /**
     * True when either one-shot shift or caps lock is on.
     */
    public boolean getShift() {
        return shift | capsLock;
    }

    /**
     * Locale built from the language tag of the layout currently held in KeyView.
     */
    public Locale getLocale() {
        return Locale.forLanguageTag(KeyView.getKeyBoard().langTag());
    }

    /**
     * The adapter is redrawn only when the value actually changes, and only once it exists.
     */
    public void setShift(boolean shift) {
        if (this.shift != shift) {
            this.shift = shift;
            if (mKeyboardAdapter != null)
                mKeyboardAdapter.notifyDataSetChanged();
        }
    }

    /** Восстановить фокус на позиции
     * @param position позиция клавиши
     * @param n номер попытки
     */
    public void restoreFocus(int position, int n) {
        // Polls every 10 ms, up to 100 attempts, until the key at the position has a view holder
        // and holds focus. currentPosition is set before the first attempt, so navigation uses the
        // target even if focus never lands. Retries stop as soon as active is false.
        if (n < 100) {
            Log.i(TAG, "restoreFocus: "+position+" n: "+n);

            currentPosition = position;

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (active) {
                    // Returns null while the item is not laid out yet, for example right after
                    // setData, which leads to another attempt.
                    KeyboardAdapter.KeyViewHolder m = (KeyboardAdapter.KeyViewHolder) grid.findViewHolderForAdapterPosition(position);
                    if (m != null) {
                        TextView text = m.itemView.findViewById(R.id.name);
                        Log.i(TAG, "restoreFocus: "+position+" val: "+text.getText());
                        currentPosition = position;
                        // Already focused, or focus accepted: either way the retries end here.
                        if (m.itemView.isFocused())
                            return;
                        if (m.itemView.requestFocus())
                            return;
                    }
                    restoreFocus(position, n+1);
                }
            }, 10);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && active) {
            Log.i(TAG, "dispatchKeyEvent keyCode:"+event.getKeyCode());
            flag = pressNumber(event.getKeyCode());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    flag = focusUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    flag = focusDown();
                    break;
            }
        }
        // Unhandled events go to the base fragment.
        return  (flag ? true : super.dispatchKeyEvent(event));
    }

    /**
     * Emits "keyboard_down" when no full row lies below the current key. Example: 30 keys in 10
     * columns at position 25 gives 35 > 30, so it fires; at position 15 it gives 25, so it does
     * not.
     */
    protected boolean focusDown() {
        int aP = KeyView.getKeyBoard().list.length / KeyView.getKeyBoard().cols();
        aP = aP * KeyView.getKeyBoard().cols();
        int row = Math.round(KeyView.getKeyBoard().list.length / KeyView.getKeyBoard().cols());
        if (currentPosition + KeyView.getKeyBoard().cols() > KeyView.getKeyBoard().list.length && active)
            action("keyboard_down", 0);
        return false;
    }

    protected boolean focusUp() {
        // Positions below the column count are in the first row; for example, with 10 columns,
        // position 3 emits "keyboard_up".
        boolean valUp = currentPosition < KeyView.getKeyBoard().cols();
        Log.i(TAG, "focusUp: " + valUp);
        if (valUp)
            action("keyboard_up", 0);
        return false;
    }

    /**
     * Walks left inside the current row until it finds a key whose type is not EMPTY or NONE, then
     * focuses it and returns true. Example with 10 columns from position 13: it checks 12, 11 and
     * 10, then stops at the row start. When nothing is found it returns false, with
     * currentPosition left at the row start.
     */
    public boolean focusLeft() {
        int cols = kayViewHandler.getKeyView().cols();
        Log.i(TAG, "currentPosition: " + currentPosition + "cols: " + cols);
        while (currentPosition % cols != 0) {
            currentPosition--;
            KeyView view = mKeyboardAdapter.get(currentPosition);
            Log.i(TAG, "currentPosition: " + currentPosition + " type: " + view.type);
            if (view.type != KeyType.EMPTY && view.type != KeyType.NONE) {
                Log.i(TAG, "currentPosition: " + currentPosition + " request");
                restoreFocus(currentPosition, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any layout key whose code equals the Android key code, not only digits. The first
     * match emits "keyPress" with its adapter index and "keyPressCode" with the code.
     */
    private boolean pressNumber(int numCode) {
        boolean flag = false;
        if (mKeyboardAdapter == null)
            return false;
        long n = 0;
        for (KeyView key : (mKeyboardAdapter.get())) {
            if (key.code == numCode) {
                action("keyPress", n);
                action("keyPressCode", key.code);
                return true;
            }
            n++;
        }
        return flag;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Delegates with changeVisible set to true.
        setActive(active, true);
    }

    /**
     * Enables or disables only the grid; the active flag is unchanged. Needs the grid, so it must
     * be called after onCreateView.
     */
    public void setEnable(boolean active) {
        grid.setEnabled(active);
    }

    /**
     * Changes only the active flag; changeVisible appears only in the log.
     */
    public void setActive(boolean active, boolean changeVisible) {
        if (this.active != active) {
            Log.i(TAG, "setActive:"+active+" changeVisible: "+changeVisible);
            this.active = active;
        }
    }

    /**
     * Finds the first key with code -100, the code onEvent treats as the microphone key, and swaps
     * its icon. The key is looked up by item id, so if its view is not on screen, nothing changes.
     */
    protected void showMic(boolean show){
        if (mKeyboardAdapter != null) {
            KeyView micKey = null;
            for (KeyView key : mKeyboardAdapter.mDataSet) {
                if (key.code == -100) {
                    micKey = key;
                    break;
                }
            }
            if (micKey != null) {
                RecyclerView.ViewHolder m = grid.findViewHolderForItemId(micKey.id);
                if (m != null) {
                    ((ImageView) m.itemView.findViewById(R.id.img)).setImageResource(show ? R.drawable.mic_on : R.drawable.mic);
                }
            }
        }
    }

    @Override
    public void onEvent(String message, long id, Intent intent) {
        // Events are dropped while inactive or before the adapter exists; otherwise the base class
        // sees them first.
        if (active && mKeyboardAdapter != null) {
            super.onEvent(message, id, intent);
            KeyView[] keys;
            switch (message) {
                // Here id is a key code; it is turned into the first matching adapter index and
                // re-emitted as "keyPress".
                case "pressCode":
                    keys = mKeyboardAdapter.get();
                    long j = 0;
                    for (KeyView key : keys) {
                        if (key.code == id) {
                            action("keyPress", j);
                            break;
                        }
                        j++;
                    }
                    break;
                case "keyboardFocus":
                    restoreFocus(currentPosition, 0);
                    break;
                // Here id is an adapter position; positions with no key are ignored.
                case "keyPress":
                    KeyView k = mKeyboardAdapter.get((int) id);
                    if (k == null) {
                        break;
                    }

                    switch (k.code) {
                        case -100:
                            // MIC!
                            inputVoice();
                            break;
                        // With shift on, a press turns both shift and caps off. Otherwise it
                        // toggles caps. Example starting from shift on, caps off: off/off, then
                        // caps on, then caps off.
                        case 115:
                            // Caps Lock
                            if (shift) {
                                shift = false;
                                capsLock = false;
                            }
                            else {
                                capsLock = !capsLock;
                            }
                            mKeyboardAdapter.notifyDataSetChanged();
                            break;
                        // After redrawing, focus is requested again on the same key so navigation
                        // continues from it.
                        case 60:
                        case 59:
                            // Shift
                            shift = !shift;
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus((int) id, 0);
                            break;
                        // These codes switch layouts, here to 1, 2, 7, 3 and 12 in turn, then
                        // focus the new layout's statSelect key.
                        case -30:
                            setKeyboard(1);
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                            break;
                        case -31:
                            setKeyboard(2);
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                            break;
                        case -21:
                            setKeyboard(7);
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                            break;
                        case -22:
                            setKeyboard(3);
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                            break;
                        case -32:
                            setKeyboard(12);
                            mKeyboardAdapter.notifyDataSetChanged();
                            restoreFocus(KeyView.getKeyBoard().statSelect, 0);
                            break;
                        default:
                            // Emitted 1 ms later, with id 1 or 0 from shift as read when the post
                            // runs, and the key as payload.
                            KeyView inputKey = k;
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                action("inputKey", shift ? 1 : 0, inputKey);
                            }, 1);
                            break;
                    }
                    break;
                // Handled the same way as "pressCode": the key code in id becomes an index and is
                // re-emitted as "keyPress".
                case "keyPressMain":
                    keys = mKeyboardAdapter.get();
                    j = 0;
                    for (KeyView key : keys) {
                        if (key.code == id) {
                            action("keyPress", j);
                            break;
                        }
                        j++;
                    }
                    break;
                // Here id is a key id; the adapter turns it into the position that the focus
                // methods use.
                case "key_focus":
                    currentId = id;
                    if (mKeyboardAdapter != null) {
                        currentPosition = (int) mKeyboardAdapter.getPosition(id);
                        Log.i(TAG, "focus currentPosition: " + currentPosition);
                    }
                    break;
                // Like a normal press, this carries the shift state as 1 or 0, but it is emitted
                // at once as "longInputKey".
                case "longKeyPress":
                    if (mKeyboardAdapter != null) {
                        k = mKeyboardAdapter.get((int) id);
                        if (k == null) {
                            break;
                        }
                        action("longInputKey", shift? 1: 0, k);
                    }
                    break;
                case "shift":
                    // An id of 1 turns shift on, and any other id turns it off; the adapter is
                    // redrawn only on a change.
                    boolean newShift = (id == 1);
                    if (newShift != shift) {
                        shift = newShift;
                        mKeyboardAdapter.notifyDataSetChanged();
                    }
                    break;
                // Forces shift off, redrawing only if it was on; "shift_up" below does the
                // reverse.
                case "shift_down":
                    if (shift) {
                        shift = false;
                        mKeyboardAdapter.notifyDataSetChanged();
                    }
                    break;
                case "shift_up":
                    if (!shift) {
                        shift = true;
                        mKeyboardAdapter.notifyDataSetChanged();
                    }
                    break;
                // Moves focus to the first key.
                case "useNumEnable":
                    restoreFocus(0, 0);
                    break;
                // These two events update the microphone icon; inputVoice11's listener emits them
                // during recognition.
                case "start_say" :
                    showMic(true);
                    break;
                case "stop_say" :
                    showMic(false);
                    break;
            }
        }
    }


    /**
     * Used as the prompt in startInputVoice.
     */
    private String title = "";

    public void setTitle(String name) {
        this.title = name;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null && result.size() > 0) {
                        action("voice_input_value", 0, new Name(0, result.get(0)));
                    }
                }
                break;
            }
        }
    }


    private void checkPermission() {
        // Runtime permission requests exist only from API 23; below that, nothing is requested
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FragmentActivity a = getActivity();
            if (a != null) {
                String audioPermission = Manifest.permission.RECORD_AUDIO;
                requestPermissions(new String[]{audioPermission}, RecordAudioRequestCode);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RecordAudioRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                inputVoiceStart();
        }
    }

    /** Check the audio permission and start voice input */
    protected void inputVoice() {
        // Without a context, it goes straight to the recognizer activity. With one, voice input
        // starts if audio permission is already granted, and a permission request is made
        // otherwise. Runtime exceptions are printed, not rethrown.
        if (getContext() == null) {
            startInputVoice();
        }
        else
            try {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                }
                else {
                    inputVoiceStart();
                }
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
    }

    /**
     * Two vendor checks pick the route: one shows a not-supported message, another goes to a
     * separate method, and all other devices use the in-app SpeechRecognizer.
     */
    protected void inputVoiceStart() {
        Log.i(TAG, "inputVoiceStart");
        if (Vendor.isSberValue()) {
            inputVoiceNotSupport();
        }
        else if (Vendor.isKvant()) {
            inputVoiceYandex();
        }
        else {
            inputVoice11();
        }
    }

    protected void inputVoiceNotSupport(){
        // Error toast with the not-available text, shown in the global context so it does not
        // depend on this fragment being attached.
        es.dmoral.toasty.Toasty.error(WinTools.getContext(), R.string.speech_recognition_is_not_available).show();
    }



    /**
     * Blocks a second recognition session while one is running; the listener clears it on end of
     * speech, error, results and partial results.
     */
    private boolean isInput = false;

    protected void inputVoice11() {
        if (isInput)
            return;
        isInput = true;
        Log.i(TAG, "inputVoice11");
        // A new recognizer is created for each session, and the listener destroys it after an
        // error or final results.
        SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language is the device default locale, not the keyboard layout's locale.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        Metrics.event("input_events");

        // Ready and beginning of speech emit "start_say"; end of speech and errors emit
        // "stop_say". Final results emit the first match as "voice_input_value" and record a
        // metric.
        speechRecognizer.setRecognitionListener(new android.speech.RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                action("start_say", 0);
                Log.i(TAG, "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                action("start_say", 0);
                Log.i(TAG, "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                Log.i(TAG, "onRmsChanged");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.i(TAG, "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                isInput = false;
                Log.i(TAG, "onEndOfSpeech");
                action("stop_say", 0);

            }

            @Override
            public void onError(int error) {
                isInput = false;
                Log.i(TAG, "onError: " + error);
                action("stop_say", 0);
                // Releases the recognizer so the next session starts with a fresh one.
                speechRecognizer.destroy();
            }

            @Override
            public void onResults(Bundle results) {
                isInput = false;
                Log.i(TAG, "onResults: " + results);
                // Destroyed before the matches are read; the Bundle already holds them.
                speechRecognizer.destroy();
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                action("voice_input_value", 0, new Name(0,matches.get(0)));
                Metrics.event("input_events_result");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Clears the guard, so another press can start a new session.
                isInput = false;
                Log.i(TAG, "onPartialResults: " + partialResults);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.i(TAG, "onEvent: " + params);
            }
        });

        // Listening starts only after the listener is attached, so no early callback is missed.
        speechRecognizer.startListening(recognizerIntent);
    }

    /* Воод голосом от  google */
    protected void inputVoiceLeanback() {
        // Uses the system recognizer activity with a prompt from a string resource. The result
        // comes back through onActivityResult under REQ_CODE_SPEECH_INPUT. If no activity can
        // handle the intent, a metric is recorded and a global error message is shown.
        Log.i(TAG, "inputVoiceLeanback");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException e) {
            Metrics.event("input_voice_error", 0L);
            GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getResources().getString(R.string.speech_not_supported)),4);
        }
    }


    // Начало голосового ввода
    protected void startInputVoice() {
        // Same recognizer intent, prompted with title. If the activity cannot be started, a short
        // error toast is shown, but only when a context is still available.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | IllegalStateException a) {
            if (getContext() != null) {

                es.dmoral.toasty.Toasty.error(getContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* Воод голосом Yandex */
    protected void inputVoiceYandex() {
    }

    protected void inputSber() {
    }

}
