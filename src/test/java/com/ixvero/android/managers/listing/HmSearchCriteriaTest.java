/*
 * Checks how HmSearchCriteria turns its fields into backend query parameters. Each two-value range
 * splits into [min] and [max] keys, and a false flag is left out. name appears only when getParams
 * is called with true, and empty criteria give an empty map.
 */
package com.ixvero.android.managers.listing;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HmSearchCriteriaTest {

    @Test
    public void filledCriteriaGiveTheBackendParameters() {
        HmSearchCriteria criteria = new HmSearchCriteria();
        criteria.setQ("Austin");
        criteria.setName("Downtown");
        // Each two-element list becomes a pair of keys; for example, [1000, 2500] gives
        // price[min]=1000 and price[max]=2500.
        criteria.setPrice(Arrays.asList(1000, 2500));
        criteria.setSquare_footage(Arrays.asList(500, 1200));
        criteria.setBedroom_count(Arrays.asList("0", "2"));
        criteria.setBathroom_count(Arrays.asList("1", "2"));
        criteria.setUnit_type("apartment");
        criteria.setAllows_cats(true);
        // The false flag is left out of the parameters, as the expected map shows, rather than
        // sent as "false".
        criteria.setAllows_dogs(false);

        Map<String, String> expected = new HashMap<>();
        expected.put("q", "Austin");
        expected.put("price[min]", "1000");
        expected.put("price[max]", "2500");
        expected.put("square_footage[min]", "500");
        expected.put("square_footage[max]", "1200");
        expected.put("bedroom_count[min]", "0");
        expected.put("bedroom_count[max]", "2");
        expected.put("bathroom_count[min]", "1");
        expected.put("bathroom_count[max]", "2");
        expected.put("unit_type", "apartment");
        expected.put("allows_cats", "true");
        assertEquals(expected, criteria.getParams(false));

        // Passing true only adds name; every other entry stays the same.
        expected.put("name", "Downtown");
        assertEquals(expected, criteria.getParams(true));
    }

    @Test
    public void emptyCriteriaGiveNoParameters() {
        assertTrue(new HmSearchCriteria().getParams(false).isEmpty());

        HmSearchCriteria cleared = new HmSearchCriteria();
        // Empty strings, null ranges and a false flag all count as unset, so no entry appears even
        // with name requested.
        cleared.setQ("");
        cleared.setName("");
        cleared.setPrice(null);
        cleared.setBedroom_count(null);
        cleared.setAllows_cats(false);
        assertTrue(cleared.getParams(true).isEmpty());
    }
}
