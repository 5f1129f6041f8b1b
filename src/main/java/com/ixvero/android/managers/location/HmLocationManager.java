/*
 * Groups location helpers used across the app. It holds a fixed list of US state and territory
 * codes with a spinner adapter that shows their names, and lookups from a code to its list index
 * or entry. It also converts four time-zone abbreviations to GMT offsets, does great-circle offset
 * math on LatLng points, and maps integer place-type codes to zoom levels, distance thresholds and
 * split heights. Place details are fetched by id through the injected HmHttpManager and handed
 * back through that manager's listener. The code-to-offset map is static but filled by the
 * constructor, and the state lookups share a lazily built code list whose positions match
 * stateCodeList.
 */
package com.ixvero.android.managers.location;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings({"SpellCheckingInspection"})
public class HmLocationManager extends HmBaseManager {

	// ---------------------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------------------
	
	private static final String TAG = HmLocationManager.class.getSimpleName();
    // Format string filled by String.format with the place id first and the API key second; the
    // argument order in getPlaceById must match.
    private static final String PLACES_URI = "https://maps.googleapis.com/maps/api/place/details/json?placeid=%s&key=%s";

    // Equatorial radius in meters; calculateDerivedPosition divides a range in meters by it to get
    // an angular distance in radians, so 6378.137 m gives 0.001 rad.
    public static final double EARTH_RADIUS = 6378137;
	// Multiply degrees by this to get radians, e.g. 90 × π/180 = π/2; RADIANS_TO_DEGREES is its
	// inverse.
	public static final double DEGREES_TO_RADIANS = (Math.PI / 180.0);
	public static final double RADIANS_TO_DEGREES = (180.0 / Math.PI);

    // Zoom returned for place type 1021 by getZoomLevelFromPlaceTypes; ZOOM_DEFAULT_LEVEL is
    // returned when no listed type matches.
    private static final float ZOOM_STREET_LEVEL = 17;
    private static final float ZOOM_DEFAULT_LEVEL = 14;

	// Maps a time-zone abbreviation to a GMT offset string that TimeZone.getTimeZone can parse;
	// one map is shared by all instances.
	private static final HashMap<String, String> timeZones;


    // ---------------------------------------------------------------------------------------------
	// Statics
	// ---------------------------------------------------------------------------------------------

	static {

		// Starts empty; the entries are put in by the constructor, so offset lookups return null
		// until an instance exists, and each new instance re-puts the same four keys.
		timeZones = new HashMap<String, String>();

	}


	// ---------------------------------------------------------------------------------------------
	// Member Types
	// ---------------------------------------------------------------------------------------------

	public interface Listener<T> {

		/**
		 * Called when an operation succeeds.
		 * @param result result (item, collection, etc) of the operation
		 */
		void onSuccess(T result);

		/**
		 * Called when an operation fails, with the exception describing the failure.
		 */
		void onFailure(final HmException ex);

	}

	// Codes from stateCodeList in the same order, built on first use by indexOfStateList or
	// getState; stays null until then and is not rebuilt if stateCodeList changes afterwards.
	public static List<String> stateList;

	// Order matters: adapters display entries in this order, and positions found in stateList
	// index into this list.
	public static List<HmGeoState> stateCodeList = new ArrayList<HmGeoState>();

