/*
 * Presents one nine-character value as three chained edit fields inside a slide-up hint control:
 * the first field holds three characters, the second two and the third the rest, and getText joins
 * the trimmed parts back together. Each field has its own HmSsnPartTextWatcher that moves focus
 * forward when a field fills, re-splits the joined text when a field overflows or loses a
 * character, and rolls back any insertion that would push the total past nine. Values set from
 * code go through ignoreNext first, which sets every watcher's mIgnore flag so the next change
 * callback on each field is skipped once instead of being handled as typing. HmSlideUpFieldAnimate
 * plays the out-animation when the control is tapped and the in-animation when focus leaves all
 * three fields while they are empty. An IME next or Enter action in any field posts a GenericEvent
 * on the default EventBus.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class HmSlideUpSsnText extends RelativeLayout {
    private static final String TAG = HmSlideUpSsnText.class.getSimpleName();

    /**
     * The root returned by inflate with attachToRoot true, which is this control itself, so its
     * click and focus listeners cover the whole control.
     */
    private View mView;

    private View slideUpUnderline;
    private HmTextView slideUpHint;
    private HmTextView slideUpHintBack;
    /**
     * The numbers in these names are not positions: field 3 holds the first three characters,
     * field 2 the next two and field 4 the remainder, matching the cell values the watchers switch
     * on.
     */
    private HmEditText slideUpEditText2;
    private HmEditText slideUpEditText3;
    private HmEditText slideUpEditText4;
    private ImageView slideUpHintInfoImage;
    private ImageView slideUpBackInfoImage;
    /**
     * Loaded once in init and reused for every slide; onDetachedFromWindow cancels both.
     */
    private AnimatorSet slideUpInAnimatorSet;
    private AnimatorSet slideUpOutAnimatorSet;
    private HmSlideUpFieldAnimate slideUpHelper;

    /**
     * Set to true as soon as slideOut starts and back to false only when the in-animation's end
     * listener runs.
     */
    public boolean mExpanded;

    /**
     * One watcher per field, each with its own mIgnore flag, so ignoreNext has to set all three.
     */
    private HmSsnPartTextWatcher mSsnWatcher2;
    private HmSsnPartTextWatcher mSsnWatcher3;
    private HmSsnPartTextWatcher mSsnWatcher4;
    /**
     * Optional; the watchers call it after each edit they accept, and not for ignored or
     * rolled-back changes.
     */
    private OnTextChanged onTextChanged;

    public OnTextChanged getOnTextChanged() {
        return onTextChanged;
    }

    public void setOnTextChanged(OnTextChanged onTextChanged) {
        this.onTextChanged = onTextChanged;
    }

    public interface OnTextChanged {
        void textChanged();
    }

    /**
     * Requesting and then clearing focus on the first field makes the shared focus listener run on
     * focus loss, which hides the keyboard and slides the hint back in when no field holds text.
     */
    public void refreshFocus()  {
        slideUpEditText3.requestFocus();
        slideUpEditText3.clearFocus();
    }

    /**
     * All three constructors hand the same arguments to init, with defStyle 0 when none is given.
     */
    public HmSlideUpSsnText(Context context) {
        super(context);

        init(context, null, 0);
    }

    public HmSlideUpSsnText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public HmSlideUpSsnText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }
    /**
     * Clearing the root's listeners first means that in the read-only branch a tap on the control
     * no longer slides it out.
     */
    public void setEditable(boolean editable) {
        HmLog.d(TAG, "setEditable", "e1234 - entered - nulling listeners");
        mView.setOnClickListener(null);
        mView.setOnFocusChangeListener(null);
        if (editable) {
            HmLog.d(TAG, "setEditable", "e1234 - editable true");
            // A tap anywhere on the control allows the helper to request focus and plays the
            // out-animation with the keyboard shown.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setAllowRequestFocus(true);
                    slideOut(true);
                }
            });
            // setFocusableInTouchMode(true) also makes the view focusable again, undoing
            // setFocusable(false) from a previous read-only call.
            slideUpEditText3.setEnabled(true);
            slideUpEditText3.setFocusableInTouchMode(true);
            slideUpEditText3.setOnLongClickListener(null);
            slideUpEditText2.setEnabled(true);
            slideUpEditText2.setFocusableInTouchMode(true);
            slideUpEditText2.setOnLongClickListener(null);
            slideUpEditText4.setEnabled(true);
            slideUpEditText4.setFocusableInTouchMode(true);
            slideUpEditText4.setOnLongClickListener(null);
            slideUpEditText3.setOnFocusChangeListener(onFocusChangeListener);
            slideUpEditText2.setOnFocusChangeListener(onFocusChangeListener);
            slideUpEditText4.setOnFocusChangeListener(onFocusChangeListener);
        } else {
            HmLog.d(TAG, "setEditable", "e1234 - editable false");
            slideUpEditText3.setEnabled(false);
            slideUpEditText3.setFocusable(false);
            slideUpEditText3.setOnClickListener(null);
            // Consuming the long press keeps a disabled field from offering its long-press
            // actions.
            slideUpEditText3.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            slideUpEditText2.setEnabled(false);
            slideUpEditText2.setFocusable(false);
            slideUpEditText2.setOnClickListener(null);
            slideUpEditText2.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            slideUpEditText4.setEnabled(false);
            slideUpEditText4.setFocusable(false);
            slideUpEditText4.setOnClickListener(null);
            slideUpEditText4.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

    /**
     * Shared by all three fields; it checks hasFocus on each of them, so moving focus from one
     * field to another does nothing and only focus leaving the whole group has an effect.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            HmLog.d(TAG, "setEditable", "e1234 - setOnFocusChangeListener - hiding keyboard");
            boolean hasFocus2 = slideUpEditText2.hasFocus() || slideUpEditText4.hasFocus() || slideUpEditText3.hasFocus();
            if (!hasFocus2) {
                hideKeyboard(true);
                if (!hasData()) {
                    // With all fields empty the control plays the in-animation back to the plain
                    // hint; with any text it stays slid out.
                    slideUpHelper.performField(slideUpInAnimatorSet, 2);
                }
            }
        }
    };

    /**
     * Order matters here: the fields and their watchers are wired before the animation helper and
     * digits are set up, and setEditable(true) runs last because it needs the fields and the
     * shared focus listener in place.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HmSlideUpEditText, defStyle, 0);
        HmLog.d(TAG, "init", "e1234 - entered");

        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as root with attachToRoot true adds the layout as this control's content
        // and returns this control.
        View view = inflater.inflate(R.layout.view_slide_up_ssn_edit, this, true);
        mView = view;

        LinearLayout slideUpEditLayout = (LinearLayout) view.findViewById(R.id.hm_slide_up_edit_text_layout);
        slideUpEditText3  = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_3);
        slideUpEditText2  = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_2);
        slideUpEditText4  = (HmEditText) view.findViewById(R.id.hm_slide_up_edit_4);

        // Each watcher gets all three fields in the order first, second, third plus its own cell
        // number, because a change in one field can rewrite the other two.
        mSsnWatcher3 = new HmSsnPartTextWatcher(this, slideUpEditText3, slideUpEditText2, slideUpEditText4, 3);
        mSsnWatcher2 = new HmSsnPartTextWatcher(this, slideUpEditText3, slideUpEditText2, slideUpEditText4, 2);
        mSsnWatcher4 = new HmSsnPartTextWatcher(this, slideUpEditText3, slideUpEditText2, slideUpEditText4, 4);
        slideUpEditText3.addTextChangedListener(mSsnWatcher3);
        slideUpEditText2.addTextChangedListener(mSsnWatcher2);
        slideUpEditText4.addTextChangedListener(mSsnWatcher4);
        slideUpEditText3.setOnEditorActionListener(mEditActionListener);
        slideUpEditText2.setOnEditorActionListener(mEditActionListener);
        slideUpEditText4.setOnEditorActionListener(mEditActionListener);
        // Pressing delete in an empty field changes no text, so no watcher sees it; this handler
        // moves focus back to the first field instead.
        slideUpEditText2.setOnDeleteKeyPressed(new HmEditText.OnDeleteKeyPressed() {
            @Override
            public void keyPressed() {
                String temp = slideUpEditText2.getText().toString();
                if (temp.length() == 0) {
                    slideUpEditText3.requestFocus();
                }
            }
        });
        // Same backward step for the third field: delete while it is empty moves focus to the
        // second field.
        slideUpEditText4.setOnDeleteKeyPressed(new HmEditText.OnDeleteKeyPressed() {
            @Override
            public void keyPressed() {
                String temp = slideUpEditText4.getText().toString();
                if (temp.length() == 0) {
                    slideUpEditText2.requestFocus();
                }
            }
        });

        slideUpUnderline = view.findViewById(R.id.hm_slide_up_line);

        // The first styleable attribute supplies the hint shown on both the front and the back
        // hint views.
        final String text = a.getString(0);

        slideUpHint = (HmTextView) view.findViewById(R.id.hm_slide_up_edit_hint);
        slideUpHint.setText(text);
        RelativeLayout slideUpHintLayout = (RelativeLayout) view.findViewById(R.id.hm_slide_up_hint_layout);

        slideUpHintBack = (HmTextView) view.findViewById(R.id.hm_slide_up_edit_hint_back);
        slideUpHintBack.setText(text);
        // Both info icons show the same tooltip text above themselves.
        final String toolTipText = getContext().getString(R.string.hm_ssn_reason);
        slideUpHintInfoImage = (ImageView) view.findViewById(R.id.hm_slide_up_hint_info_image);
        slideUpHintInfoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.showToolTip(context, slideUpHintInfoImage, toolTipText, Tooltip.Gravity.TOP, R.style.HomeMeToolTipLayoutTealStyle);
            }
        });
        slideUpBackInfoImage = (ImageView) view.findViewById(R.id.hm_slide_up_back_info_image);
        slideUpBackInfoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.showToolTip(context, slideUpBackInfoImage, toolTipText, Tooltip.Gravity.TOP, R.style.HomeMeToolTipLayoutTealStyle);
            }
        });
        RelativeLayout slideUpBackLayout = (RelativeLayout) view.findViewById(R.id.hm_slide_up_back_layout);

        slideUpInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_in_field);
        slideUpOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_out_field);
        slideUpHelper = new HmSlideUpFieldAnimate(
                slideUpEditLayout, slideUpHintLayout, slideUpBackLayout, isInEditMode());
        // Sets the starting state of the helper before the end listener is attached, so this call
        // cannot reset mExpanded.
        slideUpHelper.performField(slideUpInAnimatorSet, 0);
        slideUpHelper.setInOnAnimatorListener(new HmSlideUpFieldAnimate.OnInAnimatorListener() {
            @Override
            public void onAnimatorEnd() {
                mExpanded = false;
            }
        });

        // Both attributes are read before recycle, which must come after the last read; a null
        // digits value leaves the fields' default key listeners in place.
        final String digits = a.getString(1);
        a.recycle();
        HmLog.d(TAG, "onCreate", "e1234 - digits = " + digits);
        setDigits(digits);
        setEditable(true);
    }

    /**
     * Shared by the three fields; a null keyEvent, as with a soft-keyboard action, is enough to
     * post the event whatever the action id. Returning false lets the field's default action
     * handling run as well.
     */
    TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    keyEvent == null ||
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                HmLog.d(TAG, "onEditorAction", "IME next");
                EventBus.getDefault().post(new GenericEvent("SsnNextKeyPressed"));
            }

            return false;
        }
    };

    /**
     * Each watcher skips exactly one before/after pair on its own field and clears its flag at the
     * end of that skipped afterTextChanged.
     */
    public void ignoreNext() {
        HmLog.d(TAG, "ignoreNext", "e1234 - entering");
        mSsnWatcher2.mIgnore = true;
        mSsnWatcher3.mIgnore = true;
        mSsnWatcher4.mIgnore = true;
    }

    public void setAllowRequestFocus(boolean allowRequestFocus) {
        HmLog.d(TAG, "init", "e1234 - setEditable");
        slideUpHelper.mRequestFocus = allowRequestFocus;
    }
    public void setUnderlineSelection(boolean selected) {
        slideUpUnderline.setSelected(selected);
    }

    /**
     * mExpanded is set before the animation starts; showKeyboard is passed through to the helper.
     */
    public void slideOut(boolean showKeyboard) {
        mExpanded = true;
        slideUpHelper.performField(slideUpOutAnimatorSet, 1, showKeyboard);
    }

    public void slideIn() {
        slideUpHelper.performField(slideUpInAnimatorSet, 2, false);
    }

    public void slideOut() {
        slideOut(false);
    }

    /**
     * The flags are set first so any text change caused by switching input type is skipped by the
     * watchers instead of being re-split.
     */
    public void setInputType(int inputType) {
        ignoreNext();
        slideUpEditText3.setInputType(inputType);
        slideUpEditText2.setInputType(inputType);
        slideUpEditText4.setInputType(inputType);
    }

    /**
     * Each field gets the same allowed characters; null is ignored so the current key listeners
     * stay.
     */
    public void setDigits(String digits) {
        if (digits != null) {
            slideUpEditText3.setKeyListener(DigitsKeyListener.getInstance(digits));
            slideUpEditText2.setKeyListener(DigitsKeyListener.getInstance(digits));
            slideUpEditText4.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
    }

    /**
     * The limit applies to each field separately, not to the total. The watchers rely on the first
     * field briefly reaching four characters and the second three to re-split, so a limit of three
     * or less stops those steps.
     */
    public void setMaxLength(int maxLength) {
        InputFilter FilterArray[] = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        slideUpEditText3.setFilters(FilterArray);
        slideUpEditText2.setFilters(FilterArray);
        slideUpEditText4.setFilters(FilterArray);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        HmLog.d(TAG, "onAttachedToWindow", "e1234 - entered");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        HmLog.d(TAG, "onDetachedFromWindow", "e1234 - entered");
        // Cancels the slide animations so they do not keep running for a control that is no longer
        // attached.
        cancelAnimations();
    }

    /**
     * Listeners are removed before end and cancel so no end callback runs from this call.
     */
    public void cancelAnimations() {
        if (slideUpInAnimatorSet != null) {
            slideUpInAnimatorSet.removeAllListeners();
            slideUpInAnimatorSet.end();
            slideUpInAnimatorSet.cancel();
        }
        if (slideUpOutAnimatorSet != null) {
            slideUpOutAnimatorSet.removeAllListeners();
            slideUpOutAnimatorSet.cancel();
            slideUpOutAnimatorSet.end();
        }
    }

    /**
     * Splits by position: "12345678" gives "123", "45", "678"; "1234" gives "123", "4", ""; "12"
     * gives "12", "", "". Empty input skips the branch and leaves all three entries null, which is
     * why the watcher's setText guards atoms[0]; a null input throws on length().
     */
    public static String[] getSsnAtoms(String ssn) {
        HmLog.d(TAG, "getSsnAtoms", "e1234 - entered");
        String[] atoms = new String[3];
        if (ssn.length() != 0) {
            atoms[2] = ssn.length() > 5 ? ssn.substring(5) : "";
            atoms[1] = ssn.length() > 3 ? ssn.substring(3, Math.min(ssn.length(), 5)) : "";
            atoms[0] = ssn.length() > 0 ? ssn.substring(0, Math.min(3, ssn.length())) : "";
        }
        return atoms;
    }

    /**
     * ignoreNext comes first so the three setText calls below reach the watchers as skipped
     * changes and are not re-split or treated as overflow.
     */
    public void setText(String ssn) {
        HmLog.d(TAG, "setText", "e1234 - entered");
        ignoreNext();
        String[] atoms = getSsnAtoms(ssn);
        slideUpEditText3.setText(atoms[0]);
        slideUpEditText2.setText(atoms[1]);
        slideUpEditText4.setText(atoms[2]);
        // Cell 0 sends setTextPosition to its fallback, which focuses the end of the last
        // non-empty field.
        setTextPosition(slideUpEditText3, slideUpEditText2, slideUpEditText4, 0, -1);
    }

    public void setHintText(String ssnHintText) {
        HmLog.d(TAG, "setHintText", "e1234 - entered");
        slideUpHint.setText(ssnHintText);
        slideUpHintBack.setText(ssnHintText);
    }

    public void setEditTextPositions() {
        setTextPosition(slideUpEditText3, slideUpEditText2, slideUpEditText4, 0, -1);
    }

    /**
     * With a real cell and a saved cursor it focuses that cell at the cursor clamped to the field
     * length, but steps back to the end of the previous field when that one is not full: cell 4
     * with a second field shorter than 2 focuses the second, cell 2 with a first field shorter
     * than 3 focuses the first. Otherwise it focuses the end of the last non-empty field, checking
     * the third, then the second, then the first.
     */
    private static void setTextPosition(HmEditText editText3  , HmEditText editText2, HmEditText editText4, int editTextCell, int cursorPosition) {
        if (editTextCell > 0 &&
                cursorPosition > -1) {
            if (editTextCell == 4) {
                if (editText2.length() < 2) {
                    editText2.requestFocus();
                    editText2.setSelection(editText2.length());
                } else {
                    editText4.requestFocus();
                    editText4.setSelection(Math.min(Math.max(cursorPosition, 0), editText4.length()));
                }
            }
            if (editTextCell == 2) {
                if (editText3.length() < 3) {
                    editText3.requestFocus();
                    editText3.setSelection(editText3.length());
                } else {
                    editText2.requestFocus();
                    editText2.setSelection(Math.min(Math.max(cursorPosition, 0), editText2.length()));
                }
            }
            if (editTextCell == 3) {
                editText3.requestFocus();
                editText3.setSelection(Math.min(Math.max(cursorPosition, 0), editText3.length()));
            }

        } else {
            if (editText4.length() > 0) {
                HmLog.d(TAG, "setTextPosition", "e1234 - edit 4 request focus");
                editText4.requestFocus();
                editText4.setSelection(editText4.length());
            } else if (editText2.length() > 0) {
                HmLog.d(TAG, "setTextPosition", "e1234 - edit 2 request focus");
                editText2.requestFocus();
                editText2.setSelection(editText2.length());
            } else {
                HmLog.d(TAG, "setTextPosition", "e1234 - edit 3 request focus");
                editText3.requestFocus();
                editText3.setSelection(editText3.length());
                HmLog.d(TAG, "setTextPosition", "e1234 - edit 3 editText3 length = " + editText3.length());
            }
        }
    }

    /**
     * Same joining as getText, but over the fields passed in, so the static watcher can build the
     * full value.
     */
    private static String joinCurrentText(HmEditText editText3  , HmEditText editText2, HmEditText editText4) {
        return editText3.getText().toString().trim() + editText2.getText().toString().trim() + editText4.getText().toString().trim();
    }

    /**
     * Whitespace-only fields count as empty because getText trims each part.
     */
    public boolean hasData() {
        return getText().length() != 0;
    }

    public String getText() {
        String temp = slideUpEditText3.getText().toString().trim() +
                slideUpEditText2.getText().toString().trim() +
                slideUpEditText4.getText().toString().trim();
        return temp;
    }

    /**
     * With forceHide true the first branch is always taken and the keyboard is hidden through the
     * first field; without it nothing happens unless one of the fields has focus.
     */
    public void hideKeyboard(boolean forceHide) {
        if (slideUpEditText3.hasFocus() || forceHide) {
            UiHelper.hideKeyboard(slideUpEditText3);
        } else if (slideUpEditText2.hasFocus() || forceHide) {
            UiHelper.hideKeyboard(slideUpEditText2);
        } else if (slideUpEditText4.hasFocus() || forceHide) {
            UiHelper.hideKeyboard(slideUpEditText4);
        }
    }

    /**
     * Every callback first re-reads the weak references to the control and the three fields and
     * does nothing when any of them has been cleared.
     */
    private static class HmSsnPartTextWatcher implements TextWatcher {

        private static final String TAG = HmSsnPartTextWatcher.class.getSimpleName();

        private WeakReference<HmSlideUpSsnText> mWeakSlideUp;
        private WeakReference<HmEditText> mWeakEditText3;
        private WeakReference<HmEditText> mWeakEditText2;
        private WeakReference<HmEditText> mWeakEditText4;
        /**
         * 3, 2 or 4, naming which of the three fields this watcher is attached to.
         */
        private int editTextCell;
        private boolean mDeleting;
        private boolean mAdding;
        /**
         * Set from outside by ignoreNext and by the abandon branch; while true, beforeTextChanged
         * records nothing and afterTextChanged only clears it.
         */
        boolean mIgnore;
        /**
         * Text of this watcher's field before an insertion that would overflow nine characters,
         * put back in afterTextChanged.
         */
        private String mResetText;
        private boolean mAbandon;
        /**
         * Cursor start in this watcher's field before the change; -1 until the first recorded
         * change, and the restore step only runs when it is above -1.
         */
        private int mSaveSelection;
        private boolean mDeletingLast;

        HmSsnPartTextWatcher(HmSlideUpSsnText slideUpSsnText, HmEditText editText3  , HmEditText editText2, HmEditText editText4, int editTextCell) {
            mWeakEditText3 = new WeakReference<>(editText3);
            mWeakEditText2 = new WeakReference<>(editText2);
            mWeakEditText4 = new WeakReference<>(editText4);
            mWeakSlideUp = new WeakReference<>(slideUpSsnText);
            this.editTextCell = editTextCell;
            mSaveSelection = -1;
        }

        /**
         * Re-splits a joined value over the three fields and focuses the end of the last field
         * with text. It does not set any ignore flags itself, so every caller calls ignoreNext
         * first; that also covers the nested callback fired on this watcher's own field.
         */
        public void setText(String ssn) {
            HmEditText editText4;
            String[] atoms;

                HmEditText editText3 = mWeakEditText3.get();
                if (editText3 != null) {
                    HmEditText editText2 = mWeakEditText2.get();
                    if (editText2 != null) {
                        editText4 = mWeakEditText4.get();
                        if (editText4 != null) {
                            atoms = HmSlideUpSsnText.getSsnAtoms(ssn);
                            editText3.setText(atoms[0]);
                            editText2.setText(atoms[1]);
                            editText4.setText(atoms[2]);

                            if (Helper.hasData(atoms[2])) {
                                HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e1234 - edit 4 request focus");
                                editText4.requestFocus();
                                editText4.setSelection(atoms[2].length());
                            } else if (Helper.hasData(atoms[1])) {
                                HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e1234 - edit 2 request focus");
                                editText2.requestFocus();
                                editText2.setSelection(atoms[1].length());
                            } else {
                                HmLog.d(TAG, "HmSsnPartTextWatcher - setText", "e1234 - edit 3 request focus");
                                editText3.requestFocus();
                                editText3.setSelection(atoms[0] != null ? atoms[0].length() : 0);
                            }
                        }
                    }
                }
        }

        /**
         * Unused; all work happens in beforeTextChanged and afterTextChanged.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            HmLog.d(TAG, "beforeTextChanged", "e1234 - before ignore - cell = " + editTextCell);
            if (!mIgnore) {
                // Any change that inserts nothing counts as a deletion, including clearing a
                // selection.
                mDeleting = after == 0;
                mAdding = after > 0;
                HmLog.d(TAG, "beforeTextChanged", "e1234 - after ignore - cell = " + editTextCell);
                HmEditText editText3 = mWeakEditText3.get();
                if (editText3 != null) {
                    HmEditText editText2 = mWeakEditText2.get();
                    if (editText2 != null) {
                        HmEditText editText4 = mWeakEditText4.get();
                        if (editText4 != null) {
                            // A digit added to a full 9-digit number is undone in afterTextChanged
                            mAbandon = (editText2.length() + editText3.length() + editText4.length() == 9) &&
                                    after > count;
                            HmLog.d(TAG, "beforeTextChanged", "e1234 - mAbandon = " + mAbandon);
                            HmLog.d(TAG, "beforeTextChanged", "e1234 - mAbandon-editTextCell = " + editTextCell);
                            switch (editTextCell) {
                                case 3:
                                    // Only this watcher's own field is read, so mSaveSelection is
                                    // the cursor in the field being edited.
                                    mSaveSelection = editText3.getSelectionStart();
                                    if (mAbandon) {
                                        mResetText = editText3.getText().toString();
                                    }
                                    break;
                                case 2:
                                    mSaveSelection = editText2.getSelectionStart();
                                    if (mAbandon) {
                                        mResetText = editText2.getText().toString();
                                    }
                                    break;
                                case 4:
                                    mSaveSelection = editText4.getSelectionStart();
                                    if (mAbandon) {
                                        mResetText = editText4.getText().toString();
                                    }
                                    break;
                            }
                            HmLog.d(TAG, "beforeTextChanged", "e1234 - mSaveSelection = " + mSaveSelection);
                        }
                    }
                }
            }
        }

        /**
         * Three outcomes: an ignored change only clears the flag, an abandoned change restores the
         * saved text and cursor, and any other change is handled per field and then reported
         * through onTextChanged.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            HmLog.d(TAG, "afterTextChanged", "e1234 - entered - cell = " + editTextCell);
            HmSlideUpSsnText ssnText = mWeakSlideUp.get();
            if (ssnText != null) {
                if (mIgnore) {
                    HmLog.d(TAG, "afterTextChanged", "e1234 - turning off ignore - cell = " + editTextCell);
                    mIgnore = false;
                } else {
                    HmLog.d(TAG, "afterTextChanged", "e1234 - after ignore - editTextCell = " + editTextCell);
                    HmEditText editText3 = mWeakEditText3.get();
                    if (editText3 != null) {
                        HmEditText editText2 = mWeakEditText2.get();
                        if (editText2 != null) {
                            HmEditText editText4 = mWeakEditText4.get();
                            if (editText4 != null) {
                                if (mAbandon) {
                                    HmLog.d(TAG, "afterTextChanged", "e1234 - in abandon - editTextCell = " + editTextCell);
                                    switch (editTextCell) {
                                        case 3:
                                            // mSsnWatcher3 is this watcher; setting its flag first
                                            // keeps the nested callback from restoring the text
                                            // from being handled as a new edit.
                                            ssnText.mSsnWatcher3.mIgnore = true;
                                            editText3.setText(mResetText);
                                            if (mSaveSelection > -1) {
                                                editText3.setSelection(mSaveSelection);
                                            }
                                            break;
                                        case 2:
                                            ssnText.mSsnWatcher2.mIgnore = true;
                                            editText2.setText(mResetText);
                                            if (mSaveSelection > -1) {
                                                editText2.setSelection(mSaveSelection);
                                            }
                                            break;
                                        case 4:
                                            ssnText.mSsnWatcher4.mIgnore = true;
                                            editText4.setText(mResetText);
                                            if (mSaveSelection > -1) {
                                                editText4.setSelection(mSaveSelection);
                                            }
                                            break;
                                    }
                                    HmLog.d(TAG, "afterTextChanged", "e1234 - in abandon - editTextCell = " + editTextCell);
                                } else {
                                    // Joined after the edit, so fields may briefly be one
                                    // character over their width here.
                                    String newSsn = joinCurrentText(editText3, editText2, editText4);
                                    HmLog.d(TAG, "afterTextChanged", "e1234 - newSsn length = " + newSsn.length());
                                    switch (editTextCell) {
                                        case 3:
                                            HmLog.d(TAG, "afterTextChanged", "e1234 - case 3 - editTextCell = " + editTextCell);
                                            // The first field has overflowed by one. Example:
                                            // "123", "45", "678" with the cursor at 3 and '9'
                                            // typed gives "123945678", split to "123", "94",
                                            // "5678", and since the cursor was at 3 focus goes to
                                            // the second field after the '9'. Typing at cursor 1
                                            // instead gives "192", "34", "5678" with focus in the
                                            // first field at 2.
                                            if (editable.length() == 4) {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length 4");
                                                ssnText.ignoreNext();
                                                setText(newSsn);
                                                if (mSaveSelection == 3) {
                                                    editText2.requestFocus();
                                                    editText2.setSelection(1);
                                                } else {
                                                    editText3.requestFocus();
                                                    editText3.setSelection(mSaveSelection + 1);
                                                }
                                            } else if(editable.length() == 3) {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length 3");
                                                editText2.setEnabled(true);
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - edit text 2 request focus");
                                                editText2.requestFocus();
                                                editText2.setSelection(editText2.length());
                                            } else {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length < 3");
                                                if (mDeleting) {
                                                    HmLog.d(TAG, "afterTextChanged", "e1234 - deleting");
                                                    ssnText.ignoreNext();
                                                    setText(newSsn);
                                                    setTextPosition(editText3, editText2, editText4, editTextCell, mSaveSelection);
                                                }
                                            }
                                            break;
                                        case 2:
                                            HmLog.d(TAG, "afterTextChanged", "e1234 - case 2");
                                            // The second field has overflowed by one. Example:
                                            // "123", "45", "678" with the cursor at 2 and '9'
                                            // typed gives "123459678", split to "123", "45",
                                            // "9678", and focus moves to the third field at 1.
                                            if (editable.length() == 3) {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length 3");
                                                ssnText.ignoreNext();
                                                setText(newSsn);
                                                if (mSaveSelection == 2) {
                                                    editText4.requestFocus();
                                                    editText4.setSelection(1);
                                                } else {
                                                    editText2.requestFocus();
                                                    editText2.setSelection(mSaveSelection + 1);
                                                }
                                            } else if(editable.length() == 2) {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length 2");
                                                editText4.setEnabled(true);
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - edit text 4 request focus");
                                                editText4.requestFocus();
                                                editText4.setSelection(editText4.length());
                                            } else {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - text length < 2");
                                                // Example: "123", "45", "678" with backspace at the
                                                // end of the second field records cursor 2, joins
                                                // "1234678", splits to "123", "46", "78", and
                                                // setTextPosition focuses the second field at 2.
                                                if (mDeleting) {
                                                    HmLog.d(TAG, "afterTextChanged", "e1234 - deleting");
                                                    ssnText.ignoreNext();
                                                    setText(newSsn);
                                                    setTextPosition(editText3, editText2, editText4, editTextCell, mSaveSelection);
                                                }
                                                // While the second field is short and the third is
                                                // empty, the third stays disabled until the second
                                                // reaches two characters again.
                                                if (editText4.getText().length() == 0) {
                                                    HmLog.d(TAG, "afterTextChanged", "e1234 - edit 4 text length == 0 - setEnabled to false");
                                                    editText4.setEnabled(false);
                                                }
                                            }
                                            break;
                                        case 4:
                                            HmLog.d(TAG, "afterTextChanged", "e1234 - case 4");
                                            // The last field shifts nothing when it shrinks; once
                                            // it is empty focus goes back to the end of the second
                                            // field.
                                            if (editable.length() == 0) {
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - edit 4 text length == 0 - request focus");
                                                HmLog.d(TAG, "afterTextChanged", "e1234 - edit text 2 request focus");
                                                editText2.requestFocus();
                                                editText2.setSelection(editText2.length());
                                            }
                                            break;
                                    }
                                    // Reported after every accepted edit, including ones that
                                    // moved no text or focus.
                                    if (ssnText.onTextChanged != null) {
                                        HmLog.d(TAG, "onTextChanged", "e1234 - call textChanged()");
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
}
