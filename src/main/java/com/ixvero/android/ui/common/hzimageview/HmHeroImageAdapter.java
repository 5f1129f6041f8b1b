/*
 * Supplies a ViewPager with one page per HmImage in a list it holds, loading each page's picture
 * with Glide. instantiateItem builds a placeholder view that shows an animated preloader, passes
 * it to initialize, and adds it to the container. initialize picks the image source and binds
 * Glide callbacks that either swap in the picture or show a fallback image on failure. destroyItem
 * removes the same view that instantiateItem returned, and isViewFromObject depends on that view
 * being the page key. addAll, addAllUrls and clear edit the held list, which is what getCount
 * reports.
 */
package com.ixvero.android.ui.common.hzimageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HmHeroImageAdapter extends PagerAdapter {
    private static String TAG = HmHeroImageAdapter.class.getSimpleName();
    protected Activity mActivity = null;
    /**
     * Held by reference, not copied: the constructor stores the caller's list, so changes made
     * here and by the caller affect the same list.
     */
    protected ArrayList<HmImage> imageArrayList = null;
    protected int backgroundColor;
    protected OnPagerClickListener onPagerClickListener;

    public void setOnPagerClickListener(OnPagerClickListener onPagerClickListener) {
        this.onPagerClickListener = onPagerClickListener;
    }

    public HmHeroImageAdapter(Context mContext, ArrayList<HmImage> list, int backgroundColor) {
        // The context must be an Activity or this cast throws ClassCastException; Glide.with and
        // the page views are built from it.
        this.mActivity = (Activity) mContext;
        this.imageArrayList = list;
        this.backgroundColor = backgroundColor;
    }

    public HmHeroImageAdapter(Context mContext, ArrayList<HmImage> list) {
        // Uses black as the default page background.
        this(mContext, list, Color.BLACK);
    }

    public void addAll(ArrayList<HmImage> list) {
        // A null argument is treated as an empty list, so nothing is added; the held list itself
        // must be non-null or addAll throws.
        if (list == null)
            list = new ArrayList<>();
        imageArrayList.addAll(list);
    }

    public void addAllUrls(List<String> list) {
        // Each URL becomes an HmImage appended after the existing entries; a null or empty list
        // instead replaces the held list with a new empty one, dropping all current images and the
        // link to the caller's list.
        if (list != null && list.size() != 0)
            for (String url : list) {
                imageArrayList.add(new HmImage(url));
            }
        else
            imageArrayList = new ArrayList<>();
    }

    public void clear() {
        imageArrayList.clear();
    }

    public int getCount() {
        // A null list counts as zero pages.
        return imageArrayList == null ? 0 : imageArrayList.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        HmLog.d(TAG, "instantiateItem", "eeeee - Entering - position: " + position);
        HmSmallImageViewWithPlaceholder image = null;
        // Without an activity no view is created, and null is returned as the page key.
        if(mActivity == null)
            return image;

        image = new HmSmallImageViewWithPlaceholder(mActivity);
        // Clears any bitmap so the preloader placeholder shows until Glide delivers a result.
        image.getImageView().setImageBitmap(null);
        // get the pre-loader
        final AnimationDrawable animationPreloader = UiHelper.getPreloaderDrawable(mActivity);
        image.setPlaceholderImage(animationPreloader);
        image.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

        initialize(position, image);

        // Adds the page at child index 0; destroyItem later removes this same view.
        container.addView(image, 0);
        return image;
    }

    /**
     * Reads the entry at position, which throws IndexOutOfBoundsException past the end of the
     * list, and starts an asynchronous Glide load into the given view.
     */
    public void initialize(int position, HmSmallImageViewWithPlaceholder image){
        String url = imageArrayList.get(position).getUrl();
        File file = imageArrayList.get(position).getFile();
        image.setBackgroundColor(backgroundColor);

        // Zero means no resource id, so the URL or file is tried instead.
        int resourceId = imageArrayList.get(position).getResourceId();

        if(mActivity != null){
            // A custom ViewTarget lets the wrapper view receive the result and control its own
            // preloader animation, since it is not a plain ImageView.
            ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable> mViewTarget = new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(image) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // getCurrent yields the drawable's current frame or state; it is set before
                    // the preloader animation is stopped.
                    image.setImage(resource.getCurrent());
                    image.stopAnimation();
                }
                @Override
                public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                    image.stopAnimation();
                    // On failure the background changes from backgroundColor to white, and a
                    // fallback drawable replaces the preloader.
                    image.setBackgroundColor(UiHelper.getColor(R.color.hm_background_white));
                    image.setFailImageResource(R.drawable.hm_coming_soon);
                }
            };

            // Source priority is resource id, then URL, then file; for example, an entry with both
            // a URL and a non-zero resource id loads the resource. If none is present no load
            // starts and the preloader keeps running.
            if(resourceId != 0){
                Glide.with(mActivity).load(resourceId).centerCrop().crossFade().into(mViewTarget);
            } else if (url != null) {
                Glide.with(mActivity).load(url).centerCrop().crossFade().into(mViewTarget);
            } else if (file != null) {
                Glide.with(mActivity).load(file).centerCrop().crossFade().into(mViewTarget);
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a listener set after the page was built still
                    // receives clicks.
                    if(onPagerClickListener != null)
                        onPagerClickListener.onClick();
                }
            });
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        HmLog.d(TAG, "destroyItem", "eeeee - Entering - position: " + position);
        container.removeView((View)object);
    }

    /**
     * Notified when any page is tapped; no position is passed.
     */
    public interface OnPagerClickListener{
        void onClick();
    }
}
