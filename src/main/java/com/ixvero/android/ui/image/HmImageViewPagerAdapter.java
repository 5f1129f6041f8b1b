/*
 * Supplies the pages of the image pager: each page is a FrameLayout holding a zoomable image view
 * with an animated loading spinner drawn over it. Glide loads the picture from a resource id, a
 * URL or a file, tried in that order, into a target that stops the spinner and reveals the image
 * once the drawable is ready. The context has to be an Activity, because init and every Glide
 * request cast it to one. Each page is identified by its own root view, which destroyItem removes
 * from the container.
 */
package com.ixvero.android.ui.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.ImageZoomView;

import java.io.File;
import java.util.ArrayList;

public class HmImageViewPagerAdapter extends PagerAdapter {

    /**
     * The list passed in by the fragment; getCount reads its current size, or 0 when it is null.
     */
    private ArrayList<HmImage> imageArrayList = null;
    private Context context = null;

    public HmImageViewPagerAdapter(Context context, ArrayList<HmImage> imageArrayList) {
        this.context = context;
        this.imageArrayList = imageArrayList;
        init();
    }

    /**
     * Casts the context to Activity, so a non-Activity context fails here, at construction.
     */
    void init() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    public int getCount() {
        return imageArrayList == null ? 0 : imageArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the FrameLayout returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        ImageZoomView image = new ImageZoomView(context);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setFillWidthEnabled(true);
        // The image can be zoomed out to a tenth of its size and in to five times.
        image.setMinScaleFactor((float)0.1);
        image.setMaxScaleFactor((float)5);
        image.setViewBoundsEnforced(true);

        String url = imageArrayList.get(position).getUrl();
        File file = imageArrayList.get(position).getFile();

        FrameLayout frameLayout = new FrameLayout(context);
        // The image stays hidden behind the spinner until Glide delivers a drawable.
        image.setVisibility(View.INVISIBLE);

        final ImageView preLoader = new ImageView(context);
        image.setImageFile(url);
        image.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_dark_blue));
        // A resource id of 0 means there is none, and loading falls through to the URL and then
        // the file.
        int resId = imageArrayList.get(position).getResourceId();

        frameLayout.addView(image);
        preLoader.setVisibility(View.VISIBLE);
        preLoader.setBackgroundResource(R.drawable.hm_radial_gray);
        // Added after the image, so the spinner draws on top of it.
        frameLayout.addView(preLoader);
        final AnimationDrawable frameAnimation = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());

        preLoader.setImageDrawable(frameAnimation);
        frameAnimation.start();
        preLoader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ViewTarget<ImageView, GlideDrawable> target = new ViewTarget<ImageView, GlideDrawable>(image) {

            @Override
            public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                // Once the load is done, the spinner is stopped and hidden and the loaded drawable
                // is shown.
                frameAnimation.stop();
                preLoader.setVisibility(View.INVISIBLE);
                image.setImageDrawable(drawable.getCurrent());
                image.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
            }
        };

        // If all three sources are absent, no load starts and the spinner keeps running.
        if (resId != 0) {
            Glide.with((Activity) context).load(resId).crossFade().into(target);
        } else if (url != null) {
            Glide.with((Activity) context).load(url).crossFade().into(target);
        } else if (file != null) {
            Glide.with((Activity) context).load(file).crossFade().into(target);
        }
        // Inserted as the first child of the pager's view group.
        viewGroup.addView(frameLayout, 0);
        return frameLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the FrameLayout that instantiateItem added for this position.
        container.removeView((View) object);
    }

}
