/*
 * Each test gets a freshly reset backend and a signed-in user, fetches the instance-id token and
 * confirms the backend does not hold it yet. It then starts one instance-id service and waits
 * until the user's device_token on the backend equals that token, so the service alone must
 * deliver it.
 */
package com.ixvero.android;

import com.appboy.Appboy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** A token refresh in either instance-id service sends the device token to the backend. */
@RunWith(RobolectricTestRunner.class)
public class InstanceIdServicesTest {

    private static final String PHONE = "5125550100";
    private HmApplication app;
    private String token;

    @BeforeClass
    public static void backend() {
        // Gets the shared backend once for the class, before the per-test reset in signIn.
        StandInBackend.get();
    }

    @Before
    public void signIn() throws Exception {
        StandInBackend.fresh();
        AppHost.signIn(PHONE);
        app = HmApplication.getInstance();
        // The token is requested for the sender id from resources with the "FCM" scope.
        token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.hm_gcm_sender), "FCM");
        // Lets the sign-in work finish first, so the assertion below sees the backend as the
        // services will find it.
        AppHost.settle(300);
        assertNotEquals(token, deviceToken());
        // Clears any Appboy push registration, so the registration id asserted in the Firebase
        // test can only come from the service.
        Appboy.getInstance(app).unregisterAppboyPushMessages();
    }

    @Test
    public void firebaseRefreshSendsTheTokenAndRegistersItWithAppboy() {
        // Creates the service and delivers one start with flags 0 and start id 1.
        Robolectric.buildService(AppboyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        AppHost.idleUntil(() -> token.equals(deviceToken()));
        assertEquals(token, Appboy.getInstance(app).getAppboyPushMessageRegistrationId());
    }

    @Test
    public void googleRefreshSendsTheToken() {
        Robolectric.buildService(GoogleInstanceIdService.class).create().startCommand(0, 1);
        // For this service only the backend's copy of the token is checked.
        AppHost.idleUntil(() -> token.equals(deviceToken()));
    }

    /**
     * Reads the device_token field of the user with the test phone from the backend's record.
     */
    private static String deviceToken() {
        return StandInBackend.get().userByPhone(PHONE).path("device_token").getTextValue();
    }
}
