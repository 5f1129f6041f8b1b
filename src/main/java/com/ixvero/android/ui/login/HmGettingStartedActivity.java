/*
 * Runs the phone sign-in flow as one screen with four panels: phone entry, a five-digit code, a
 * registration form and a help page. setPage switches the panels and saves the current one in the
 * state manager, and onResume reopens the saved panel. Tapping Next sends the number to request a
 * code. A ten-second lock then blocks new requests; TimerRunnable's tick count or the wall-clock
 * check in startGeneratePincode releases it. The digit fields advance focus on their own and the
 * last one submits the code. Verification either finishes login for a known user or opens the
 * registration form. Both paths end in postRegistrationTasks and navigate, which lead to
 * onboarding, listings or the dashboard. Network replies arrive in static listener classes that
 * hold the activity by weak reference.
 */
package com.ixvero.android.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appboy.Appboy;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmAppsFlyer;
import com.ixvero.android.lib.tracker.HmTrackAs.HmTrackBuilder;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikeTourSet;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmAccessUser;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.BackLinearLayout;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.onboarding.HmOnboardingActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmInputDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.utils.HmIntercomHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every button wired in onCreate and the Google Play services connection
 * callbacks. Page state lives in the fields below and is shared with the nested listener classes
 * through weak references.
 */
