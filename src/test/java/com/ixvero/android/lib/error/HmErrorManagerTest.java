/*
 * Builds an HmErrorManager around a delegate subclass that always returns the same title and
 * records each exception it is told was presented. Fatal dialogs are shown over a plain Activity,
 * the main looper is idled so they are on screen, and their title, message and button are read
 * back by view id. The last test calls createException with no dialog to check the generic
 * fallback texts.
 */
package com.ixvero.android.lib.error;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.ixvero.android.R;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses a plain Application rather than the one in the manifest, so none of the app's own startup
 * runs for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HmErrorManagerTest {

    /**
     * JUnit makes a new instance for each test, so this list and the click count start empty every
     * time.
     */
    private final List<HmException> presented = new ArrayList<>();
    private int clicks;

    /**
     * Only the title and the presented hook are overridden; everything else keeps
     * HmDefaultErrorDelegate's behaviour.
     */
    private HmErrorManager manager(Context context) {
        return new HmErrorManager(context, new HmDefaultErrorDelegate(context) {
            @Override
            public String titleForException(HmErrorManager errorManager, HmException exception) {
                return "Booking failed";
            }

            @Override
            public void exceptionPresented(HmErrorManager errorManager, HmException exception) {
                presented.add(exception);
            }
        });
    }

    private HmAlertDialog present(Activity activity, Exception ex) {
        // The listener counts clicks on the dialog's positive button.
        HmAlertDialog dialog = manager(activity).presentFatalDialog(activity, ex, null, new HmErrorManager.OnFatalClickListener() {
            @Override
            public void OnClick() {
                clicks++;
            }
        });
        // Runs the posted work on the main looper, so the dialog's views exist before the tests
        // look them up.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    private static String text(HmAlertDialog dialog, int id) {
        // Fails with an exception if the dialog has no view with that id.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsTheDelegatesTitleAndTheServersDescription() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is the server's description, which the message view is expected to
        // show.
        HmException ex = new HmException(422, "Unprocessable", "That time is no longer available");
        HmAlertDialog dialog = present(activity, ex);

        assertEquals("Booking failed", text(dialog, R.id.hm_dialog_title_textview));
        assertEquals("That time is no longer available", text(dialog, R.id.hm_dialog_message_textview));
        // The button text is compared with the default English resource.
        assertEquals("OK", text(dialog, R.id.hm_dialog_positive_button));
        assertEquals(1, presented.size());
        assertEquals(ex, presented.get(0));

        // The click is followed by an idle so the listener has run before the count is checked.
        dialog.getDialog().findViewById(R.id.hm_dialog_positive_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, clicks);
    }

    @Test
    public void withoutADescriptionTheGenericMessageShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain IOException carries no server description, so the message falls back to the
        // generic resource while the title still comes from the delegate.
        HmAlertDialog dialog = present(activity, new IOException("socket closed"));

        assertEquals("Booking failed", text(dialog, R.id.hm_dialog_title_textview));
        assertEquals(activity.getString(R.string.hm_error_completing_your_request),
                text(dialog, R.id.hm_dialog_message_textview));
    }

    @Test
    public void createdExceptionsFallBackToTheGenericTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // Makes an exception from a bare code: the code is kept, and the message and description
        // both come from the generic error strings.
        HmException ex = manager(context).createException(2001);
        assertEquals(2001, ex.getCode());
        assertEquals(context.getString(R.string.hm_were_sorry), ex.getMessage());
        assertEquals(context.getString(R.string.hm_error_completing_your_request), ex.getDescription());
    }
}
