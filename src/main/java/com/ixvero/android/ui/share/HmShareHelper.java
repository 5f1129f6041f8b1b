/*
 * Builds share text for a tour, a property or the app itself, and hands it to IntentShare, which
 * lets the user pick a target app. Each public method formats a short plain message, trimmed for
 * SMS and Twitter, and an HTML email template, which Html.fromHtml turns into plain text for the
 * mail body. The IntentShare is then configured with a listener and delivered, unless
 * checkNetworkAndShowError returns true first. When a share completes, the listener maps the
 * chosen package to a channel key with getKeyFromPackageName and records it through trackEvent.
 * All members are static, and no state is kept between calls.
 */
package com.ixvero.android.ui.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.util.intentshare.IntentShare;
import com.ixvero.android.ui.util.intentshare.IntentShareListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class HmShareHelper extends HmBaseManager {

    private final static String TAG = HmShareHelper.class.getSimpleName();

    private static final String ELLIPSIS = " ...";

    /**
     * Character limits passed to stringWithMaxLength; trimmed text can end up three characters
     * longer than these because of the appended "...".
     */
    private static int MAX_LENGTH_TWITTER = 117;
    private static int MAX_LENGTH_SMS = 153;
    private static int MAX_LENGTH_FACEBOOK = 250;
    private static int MAX_LENGTH_GOOGLEPLUS = 3 * 1000;
    private static int MIN_DESCRIPTION_LENGTH = 5;

    // *** Private Util Methods ***

    private static String stringRemovingHtml(String original) {
        String clean;
        if (original == null) {
            clean = "";
        }
        else {
            clean = Html.fromHtml(original).toString();
        }
        return clean;
    }

    /**
     * Null gives "". Text longer than maxLength is cut to maxLength characters and "..." is added.
     * For example, 200 characters with a limit of 153 becomes 153 characters plus "...", which is
     * 156. Text of exactly maxLength characters is returned unchanged.
     */
    private static String stringWithMaxLength(String original, int maxLength) {
        String string;
        if (original == null) {
            string = "";
        }
        else {
            if (original.length() > maxLength) {
                string = original.substring(0, maxLength) + "...";
            }
            else {
                string = original;
            }
        }
        return string;
    }

    /**
     * Switching on a null String throws NullPointerException, so packageName must be non-null. For
     * example, "com.android.mms" maps to "SMS", any of the three mail packages maps to "EMAIL",
     * and any unlisted package falls through to "OTHER".
     */
    @NonNull
    private static String getKeyFromPackageName(final String packageName) {

        String key = "OTHER";
        switch (packageName)
        {
            case "com.google.android.gm":
            case "com.samsung.android.email.provider":
            case "com.microsoft.office.outlook":
                key = "EMAIL";
                break;
            case "com.android.mms":
                key = "SMS";
                break;
            case "com.facebook.katana":
                key = "FACEBOOK";
                break;
            case "com.twitter.android":
                key = "TWITTER";
                break;
            default:
                break;
        }
        return key;
    }

    // *** HomeMe Custom Shares ***

    public static void shareTour(final Activity context, HmTour appointment) {

        String propertyName = "";
        String propertyAddress = "";
        String propertyCsz = "";
        String applicationLink = Helper.getApplicationLink(context);

        // SimpleDateFormat uses the default locale, and "hh:mm a" gives a 12-hour time, so 14:05
        // is formatted as "02:05 PM".
        String appointmentDate = Helper.formatShortMonthDate(appointment.getTour_datetime().getTime());
        DateFormat df1 = new SimpleDateFormat("hh:mm a");
        String appointmentTime = df1.format(appointment.getTour_datetime().getTime());

        // Listing
        HmListing hmListing = appointment.getListing();
        // Without a listing, name, address and city/state/zip stay empty strings, so the messages
        // still format, just with blank fields.
        if (hmListing != null) {
            propertyName = hmListing.getPropertyName();
            propertyAddress = hmListing.getStreetAddress();
            propertyCsz = hmListing.getCityStateZip();
        }

        // Share strings
        String msg = "Tour booked. #FoundItOnHomeMe at %s on %s at %s. Download now! %s";
        // Both strings go through String.format: msg takes four %s values (name, date, time, link)
        // and the template takes six (name, address, city/state/zip, date, time, link). Any
        // literal percent sign added to either string must be written as %%.
        String template = "<html><head><title></title></head><body><div id=\"uo\" class=\"a3s\" style=\"overflow:\"><div dir=\"ltr\"><span style=\"font-family:arial,sans-serif;font-size:13px\"><span style=\"color:rgb(0,0,0);font-family:Georgia\">I booked a tour at %s <br> <br> Address: <br> %s  <br> %s  <br> <br> Date and Time: <br> %s %s <br><br>Download HomeMe App: %s</span><div style=\"font-family:arial,sans-serif;font-size:13px\"><div><span><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\"><br></span></font></span></div><div><div><table border=\"0\" style=\"color:rgb(34,34,34);font-family:arial;font-size:small\"></table></div><font color=\"#000000\" face=\"Georgia,\"  ><br></font></div><div><br></div><div>Get pre-approved for your next place.</div><div><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\">Sent using<br><a href=\"http://www.share-site.example\" target=\"_blank\"><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Home</span><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Me</span> for Android</a></span></font></div><div><div><font color=\"#000000\" face=\"Georgia,\" ><span style=\"font-size:14px\"><br></span></font></div></div></div><br></div></div></body></html>";

        String shareMessage = String.format(msg, propertyName, appointmentDate, appointmentTime, applicationLink);
        String emailMessage = String.format(template, propertyName, propertyAddress, propertyCsz, appointmentDate, appointmentTime, applicationLink);

        // Prepare Shares
        String titleSMS = "Share tour at " + propertyName;
        String body = shareMessage;
        String smsBody = stringWithMaxLength(body, MAX_LENGTH_SMS);
        String htmlBody = emailMessage;
        String twitterBody = stringWithMaxLength(body, MAX_LENGTH_TWITTER);

        String mailBody;
        // API 24 and later need the two-argument fromHtml; flag 0 selects the legacy mode. Older
        // versions only have the one-argument form. Either way the mail body is plain text with
        // the markup turned into line breaks.
        if (Build.VERSION.SDK_INT >= 24) {
            mailBody = Html.fromHtml(htmlBody, 0).toString();
        }
        else {
            mailBody = Html.fromHtml(htmlBody).toString();
        }

        IntentShareListener isListener = new IntentShareListener() {

            @Override
            public void onCompleted(final String packageName) {
                // The key names the channel for tracking, and the raw package name is only
                // attached for "OTHER", as done in trackEvent.
                String trackKey = getKeyFromPackageName(packageName);
                String trackValue = packageName;
                trackEvent(trackKey, trackValue, "SHARE_TOUR");

                String message = "Share tour - Package Name: " + packageName;
                HmLog.d(TAG, "IntentShareListener.onCompleted", message);
            }

            @Override
            public void onCanceled() {

            }
        };

        // Create IntentShare
        HmBaseActivity baseActivity = (HmBaseActivity)context;
        // Casting null gives null, so a null context skips the share here. A non-null Activity
        // must be an HmBaseActivity or the cast throws.
        if (baseActivity != null) {

            // A true result ends the method before any chooser is shown.
            if (baseActivity.checkNetworkAndShowError()) {
                return;
            }

            IntentShare intentShare = IntentShare.with(context)
                    .chooserTitle(context.getString(R.string.hm_share_tour_with))
                    .text(smsBody)
                    .mailSubject(titleSMS)
                    .mailBody(mailBody)
                    .twitterBody(twitterBody)
                    .listener(isListener);
            // The Facebook target gets the application URI, not the formatted message.
            intentShare.facebookBody(Helper.getApplicationUri(context));
            intentShare.deliver();
        }
    }

    public static void shareProperty(final Activity context, HmProperty hmProperty) {

        // Returns quietly on a null property, so callers need not check.
        if (hmProperty == null) {
            return;
        }

        String propertyName = hmProperty.getName();
        // A missing address object becomes an empty street line instead of a NullPointerException.
        String propertyAddress = hmProperty.getAddress() == null ? "" : hmProperty.getAddress().getStreet_address();
        String propertyCsz = hmProperty.getCityStateZip();
        String propertyFullAddress = hmProperty.getFullAddress();
        String applicationLink = Helper.getApplicationLink(context);

        // Share strings
        String msg = "#FoundItOnHomeMe %s located on %s. Download now! %s";
        // msg takes three %s values (name, full address, link) and the template takes four (name,
        // street, city/state/zip, link). The plain message uses the one-line full address, while
        // the email splits street and city/state/zip onto separate lines.
        String template = "<html><head><title></title></head><body><div id=\"uo\" class=\"a3s\" style=\"overflow:\"><div dir=\"ltr\"><span style=\"font-family:arial,sans-serif;font-size:13px\"><span style=\"color:rgb(0,0,0);font-family:Georgia\">I like %s at:<br> <br> Address: <br> %s  <br> %s  <br> <br>Download HomeMe app: %s<br> <br></span><div style=\"font-family:arial,sans-serif;font-size:13px\"><div><span><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\"><br></span></font></span></div><div><div><table border=\"0\" style=\"color:rgb(34,34,34);font-family:arial;font-size:small\"></table></div><font color=\"#000000\" face=\"Georgia,\"  ><br></font></div><div><br></div><div></div><div><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\">Sent using<br><a href=\"http://www.share-site.example\" target=\"_blank\"><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Home</span><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Me</span> for Android</a></span></font></div><div><div><font color=\"#000000\" face=\"Georgia,\" ><span style=\"font-size:14px\"><br></span></font></div></div></div><br></div></div></body></html>";

        String shareMessage = String.format(msg, propertyName, propertyFullAddress, applicationLink);
        String emailMessage = String.format(template, propertyName, propertyAddress, propertyCsz, applicationLink);

        // Prepare Shares
        String titleSMS = "Share Property: " + propertyName;
        String body = shareMessage;
        // Same trimming as shareTour: 153 characters plus "..." for SMS, 117 plus "..." for
        // Twitter.
        String smsBody = stringWithMaxLength(body, MAX_LENGTH_SMS);
        String htmlBody = emailMessage;
        String twitterBody = stringWithMaxLength(body, MAX_LENGTH_TWITTER);

        String mailBody;
        if (Build.VERSION.SDK_INT >= 24) {
            mailBody = Html.fromHtml(htmlBody, 0).toString();
        }
        else {
            mailBody = Html.fromHtml(htmlBody).toString();
        }

        IntentShareListener isListener = new IntentShareListener() {

            @Override
            public void onCompleted(final String packageName) {

                String trackKey = getKeyFromPackageName(packageName);
                String trackValue = packageName;
                trackEvent(trackKey, trackValue, "SHARE_PROPERTY");

                String message = "Share property - Package Name: " + packageName;
                HmLog.d(TAG, "IntentShareListener.onCompleted", message);
            }

            @Override
            public void onCanceled() {

            }
        };

        // Create IntentShare
        HmBaseActivity baseActivity = (HmBaseActivity)context;
        if (baseActivity != null) {

            // Checked only after all strings are built; a true result returns without delivering.
            if (baseActivity.checkNetworkAndShowError()) {
                return;
            }

            IntentShare intentShare = IntentShare.with(context)
                    .chooserTitle(context.getString(R.string.hm_share_property_with))
                    .text(smsBody)
                    .mailSubject(titleSMS)
                    .mailBody(mailBody)
                    .twitterBody(twitterBody)
                    .listener(isListener);
            intentShare.facebookBody(Helper.getApplicationUri(context));
            intentShare.deliver();
        }
    }

    // *** Private Methods ***

    private static void trackEvent(final String trackKey, final String trackValue, final String action)
    {
        if (trackKey.equals("OTHER")) {
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(trackKey, "MENU", action).add("package_name", trackValue).build());
        }
        else {
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(trackKey, "MENU", action).build());
        }
    }

    public static void shareApplication(final Activity context) {
        String applicationLink = Helper.getApplicationLink(context);

        // Settings
        String titleSMS = "Sharing HomeMe App ...";
        // The resource text is joined to the link with no separator, so any space before the link
        // has to come from the resource itself. messageShare and smsBody hold the same text.
        String messageShare = context.getString(R.string.hm_app_is_everything) + applicationLink;
        String smsBody = context.getString(R.string.hm_app_is_everything) + applicationLink;
        // The Twitter body is just the link, trimmed to 117 characters only if the link is longer
        // than that.
        String twitterBody = stringWithMaxLength(applicationLink, MAX_LENGTH_TWITTER);
        String template = "<html><head><title></title></head><body><div id=\"uo\" class=\"a3s\" style=\"overflow:\"><div dir=\"ltr\"><span style=\"font-family:arial,sans-serif;font-size:13px\"><span style=\"color:rgb(0,0,0);font-family:Georgia\">%s <br></span><div style=\"font-family:arial,sans-serif;font-size:13px\"><div><span><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\"><br></span></font></span></div><div><div><table border=\"0\" style=\"color:rgb(34,34,34);font-family:arial;font-size:small\"></table></div><font color=\"#000000\" face=\"Georgia,\"  ><br></font></div><div><br></div><div></div><div><font color=\"#000000\" face=\"Georgia\"><span style=\"font-size:14px\">Sent using<br><a href=\"http://www.share-site.example\" target=\"_blank\"><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Home</span><span style=\"color:rgb(34,34,34);background:rgb(255,255,204)\">Me</span> for Android</a></span></font></div><div><div><font color=\"#000000\" face=\"Georgia,\" ><span style=\"font-size:14px\"><br></span></font></div></div></div><br></div></div></body></html>";
        // The template has a single %s, which takes the resource text together with the link.
        String htmlBody = String.format(template, messageShare);

        String mailBody;
        if (Build.VERSION.SDK_INT >= 24) {
            mailBody = Html.fromHtml(htmlBody, 0).toString();
        }
        else {
            mailBody = Html.fromHtml(htmlBody).toString();
        }

        // The email subject reuses the SMS title.
        String titleEMAIL = titleSMS;
        IntentShareListener isListener = new IntentShareListener() {

            @Override
            public void onCompleted(final String packageName) {
                String trackKey = getKeyFromPackageName(packageName);
                String trackValue = packageName;
                trackEvent(trackKey, trackValue, "SHARE_APP");

                String message = "Share app - Package Name: " + packageName;
                HmLog.d(TAG, "IntentShareListener.onCompleted", message);
            }

            @Override
            public void onCanceled() {
            }
        };

        HmBaseActivity baseActivity = (HmBaseActivity)context;
        if (baseActivity != null) {

            if (baseActivity.checkNetworkAndShowError()) {
                return;
            }

            // Read once and used for both the debug log and the Facebook body, so both show the
            // same URI.
            Uri applicationUri = Helper.getApplicationUri(context);

            HmLog.d(TAG, "shareApplication", "c1357 - ");
            HmLog.d(TAG, "shareApplication", "c1357 - ");
            HmLog.d(TAG, "shareApplication", "c1357 - application uri: " + applicationUri);
            HmLog.d(TAG, "shareApplication", "c1357 - title: " + context.getString(R.string.hm_share_application_with));
            HmLog.d(TAG, "shareApplication", "c1357 - sms message: " + smsBody);
            HmLog.d(TAG, "shareApplication", "c1357 - emailString: " + mailBody);
            HmLog.d(TAG, "shareApplication", "c1357 - twitterMessage: " + twitterBody);
            HmLog.d(TAG, "shareApplication", "c1357 - ");

            IntentShare intentShare = IntentShare.with(context)
                    .chooserTitle(context.getString(R.string.hm_share_application_with))
                    .text(smsBody)
                    .mailSubject(titleEMAIL)
                    .mailBody(mailBody)
                    .twitterBody(twitterBody)
                    .listener(isListener);
            intentShare.facebookBody(applicationUri);
            intentShare.deliver();
        }
    }
}
