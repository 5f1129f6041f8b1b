/*
 * Checks that the messages tab, opened for a user signed in through AppHost.signIn, opens the
 * Intercom messenger once for each tap on its open command. It also checks that the email command
 * starts a send-to intent addressed to customer support with a customer support subject. Before
 * the screen opens, the test registers a mail activity with the Robolectric package manager for
 * mailto: send-to intents.
 */
package com.ixvero.android.ui.messages;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab opens the chat and emails customer support. */
@RunWith(RobolectricTestRunner.class)
public class HmMessagesActivityTest {

    @BeforeClass
    public static void backend() {
        // Runs once before the class's tests; the test itself still begins from
        // StandInBackend.fresh.
        StandInBackend.get();
    }

    @Test
    public void opensChatAndEmailsSupport() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        HmApplication app = HmApplication.getInstance();
        // Registers an activity for a send-to intent with a mailto: URI, so the package manager
        // can resolve the email command's intent to a mail app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        HmMessagesActivity messages = AppHost.open(HmMessagesActivity.getIntent(app));

        // Takes the count before the tap, so exactly one open is expected from it.
        int before = Intercom.client().getMessengerOpenCount();
        messages.findViewById(R.id.hm_open_messages_command).performClick();
        assertEquals(before + 1, Intercom.client().getMessengerOpenCount());

        messages.findViewById(R.id.hm_messages_email).performClick();
        Intent email = shadowOf(messages).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The first address in EXTRA_EMAIL must be the support address from resources.
        assertEquals(app.getString(R.string.hm_homeme_feedback_cs_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.hm_customer_support), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
