/*
 * Shows photos two per row, one above the other, from items that are HmPhotoSet pairs made by
 * buildPhotoSets from the flat photo list. Each image is loaded by Glide from the local file at
 * the photo's URL behind a spinning placeholder, and a fallback image replaces it if loading
 * fails. At construction the adapter also builds mImageList, the HmImage entries for photos whose
 * file exists, and the full-screen viewer pages through that list. Tapping an image posts a
 * "DeletePhoto" event with the photo and the entity view holder reference, and opens
 * HmImageViewFragment at that photo's index within mImageList. The fragment and the entity view
 * holder are held weakly, and the steps that use them check that they and the activity are still
 * live.
 */
package com.ixvero.android.ui.common.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.likes.HmPhoto;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.image.HmImageViewFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HmPhotoAdapter extends ArrayAdapter<HmPhotoAdapter.HmPhotoSet> {

    /**
     * Used both as the viewer fragment's tag in the container and as the name of its back-stack
     * entry.
     */
    public static final String VIEWER_FRAGMENT_TAG = "PhotoImageViewer";
    private static final String TAG = HmPhotoAdapter.class.getSimpleName();
    /**
     * Flat photo list in display order; a row position and its top or bottom slot map back into it
     * as position * 2 plus 0 or 1.
     */
    private List<HmPhoto> mPhotos;
    /**
     * Holds only photos whose file existed when the adapter was created, so its indexes can differ
     * from those in mPhotos.
     */
    private ArrayList<HmImage> mImageList;
    private WeakReference<HmEntityViewHolder> wViewHolder;
    private WeakReference<HmGenericBaseFragment> wFragment;

    public HmPhotoAdapter(HmGenericBaseFragment fragment, List<HmPhotoSet> photoSetsList, List<HmPhoto> photosList, HmEntityViewHolder vHolder) {
        super(fragment.getActivity(), 0, photoSetsList);
        wViewHolder = new WeakReference<>(vHolder);
        mPhotos = photosList;
        wFragment = new WeakReference<>(fragment);
        // Must run after mPhotos and wFragment are set, since getPhotoFiles reads both and returns
        // early without a live fragment and activity.
        mImageList = getPhotoFiles();
    }

    /**
     * Pairs photos in order: an even index opens a new set as its top photo, and an odd index
     * fills the bottom and adds the set. With five photos the sets are [0,1], [2,3] and [4, none];
     * an empty list gives no sets.
     */
    public static List<HmPhotoSet> buildPhotoSets(List<HmPhoto> photos) {
        ArrayList<HmPhotoSet> photoSetList = new ArrayList<>();
        int ndx = 0;

        HmPhotoSet photoSet = null;
        for (HmPhoto photo : photos) {
            if (ndx % 2 == 0) {
                photoSet = new HmPhotoSet();
                photoSet.topPhoto = photo;
            } else {
                if (photoSet != null) {
                    photoSet.bottomPhoto = photo;
                }
                photoSetList.add(photoSet);
            }

            ndx += 1;
        }
        // An odd count leaves the last set with only a top photo, and that set has not been added
        // yet, so it is added here.
        if (ndx % 2 == 1) {
            photoSetList.add(photoSet);
        }

        return photoSetList;

    }

    //static class is more efficient because instances of the static nested class can be created without first instantiating the outer class
    static class HmPhotoSet {
        /**
         * Either photo may be null; setData skips a null top and hides the bottom image when
         * bottomPhoto is null.
         */
        HmPhoto topPhoto;
        HmPhoto bottomPhoto;

        HmPhotoSet() {}
        public HmPhotoSet(HmPhoto topPhoto, HmPhoto bottomPhoto) {
            this.topPhoto = topPhoto;
            this.bottomPhoto = bottomPhoto;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        HmDuration timer = new HmDuration();

        // If the activity is out of scope, return
        HmGenericBaseFragment fragment = wFragment.get();
        // Without the fragment no row can be built, so null is returned; with a dead activity the
        // incoming view is returned unbound, and that view may also be null.
        if (fragment == null) {
            return null;
        }
        final Activity activity = fragment.getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return view;
        }

        ViewHolder viewHolder;
        //if there's no view being recycled, create a new one
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_over_under_layout, parent, false);

            timer.reset();
            viewHolder = new ViewHolder(view, getItem(position));
            view.setTag(viewHolder);
        } else {
            //otherwise, reuse the recycled view
            viewHolder = (ViewHolder) view.getTag();
        }

        timer.reset();
        // Runs for both new and recycled views, so setData has to overwrite the tags, listeners
        // and images left from the row this view last showed.
        viewHolder.setData(getItem(position), position);
        timer.reset();

        return view;
    }

    /**
     * Linear search by photoId; it returns null when no photo matches, including when photoId is
     * null.
     */
    public HmPhoto getPhotoById (Long photoId) {
        //get the photo from the photo list that matches the specified photoId
        for (HmPhoto photo : mPhotos) {
            if (photo.photoId.equals(photoId)) {
                return photo;
            }
        }

        return null;
    }

    /**
     * Builds an array of HmImage objects from the main array of HmPhoto objects
     */
    private ArrayList<HmImage> getPhotoFiles() {
        ArrayList<HmImage> files = new ArrayList<>();
        if (mPhotos == null || mPhotos.size() == 0) {
            return files;
        }

        // Checks the fragment and activity on every pass, and returns the images gathered so far
        // if either has gone away.
        for (HmPhoto photo : mPhotos) {
            HmGenericBaseFragment fragment = wFragment.get();
            if (fragment == null) {
                return files;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return files;
            }

            HmLog.d(TAG, "getPhotoFiles", "m1234 photoUrl: " + photo.photoUrl);
            File tmp = new File(photo.photoUrl);
            // Photos whose file is missing are left out, so this list can be shorter than mPhotos;
            // toImageIndex allows for that.
            if (tmp.exists()) {
                files.add(new HmImage(tmp, photo.photoId));
            }
        }

        return files;
    }

    /**
     * Used to keep references to the views for each item in the list for quicker "recall"
     */
    private class ViewHolder {
        private HmSmallImageViewWithPlaceholder topImage;
        private HmSmallImageViewWithPlaceholder bottomImage;

        public ViewHolder(View currentViewObj, HmPhotoSet photoSet) {
            topImage = (HmSmallImageViewWithPlaceholder) currentViewObj.findViewById(R.id.hm_item_photo_top_image);
            bottomImage = (HmSmallImageViewWithPlaceholder) currentViewObj.findViewById(R.id.hm_item_photo_bottom_image);
        }

        public void setData(final HmPhotoSet photoSet, final int position) {
            File imageCache;
            // A null set leaves the recycled row's views as they were.
            if (photoSet == null) {
                return;
            }
            HmGenericBaseFragment fragment = wFragment.get();
            if (fragment != null && photoSet.topPhoto != null) {
                if (wFragment.get() != null) {
                    wFragment.get().registerForContextMenu(topImage);
                }
                // The photo goes on the image view and the entity view holder reference goes on
                // the placeholder, so handlers that get only a view can find either.
                topImage.getImageView().setTag(photoSet.topPhoto);
                topImage.getPlaceholderImage().setTag(wViewHolder);
                topImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

                //add a progress spinner
                AnimationDrawable progressSpinner = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
                progressSpinner.start();
                topImage.setPlaceholderImage(progressSpinner);

                // Glide.with(fragment) is only reached while the activity is alive; otherwise the
                // spinner stays in place.
                if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
                    return;
                }
                imageCache = new File(photoSet.topPhoto.photoUrl);
                UiHelper.getImageOrientation(imageCache);
                Glide.with(fragment)
                        .load(imageCache)
                        .crossFade()
                        .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(topImage) {
                            @Override
                            public void onResourceReady(GlideDrawable bitmap, GlideAnimation anim) {
                                topImage.setImage(bitmap.getCurrent());
                                topImage.stopAnimation();
                            }
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // On failure the fallback image replaces the spinner.
                                topImage.setFailImageResource(R.drawable.hm_coming_soon);
                                topImage.stopAnimation();
                            }
                        });

                final HmPhoto topPhoto = photoSet.topPhoto;
                topImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HmLog.d(TAG, "ViewHolder.setData topImage.onClick", "z1234 Entered");
                        // The event is posted before the viewer opens; the bottom image does the
                        // same two steps in the reverse order.
                        EventBus.getDefault().post(new GenericEvent("DeletePhoto", topPhoto, wViewHolder));

                        showImageViewerFragment(position, true);
                    }
                });
            }

            if (photoSet.bottomPhoto != null) {
                // Made visible again, because a recycled row may have hidden it for a set with no
                // bottom photo.
                bottomImage.setVisibility(View.VISIBLE);
                if (wFragment.get() != null && wFragment.get().isAdded()) {
                    wFragment.get().registerForContextMenu(bottomImage);
                }
                bottomImage.getImageView().setTag(photoSet.bottomPhoto);
                bottomImage.getPlaceholderImage().setTag(wViewHolder);

                bottomImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

                //add a progress spinner
                AnimationDrawable progressSpinner = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
                progressSpinner.start();
                bottomImage.setPlaceholderImage(progressSpinner);

                Activity activity = null;
                if (fragment != null) {
                    activity = fragment.getActivity();
                }
                // The bottom image's load and click listener are only set here, while the activity
                // is live.
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    imageCache = new File(photoSet.bottomPhoto.photoUrl);
                    UiHelper.getImageOrientation(imageCache);
                    Glide.with(fragment)
                            .load(imageCache)
                            .crossFade()
                            .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(bottomImage) {
                                @Override
                                public void onResourceReady(GlideDrawable bitmap, GlideAnimation anim) {
                                    bottomImage.setImage(bitmap.getCurrent());
                                    bottomImage.stopAnimation();
                                }
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    bottomImage.stopAnimation();
                                    bottomImage.setFailImageResource(R.drawable.hm_coming_soon);
                                }
                            });

                    final HmPhoto bottomPhoto = photoSet.bottomPhoto;
                    bottomImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HmLog.d(TAG, "ViewHolder.setData topImage.onClick", "z1234 Entered");
                            showImageViewerFragment(position, false);
                            EventBus.getDefault().post(new GenericEvent("DeletePhoto", bottomPhoto, wViewHolder));
                        }
                    });
                }
            } else {
                // INVISIBLE rather than GONE keeps the slot's space in the layout, and clearing
                // the listener stops a recycled view from opening an earlier photo.
                bottomImage.setVisibility(View.INVISIBLE);
                bottomImage.setOnClickListener(null);
            }
        }

        /**
         * Converts an index into mPhotos into an index into mImageList by counting the earlier
         * photos whose file exists now. If only photo 1's file is missing, photo index 5 gives 4;
         * indexes past the end of mPhotos count only the photos that are there.
         */
        private int toImageIndex(int photoIndex) {
            int ndx = 0;
            for (int i = 0; mPhotos != null && i < photoIndex && i < mPhotos.size(); i++) {
                if (new File(mPhotos.get(i).photoUrl).exists()) {
                    ndx++;
                }
            }
            return ndx;
        }

        /**
         * Opens the full-screen viewer at the tapped photo. For row 2's bottom image the photo
         * index is 2 * 2 + 1 = 5, and toImageIndex then maps that into mImageList.
         */
        private void showImageViewerFragment(int position, boolean top) {
            HmGenericBaseFragment fragment = wFragment.get();
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            FragmentManager fManager = activity.getFragmentManager();
            FragmentTransaction transaction = fManager.beginTransaction();

            //attach the photo viewer fragment to the base activity
            int itemNo = position;
            itemNo *= 2;
            itemNo += top ? 0 : 1;
            itemNo = toImageIndex(itemNo);

            HmImageViewFragment frag = HmImageViewFragment.newInstance(mImageList, itemNo, true);
            // Replaces whatever is in base_container and adds the change to the back stack, so
            // Back returns to this list.
            transaction.replace(R.id.base_container, frag, VIEWER_FRAGMENT_TAG);
            transaction.addToBackStack(VIEWER_FRAGMENT_TAG);
            transaction.commit();
        }
    }
}
