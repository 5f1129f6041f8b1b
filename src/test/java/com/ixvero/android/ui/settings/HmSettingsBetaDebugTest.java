/*
 * Checks the settings rows that appear only in a betadebug build, on the settings screen, app and
 * click helper the parent settings test class provides. One test turns the staging switch off and
 * back on, reading the environment the store manager keeps after each click and checking that the
 * first switch dropped the login. The other clears onboarding, confirms the dialog, and then
 * expects the stored onboarding for the current user to be gone and the dispatcher screen to have
 * been started.
 */
package com.ixvero.android.ui.settings;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.utils.HmDispatcherActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings' betadebug rows: left out of the normal run (pom.xml); run with
 * mvn -B test -Dbuild.type=betadebug -Dtest=HmSettingsBetaDebugTest (.ci/run does).
 */
public class HmSettingsBetaDebugTest extends HmSettingsActivityTest {

    @Test
    public void environmentSwitchStoresTheServerAndSignsOut() {
        // Checked first so that a run without the flag fails with the option to pass, not on a
        // missing staging row.
        assertTrue("run with -Dbuild.type=betadebug", HmApplication.isBetaDebugBuild());
        SwitchCompat staging = (SwitchCompat) settings.findViewById(R.id.hm_settings_use_staging_switch);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.hm_setting_use_staging_layout).getVisibility());
        // The switch starts checked, so the first click moves the store to production and the
        // second moves it back to staging.
        assertTrue(staging.isChecked());

        staging.performClick();
        assertEquals(Integer.valueOf(HmApplication.PRODUCTION_ENVIRONMENT), app.getStoreManager().getEnvironment());
        // Changing the server clears the stored login, so the user is signed out.
        assertNull(app.getStoreManager().getLogin());
        staging.performClick();
        assertEquals(Integer.valueOf(HmApplication.STAGING_ENVIRONMENT), app.getStoreManager().getEnvironment());
    }

    @Test
    public void clearOnboardingRestartsTheApp() {
        // The id is read before the reset because the onboarding record is looked up by it
        // afterwards.
        String userId = HmApplication.getUserId_2().toString();
        settings.findViewById(R.id.hm_clear_onboarding_button).performClick();
        click(settings, R.id.hm_dialog_positive_button);
        assertNull(app.getStoreManager().getOnboarding(userId));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(HmDispatcherActivity.class.getName(), restart.getComponent().getClassName());
        // Then waits until StandInBackend reports an income of zero for the signed-in user's
        // phone.
        AppHost.idleUntil(() -> StandInBackend.get().userByPhone("5125550100").path("income").asLong() == 0);
    }
}
