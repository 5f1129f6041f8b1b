/*
 * Checks HmAddress validation, which needs a street, a city, a state and a usable zip, and the
 * overlap and between logic of stays built from move-in and move-out dates.
 */
package com.ixvero.android.managers.core;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HmAddressTest {

    private static HmAddress address(String street, String city, String state, String zip) {
        HmAddress address = new HmAddress();
        address.setStreet_address(street);
        address.setCity(city);
        address.setState(state);
        address.setZipcode(zip);
        return address;
    }

    /**
     * Builds an address whose move-in and move-out fall at noon UTC on the given days; a null day
     * leaves that end of the stay open.
     */
    private static HmAddress stay(String moveIn, String moveOut) {
        HmAddress address = address("1 Main St", "Austin", "TX", "78701");
        address.setMove_in_date(moveIn == null ? null : new HmDate(moveIn + "T12:00:00.000Z"));
        address.setMove_out_date(moveOut == null ? null : new HmDate(moveOut + "T12:00:00.000Z"));
        return address;
    }

    @Test
    public void validNeedsStreetCityStateAndAZip() {
        assertTrue(address("1 Main St", "Austin", "TX", "78701").isValid());
        assertTrue(address("1 Main St", "Austin", "TX", "78701-1234").isValid());
        assertFalse(address("", "Austin", "TX", "78701").isValid());
        assertFalse(address("1 Main St", null, "TX", "78701").isValid());
        assertFalse(address("1 Main St", "Austin", "", "78701").isValid());
        // A three-digit zip fails, while both 78701 and 78701-1234 pass above.
        assertFalse(address("1 Main St", "Austin", "TX", "787").isValid());
    }

    @Test
    public void staysOverlapOnlyWhenTheyShareTime() {
        HmAddress prior = stay("2019-01-01", "2020-06-01");
        assertTrue(prior.overlaps(stay("2020-03-01", null)));
        assertTrue(stay("2020-03-01", null).overlaps(prior));
        assertTrue(prior.overlaps(stay("2019-03-01", "2019-04-01")));
        // A stay starting on the day the prior one ends, both at 12:00 on 2020-06-01, does not
        // overlap it, so the shared boundary does not count.
        assertFalse(prior.overlaps(stay("2020-06-01", null)));
        assertFalse(prior.overlaps(stay("2021-01-01", "2022-01-01")));
        // A null argument gives false instead of throwing.
        assertFalse(prior.overlaps(null));
        // 2019-07-04 lies inside the stay from 2019-01-01 to 2020-06-01, while 2020-07-04 falls
        // after it.
        assertTrue(prior.between(new HmDate("2019-07-04T00:00:00.000Z")));
        assertFalse(prior.between(new HmDate("2020-07-04T00:00:00.000Z")));
    }
}
