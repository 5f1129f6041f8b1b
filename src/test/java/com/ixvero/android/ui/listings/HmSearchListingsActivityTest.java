/*
 * Tests the search screen under Robolectric. Each test signs in against a freshly prepared backend
 * and opens HmSearchListingsActivity through open(), which waits until listings are shown and the
 * processing indicator is hidden. Tests then drive views directly, with clicks, synthesized
 * MotionEvents and adapter calls. They compare the ordered listing ids from shown(), the map's
 * markers and the results text against expected values, and read saved searches back from the
 * backend's JSON. Filter steps are chained: openFilters, pickRange or a switch, then apply, which
 * reopens the flyout so the next step can go on, with reset in between so criteria don't add up.
 */
package com.ixvero.android.ui.listings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.util.StandardListViewAdapterObject;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmInputDialog;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse (list, paging, pull to refresh, map markers, tray, free draw, my location, place
 * search), filter and sort, saved searches: the search screen against the backend
 * stand-in, signed in as Jordan (market Austin: listings 1001-1010).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HmSearchListingsActivityTest {

    /**
     * Ids are strings, "1001" through "1010", to match HmListing.getId.
     */
    private static final List<String> AUSTIN = ids(1001, 1010);

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void signIn() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        // Tests wait for the app config after sign-in, because the market bounds are read from it.
        AppHost.idleUntil(() -> HmApplication.getConfig() != null);
    }

    @Test
    public void listShowsTheMarketPagesOnScrollAndReloadsOnPull() {
        // the market grows on the server to hold all 30 listings; the screen takes the new config
        // on its resume, and shows the wider market from its next visit on
        ObjectNode box = (ObjectNode) market("Austin").get("bounding_box");
        box.put("top_left", latLng(33.5, -98.5));
        box.put("bottom_right", latLng(29.0, -94.5));
        HmSearchListingsActivity search = open();
        // The first screen still shows the ten ids in AUSTIN.
        assertEquals(AUSTIN, shown(search));
        // Waiting until the onboarding manager reports 33.5 as the top-left latitude confirms that
        // the app took in the edited config.
        AppHost.idleUntil(() -> HmApplication.getInstance().getOnboardingManager().getHmMarketBounds().getTop_left().getLat() == 33.5);
        search.finish();
        HmSearchListingsActivity wide = open();
        ListView list = (ListView) wide.findViewById(R.id.listing_list_view);
        // A first page of 20 is expected in the wider area. Rows must also be laid out before
        // selection can scroll.
        AppHost.idleUntil(() -> shown(wide).size() == 20 && list.getChildCount() > 0);
        assertEquals(ids(1001, 1020), shown(wide));

        // Selecting row 15 of 20 brings the end of the list near, which loads the next page, 1021
        // to 1030, for 30 in all.
        list.setSelection(15);
        AppHost.idleUntil(() -> shown(wide).size() == 30);
        assertEquals(ids(1001, 1030), shown(wide));

        // back at the top, a pull past the header reloads from the first page
        HmListing before = (HmListing) list.getAdapter().getItem(0);
        list.setSelection(0);
        AppHost.settle(300);
        View scroller = wide.findViewById(R.id.hm_listing_bounce);
        // The drag runs downward from y 100 to 900, from DOWN through MOVEs to UP, on the bounce
        // scroller while the list is at its top.
        drag(scroller, new float[][]{{200, 100}, {200, 140}, {200, 400}, {200, 700}, {200, 900}});
        // After the pull the list falls back to the first page of 20.
        AppHost.idleUntil(() -> shown(wide).size() == 20);
        assertEquals(ids(1001, 1020), shown(wide));
        // assertNotSame checks identity, so the new first listing must be a different object even
        // though its id is the same.
        assertNotSame(before, list.getAdapter().getItem(0));
    }

    @Test
    public void mapShowsMarkersOfTheVisibleAreaAndAMarkerOpensItsListing() {
        HmSearchListingsActivity search = open();
        GoogleMap map = showMap(search);
        assertMarkersInView(map);
        // Results text for ten listings, built from the same string resource as the app's.
        assertEquals(search.getString(R.string.hm_displaying, 10), results(search));

        // a cluster zooms in and reloads; a single listing's marker fills the tray
        View tray = search.findViewById(R.id.hm_map_listings_layout);
        TextView name = (TextView) tray.findViewById(R.id.hm_listing_cell_name);
        // Up to four taps. Each pass taps the last marker that sits exactly on a known property,
        // or else the first marker. A cluster changes the marker set instead of filling the tray,
        // so the loop taps again until the tray shows a name.
        for (int i = 0; i < 4 && name.getText().length() == 0; i++) {
            Marker tap = map.getMarkers().get(0);
            for (Marker m : map.getMarkers()) {
                if (propertyAt(m.getPosition()) != null) tap = m;
            }
            final Marker tapped = tap;
            // The marker list is kept so that a change after the tap can be detected by equals.
            final List<Marker> old = map.getMarkers();
            map.performMarkerClick(tapped);
            // The wait ends on either result: a filled tray name or a different marker set.
            AppHost.idleUntil(() -> name.getText().length() > 0 || !map.getMarkers().equals(old));
            if (name.getText().length() > 0) {
                // A single-listing marker fills the tray with the property standing at that
                // marker.
                assertEquals(propertyAt(tapped.getPosition()), name.getText().toString());
            } else {
                // After a cluster tap, the reloaded markers must still lie in the visible region.
                assertMarkersInView(map);
            }
        }
        // Four taps must be enough to reach a single listing.
        assertTrue(name.getText().length() > 0);
        assertEquals(View.VISIBLE, tray.getVisibility());
    }

    @Test
    public void aSecondFingerAndATakenAwayTouchAreFollowedOnTheMap() {
        HmSearchListingsActivity search = open();
        showMap(search);
        TouchableMapFragment fragment = (TouchableMapFragment) search.getFragmentManager().findFragmentById(R.id.hm_touchable_map_container);
        View bar = search.findViewById(R.id.hm_map_search_bar);
        long t = SystemClock.uptimeMillis();
        // One finger down hides the map search bar.
        fragment.getView().dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1));
        assertEquals(View.GONE, bar.getVisibility());
        // The pointer index is packed into the action: 1 << ACTION_POINTER_INDEX_SHIFT (8) is
        // 0x100, and OR with ACTION_POINTER_DOWN (5) gives 0x105, the second finger going down.
        fragment.getView().dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        // The fragment's state field must read 2 after the second finger.
        assertEquals(2, fragment.state);
        // a parent takes the gesture away: the release is told all the same
        fragment.getView().dispatchTouchEvent(fingers(t, MotionEvent.ACTION_CANCEL, 2));
        // After the cancel, the bar shows again and the fragment no longer counts the map as
        // touched.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(fragment.mMapIsTouched);
    }

    @Test
    public void freeDrawLimitsTheSearchToTheDrawnArea() {
        HmSearchListingsActivity search = open();
        GoogleMap map = showMap(search);
        View draw = search.findViewById(R.id.hm_maps_free_draw_image_view);
        draw.performClick();
        // The free-draw control is selected once it is turned on.
        assertTrue(draw.isSelected());

        // a square around Domain Terrace, drawn on the map
        Point at = map.getProjection().toScreenLocation(new LatLng(30.401, -97.723));
        // An 80-pixel square around the property's screen point. The last point ends one pixel
        // below the first, so the path nearly closes.
        float[][] path = {{at.x - 40, at.y - 40}, {at.x + 40, at.y - 40}, {at.x + 40, at.y + 40}, {at.x - 40, at.y + 40}, {at.x - 40, at.y - 39}};
        List<LatLng> area = new ArrayList<>();
        // The same screen points are turned back into LatLngs, truncated to int, to form the
        // polygon that markers are checked against.
        for (float[] p : path) area.add(map.getProjection().fromScreenLocation(new Point((int) p[0], (int) p[1])));
        // The drag goes to the map container's parent, not to the map fragment's own view.
        drag((View) search.findViewById(R.id.hm_touchable_map_container).getParent(), path);

        // The wait needs both the results text for two listings and exactly one polygon drawn.
        AppHost.idleUntil(() -> search.getString(R.string.hm_displaying, 2).equals(results(search)) && map.getPolygons().size() == 1);
        assertEquals(2, map.getMarkers().size());
        for (Marker m : map.getMarkers()) {
            // With geodesic false, PolyUtil treats the polygon's edges as rhumb lines rather than
            // great-circle arcs.
            assertTrue(PolyUtil.containsLocation(m.getPosition(), area, false));
        }
    }

    @Test
    public void myLocationCentresTheMapOnTheFusedLocationAndSearchesThere() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2655);
        here.setLongitude(-97.744);
        here.setTime(System.currentTimeMillis());
        // The simulated fix goes to the LocationManager shadow. The screen is expected to centre
        // on it after the location control is tapped.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        HmSearchListingsActivity search = open();
        GoogleMap map = showMap(search);
        View me = search.findViewById(R.id.hm_maps_location_image_view);
        me.performClick();
        // Congress Lofts is under the user: its three listings, nothing else
        AppHost.idleUntil(() -> search.getString(R.string.hm_displaying, 3).equals(results(search)));
        assertTrue(me.isSelected());
        assertTrue(map.isMyLocationEnabled());
        // Camera target checked to within 1e-4 degrees of the simulated fix.
        assertEquals(30.2655, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-97.744, map.getCameraPosition().target.longitude, 1e-4);
        assertMarkersInView(map);
    }

    @Test
    public void typingAPlaceSearchesThere() {
        HmSearchListingsActivity search = open();
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.hm_listings_location_edittext);
        box.setText("Dall");
        // Place suggestions arrive later, so the test waits for the adapter to fill before reading
        // the first one.
        AppHost.idleUntil(() -> box.getAdapter().getCount() > 0);
        assertEquals("Dallas, TX, USA", box.getAdapter().getItem(0).toString());
        // the suggestion is tapped in the drop-down list
        ListView dropDown = new ListView(search);
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The chosen place's area holds listings 1011 to 1020.
        AppHost.idleUntil(() -> shown(search).equals(ids(1011, 1020)));
        assertEquals(ids(1011, 1020), shown(search));
    }

    @Test
    public void filtersNarrowTheResultsResetClearsThemAndSortOrdersThem() {
        HmSearchListingsActivity search = open();
        openFilters(search);
        pickRange(search, R.id.hm_filter_bedroom_layout, "1", "2");
        // Bedrooms 1 to 2 leave seven of the ten listings, and the flyout label then reads "1 - 2
        // bd".
        apply(search, "1002", "1003", "1004", "1005", "1006", "1007", "1010");
        assertEquals("1 - 2 bd", text(search, R.id.hm_filter_flyout_bedrooms_text));

        // reset clears the previous criterion, so each range below is checked on its own.
        reset(search);
        pickRange(search, R.id.hm_filter_bathroom_layout, "2", "3+");
        apply(search, "1003", "1005", "1007", "1008");

        reset(search);
        pickRange(search, R.id.hm_filter_square_footage_layout, "400", "600");
        apply(search, "1001", "1009");

        reset(search);
        pickRange(search, R.id.hm_filter_rent_layout, "$1,100", "$1,200");
        apply(search, "1001", "1004", "1009");

        reset(search);
        // Cats alone leave five listings. Dogs are then added with no reset, so both switches
        // apply and three remain.
        search.findViewById(R.id.hm_filter_flyout_cat_switch).performClick();
        apply(search, "1001", "1002", "1003", "1004", "1005");
        search.findViewById(R.id.hm_filter_flyout_dog_switch).performClick();
        apply(search, "1001", "1002", "1003");

        reset(search);
        assertEquals(search.getString(R.string.hm_any), text(search, R.id.hm_filter_flyout_bedrooms_text));
        assertFalse(((Checkable) search.findViewById(R.id.hm_filter_flyout_cat_switch)).isChecked());
        // After reset the label reads the "any" text, the cat switch is off and all ten listings
        // return.
        apply(search, AUSTIN.toArray(new String[0]));

        search.findViewById(R.id.hm_listing_menu_sort_image).performClick();
        search.findViewById(R.id.hm_sort_rent_lowest_to_highest_layout).performClick();
        // The wait ends once 1009 is first, then the whole lowest-rent order is checked.
        AppHost.idleUntil(() -> shown(search).indexOf("1009") == 0);
        assertEquals(Arrays.asList("1009", "1001", "1004", "1006", "1010", "1002", "1005", "1007", "1003", "1008"), shown(search));
        assertTrue(((Checkable) search.findViewById(R.id.hm_sort_rent_lowest_to_highest_checkBox)).isChecked());

        search.findViewById(R.id.hm_sort_days_on_homeme_layout).performClick();
        AppHost.idleUntil(() -> shown(search).indexOf("1010") == 0);
        // The days-on sort gives ids in strictly descending order, from 1010 down to 1001.
        assertEquals(Arrays.asList("1010", "1009", "1008", "1007", "1006", "1005", "1004", "1003", "1002", "1001"), shown(search));
        assertTrue(((Checkable) search.findViewById(R.id.hm_sort_days_on_homeme_checkBox)).isChecked());
    }

    @Test
    public void aFilterThatMatchesNothingShowsTheEmptyResultsView() {
        HmSearchListingsActivity search = open();
        openFilters(search);
        // A minimum of "4+" with no maximum, which no Austin listing meets.
        pickRange(search, R.id.hm_filter_bedroom_layout, "4+", null);
        // Apply is clicked directly rather than through apply(), which would reopen the flyout
        // afterwards.
        search.findViewById(R.id.hm_listing_flyout_apply_button).performClick();
        View none = search.findViewById(R.id.hm_no_listings_panel);
        // The wait needs an empty list, the no-listings panel and a hidden processing indicator
        // together.
        AppHost.idleUntil(() -> shown(search).isEmpty() && none.getVisibility() == View.VISIBLE
                && !search.findViewById(R.id.hm_base_processing).isShown());
        assertEquals(View.VISIBLE, none.getVisibility());
        assertFalse(search.findViewById(R.id.listing_list_view).isShown());
    }

    @Test
    public void savedSearchesAreSavedListedAppliedEditedAndDeleted() {
        HmSearchListingsActivity search = open();
        openFilters(search);
        pickRange(search, R.id.hm_filter_bedroom_layout, "1", "2");
        // The name dialog offers an empty name on a first save.
        saveAs(search, "", "Two rooms");
        AppHost.idleUntil(() -> StandInBackend.get().savedSearches(1).size() == 1);
        JsonNode saved = StandInBackend.get().savedSearches(1).get(0);
        assertEquals("Two rooms", saved.get("name").asText());
        // The saved bedroom range is stored as a JSON array of strings.
        assertEquals("[\"1\",\"2\"]", saved.get("bedroom_count").toString());

        search.findViewById(R.id.hm_listing_menu_saved_search_image).performClick();
        ListView saves = (ListView) search.findViewById(R.id.hm_saved_searches_listings_list_view);
        // Count and child count must both be 1, so the row exists as a laid-out view before
        // getChildAt(0) is used.
        AppHost.idleUntil(() -> saves.getAdapter() != null && saves.getAdapter().getCount() == 1 && saves.getChildCount() == 1);
        assertEquals("Two rooms", text(saves.getChildAt(0), R.id.hm_saved_search_cell_name));
        assertEquals("Beds: 1 - 2", text(saves.getChildAt(0), R.id.hm_saved_search_criteria));

        // apply: back from a plain search, the saved one narrows the list again
        search.findViewById(R.id.hm_listing_menu_filter_image).performClick();
        reset(search);
        // The filters are reset and all ten listings applied, so that the saved search's narrowing
        // is seen again below.
        apply(search, AUSTIN.toArray(new String[0]));
        openFilters(search);
        search.findViewById(R.id.hm_listing_menu_saved_search_image).performClick();
        saves.getChildAt(0).performClick();
        AppHost.idleUntil(() -> shown(search).size() == 7);
        // Seven listings, the same set the 1-to-2-bedroom filter gave by hand.
        assertEquals(Arrays.asList("1002", "1003", "1004", "1005", "1006", "1007", "1010"), shown(search));

        // edit: its filters come back into the flyout; saving under its name replaces it
        openFilters(search);
        search.findViewById(R.id.hm_listing_menu_saved_search_image).performClick();
        // Edit loads the saved criteria back into the flyout.
        contextMenu(saves, "Edit");
        assertEquals("1 - 2 bd", text(search, R.id.hm_filter_flyout_bedrooms_text));
        search.findViewById(R.id.hm_filter_flyout_dog_switch).performClick();
        // The dialog offers the saved name, and null keeps it.
        saveAs(search, "Two rooms", null);
        // One saved search with allows_dogs true means it was replaced, not added. path() yields a
        // missing node, which reads false, instead of null.
        AppHost.idleUntil(() -> StandInBackend.get().savedSearches(1).size() == 1
                && StandInBackend.get().savedSearches(1).get(0).path("allows_dogs").asBoolean());
        assertEquals("Two rooms", StandInBackend.get().savedSearches(1).get(0).get("name").asText());
        // Bedrooms 1 to 2 with dogs leave four listings.
        apply(search, "1002", "1003", "1006", "1007");

        // delete, after a yes
        openFilters(search);
        search.findViewById(R.id.hm_listing_menu_saved_search_image).performClick();
        AppHost.idleUntil(() -> saves.getChildCount() == 1);
        contextMenu(saves, "Remove");
        HmAlertDialog confirm = (HmAlertDialog) search.getFragmentManager().findFragmentByTag("alertDialog");
        // The click on the dialog's negative-button view leads to the removal checked below.
        confirm.getDialog().findViewById(R.id.hm_dialog_negative_button).performClick();
        // The wait needs the removal on the backend and the empty-saved-searches panel on screen.
        AppHost.idleUntil(() -> StandInBackend.get().savedSearches(1).isEmpty()
                && search.findViewById(R.id.hm_no_saved_searches_panel).getVisibility() == View.VISIBLE);
        assertTrue(StandInBackend.get().savedSearches(1).isEmpty());
        AppHost.settle(300);
        // After a settle, the processing indicator must not still be showing.
        assertFalse(search.findViewById(R.id.hm_base_processing).isShown());
    }

    // ------------------------------------------------------------------------------- helpers

    private static HmSearchListingsActivity open() {
        HmSearchListingsActivity search = AppHost.open(HmSearchListingsActivity.getIntent(RuntimeEnvironment.getApplication()));
        // The screen counts as open only once it shows at least one listing and the processing
        // indicator is hidden.
        AppHost.idleUntil(() -> !shown(search).isEmpty() && !search.findViewById(R.id.hm_base_processing).isShown());
        return search;
    }

    /** The ids of the listings in the list, in order. */
    private static List<String> shown(Activity search) {
        ListView list = (ListView) search.findViewById(R.id.listing_list_view);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String id = ((HmListing) list.getAdapter().getItem(i)).getId();
            // Adapter items whose id is null are left out, so only entries with an id are
            // compared.
            if (id != null) ids.add(id);
        }
        return ids;
    }

    private static List<String> ids(int from, int to) {
        List<String> ids = new ArrayList<>();
        // Both ends are inclusive: ids(1001, 1010) gives ten strings.
        for (int id = from; id <= to; id++) ids.add(Integer.toString(id));
        return ids;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger moving through the points on the view. */
    private static void drag(View view, float[][] points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN, the last is UP and those between are MOVE. A single point
            // is only DOWN, because i == 0 is tested first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares the down time t, and each point comes 20 ms after the one before.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            // Each obtained event is recycled once it has been dispatched.
            event.recycle();
        }
        AppHost.settle(500);
    }

    private static ObjectNode latLng(double lat, double lng) {
        // A new ObjectNode is made through the market node's factory method.
        ObjectNode o = ((ObjectNode) market("Austin")).objectNode();
        o.put("lat", lat);
        o.put("lng", lng);
        return o;
    }

    private static JsonNode market(String name) {
        // path() gives missing nodes instead of null, so an absent section iterates as empty and
        // ends in the AssertionError.
        for (JsonNode m : StandInBackend.get().config().path("environment").path("definitions").path("markets")) {
            if (name.equals(m.path("name").asText())) return m;
        }
        throw new AssertionError("no market " + name);
    }

    /** The map tab with its markers loaded; the map is the one the map fragment shows. */
    private static GoogleMap showMap(HmSearchListingsActivity search) {
        search.findViewById(R.id.hm_listing_toggle_map_text).performClick();
        // The map's container parent must be visible after the toggle.
        assertEquals(View.VISIBLE, ((View) search.findViewById(R.id.hm_touchable_map_container).getParent()).getVisibility());
        TouchableMapFragment fragment = (TouchableMapFragment) search.getFragmentManager().findFragmentById(R.id.hm_touchable_map_container);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // Waits for the map callback, at least one marker and a results text starting with
        // "Displaying".
        AppHost.idleUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty() && results(search).startsWith("Displaying"));
        return map[0];
    }

    /** A touch of the given fingers side by side, the last of them changing. */
    private static MotionEvent fingers(long downTime, int action, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers stand 60 px apart on one row: two fingers sit at x 150 and 210, both at y
            // 300.
            coords[i].x = 150 + 60 * i;
            coords[i].y = 300;
        }
        // The event time equals the down time. Precision is 1, and meta state, buttons, device,
        // edge flags and flags are all 0, on a touchscreen source.
        return MotionEvent.obtain(downTime, downTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static String results(Activity search) {
        return text(search, R.id.hm_maps_results_display_text_view);
    }

    private static void assertMarkersInView(GoogleMap map) {
        // Each marker is checked against the bounds of the visible region.
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        // An empty marker list fails here, so the loop below can't pass with nothing to check.
        assertFalse(map.getMarkers().isEmpty());
        for (Marker m : map.getMarkers()) {
            assertTrue(m.getPosition() + " outside " + view, view.contains(m.getPosition()));
        }
    }

    /** The Austin property standing exactly there (where its single listings' markers sit), or null. */
    private static String propertyAt(LatLng at) {
        double[][] where = {{30.2655, -97.744}, {30.243, -97.728}, {30.298, -97.705}, {30.401, -97.723}};
        String[] names = {"Congress Lofts", "Riverside Commons", "Mueller Flats", "Domain Terrace"};
        for (int i = 0; i < where.length; i++) {
            // A tolerance of 1e-6 degrees asks for an exact position, so a marker elsewhere, such
            // as a cluster, returns null.
            if (Math.abs(at.latitude - where[i][0]) < 1e-6 && Math.abs(at.longitude - where[i][1]) < 1e-6) return names[i];
        }
        return null;
    }

    private static void openFilters(HmSearchListingsActivity search) {
        search.findViewById(R.id.hm_listing_more_image).performClick();
        // 300 ms are allowed for the flyout to open.
        AppHost.settle(300);
    }

    /** Opens a range filter, picks the min and max rows by their text (null: none), then Done. */
    private static void pickRange(HmSearchListingsActivity search, int row, String min, String max) {
        search.findViewById(row).performClick();
        // The two-column chooser must be visible once the row is clicked.
        assertEquals(View.VISIBLE, search.findViewById(R.id.dual_list_items_container).getVisibility());
        pick((ListView) search.findViewById(R.id.flyout_left_choice_listview), min);
        pick((ListView) search.findViewById(R.id.flyout_right_choice_listview), max);
        search.findViewById(R.id.hm_filter_dual_list_header_done).performClick();
    }

    private static void pick(ListView column, String text) {
        // A null text leaves that column unchosen.
        if (text == null) return;
        for (int i = 0; i < column.getAdapter().getCount(); i++) {
            if (text.equals(((StandardListViewAdapterObject) column.getAdapter().getItem(i)).getText())) {
                // getView builds a fresh row, and clicking it must be enough to choose that value.
                column.getAdapter().getView(i, null, column).performClick();
                return;
            }
        }
        // A missing row text fails at once instead of going on with no choice made.
        throw new AssertionError("no row " + text);
    }

    private static void reset(HmSearchListingsActivity search) {
        search.findViewById(R.id.hm_listing_flyout_reset_button).performClick();
    }

    /** Apply in the flyout; the list then holds exactly those listings. */
    private static void apply(HmSearchListingsActivity search, String... expected) {
        search.findViewById(R.id.hm_listing_flyout_apply_button).performClick();
        // The list must equal the expected ids in order, with the processing indicator hidden.
        AppHost.idleUntil(() -> shown(search).equals(Arrays.asList(expected)) && !search.findViewById(R.id.hm_base_processing).isShown());
        assertEquals(Arrays.asList(expected), shown(search));
        // The flyout is reopened so the caller can go on filtering.
        openFilters(search);
    }

    /** Save in the filter panel: the name dialog offers {@code offered}; {@code name} (null: keep it) is saved. */
    private static void saveAs(HmSearchListingsActivity search, String offered, String name) {
        search.findViewById(R.id.hm_filter_command_textview).performClick();
        AppHost.settle(200);
        HmInputDialog dialog = (HmInputDialog) search.getFragmentManager().findFragmentByTag("alertDialog");
        TextView input = (TextView) dialog.getDialog().findViewById(R.id.standard_dialog_input_edittext);
        // The offered name is checked before any change, and null for name keeps it as offered.
        assertEquals(offered, input.getText().toString());
        if (name != null) input.setText(name);
        dialog.getDialog().findViewById(R.id.hm_dialog_positive_button).performClick();
    }

    /** Long-presses the first saved search and picks the context menu item with that title. */
    private static void contextMenu(ListView saves, String item) {
        saves.getChildAt(0).performLongClick();
        AppHost.settle(200);
        // The context menu is taken as the latest AlertDialog shown.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add(menu.getAdapter().getItem(i).toString());
        // Titles are compared as strings. A title not in the menu gives indexOf -1, which is
        // passed on to clickOnItem.
        menu.clickOnItem(items.indexOf(item));
        AppHost.settle(300);
    }
}
