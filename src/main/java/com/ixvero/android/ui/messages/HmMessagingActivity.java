/*
 * Lets the user edit and send an email about a listing. getIntent packs the listing, the tour
 * flag, the category and the subcategory as extras, and onCreate reads them back. It pre-fills the
 * text with a template naming the listing's property and wires two send buttons that both reject
 * empty text. A non-empty send goes through dispatchSend, which checks the network and the listing
 * id. postEmail then shows a processing state and hands the text to the messaging manager together
 * with the single PostEmailListener. That listener reports tracking events, clears the processing
 * state and shows a dialog whose OK finishes the activity.
 */
package com.ixvero.android.ui.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

/**
 * Lets the user send an email message about the property of a listing.
 */
@SuppressLint("Registered")
public class HmMessagingActivity extends HmBaseActivity {

    public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
    /**
     * These extra keys must match between getIntent and onCreate, or the values read back default
     * to null or false.
     */
    private static final String KEY_LISTING = "KEY_LISTING";
    private static final String KEY_FROM_TOUR = "KEY_FROM_TOUR";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";
    private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;

    private final String TAG = HmMessagingActivity.class.getSimpleName();
    private PostEmailListener postEmailListener;
    private RelativeLayout mShareLayout;
    private HmEditText mEmailEditText;
    private HmTrackingButton mSendButton;
    private HmListing mListing;
    private FloatingActionButton mFloatingSendButton;
    /**
     * Drag state for the floating button: mSlop is the touch-slop distance in pixels, dX/dY are
     * the offsets between the view's position and the finger's raw position at press time, and
     * downX/downY are the raw press point.
     */
    private int mSlop;
    private float dX;
    private float dY;
    private float downX;
    private float downY;
    private int lastAction;
    private boolean mFromTour;
    private String mCategory;
    private String mSubCategory;

    private boolean exitOnNoNetwork = true;
    private boolean eventsEnabled = true;


