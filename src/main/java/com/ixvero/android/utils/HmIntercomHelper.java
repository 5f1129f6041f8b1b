/*
 * Static helpers that identify a user to the Intercom SDK, set their profile attributes, or reset
 * the Intercom session. registerIntercom registers an id, then sends email, full name, phone,
 * build number and income as attributes, each one only when present or valid.
 * registerQuasiAnonymousIntercom wraps a bare email or phone in a new HmUser so that a contact
 * detail alone can go through the same path.
 */
package com.ixvero.android.utils;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.utils.Helper;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class HmIntercomHelper {
    // Defines
    private static String TAG = HmIntercomHelper.class.getSimpleName();

    /**
     * Skips a null user and users with no id, email or phone. The Intercom user id comes from the
     * application's getUserId_2, not from the user passed in, when that is set; otherwise it is
     * the user's phone number, or the email when there is no phone.
     */
    public static void registerIntercom(HmUser user) {
        HmLog.d(TAG, "registerIntercom", "cx123 - entered");

        if (user == null || (user.getId() == null && Helper.isNullorEmpty(user.getEmail()) && Helper.isNullorEmpty(user.getPhone_number()))) {
            // no identifiable user, nothing to register.
        } else {
            HmLog.d(TAG, "registerIntercom", "cx123 - has user");
            Registration registration = Registration.create();
            registration = registration.withUserId(HmApplication.getUserId_2() != null ? HmApplication.getUserId_2().toString()
                    :  Helper.hasData(user.getPhone_number()) ? user.getPhone_number()
                    : user.getEmail());

            Intercom.client().registerIdentifiedUser(registration);

            UserAttributes.Builder uaBuilder = new UserAttributes.Builder();
            if (Helper.isValidEmail(user.getEmail())) {
                uaBuilder = uaBuilder.withEmail(user.getEmail());
            }

            // A name is sent only when both first and last name are present, joined by one space.
            if (!Helper.isNullorEmpty(user.getFirst_name()) && !Helper.isNullorEmpty(user.getLast_name())) {
                uaBuilder = uaBuilder.withName(user.getFirst_name() + " " + user.getLast_name());
            }

            if (Helper.isValidPhoneNumber(user.getPhone_number())) {
                uaBuilder = uaBuilder.withPhone(user.getPhone_number());
            }

            String versionCode = Helper.getVersionCode();
            if (versionCode != null) {
                uaBuilder.withCustomAttribute("build_number", versionCode);
            }

            // Income is sent as the string form of longValue, so any fractional part the value
            // holds is dropped.
            if (user.getIncome() != null) {
                uaBuilder.withCustomAttribute("income", Long.toString(user.getIncome().longValue()));
            }
            UserAttributes userAttributes = uaBuilder.build();
            Intercom.client().updateUser(userAttributes);

            HmLog.d(TAG, "registerIntercom", "cx123 - updateUser");
        }
    }

   // possibly a quasi anonymous registration by using the user...
   public static void registerQuasiAnonymousIntercom(String email, String phone_number) {
        HmLog.d(TAG, "registerQuasiAnonymousIntercom", "cx123 - entered");
        if (Helper.isValidEmail(email) || Helper.isValidPhoneNumber(phone_number)) {
            HmUser user = new HmUser();

            user.setEmail(email);
            user.setPhone_number(phone_number);

            registerIntercom(user);
        }
    }

    /**
     * Clears the identity that registerIntercom set, through the Intercom client's reset.
     */
    public static void resetUserIntercom() {
        HmLog.d(TAG,"registerAnonymousIntercom", "cx123 - entered");
        Intercom.client().reset();
    }

}