	static {

		// The 57 entries include territories and armed-forces codes alongside states; a code's
		// position here is what indexOfStateList returns, e.g. "AA" is 4.
		stateCodeList.add(new HmGeoState("AL", "Alabama"));
		stateCodeList.add(new HmGeoState("AK", "Alaska"));
		stateCodeList.add(new HmGeoState("AZ", "Arizona"));
		stateCodeList.add(new HmGeoState("AR", "Arkansas"));
		stateCodeList.add(new HmGeoState("AA", "Armed forces - America"));
		stateCodeList.add(new HmGeoState("AE", "Armed forces - Europe"));
		stateCodeList.add(new HmGeoState("AP", "Armed forces - Pacific"));
		stateCodeList.add(new HmGeoState("CA", "California"));
		stateCodeList.add(new HmGeoState("CO", "Colorado"));
		stateCodeList.add(new HmGeoState("CT", "Connecticut"));
		stateCodeList.add(new HmGeoState("DE", "Delaware"));
		stateCodeList.add(new HmGeoState("DC", "District Of Columbia"));
		stateCodeList.add(new HmGeoState("FL", "Florida"));
		stateCodeList.add(new HmGeoState("GA", "Georgia"));
		stateCodeList.add(new HmGeoState("GU", "Guam"));
		stateCodeList.add(new HmGeoState("HI", "Hawaii"));
		stateCodeList.add(new HmGeoState("ID", "Idaho"));
		stateCodeList.add(new HmGeoState("IL", "Illinois"));
		stateCodeList.add(new HmGeoState("IN", "Indiana"));
		stateCodeList.add(new HmGeoState("IA", "Iowa"));
		stateCodeList.add(new HmGeoState("KS", "Kansas"));
		stateCodeList.add(new HmGeoState("KY", "Kentucky"));
		stateCodeList.add(new HmGeoState("LA", "Louisiana"));
		stateCodeList.add(new HmGeoState("ME", "Maine"));
		stateCodeList.add(new HmGeoState("MD", "Maryland"));
		stateCodeList.add(new HmGeoState("MA", "Massachusetts"));
		stateCodeList.add(new HmGeoState("MI", "Michigan"));
		stateCodeList.add(new HmGeoState("MN", "Minnesota"));
		stateCodeList.add(new HmGeoState("MS", "Mississippi"));
		stateCodeList.add(new HmGeoState("MO", "Missouri"));
		stateCodeList.add(new HmGeoState("MT", "Montana"));
		stateCodeList.add(new HmGeoState("NE", "Nebraska"));
		stateCodeList.add(new HmGeoState("NV", "Nevada"));
		stateCodeList.add(new HmGeoState("NH", "New Hampshire"));
		stateCodeList.add(new HmGeoState("NJ", "New Jersey"));
		stateCodeList.add(new HmGeoState("NM", "New Mexico"));
		stateCodeList.add(new HmGeoState("NY", "New York"));
		stateCodeList.add(new HmGeoState("NC", "North Carolina"));
		stateCodeList.add(new HmGeoState("ND", "North Dakota"));
		stateCodeList.add(new HmGeoState("OH", "Ohio"));
		stateCodeList.add(new HmGeoState("OK", "Oklahoma"));
		stateCodeList.add(new HmGeoState("OR", "Oregon"));
		stateCodeList.add(new HmGeoState("PA", "Pennsylvania"));
		stateCodeList.add(new HmGeoState("PR", "Puerto Rico"));
		stateCodeList.add(new HmGeoState("RI", "Rhode Island"));
		stateCodeList.add(new HmGeoState("SC", "South Carolina"));
		stateCodeList.add(new HmGeoState("SD", "South Dakota"));
		stateCodeList.add(new HmGeoState("TN", "Tennessee"));
		stateCodeList.add(new HmGeoState("TX", "Texas"));
		stateCodeList.add(new HmGeoState("UT", "Utah"));
		stateCodeList.add(new HmGeoState("VI", "Virgin Islands"));
		stateCodeList.add(new HmGeoState("VA", "Virginia"));
		stateCodeList.add(new HmGeoState("VT", "Vermont"));
		stateCodeList.add(new HmGeoState("WA", "Washington"));
		stateCodeList.add(new HmGeoState("WV", "West Virginia"));
		stateCodeList.add(new HmGeoState("WI", "Wisconsin"));
		stateCodeList.add(new HmGeoState("WY", "Wyoming"));

	}

	// Pairs a two-letter code with the name shown to users; fields are public and mutable, and
	// equality is identity since equals is not overridden.
	public static class HmGeoState {

