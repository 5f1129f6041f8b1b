/*
 * Collects a phone number in three boxes (area code, prefix and station) behind a hint that the
 * HmSlideUpFieldAnimate helper slides out on a tap and slides back in when focus leaves an empty
 * field. Each box has its own HmPhonePartTextWatcher. On an edit, the watcher rejoins the three
 * boxes, splits the result again as three, three and the rest through getSsnAtoms, and moves focus
 * and cursor so typing and deleting carry across box borders. The view and its watchers share the
 * per-watcher mIgnore flags: any programmatic text change must be preceded by ignoreNext, so the
 * nested setText calls are swallowed instead of re-entering the rebalance. A shared focus listener
 * reports focus to OnPhoneFocusChanged and may run the slide-in, and editor actions post a
 * GenericEvent on the default EventBus.
 */
package com.ixvero.android.ui.controls;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * HmSlideUpPhoneText provides a view that allows the user to input a phone number
 * in reduced space. On click the hint text slides up and out of the field
 * and the keyboard will open for input
 *
 */

public class HmSlideUpPhoneText extends RelativeLayout{
    private final static String TAG = HmSlideUpPhoneText.class.getSimpleName();
    /**
     * Upper bound on the combined length of all three boxes; when the boxes already total exactly
     * this many characters, a watcher undoes the next insertion.
     */
    private static final int MAX_LENGTH = 10;
    /**
     * Cell indexes handed to each watcher and to setTextPosition. Because POSITION_AREA_CODE is 0,
     * setTextPosition routes it through its field <= 0 branch, which focuses the last non-empty
     * box.
     */
    private static final int POSITION_AREA_CODE = 0;
    private static final int POSITION_PREFIX = 1;
    private static final int POSITION_STATION = 2;

    /**
     * Owns the hint and edit layout animations. performField is called here with 0 from init, 1
     * from slideOut, and 2 from slideIn and the focus listener; the meaning of those numbers lives
     * in the helper.
     */
    private HmSlideUpFieldAnimate slideUpHelper;

    /**
     * Public flag that slideOut sets true before its animation starts; this class sets it back to
     * false only from the in-animation end listener registered in init.
     */
    public boolean mExpanded;
 
    private HmTextView slideUpHint;
    private HmTextView slideUpHintBack;
    private HmEditText slideUpAreaCodeEditText;
    private HmEditText slideUpPrefixEditText;
    private HmEditText slideUpStationEditText;
    private View slideUpUnderline;

    /**
     * Loaded once in init and reused for every slide; onDetachedFromWindow and cancelOutAnimation
     * stop them and strip their listeners.
     */
    private AnimatorSet slideUpInAnimatorSet;
    private AnimatorSet slideUpOutAnimatorSet;

    private OnPhoneFocusChanged onPhoneFocusChanged;
    private OnTextChanged onTextChanged;

    /**
     * Kept as fields so ignoreNext and setInputType can reach each watcher's mIgnore flag; the
     * watchers also reach each other's flags through the view.
     */
    private HmPhonePartTextWatcher mPhoneAreaCodeWatcher;
    private HmPhonePartTextWatcher mPhonePrefixWatcher;
    private HmPhonePartTextWatcher mPhoneWatcherStation;

    /**
     * inflate with attachToRoot true returns the root it was given, so this refers to the control
     * itself and the click listener set on it covers taps on the whole widget.
     */
    private View mView;

    /**
     * Set by setEditable(false), so that a later setEditable(true) re-enables the boxes only after
     * a real disable.
     */
    private boolean mEditDisabled;

    /**
     * All three constructors delegate to init. With null attrs both styled strings come back null,
     * so the hint is empty and setDigits leaves the key listeners as inflated.
     */
    public HmSlideUpPhoneText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HmSlideUpPhoneText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HmSlideUpPhoneText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setOnPhoneFocusChanged(OnPhoneFocusChanged onPhoneFocusChanged) {
        this.onPhoneFocusChanged = onPhoneFocusChanged;
    }

    public OnTextChanged getOnTextChanged() {
        return onTextChanged;
    }

    public void setOnTextChanged(OnTextChanged onTextChanged) {
        this.onTextChanged = onTextChanged;
    }

    /**
     * Clears each box in turn. While the shared focus listener is installed, the box that held
     * focus reports a loss, and if no box is left focused this can fire focusLost, hide the
     * keyboard and slide an empty field back in.
     */
    @Override
    public void clearFocus() {
        slideUpAreaCodeEditText.clearFocus();
        slideUpPrefixEditText.clearFocus();
        slideUpStationEditText.clearFocus();
    }