    public static Intent getIntent(Context context, HmListing listing, boolean fromTour, String category, String subCategory) {
        Intent intent = new Intent(context, HmMessagingActivity.class);
        // The listing travels as a serialized extra; onCreate reads it back with
        // getSerializableExtra and casts it to HmListing.
        intent.putExtra(KEY_LISTING, listing);
        intent.putExtra(KEY_FROM_TOUR, fromTour);
        intent.putExtra(KEY_CATEGORY, category);
        intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }

    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }

    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        HmLog.d(TAG, "onCreate", "iiiii - class: " + this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        // The listing is a deserialized copy, so recreateTransient runs on it before use. A
        // missing extra leaves mListing null, and that null is also passed to the listener.
        mListing = (HmListing) getIntent().getSerializableExtra(KEY_LISTING);
        if (mListing != null) {
            mListing.recreateTransient();
        }
        mFromTour = getIntent().getBooleanExtra(KEY_FROM_TOUR, false);
        mCategory = getIntent().getStringExtra(KEY_CATEGORY);
        mSubCategory = getIntent().getStringExtra(KEY_SUBCATEGORY);

        // A single listener is built here and reused for every send from this screen.
        postEmailListener = new PostEmailListener(this, mCategory, mSubCategory, mListing);

        mFloatingSendButton = (FloatingActionButton) findViewById(R.id.hm_messaging_floating_send);
        mFloatingSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mEmailEditText is assigned further down in onCreate; clicks are delivered only
                // after onCreate returns, so the field is set by then.
                if (mEmailEditText.getText().length() == 0) {
                    showAlertDialog(getString(R.string.hm_were_sorry), getString(R.string.hm_enter_some_text), getString(R.string.hm_ok));
                } else {
                    dispatchSend();
                }
            }
        });

        // The floating send button can be dragged; a touch that barely moves counts as a click
        final ViewConfiguration vc = ViewConfiguration.get(this);
        mSlop = vc.getScaledTouchSlop();
        mFloatingSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean response = false;
                // Worked example: with the view at (250, 400) and a press at raw (300, 500), dX is
                // -50 and dY is -100. A move to raw (320, 530) then places the view at (270, 430).
                // A release at raw (305, 503) differs from the press by 5 and 3; if both are under
                // mSlop, the gesture is treated as a click.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();

                        downX = event.getRawX();
                        downY = event.getRawY();

                        lastAction = MotionEvent.ACTION_DOWN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        v.setY(event.getRawY() + dY);
                        v.setX(event.getRawX() + dX);

                        HmLog.d(TAG, "onTouch", "TUC01 - MOVE v.getX: " + event.getX() + "  v.getY: " + event.getY() );
                        lastAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:

                        float upX = event.getRawX();
                        float upY = event.getRawY();

                        float deltaX = Math.abs(upX - downX);
                        float deltaY = Math.abs(upY - downY);

                        if (deltaX < mSlop && deltaY < mSlop) {
                            // Returning true for down, move and up consumes the events, so the
                            // view never produces its own click; the click is therefore fired
                            // manually here for near-stationary touches.
                            mFloatingSendButton.performClick();
                        }

                        HmLog.d(TAG, "onTouch", "TUC01 - UP v.getX: " + event.getX() + "  v.getY: " + v.getY() );
                        break;

                    // Other actions, such as a cancel, are left unconsumed by returning false.
                    default:
                        return response;
                }

                return true;
            }
        });

        mSendButton = (HmTrackingButton) findViewById(R.id.hm_send_message);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEmailEditText.getText().length() == 0) {
                    showAlertDialog(getString(R.string.hm_were_sorry), getString(R.string.hm_enter_some_text), getString(R.string.hm_ok));
                } else {
                    dispatchSend();
                }
            }
        });

        mEmailEditText = (HmEditText) findViewById(R.id.hm_messaging_edit_text);
        mEmailEditText.setText(getEmailTemplateText(mFromTour));
        // The send button's selected state mirrors whether the text is non-empty; it is set here
        // for the template text and kept in sync by onTextChanged.
        mSendButton.setSelected(mEmailEditText.getText().length() != 0);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mSendButton.setSelected(mEmailEditText.getText().length() != 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                HmLog.d(TAG, "afterTextChanged", "entering - editable = " + editable.toString());
                HmLog.d(TAG, "afterTextChanged", "after format = " + editable.toString());
            }
        };
        mEmailEditText.addTextChangedListener(textWatcher);

        // The 50 ms delay lets layout run first so the title has a measured height. With a title
        // height of 120, half is 60: the floating button sits at Y 60, straddling the title's
        // lower edge, and the edit text sits at Y 180 plus the margin_10 dimension. The float is
        // cast to int before the division, so a height of 121 also gives a half of 60.
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                float scrollViewOffset = findViewById(R.id.hm_messaging_title).getHeight();

                int half = (int)scrollViewOffset /2;
                mFloatingSendButton.setY(scrollViewOffset - half );
                mEmailEditText.setY(scrollViewOffset + half + getResources().getDimension(R.dimen.margin_10)) ;

            }
        }, 50);
    }

    private void dispatchSend() {
        // The keyboard is hidden even when the send is then skipped.
        UiHelper.hideKeyboard(mEmailEditText);
        // Sending needs the network check to return false and a listing with a non-null id; an id
        // that is not numeric makes Long.parseLong throw.
        if (!checkNetworkAndShowError() && mListing != null && mListing.getId() != null ) {
            postEmail(Long.parseLong(mListing.getId()), mEmailEditText.getText().toString(), mFromTour);
        }
    }

    private String getEmailTemplateText(boolean fromTour) {
        String message = getString(R.string.hm_email_template_other_start);
        // The template's format placeholder is filled with the property name, so this needs
        // mListing and its property to be non-null.
        return String.format(message, mListing.getProperty().getName());
    }

    private void postEmail(long listingId, String emailText, boolean fromTour) {
        // The processing state started here is cleared in the listener's onSuccess and onFailure,
        // but only while the activity is still reachable.
        startProcessing();
        HmApplication.getInstance().getMessagingManager().postEmail(listingId, emailText, postEmailListener);

    }

    @Override
    protected void onDestroy() {
        HmLog.d(TAG, "onDestroy", "iiiii - class: " + this.getClass().getName());
        super.onDestroy();
        Helper.unbindDrawables(getContentView());
        Runtime.getRuntime().gc();
    }

    /**
     * As a static nested class, the listener holds the activity only through wContext, so a
     * request that outlives the screen does not keep it in memory; once the activity is collected,
     * the UI steps are skipped. Category, subcategory and listing are captured at construction for
     * tracking.
     */
    public static class PostEmailListener extends GenericNullReturnListener<HmMessagingActivity> {
        WeakReference<HmMessagingActivity> wContext;

        private final String mCategory;
        private final String mSubCategory;
        private final HmListing mListing;


        public PostEmailListener(HmMessagingActivity context, String category, String subCategory, HmListing listing) {
            super(context);
            wContext = new WeakReference<HmMessagingActivity>(context);

            mCategory = category;
            mSubCategory = subCategory;
            mListing = listing;
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            // Tracking runs even when the activity is gone. The "NA" placeholders remain when the
            // listing or its property is null.
            Helper.trackLead();
            String propertyName = "Property Name NA";
            String propertyId = "Property Id NA";
            if (mListing != null && mListing.getProperty() != null) {
                propertyId = mListing.getProperty().getId();
                propertyName = mListing.getPropertyName();
            }
            // The same event is added twice: once with category and subcategory, and once without
            // them.
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_EMAIL_ATTEMPTED", mCategory, mSubCategory)
                    .propertyId(propertyId)
                    .propertyName(propertyName)
                    .build());

            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_EMAIL_ATTEMPTED")
                    .propertyId(propertyId)
                    .propertyName(propertyName)
                    .build());

            final HmMessagingActivity activity = wContext.get();
            if (activity != null) {
                activity.clearProcessing();
                HmLog.d(activity.TAG, "PostEmailListener", "yyyyy - onSuccess");

                if (activity != null) {
                    // The resolved property name is formatted into the success message, and
                    // pressing OK finishes the activity.
                    activity.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_message_sent), String.format(activity.getString(R.string.hm_email_success_message), propertyName), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            activity.finish();
                        }
                    });

                    HmLog.d(activity.TAG, "PostEmailListener", "x5555 - onSuccess");
                }

            }

        }

        @Override
        public void onNotModified() {
            super.onNotModified();
        }

        @Override
        public void onFailure(HmException ex) {
            // The superclass handler runs first; after that, the failure dialog uses a fixed
            // message and also finishes the activity on OK.
            super.onFailure(ex);
            final HmMessagingActivity activity = wContext.get();
            if (activity != null) {
                activity.clearProcessing();

                if (activity != null) {
                    activity.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), "We were unable to deliver your message at this time. Try again shortly.", HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            activity.finish();
                        }
                    });

                    HmLog.d(activity.TAG, "PostEmailListener", "x5555 - onFailure");
                }
            }
        }
    }

}