		public HmGeoState(final String code, final String name) {
			this.code = code;
			this.name = name;
		}

		public String code;

		public String name;

	}

	// Spinner adapter over HmGeoState entries that shows each entry's name, using one layout for
	// the closed spinner and another for the dropdown rows.
	public static class LocationSpinnerAdapter extends ArrayAdapter<HmGeoState> {
	
	    /**
	     * Underlying data
	     */
	    public List<HmGeoState> mItems;
	
	    /**
	     * Resource for spinner
	     */
	    private int mResource;
	
	    /**
	     * Resource for dropdown
	     */
	    private int mDropdownResource;
	
	    public LocationSpinnerAdapter(Context context, int resource, int dropDownResource, List<HmGeoState> states) {
	
	        super(context, resource, states);
	
	        mResource = resource;
	        mDropdownResource = dropDownResource;
	        mItems = states;

	    }

        /**
         * Uses the shared static stateCodeList, so every adapter built this way shows the same
         * entries in the same order as the lookups.
         */
        public LocationSpinnerAdapter(Context context, int resource, int dropDownResource) {

            super(context, resource, stateCodeList);

            mResource = resource;
            mDropdownResource = dropDownResource;
            mItems = stateCodeList;

        }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	
	        // Inflates a fresh view on each call and does not reuse convertView; with a null root,
	        // the layout params of the layout's root are not applied. The layout must contain an
	        // HmTextView with id android.R.id.text1 for the cast and setText to work.
	        View view = HmApplication.getInstance().getLayoutInflater().inflate(mResource, null, false);
	
	        HmTextView textView = (HmTextView)view.findViewById(android.R.id.text1);
	
	        // Shows the full name, not the code; getItem returns the entry at that position in the
	        // list given to the constructor.
	        textView.setText(getItem(position).name);
	
	        return view;
	
	    }
	
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	
	        // Same steps as getView but with the dropdown layout.
	        View view = HmApplication.getInstance().getLayoutInflater().inflate(mDropdownResource, null, false);
	
	        HmTextView textView = (HmTextView)view.findViewById(android.R.id.text1);
	
	        textView.setText(getItem(position).name);
	
