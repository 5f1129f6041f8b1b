/*
 * Carries share extras into this screen through the static getIntent factory, reads them back in
 * onCreate and opens a Facebook ShareDialog on the first onResume. The dialog shares a link whose
 * URL comes from Helper.getApplicationLink. The shared flag splits resumes into two cases: the
 * first one opens the dialog, and any later one closes the activity.
 */
package com.ixvero.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixvero.android.R;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;

/**
 * Reads share extras and opens a Facebook share dialog when the activity is first resumed.
 */
public class HmFacebookShareActivity extends HmBaseActivity {

    /**
     * Keys used both by getIntent when writing the extras and by onCreate when reading them, so a
     * value only survives the trip if both sides use the same constant.
     */
    private static String EXTRA_MESSAGE      = "message";
    private static String EXTRA_SUBJECT      = "subject";
    private static String EXTRA_LINK         = "link";
    private static String EXTRA_IMAGEURL     = "imageUrl";

    private String subject;
    private String message;
    private String imageUrl;
    private String link;

    private ShareDialog fb_shareDialog;
    private CallbackManager fb_callbackManager;

    /**
     * Stays false until the first onResume, then stays true for the life of this instance.
     */
    private boolean shared = false;

    /**
     * This static overload with five parameters is separate from Activity's no-argument instance
     * getIntent(), which onCreate calls to read the incoming intent back.
     */
    public static Intent getIntent(Context context, String message, String subject, String link, String imageUrl)
    {
        Intent intent = new Intent(context, HmFacebookShareActivity.class);
        intent.putExtra(EXTRA_MESSAGE,      message);
        intent.putExtra(EXTRA_SUBJECT,      subject);
        intent.putExtra(EXTRA_LINK,         link);
        intent.putExtra(EXTRA_IMAGEURL,     imageUrl);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_share);

        // Created in onCreate so it already exists when onResume calls share, which registers the
        // dialog callback against it.
        fb_callbackManager = CallbackManager.Factory.create();

        Intent intent = getIntent();
        message = intent.getStringExtra(EXTRA_MESSAGE);
        subject = intent.getStringExtra(EXTRA_SUBJECT);
        link = intent.getStringExtra(EXTRA_LINK);
        imageUrl = intent.getStringExtra(EXTRA_IMAGEURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown once; coming back to this activity after it means the share is
        // over, so the activity closes.
        if (shared) {
            finish();
        } else {
            shared = true;
            share();
        }
    }

    protected void share()
    {
        ShareDialog bDialog = new ShareDialog(this);

        // When canShow is false, no dialog opens, but shared is already true, so the next onResume
        // finishes the activity.
        boolean da = ShareDialog.canShow(ShareLinkContent.class);
        if (da) {

            bDialog.registerCallback(this.fb_callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });

            // Title and description are empty strings, so the shared post carries only the URL
            // parsed from Helper.getApplicationLink.
            ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle("")
                    .setContentDescription("")
                    .setContentUrl(Uri.parse(Helper.getApplicationLink(this)))
                    .build();

            bDialog.show(content);
        }
    }
}