    /**
     * Both root listeners are removed up front, and only the editable path installs a click
     * handler again, so after setEditable(false) a tap on the control no longer slides the hint
     * out. On the disabled path the boxes keep their shared focus listener; they just cannot take
     * focus.
     */
    public void setEditable(boolean editable){
        HmLog.d(TAG, "setEditable", "e9876 - entered - nulling listeners");
        mView.setOnClickListener(null);
        mView.setOnFocusChangeListener(null);

        if (editable){
            HmLog.d(TAG, "setEditable", "e9876 - editable true");

            // On the first call from init mEditDisabled is still false, so the boxes keep their
            // inflated enabled and focusable state.
            if (mEditDisabled){
                mEditDisabled = false;
                enableField(slideUpAreaCodeEditText);
                enableField(slideUpPrefixEditText);
                enableField(slideUpStationEditText);
            }

            // A tap on the control lets the helper request focus and slides the hint out with the
            // keyboard shown; mExpanded becomes true before the animation runs.
            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    HmSlideUpPhoneText.this.setAllowRequestFocus(true);
                    slideOut(true);

                }
            });
            // One listener instance serves all three boxes; it decides from their combined focus
            // state, not from which box fired.
            slideUpAreaCodeEditText.setOnFocusChangeListener(onFocusChangeListener);
            slideUpPrefixEditText.setOnFocusChangeListener(onFocusChangeListener);
            slideUpStationEditText.setOnFocusChangeListener(onFocusChangeListener);

        } else {
            HmLog.d(TAG, "setEditable", "e9876 - editable false");

            // Each box is disabled, made unfocusable and given a long-click handler that returns
            // true. That handler consumes the press, so it opens no selection or context menu.
            // enableField reverses the enable, focus and long-click changes.
            mEditDisabled = true;
            slideUpAreaCodeEditText.setEnabled(false);
            slideUpAreaCodeEditText.setFocusable(false);
            slideUpAreaCodeEditText.setOnClickListener(null);
            slideUpAreaCodeEditText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // disable long click events
                    return true;
                }
            });

            slideUpPrefixEditText.setEnabled(false);
            slideUpPrefixEditText.setFocusable(false);
            slideUpPrefixEditText.setOnClickListener(null);
            slideUpPrefixEditText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // disable long click events
                    return true;
                }
            });

            slideUpStationEditText.setEnabled(false);
            slideUpStationEditText.setFocusable(false);
            slideUpStationEditText.setOnClickListener(null);
            slideUpStationEditText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // disable long click events
                    return true;
                }
            });
        }
    }

    /**
     * setFocusableInTouchMode(true) also makes the view focusable, which reverses
     * setFocusable(false); removing the long-click handler restores the default long-press
     * behaviour.
     */
    private static void enableField(HmEditText editText){
        editText.setEnabled(true);
        editText.setFocusableInTouchMode(true);
        editText.setOnLongClickListener(null);
    }

    /**
     * Reads the HmSlideUpEditText styleable by index: index 0 becomes the hint text and index 1
     * the allowed digits. Watchers and listeners are attached before setDigits and setEditable
     * run. The typed array is recycled right after its last read, so no attribute may be read
     * after that point.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HmSlideUpEditText, defStyle, 0);

        HmLog.d(TAG, "init", "e9876 - entered");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_slide_up_phone_edit, this, true);
        mView = view;
        LinearLayout slideUpEditLayout = (LinearLayout) view.findViewById(R.id.hm_slide_up_edit_text_layout);
 
        slideUpAreaCodeEditText = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_area_code);
        slideUpPrefixEditText = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_prefix);
        slideUpStationEditText = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_station);

        // Every watcher receives all three boxes plus its own cell, because an edit in one box can
        // rewrite the others when the text is redistributed.
        mPhoneAreaCodeWatcher = new HmPhonePartTextWatcher(this, slideUpAreaCodeEditText, slideUpPrefixEditText, slideUpStationEditText, POSITION_AREA_CODE);
        mPhonePrefixWatcher = new HmPhonePartTextWatcher(this, slideUpAreaCodeEditText, slideUpPrefixEditText, slideUpStationEditText, POSITION_PREFIX);
        mPhoneWatcherStation = new HmPhonePartTextWatcher(this, slideUpAreaCodeEditText, slideUpPrefixEditText, slideUpStationEditText, POSITION_STATION);

        slideUpAreaCodeEditText.addTextChangedListener(mPhoneAreaCodeWatcher);
        slideUpPrefixEditText.addTextChangedListener(mPhonePrefixWatcher);
        slideUpStationEditText.addTextChangedListener(mPhoneWatcherStation);

        slideUpAreaCodeEditText.setOnEditorActionListener(mEditActionListener);
        slideUpPrefixEditText.setOnEditorActionListener(mEditActionListener);
        slideUpStationEditText.setOnEditorActionListener(mEditActionListener);


        // When the delete-key hook fires on an empty prefix box, focus steps back to the area code
        // box; the station hook below does the same toward prefix.
        slideUpPrefixEditText.setOnDeleteKeyPressed(new HmEditText.OnDeleteKeyPressed() {
            @Override
            public void keyPressed() {
                if (slideUpPrefixEditText.getText().toString().length() == 0){
                    slideUpAreaCodeEditText.requestFocus();
                }
            }
        });
        slideUpStationEditText.setOnDeleteKeyPressed(new HmEditText.OnDeleteKeyPressed() {
            @Override
            public void keyPressed() {
                if (slideUpStationEditText.getText().toString().length() == 0){
                    slideUpPrefixEditText.requestFocus();
                }
            }
        });

        slideUpUnderline = view.findViewById(R.id.hm_slide_up_line);

        // The same styled string feeds the front and back hint views; setHintText later updates
        // both together.
        String text = typedArray.getString(0);
        slideUpHint = (HmTextView) view.findViewById(R.id.hm_slide_up_edit_hint);
        slideUpHint.setText(text);
        RelativeLayout slideUpHintLayout = (RelativeLayout) view.findViewById(R.id.hm_slide_up_hint_layout);

        slideUpHintBack = (HmTextView) view.findViewById(R.id.hm_slide_up_edit_hint_back);
        slideUpHintBack.setText(text);
        RelativeLayout slideUpBackLayout = (RelativeLayout) view.findViewById(R.id.hm_slide_up_back_layout);

        // loadAnimator returns a plain Animator, so these casts require each animator resource to
        // have a set as its root.
        slideUpInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_in_field);
        slideUpOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_out_field);

        // isInEditMode tells the helper whether it runs inside the layout editor preview. The
        // helper is first driven with the in set and mode 0, and its in-animation end listener is
        // where mExpanded is cleared.
        slideUpHelper = new HmSlideUpFieldAnimate(slideUpEditLayout, slideUpHintLayout, slideUpBackLayout, isInEditMode());
        slideUpHelper.performField(slideUpInAnimatorSet, 0);
        slideUpHelper.setInOnAnimatorListener(new HmSlideUpFieldAnimate.OnInAnimatorListener() {
            @Override
            public void onAnimatorEnd() {
                HmSlideUpPhoneText.this.mExpanded = false;
            }
        });

        // Read before recycle; a null digits string leaves the boxes' existing key listeners
        // untouched.
        String digits = typedArray.getString(1);
        typedArray.recycle();

        HmLog.d(TAG, "onCreate", "e9876 - digits = " + digits);
        setDigits(digits);

        // The final step installs the click listener and the shared focus listener through the
        // editable path.
        setEditable(true);
    }

    /**
     * Posts a GenericEvent named SsnNextKeyPressed on the default EventBus for the IME Next
     * action, for any action that arrives without a key event, and for the Enter key. The null
     * check comes before getKeyCode, so an action without an event never dereferences it.
     * Returning false leaves the editor's default handling in place.
     */
    TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Intercept keypress key code of enter key
                // and send presses "next" event.
                HmLog.d(TAG, "onEditorAction", "IME next");

                EventBus.getDefault().post(new GenericEvent("SsnNextKeyPressed"));
            }
            return false;
        }
    };



    /**
     * Arms all three watchers to skip their next afterTextChanged, and that call clears the flag
     * again. Each arm covers one change per box, so every box should then receive exactly one text
     * change; a box left unchanged stays armed and would swallow its next real edit.
     */
    public void ignoreNext(){
        mPhonePrefixWatcher.mIgnore = true;
        mPhoneAreaCodeWatcher.mIgnore = true;
        mPhoneWatcherStation.mIgnore = true;
    }

    /**
     * Writes the helper's mRequestFocus field directly; the tap handler sets it to true just
     * before calling slideOut.
     */
    public void setAllowRequestFocus(boolean allowRequestFocus){
        HmLog.d(TAG, "init", "e9876 - setEditable");

        slideUpHelper.mRequestFocus = allowRequestFocus;
    }

    public void setUnderlineSelection(boolean selected){
        slideUpUnderline.setSelected(selected);
    }

    /**
     * mExpanded is raised before performField runs, so it already reads true during the slide-out;
     * showKeyboard is passed through to the helper with mode 1.
     */
    public void slideOut(boolean showKeyboard){
        mExpanded = true;
        slideUpHelper.performField(slideUpOutAnimatorSet, 1, showKeyboard);
    }

    /**
     * Runs the in set with mode 2 and no keyboard; mExpanded stays true until that animation's end
     * listener fires.
     */
    public void slideIn(){
        slideUpHelper.performField(slideUpInAnimatorSet, 2, false);
    }

    public void slideOut(){
        slideOut(false);
    }

    /**
     * Uses the focus of all three boxes rather than the hasFocus argument, so only a state in
     * which no box holds focus counts as losing focus. Moving between boxes fires this listener
     * more than once, and each call that finds a focused box calls focusGot again.
     */
    View.OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            HmLog.d(TAG, "setEditable", "e9876 - setOnFocusChangeListener - hiding keyboard");
            boolean anyFocus = slideUpPrefixEditText.hasFocus() || slideUpStationEditText.hasFocus() || slideUpAreaCodeEditText.hasFocus();

            // With no box focused, the keyboard is hidden with force. The slide-in runs only when
            // all boxes are empty after trimming, so a field holding a number gets no slide-in.
            if (!anyFocus){
                if (onPhoneFocusChanged != null){
                    onPhoneFocusChanged.focusLost();
                }
                hideKeyboard(true);
                if (!hasData()){
                    slideUpHelper.performField(slideUpInAnimatorSet, 2);
                }
            } else {
                if (onPhoneFocusChanged != null) {
                    onPhoneFocusChanged.focusGot();
                }
            }
        }
    };

    public void setInputType(int inputType){
        // Changes made while switching the input type are not handled as typing. Flags that no
        // change consumed are cleared afterwards.
        ignoreNext();
        slideUpAreaCodeEditText.setInputType(inputType);
        slideUpPrefixEditText.setInputType(inputType);
        slideUpStationEditText.setInputType(inputType);
        // Resetting to false also drops any arm that an earlier ignoreNext left in place, not only
        // the one set above.
        mPhoneAreaCodeWatcher.mIgnore = false;
        mPhonePrefixWatcher.mIgnore = false;
        mPhoneWatcherStation.mIgnore = false;
    }

    /**
     * Each box gets DigitsKeyListener.getInstance for the same string, which limits typed
     * characters to those it contains; null keeps the current listeners. Setting a key listener
     * also sets the box's input type from that listener, so an earlier setInputType may be
     * replaced.
     */
    public void setDigits(String digits) {
        if (digits != null) {
            slideUpAreaCodeEditText.setKeyListener(DigitsKeyListener.getInstance(digits));
            slideUpPrefixEditText.setKeyListener(DigitsKeyListener.getInstance(digits));
            slideUpStationEditText.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
    }

    /**
     * One LengthFilter array is shared by the three boxes and replaces any filters they had. The
     * limit applies per box, while MAX_LENGTH governs the total. The watchers redistribute when a
     * box reaches four characters, so a limit below 4 blocks that path. Example: with
     * setMaxLength(3), a full area code box can no longer reach length 4, so typing there does not
     * spill into prefix.
     */
    public void setMaxLength(int length){
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);

        slideUpAreaCodeEditText.setFilters(FilterArray);
        slideUpPrefixEditText.setFilters(FilterArray);
        slideUpStationEditText.setFilters(FilterArray);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        HmLog.d(TAG, "onAttachedToWindow", "e9876 - entered");
    }

    /**
     * cancel stops a running set and end then jumps it to its final values; removeAllListeners
     * drops every callback registered on the shared sets, including any the helper added.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        HmLog.d(TAG, "onDetachedFromWindow", "e9876 - entered");

        slideUpInAnimatorSet.cancel();
        slideUpInAnimatorSet.end();
        slideUpInAnimatorSet.removeAllListeners();

        slideUpOutAnimatorSet.cancel();
        slideUpOutAnimatorSet.end();
        slideUpOutAnimatorSet.removeAllListeners();
    }

    /**
     * Callbacks from the shared focus listener: focusGot on each change that leaves some box
     * focused, focusLost when none is.
     */
    public interface OnPhoneFocusChanged {
        public void focusGot();
        public void focusLost();
    }

    /**
     * Called after every edit a watcher processes as input; ignored and abandoned changes do not
     * call it.
     */
    public interface OnTextChanged {
        public void textChanged();
    }

    /**
     *
     * @param phone phone number text
     * @return String array with 3 parts (first 3, next 3 and remaining characters),
     *         left null when phone is empty
     */
    public static String[] getSsnAtoms(String phone) {
        // Splits by position: characters 0 to 2, 3 to 5, and everything from 6 on, so a string
        // longer than ten characters puts the excess into the third atom. Example: '5551234567'
        // gives '555', '123', '4567', and '55512' gives '555', '12', ''. phone must not be null,
        // since its length is read first.
        HmLog.d(TAG, "getSsnAtoms", "e9876 - entered");
 
        String[] atoms = new String[3];
        if (phone.length() != 0){
            // Math.min clamps each end index, so a short string never indexes past its end; a part
            // that starts past the end becomes an empty string.
            atoms[2] = phone.length() > 6 ? phone.substring(6) : "";
            atoms[1] = phone.length() > 3 ? phone.substring(3, Math.min(phone.length(), 6)) : "";
            atoms[0] = phone.length() > 0 ? phone.substring(0, Math.min(3, phone.length())) : "";
        }

        return atoms;
    }

    /**
     * The three setText calls each consume one ignoreNext arm, so none of them rebalances or
     * notifies onTextChanged. setTextPosition with -1 then focuses the last non-empty box with the
     * cursor at its end, falling back to the area code box. An empty phone leaves every atom null,
     * which clears all three boxes.
     */
    public void setText(String phone){
        HmLog.d(TAG, "setText", "e9876 - entered");

        ignoreNext();

        String[] atoms = getSsnAtoms(phone);
        slideUpAreaCodeEditText.setText(atoms[0]);
        slideUpPrefixEditText.setText(atoms[1]);
        slideUpStationEditText.setText(atoms[2]);

        setTextPosition(slideUpAreaCodeEditText, slideUpPrefixEditText, slideUpStationEditText, -1, -1);
    }

    public void setHintText(String phoneHintText){
        HmLog.d(TAG, "setHintText", "e9876 - entered");
        slideUpHint.setText(phoneHintText);
        slideUpHintBack.setText(phoneHintText);
    }

    /**
     * Unlike onDetachedFromWindow, this cancels without calling end, so the out set stops where it
     * is; mExpanded is left unchanged.
     */
    public void cancelOutAnimation(){
        if (slideUpOutAnimatorSet != null){
            slideUpOutAnimatorSet.cancel();
            slideUpOutAnimatorSet.removeAllListeners();
        }
    }


    /**
     * Places focus and cursor after text has been rewritten. With field 0 or less, or position -1
     * or less, it focuses the last non-empty box among station, prefix and area code and puts the
     * cursor at its end. Otherwise the named box gets focus only if the box before it holds at
     * least three characters; if not, focus goes to the end of that earlier box. The requested
     * position is clamped into 0..length.
     */
    private static void setTextPosition(HmEditText editTextAreaCode, HmEditText editTextPrefix, HmEditText editTextStation, int field, int position){

        if (field <= 0 || position <= -1){
            if (editTextStation.length() > 0){
                HmLog.d(TAG, "setTextPosition", "e9876 - edit 4 request focus");

                editTextStation.requestFocus();
                editTextStation.setSelection( editTextStation.length());
            }else if (editTextPrefix.length() > 0){
                HmLog.d(TAG, "setTextPosition", "e9876 - edit 2 request focus");

                editTextPrefix.requestFocus();
                editTextPrefix.setSelection(editTextPrefix.length());
            }else{
                HmLog.d(TAG, "setTextPosition", "e9876 - edit 3 request focus");

                editTextAreaCode.requestFocus();
                editTextAreaCode.setSelection(editTextAreaCode.length());
                HmLog.d(TAG, "setTextPosition", "e9876 - edit 3 editText3 = " + editTextAreaCode.getText().toString());

            }
        } else{
            // Example: field POSITION_STATION with prefix '12' focuses prefix at index 2. With
            // prefix '123', station '45' and position 5, it focuses station with the cursor
            // clamped to 2.
            if (field == POSITION_STATION){

                if (editTextPrefix.length() < 3){
                    editTextPrefix.requestFocus();
                    editTextPrefix.setSelection(editTextPrefix.length());
                } else{
                    editTextStation.requestFocus();
                    editTextStation.setSelection(Math.min(Math.max(position, 0), editTextStation.length()));
                }
            }

            if (field == POSITION_PREFIX){
                if (editTextAreaCode.length() < 3){
                    editTextAreaCode.requestFocus();
                    editTextAreaCode.setSelection(editTextAreaCode.length());
                } else {
                    editTextPrefix.requestFocus();
                    editTextPrefix.setSelection(Math.min(Math.max(position, 0), editTextPrefix.length()));
                }
            }

            if (field == POSITION_AREA_CODE){
                editTextAreaCode.requestFocus();
                editTextAreaCode.setSelection(Math.min(Math.max(position, 0), editTextAreaCode.length()));
            }
        }

    }

    /**
     * Trims each box before concatenating, so leading or trailing whitespace in a box never
     * reaches the joined text used by getText, hasData and the watchers.
     */
    private static String joinCurrentText(HmEditText editTextAreaCode, HmEditText editTextPrefix, HmEditText editTextStation) {
        return editTextAreaCode.getText().toString().trim() + editTextPrefix.getText().toString().trim() + editTextStation.getText().toString().trim();
    }

    /**
     * True when the trimmed join is non-empty; boxes holding only whitespace count as empty.
     */
    public boolean hasData(){

        return getText().length() == 0 ? false : true;
    }

    public String getText(){
        return joinCurrentText(slideUpAreaCodeEditText, slideUpPrefixEditText, slideUpStationEditText);
    }

    /**
     * Hides the keyboard through the first focused box, checked in area code, prefix, station
     * order. With force true the first test always passes, so the area code box is used whatever
     * holds focus. With force false and no box focused, nothing happens.
     */
    public void hideKeyboard(boolean force){

        if (slideUpAreaCodeEditText.hasFocus() || force){
            UiHelper.hideKeyboard(slideUpAreaCodeEditText);
        }else if (slideUpPrefixEditText.hasFocus() || force){
            UiHelper.hideKeyboard(slideUpPrefixEditText);
        }else if (slideUpStationEditText.hasFocus() || force){
            UiHelper.hideKeyboard(slideUpStationEditText);
        }
    }

    /**
     * Per-box watcher. beforeTextChanged records whether the edit adds or deletes, where the
     * cursor was, and whether the boxes already total MAX_LENGTH. afterTextChanged then either
     * restores the saved text for an abandoned insert or rebalances the boxes and moves focus. The
     * boxes and the view are held through WeakReference, and each callback checks the box
     * references before acting.
     */
    private static class HmPhonePartTextWatcher implements TextWatcher{
        private final static String TAG = HmPhonePartTextWatcher.class.getSimpleName();

        private WeakReference<HmEditText> mWeakAreaCodeEditText;
        private WeakReference<HmEditText> mWeakPrefixEditText;
        private WeakReference<HmEditText> mWeakStationEditText;
        private WeakReference<HmSlideUpPhoneText> mWeakSlideUp;
        /**
         * One of the POSITION_ constants, fixed at construction; it picks the box this watcher
         * saves from and restores.
         */
        private int editTextCell;
        /**
         * Selection start of this box just before the last processed change. It starts at -1; a
         * value of -1 skips the cursor restore and sends setTextPosition down its end-of-text
         * branch.
         */
        private int mSaveSelection;

        /**
         * after == 0 marks a pure deletion, and any positive after marks an insertion, including
         * replacing a selection with text.
         */
        private boolean mAdding;
        private boolean mDeleting;
        /**
         * True when the boxes already hold exactly MAX_LENGTH characters and this change inserts.
         */
        private boolean mAbandon;

        /**
         * Text of this box before an abandoned change; captured only when mAbandon is true.
         */
        private String mResetText;

        /**
         * Package-private so the view can arm it through ignoreNext. While it is set,
         * beforeTextChanged skips its bookkeeping and afterTextChanged only clears the flag.
         */
        boolean mIgnore;

        HmPhonePartTextWatcher(HmSlideUpPhoneText slideUpSsnText, HmEditText weakEditTextAreaCode, HmEditText weakEditTextPrefix, HmEditText weakEditTextStation, int editTextCell){

            mWeakAreaCodeEditText = new WeakReference<>(weakEditTextAreaCode);
            mWeakPrefixEditText = new WeakReference<>(weakEditTextPrefix);
            mWeakStationEditText = new WeakReference<>(weakEditTextStation);

            mWeakSlideUp = new WeakReference<>(slideUpSsnText);
            this.editTextCell = editTextCell;

            mSaveSelection = -1;
        }

        /**
         * Same split as the view's setText, but it places the cursor from the atom lengths,
         * picking the last atom that Helper.hasData accepts, and it does not arm ignoreNext, so
         * callers arm it first. For an empty phone every atom is null, which is why the fallback
         * branch guards atoms[0].
         */
        public void setText(String phone){
            HmEditText editTextAreaCode = mWeakAreaCodeEditText.get();
            if (editTextAreaCode != null){
                HmEditText editTextPrefix = mWeakPrefixEditText.get();
                if (editTextPrefix != null){
                    HmEditText editTextStation = mWeakStationEditText.get();
                    if (editTextStation != null){
                        String[] atoms = getSsnAtoms(phone);
                        editTextAreaCode.setText(atoms[0]);
                        editTextPrefix.setText(atoms[1]);
                        editTextStation.setText(atoms[2]);

                        if (Helper.hasData(atoms[2])){
                            HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e9876 - edit 4 request focus");
                            editTextStation.requestFocus();
                            editTextStation.setSelection(atoms[2].length());
                        }else if (Helper.hasData(atoms[1])){
                            HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e9876 - edit 2 request focus");
                            editTextPrefix.requestFocus();
                            editTextPrefix.setSelection(atoms[1].length());
                        }else{
                            HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e9876 - edit 3 request focus");
                            editTextAreaCode.requestFocus();
                            editTextAreaCode.setSelection(atoms[0] != null ? atoms[0].length() : 0);
                        }
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs before the edit lands, so lengths and selection here are pre-change values.
         * Example: boxes '555', '123', '456' total 9, so typing into station leaves mAbandon
         * false. With station at '4567' the total is 10, and the next insertion sets mAbandon and
         * saves '4567' as mResetText.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            HmLog.d(TAG, "beforeTextChanged", "e9876 - before ignore - cell = " + editTextCell);
            if (!mIgnore){

                mDeleting = after == 0;
                mAdding = after > 0;

                HmLog.d(TAG, "beforeTextChanged", "e9876 - after ignore - cell = " + editTextCell);

                HmEditText editTextAreaCode = mWeakAreaCodeEditText.get();
                if (editTextAreaCode != null){
                    HmEditText editTextPrefix = mWeakPrefixEditText.get();
                    if (editTextPrefix != null){
                        HmEditText editTextStation = mWeakStationEditText.get();
                        if (editTextStation != null){

                            // Requires exact equality with MAX_LENGTH; a deletion never abandons
                            // because mAdding is false.
                            mAbandon = editTextPrefix.length() + editTextAreaCode.length() + editTextStation.length() == MAX_LENGTH && mAdding;

                            HmLog.d(TAG, "beforeTextChanged", "e9876 - mAbandon = " + mAbandon);
                            HmLog.d(TAG, "beforeTextChanged", "e9876 - mAbandon-editTextCell = " + editTextCell);

                            switch (editTextCell){
                                case POSITION_AREA_CODE:{
                                    mSaveSelection = editTextAreaCode.getSelectionStart();
                                    if (mAbandon){
                                        mResetText = editTextAreaCode.getText().toString();
                                    }
                                    break;
                                }
                                case POSITION_PREFIX:{
                                    mSaveSelection = editTextPrefix.getSelectionStart();
                                    if (mAbandon){
                                        mResetText = editTextPrefix.getText().toString();
                                    }
                                    break;
                                }
                                case POSITION_STATION:{
                                    mSaveSelection = editTextStation.getSelectionStart();
                                    if (mAbandon){
                                        mResetText = editTextStation.getText().toString();
                                    }
                                    break;
                                }
                            }

                            HmLog.d(TAG, "beforeTextChanged", "e9876 - mSaveSelection = " + mSaveSelection);
                        }
                    }
                }
            }
        }

        /**
         * While mIgnore is set, the only effect is clearing it; this is how each programmatic
         * setText is swallowed once per box.
         */
        @Override
        public void afterTextChanged(Editable editable) {

            HmLog.d(TAG, "afterTextChanged", "e9876 - entered - cell = " + editTextCell);

            if (mIgnore){
                HmLog.d(TAG, "afterTextChanged", "e9876 - turning off ignore - cell = " + editTextCell);
                mIgnore = false;
            }else{
                HmLog.d(TAG, "afterTextChanged", "e9876 - after ignore - editTextCell = " + editTextCell);
                HmEditText editTextAreaCode = mWeakAreaCodeEditText.get();
                if (editTextAreaCode != null) {
                    HmEditText editTextPrefix = mWeakPrefixEditText.get();
                    if (editTextPrefix != null) {
                        HmEditText editTextStation = mWeakStationEditText.get();
                        if (editTextStation != null) {
                            HmSlideUpPhoneText ssnText = mWeakSlideUp.get();

                            // Arms only this box's watcher and puts the saved text back, so the
                            // restore is not processed as input; the cursor returns to its saved
                            // index. No rebalance and no onTextChanged follow an abandoned insert.
                            if (mAbandon){

                                HmLog.d(TAG, "afterTextChanged", "e9876 - in abandon - editTextCell = " + editTextCell);
                                switch (editTextCell){
                                    case POSITION_AREA_CODE:{
                                        ssnText.mPhoneAreaCodeWatcher.mIgnore = true;
                                        editTextAreaCode.setText(mResetText);
                                        if (mSaveSelection > -1){
                                            editTextAreaCode.setSelection(mSaveSelection);
                                        }
                                        break;
                                    }
                                    case POSITION_PREFIX:{
                                        ssnText.mPhonePrefixWatcher.mIgnore = true;
                                        editTextPrefix.setText(mResetText);
                                        if (mSaveSelection > -1){
                                            editTextPrefix.setSelection(mSaveSelection);
                                        }
                                        break;
                                    }
                                    case POSITION_STATION:{
                                        ssnText.mPhoneWatcherStation.mIgnore = true;
                                        editTextStation.setText(mResetText);
                                        if (mSaveSelection > -1){
                                            editTextStation.setSelection(mSaveSelection);
                                        }
                                        break;
                                    }
                                }
                                HmLog.d(TAG, "afterTextChanged", "e9876 - in abandon - editTextCell = " + editTextCell);
                            }else{

                                // Joined after the edit, so it already holds the new character, or
                                // lacks the removed one, in its final place.
                                String newSsn = joinCurrentText(editTextAreaCode, editTextPrefix, editTextStation);

                                HmLog.d(TAG, "afterTextChanged", "e9876 - newSsn = " + newSsn);

                                switch (editTextCell){
                                    case POSITION_AREA_CODE:{
                                        HmLog.d(TAG, "afterTextChanged", "e9876 - case 3 - editTextCell = " + editTextCell);

                                        // A fourth character spilled over, so everything is split
                                        // again as three, three and the rest. A saved cursor of 3
                                        // means the character was typed at the end, so focus goes
                                        // to prefix just after its first character, which is the
                                        // spilled one; otherwise the cursor stays in area code one
                                        // past the typed character. Example: '555' plus '1' at the
                                        // end, with prefix '234', gives '5551234', boxes '555',
                                        // '123', '4', and the cursor at prefix index 1.
                                        if (editable.length() == 4){
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length 4");

                                            ssnText.ignoreNext();
                                            setText(newSsn);
                                            if (mSaveSelection == 3){
                                                editTextPrefix.requestFocus();
                                                editTextPrefix.setSelection(1);
                                            } else{
                                                editTextAreaCode.requestFocus();
                                                editTextAreaCode.setSelection(mSaveSelection + 1);
                                            }

                                        }else if (editable.length() == 3){
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length 3");
                                            editTextPrefix.setEnabled(true);

                                            HmLog.d(TAG, "afterTextChanged", "e9876 - edit text 2 request focus");
                                            editTextPrefix.requestFocus();
                                            editTextPrefix.setSelection(editTextPrefix.length());

                                        }else{

                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length < 3");
                                            if (mDeleting){
                                                HmLog.d(TAG, "afterTextChanged", "e9876 - deleting");
                                                ssnText.ignoreNext();
                                                setText(newSsn);
                                                setTextPosition(editTextAreaCode, editTextPrefix, editTextStation, editTextCell, mSaveSelection);
                                            }
                                        }
                                        break;
                                    }
                                    // Mirrors the area code case one box later. At four characters
                                    // the text is split again, and a cursor saved at 3 moves into
                                    // station after the spilled character. At three characters,
                                    // station is enabled and focused at its end.
                                    case POSITION_PREFIX:{
                                        HmLog.d(TAG, "afterTextChanged", "e9876 - case 2");
                                        if (editable.length() == 4){
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length 3");
                                            ssnText.ignoreNext();
                                            setText(newSsn);
                                            if (mSaveSelection == 3){
                                                editTextStation.requestFocus();
                                                editTextStation.setSelection(1);
                                            } else{
                                                editTextPrefix.requestFocus();
                                                editTextPrefix.setSelection(mSaveSelection + 1);
                                            }

                                        }else if (editable.length() == 3){
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length 2");
                                            editTextStation.setEnabled(true);

                                            HmLog.d(TAG, "afterTextChanged", "e9876 - edit text 4 request focus");

                                            editTextStation.requestFocus();
                                            editTextStation.setSelection(editTextStation.length());

                                        }else{
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - text length < 2");
                                            if (mDeleting){
                                                HmLog.d(TAG, "afterTextChanged", "e9876 - deleting");
                                                ssnText.ignoreNext();
                                                setText(newSsn);
                                                setTextPosition(editTextAreaCode, editTextPrefix, editTextStation, editTextCell, mSaveSelection);
                                            }
                                            if (editTextStation.getText().length() == 0){
                                                HmLog.d(TAG, "afterTextChanged", "e9876 - edit 4 text length == 0 - setEnabled to false");

                                                editTextStation.setEnabled(false);
                                            }
                                        }
                                        break;
                                    }
                                    // Station has no overflow branch; when it empties, focus steps
                                    // back to the end of prefix.
                                    case POSITION_STATION:{
                                        HmLog.d(TAG, "afterTextChanged", "e9876 - case station");
                                        if (editable.length() == 0){
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - edit station text length == 0 - request focus");
                                            HmLog.d(TAG, "afterTextChanged", "e9876 - edit text prefix request focus");
                                            editTextPrefix.requestFocus();
                                            editTextPrefix.setSelection(editTextPrefix.length());
                                        }
                                        break;
                                    }
                                }
                                // The nested setText calls above hit armed watchers, so this
                                // notification fires once for the user's edit rather than once per
                                // rewritten box.
                                if (ssnText.onTextChanged != null){
                                    ssnText.onTextChanged.textChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