public class HmGettingStartedActivity extends HmBaseActivity
        implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Used as the log tag and also as the request tag passed to getLikesAndTours.
     */
    private static String TAG = HmGettingStartedActivity.class.getSimpleName();

    /**
     * Built in onCreate with the profile scope and disconnected in onStop; onConnectionFailed
     * reconnects it when a resolution cannot be started.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed both to startResolutionForResult and to the Google error dialog.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Set once a resolution intent has started, so onConnectionFailed does not launch a second one
     * while the first is pending.
     */
    private boolean mIsResolving = false;
    /**
     * Must be true for onConnectionFailed to try any resolution; onConnected clears it.
     */
    private boolean mShouldResolve = false;

    /**
     * Intent extra key for a Facebook AccessToken parcel; when onCreate finds one it prefills the
     * sign-up form from the Graph API.
     */
    private static final String KEY_FACEBOOK_TOKEN = "KEY_FACEBOOK_TOKEN";

    /**
     * Page ids used by setPage and onBackPressed. There is no page 3 here: the help page is 4, but
     * setPage saves it to the state manager as 3, which is the value onResume maps back to it.
     */
    private static final int PAGE_GETTING_STARTED = 0;
    private static final int PAGE_ENTER_CODE = 1;
    private static final int PAGE_REGISTER = 2;
    private static final int PAGE_HAVING_TROUBLE = 4;

    /**
     * Phone field inside phoneLayout; its text feeds code requests, code verification, the chat
     * check and the registration check in verify.
     */
    private HmEditText phoneEditText;
    private HmSlideUpEditText phoneLayout;
    private HmSlideUpEditText firstNameLayout;
    private HmSlideUpEditText lastNameLayout;
    private HmSlideUpEditText emailLayout;
    private HmEditText firstNameEditText;
    private HmEditText lastNameEditText;
    private HmEditText emailEditText;

    /**
     * Seconds that new code requests stay locked; compared both with TimerRunnable's tick count
     * and with the wall-clock age in getPinDelayElapsedSeconds.
     */
    private static final int PINCODE_DELAY_SECONDS = 10;

    private HmTextView havingTroubleTextView;
    private HmTextView resendCode;
    private RelativeLayout mainLayout;
    private RelativeLayout signUpLayout;
    private RelativeLayout havingTroubleLayout;
    /**
     * Container for the code page; setPage and showGenerateError drive its mDisableBackPressDetect
     * flag.
     */
    private BackLinearLayout codeLayout;
    /**
     * Selected state stands in for enabled: the sign-up button is selected while verify(false)
     * passes, and onClick creates a user only when it is selected.
     */
    private HmTextView signUpNextCommand;
    /**
     * Selected while the phone number is valid and no request lock is active.
     */
    private HmTextView startedNextCommand;

    /**
     * Five single-character code fields. Each is tagged with its position in editTexts, which the
     * focus listener, the delete-key handler and mIgnore all index by.
     */
    private HmEditText digit1;
    private HmEditText digit2;
    private HmEditText digit3;
    private HmEditText digit4;
    private HmEditText digit5;

    /**
     * Error label on the phone page; codeErrorTextView is on the code page and signUpErrorTextView
     * on the registration form.
     */
    private HmTextView startedErrorTextView;
    private HmTextView codeErrorTextView;
    private HmTextView signUpErrorTextView;

    /**
     * Number of code digits. setCode loops this many times, and performNext and the mIgnore array
     * also assume five.
     */
    private final static int CODE_LENGTH = 5;
    /**
     * Last full code submitted by performNext.
     */
    private String pinCode;
    private String confirmPinCode;
    private LinearLayout digitsLayout;
    /**
     * Digit fields in order, so a tag value is also an index into this list.
     */
    private ArrayList<HmEditText> editTexts = new ArrayList<>();
    // set before a digit field is changed in code so its watcher skips that change
    private boolean[] mIgnore = new boolean[5];
    /**
     * Page last passed to setPage; onBackPressed switches on it.
     */
    private int mCurrentPage;
    /**
     * Digit field that last had a focus change; the delete-key handler uses its tag to step back
     * one field.
     */
    public HmEditText mCurrentEditText;

    /**
     * Token string taken from the intent extra or from a successful Facebook login.
     */
    private String mFacebookToken;
    /**
     * Phone number captured when the code was verified; createUser sends this value rather than
     * the live field text.
     */
    private String mVerifiedPhone;
    /**
     * Access token returned by code verification; createUser needs it to create the account.
     */
    private String mCurrentAccessToken;

    /**
     * Formats the phone field and reports each change; onResume turns its edits off while
     * restoring a saved number.
     */
    private HmPhoneTextWatcher mPhoneTextWatcher;

    /**
     * Time of the last code request, or null when no lock is pending; getPinDelayElapsedSeconds
     * measures from it.
     */
    private GregorianCalendar mStartGenPinDelay;
    /**
     * Runs TimerRunnable once a second; onPause removes all of its callbacks.
     */
    private TimerHandler mHandler;
    /**
     * Set by startPinEntryDelay. It is cleared when TimerRunnable finishes or when
     * startGeneratePincode finds the delay elapsed. While it is true, Next stays unselected and
     * new requests are refused.
     */
    private boolean mGenerateLocked;
    /**
     * Email given in the help chat dialog; once it is set, the message button skips the dialog.
     */
    private String mChatEmail;
    private HmInputDialog mEmailDialog;

    /**
     * Becomes true on the first change to any digit field, so digits one to four send
     * VERIFY_DIGIT_KEYED only once; digit five sends its own event on every change.
     */
    private boolean mDigitEntered;

    /**
     * Fetched in onResume; setPage and ShowKeyboardRunnable use it to force the soft keyboard open
     * on the code page.
     */
    public InputMethodManager imm;

    /**
     * Created with no arguments on the thread running onCreate, so ticks posted to it run on that
     * thread's looper.
     */
    private static class TimerHandler extends Handler
	{
    }

    /**
     * Receives Facebook login results; created in onCreate and registered with each new
     * callbackManager.
     */
    private HmFacebookCallback facebookCallback;

    /**
     * Static so that onActivityResult can pass results to the Facebook SDK. facebookAuthentication
     * replaces it on every login attempt, and it stays null until the first attempt.
     */
    public static CallbackManager callbackManager;

    /**
     * Starts this screen from any context, with no Facebook token extra.
     */
    public static void startActivity(Context context)
    {
        Intent intent = new Intent(context, HmGettingStartedActivity.class);
        context.startActivity(intent);
    }
    /**
     * Intent built on the application context and carrying no token, so onCreate skips the Graph
     * prefill.
     */
    public static Intent getIntent(Context context)
    {
        return new Intent(context.getApplicationContext(), HmGettingStartedActivity.class);
    }
    /**
     * Carries a Facebook AccessToken, so onCreate fetches the user's name and email and prefills
     * the registration form.
     */
    public static Intent getIntent(Context context, AccessToken facebookToken)
    {
        Intent intent = new Intent(context.getApplicationContext(), HmGettingStartedActivity.class);
        intent.putExtra(KEY_FACEBOOK_TOKEN, facebookToken);

        return intent;
    }

    /**
     * Builds the whole screen. It marks registration as showing, reads any Facebook token extra,
     * initializes the Facebook SDK, wires every field and listener, and finally loads Graph data
     * if a token was passed. No page is made visible here; onResume calls setPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        HmLog.d(TAG, "onCreate", "entering");

        if(isTaskRoot())
        {
            HmLog.d(TAG, "onCreate", "zyxwv - this is the task root");
        }

        // Set here and read through the user manager; onBackPressed and launchNonReservation set
        // it back to false.
        HmApplication.getInstance().getUserManager().mShowingRegister = true;

        // One watcher shared by the first name, last name and email fields. It re-runs
        // verify(false) on each keystroke to update the sign-up button.
        TxtWatcher textWatcher = new TxtWatcher(this);

        facebookCallback = new HmFacebookCallback(this);

        // getParcelableExtra returns null for intents from the overloads without a token, so
        // mFacebookToken stays null and no prefill runs.
        AccessToken mFacebookAccessToken = (AccessToken) getIntent().getParcelableExtra(KEY_FACEBOOK_TOKEN);
        if (mFacebookAccessToken != null)
        {
            mFacebookToken = mFacebookAccessToken.getToken();
        }

        HmUserManager.initializeFacebookSdk();

        // Created before any click can reach startGeneratePincode, which posts TimerRunnable to
        // it.
        mHandler = new TimerHandler();

        setContentView(R.layout.activity_getting_started);

        // Build GoogleApiClient with access to basic profile
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.PROFILE))
                .build();

        mainLayout = (RelativeLayout)findViewById(R.id.hm_getting_starting_layout);
        codeLayout = (BackLinearLayout)findViewById(R.id.hm_getting_started_verification_layout);
        signUpLayout = (RelativeLayout)findViewById(R.id.hm_getting_started_sign_in_layout);
        havingTroubleLayout = (RelativeLayout)findViewById(R.id.hm_having_trouble_layout);

        // Gives the back-aware layout this activity for its back-press detection.
        codeLayout.setActivity(this);

        phoneLayout = ((HmSlideUpEditText) findViewById(R.id.hm_getting_phone_layout));
        firstNameLayout = ((HmSlideUpEditText)findViewById(R.id.register_first_name));
        lastNameLayout = ((HmSlideUpEditText) findViewById(R.id.register_last_name));
        emailLayout = ((HmSlideUpEditText) findViewById(R.id.register_email));
        // The sign-up editors are taken from the slide-up wrappers; getFacebookGraphInfo writes
        // through the same wrappers.
        firstNameEditText = firstNameLayout.getSlideUpEditText();
        lastNameEditText = lastNameLayout.getSlideUpEditText();
        emailEditText = emailLayout.getSlideUpEditText();

        // Input filter on both name fields; verifyField separately checks that each trimmed name
        // starts with a letter.
        firstNameEditText.setFilters(new InputFilter[] {new UiHelper.AlphaNameInputFilter()});
        lastNameEditText.setFilters(new InputFilter[] {new UiHelper.AlphaNameInputFilter()});

        havingTroubleTextView = (HmTextView)findViewById(R.id.hm_get_help);
        resendCode = (HmTextView)findViewById(R.id.hm_code_resend_code);

        startedErrorTextView = (HmTextView)findViewById(R.id.hm_enter_code_error_message);
        // Error labels start empty; showGenerateError and updateError later set their text.
        startedErrorTextView.setText("");
        codeErrorTextView = (HmTextView)findViewById(R.id.hm_verification_code_error_message);
        codeErrorTextView.setText("");
        signUpErrorTextView = (HmTextView)findViewById(R.id.hm_signup_error_message);
        signUpErrorTextView.setText("");

        HmTextView textSentTextView = (HmTextView)findViewById(R.id.hm_getting_started_sent_text);
        textSentTextView.setText(getString(R.string.hm_we_sent_you_a_text_message) + " " + Helper.getSmilingIcon());

        // The import row starts Facebook login through onClick.
        findViewById(R.id.hm_getting_started_import_layout).setOnClickListener(this);
        HmTextView fbImportText = (HmTextView)findViewById(R.id.hm_getting_started_import_fb);

        UiHelper.underlineText(fbImportText);

        findViewById(R.id.hm_enter_code_error_message);

        findViewById(R.id.hm_trouble_call).setOnClickListener(this);
        findViewById(R.id.hm_trouble_cancel).setOnClickListener(this);
        findViewById(R.id.hm_trouble_message).setOnClickListener(this);

        phoneEditText = phoneLayout.getSlideUpEditText();

        mPhoneTextWatcher = new HmPhoneTextWatcher(phoneEditText);

        // On each formatted change, Next is selected when the text has a valid phone length. The
        // text is also stored in the user manager so onResume can put it back after the activity
        // is recreated.
        mPhoneTextWatcher.setOnPhoneTextChangedListener(new HmPhoneTextWatcher.OnPhoneTextChangedListener()
        {
            @Override
            public void onTextChanged()
            {
                HmLog.d(TAG, "onTextChanged", "PHTX1 - phoneEditText");

                HmLog.d(TAG, "phoneEdit - onTextChanged", "PHTX1 - new GenericEvent(DataChanged)");

                String text = phoneEditText.getText().toString();

                startedNextCommand.setSelected(Helper.isValidPhoneNumberLength(text));

                HmApplication.getInstance().getUserManager().mCurrentPhoneNumber = text;

                HmLog.d(TAG, "phoneEdit - onTextChanged", "PHTX1 - completed");
            }
        });

        phoneEditText.addTextChangedListener(mPhoneTextWatcher);

        // Keeps the caret off mask characters: when the watcher reports an earlier non-mask
        // position (any value above -1), the selection is moved there.
        phoneEditText.addOnSelectionChangedListener(new HmEditText.onSelectionChangedListener()
        {
            @Override
            public void onSelectionChanged(int selStart, int selEnd)
            {
                HmLog.d(TAG, "onSelectionChanged", "PHTX1 - selStart: " + selStart);

                int currPos = mPhoneTextWatcher.getPriorNonMaskPosition(selStart);
                HmLog.d(TAG, "onSelectionChanged", "PHTX1 - currPos: " + currPos);
                if (currPos > -1)
                {
                    HmLog.d(TAG, "onSelectionChanged", "PHTX1 - currPos > -1");
                    phoneEditText.setSelection(currPos);
                }
            }
        });

        // Focusing the phone field hides any phone-page error, such as the invalid-number or wait
        // message; passing true targets that page's label.
        phoneLayout.setOnEditFocusChanged(new HmSlideUpEditText.OnEditFocusChanged()
        {
            @Override
            public void focusGot()
            {
                HmAppSee.addEvent(new HmTrackBuilder("PHONE_EDIT_RECEIVED_FOCUS").build());

                showGenerateError(false, "", true);
            }
            @Override
            public void focusLost()
            {
            }
        });

        // Both the Next and sign-up buttons are routed through onClick.
        startedNextCommand = (HmTextView)findViewById(R.id.hm_getting_next_command);
        startedNextCommand.setOnClickListener(this);
        signUpNextCommand = (HmTextView)findViewById(R.id.hm_signup_next_command);
        signUpNextCommand.setOnClickListener(this);

        // Returns true only for key-down events, marking that half of a hardware key press as
        // handled; other editor actions, including a null event, are not consumed.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return event != null && event.getAction() == KeyEvent.ACTION_DOWN;

            }
        });

        firstNameEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        lastNameEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        emailEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());

        firstNameEditText.addTextChangedListener(textWatcher);
        lastNameEditText.addTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);

        UiHelper.underlineText(havingTroubleTextView);
        UiHelper.underlineText(resendCode);

        havingTroubleTextView.setOnClickListener(this);
        resendCode.setOnClickListener(this);

        // Row holding the five digits; produceErrorFeedback shakes it.
        digitsLayout = (LinearLayout) findViewById(R.id.hm_digits_layout);

        digit1 = (HmEditText)findViewById(R.id.hm_pincode_digit_1);
        digit2 = (HmEditText)findViewById(R.id.hm_pincode_digit_2);
        digit3 = (HmEditText)findViewById(R.id.hm_pincode_digit_3);
        digit4 = (HmEditText)findViewById(R.id.hm_pincode_digit_4);
        digit5 = (HmEditText)findViewById(R.id.hm_pincode_digit_5);

        editTexts.add(digit1);
        editTexts.add(digit2);
        editTexts.add(digit3);
        editTexts.add(digit4);
        editTexts.add(digit5);

        // Tags must match list positions: the focus listener and the delete-key handler read them
        // as Integer indexes into editTexts and mIgnore.
        digit1.setTag(0);
        digit2.setTag(1);
        digit3.setTag(2);
        digit4.setTag(3);
        digit5.setTag(4);

        // Raw input type gives a phone keypad without changing how the single-character fields
        // display their text.
        digit1.setRawInputType(InputType.TYPE_CLASS_PHONE);
        digit2.setRawInputType(InputType.TYPE_CLASS_PHONE);
        digit3.setRawInputType(InputType.TYPE_CLASS_PHONE);
        digit4.setRawInputType(InputType.TYPE_CLASS_PHONE);
        digit5.setRawInputType(InputType.TYPE_CLASS_PHONE);

        // mEditActionListener is a field initializer, so it already exists before onCreate runs;
        // Done or Enter on any digit calls performNext.
        digit1.setOnEditorActionListener(mEditActionListener);
        digit2.setOnEditorActionListener(mEditActionListener);
        digit3.setOnEditorActionListener(mEditActionListener);
        digit4.setOnEditorActionListener(mEditActionListener);
        digit5.setOnEditorActionListener(mEditActionListener);

        // Shared by all five digits and run on every focus change, gained or lost. If the field is
        // empty, focus jumps to the first empty digit instead, so digits fill in order. For
        // example, with digits 1 and 2 filled, tapping digit 5 moves focus to digit 3. The caret
        // is then placed after any existing character.
        android.view.View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                HmEditText editText = (HmEditText)v;
                if (editText != null)
                {
                    Integer index = (Integer)editText.getTag();
                    mCurrentEditText = editTexts.get(index);

                    if (mCurrentEditText.length() == 0)
                    {
                        Integer nextIndex = getFirstUnpopulatedDigitEditText();
                        if (nextIndex != -1)
                        {
                            if (nextIndex != index)
                            {
                                mCurrentEditText = editTexts.get(nextIndex);
                                mCurrentEditText.requestFocus();
                            }
                        }
                    }

                    // move the cursor to the end of the string
                    int length = mCurrentEditText.getText().length();
                    mCurrentEditText.setSelection(length);
                }
            }
        };

        digit1.setOnFocusChangeListener(mFocusChangeListener);

        // Each digit watcher follows the same pattern. It clears the code error on any change and
        // skips one change when its mIgnore flag is set. Otherwise it trims a second character or
        // moves focus forward or back.
        digit1.addTextChangedListener(new TextWatcher()
                                      {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                          {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                              clearError();
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s)
                                          {
                                              // Only the first digit change in this activity's
                                              // life sends the keyed event.
                                              if (!mDigitEntered)
                                              {
                                                  HmAppSee.addEvent(new HmTrackBuilder("VERIFY_DIGIT_KEYED").build());
                                              }
                                              mDigitEntered = true;

                                              int ndx = 0;
                                              // A set flag means the change was made by code; it
                                              // is consumed here so the next real keystroke is
                                              // handled.
                                              if (mIgnore[ndx])
                                              {
                                                  mIgnore[ndx] = false;
                                              } else
                                              {
                                                  HmLog.d(TAG, "digit1 - afterTextChanged", "Entered after ignore ");

                                                  // Keeps the newly typed character when a second one
                                                  // lands in the field. With 3 present and 7 typed
                                                  // after it, the text is 37, the caret is at 2, value
                                                  // is 0 and index 0 is deleted. Typed before it, the
                                                  // text is 73, the caret is at 1 and index 1 is
                                                  // deleted. The delete fires this watcher again with
                                                  // one character, which then advances focus.
                                                  int value = (digit1.getSelectionStart() == 1 ? 1 : 0);
                                                  int iLen = s.length();
                                                  if (iLen > 1)
                                                  {
                                                      s.delete(value, value + 1);
                                                  } else if (s.length() > 0)
                                                  {
                                                      HmLog.d(TAG, "digit1 - afterTextChanged", "digit2.requestFocus ");
                                                      // Digit 1 has no earlier field, so emptying it
                                                      // leaves focus in place.
                                                      digit2.requestFocus();
                                                  }

                                              }
                                          }
                                      }
        );

        digit2.setOnFocusChangeListener(mFocusChangeListener);

        // Same as digit 1, except that clearing the field steps focus back to digit 1.
        digit2.addTextChangedListener(new TextWatcher()
                                      {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                          {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                              clearError();
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s)
                                          {
                                              if (!mDigitEntered)
                                              {
                                                  HmAppSee.addEvent(new HmTrackBuilder("VERIFY_DIGIT_KEYED").build());
                                              }
                                              mDigitEntered = true;

                                              int ndx = 1;
                                              if (mIgnore[ndx])
                                              {
                                                  mIgnore[ndx] = false;
                                              } else
                                              {
                                                  HmLog.d(TAG, "digit2 - afterTextChanged", "Entered after ignore ");

                                                  int value = (digit2.getSelectionStart() == 1 ? 1 : 0);
                                                  int iLen = s.length();
                                                  if (iLen > 1)
                                                  {
                                                      s.delete(value, value + 1);
                                                  } else if (s.length() > 0)
                                                  {
                                                      HmLog.d(TAG, "digit2 - afterTextChanged", "digit3.requestFocus ");
                                                      digit3.requestFocus();
                                                  } else
                                                  {
                                                      HmLog.d(TAG, "digit2 - afterTextChanged", "digit1.requestFocus ");
                                                      digit1.requestFocus();
                                                  }

                                              }
                                          }
                                      }
        );

        digit3.setOnFocusChangeListener(mFocusChangeListener);

        // Same pattern: a single character moves to digit 4, an empty field steps back to digit 2.
        digit3.addTextChangedListener(new TextWatcher()
                                      {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                          {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                              clearError();
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s)
                                          {
                                              if (!mDigitEntered)
                                              {
                                                  HmAppSee.addEvent(new HmTrackBuilder("VERIFY_DIGIT_KEYED").build());
                                              }
                                              mDigitEntered = true;

                                              int ndx = 2;
                                              if (mIgnore[ndx])
                                              {
                                                  mIgnore[ndx] = false;
                                              } else
                                              {
                                                  HmLog.d(TAG, "digit3 - afterTextChanged", "Entered after ignore ");

                                                  int value = (digit3.getSelectionStart() == 1 ? 1 : 0);
                                                  int iLen = s.length();
                                                  if (iLen > 1)
                                                  {
                                                      s.delete(value, value + 1);
                                                  } else if (s.length() > 0)
                                                  {
                                                      HmLog.d(TAG, "digit3 - afterTextChanged", "digit4.requestFocus ");
                                                      digit4.requestFocus();
                                                  } else
                                                  {
                                                      HmLog.d(TAG, "digit3 - afterTextChanged", "digit2.requestFocus ");
                                                      digit2.requestFocus();
                                                  }

                                              }
                                          }
                                      }
        );

        digit4.setOnFocusChangeListener(mFocusChangeListener);

        // Same pattern: a single character moves on to digit 5, an empty field steps back to digit
        // 3.
        digit4.addTextChangedListener(new TextWatcher()
                                      {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                          {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                              clearError();
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s)
                                          {
                                              if (!mDigitEntered)
                                              {
                                                  HmAppSee.addEvent(new HmTrackBuilder("VERIFY_DIGIT_KEYED").build());
                                              }
                                              mDigitEntered = true;

                                              int ndx = 3;
                                              if (mIgnore[ndx])
                                              {
                                                  mIgnore[ndx] = false;
                                              } else
                                              {
                                                  HmLog.d(TAG, "digit4 - afterTextChanged", "Entered after ignore ");

                                                  int iLen = s.length();
                                                  int value = (digit4.getSelectionStart() == 1 ? 1 : 0);
                                                  if (iLen > 1)
                                                  {
                                                      s.delete(value, value + 1);
                                                  } else if (s.length() > 0)
                                                  {

                                                      HmLog.d(TAG, "digit4 - afterTextChanged", "before performNext length = " + s.length());

                                                      digit5.requestFocus();
                                                  } else
                                                  {
                                                      HmLog.d(TAG, "digit4 - afterTextChanged", "digit3.requestFocus ");
                                                      digit3.requestFocus();
                                                  }

                                              }
                                          }
                                      }
        );

        digit5.setOnFocusChangeListener(mFocusChangeListener);

        // Last digit: a single character submits through performNext, and clearing the field steps
        // back to digit 4. Its tracking event is sent on every change, including changes made by
        // setCode.
        digit5.addTextChangedListener(new TextWatcher()
                                      {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                          {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                              clearError();
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s)
                                          {
                                              HmAppSee.addEvent(new HmTrackBuilder("LAST_VERIFY_5_DIGIT_KEYED").build());

                                              mDigitEntered = true;

                                              int ndx = 4;
                                              if (mIgnore[ndx])
                                              {
                                                  mIgnore[ndx] = false;
                                              } else
                                              {
                                                  HmLog.d(TAG, "digit5 - afterTextChanged", "Entered after ignore ");

                                                  int iLen = s.length();
                                                  int value = (digit5.getSelectionStart() == 1 ? 1 : 0);
                                                  if (iLen > 1)
                                                  {
                                                      s.delete(value, value + 1);
                                                  } else if (s.length() > 0)
                                                  {

                                                      HmLog.d(TAG, "digit5 - afterTextChanged", "before performNext length = " + s.length());
                                                      // performNext shakes the row instead of verifying if
                                                      // any earlier digit is still empty.
                                                      performNext();
                                                  } else
                                                  {
                                                      HmLog.d(TAG, "digit5 - afterTextChanged", "digit4.requestFocus ");
                                                      digit4.requestFocus();
                                                  }
                                              }
                                          }
                                      }
        );

        digit1.setOnEditorActionListener(mEditActionListener);
        digit2.setOnEditorActionListener(mEditActionListener);
        digit3.setOnEditorActionListener(mEditActionListener);
        digit4.setOnEditorActionListener(mEditActionListener);
        digit5.setOnEditorActionListener(mEditActionListener);

        // Next starts unselected until the phone watcher or onResume finds a valid number.
        startedNextCommand.setSelected(false);

        // The three sign-up fields may take focus once their labels have slid out the first time.
        firstNameLayout.setRequestFocusAfterFirstSlideOut(true);
        lastNameLayout.setRequestFocusAfterFirstSlideOut(true);
        emailLayout.setRequestFocusAfterFirstSlideOut(true);

        firstNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // IME Next, a null key event (a soft keyboard action) or Enter moves focus to the
        // last-name field. Returning false leaves the default editor action handling in place.
        firstNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (event == null) ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    HmLog.d(TAG, "onEditorAction", "IME done");

                    HmLog.d(TAG, "onEditorAction", "bbbbb - firstNameEditText - IME done ");
                    lastNameLayout.requestSlideUpFocus();
                }
                return false;
            }
        });
        lastNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Same as the first-name listener, but moves focus on to the email field.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (event == null) ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    HmLog.d(TAG, "onEditorAction", "IME done");
                    emailLayout.requestSlideUpFocus();
                }
                return false;
            }
        });

        firstNameLayout.setAllowRequestFocus(true);
        lastNameLayout.setAllowRequestFocus(true);
        emailLayout.setAllowRequestFocus(true);

        // Name fields capitalize words; the email field uses the email address variation.
        firstNameLayout.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        lastNameLayout.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        emailLayout.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        HmLog.d(TAG, "onCreate","setButtonState");
        // Unselects Next; the same button is re-selected by the phone watcher, onResume or setPage
        // when a valid number is present.
        setNextState(false);

        // Prefill runs last so the sign-up fields it writes into are already bound.
        if(mFacebookAccessToken != null)
        {
            getFacebookGraphInfo(this, mFacebookAccessToken);
        }
    }

    /**
     * Current countdown runner. Each TimerRunnable tick reposts whatever this field holds one
     * second later.
     */
    TimerRunnable mTimerRunnable;

    /**
     * Receives the likes-and-tours load that launchNonReservation starts. It holds the activity
     * weakly, so once the activity has been collected the reply is ignored.
     */
    public static class LoadTourFavoritesListener implements HmHttpManager.Listener<HmLikeTourSet>
    {
        private WeakReference<HmGettingStartedActivity> activity;

        LoadTourFavoritesListener(HmGettingStartedActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Any tours or likes send the user to the dashboard, otherwise to listings search. Both
         * intents clear the task so this screen and anything beneath it are removed. This activity
         * then reports RESULT_OK and finishes.
         */
        @Override
        public void onSuccess(final HmLikeTourSet result, String tag, int maxAge) {
            final HmGettingStartedActivity fragment;
            HmLog.d(TAG, "LoadTourFavoritesListener", "y2222 - onSuccess");

            if (  activity.get() != null )
            {
                fragment = activity.get();
                fragment.clearProcessing();
                Intent intent;
                if (result.hasToursOrLikes())
                {
                    HmLog.d(TAG, "LoadTourFavoritesListener.success", "rstuv - setting intent HmDashBoardActivity");
                    HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_HAS_LIKES_TOUR_DASH").build());

                    intent = HmDashBoardActivity.getIntent(fragment);
                    // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_NO_LIKES_TOURS_SEARCH").build());
                    intent = HmSearchListingsActivity.getIntent(fragment);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                fragment.startActivity(intent);
                fragment.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                fragment.setResult(RESULT_OK);
                Intent returnIntent = new Intent();
                HmLog.d(TAG, "LoadTourFavoritesListener.success", "rstuv - setting setResult & finish");
                fragment.setResult(Activity.RESULT_OK,returnIntent);
                fragment.finish();
            }
        }

        @Override
        public void onNotModified()
        {

        }

        /**
         * Logs a tracking event with the error text. It then records on the base activity whether
         * the error is unrecoverable, and clears progress and calls handleException on the UI
         * thread.
         */
        @Override
        public void onFailure(final HmException ex)
        {
            HmLog.d(TAG, "LoadTourFavoritesListener", "y2222 - onFailure");
            HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_LIKES_TOURS_FAILED").add("ERROR", ex != null && ex.getDescription() != null ? ex.getDescription() : "").build());

            final HmGettingStartedActivity fragment;

            if (  activity.get() != null )
            {
                HmLog.d(TAG, "LoadAllFavoritesListener", "y2222 - onFailure -= has fragment");
                fragment = activity.get();
                fragment.mUnrecoverableFailure = Helper.isUnrecoverable(ex);
                fragment.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.clearProcessing();
                        fragment.handleException(ex);
                    }
                });
            }
        }

    }

    /**
     * Created while the activity is constructed, before onCreate, and reused for every load.
     */
    private LoadTourFavoritesListener loadTourFavoritesListener = new LoadTourFavoritesListener(this);

    /**
     * Returns the tag, which equals the position, of the first empty digit in order, or -1 when
     * all five hold a character.
     */
    private int getFirstUnpopulatedDigitEditText()
    {
        int result = -1;
        for (HmEditText editText : editTexts)
        {
            if (editText.getText().length() == 0)
            {
                result = (Integer)editText.getTag();
                break;
            }
        }

        return result;
    }

    /**
     * One countdown tick per run. The count starts at zero and each run adds one; counts 1 to 10
     * repost the runnable one second later, and count 11 ends the countdown, about ten seconds
     * after the first run. The final run unlocks code requests, re-selects Next if the phone is
     * still valid and hides both pages' error labels.
     */
    private static class TimerRunnable implements Runnable
    {
        private WeakReference<HmGettingStartedActivity> wActivity;
        private int timeIndex;
        private final boolean startPage;

        public TimerRunnable(HmGettingStartedActivity activity, int timeIndex, boolean startPage)
        {
            wActivity = new WeakReference<HmGettingStartedActivity>(activity);
            this.startPage = startPage;
        }

        @Override
        public void run()
        {
            HmGettingStartedActivity activity = wActivity.get();

            // The activity may already be collected, in which case the chain stops without
            // reposting.
            if (activity != null)
            {
                HmLog.d(TAG, "startPinEntryDelay", "GEN01 - timeIndex: " + timeIndex);
                timeIndex++;

                if (timeIndex > PINCODE_DELAY_SECONDS)
                {
                    HmLog.d(TAG, "startPinEntryDelay", "GEN01 - timeIndex complete - reset mGenerateLocked: ");

                    if (activity != null)
                    {
                        activity.mGenerateLocked = false;
                        HmLog.d(TAG, "startPinEntryDelay", "GEN01 - call showGenerateError: ");

                        if (activity != null)
                        {
                            HmLog.d(TAG, "showGenerateError", "GEN01 - startedNextCommand.setSelected = " + activity.verifyPhone(false));

                            // verifyPhone(false) also clears the sign-up error label but shows no
                            // phone error.
                            activity.startedNextCommand.setSelected(activity.verifyPhone(false));
                            // Both labels are hidden because the wait message may be on either
                            // page, depending on whether Next or resend asked for the code.
                            activity.showGenerateError(false, "", true);
                            activity.showGenerateError(false, "", false);
                        }
                    }
                }
                else
                {
                    activity.mHandler.postDelayed(activity.mTimerRunnable, 1000);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard from every editable field (code, sign-up and phone), since any of
     * them may hold focus.
     */
    private void hideKeyboard()
    {
        hideKeyboard(digit1);
        hideKeyboard(digit2);
        hideKeyboard(digit3);
        hideKeyboard(digit4);
        hideKeyboard(digit5);

        hideKeyboard(firstNameEditText);
        hideKeyboard(lastNameEditText);
        hideKeyboard(emailEditText);
        hideKeyboard(phoneEditText);
    }

    /**
     * Called from every digit watcher, so an invalid-code message disappears as soon as the user
     * types again.
     */
    private void clearError()
    {
        codeErrorTextView.setText("");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Removing all handler callbacks stops the countdown. The lock is still released later,
     * because startGeneratePincode checks the wall-clock age of the last request.
     */
    @Override
    protected void onPause()
    {
        mHandler.removeCallbacksAndMessages(null);
        phoneLayout.cancelOutAnimation();

        hideKeyboard();
        super.onPause();
    }

    /**
     * The Google client is disconnected each time the screen stops.
     */
    @Override
    protected void onStop()
    {
        hideKeyboard();
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Handles the delete-key event, which must carry the exact text DelKeyPressed. When the
     * focused digit is empty and is not the first, the previous digit's next change is marked to
     * be skipped and focus moves back to it. For example, an empty digit 3 sets mIgnore[1] and
     * focuses digit 2.
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event)
    {
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);

        if(event.signalText.equals("DelKeyPressed"))
        {
            HmLog.d(TAG, "onEvent", "GenericEvent = DelKeyPressed ");

            if (mCurrentEditText != null)
            {
                int value = (int) mCurrentEditText.getTag();

                HmLog.d(TAG, "onEvent", "GenericEvent - value = " + value);

                if (value > 0)
                {
                    if (Helper.isNullorEmpty(editTexts.get(value).getText().toString()))
                    {
                        mIgnore[value - 1] = true;
                        editTexts.get(value - 1).requestFocus();

                        HmLog.d(TAG, "onEvent", "GenericEvent - request focus  value -1 = " + (value - 1));
                    }
                }
            }
        }
    }

    /**
     * Clears the sign-up error, then checks the phone field's text. With feedback on, an invalid
     * number is shown in the phone page's label. Returns the validity either way.
     */
    private boolean verifyPhone(boolean giveFieldFeedback)
    {
        boolean result = true;

        updateError("");

        if (! Helper.isValidPhoneNumber(phoneEditText.getText().toString()))
        {
            if (giveFieldFeedback)
            {
                String error = getResources().getString(R.string.hm_invalid_phone_number);
                showGenerateError(true, error, true);
            }
            result = false;
        }

        return result;
    }

    /**
     * Writes the message to the phone-page label when startPage is true, otherwise to the
     * code-page label. Callers hide a label by passing shown false with an empty message. Nothing
     * happens once the activity is finishing.
     */
    private void showGenerateError(boolean shown, String message, boolean startPage)
    {
        if (this != null && ! isFinishing())
        {
            if (shown)
            {
                phoneLayout.clearFocus();
            }

            HmLog.d(TAG, "showGenerateError", "GEN01 - startPage = " + startPage);

            final HmTextView target;
            if(startPage)
            {
                target = startedErrorTextView;
            }
            else
            {
                target = codeErrorTextView;
            }

            target.setText(message);
            target.setVisibility(shown ? View.VISIBLE : View.GONE);

            // While an error shows on the code page, the code layout's back-press detection is
            // off; hiding the error turns detection back on.
            if (!startPage)
            {
                HmLog.d(TAG, "showGenerateError", "GEN01 - mDisableBackPressDetect = " + shown);
                codeLayout.mDisableBackPressDetect = shown;
            }

            // Showing an error hides the keyboard so the message is not covered.
            if (shown)
            {
                HmLog.d(TAG, "showGenerateError", "GEN01 - in shown - hiding keyboard ");

                hideKeyboard();
            }
        }
    }

    /**
     * Starts the lock: records the request time that isPinDelayElapsed measures from, and
     * unselects Next.
     */
    private void startPinEntryDelay()
    {
        HmLog.d(TAG, "startPinEntryDelay", "GEN01 - entering");

        mStartGenPinDelay = (GregorianCalendar) Calendar.getInstance();

        HmLog.d(TAG, "startPinEntryDelay", "GEN01 - mGenerateLocked = true");
        mGenerateLocked = true;
        startedNextCommand.setSelected(false);
    }

    /**
     * Empties all digit fields, with their watchers skipping the change, refocuses digit 1 and
     * hides the keyboard.
     */
    private void clearCode()
    {
        setCode("");
        hideKeyboard();
    }

    /**
     * Shows one page and records it both in mCurrentPage and in the state manager, so onResume can
     * return to it. Every page except help first hides all four layouts; the help page is shown
     * over whatever is already visible. Each page sends a tracking event when shown.
     */
    private void setPage(int page)
    {
        mCurrentPage = page;

        // Back-press detection in the code layout is enabled only while the code page is current.
        codeLayout.mDisableBackPressDetect = (page != PAGE_ENTER_CODE);

        if(page != PAGE_HAVING_TROUBLE)
        {
            mainLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            signUpLayout.setVisibility(View.GONE);
            havingTroubleLayout.setVisibility(View.GONE);
        }

        switch (page)
        {
            case PAGE_GETTING_STARTED:
                phoneLayout.requestFocus();

                mainLayout.setVisibility(View.VISIBLE);

                HmAppSee.addEvent(new HmTrackBuilder("GET_PHONE_PAGE_SHOWN").build());

                // Next is selected only for a valid phone with no active lock.
                startedNextCommand.setSelected(verifyPhone(false) && (! mGenerateLocked));
                hideKeyboard();
                stateManager.setGettingStartedState(PAGE_GETTING_STARTED);
                break;
            case PAGE_ENTER_CODE:
                HmAppSee.addEvent(new HmTrackBuilder("ENTER_CODE_PAGE_SHOWN").build());
                // Clearing the code also hides the keyboard, so the forced toggle below reopens it
                // for digit 1.
                clearCode();
                codeLayout.setVisibility(View.VISIBLE);
                digit1.requestFocus();
                HmLog.d(TAG, "setPage", "bbbbb - showing keyboard");

                // Uses imm, which onResume assigns; setPage is first reached from onResume.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                stateManager.setGettingStartedState(PAGE_ENTER_CODE);
                break;
            case PAGE_REGISTER:
                HmAppSee.addEvent(new HmTrackBuilder("REGISTER_PAGE_SHOWN").build());
                if (phoneEditText != null && phoneEditText.getText() != null)
                {
                    HmAppSee.addEvent(new HmTrackBuilder("REGISTRATION_PAGE_SEEN").add("PHONE_NUMBER", phoneEditText.getText().toString()).build());
                }

                firstNameEditText.requestFocus();
                signUpLayout.setVisibility(View.VISIBLE);
                hideKeyboard();
                stateManager.setGettingStartedState(PAGE_REGISTER);
                break;

            case PAGE_HAVING_TROUBLE:
                HmAppSee.addEvent(new HmTrackBuilder("HAVING_TROUBLE_PAGE_SHOWN").build());
                hideKeyboard();
                havingTroubleLayout.setVisibility(View.VISIBLE);
                // Saved as 3 rather than PAGE_HAVING_TROUBLE (4); onResume maps 3 back to the help
                // page.
                stateManager.setGettingStartedState(3);
                break;
        }
    }

    /**
     * Shared end of both the verified-login and new-account paths. It refreshes the token, sends
     * the registration tracking event, then runs the login tasks that end in navigation.
     */
    private void postRegistrationTasks(HmUser user)
    {
        getUserManager().getTokenAndUpdate();

        trackAppsFlyerEvent();

        executeLoginTasks(user);
    }

    /**
     * Handles the reply to a code request. Success shows the code page. Failure clears progress
     * and, only when the server sent a description, shows it in an alert, leaving the user on the
     * current page.
     */
    public static class GeneratePincodeListener implements HmHttpManager.Listener<HmNull>
    {
        private final WeakReference<HmGettingStartedActivity> wContext;
        private final boolean startPage;

        GeneratePincodeListener(HmGettingStartedActivity context, final boolean startPage)
        {
            wContext = new WeakReference<>(context);
            this.startPage = startPage;
        }
        @Override
        public void onSuccess(HmNull result, String tag, int maxAge)
        {
            HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                context.clearProcessing();
                // setPage clears any old digits and forces the keyboard open on digit 1.
                context.setPage(PAGE_ENTER_CODE);

                HmLog.d(TAG, "GeneratePincodeListener", "success");

                if (context.phoneEditText != null && context.phoneEditText.getText() != null)
                {
                    HmAppSee.addEvent(new HmTrackBuilder("GENERATE_PINCODE_SUCCESS").add("PHONE_NUMBER", context.phoneEditText.getText().toString()).build());
                }
            }
        }
        @Override
        public void onNotModified()
        {
        }
        @Override
        public void onFailure(HmException ex)
        {
            HmLog.d(TAG, "GeneratePincodeListener", "failure");

            HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                context.clearProcessing();

                if (context.phoneEditText != null && context.phoneEditText.getText() != null)
                {
                    HmAppSee.addEvent(new HmTrackBuilder("GENERATE_PINCODE_FAILURE").add("PHONE_NUMBER", context.phoneEditText.getText().toString()).add("ERROR", ex != null && ex.getDescription() != null ? ex.getDescription() : "").build());
                }

                if(context != null && ex != null && ex.getDescription() != null)
                {
                    context.showAlertDialog(context.getString(R.string.hm_oops), ex.getDescription(), context.getString(R.string.hm_ok));
                }
            }
        }
    }

    /**
     * Requests a code unless a recent request still holds the lock. An elapsed delay clears the
     * lock and the start time. If a start time is still set, the wait message goes to the page
     * chosen by startPage. Otherwise a fresh countdown is posted, and a valid phone sends the
     * request. Example: first tap posts a countdown and sends; a tap 4 s later shows the wait
     * message; a tap 12 s later sends again.
     */
    private void startGeneratePincode(final boolean startPage)
    {
        HmLog.d(TAG, "startGeneratePincode", "GEN01 - Entering");

        if (isPinDelayElapsed())
        {
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - mGenerateLocked = false");

            mGenerateLocked = false;
            mStartGenPinDelay = null;
        }

        boolean showMessage = false;
        if (mStartGenPinDelay != null)
        {
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - mStartGenPinDelay != null");
            showMessage = true;
        }
        else
        {
            // The countdown is posted before the phone check below, so it also runs when the check
            // fails; its final run only unlocks and refreshes labels.
            mTimerRunnable = new TimerRunnable(this, PINCODE_DELAY_SECONDS, startPage);
            HmLog.d(TAG, "showErrorAndStartTimer", "GEN01 - post mTimerRunnable");
            mHandler.post(mTimerRunnable);
        }

        if (showMessage)
        {
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - showMessage - true  - calling showErrorAndStartTimer");
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - call showGenerateError - startPage = " + startPage);
            showGenerateError(true, getString(R.string.hm_wait_for_code), startPage);

        }
        else if (mGenerateLocked)
        {
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - mGenerateLocked - returning");
            return;
        }
        else if (!verifyPhone(true))
        {
            HmLog.d(TAG, "startGeneratePincode", "GEN01 - !verifyPhone");
            return;
        }
        else
        {
            // The lock is set before the request, so a second tap during the network call gets the
            // wait message.
            startPinEntryDelay();
            startProcessing(getResources().getString(R.string.generating_pincode_processing_message));
            if (phoneEditText != null && phoneEditText.getText() != null)
            {
                HmAppSee.addEvent(new HmTrackBuilder("SENT_PIN_TEXT_REQUEST").add("PHONE_NUMBER", phoneEditText.getText().toString()).build());
            }

            GeneratePincodeListener generatePincodeListener = new GeneratePincodeListener(this, startPage);

            getHmApplication().getUserManager().generatePincode(phoneEditText.getText().toString(), true, generatePincodeListener);
        }
    }

    /**
     * Whole seconds since the last request, truncated: a gap of 9,999 ms gives 9. With no request
     * recorded it returns PINCODE_DELAY_SECONDS + 1, so the delay counts as elapsed.
     */
    private int getPinDelayElapsedSeconds()
    {
        int result;
        if (mStartGenPinDelay == null)
        {
            result = PINCODE_DELAY_SECONDS  + 1;
        }
        else
        {
            GregorianCalendar curGenPinDelay = (GregorianCalendar) Calendar.getInstance();
            long runningSeconds = (long) ((curGenPinDelay.getTimeInMillis() - mStartGenPinDelay.getTimeInMillis()) / 1000);
            result = (int) runningSeconds;
        }

        return result;
    }

    /**
     * True at ten or more seconds, so the lock ends exactly at PINCODE_DELAY_SECONDS.
     */
    private boolean isPinDelayElapsed()
    {
        return (getPinDelayElapsedSeconds() >= PINCODE_DELAY_SECONDS);
    }

    /**
     * Handles the code check. A reply with an access token saves the phone and token. Then, on the
     * UI thread, it finishes login for a returned user id or shows registration when no user id
     * came back. A reply without a token is handled as a failure.
     */
    public static class VerifyPincodeListener
            implements HmHttpManager.Listener<HmAccessToken>
    {
        private final WeakReference<HmGettingStartedActivity> wContext;

        VerifyPincodeListener(HmGettingStartedActivity context)
        {
            wContext = new WeakReference<>(context);
        }
        @Override
        public void onSuccess(final HmAccessToken result, String tag, int maxAge)
        {
            final HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                context.clearProcessing();
                HmLog.d(TAG, "VerifyPincodeListener", "success");
                if(result != null && result.getAccess_token() != null)
                {
                    HmLog.d(TAG, "VerifyPincodeListener", "user_id: " + result.getUser_id());
                    HmLog.d(TAG, "VerifyPincodeListener", "access_token received");

                    HmLog.d(TAG, "VerifyPincodeListener.onSuccess", "update appsflyer and run tasks");

                    // Captured here because createUser sends this value later, not whatever the
                    // phone field holds by then.
                    context.mVerifiedPhone = context.phoneEditText.getText().toString();

                    context.mCurrentAccessToken = result.getAccess_token();

                    if (context.phoneEditText != null && context.phoneEditText.getText() != null)
                    {
                        HmAppSee.addEvent(new HmTrackBuilder("VERIFY_PINCODE_SUCCESS").add("PHONE_NUMBER", context.phoneEditText.getText().toString()).build());
                    }

                    context.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(result.getUser_id() != null)
                            {
                                // A user id came back but no cached user exists, so an API failure
                                // alert is shown instead of logging in.
                                HmUser user = HmApplication.getUser_2();

                                if (user == null)
                                {
                                    context.showApiFailure();
                                }
                                else
                                {
                                    context.postRegistrationTasks(user);
                                }
                            }
                            else
                            {
                                context.setPage(PAGE_REGISTER);
                            }
                        }
                    });
                }
                else
                {
                    // Routed to onFailure, which compares the description with unauthorized to
                    // choose between the inline message and a dialog.
                    onFailure(new HmException(HmApplication.getInstance().getString(R.string.hm_were_sorry)));
                }
            }
        }

        @Override
        public void onNotModified()
        {
        }

        /**
         * Shakes the digits, vibrates and clears them. A description equal to unauthorized,
         * ignoring case, means a wrong code and is shown under the digits. Any other error, or
         * none, goes to a dialog with the description or a generic message. Progress is cleared
         * last.
         */
        @Override
        public void onFailure(final HmException ex)
        {
            HmLog.d(TAG, "VerifyPincodeListener", "failure");

            final HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                HmLog.d(TAG, "VerifyPincodeListener.onFailure", "Code match failed ");

                context.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        context.produceErrorFeedback();
                        context.clearCode();

                        boolean invalidCode = ex != null && ex.getDescription() != null && ex.getDescription().toLowerCase().equals("unauthorized");
                        if(invalidCode)
                        {
                            context.showGenerateError(true, context.getString(R.string.hm_invalid_code_supplied), false);
                            if (context.phoneEditText != null && context.phoneEditText.getText() != null)
                            {
                                HmAppSee.addEvent(new HmTrackBuilder("VERIFY_PINCODE_FAILURE").add("PHONE_NUMBER", context.phoneEditText.getText().toString()).add("ERROR", "Invalid Code Supplied").build());
                            }
                        }
                        else
                        {
                            if (context.phoneEditText != null && context.phoneEditText.getText() != null)
                            {
                                HmAppSee.addEvent(new HmTrackBuilder("VERIFY_PINCODE_FAILURE").add("PHONE_NUMBER", context.phoneEditText.getText().toString()).add("ERROR", ex != null && ex.getDescription() != null ? ex.getDescription() : "").build());
                            }
                            context.showErrorDialog(ex != null && ex.getDescription() != null ? ex.getDescription() : context.getString(R.string.hm_error_completing_your_request));
                        }

                        context.clearProcessing();
                    }
                });
            }
        }
    }

    /**
     * Rechecks the phone field first, because the code is verified against the number currently in
     * it. An invalid number shows the phone-page error and nothing is sent.
     */
    private void startVerifyPincode(String code)
    {
        if(!verifyPhone(true))
        {
            return;
        }

        startProcessing(getResources().getString(R.string.verifying_pincode_processing_message));

        getHmApplication().getUserManager().verifyPincode(phoneEditText.getText().toString(), code, new VerifyPincodeListener(this));
    }

    /**
     * Shared by all digit fields: Done, a null event or Enter calls performNext. Returning false
     * leaves the default IME handling in place.
     */
    TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                HmLog.d(TAG, "onEditorAction", "IME done");
                performNext();
            }
            return false;
        }
    };

    /**
     * Asks for an email for the help chat. The dialog accepts only a value that is a valid email
     * after trimming. The positive button stores it in mChatEmail and opens the chat; the negative
     * button does nothing.
     */
    private void inputEmail()
    {
        mEmailDialog = HmInputDialog.newInstance(
                getString(R.string.hm_please_enter_email)
                        .toUpperCase(),
                "",
                getString(R.string.hm_chat),
                getString(R.string.hm_cancel))
                .setPositiveClick(new HmInputDialog.OnDialogClick()
                {
                    @Override
                    public void onClick()
                    {
                        mChatEmail = mEmailDialog.mInputText;
                        HmLog.d(TAG, "inputEmail", "Email text: " + mChatEmail);
                        launchIntercom();
                    }
                })
                .setNegativeClick(new HmInputDialog.OnDialogClick()
                {
                    @Override
                    public void onClick()
                    {
                    }
                })
                .setHintText(getString(R.string.hm_your_email_address))
                .setDefaultText("")
                .show(this)
                .setEvaluateTextValue(new HmInputDialog.OnEvaluateTextValue()
                {
                    @Override
                    public boolean onEvaluate(String value)
                    {
                        return Helper.isValidEmail(value.trim());
                    }
                });
    }

    /**
     * Opens the chat only if the sign-up email or the phone field holds a valid value; otherwise
     * an alert says one is needed. Registration uses the email dialog's text together with the
     * phone text.
     */
    private void launchIntercom()
    {
        if (Helper.isValidEmail(emailEditText.getText().toString()) || Helper.isValidPhoneNumber(phoneEditText.getText().toString()))
        {
            HmIntercomHelper.registerQuasiAnonymousIntercom(mEmailDialog.mInputText, phoneEditText.getText().toString());
            UiHelper.launchIntercom();
        }
        else
        {
            showAlertDialog(getString(R.string.hm_were_sorry),
                    getString(R.string.hm_must_have_valid_email_or_phone),
                    getString(R.string.hm_ok));
        }
    }

    /**
     * Runs the full form check with feedback. On success it sends the typed names and email, the
     * phone captured at verification and the token from verification. The stored login is cleared
     * before the request is made.
     */
    public void createUser(View view)
    {
        if (verify(true))
        {
            HmUser user = new HmUser();
            user.setEmail(emailEditText.getText().toString());
            user.setFirst_name(firstNameEditText.getText().toString());
            user.setLast_name(lastNameEditText.getText().toString());
            user.setPhone_number(mVerifiedPhone);

            setProcessing(true, getResources().getString(R.string.signup_with_homeme_processing_message));

            getStoreManager().setLogin(null);

            getHmApplication().getUserManager().createUser(
                    mCurrentAccessToken,
                    user.getEmail(),
                    user.getFirst_name(),
                    user.getLast_name(),
                    user.getPhone_number(),
                    new CreateUserPostListener(this));

        }
    }

    /**
     * A reply with a user continues into postRegistrationTasks and then clears progress; a reply
     * without one shows the API failure alert. Failures clear progress and show the server
     * description in a dialog.
     */
    public static class CreateUserPostListener implements HmHttpManager.Listener<HmAccessUser>
    {
        private final WeakReference<HmGettingStartedActivity> wContext;

        CreateUserPostListener(HmGettingStartedActivity context)
        {
            wContext = new WeakReference<>(context);
        }

	@Override
        public void onSuccess(HmAccessUser result, String tag, int maxAge)
        {
            HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                HmLog.d(TAG, "RegisterPostListener", "success");

                if(result != null && result.getUser() != null)
                {
                    context.postRegistrationTasks(result.getUser());
                    HmAppSee.addEvent(new HmTrackBuilder("REGISTRATION_FORM_SUBMIT_SUCCESS").build());
                    Appboy.getInstance(context).logCustomEvent("REGISTRATION_FORM_SUBMIT_SUCCESS");

                    context.clearProcessing();
                }
                else
                {
                    context.showApiFailure();
                }
            }
        }

        @Override
        public void onNotModified()
        {
        }

        @Override
        public void onFailure(final HmException ex)
        {
            HmLog.d(TAG, "RegisterPostListener", "failure");
            HmGettingStartedActivity context = wContext.get();
            if (context != null)
            {
                HmAppSee.addEvent(new HmTrackBuilder("REGISTRATION_FORM_SUBMIT_FAILED").build());
                context.clearProcessing();

                context.showErrorDialog(ex.getDescription());
            }
        }
    }

    /**
     * Generic system-data error alert, used when a reply lacks the expected user.
     */
    private void showApiFailure()
    {
        showAlertDialog(getString(R.string.hm_were_sorry),
                        getString(R.string.hm_error_desc_system_data_error),
                        getString(R.string.hm_ok));
    }

    private void showErrorDialog(String message)
    {
        showAlertDialog(getString(R.string.hm_were_sorry),
                message,
                getString(R.string.hm_ok));
    }


    /**
     * Runs the shared login tasks for the cached user rather than the argument, then navigates.
     */
    private void executeLoginTasks(HmUser user)
    {
        showActivityProgress(false);

        Helper.executeLoginTasks(HmApplication.getUser_2(), this);

        navigate();
    }

    /**
     * Leaves this screen only when a cached user exists. State -1 matches none of onResume's saved
     * pages, so a later resume starts at the phone page.
     */
    public void navigate()
    {
        HmUser user = HmApplication.getUser_2();
        if (user != null)
        {
            stateManager.setGettingStartedState(-1);

            HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_BEGIN_NAVIGATE").build());

            launchNonReservation();
        }
    }

    /**
     * Either loads likes and tours and lets LoadTourFavoritesListener choose dashboard or
     * listings, or goes straight to onboarding. Both paths clear the registering flag. The
     * onboarding path finishes at once with RESULT_OK, and the load path finishes when the load
     * succeeds.
     */
    public void launchNonReservation()
    {
        if (HmOnboardingManager.shouldNavigateToListings())
        {
            HmLog.d(TAG, "navigate", "zcall - LoadReservationListener - Starting HmSearchListingsActivity ");

            startProcessing(HmApplication.getInstance().getResources().getString(R.string.hm_loading_data));
            HmApplication.getInstance().getUserManager().mShowingRegister = false;

            HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_RETRIEVE_LIKES_TOURS").build());
            // TAG is passed as the request tag.
            HmApplication.getInstance().getLikesManager().getLikesAndTours(HmApplication.getUserId_2(), loadTourFavoritesListener, TAG);
        }
        else
        {
            HmLog.d(TAG, "navigate", "zcall - LoadReservationListener - Starting HmOnboardingActivity ");
            HmApplication.getInstance().getUserManager().mShowingRegister = false;
            HmAppSee.addEvent(new HmTrackBuilder("GETTING_STARTED_GO_ONBOARDING").build());
            setResult(RESULT_OK);

            Intent intent = HmOnboardingActivity.getIntent(HmApplication.getInstance().getApplicationContext());
            // Clearing the task removes this screen and anything below it from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            stateManager.setGettingStartedState(-1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            
            HmLog.d(TAG, "navigate", "rstuv - setting setResult & finish");

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    }

    public static void trackAppsFlyerEvent()
    {
        HmAppsFlyer.trackEvent("Registration");
    }

    private void setNextState(boolean state)
    {
        startedNextCommand.setSelected(state);
    }

    /**
     * Overload that only requires non-empty trimmed text.
     */
    private boolean verifyField(HmEditText editText, boolean giveFieldFeedback)
    {
        return verifyField(editText, giveFieldFeedback, false);
    }

    /**
     * Checks the trimmed text. With checkAlpha it must start with a letter; otherwise it must not
     * be empty. The selected state is cleared first and set again only on failure with feedback
     * on, so verify can read isSelected to underline the failing fields.
     */
    private boolean verifyField(HmEditText editText, boolean giveFieldFeedback, boolean checkAlpha)
    {
        boolean ret = false;

        editText.setSelected(false);

        String field = editText.getText().toString().trim();

        // && binds tighter than ||, so this reads as (letter check fails) or (plain check finds
        // empty text).
        if (checkAlpha && (! Helper.startsWithAlpha(field))
                || (! checkAlpha && Helper.isNullorEmpty(field)))
        {
            if (giveFieldFeedback)
            {
                editText.setSelected(true);
            }
        }
        else
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Submits the code only when five characters are present. For example, digits 1,2,3,4 with
     * digit 5 empty give 1234, length 4, which only shakes the row. A full code is written back
     * through setCode, which refocuses digit 1 while the watchers skip, and is then verified.
     */
    private void performNext()
    {
        String code = getCode();
        HmLog.d(TAG, "performNext", "Entered - code = " + code);
        if(code.length() != 5)
        {
            HmLog.d(TAG, "performNext", "Code failed !=  5");
            HmAppSee.addEvent(new HmTrackBuilder("SHOW_ERROR_INCOMPLETE_DIGITS").build());
            produceErrorFeedback();
        }
        else
        {
            HmAppSee.addEvent(new HmTrackBuilder("START_PINCODE_VERIFY").build());

            pinCode  = getCode();
            setCode(pinCode);

            startVerifyPincode(code);

            HmLog.d(TAG, "performNext", "Code match failed ");
        }
    }

    /**
     * Error feedback for a short or rejected code: a shake animation on the digit row plus a 500
     * ms vibration.
     */
    private void produceErrorFeedback()
    {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.hm_shake);
        digitsLayout.startAnimation(anim);

        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    /**
     * Concatenates the fields in order; empty fields add nothing, so any gap shortens the result
     * below five.
     */
    private String getCode()
    {
        return digit1.getText().toString() +
                digit2.getText().toString() +
                digit3.getText().toString() +
                digit4.getText().toString() +
                digit5.getText().toString();
    }

    /**
     * Writes one character per digit field, blanking fields past the code's end and ignoring
     * characters past the fifth. For example, 12 fills digits 1 and 2 and blanks 3 to 5. Each
     * field's mIgnore flag is set just before its setText, so its watcher neither trims nor moves
     * focus. Focus returns to digit 1.
     */
    private void setCode(String code)
    {
        HmLog.d(TAG, "setCode", "Entered ");

        char[] chrs = code.toCharArray();
        for(int ndx = 0; ndx < CODE_LENGTH; ndx++)
        {
            mIgnore[ndx] = true;

            if(ndx > chrs.length - 1)
            {
                editTexts.get(ndx).setText("");
            }
            else
            {
                editTexts.get(ndx).setText(String.valueOf(chrs[ndx]));
            }
        }
        editTexts.get(0).requestFocus();
    }

    private void updateError(String message)
    {
        signUpErrorTextView.setText(message);
    }

    /**
     * Validates the whole form. An empty or non-letter-leading name, or an empty email or phone,
     * sets the all-fields message. An invalid email and an invalid phone each fail the check, but
     * set their own message only when nothing earlier failed. Example: all fields filled with
     * email abc gives the email message and false.
     */
    private boolean verify(boolean giveFieldFeedback)
    {
        boolean ret = true;

        updateError("");

        // Underlines are reset first, so only fields that fail in this run stay marked.
        emailLayout.setUnderlineSelection(false);
        firstNameLayout.setUnderlineSelection(false);
        lastNameLayout.setUnderlineSelection(false);

        int errors = 0;
        // errors only ever holds 0 or 1; it records whether any field failed.
        if(!verifyField(firstNameEditText, giveFieldFeedback, true)) { errors |= 1; }
        if(!verifyField(lastNameEditText, giveFieldFeedback, true)) { errors |= 1; }
        if(!verifyField(emailEditText, giveFieldFeedback)) { errors |= 1; }
        if(!verifyField(phoneEditText, giveFieldFeedback)) { errors |= 1; }

        if(errors != 0)
        {
            ret = false;

            // Underlines follow each field's selected state set by verifyField; the phone field
            // gets no underline here.
            emailLayout.setUnderlineSelection(emailEditText.isSelected());
            firstNameLayout.setUnderlineSelection(firstNameEditText.isSelected());
            lastNameLayout.setUnderlineSelection(lastNameEditText.isSelected());

            if (giveFieldFeedback)
            {
                String error = getResources().getString(R.string.hm_all_fields_required);
                updateError(error);
            }
        }

        if (! Helper.isValidEmail(emailEditText.getText()))
        {
            if (giveFieldFeedback)
            {
                emailLayout.setUnderlineSelection(true);

                // The email message replaces nothing: it is set only if the all-fields message was
                // not.
                if (ret)
                {
                    String error = getResources().getString(R.string.hm_signup_email_invalid);
                    updateError(error);
                }
            }

            ret = false;
        }

        if (! Helper.isValidPhoneNumber(phoneEditText.getText().toString()))
        {
            if (giveFieldFeedback)
            {
                String error = getResources().getString(R.string.hm_invalid_phone_number);

                if (ret)
                {
                    updateError(error);
                }
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Every click is dropped when checkNetworkAndShowError reports a problem. Next and resend both
     * request a code and differ only in which page shows the wait message. The import row starts
     * Facebook login, and the sign-up button acts only when selected. The help buttons switch
     * pages, dial support or open chat.
     */
    @Override
    public void onClick(View view)
    {
        if(checkNetworkAndShowError())
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.hm_getting_next_command:

                HmAppSee.addEvent(new HmTrackBuilder("NEXT_PIN_BUTTON_CLICKED").build());

                // true: a wait message goes to the phone page.
                startGeneratePincode(true);

                break;
            case R.id.hm_code_resend_code:
                HmAppSee.addEvent(new HmTrackBuilder("RESEND_CODE_CLICKED").build());

                // Old digits are cleared before a new code is requested.
                clearCode();

                // false: a wait message goes to the code page.
                startGeneratePincode(false);

                break;

            case R.id.hm_getting_started_import_layout:
                facebookAuthentication();
                break;

            case R.id.hm_signup_next_command:
                HmAppSee.addEvent(new HmTrackBuilder("NEXT_REGISTER_BUTTON_CLICKED").build());
                if(signUpNextCommand.isSelected())
                {
                    createUser(signUpNextCommand);
                }
                break;

            case R.id.hm_get_help:
                setPage(PAGE_HAVING_TROUBLE);
                break;
            case R.id.hm_trouble_call:
                String callNum = getString(R.string.hm_customer_phone);
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + callNum));
                startActivity(intent);
                break;
            case R.id.hm_trouble_cancel:
                setPage(PAGE_ENTER_CODE);
                break;
            case R.id.hm_trouble_message:
                // A chat email given earlier skips the email dialog.
                if(Helper.hasData(mChatEmail))
                {
                    launchIntercom();
                }
                else
                {
                    inputEmail();

                }
                break;
        }
    }

    /**
     * Fetches the input method manager and restores a saved, valid phone number into the field. It
     * then reopens the saved page. If the stored number is not valid, the saved page is ignored
     * and the phone page is shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        HmLog.d(TAG, "onResume", "entered");

        imm = (InputMethodManager) HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        int state = stateManager.getGettingStartedState();

        final String phone = HmApplication.getInstance().getUserManager().mCurrentPhoneNumber;
        HmLog.d(TAG, "onResume", "mCurrentPhoneNumber: " + phone);

        if(Helper.isValidPhoneNumber(phone))
        {
            HmLog.d(TAG, "onResume", "valid phone");

            HmLog.d(TAG, "onResume", "set text HmPhoneTextWatcher.formatParensString(phone): " + HmPhoneTextWatcher.formatParensString(phone));
            // Watcher edits are off while the stored number is written, then the caret goes to its
            // end.
            mPhoneTextWatcher.setEditsDisabled(true);
            phoneEditText.setText(phone);
            phoneEditText.setSelection(phoneEditText.getText().length());
            mPhoneTextWatcher.setEditsDisabled(false);

            startedNextCommand.setSelected(Helper.isValidPhoneNumber(phone));
        }
        else
        {
            HmLog.d(TAG, "onResume", "invalid phone");

            state = 0;
        }

        // saved states: 1 entering code, 2 register, 3 having trouble
        switch(state)
        {
            case 1:

                setPage(PAGE_ENTER_CODE);

                // The keyboard is toggled again after 100 ms, once the code page and digit 1 have
                // settled.
                digit1.postDelayed(new ShowKeyboardRunnable(imm), 100);
                break;

            case 2:
                setPage(PAGE_REGISTER);
                break;

            case 3:
                setPage(PAGE_HAVING_TROUBLE);
                break;

            default:
                setPage(PAGE_GETTING_STARTED);
                break;
        }
    }

    /**
     * Toggles the soft keyboard later, holding the manager weakly so a delayed post keeps nothing
     * alive.
     */
    private static class ShowKeyboardRunnable implements Runnable
    {
        private WeakReference<InputMethodManager> wImm;

        public ShowKeyboardRunnable(InputMethodManager imm)
        {
            wImm = new WeakReference<InputMethodManager>(imm);
        }

        @Override
        public void run()
        {
            if(wImm.get() != null)
            {
                HmLog.d(TAG, "digit1.postDelayed", "bbbbb - showing keyboard");
                wImm.get().toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Forwards every result to the Facebook callback manager, which exists only after
     * facebookAuthentication has run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        HmLog.d(TAG, "onActivityResult", "callbackManager.onActivityResult");
        if(callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            HmLog.d(TAG, "onActivityResult", "!!!!!!!!!!!! facebook - callbackManager is null !!!!!!!!!!!!!!");
            HmLog.d(TAG, "onActivityResult", "!!!!!!!!!!!! facebook - callbackManager is null !!!!!!!!!!!!!!");
            HmLog.d(TAG, "onActivityResult", "!!!!!!!!!!!! facebook - callbackManager is null !!!!!!!!!!!!!!");
        }
    }

    /**
     * Back moves between pages: code and register go to the phone page, and help goes to the code
     * page. Only the phone page, or an unknown page with RESULT_CANCELED, leaves the activity. The
     * registering flag is cleared on every back press.
     */
    @Override
    public void onBackPressed()
    {
        HmApplication.getInstance().getUserManager().mShowingRegister = false;
        HmLog.d(TAG, "onBackPressed", "entered");

        switch (mCurrentPage)
        {
            case PAGE_GETTING_STARTED:
                super.onBackPressed();
                break;
            case PAGE_ENTER_CODE:
                setPage(PAGE_GETTING_STARTED);
                break;
            case PAGE_REGISTER:
                setPage(PAGE_GETTING_STARTED);
                break;
            case PAGE_HAVING_TROUBLE:
                setPage(PAGE_ENTER_CODE);
                break;
            default:
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                break;
        }
    }

    /**
     * Clears progress and stops any further resolution attempts once connected.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        clearProcessing();
        // onConnected indicates that an account was selected on the device, that the selected
        // account has granted any requested permissions to our app and that we were able to
        // establish a service connection to Google Play services.
        HmLog.d(TAG, "onConnected", "Bundle: " + bundle);

        mShouldResolve = false;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        HmLog.d(TAG, "onConnected", "Entered");
        clearProcessing();
        // The connection to Google Play services was lost. The GoogleApiClient will
        // automatically attempt to re-connect.
    }

    /**
     * Starts a resolution only when one is wanted and none is running. A resolution that cannot be
     * started triggers a reconnect. A result with no resolution shows the Google error dialog and
     * sets the sign-up error label.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        HmLog.d(TAG, "onConnectionFailed", "Result: " + connectionResult.toString());

        clearProcessing();
        // Could not connect to Google Play Services.
        if (!mIsResolving && mShouldResolve)
        {
            if (connectionResult.hasResolution())
            {
                try
                {
                    // Set only after the resolution starts, so a failed start leaves it false.
                    connectionResult.startResolutionForResult(this, RC_SIGN_IN);
                    mIsResolving = true;
                }
                catch (IntentSender.SendIntentException e)
                {
                    HmLog.e(TAG, "Could not resolve ConnectionResult.", e);
                    mIsResolving = false;
                    mGoogleApiClient.connect();
                }
            }
            else
            {
                // Could not resolve the connection result, show the user an
                // error dialog.
                updateError("Google error");
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this, connectionResult.getErrorCode(), RC_SIGN_IN);

            }
        }
    }

    /**
     * Asks the runtime for a garbage collection after teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Facebook login results, with the activity held weakly. Success stores the token. If the
     * email permission was just denied, a dialog offers to retry login; otherwise the Graph
     * request prefills the form.
     */
    private static class HmFacebookCallback implements FacebookCallback<LoginResult>
    {
        final WeakReference<HmGettingStartedActivity> wActivity;

        HmFacebookCallback(HmGettingStartedActivity activity)
        {
            wActivity = new WeakReference<HmGettingStartedActivity>(activity);
        }

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            HmLog.d(TAG, "registerCallback", "Success");

            final HmGettingStartedActivity activity = wActivity.get();
            if (activity != null)
            {
                activity.mFacebookToken = loginResult.getAccessToken().getToken();
                if (loginResult.getRecentlyDeniedPermissions().contains("email"))
                {
                    HmLog.d(TAG, "registerCallback", "no hasRequiredPermissions - show dialog");
                    HmLog.d(TAG, "registerCallback", "Success - email permission denied");

                    activity.showAlertDialog(activity.getString(R.string.hm_were_sorry),
                            activity.getString(R.string.hm_facebook_import_message),
                            activity.getString(R.string.hm_retry),
                            activity.getString(R.string.hm_cancel),
                            new HmStandardAlertDialog.OnDialogClick()
                            {
                                @Override
                                public void onClick()
                                {
                                    // Retry runs the whole login again with a new callback
                                    // manager.
                                    activity.facebookAuthentication();
                                }
                            },
                            new HmStandardAlertDialog.OnDialogClick()
                            {
                                @Override
                                public void onClick()
                                {
                                }
                            });
                }
                else
                {
                    AccessToken accessToken = loginResult.getAccessToken();
                    HmGettingStartedActivity.getFacebookGraphInfo(activity, accessToken);
                }
            }
        }

        @Override
        public void onCancel()
        {
            HmLog.d(TAG, "facebookLogin", "On cancel");
        }

        /**
         * An authorization error with a current token logs out and starts a new login asking for
         * email, photos and public profile. Without a token, and for any other error, a plain
         * alert is shown.
         */
        @Override
        public void onError(FacebookException error)
        {
            HmLog.d(TAG, "facebookLogin", "Error: " + error.toString());

            final HmGettingStartedActivity activity = wActivity.get();
            if (activity != null)
            {
                if(error instanceof FacebookAuthorizationException)
                {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(
                                activity,
                                Arrays.asList("email", "user_photos", "public_profile"));
                    }
                    else
                    {
                        activity.showAlertDialog(activity.getString(R.string.hm_login),
                                "Facebook Authorization Error",
                                activity.getString(R.string.hm_ok),
                                new HmStandardAlertDialog.OnDialogClick()
                                {
                                    @Override
                                    public void onClick()
                                    {
                                    }
                                });
                    }
                }
                else
                {
                    HmLog.d(TAG, "facebookLogin", "Error: " + error.toString());
                    HmLog.d(TAG, "onActivityResult", "error signing into facebook: " + error.getMessage());
                    HmLog.d(TAG, "registerCallback", "onError - not auth exception");

                    activity.showAlertDialog(activity.getString(R.string.hm_login),
                            "Facebook Error",
                            activity.getString(R.string.hm_ok),
                            new HmStandardAlertDialog.OnDialogClick()
                            {
                                @Override
                                public void onClick()
                                {
                                }
                            });
                }
            }
        }

    }

    /**
     * Re-runs verify(false) on each keystroke in the name and email fields, selecting the sign-up
     * button only when the whole form passes. Feedback is off, so no messages appear while typing.
     */
    private static class TxtWatcher implements TextWatcher
     {
         WeakReference<Context> wContext;

         TxtWatcher(Context context)
         {
             wContext = new WeakReference<>(context);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
             HmGettingStartedActivity context = (HmGettingStartedActivity) wContext.get();
             if(context != null)
             {
                 context.signUpNextCommand.setSelected(context.verify(false));
             }
         }

         @Override
         public void afterTextChanged(Editable s)
         {

         }
     }

    /**
     * Shows progress, then asks the Graph API for email, first and last name. The reply clears
     * progress. An error response shows a dialog; otherwise each returned field is written into
     * its form field and its label slid out. A JSON error blanks all three fields.
     */
    private static void getFacebookGraphInfo(final HmGettingStartedActivity activity, AccessToken accessToken)
    {
        activity.startProcessing(activity.getString(R.string.hm_loading));
        HmLog.d(TAG, "registerCallback", "GraphRequest.newMeRequest calling");

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject json,
                            GraphResponse response) {

                        activity.clearProcessing();

                        if (response.getError() != null)
                        {
                            HmLog.d(TAG, "GraphRequest.newMeRequest", "Error");

                            activity.showErrorDialog(activity.getString(R.string.hm_error_retrieving_facebook_info));
                        }
                        else
                        {
                            HmLog.d(TAG, "GraphRequest.newMeRequest", "Success");
                            try
                            {
                                String jsonresult = String.valueOf(json);
                                HmLog.d(TAG, "getFacebookGraphInfo", "JSON Result" + jsonresult);

                                // Fields absent from the reply are left as they are; each present
                                // one is written and its label slid out.
                                if (json.has("email"))
                                {
                                    activity.emailLayout.getSlideUpEditText().setText(json.getString("email"));
                                    activity.emailLayout.slideOut();
                                }
                                if (json.has("first_name"))
                                {
                                    activity.firstNameLayout.getSlideUpEditText().setText(json.getString("first_name"));
                                    activity.firstNameLayout.slideOut();
                                }
                                if (json.has("last_name"))
                                {
                                    activity.lastNameLayout.getSlideUpEditText().setText(json.getString("last_name"));
                                    activity.lastNameLayout.slideOut();
                                }
                            }
                            catch (JSONException e) {
                                activity.emailLayout.getSlideUpEditText().setText("");
                                activity.firstNameLayout.getSlideUpEditText().setText("");
                                activity.lastNameLayout.getSlideUpEditText().setText("");

                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Limits the me request to the three fields read in the callback.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email, first_name, last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A new callback manager is created for each attempt and stored statically so onActivityResult
     * can route the result to it; the shared facebookCallback is registered on it.
     */
    private void facebookAuthentication()
    {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

}
