/*
 * A compound edit control that inflates a layout with an edit field, an overlay text view, an
 * underline and two hint views, then animates a sliding hint through HmSlideUpFieldAnimate. The
 * constructors run init, which reads styled attributes, loads an in and an out AnimatorSet, runs
 * the in set once, and applies digits, editability and max length in that order. slideOut and
 * slideIn play the out or in set and keep mExpanded in step, which the focus helpers read to
 * decide whether to slide before focusing. In editable mode a click on the control slides the hint
 * out, and losing focus with blank text slides it back in. Detaching from the window stops both
 * sets.
 */
package com.ixvero.android.ui.controls;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.util.UiHelper;

public class HmSlideUpEditText extends RelativeLayout {

    private static final String TAG = HmSlideUpEditText.class.getSimpleName();

    public boolean mCancelFocus;
    /**
     * Set true by slideOut and false by slideIn or by focus loss on blank text;
     * requestSlideUpFocus and setFocusAfterSlideIn branch on it.
     */
    public boolean mExpanded;

    /**
     * Inflating with attachToRoot true returns the root, so this is the control itself and
     * listeners set on it react to clicks anywhere on the control.
     */
    private View mView;

    protected HmEditText slideUpEditText;

    protected HmTextView slideUpEditTextView;

    private View slideUpUnderline;
    /**
     * Holds the field's colors only between a disable and the next enable; it is cleared once
     * restored so later enables keep the current colors.
     */
    private ColorStateList slideUpDefaultTextColors;
    private HmTextView slideUpHint;
    private AnimatorSet slideUpInAnimatorSet;
    private AnimatorSet slideUpOutAnimatorSet;

    private HmSlideUpFieldAnimate slideUpHelper;
    private OnEditFocusChanged onEditFocusChanged;

    /**
     * The null check only matters if this is called before init has created the helper.
     */
    public void setRequestFocusAfterFirstSlideOut(boolean state){
        if(slideUpHelper != null){
            slideUpHelper.setRequestFocusAfterFirstSlideOut(state);
        }
    }

    public void setOnEditFocusChanged(OnEditFocusChanged onEditFocusChanged) {
        this.onEditFocusChanged = onEditFocusChanged;
    }

    public HmEditText getSlideUpEditText() {
        return slideUpEditText;
    }

    public HmTextView getSlideUpEditHint() {
        return slideUpHint;
    }

    public interface OnEditFocusChanged {
        void focusLost();

        void focusGot();
    }