	        return view;
	
	    }
	
	}


    // ---------------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------------

	/**
	 * error manager
	 */
	private final HmErrorManager errorManager;
	// Sends the place-details request in getPlaceById.
	private final HmHttpManager httpManager;
	
	
	// ---------------------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------------------

	public HmLocationManager(final HmHttpManager httpMgr, final HmErrorManager errorMgr) {

		// errorManager is used only when the request reports not modified; httpManager is used
		// only by getPlaceById.
		this.httpManager = httpMgr;
		this.errorManager = errorMgr;

		// Fills the static map shared by all instances; getTimeZoneOffset returns null for every
		// code until this has run once.
		timeZones.put("PST", "GMT-08:00");
		timeZones.put("MST", "GMT-07:00");
		timeZones.put("CST", "GMT-06:00");
		timeZones.put("EST", "GMT-05:00");

	}

	// Returns the GMT offset string for one of the four mapped abbreviations, e.g. "EST" gives
	// "GMT-05:00", or null for null or any other code such as "UTC"; matching is case-sensitive,
	// so "est" gives null.
	public String getTimeZoneOffset(final String code) {

		// Is this a real timezone?

		if (code == null)
			return null;

		final TimeZone tz = TimeZone.getTimeZone(code);

		return tz == null || !timeZones.containsKey(code) ? null : timeZones.get(code);

	}
	
	public TimeZone getTimeZone(final String code) {

		// Goes through the application's registered location manager rather than this instance;
		// since the map is static, the offset comes from the same entries.
		final String timezone = HmApplication.getInstance().getLocationManager().getTimeZoneOffset(code);

		try {

			// Turns the offset string into a TimeZone, e.g. "PST" gives "GMT-08:00" and a zone
			// with a raw offset of minus eight hours; unmapped codes give null rather than a GMT
			// zone.
			return timezone != null ? TimeZone.getTimeZone(timezone) : null;

		} catch(Exception ex) {	return null; }

	}

	// Returns the position of a code in stateCodeList, or -1 if absent; matching is exact and
	// case-sensitive, so "CA" gives 7 and "ca" gives -1.
	public static int indexOfStateList(final String stateCode) {

		// Builds the code list once; getState has the same lazy build, and whichever runs first
		// fills it.
		if (stateList == null) {

			stateList = new ArrayList<String>();

			for (final HmGeoState state : stateCodeList) {

				stateList.add(state.code);

			}

		}

		return stateList.indexOf(stateCode);

	}

	// Returns the HmGeoState whose code matches exactly, e.g. "AK" finds index 1 and returns
	// Alaska, or null when the code is absent.
	public static HmGeoState getState(final String stateCode) {

		if (stateList == null) {

			stateList = new ArrayList<String>();

			for (final HmGeoState state : stateCodeList) {

				stateList.add(state.code);

			}

		}

		final int statePos = stateList.indexOf(stateCode);

		// The index is valid in stateCodeList because stateList was built from it in the same
		// order.
		return statePos == -1 ? null : stateCodeList.get(statePos);

	}

    // Reads the API key from the string resources and fetches place details; the result or error
    // reaches the listener through the private overload.
    public void getPlaceById(final String placeId, final HmHttpManager.Listener<HmGooglePlace> listener) {
        getPlaceById(placeId, HmApplication.getInstance().getResources().getString(R.string.google_server_api_key), listener);
    }

    /**
     * Calculates a new latitude / longitude from a range / bearing (heading)
     * @param source latitude and longitude of starting coordinate
     * @param range range to new coordinate in meters
     * @param bearing true course in degrees
     * @return latitude and longitude of desired coordinate
     */
    public static LatLng calculateDerivedPosition(LatLng source, double range, double bearing) {

        double latA = source.latitude * DEGREES_TO_RADIANS;
        double lonA = source.longitude * DEGREES_TO_RADIANS;
        // Arc length over radius gives the angle in radians, e.g. 1000 m / 6378137 m ≈ 0.000157
        // rad, about 0.009°.
        double angularDistance = range / EARTH_RADIUS;
        double trueCourse = bearing * DEGREES_TO_RADIANS;

        // Spherical destination formula for the new latitude; with bearing 0 from the equator it
        // reduces to asin(sin d) = d, so 1000 m north of (0, 0) gives a latitude of about 0.009°.
        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                                * Math.cos(trueCourse));

        // Longitude change; with bearing 0 the first argument is 0 and the change is 0, while
        // bearing 90 gives a positive change toward the east.
        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

        // Adds π, takes the remainder of 2π and subtracts π to wrap results past the antimeridian,
        // e.g. 3.2 rad becomes (3.2 + π) % 2π − π ≈ −3.083 rad.
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;

        return new LatLng(lat * RADIANS_TO_DEGREES, lon * RADIANS_TO_DEGREES);

    }

    /**
     * Returns coordinates range from north center of bounds
     * @param source latitude and longitude of starting coordinate
     * @param range range to new coordinate in meters
     * @return latitude and longitude of desired coordinate
     */
    public static LatLng getNorthLatLngByDistance(LatLng source, double range) {

        // Bearing 0 is due north, so only the latitude grows.
        return calculateDerivedPosition(source, range, 0);

    }

    /**
     * Returns coordinates range from south center of bounds
     * @param source latitude and longitude of starting coordinate
     * @param range range to new coordinate in meters
     * @return latitude and longitude of desired coordinate
     */
    public static LatLng getSouthLatLngByDistance(LatLng source, double range) {

        // Bearing −180 points due south, the same direction as 180.
        return calculateDerivedPosition(source, range, -180);

    }

    /**
     * Returns coordinates range from west center of bounds
     * @param source latitude and longitude of starting coordinate
     * @param range range to new coordinate in meters
     * @return latitude and longitude of desired coordinate
     */
    public static LatLng getWestLatLngByDistance(LatLng source, double range) {

        // Bearing −90 points due west, giving a negative longitude change.
        return calculateDerivedPosition(source, range, -90);

    }

    /**
     * Returns coordinates range from east center of bounds
     * @param source latitude and longitude of starting coordinate
     * @param range range to new coordinate in meters
     * @return latitude and longitude of desired coordinate
     */
    public static LatLng getEastLatLngByDistance(LatLng source, double range) {

        return calculateDerivedPosition(source, range, 90);

    }

    // Picks a map zoom from the first entry in the list that matches one of six codes; list order
    // decides, so [1009, 1021] gives 10.25 even though 1021 alone gives 17. An empty list or no
    // match gives 14; a null list throws NullPointerException from the loop.
    public static Float getZoomLevelFromPlaceTypes(List<Integer> placeTypes) {

        HmLog.d(TAG, "onCreate", "ttttt - getZoomLevelFromPlaceTypes - entering");

        for (final int placeType : placeTypes) {

            HmLog.d(TAG, "onCreate", "ttttt - getZoomLevelFromPlaceTypes - placeType: " + placeType);

            if (placeType == 1021)

                return (float)ZOOM_STREET_LEVEL;

            else if (placeType == 1020)

                return (float)12.0;

            else if (placeType == 1011)

                return (float)13.5;

            else if (placeType == 1009)

                return (float)10.25;

            else if (placeType == 1001)

                return (float)6;

            else if (placeType == 1005)

                return (float)3.5;

        }

        return ZOOM_DEFAULT_LEVEL;

    }

    // Returns true as soon as any entry equals 1020; an empty list gives false.
    public static boolean isRoute(List<Integer> placeTypes) {

        HmLog.d(TAG, "onCreate", "ttttt - isRoute - entering");

        for (final int placeType : placeTypes) {

            HmLog.d(TAG, "onCreate", "ttttt - isRoute - placeType: " + placeType);

            if (placeType == 1020)

                return true;

        }

        return false;

    }

	// Compares distance with the threshold of the first matching entry and returns whether it is
	// strictly greater, e.g. [1020] with 1600 gives true and with 1500 gives false. Codes 1013, 34
	// and 1021 share the 220 threshold; a list with no listed code gives false at any distance.
	public static boolean isReasonablePlaceTypeDistance(List<Integer> placeTypes, float distance) {

		HmLog.d(TAG, "onCreate", "ttttt - isReasonablePlaceTypeDistance - entering");

		for (final int placeType : placeTypes) {

			HmLog.d(TAG, "onCreate", "ttttt - isReasonablePlaceTypeDistance - placeType: " + placeType);

			if (placeType == 1013 || placeType == 34 || placeType == 1021) {

				return distance > 220 ? true : false;

			} else if (placeType == 1020) {

				return distance > 1500 ? true : false;
				
			} else if (placeType == 1011) {

				return distance > 2000 ? true : false;

			} else if (placeType == 1009) {

				return distance > 4000 ? true : false;

			} else if (placeType == 1001) {

				return distance > 50000 ? true : false;

			} else if (placeType == 1005) {

				return distance > 150000 ? true : false;

			}

		}

		return false;

	}

	// Returns the height for the first matching entry, using the same code groups as
	// isReasonablePlaceTypeDistance but some different values, e.g. 1020 gives 3500 here against
	// 1500 there; no match gives 5000.
	public static float getSplitHeightByPlaceType(List<Integer> placeTypes) {

		HmLog.d(TAG, "onCreate", "ttttt - isReasonablePlaceTypeDistance - entering");

		for (final int placeType : placeTypes) {

			HmLog.d(TAG, "onCreate", "ttttt - isReasonablePlaceTypeDistance - placeType: " + placeType);

			if (placeType == 1013 || placeType == 34 || placeType == 1021) {

				return 220;

			} else if (placeType == 1020) {

				return 3500;

			} else if (placeType == 1011) {

				return 3000;

			} else if (placeType == 1009) {

				return 7000;

			} else if (placeType == 1001) {

				return 50000;

			} else if (placeType == 1005) {

				return 150000;

			}

		}

		return 5000;

	}

	// Returns true only when placeType is one of 1021, 1020, 1011, 1009, 1001 or 1005 and also
	// appears in the list; other codes, including 1013 and 34, always give false, so ([34], 34) is
	// false.
	public static boolean containsPlaceType(List<Integer> placeTypes, int placeType) {

		HmLog.d(TAG, "onCreate", "ttttt - containsPlaceType - entering");

		for (final int pType : placeTypes) {

			HmLog.d(TAG, "onCreate", "ttttt - containsPlaceType - placeType: " + pType);

			if (pType == placeType && (placeType == 1021 || placeType == 1020 || placeType == 1011 || placeType == 1009 || placeType == 1001 || placeType == 1005)) {

				return true;

			}

		}

		return false;

	}


    // ---------------------------------------------------------------------------------------------
	// Private Implementation
	// ---------------------------------------------------------------------------------------------

    private void getPlaceById(String placeId, String key, final HmHttpManager.Listener<HmGooglePlace> listener) {

        // The place id and key are inserted as given, in the order the format string expects.
        String path = String.format(PLACES_URI, placeId, key);

        HmLog.d(TAG, "Get places path", "Path " + path);

        HmLog.d(TAG, "getRoommates", "executeRequest ");
        // Sends with empty header and parameter maps, passes the leading 0 as given, and asks the
        // HTTP manager to parse the response into HmGooglePlace.
        httpManager.executeRequest(0, path,
                new HashMap<>(), new HashMap<>(),
                new HmHttpManager.Listener<HmGooglePlace>() {

                    @Override
                    public void onSuccess(HmGooglePlace result, String tag, int maxAge) {

                        HmLog.d(TAG, "getRoommates", "executeRequest - onSuccess");

                        // Passes the tag and maxAge through unchanged so the caller sees what the
                        // HTTP manager reported.
                        listener.onSuccess(result, tag, maxAge);

                    }

                    @Override
                    public void onNotModified() {

                        HmLog.d(TAG, "getRoommates", "onNotModified - onFailure");

                        // A not-modified reply carries no place, so it is reported to the caller
                        // as a server error built by the error manager.
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));

                    }

                    @Override
                    public void onFailure(HmException ex) {

                        HmLog.d(TAG, "getRoommates", "executeRequest - onFailure");

                        // Forwards the original exception without wrapping it.
                        listener.onFailure(ex);

                    }

                },
                HmGooglePlace.class);

    }

    // Acts only on the two Google Play services exception types; any other exception is ignored
    // without logging. The work is posted to the UI thread because it shows a dialog or starts an
    // activity.
    public static void handleException(final HmBaseActivity activity, final int requestCode, final Exception e) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (e instanceof GooglePlayServicesAvailabilityException) {

                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, requestCode);
                    dialog.show();

                } else if (e instanceof UserRecoverableAuthException) {

                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException)e).getIntent();
                    // The recovery activity's result comes back to the activity's onActivityResult
                    // with this requestCode.
                    activity.startActivityForResult(intent, requestCode);

                }
            }

        });

    }

    // Treats a null box as degenerate and returns true; otherwise returns true only when both
    // corners are the same point, e.g. a box built from a single LatLng.
    public static boolean boundingCoordinatesAreEqual(LatLngBounds boundingBox) {
        return boundingBox == null || boundingBox.northeast.equals(boundingBox.southwest);
    }

}
