/*
 * Represents one map pin or cluster from a JSON map response and turns it into a Google Maps
 * marker image. Jackson fills count, bounding box, pin and listing id; the app adds the drawn
 * Marker, the listing, and the selected and favorite flags. getMarkerBitmap asks isCluster which
 * kind to draw and derives a color with getColorForListing. It then either loads a single-pin
 * drawable or renders the count as text onto a cluster drawable through renderBitmap. clone copies
 * the data but not the drawn Marker.
 */
package com.ixvero.android.managers.listing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLng;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class HmMapMarker implements Serializable {
    static final long serialVersionUID = 429234372564613232L;

    private Integer count;
    private HmBoundingBox bounding_box;
    private HmLatLng pin;
    private Long listing_id;

    /**
     * Set after the pin is placed on the map; clone does not copy it, so a copy starts with no map
     * marker.
     */
    private Marker marker; // GoogleMap Marker
    private HmListing listing;

    private boolean selected;
    private boolean favorite;

    /**
     * Stored, read and cloned, but getMarkerBitmap derives the color from the selected and
     * favorite flags instead of reading this field.
     */
    private MarkerColorEnum color;

    public enum MarkerColorEnum {
        normal, // Not a favorite and not selected
        favorite, // Marked as a favorite
        selected // Selected single marker
    }

    public HmMapMarker() {
        // Empty Constructor
    }

    @JsonProperty("count")
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    @JsonProperty("bounding_box")
    public HmBoundingBox getBounding_box() {
        return bounding_box;
    }

    public void setBounding_box(HmBoundingBox bounding_box) {
        this.bounding_box = bounding_box;
    }

    @JsonProperty("pin")
    public HmLatLng getPin() {
        return this.pin;
    }

    public void setPin(HmLatLng pin) {
        this.pin = pin;
    }

    @JsonProperty("listing_id")
    public Long getListing_id() {
        return listing_id;
    }

    public void setListing_id(Long listing_id) {
        this.listing_id = listing_id;
    }

    public HmListing getListing() {
        return listing;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setListings(HmListing listings) {
        this.listing = listings;
    }

    public Marker getMarker() {
        return this.marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public MarkerColorEnum getColor() {
        return this.color;
    }

    public void setColor(MarkerColorEnum color) {
        this.color = color;
    }

    /**
     * A count of exactly 1 is a single listing; any other count, including 0, is drawn as a
     * cluster.
     */
    public boolean isCluster() {
        return this.count != 1;
    }

    public BitmapDescriptor getMarkerBitmap(Context context) {
        // For a cluster with count 12, the text "12" is drawn on the cluster drawable in the
        // flag-derived color; a single marker gets a plain drawable with no text.
        return isCluster() ? HmMapMarker.getMarkerBitmap(context, Long.toString((long)this.count), this.getColorForListing()) : this.loadSingleMarkerBitmap(context);
    }

    /**
     * Any exception while rendering or wrapping the bitmap is printed and null is returned, so
     * callers must handle a null descriptor.
     */
    public static BitmapDescriptor getMarkerBitmap(Context context, String text, MarkerColorEnum color) {
        BitmapDescriptor b = null;
        try {
            b = BitmapDescriptorFactory.fromBitmap(HmMapMarker.renderBitmap(context, text, color));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Selection outranks favorite: a marker that is both selected and a favorite gets the selected
     * color.
     */
    public MarkerColorEnum getColorForListing() {
        if(this.isSelected()) {
            return MarkerColorEnum.selected;
        }
        else if(this.favorite) {
            return MarkerColorEnum.favorite;
        }
        else {
            return MarkerColorEnum.normal;
        }
    }

    public BitmapDescriptor loadSingleMarkerBitmap(Context context) {
        return loadSingleMarkerBitmap(context, this.getColorForListing());
    }

    /**
     * Maps each color to its single-pin drawable (normal green, favorite red, selected teal). As
     * with the cluster version, a failure prints the stack trace and returns null.
     */
    public static BitmapDescriptor loadSingleMarkerBitmap(Context context, MarkerColorEnum color) {
        int resource = 0;
        switch(color) {
            case normal:
                resource = R.drawable.hm_single_marker_green;
                break;
            case favorite:
                resource = R.drawable.hm_single_marker_red;
                break;
            case selected:
                resource = R.drawable.hm_single_marker_teal;
                break;
            default:
                resource = R.drawable.hm_single_marker_green;
        }

        BitmapDescriptor b = null;
        try {
            b = BitmapDescriptorFactory.fromResource(resource);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Same as the static version but always uses the application context from HmApplication, so
     * the caller needs no context of its own.
     */
    private Bitmap renderBitmap(String text, MarkerColorEnum color) {
        return HmMapMarker.renderBitmap(HmApplication.getInstance().getApplicationContext(), text, color);
    }

    public static Bitmap renderBitmap(Context context, String text, MarkerColorEnum color) {
        int resource = 0;
        switch(color) {
            case normal:
                resource = R.drawable.hm_cluster_marker_green;
                break;
            case favorite:
                resource = R.drawable.hm_cluster_marker_red;
                break;
            case selected:
                resource = R.drawable.hm_cluster_marker_teal;
                break;
            default:
                resource = R.drawable.hm_cluster_marker_green;
        }

        Bitmap templateImage = BitmapFactory.decodeResource(context.getResources(), resource);

        float userScale = 1f;
        float dpi = context.getResources().getDisplayMetrics().density;
        int textSize = 11;

        // create a bitmap with the dimensions identical to templateImage
        Bitmap.Config bitmapConfig = templateImage.getConfig();
        // Fall back to ARGB_8888 when the config is unknown
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // A mutable copy of the bitmap
        Bitmap newBitmap = templateImage.copy(bitmapConfig, true);

        // Canvas requires a mutable bitmap, which is why the decoded template was copied with the
        // mutable flag set before drawing.
        Canvas canvas = new Canvas(newBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text size is 11 scaled by screen density, so a density 2.0 screen gives 22 pixels;
        // userScale of 1 leaves it unchanged.
        paint.setTextSize(textSize * userScale * dpi);

        // A rectangle is necessary to obtain the width and height of the text
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds); // Bounds are the actual size of the text

        // Centers the text. drawText takes the baseline as y, so half the text height is added to
        // move the text down. For a 60x60 bitmap and 20x14 text bounds, integer division gives x =
        // 20 and y = 37.
        int x = (newBitmap.getWidth() - bounds.width()) / 2;
        int y = (newBitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);

        return newBitmap;
    }

    /**
     * Discards any JSON key without a matching property.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

    /**
     * bounding_box is cloned unconditionally, while pin and listing are cloned only when present
     * and otherwise stay null.
     */
    public HmMapMarker clone() {
        HmMapMarker marker = new HmMapMarker();
        marker.bounding_box = this.bounding_box.clone();
        marker.listing_id = this.listing_id;
        if(null != this.pin) {
            marker.pin = this.pin.clone();
        }
        marker.count = this.count;
        marker.favorite = this.favorite;
        marker.color = this.color;
        if(null != this.listing) {
            marker.listing = this.listing.clone();
        }
        marker.selected = this.selected;
        return marker;
    }
}
