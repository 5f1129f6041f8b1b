/*
 * Runs one onboarding screen that collects an income amount on a Year or Month basis and a move-in
 * choice, which is either a preset spinner entry or a date picked in a calendar dialog. All edits
 * go into currentUserInfo, a working copy created in onCreate that setIncomeData fills from the
 * application user and store manager each time the view is built. The selection listeners and the
 * income watcher are attached at the end of that load, so restoring values does not count as user
 * input. User changes post a "DataChanged" GenericEvent on the default EventBus, and "FocusIncome"
 * events are handled only between onStart and onStop. isModified compares the working copy with
 * the stored user, and isPreapprovalComplete checks that an income and a move-in choice both
 * exist.
 */
package com.ixvero.android.ui.onboarding;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.common.adapters.StandardSpinnerAdapter;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.util.HmCurrencyTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for the income type placeholder, the move layout and the move date
 * text, and receives the calendar dialog's result through onDateSet.
 */
public class HmOnboardingIncomeFragment extends HmGenericBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private static 			final 		String 									TAG = HmOnboardingIncomeFragment.class.getSimpleName();

	/**
	 * Returns the same working copy that the listeners edit, not a snapshot, so callers see later
	 * edits.
	 */
	public 								HmUserExtended 							getCurrentUserInfo()								{ HmLog.d(TAG, "getCurrentUserInfo", "h6666 - currentUserInfo == null: " + (currentUserInfo == null)); return currentUserInfo; }
	/**
	 * Created in onCreate and never replaced, so it survives the view rebuild in
	 * onConfigurationChanged, while setIncomeData reloads its income and type on every build.
	 */
	private 							HmUserExtended 							currentUserInfo;

	/**
	 * Position 0 is the prompt string and the rest come from HmOnboardingManager.getMoveInList();
	 * the last position is the one that opens the date picker.
	 */
	private 							StandardSpinnerAdapter  				moveDateAdapter;
	private 							AdapterView.OnItemSelectedListener 		mOnItemSelectedListener;
	/**
	 * Holds a picked or parsed move-in date; it is set to null whenever a non-last spinner entry
	 * is chosen, and setPickerDialog's cancel handler checks it to tell whether any date exists.
	 */
	private 							GregorianCalendar 						mMoveDate;
	private 							HmTextView 								mMovingDateTextView;
	private 							HmSpinner 								mMoveDateSpinner;

	/**
	 * Taken from the application context when the fragment is constructed; acquireIncome uses it
	 * to force the soft keyboard open.
	 */
	public 								InputMethodManager 			  			imm = (InputMethodManager) HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

	/**
	 * Slides the move-in spinner and its two hint views in and out; its mRequestFocus flag asks
	 * the out animation listener to open the dropdown.
	 */
	private 							HmSlideUpFieldAnimate					moveHelper;

	private 							HmSlideUpEditText 						incomeLayout;
	private 							HmEditText 								incomeEditText;
	private 							HmTextView                              incomeTypeTextView;
	private 							StandardSpinnerAdapter  				mIncomeTypeAdapter;		// type is either Year or Month
	private                             HmSpinner                               mIncomeTypeSpinner;
	private                             AdapterView.OnItemSelectedListener      mIncomeTypeOnItemSelectedListener;
	private                             ImageView                               mInfoImage; 			// "i" information icon

	/**
	 * While true, the move-date listener swallows exactly one selection callback and clears the
	 * flag; setIncomeData raises it around its programmatic selections and initialize lowers it.
	 */
	private                             boolean                                 mUpdatingDate;
	private AnimatorSet 	moveInAnimatorSet;
	private AnimatorSet 	moveOutAnimatorSet;
	/**
	 * While true, selecting the last move-date entry does not open the picker; the out animation
	 * listener clears it when the field finishes sliding out.
	 */
	private 							boolean                                 mFirstSpinnerLoad               = true;		// workaround - set selection fires a date change
	/**
	 * The first income type selection callback after a load is ignored and clears this flag.
	 */
	private                             boolean                                 mFirstMonthYearSpinnerLoad      = true;		// workaround - set selection fires a selection change

	/**
	 * Takes no arguments; all state is loaded later from the application user.
	 */
	public static HmOnboardingIncomeFragment newInstance() {
        return new HmOnboardingIncomeFragment();
    }



	@Override
	public void onCreate(Bundle savedInstanceState) {
		HmLog.d(TAG, "onCreate", "j1234 - entered");
		super.onCreate(savedInstanceState);

		HmLog.d(TAG, "onCreate", "j1234 - currentUserInfo created");
		currentUserInfo = new HmUserExtended();
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onConfigurationChanged also calls this method, so everything below rebuilds the views
		// and listeners and runs setIncomeData again.
		View view = inflater.inflate(R.layout.fragment_onboarding_income, container, false);

		HmLog.d(TAG, "onCreateView", "j1234 - entered");

		incomeLayout = (HmSlideUpEditText) view.findViewById(R.id.hm_onboarding_income_layout);
		incomeEditText = incomeLayout.getSlideUpEditText();
		// Digits only; the HmCurrencyTextWatcher added below formats the text, and
		// processIncomeSelectionChange unmasks it before parsing.
		incomeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		incomeEditText.setRawInputType(Configuration.KEYBOARD_12KEY);


		// Because the prompt sits at index 0, setSelection(0) means that no move-in choice has
		// been made.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.hm_tap_here_to_choose));
		list.addAll(HmOnboardingManager.getMoveInList());

		RelativeLayout moveLayout = (RelativeLayout) view.findViewById(R.id.hm_onboarding_move_layout);
		// A tap here runs the move layout case of onClick, which slides the spinner out and then
		// opens it.
		moveLayout.setOnClickListener(this);

		moveDateAdapter = new StandardSpinnerAdapter(getActivity(), R.layout.spinner_profile, R.layout.spinner_profile_dropdown, list);
		mMoveDateSpinner = (HmSpinner) view.findViewById(R.id.hm_profile_move_date_spinner);

		mMoveDateSpinner.setSpinnerEventsListener(new HmSpinner.OnSpinnerEventsListener()
		{
			@Override
			public void onSpinnerOpened()
			{
				// Hides the keyboard from the income field so that it does not cover the dropdown.
				UiHelper.hideKeyboard(incomeEditText);
			}

			@Override
			public void onSpinnerClosed() { }
		});

		mMoveDateSpinner.setAdapter(moveDateAdapter);
		mMovingDateTextView = (HmTextView) view.findViewById(R.id.hm_onboarding_moving_date_text_view);
		mMovingDateTextView.setOnClickListener(this);
		// Stays hidden until a date is loaded in setIncomeData or picked in onDateSet.
		mMovingDateTextView.setVisibility(View.GONE);

		HmTextView moveHint = (HmTextView) view.findViewById(R.id.hm_onboarding_move_hint);
		HmTextView moveHintBack = (HmTextView) view.findViewById(R.id.hm_onboarding_move_hint_back);

		moveInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_slide_in_field);
		moveOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_slide_out_field);



		moveHelper = new HmSlideUpFieldAnimate(mMoveDateSpinner, moveHint, moveHintBack, false);

		moveHelper.setOnOutAnimatorListener(new HmSlideUpFieldAnimate.OnOutAnimatorListener()
		{
			@Override
			public void onAnimatorEnd()
			{
				HmLog.d(TAG, "setOnOutAnimatorListener", "s1234 - mFirstSpinnerLoad = " + mFirstSpinnerLoad);

				// Opens the dropdown only when onClick asked for focus and the fragment is still
				// showing, so a restore-time animation never pops the list open.
				if (moveHelper.mRequestFocus && isVisible()) mMoveDateSpinner.performClick();

				HmLog.d(TAG, "setOnOutAnimatorListener", "s1234 - set mFirstSpinnerLoad = false");
				// From now on, choosing the last entry opens the picker.
				mFirstSpinnerLoad = false;
			}
		});

		// Starts with the field collapsed and the hint showing.
		moveHelper.performField(moveInAnimatorSet, 0);

		mMoveDateSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false leaves the touch to the spinner's own handling, so the dropdown
				// still opens after the focus change.
				if (event.getAction() == MotionEvent.ACTION_DOWN) mMoveDateSpinner.requestFocus(); // clear the focus from the edit text if it has one
				return false;
			}
		});

		mMoveDateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus slides the field back in and hides any keyboard; gaining focus
				// hides the income field's keyboard.
				if (!hasFocus)
				{
					UiHelper.hideKeyboard(v);
					moveHelper.performField(moveInAnimatorSet, 2);
				}
				else
				{
					UiHelper.hideKeyboard(incomeEditText);
				}
			}
		});

		mOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				HmLog.d(TAG, "onItemSelected", "kkkkk - position = " + position);
				HmLog.d(TAG, "onItemSelected", "kkkkk - mUpdatingDate = " + mUpdatingDate);
				// This branch consumes one programmatic selection and posts no DataChanged event.
				if (mUpdatingDate)
				{
					HmLog.d(TAG, "onItemSelected", "kkkkk - mUpdatingDate - exiting");
					mUpdatingDate = false;
				}
				else
				{
					// The last position stands for a picked date, so instead of storing text it
					// opens the calendar dialog, and onDateSet records the result.
					if (position == moveDateAdapter.getCount() - 1)
					{
						HmLog.d(TAG, "onItemSelected", "kkkkk - calling setPickerDialog");
						HmLog.d(TAG, "onItemSelected", "s1234 - mFirstSpinnerLoad = " + mFirstSpinnerLoad);
						if (!mFirstSpinnerLoad) setPickerDialog();
					}
					else
					{
						HmLog.d(TAG, "onItemSelected", "kkkkk - calling processMovingDateSelectionChange = " + position);
						mMovingDateTextView.setVisibility(View.GONE);
						// Reads the spinner's current item before mMoveDate is cleared; choosing
						// position 0 stores the prompt string itself as the move-in text.
						processMovingDateSelectionChange();
						mMoveDate = null;
					}

					HmLog.d(TAG, "mOnItemSelectedListener.onItemSelected", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
					// Posted for both user branches, including the picker case before any date is
					// picked.
					EventBus.getDefault().post(new GenericEvent("DataChanged"));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};

		// Formats the digits as currency while typing; IncomeTextWatcher is added only at the end
		// of setIncomeData.
		incomeEditText.addTextChangedListener(new HmCurrencyTextWatcher(incomeEditText));
		// Index 0 is Year and index 1 is Month; setIncomeData and onClick select by these
		// positions.
		List<String> typeList = new ArrayList<>();
		typeList.add(getString(R.string.hm_year));
		typeList.add(getString(R.string.hm_month));

		incomeTypeTextView = (HmTextView) view.findViewById(R.id.hm_income_type_textview);
		incomeTypeTextView.setOnClickListener(this);

		mIncomeTypeAdapter = new StandardSpinnerAdapter(getActivity(), R.layout.hm_spinner_income_type, R.layout.hm_spinner_income_type_dropdown, typeList);
		mIncomeTypeSpinner = (HmSpinner) view.findViewById(R.id.hm_income_type);

		mIncomeTypeSpinner.setSpinnerEventsListener(new HmSpinner.OnSpinnerEventsListener()
		{
			@Override
			public void onSpinnerOpened()
			{
				UiHelper.hideKeyboard(incomeEditText);
			}

			@Override
			public void onSpinnerClosed() { }
		});

		HmLog.d(TAG, "onCreateView", "h5555 - setAdapter");
		mIncomeTypeSpinner.setAdapter(mIncomeTypeAdapter);


		mIncomeTypeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					HmLog.d(TAG, "mIncomeTypeOnItemSelectedListener.onItemSelected", "h5555 - currentUserInfo == null: " + (currentUserInfo == null));

					// Skips the first callback after a load, which comes from setIncomeData's
					// setSelection rather than from the user.
					if ((currentUserInfo != null) && !mFirstMonthYearSpinnerLoad ) {
						HmLog.d(TAG, "mIncomeTypeOnItemSelectedListener.onItemSelected", "h5555 - setting current item");
						String selection = mIncomeTypeSpinner.getSelectedItem().toString();
						if (selection.equals(getString(R.string.hm_month_slash_year))) {
							currentUserInfo.incomeType = null; // restore to default
							EventBus.getDefault().post(new GenericEvent("DataChanged"));
						} else {
							// The income split depends on the type, so the amount is recomputed at
							// once under the new basis.
							currentUserInfo.incomeType = selection;
							processIncomeSelectionChange();
						}
					}
					HmLog.d(TAG, "mIncomeTypeOnItemSelectedListener.onItemSelected", "h5555 - setting mFirstMonthYearSpinnerLoad = false");
					// Cleared on every callback, including the skipped one, so only one callback
					// is ever ignored.
					mFirstMonthYearSpinnerLoad = false;
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					// nothing
				}
			};

		// =====================

		final String toolTipText = getString(R.string.hm_income_reason);
		mInfoImage = (ImageView) view.findViewById(R.id.hm_onboarding_income_info_image);
		// Shows the income reason text in a tooltip above the icon.
		mInfoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ UiHelper.showToolTip(getActivity(), mInfoImage, toolTipText, Tooltip.Gravity.TOP, R.style.HomeMeToolTipLayoutTealStyle); }
		});


		HmLog.d(TAG, "onCreateView", "j1234 - calling setIncomeData()");
		// Runs last, once both adapters and all views exist, because it reads the adapters' items
		// and sets selections.
		setIncomeData();

		return view;
	}




	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// With no view yet there is nothing to rebuild.
		ViewGroup rootView = (ViewGroup) getView();
		if (rootView == null) return;
		rootView.removeAllViewsInLayout();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflates a new layout into the existing root with attachToRoot false and then adds it by
		// hand; the working copy is kept, so a move-in text that was already chosen survives the
		// rebuild.
		View aNewView = HmOnboardingIncomeFragment.this.onCreateView(inflater,rootView,null);
		rootView.addView(aNewView);
	}

	@Override
	public void onResume() {
		super.onResume();
		HmLog.d(TAG, "onResume", "j1234 - entered");

		HmLog.d(TAG, "onResume", "h6666 - before initialize - currentUserInfo == null: " + (currentUserInfo == null));
        initialize();
		HmLog.d(TAG, "onResume", "h6666 - after initialize - currentUserInfo == null: " + (currentUserInfo == null));
        HmLog.d(TAG, "onResume", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen first appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	/**
	 * Handles a "FocusIncome" event: a collapsed field is slid out with focus allowed, and an
	 * expanded one takes focus and gets the keyboard at once.
	 */
	public void acquireIncome() {
		HmLog.d(TAG, "acquireIncome", "jjjjj - entering");
		if (!incomeLayout.mExpanded)
		{
			HmLog.d(TAG, "acquireIncome", "jjjjj - not expanded");
			incomeLayout.setAllowRequestFocus(true);
			incomeLayout.slideOut(true);
		}
		else
		{
			incomeEditText.requestFocus();
			if (imm != null)
			{
				HmLog.d(TAG, "acquireIncome", "jjjjj - showing keyboard");
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}


	/**
	 * Undoes the focus requests set by acquireIncome and onClick, and clears the swallow flag used
	 * by the move-date listener.
	 */
	public void initialize() {
		HmLog.d(TAG, "initialize", "hhhhh - initialize");
		mUpdatingDate = false;
		incomeLayout.setAllowRequestFocus(false);
		moveHelper.mRequestFocus = false;
	}

	/**
	 * Runs on every income text change through IncomeTextWatcher and whenever the income type
	 * changes. The unmasked text must be plain digits for parseLong; null or empty text gives 0.
	 * Only one side holds the amount: with a monthly user and unmasked text 4500, incomeMonthly
	 * becomes 4500 and the yearly income 0, while a yearly user gets the reverse.
	 */
	public void processIncomeSelectionChange()
	{
		incomeLayout.setUnderlineSelection(false);

		// =====================

		String incomeText = HmCurrencyTextWatcher.unmaskCurrencyData(incomeEditText.getText().toString() );
		Long income = (!Helper.isNullorEmpty(incomeText)) ? Long.parseLong(incomeText) : 0L;

		HmLog.d(TAG, "processIncomeSelectionChange", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		if (currentUserInfo.isMonthly()) {
			currentUserInfo.incomeMonthly = income;
			currentUserInfo.setIncome(0L);
		} else {
			currentUserInfo.setIncome(income);
			currentUserInfo.incomeMonthly = 0L;
		}

		HmLog.d(TAG, "processIncomeSelectionChange", "h6666 - post data changed event - currentUserInfo == null: " + (currentUserInfo == null));
		EventBus.getDefault().post(new GenericEvent("DataChanged"));
	}

	public String getIncomeType() {
		// Null until onCreateView has run.
		return (mIncomeTypeSpinner == null) ? null : (String) mIncomeTypeSpinner.getSelectedItem();
	}


	/**
	 * Reports a change when the move-in text, the income or the income type differs from the
	 * stored user. A type that was never stored and one never chosen both count as Year, so
	 * together they are no change, while a stored Year against a chosen Month is. A yearly income
	 * is compared with the stored yearly income, null safely; a monthly one is left to
	 * isMonthlyDirty, against the originals saved in setIncomeData.
	 */
	public boolean isModified() {
		boolean modified = false;
		boolean incomeModified;
		HmUser cUser = HmApplication.getUser_2();
		String  incomeType = HmApplication.getInstance().getStoreManager().mIncomeType.getData(HmApplication.getUserId_2());

		if (incomeType == null) incomeType = getString(R.string.hm_year);


		HmLog.d(TAG, "isModified", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		String currentIncomeType;
		if (currentUserInfo.incomeType == null)
		{
			currentIncomeType = getString(R.string.hm_year);
		}
		else
		{
			currentIncomeType = currentUserInfo.incomeType;
		}

		// Any type other than Month, including the default Year, compares yearly amounts.
		if (!currentIncomeType.equals(getString(R.string.hm_month)))
		{
			HmLog.d(TAG, "isModified", "h6666 - not month - currentUserInfo == null: " + (currentUserInfo == null));
			incomeModified = (cUser.getIncome() == null) ? (currentUserInfo.getIncome() != null) : !cUser.getIncome().equals(currentUserInfo.getIncome()); // income in yearly
		}
		else
		{
			HmLog.d(TAG, "isModified", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
			incomeModified = currentUserInfo.isMonthlyDirty();
		}


		HmLog.d(TAG, "isModified", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		// TextUtils.equals treats two null move-in texts as equal.
		modified =
				!TextUtils.equals(cUser.getMove_in_text(), currentUserInfo.getMove_in_text()) 	||
				incomeModified																	||
				!incomeType.equals(currentIncomeType);

		return modified;
	}

	/**
	 * With the last entry selected, only a set mMoveDate writes text, formatted by
	 * HmOnboardingManager; with no date the text is left unchanged. Any other entry stores its own
	 * display text.
	 */
	public void processMovingDateSelectionChange()
	{
		HmLog.d(TAG, "isModified", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		if (mMoveDateSpinner.getSelectedItemPosition() == moveDateAdapter.getCount() - 1) // if date picker
		{
			if (mMoveDate != null)
				currentUserInfo.setMove_in_text(HmOnboardingManager.formatMoveInText(mMoveDate));
		}
		else
		{
			HmLog.d(TAG, "processMovingDateSelectionChange", "hhhhh - spinner text = " + mMoveDateSpinner.getSelectedItem().toString());
			currentUserInfo.setMove_in_text(mMoveDateSpinner.getSelectedItem().toString());
		}
	}


	/**
	 * False before onCreate has created the working copy.
	 */
	public boolean hasIncome() {
		return ((currentUserInfo != null) && currentUserInfo.hasIncome());
	}


	/**
	 *	is pre-approval page complete to consider it done?
	 */

	public boolean isPreapprovalComplete() {
		HmLog.d(TAG, "isPreapprovalComplete", "hhhhh - entered ");
		HmLog.d(TAG, "isPreapprovalComplete", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		HmLog.d(TAG, "isPreapprovalComplete", "hhhhh - income complete: " + ((currentUserInfo.getIncome() != null) && (currentUserInfo.getIncome() != 0)));
		HmLog.d(TAG, "isPreapprovalComplete", "hhhhh - move in text: " + currentUserInfo.getMove_in_text());
		// Any move-in text that starts with "Tap" counts as not chosen, so an income together with
		// a real choice or date is needed.
		return 			(
							currentUserInfo.hasIncome()
						&&
							(Helper.hasData(currentUserInfo.getMove_in_text())) &&
							!(currentUserInfo.getMove_in_text().startsWith("Tap"))
						) ;
	}

	@Override
	public void onPause()
	{
		// Listeners are removed before cancel and end, because both otherwise notify listeners on
		// the sets; end then jumps each set to its final state.
		super.onPause();

		// cancel pending animations
		moveInAnimatorSet.removeAllListeners();
		moveInAnimatorSet.cancel();
		moveInAnimatorSet.end();

		moveOutAnimatorSet.removeAllListeners();
		moveOutAnimatorSet.cancel();
		moveOutAnimatorSet.end();

		// Also stops the income field's own slide animations.
		incomeLayout.cancelAnimations();
	}



	@Override
	public void onStart() {
		super.onStart();
		HmLog.d(TAG, "onStart", "hhhhh - entered");
		HmLog.d(TAG, "onStart", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		// Paired with the unregister in onStop, so onEvent runs only while the fragment is
		// started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		HmLog.d(TAG, "onSaveInstanceState", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		// Skipped when no user info or no income exists.
		if ((currentUserInfo != null) && (currentUserInfo.getIncome() != null))
		{
			// putLong unboxes the yearly income, which is why a null income is skipped.
			outState.putLong("KeyIncomeValue", currentUserInfo.getIncome());
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	@Subscribe
	public void onEvent(GenericEvent event) {
		HmLog.d(TAG, "onEvent", "jjjjj - entering");
		// Only "FocusIncome" is handled; signalText must not be null, since equals is called on
		// it.
		if (event.signalText.equals("FocusIncome")) {
			HmLog.d(TAG, "onEvent", "jjjjj - event - FocusIncome");
			acquireIncome();
		}
	}


    /**
     * Loads stored values into the working copy and the views. Listeners stay detached until every
     * programmatic selection is done, so restoring values neither opens the picker nor counts as
     * an edit.
     */
    public void setIncomeData() {
		HmLog.d(TAG, "setIncomeData", "kkkkk - entered - mMoveDateSpinner.setOnItemSelectedListener(null)");
        mMoveDateSpinner.setOnItemSelectedListener(null); // prevent call of setSelection from triggering
		int incomeTypeIndex = 0;
		Long income;
		String getMoveInText;

		HmLog.d(TAG, "setIncomeData", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		// The stored type must match one of the two adapter items exactly; indexOf returns -1 for
		// any other text, and get(-1) would then throw.
		currentUserInfo.incomeType = HmApplication.getInstance().getStoreManager().mIncomeType.getData(HmApplication.getUserId_2());

		if (currentUserInfo.incomeType != null) {
			HmLog.d(TAG, "setIncomeData", "nnnnn - currentUserInfo.incomeType = " + currentUserInfo.incomeType);

			incomeTypeIndex = mIncomeTypeAdapter.mItems.indexOf(currentUserInfo.incomeType);
			HmLog.d(TAG, "setIncomeData", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
			currentUserInfo.incomeType = mIncomeTypeAdapter.mItems.get(incomeTypeIndex);
			HmLog.d(TAG, "setIncomeData", "nnnnn - setting currentUserInfo.incomeType = " + mIncomeTypeAdapter.mItems.get(incomeTypeIndex));

			HmLog.d(TAG, "setIncomeData", "h5555 - mIncomeTypeSpinner.setSelection ");
			mIncomeTypeSpinner.setSelection(incomeTypeIndex);
			mIncomeTypeSpinner.setVisibility(View.VISIBLE);
			incomeTypeTextView.setVisibility(View.INVISIBLE);
		} else {
			HmLog.d(TAG, "setIncomeData", "nnnnn - currentUserInfo.incomeType = null" + " ... setData to: " + mIncomeTypeAdapter.mItems.get(incomeTypeIndex));
			mIncomeTypeSpinner.setVisibility(View.INVISIBLE);
			incomeTypeTextView.setVisibility(View.VISIBLE);
		}

		// The stored income is yearly; the originals recorded here are what isModified and
		// isMonthlyDirty compare against.
		income = HmApplication.getUser_2().getIncome();
		HmLog.d(TAG, "setIncomeData", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		currentUserInfo.setIncome(income);
		HmLog.d(TAG, "setIncomeData", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
		currentUserInfo.incomeYearlyOriginal = income;
		// Integer division truncates: a yearly 50000 gives a monthly 4166, and a null income gives
		// 0.
		currentUserInfo.incomeMonthly = (income == null) ? 0L : income / 12;
		currentUserInfo.incomeMonthlyOriginal = currentUserInfo.incomeMonthly;

        // For a monthly user the field shows the monthly figure, so a yearly 60000 appears as
        // 5000.
        if (currentUserInfo.isMonthly()) income = currentUserInfo.incomeMonthly;

        // A null or zero income leaves the field empty and collapsed; IncomeTextWatcher is not
        // attached yet, so this setText does not rerun processIncomeSelectionChange.
        if ((income != null) && (income != 0))
        {
            incomeEditText.setText(Long.toString(income));
            HmLog.d(TAG, "setIncomeData", "kkkkk - income: " + incomeEditText.getText().toString());
            if (!currentUserInfo.isMonthly()) currentUserInfo.setIncome(income);
            incomeLayout.slideOut();
        }

		mUpdatingDate = true;

		HmLog.d(TAG, "setIncomeData", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
        // A move-in text already in the working copy, as after a configuration change, takes
        // priority over the stored one.
        if (currentUserInfo.getMove_in_text() != null) {
            getMoveInText = currentUserInfo.getMove_in_text();
        } else {
            getMoveInText = HmApplication.getUser_2().getMove_in_text(); // might be null
            currentUserInfo.setMove_in_text(getMoveInText);
        }

		if (Helper.isNullorEmpty(getMoveInText)) {
			HmLog.d(TAG, "setIncomeData", "kkkkk - getMove_in_text empty ");
			HmLog.d(TAG, "setIncomeData", "kkkkk - setSelection(0)");
			mMoveDateSpinner.setSelection(0); // default is "Tap Here to Choose"
		} else {
			HmLog.d(TAG, "setIncomeData", "kkkkk - getMove_in_text: " + getMoveInText);

			HmLog.d(TAG, "setIncomeData", "s1234 - set mFirstSpinnerLoad = true ");
			mFirstSpinnerLoad = true; // setting the selection fires a selection change that would open the picker

			// A move-in value exists, so the field is slid out to show it.
			moveHelper.performField(moveOutAnimatorSet, 1);


			int index = moveDateAdapter.mItems.indexOf(getMoveInText);

			// Text that is not one of the presets is parsed as a date: a parsed date is shown and
			// the picker entry selected, while unparseable text falls back to the prompt.
			if (index == -1) // we have a date string
			{
				mMoveDate = HmUser.getMoveInDate(getMoveInText);
				if (mMoveDate != null) {
					mMovingDateTextView.setVisibility(View.VISIBLE);
					UiHelper.displayDate(mMovingDateTextView, mMoveDate);

					mMoveDateSpinner.setSelection(moveDateAdapter.getCount()-1);
					HmLog.d(TAG, "setIncomeData", "kkkkk - setSelection(last) - has date");
				}
				else
				{
					mMovingDateTextView.setVisibility(View.GONE);
					mMoveDateSpinner.setSelection(0);
					HmLog.d(TAG, "setIncomeData", "kkkkk - setSelection() - not found - set 0");
				}
			} else {
				mMoveDateSpinner.setSelection(index);
				HmLog.d(TAG, "setIncomeData", "kkkkk - setSelection(index) - found");
			}
		}

		// Lowered before the listener is reattached below.
		mUpdatingDate = false;

		HmLog.d(TAG, "setIncomeData", "h6666 - before event post dataChanged - currentUserInfo == null: " + (currentUserInfo == null));
		// Tells listeners that the loaded values are now in place.
		EventBus.getDefault().post(new GenericEvent("DataChanged"));

		mMoveDateSpinner.setOnItemSelectedListener(mOnItemSelectedListener);

		// Income Type
		HmLog.d(TAG, "setIncomeData", "h5555 - mIncomeTypeSpinner.setOnItemSelectedListener(mIncomeTypeOnItemSelectedListener)");
		mIncomeTypeSpinner.setOnItemSelectedListener(mIncomeTypeOnItemSelectedListener);

		// Added last so the setText above does not recompute the income; every rebuild adds one to
		// its new edit text.
		incomeEditText.addTextChangedListener(new IncomeTextWatcher(this));
    }



	/**
	 * Needs an attached activity, since getActivity() is used without a null check.
	 */
	public void clearFocus() {
		Activity a = getActivity();
		Window w = a.getWindow();
		View view = w.getDecorView();
		view.clearFocus();
	}

	// ===== DATE PICKER DIALOG CODE
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,	int month, int day) {
		// Starts from the current time if no date exists, then overwrites the year, month and day.
		// month is written as Calendar.MONTH, the same zero-based value the dialog was seeded with
		// in setPickerDialog.
		if (mMoveDate == null) {
			mMoveDate = (GregorianCalendar) GregorianCalendar.getInstance();
		}
		mMoveDate.set(Calendar.YEAR, year);
		mMoveDate.set(Calendar.MONTH, month);
		mMoveDate.set(Calendar.DAY_OF_MONTH, day);
		UiHelper.displayDate(mMovingDateTextView, mMoveDate);
		mMovingDateTextView.setVisibility(View.VISIBLE);

		String formatDate = Helper.formatShortMonthDate(mMoveDate.getTime());


        HmLog.d(TAG, "onDateSet", "h6666 - currentUserInfo == null: " + (currentUserInfo == null));
        // Stores the short month date first; processMovingDateSelectionChange below then
        // overwrites it with HmOnboardingManager's format whenever the last spinner entry is
        // selected.
        currentUserInfo.setMove_in_text(formatDate);


		// pass a general purpose event to parent - user has changed date
        HmLog.d(TAG, "onDateSet", "h6666 - before event post dataChanged - currentUserInfo == null: " + (currentUserInfo == null));
		EventBus.getDefault().post(new GenericEvent("DataChanged"));
		processMovingDateSelectionChange();
	}

	/**
	 * Returns null when the fragment is not attached. Otherwise the dialog opens on today's date,
	 * and dates before today cannot be picked.
	 */
	private DatePickerDialog setPickerDialog() {
		DatePickerDialog datePickerDialog;
		if (!isAdded()) // fragment not attached to an activity
		{
			datePickerDialog = null;
		}
		else
		{
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			datePickerDialog = DatePickerDialog.newInstance(HmOnboardingIncomeFragment.this, cal.get(Calendar.YEAR),	cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling without any earlier date returns the spinner to the prompt, so
					// the picker entry never stays selected with no date behind it.
					if (mMoveDate == null) mMoveDateSpinner.setSelection(0);
				}
			});

			datePickerDialog.setMinDate(Calendar.getInstance());

			datePickerDialog.setThemeDark(false);
			datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
		}

		return datePickerDialog;
	}


	@Override
	public boolean onBackPressed() {
		// Back handling is left entirely to the base fragment.
		return super.onBackPressed();
	}


	// =====================================

    private static class IncomeTextWatcher implements TextWatcher {

        /**
         * Holds the fragment only weakly; once it is gone, callbacks return early.
         */
        final WeakReference<HmOnboardingIncomeFragment> wFragment;

        IncomeTextWatcher(HmOnboardingIncomeFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        /**
         * Fires on every change, including the reformatting done by HmCurrencyTextWatcher, so the
         * working income always follows the field.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            HmOnboardingIncomeFragment fragment = wFragment.get();
            if (fragment == null) return;
            fragment.processIncomeSelectionChange();
        }

    }

	// =====================================
	// ===== OnClickListener methods =======
	// =====================================

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.hm_income_type_textview: {
				// Acts only on the first tap, while the placeholder still shows: it reveals the
				// spinner, selects Year at index 0, opens the list, records Year as the type and
				// notifies listeners.
				if ((mIncomeTypeSpinner.getVisibility() != View.VISIBLE)) {
					mIncomeTypeSpinner.setVisibility(View.VISIBLE);
					incomeTypeTextView.setVisibility(View.INVISIBLE);
					mIncomeTypeSpinner.setSelection(0);
					mIncomeTypeSpinner.performClick();
					currentUserInfo.incomeType = mIncomeTypeAdapter.mItems.get(0);
					EventBus.getDefault().post(new GenericEvent("DataChanged"));
				}
			}
			break;
			// Moves focus off the income field and sets mRequestFocus, so the out animation
			// listener opens the dropdown when the slide ends.
			case R.id.hm_onboarding_move_layout: {
				// gets focus for move ...
				HmLog.d(TAG, "onClick", "jjjjj - animating move");
				if (incomeEditText != null) incomeEditText.clearFocus();
				if (getView() != null) getView().requestFocus();
				moveHelper.mRequestFocus = true;
				moveHelper.performField(moveOutAnimatorSet, 1, false);
			}
			break;

			// Reopens the calendar so a date already picked can be changed.
			case R.id.hm_onboarding_moving_date_text_view: // popup calendar for move in date
			{
				setPickerDialog();
			}
		}
	}
}
