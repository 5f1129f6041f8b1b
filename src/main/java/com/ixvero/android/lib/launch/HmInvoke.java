package com.ixvero.android.lib.launch;

import android.content.Intent;
import android.os.Bundle;

import com.ixvero.android.HmApplication;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * HmInvoke is an object to package the incoming information for an invocation of the application,
 * such as a push message or a URI. Besides the URI and display texts it also carries GCM specific fields.
 *
 */
public class HmInvoke implements Serializable
{
    /**
     * Fixed so serialized instances stay readable, e.g. when passed as the "KEY_INVOKE" intent
     * extra.
     */
    static final long serialVersionUID = 239265742570877539L;

    public boolean mForeground; // TRUE when the application is already in the foreground

    public String mUri; // REQUIRED => uri: The URI to activate within the application
    public String mTitle; // OPTIONAL => t: The title of the message
    public String mMessage; // OPTIONAL => a: The actual message to be displayed
    public String mSummary; // OPTIONAL => s: Summary information for the message
    public String mPriority; // OPTIONAL => p: The priority of the message

    // BELOW THIS POINT: GCM SPECIFIC FIELDS

    public String mAb; // OPTIONAL => ab: "A/B testing" information
    public Integer mNid; // OPTIONAL => nid: The notification ID
    public String mCollapseKey; // OPTIONAL => collapse_key: The collapse key of the notification
    public GregorianCalendar mSentTime; // OPTIONAL => google.sent_time: The time the message was sent
    /**
     * Transient, so it is not serialized and is null on any deserialized copy.
     */
    public transient Intent mIntent;
    public String postiveButtonText;
    public String negativeButtonText;



    /**
     * This is the raw base constructor for whatever URI this invocation may target
     */
    public HmInvoke(String uri)
    {
        this.mUri = uri;
    }

    /**
     * Creates an invocation with its URI and display texts
     */
    public HmInvoke(String uri, String title, String message, String summary, String priority)
    {
        this.mUri = uri;
        this.mTitle = title;
        this.mMessage = message;
        this.mSummary = summary;
        this.mPriority = priority;
    }

    // Static Functions/Methods/Procedures
    // ===================================

    /**
     * Extracts the data inside of the Bundle object and creates an HmInvoke object from it.
     * Returns null when the bundle is null or has no "uri".
     */
    public static HmInvoke fromBundle(Bundle data)
    {
        HmInvoke mInvoke = null;
        if(null != data)
        {
            // The value must be a String, or the cast throws ClassCastException. The lookups below
            // likewise expect String, Integer and Long.
            String mUri = (String) data.get("uri"); // only required field

            if(Helper.hasData(mUri))
            {
                String mTitle = (String) data.get("t");
                String mMessage = (String) data.get("a");
                String mSummary = (String) data.get("s");
                String mPriority = (String) data.get("p");

                mInvoke = new HmInvoke(mUri, mTitle, mMessage, mSummary, mPriority);
                // Records the foreground state at parse time, not when the invocation is later
                // handled.
                mInvoke.mForeground = HmApplication.getInstance().getStateManager().isInForeground(); // NOT in the constructor

                //----- BELOW IS Client specific -----//
                mInvoke.mAb = (String) data.get("ab");
                mInvoke.mNid = (Integer) data.get("nid");
                mInvoke.mCollapseKey = (String) data.get("collapse_key");
                Long mUnix = (Long) data.get("google.sent_time");

                if(null != mUnix)
                {
                    // Starts as the current time and is then overwritten with the sent time in epoch
                    // milliseconds.
                    GregorianCalendar mSentTimeCalendar = (GregorianCalendar) Calendar.getInstance();
                    mSentTimeCalendar.setTimeInMillis(mUnix);
                    mInvoke.mSentTime = mSentTimeCalendar;
                }
            }
        }

        return mInvoke;
    }
}
