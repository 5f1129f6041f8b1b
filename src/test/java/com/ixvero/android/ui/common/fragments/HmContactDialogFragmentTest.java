package com.ixvero.android.ui.common.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The contact dialog as the likes tab opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HmContactDialogFragmentTest {

    /**
     * Set by contactFromLikes and read by the tests afterwards, so the helper must run before any
     * lookup on it.
     */
    private HmDashBoardActivity likes;

    /** Signs the user in, likes listing 1001 and opens the contact choice on its cell in the likes tab. */
    private void contactFromLikes(String phone) {
        // The like below goes out as the signed-in user, so sign-in has to finish first.
        AppHost.signIn(phone);
        final boolean[] liked = new boolean[1];
        HmApplication.getInstance().getLikesManager().setListingFavorite("1001", new HmHttpManager.Listener<HmNull>() {
            public void onSuccess(HmNull result, String tag, int maxAge) { liked[0] = true; }
            public void onNotModified() { }
            public void onFailure(HmException e) { throw new AssertionError(e); }
        }, "test");
        // Waits for the like to be acknowledged, so the dashboard loads a likes list that already
        // holds 1001.
        AppHost.idleUntil(() -> liked[0]);
        likes = AppHost.open(HmDashBoardActivity.getIntent(HmApplication.getInstance()));
        // The cell only exists once the dashboard has loaded its list, so the button is polled for
        // rather than looked up at once.
        AppHost.idleUntil(() -> likes.findViewById(R.id.hm_like_cell_tool_contact_button) != null);
        likes.findViewById(R.id.hm_like_cell_tool_contact_button).performClick();
        // Lets the main looper run so the fragment transaction showing the dialog (or the start
        // that replaces it) is carried out before the tests look.
        AppHost.settle(200);
    }

    @Test
    public void offersAMessageAndACall() {
        BackendServer backend = StandInBackend.fresh();
        contactFromLikes("5125550100");
        // The dialog is looked up by the tag it is shown with; a null here means it was never
        // shown.
        HmContactDialogFragment contact = (HmContactDialogFragment) likes.getFragmentManager().findFragmentByTag("ContactFragment");
        assertNotNull(contact);
        Dialog dialog = contact.getDialog();
        View email = dialog.findViewById(R.id.hm_contact_item_email_text_view);
        View call = dialog.findViewById(R.id.hm_contact_item_call_text_view);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(View.VISIBLE, call.getVisibility());

        // getNextStartedActivity hands back and removes the latest recorded start, so each check
        // reads the intent made by the click just before it.
        call.performClick();
        Intent dial = shadowOf(likes).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5125550111", dial.getDataString());

        // The contact button is tapped again and the fragment fetched anew by tag before the
        // message item is used, rather than reusing the earlier reference.
        likes.findViewById(R.id.hm_like_cell_tool_contact_button).performClick();
        AppHost.settle(200);
        contact = (HmContactDialogFragment) likes.getFragmentManager().findFragmentByTag("ContactFragment");
        contact.getDialog().findViewById(R.id.hm_contact_item_email_text_view).performClick();
        Intent message = shadowOf(likes).getNextStartedActivity();
        // The message item opens the in-app messaging screen, not an email app.
        assertEquals(HmMessagingActivity.class.getName(), message.getComponent().getClassName());
    }

    @Test
    public void anUnverifiedUserGetsTheRenterApprovalFirst() {
        BackendServer backend = StandInBackend.fresh();
        backend.config().with("environment").with("definitions").with("contact").put("require_credit_score", true);
        // Uses a different seed user from the first test; with the flag on, this user is sent to
        // approval.
        contactFromLikes("5125550101");
        // No dialog under the tag shows the contact choice was skipped, not merely hidden.
        assertNull(likes.getFragmentManager().findFragmentByTag("ContactFragment"));
        Intent approval = shadowOf(likes).getNextStartedActivity();
        assertEquals(HmProfileActivity.class.getName(), approval.getComponent().getClassName());
    }
}