    public HmSlideUpEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HmSlideUpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HmSlideUpEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setEditable(boolean editable) {

        HmLog.d(TAG, "setEditable", "bbbbb - entered - nulling listeners");

        // Both root listeners are cleared first so that a non-editable control keeps no click
        // handler from an earlier editable call.
        mView.setOnClickListener(null);

        mView.setOnFocusChangeListener(null);

        if (editable) {
            HmLog.d(TAG, "setEditable", "bbbbb - editable true");
            slideUpEditText.setEnabled(true);
            slideUpEditText.setFocusableInTouchMode(true);
            if (slideUpDefaultTextColors != null) {
                slideUpEditText.setTextColor(slideUpDefaultTextColors);
                slideUpDefaultTextColors = null;
            }
            slideUpEditText.setOnLongClickListener(null);

            // Clicking the control permits the helper to request focus, then slides the hint out
            // with requestFocus true.
            mView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setAllowRequestFocus(true);
                    slideOut(true);
                }
            });

            slideUpEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v,final boolean hasFocus) {
                    if (!hasFocus) {
                        HmLog.d(TAG, "setEditable", "bbbbb - setOnFocusChangeListener - hiding keyboard");
                        if(onEditFocusChanged != null)
                            onEditFocusChanged.focusLost();

                        UiHelper.hideKeyboard(v);
                        // slide the hint back in when the field was left empty
                        if (Helper.isNullorEmptyTrimmed(slideUpEditText.getText().toString())) {
                            HmLog.d(TAG, "setEditable", "bbbbb - setOnFocusChangeListener - has data animating in");
                            // Uses the two-argument overload with mode 2, the same mode slideIn
                            // passes, and marks the field collapsed so the next click slides it
                            // out again.
                            slideUpHelper.performField(slideUpInAnimatorSet, 2);
                            mExpanded = false;
                        }
                    } else {
                        if(onEditFocusChanged != null)
                            onEditFocusChanged.focusGot();
                    }
                }
            });
        } else {
            HmLog.d(TAG, "setEditable", "bbbbb - editable false");
            // Colors are captured only while the field is still enabled, so a second disable does
            // not store the inactive color as the default.
            if (slideUpEditText.isEnabled()) {
                slideUpDefaultTextColors = slideUpEditText.getTextColors();
            }
            slideUpEditText.setEnabled(false);
            slideUpEditText.setFocusable(false);
            slideUpEditText.setTextColor(UiHelper.getColor(R.color.hm_guide_text_input_inactive));


            // Returning true consumes the long press, so the disabled field gets no default
            // long-press handling.
            slideUpEditText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HmSlideUpEditText, defStyle, 0);

        HmLog.d(TAG, "init", "bbbbb - entered");
        //inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.view_slide_up_edit, this, true);

        slideUpEditText = (HmEditText) mView.findViewById(R.id.slide_up_edit);

        slideUpEditTextView = (HmTextView) mView.findViewById(R.id.hm_slide_up_edit_textview);
        slideUpEditTextView.setVisibility(View.GONE);

        slideUpUnderline = mView.findViewById(R.id.hm_slide_up_line);
        // Attributes are read by position within the HmSlideUpEditText styleable; indices 0 to 3
        // give the hint, digits, max length and editable flag used below.
        final String hint = a.getString(0);

        slideUpHint = (HmTextView) mView.findViewById(R.id.hm_slide_up_edit_hint);
        slideUpHint.setText(hint);

        final HmTextView slideUpHintBack = (HmTextView) mView.findViewById(R.id.hm_slide_up_edit_hint_back);
        // The same hint text goes to both hint views the helper animates.
        slideUpHintBack.setText(hint);

        slideUpInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_in_field);
        slideUpOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.animator_slide_out_field);

        slideUpHelper = new HmSlideUpFieldAnimate(slideUpEditText, slideUpHint, slideUpHintBack, isInEditMode());
        // One initial run of the in set through the helper, with mode 0, before any user
        // interaction.
        slideUpHelper.performField(slideUpInAnimatorSet, 0);

        final String digits = a.getString(1);

        HmLog.d(TAG, "onCreate", "bbbbb - digits = " + digits);
        setDigits(digits);

        // A missing value reads as -1, and only a positive length installs a filter after
        // setEditable has run.
        final int maxLength = a.getInt(2, -1);
        HmLog.d(TAG, "onCreate", "bbbbb - maxLength = " + maxLength);

        final boolean editable = a.getBoolean(3, true);
        // The TypedArray is recycled only after the last read; reading from it afterwards is not
        // allowed.
        a.recycle();

        setEditable(editable);

        if (maxLength > 0) {
            setMaxLength(maxLength);
        }
    }

    /**
     * An expanded field only needs focus; a collapsed one is slid out with requestFocus false
     * instead of being focused directly.
     */
    public void requestSlideUpFocus() {
        if(mExpanded)
            getSlideUpEditText().requestFocus();
        else
            slideOut();
    }

    /**
     * The parameter, not this control, is acted on when this control's in animation ends: a
     * collapsed target is slid out and its edit field focused, an expanded one gets focus on the
     * control itself.
     */
    public void setFocusAfterSlideIn(HmSlideUpEditText slideUpEditText) {

        slideUpHelper.setInOnAnimatorListener(new HmSlideUpFieldAnimate.OnInAnimatorListener() {

            @Override
            public void onAnimatorEnd() {
                if (!slideUpEditText.mExpanded) {
                    slideUpEditText.slideOut();
                    slideUpEditText.getSlideUpEditText().requestFocus();
                } else {
                    slideUpEditText.requestFocus();
                }

            }
        });

    }

    /**
     * The flag is stored on the helper, which reads it when the animation finishes.
     */
    public void setAllowRequestFocus(boolean requestFocus) {
        HmLog.d(TAG, "init", "bbbbb - setEditable");
        slideUpHelper.mRequestFocus = requestFocus;
    }

    public void setUnderlineSelection(boolean selected) {
        slideUpUnderline.setSelected(selected);
    }

    /**
     * mExpanded is set as soon as the animation starts, not when it ends.
     */
    public void slideOut(boolean requestFocus) {
        slideUpHelper.performField(slideUpOutAnimatorSet, 1, requestFocus);

        mExpanded = true;
    }

    public void slideOut() {
        slideOut(false);
    }


    public void slideIn() {
        slideUpHelper.performField(slideUpInAnimatorSet, 2, false);

        mExpanded = false;
    }


    public void setInputType(int type) {
        slideUpEditText.setInputType(type);
    }

    public void setDigits(String digits) {
        if (digits != null) {
            slideUpEditText.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
    }

    /**
     * Replaces every existing input filter with one length filter, so a later call overrides an
     * earlier limit instead of adding to it.
     */
    public void setMaxLength(int length) {

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        slideUpEditText.setFilters(FilterArray);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        HmLog.d(TAG, "onAttachedToWindow", "bbbbb - entered");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        HmLog.d(TAG, "onDetachedFromWindow", "bbbbb - entered");
        // Stopping the sets here keeps their listeners from running against a detached view.
        cancelAnimations();
    }

    public void cancelAnimations() {

        if (slideUpInAnimatorSet != null){
            // Listeners are removed before end so that end's completion callbacks do not run.
            slideUpInAnimatorSet.removeAllListeners();
            slideUpInAnimatorSet.end();
            slideUpInAnimatorSet.cancel();
        }

        if (slideUpOutAnimatorSet != null){
            slideUpOutAnimatorSet.removeAllListeners();
            slideUpOutAnimatorSet.cancel();
            slideUpOutAnimatorSet.end();
        }
    }

    /**
     * Listeners are removed only after cancel, so they still receive this cancel's callbacks.
     */
    public void cancelOutAnimation() {
        if (slideUpOutAnimatorSet != null) {
            slideUpOutAnimatorSet.cancel();
            slideUpOutAnimatorSet.removeAllListeners();
        }
    }

    public void cancelRequestFocus(){
        slideUpHelper.mCancelRequestFocus = true;
    }

}
