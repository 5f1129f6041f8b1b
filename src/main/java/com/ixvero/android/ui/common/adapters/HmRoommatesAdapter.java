/*
 * Builds one row per roommate request, showing the other user's photo cropped to a circle or the
 * request's initials, plus an icon for the request status. The photo is loaded by Glide from the
 * user's device-specific URL behind a spinning placeholder, and a fixed image replaces it if
 * loading fails. Each row's image carries its request as a tag, and a tap passes that request to
 * the listener set through setSelectRoommateTappedListener, if one is set by then.
 */
package com.ixvero.android.ui.common.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.renter_status.HmRoommateRequest;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Controls a list of roommate requests
 */

public class HmRoommatesAdapter extends ArrayAdapter<HmRoommateRequest> {

    /**
     * Used both to get the layout inflater and as the Glide context for photo loads.
     */
    private Context context;

    //listens for touch events on roommate images
    private SelectRoommateTappedListener selectRoommateTappedListener;
    /**
     * Receives the request whose image was tapped, read back from the view's tag.
     */
    public interface SelectRoommateTappedListener {
        void onSelectRoommateTapped(HmRoommateRequest roommate);
    }

    public void setSelectRoommateTappedListener(SelectRoommateTappedListener roommateTappedListener) {
        this.selectRoommateTappedListener = roommateTappedListener;
    }

    /**
     * textViewResourceId only reaches ArrayAdapter; getView always inflates item_listview_invite.
     */
    public HmRoommatesAdapter(Context context, int textViewResourceId, List<HmRoommateRequest> items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HmRoommateRequest item = getItem(position);
        // A fresh row is inflated on every call and convertView is not reused, so no state from an
        // earlier row needs clearing.
        View v = vi.inflate(R.layout.item_listview_invite, parent, false);

        TextView tv = (TextView) v.findViewById(R.id.invite_item_name);

        final HmSmallImageViewWithPlaceholder roommateImageView = (HmSmallImageViewWithPlaceholder)v.findViewById(R.id.item_roommate_image_view);
        // A null item returns the bare inflated row with no image, text, status icon or listener.
        if (item != null) {
            if (item.getUser() != null && item.getUser().getPhoto_urls() != null) {
                final String uriPath = item.getUser().getPhoto_urls().getDeviceSpecificUrl();

                // A null or empty URL leaves the image view with no spinner and no load.
                if (!Helper.isNullorEmpty(uriPath)) {
                    Uri uri = Uri.parse(uriPath);

                    //add a progress spinner
                    AnimationDrawable progressSpinner = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
                    progressSpinner.start();
                    roommateImageView.setPlaceholderImage(progressSpinner);

                    // The image is cropped to a circle using Glide's bitmap pool, and on success
                    // the loaded image replaces the spinner before its animation stops.
                    Glide.with(context)
                            .load(uri)
                            .crossFade()
                            .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                            .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(roommateImageView) {
                                @Override
                                public void onResourceReady(GlideDrawable bitmap, GlideAnimation anim) {
                                    roommateImageView.setImage(bitmap.getCurrent());
                                    roommateImageView.stopAnimation();
                                }
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    roommateImageView.setFailImageResource(R.drawable.hm_coming_soon);
                                    roommateImageView.stopAnimation();
                                }
                            });
                }
            } else {
                // With no user or no photo URLs, only outgoing requests show initials, written
                // into the name view after the image background is removed; incoming ones keep
                // both as inflated.
                if (!item.isIncoming()) {
                    roommateImageView.setBackground(null);
                    tv.setText(item.getInitials());
                }
            }

            ImageView indicator = (ImageView) v.findViewById(R.id.hm_renter_roommate_item_status_indicator);
            // Switching on a String needs a non-null status, because a null one throws
            // NullPointerException.
            switch (item.getStatus()) {
                case "accepted":
                    indicator.setImageResource(R.drawable.hm_renter_small_approved);
                    break;
                case "rejected":
                    if (item.isIncoming())
                        indicator.setImageResource(R.drawable.hm_renter_small_rejected);
                    else
                        indicator.setImageResource(R.drawable.hm_renter_small_delete);
                    break;
                case "pending":
                    if (item.isIncoming())
                        indicator.setImageResource(R.drawable.hm_renter_small_requested);
                    else
                        indicator.setImageResource(R.drawable.hm_renter_small_pending);
                    break;
                // Unknown statuses get the requested icon when incoming, and otherwise leave the
                // indicator as the layout defines it.
                default:
                    if (item.isIncoming()) {
                        indicator.setImageResource(R.drawable.hm_renter_small_requested);
                    }
                    break;
            }

            //attach object of interest to the clicked view to facilitate OnClick event handling by parent class
            roommateImageView.setTag(item);

            // The listener is checked at tap time, so a listener set after the rows are built
            // still receives taps.
            roommateImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //parent communication
                    if(selectRoommateTappedListener != null ) {
                        HmRoommateRequest roommateRequest = (HmRoommateRequest)v.getTag();
                        //notify the parent class that a photo was tapped
                        selectRoommateTappedListener.onSelectRoommateTapped(roommateRequest);
                    }
                }
            });
        }

        return v;
    }


}
