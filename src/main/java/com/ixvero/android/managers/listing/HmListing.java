/*
 * Holds one rental listing parsed from JSON by Jackson. It wraps an HmProperty that supplies the
 * name, address, coordinates, time zone and images, and adds bedroom and price ranges, an approval
 * status and the user's favorite flag. Most accessors forward to the property and fall back to
 * null, an empty string, an empty list or 0 when the property or range is absent. The public
 * display fields (bedroom and rent text, image counter, status resource, image list) stay unset
 * until preProcess runs. Favorite changes go through setFavoriteUpdate, which asks the likes
 * manager to add or remove the favorite; when the request succeeds, the listener sets the flag and
 * notifies the registered OnFavoriteUpdated on the activity's UI thread. As a ClusterItem it
 * supplies a map position, and equality and hashing depend only on id.
 */
package com.ixvero.android.managers.listing;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmImageUrl;
import com.ixvero.android.managers.core.HmMinMax;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.shared.HmRating;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.util.UiHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the concrete model for a {@link HmListing}.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmListing implements Serializable, ClusterItem
{

    final static long serialVersionUID = 829864582674612332L;
    final static String TAG = HmListing.class.getSimpleName();

    private String id;
    private HmMinMax bedroom_counts;
    private String approvalStatus;
    private HmMinMax price_range;
    private String property_id;
    private HmProperty property;
    private HmTour appointment;
    private String created_at;
    private String updated_at;
    /**
     * Local UI state kept with the listing. favorite is also written asynchronously by
     * FavoriteUpdateListener once the server accepts a change.
     */
    private boolean selected;
    private boolean favorite;
    private int listingViewType;
    /**
     * Transient, so Java serialization drops it and it is null after deserialization, which skips
     * favorite callbacks until a new listener is set. It is read when the server responds, not
     * when the request starts, so the listener in place at response time is the one notified.
     */
    private transient OnFavoriteUpdated onFavoriteUpdated;

    public Long noteCount;
    public Long photoCount;

    /**
     * An HmListing rating.
     */
    private HmRating rating;

    public HmRating getRating()
    {
        return rating;
    }

    public void setRating( HmRating rating )
    {
        this.rating = rating;
    }

    @JsonProperty("id")
    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    @JsonProperty("bedroom_counts")
    public HmMinMax getBedroom_counts()
    {
        return bedroom_counts;
    }

    public void setBedroom_counts( HmMinMax bedroom_counts )
    {
        this.bedroom_counts = bedroom_counts;
    }

    @JsonProperty("price_range")
    public HmMinMax getPrice_range()
    {
        return price_range;
    }

    public void setPrice_range( HmMinMax price_range )
    {
        this.price_range = price_range;
    }

    @JsonProperty("property_id")
    public String getProperty_id()
    {
        return property_id;
    }

    public void setProperty_id( String property_id )
    {
        this.property_id = property_id;
    }

    public HmProperty getProperty()
    {
        return property;
    }

    public void setProperty( HmProperty property )
    {
        this.property = property;
    }

    @JsonProperty("created_at")
    public String getCreated_at()
    {
        return created_at;
    }

    public void setCreated_at( String created_at )
    {
        this.created_at = created_at;
    }

    @JsonProperty("updated_at")
    public String getUpdated_at()
    {
        return updated_at;
    }

    public void setUpdated_at( String updated_at )
    {
        this.updated_at = updated_at;
    }

    public HmTour getTour()
    {
        return appointment;
    }

    public void setAppointment( HmTour appointment )
    {
        this.appointment = appointment;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    /**
     * Changes only the local flag and makes no server call; setFavoriteUpdate is the path that
     * changes the favorite on the server.
     */
    public void setFavorite( boolean favorite )
    {
        HmLog.d(TAG, "setFavorite", "ttttt - entering");
        this.favorite = favorite;
    }

    public String getTimeZoneId()
    {
        return property == null ? null : property.getTimezone();
    }

    /**
     * Returns null when there is no property or it has no time zone ID; an ID that TimeZone does
     * not recognise yields GMT rather than null.
     */
    public TimeZone getTimeZone()
    {
        return (property != null && property.getTimezone() != null ? TimeZone.getTimeZone(property.getTimezone()) : null);
    }

    public void setOnFavoriteUpdated( OnFavoriteUpdated onFavoriteUpdated )
    {
        this.onFavoriteUpdated = onFavoriteUpdated;
    }

    /**
     * Sets or clears the favorite on the server; the listing's favorite flag is updated once the server call succeeds.
     *
     * @param activity activity used to notify the listener on the UI thread
     * @param values true to set the favorite, false to clear it
     */
    public void setFavoriteUpdate( Activity activity, boolean values )
    {
        // The listener holds the activity weakly and this listing strongly. The favorite flag is
        // not changed here, so isFavorite keeps reporting the old state until the server answers,
        // and it stays unchanged if the request fails.
        FavoriteUpdateListener favoriteUpdateListener = new FavoriteUpdateListener( activity, this, values );

        if ( values )
        {
            HmLog.d( TAG, "setFavoriteUpdate", "ttttt - calling setListingFavorite " );
            HmApplication.getInstance().getLikesManager().setListingFavorite( id, favoriteUpdateListener, null);
        }
        else
        {
            HmLog.d( TAG, "setFavoriteUpdate", "ttttt - calling deleteListingFavorite " );
            HmApplication.getInstance().getLikesManager().deleteListingFavorite( id, favoriteUpdateListener );
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    /**
     * The current approval status for this listing in the reference of the current user.
     */

    public String getApprovalStatus()
    {
        return approvalStatus;
    }

    public void setApprovalStatus( String approvalStatus )
    {
        this.approvalStatus = approvalStatus;
    }

    /**
     * Supplies the map clustering position. It returns null unless the property, its address and
     * both coordinates are present, so an address with only a latitude still gives no position.
     */
    @Override
    public LatLng getPosition()
    {
        LatLng latLng;
        HmAddress address;

        latLng = null;
        if ( property != null && property.getAddress() != null )
        {
            address = property.getAddress();
            if (address.getLongitude() != null && address.getLatitude() != null)
            {
                latLng = new LatLng( address.getLatitude(), address.getLongitude() );
            }
        }
        return latLng;
    }

    /**
     * Returns null both when there is no property and when the property has no name;
     * getPropertyName substitutes a placeholder for the second case.
     */
    public String getName()
    {
        return ( property == null ? null : property.getName() );
    }

    /**
     * Returns null with no property, but the hm_property_name_n_a string resource when
     * Helper.isNullorEmpty reports the property name as missing.
     */
    public String getPropertyName()
    {
        return ( property == null ? null : Helper.isNullorEmpty(property.getName()) ? HmApplication.getInstance().getResources().getString(R.string.hm_property_name_n_a) : property.getName() );
    }

    public HmAddress getAddress()
    {
        return ( property == null ? null : property.getAddress() );
    }

    public LatLng getLatLng()
    {
        return ( property == null ? null : property.getLatLng() );
    }

    public String getCityStateZip()
    {
        return ( property == null ? null : property.getCityStateZip() );
    }

    public String getFullAddress()
    {
        return ( property == null ? null : property.getFullAddress() );
    }

    public String getPrimaryDeviceSpecificUrl()
    {
        return ( property == null ? null : property.getPrimaryDeviceSpecificUrl() );
    }

    /**
     * Falls back to a new empty list rather than null, so the result can be passed straight on to
     * Helper.urlsToHmImages.
     */
    public List<String> getDeviceSpecificUrls()
    {
        return ( property == null ? new ArrayList<String>() : property.getDeviceSpecificUrls() );
    }

    public ArrayList<HmImage> mImageList;

    /**
     * Both bedroom getters return 0 when no range is set; otherwise they return the range bound
     * converted with intValue.
     */
    public int getMinBedrooms()
    {
        return ( bedroom_counts == null ? 0 : bedroom_counts.getMin().intValue() );
    }

    public int getMaxBedrooms()
    {
        return ( bedroom_counts == null ? 0 : bedroom_counts.getMax().intValue() );
    }

    public List<HmImageUrl> getImages()
    {
        return ( property == null ? null : property.getImages() );
    }

    /**
     * Ignored when there is no property, so in that case the images are not stored anywhere.
     */
    public void setImages( List<HmImageUrl> images )
    {
        if ( property != null )
        {
            property.setImages(images);
        }
    }

    /**
     * Returns city from listing.
     * @return city from listing
     */
    public String getCity()
    {
        // Unlike getAddress and getName, the city, state, zip and street getters return an empty
        // string instead of null when the property or its address is missing.
        return ( property != null && property.getAddress() != null ? property.getAddress().getCity() : "" );
    }

    /**
     * Returns state from listing.
     * @return state
     */
    public String getState()
    {
        return ( property != null && property.getAddress() != null ? property.getAddress().getState() : "" );
    }

    /**
     * Returns zip code from listing.
     * @return zip code
     */
    public String getZipCode()
    {
        return ( property != null && property.getAddress() != null ? property.getAddress().getZipcode() : "" );
    }

    /**
     * Returns an empty string with no property; the formatting is left to the property.
     */
    public String getCityZip()
    {
        return ( property == null ? "" : property.getCityZip() );
    }

    public String getCityState()
    {
        return ( property == null ? "" : property.getCityState() );
    }

    public String getStreetAddress()
    {
        return ( property != null && property.getAddress() != null ? property.getAddress().getStreet_address() : "" );
    }

    /**
     * Same fallback as the bedroom getters: 0 without a price range, otherwise the bound converted
     * with intValue.
     */
    public int getMinRent()
    {
        return ( price_range == null ? 0 : price_range.getMin().intValue() );
    }

    public int getMaxRent()
    {
        return ( price_range == null ? 0 : price_range.getMax().intValue() );
    }

    // The view type is set from outside and only carried along with the listing
    public int getViewType()
    {
        return listingViewType;
    }

    public void setViewType( int viewType )
    {
        listingViewType = viewType;
    }

    public String mImageCounterText;
    public String mListingBedRange;
    public String mListingRentRange;
    public int mStatusResource;
    public boolean mOriginalFavorite;

    public void preProcess()
    {
        // With no property the whole method does nothing, leaving the display fields at their
        // previous values or unset. Otherwise the property is preprocessed first, and then the
        // text fields are derived from this listing through UiHelper.
        if ( property != null )
        {
            property.preProcess();

            mListingBedRange = UiHelper.getBedroomRangeText( this );
            mListingRentRange = UiHelper.getRentRangeText( this );

            // The counter shows the first image position over the total. Five images give "1/5",
            // while a missing or empty image list gives "0/0".
            int imageStartPosition = 0;
            if ( getImages() != null && !getImages().isEmpty() )
            {
                imageStartPosition = 1;
            }

            int imageCount = 0;
            if ( getImages() != null )
            {
                imageCount = getImages().size();
            }

            mImageCounterText = imageStartPosition + "/" + imageCount;
            // Maps the approval status string to an int resource value through UiHelper.
            mStatusResource = UiHelper.getRenterStatusResource( getApprovalStatus() );
            // The image list is built from the device-specific URLs, not from getImages, so its
            // length is independent of the counter total. It is rebuilt on every call.
            mImageList = Helper.urlsToHmImages( getDeviceSpecificUrls() );

            // Only the first image is marked for loading
            boolean first = true;
            // Only the first entry gets mLoad true and every later entry gets false; an empty list
            // leaves nothing marked.
            for (HmImage image : mImageList)
            {
                if ( first )
                {
                    image.mLoad = true;
                    first = false;
                }
                else
                {
                    image.mLoad = false;
                }
            }
        }
    }


    /**
     * Unknown JSON properties are ignored.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value)
    {
        // do nothing
    }

    /**
     * Returns the id, which is null if none was set.
     */
    @Override
    public String toString()
    {
        return id;
    }

    /**
     * Does not call Object.clone, so the class needs no Cloneable marker.
     */
    @Override
    public HmListing clone()
    {
        return( clone( true ));
    }

    /**
     * Builds a new listing field by field. The ranges and the property are copied through their
     * own clone methods, and strings and flags are copied by value. updated_at, rating, noteCount,
     * photoCount, the favorite listener and the display fields other than mOriginalFavorite are
     * not copied, so preProcess must run on the copy if it needs them.
     */
    public HmListing clone( boolean cloneWithTour )
    {
        HmListing copy;
        HmListing appointmentListing;

        copy = new HmListing();
        copy.id = this.id;
        if ( this.bedroom_counts != null )
        {
            copy.bedroom_counts = this.bedroom_counts.clone();
        }
        if ( this.price_range != null )
        {
            copy.price_range = this.price_range.clone();
        }
        copy.created_at = this.created_at;
        copy.selected = this.selected;

        HmLog.d( TAG, "clone", "ttttt - setting favorite" );
        copy.favorite = this.favorite;

        copy.approvalStatus = this.approvalStatus;
        copy.listingViewType = this.listingViewType;
        copy.property_id = this.property_id;
        if ( this.property != null )
        {
            copy.property = this.property.clone();
        }

        // With cloneWithTour false, or no appointment, the copy has no tour. Otherwise the cloned
        // tour is linked to the copy, and this listing's tour gets its original listing reference
        // back, leaving the source object as it was.
        if ( this.appointment != null && cloneWithTour)
        {
            // Remove the listing clone so it doesn't try to double-back to the listing
            appointmentListing = this.appointment.getListing();
            this.appointment.setListing(null);
            copy.appointment = this.appointment.clone();
            copy.appointment.setListing( copy );
            this.appointment.setListing( appointmentListing );
        }
        copy.mOriginalFavorite = this.mOriginalFavorite;

        return copy;
    }

    /**
     * Nothing needs to be restored here.
     */
    public void recreateTransient()
    {
    }

    /**
     * Since listings must be unique, the hashcode is determined from the id field
     *
     * @return Determines the hascode value
     */
    @Override
    public int hashCode()
    {
        // Requires a non-null id. Listings with the same id share a hash and count as one entry in
        // hash-based collections.
        return id.hashCode();
    }

    /**
     * Two Listings are equal if their ids are the same.
     *
     * @param o The object to compare
     * @return Returns true if equals, false otherwise
     */
    @Override
    public boolean equals( Object o )
    {
        // Matches hashCode by comparing only id. The getClass check means a subclass instance
        // never equals a plain HmListing with the same id. This listing's id must be non-null
        // unless o is the same object.
        return(
                (this == o)
                        ||
                        (o != null
                                &&
                                (getClass() == o.getClass())
                                &&
                                ((id.equals( ((HmListing) o).id ))
                                )
                        )
        );
    }

    /**
     * Inner class, so it keeps a reference to its enclosing listing. setActivity must be called
     * before run; otherwise run finds no activity and does nothing. It reports a failed change on
     * the UI thread without touching the favorite flag.
     */
    private class UpdateFavoriteFailedRunnable implements Runnable
    {
        private WeakReference<Activity> wActivity;
        private OnFavoriteUpdated onFavoriteUpdated;
        private boolean favoriteState;
        private HmException mException;

        void setActivity( Activity activity, boolean favoriteState, OnFavoriteUpdated onFavoriteUpdated, HmException exception )
        {
            wActivity = new WeakReference<>( activity );
            this.favoriteState = favoriteState;
            this.onFavoriteUpdated = onFavoriteUpdated;
            mException = exception;
        }

        @Override
        public void run()
        {
            HmLog.d( TAG, "UpdateFavoriteFailedRunnable.run", "ttttt - entered " );
            if ( wActivity != null && wActivity.get() != null )
            {
                HmLog.d( TAG, "UpdateFavoriteFailedRunnable.run", "ttttt - has weak activity " );
                if ( onFavoriteUpdated != null )
                {
                    HmLog.d( TAG, "UpdateFavoriteFailedRunnable.run", "ttttt - has listener " );
                    wActivity.get().runOnUiThread
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HmLog.d( TAG, "UpdateFavoriteFailedRunnable.run", "ttttt - running favoriteUpdated " );
                                    onFavoriteUpdated.favoriteFailed( HmListing.this, favoriteState, mException );
                                }
                            }

                    );
                }
            }
        }
    }

    /**
     * Works like the failure runnable, but it first sets the enclosing listing's favorite flag on
     * whatever thread calls run, even when the activity is gone. It then posts favoriteUpdated to
     * the UI thread.
     */
    private class UpdateFavoriteSuccessRunnable implements Runnable
    {
        private WeakReference<Activity> wActivity;
        private OnFavoriteUpdated onFavoriteUpdated;
        private boolean favoriteState;

        void setActivity( Activity activity, boolean favoriteState, OnFavoriteUpdated onFavoriteUpdated )
        {
            wActivity = new WeakReference<>( activity );
            this.favoriteState = favoriteState;
            this.onFavoriteUpdated = onFavoriteUpdated;
        }

        @Override
        public void run()
        {
            HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - entered " );
            HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - setting listing favorite to: " + favoriteState );
            favorite = favoriteState;
            if ( wActivity != null && wActivity.get() != null )
            {
                HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - has weak activity " );
                if ( onFavoriteUpdated != null )
                {
                    HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - has listener " );
                    wActivity.get().runOnUiThread
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - running favoriteUpdated " );
                                    HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - favorite before favoriteUpdated: " + getPropertyName() );
                                    HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - favorite before favoriteUpdated: " + favorite );
                                    onFavoriteUpdated.favoriteUpdated( HmListing.this, favoriteState );
                                    HmLog.d( TAG, "UpdateFavoriteSuccessRunnable.run", "ttttt - favorite after favoriteUpdated: " + favorite );
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Static, so it reaches the listing only through its explicit field. It keeps the listing
     * alive until the request completes but holds the activity weakly, so a finished activity can
     * still be collected.
     */
    private static class FavoriteUpdateListener implements HmHttpManager.Listener<HmNull>
    {
        private final WeakReference<Activity> wContext;
        private final HmListing listing;
        private final boolean favoriteState;

        FavoriteUpdateListener( Activity context, HmListing listing, boolean favoriteState )
        {
            wContext = new WeakReference<>( context );
            this.listing = listing;
            this.favoriteState = favoriteState;
        }

        @Override
        public void onSuccess( HmNull result, String tag, int maxAge )
        {
            HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - entered " );
            Activity context;
            HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - setting listing favorite to: " + favoriteState );
            // The flag is set before the activity check, so the listing matches the server even
            // when no callback can be delivered. For example, with favoriteState true the listing
            // becomes a favorite once the add request succeeds.
            listing.favorite = favoriteState;
            if ( wContext.get() != null )
            {
                context = wContext.get();
                HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - has weak context " );
                HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - entered " );
                if ( context != null )
                {
                    HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - has weak activity " );
                    // The listener is read from the listing at this point, not captured when the
                    // request started.
                    if ( listing.onFavoriteUpdated != null )
                    {
                        HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - has listener " );
                        context.runOnUiThread
                        (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - running favoriteUpdated " );
                                        HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - favorite before favoriteUpdated: " + listing.getPropertyName() );
                                        HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - favorite before favoriteUpdated: " + listing.favorite );
                                        listing.onFavoriteUpdated.favoriteUpdated( listing, favoriteState );
                                        HmLog.d( TAG, "FavoriteUpdateListener.onSuccess", "ttttt - favorite after favoriteUpdated: " + listing.favorite );
                                    }
                                }
                        );
                    }
                }
            }
        }

        @Override
        public void onFailure( final HmException exception )
        {
            HmLog.d(TAG, "FavoriteUpdateListener.onFailure", "ttttt - entered " );
            if ( wContext.get() != null )
            {
                Activity context = wContext.get();
                HmLog.d(TAG, "FavoriteUpdateListener.onFailure", "ttttt - has weak context " );
                if ( context != null )
                {
                    HmLog.d(TAG, "FavoriteUpdateListener.onFailure", "ttttt - has weak activity " );
                    if ( listing.onFavoriteUpdated != null )
                    {
                        HmLog.d(TAG, "FavoriteUpdateListener.onFailure", "ttttt - has listener " );
                        context.runOnUiThread
                        (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        HmLog.d(TAG, "UpdateFavoriteFailedRunnable.run", "ttttt - running favoriteUpdated " );
                                        listing.onFavoriteUpdated.favoriteFailed( listing, favoriteState, exception );
                                    }
                                }
                        );
                    }
                }
            }
        }

        /**
         * A not-modified reply neither changes the flag nor notifies the listener.
         */
        @Override
        public void onNotModified(){}

    }

    /**
     * The callers shown invoke both methods on the UI thread. favoriteState is the state the
     * caller asked for.
     */
    public interface OnFavoriteUpdated
    {
        void favoriteUpdated( HmListing listing, boolean favoriteState );
        void favoriteFailed( HmListing listing, boolean favoriteState, HmException exception );
    }

}
