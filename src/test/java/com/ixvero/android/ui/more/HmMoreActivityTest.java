/*
 * Tests the More menu, reached by opening the messages screen and tapping its toolbar's more tab,
 * for a user signed in again before each test. Each test taps one menu cell and checks what
 * follows: the store link, a web view that loads the expected page, the messenger open count, or
 * the settings screen started for a result.
 */
package com.ixvero.android.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ixvero.android.R;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.messages.HmMessagesActivity;
import com.ixvero.android.ui.settings.HmSettingsActivity;
import com.ixvero.android.ui.util.HmWebViewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More menu, reached from the toolbar's more tab. */
@RunWith(RobolectricTestRunner.class)
public class HmMoreActivityTest {

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void signIn() {
        // A fresh backend and sign-in before every test, so no menu test depends on another.
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
    }

    /** Opens the More menu the way the toolbar's more tab does. */
    static HmMoreActivity openMore() {
        Activity messages = AppHost.open(HmMessagesActivity.getIntent(RuntimeEnvironment.getApplication()));
        messages.findViewById(R.id.hm_toolbar_more_layout).performClick();
        // AppHost.follow takes the screen that the more tab's click started from the messages
        // screen.
        return AppHost.follow(messages);
    }

    @Test
    public void rateUsOpensTheStorePage() {
        HmMoreActivity more = openMore();
        more.findViewById(R.id.hm_menu_rate_us_cell).performClick();
        Intent store = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The intent's data must be the URI parsed from Helper.getRateLink for this activity.
        assertEquals(Uri.parse(Helper.getRateLink(more)), store.getData());
    }

    @Test
    public void faqPrivacyAndTermsOpenInTheWebView() {
        HmMoreActivity more = openMore();
        int[] cells = {R.id.hm_menu_faq_cell, R.id.hm_menu_privacy_cell, R.id.hm_menu_terms_cell};
        String[] pages = {"/faq", "/privacy", "/terms"};
        for (int i = 0; i < cells.length; i++) {
            more.findViewById(cells[i]).performClick();
            // Taking the started intent removes it, so each pass of the loop reads only the start
            // made by its own click.
            ShadowActivity.IntentForResult started = shadowOf(more).getNextStartedActivityForResult();
            assertEquals(HmWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
            HmWebViewActivity web = AppHost.open(started.intent);
            String loaded = shadowOf((WebView) web.findViewById(R.id.hm_webview)).getLastLoadedUrl();
            // Only the end of the path is checked; for example, the FAQ cell must load a URL
            // ending in "/faq". The loaded URL is the failure message.
            assertTrue(loaded, loaded.endsWith(pages[i]));
        }
    }

    @Test
    public void chatOpensTheMessenger() {
        HmMoreActivity more = openMore();
        int before = Intercom.client().getMessengerOpenCount();
        more.findViewById(R.id.hm_menu_chat_cell).performClick();
        assertEquals(before + 1, Intercom.client().getMessengerOpenCount());
    }

    @Test
    public void settingsOpensForAResult() {
        HmMoreActivity more = openMore();
        more.findViewById(R.id.hm_menu_settings_cell).performClick();
        ShadowActivity.IntentForResult started = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(HmSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Opening the started intent must succeed; the explicit type argument names the expected
        // activity because no variable takes the result.
        AppHost.<HmSettingsActivity>open(started.intent);
    }
}
