/*
 * Sends the boot-completed broadcast to the app's own package, then waits until Robolectric
 * records a started service and checks that it is HmMainService.
 */
package com.ixvero.android.lib.launch;

import android.app.Application;
import android.content.Intent;

import com.ixvero.android.lib.service.HmMainService;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The boot broadcast starts HmMainService. */
@RunWith(RobolectricTestRunner.class)
public class HmAutoStartTest {

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Test
    public void bootStartsTheMainService() {
        Application app = RuntimeEnvironment.getApplication();
        // Discards services started earlier, for example during app creation, so the first one
        // recorded comes from the broadcast.
        shadowOf(app).clearStartedServices();
        // setPackage restricts delivery to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Peeking leaves the entry in the queue, so getNextStartedService below returns the same
        // intent.
        AppHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(HmMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
