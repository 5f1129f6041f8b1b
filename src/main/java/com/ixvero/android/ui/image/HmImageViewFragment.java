/*
 * Shows images full-screen in a pager, one per page, with a page counter, left and right arrows, a
 * close button and an optional remove button. A static factory packs the image list or a single
 * image, the start page, the remove flag and tracking objects into the arguments. onCreate unpacks
 * these into mImages, mPage and mShowDelete, and onCreateView builds the pager through
 * initializeViewPager and then setImageControls. mPage follows the selected page, so a rebuild
 * after a configuration change or a removal reopens at the same spot. Closing and removing are
 * announced as GenericEvent posts on the default EventBus, and the fragment stays registered with
 * it between onStart and onStop.
 */
package com.ixvero.android.ui.image;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmTrack;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class HmImageViewFragment extends HmGenericBaseFragment implements View.OnClickListener {

    /**
     * Argument keys read back in onCreate; a list under KEY_IMAGES takes precedence over a single
     * image under KEY_IMAGE.
     */
    public static final String KEY_IMAGES = "ImageList";
    public static final String KEY_IMAGE = "Image";
    public static final String KEY_SHOW_DELETE = "ShowDelete";
    public static final String KEY_PAGE = "Page";
    public static final String KEY_DELETE_IMAGE = "DeleteImage";
    private static final String KEY_TRACK_VIEWED = "KEY_TRACK_VIEWED";
    private static final String KEY_TRACK_CLOSED = "KEY_TRACK_CLOSED";
    private static String TAG = HmImageViewFragment.class.getSimpleName();
    public static final int REMOVE_DIALOG_REQUEST_CODE = 789;
    private HmViewPager viewPager;
    /**
     * Index of the page to open when the pager is built or rebuilt; it is updated on each page
     * selection and after a removal.
     */
    private int mPage;
    /**
     * Backs the pager; the adapter is handed this same list object, so its count follows removals
     * made here.
     */
    private ArrayList<HmImage> mImages;
    private ImageView mLeftImage;
    private ImageView mRightImage;
    private HmTextView mCounterText;
    private boolean mShowDelete;
    /**
     * Read from the arguments in onCreate; it stays null when the factory used passed no tracking
     * object.
     */
    private HmTrack mTrackClosed;

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(ArrayList<HmImage> images, int startPageIndex) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_IMAGES, images);
        args.putInt(KEY_PAGE, startPageIndex);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(HmImage image, boolean showRemoveButton) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_IMAGE, image);
        // No page is stored here, so onCreate opens this single image at page 0.
        args.putBoolean(KEY_SHOW_DELETE, showRemoveButton);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(ArrayList<HmImage> images, int startPageIndex, HmTrack trackViewed, HmTrack trackClosed) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_IMAGES, images);
        args.putInt(KEY_PAGE, startPageIndex);
        args.putSerializable(KEY_TRACK_VIEWED, trackViewed);
        args.putSerializable(KEY_TRACK_CLOSED, trackClosed);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(ArrayList<HmImage> images, int startPageIndex, boolean showRemoveButton) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_IMAGES, images);
        args.putInt(KEY_PAGE, startPageIndex);
        args.putBoolean(KEY_SHOW_DELETE, showRemoveButton);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(HmImage image, int startPageIndex, boolean showRemoveButton) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        // The page is stored, but onCreate reads KEY_PAGE only when a list is present, so with a
        // single image the viewer still opens at page 0.
        args.putInt(KEY_PAGE, startPageIndex);
        args.putSerializable(KEY_IMAGE, image);
        args.putBoolean(KEY_SHOW_DELETE, showRemoveButton);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment with the specified arguments.
     */
    public static HmImageViewFragment newInstance(ArrayList<HmImage> images, int startPageIndex, HmTrack trackViewed, HmTrack trackClosed, boolean showRemoveButton) {
        HmImageViewFragment fragment = new HmImageViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_IMAGES, images);
        args.putInt(KEY_PAGE, startPageIndex);
        args.putSerializable(KEY_TRACK_VIEWED, trackViewed);
        args.putSerializable(KEY_TRACK_CLOSED, trackClosed);
        args.putBoolean(KEY_SHOW_DELETE, showRemoveButton);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes a new instance of HmImageViewFragment.
     */
    public HmImageViewFragment() {
        // Registers the simple class name as this fragment's tag with the base class.
        super.setFragmentTag(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            HmTrack trackViewed = (HmTrack) getArguments().getSerializable(KEY_TRACK_VIEWED);
            mTrackClosed = (HmTrack) getArguments().getSerializable(KEY_TRACK_CLOSED);
        }
        // Defaults to the first page; only a list argument can override it.
        mPage = 0;
        mShowDelete = getArguments().getBoolean(KEY_SHOW_DELETE, false);

        // A list under KEY_IMAGES wins; otherwise a one-element list is built from KEY_IMAGE, so
        // mImages is non-null from here on and later code can index it.
        mImages = (ArrayList<HmImage>) getArguments().getSerializable(KEY_IMAGES);
        if (mImages != null){
            mImages = (ArrayList<HmImage>) getArguments().getSerializable(KEY_IMAGES);
            // The start page is taken as given, with no clamping to the list size here.
            mPage = getArguments().getInt(KEY_PAGE, 0);
        } else {
            mImages = new ArrayList<>();
            mImages.add((HmImage)getArguments().getSerializable(KEY_IMAGE));
        }
    }

    /**
     * Inflates the image viewer view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        HmLog.d(TAG, "a1111 - onCreateView", "entering");

        // Each inflation gets its own generated id, so the copy that onConfigurationChanged
        // inflates inside the first root does not reuse the first root's id.
        view.setId(UiHelper.generateViewId());
        view.setBackground(null);

        ImageView trash = (ImageView)view.findViewById(R.id.hm_image_viewer_trash_imageView);
        // The click listener is attached only when the button shows, so the remove branch of
        // onClick runs only with mShowDelete set.
        trash.setVisibility(mShowDelete ? View.VISIBLE : View.GONE);
        if (mShowDelete) {
            trash.setOnClickListener(this);
        }
        ImageView close = (ImageView)view.findViewById(R.id.hm_image_viewer_close_imageView);
        close.setOnClickListener(this);
        viewPager = (HmViewPager)view.findViewById(R.id.view_pager);
        mLeftImage = (ImageView)view.findViewById(R.id.hm_image_viewer_move_left);
        mRightImage = (ImageView)view.findViewById(R.id.hm_image_viewer_move_right);
        mCounterText = (HmTextView)view.findViewById(R.id.hm_image_viewer_counter);

        // The adapter and current item must be set before setImageControls reads getCurrentItem
        // for the counter and arrow alpha. The page listener is added afterwards, so this first
        // setCurrentItem does not reach onPageSelected.
        initializeViewPager();
        setImageControls();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Keeps mPage in step with swipes and arrow taps, so a rebuild reopens on this
                // page.
                mPage = position;
                setImageControls();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the whole layout inside the existing root for the new configuration. The new
        // pager starts at mPage, which follows the selected page.
        ViewGroup viewGroup = (ViewGroup)getView();
        if (viewGroup != null) {
            // Clears the children without an immediate layout pass; the addView below requests
            // one.
            viewGroup.removeAllViewsInLayout();
            // Reusing onCreateView also repoints every view field at the new copies and adds a
            // fresh page listener.
            View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
            viewGroup.addView(view);
        }
    }

    private void initializeViewPager() {
        // A new adapter is made on each call; after a removal, this is how the pager picks up the
        // shorter list.
        HmImageViewPagerAdapter imagePagerAdapter = new HmImageViewPagerAdapter(getBaseActivity(), mImages);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setCurrentItem(mPage);
        // With zero or one image, swiping and both arrows are turned off.
        if(mImages.size() <2){
            viewPager.setSwipingDisabled(true);
            mLeftImage.setVisibility(View.GONE);
            mRightImage.setVisibility(View.GONE);
        } else {

            // Each arrow moves one page, clamped to 0 and size - 1; for 4 images, tapping right on
            // index 3 stays at 3. onPageSelected then updates mPage and the controls.
            mLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(Math.max(viewPager.getCurrentItem() - 1, 0));
                }
            });
            mRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(Math.min(viewPager.getCurrentItem() + 1, mImages.size() - 1));
                }
            });
        }
    }

    private void setImageControls() {
        // The counter is 1-based: index 2 of 5 images shows "3/5". An arrow is dimmed to half
        // alpha at its own end; with one image both ends match, but the arrows are hidden then.
        mCounterText.setText(Integer.toString(viewPager.getCurrentItem() + 1) + "/" + mImages.size());
        mLeftImage.setAlpha(viewPager.getCurrentItem() == 0 ? (float).5 : (float)1);
        mRightImage.setAlpha(viewPager.getCurrentItem() == mImages.size() - 1 ? (float).5 : (float)1);
    }

    /**
     * Reacts to clicks on the remove and close buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Removal asks for confirmation first. The positive button is labelled cancel and does
            // nothing, while the negative button, labelled remove, performs the removal.
            case R.id.hm_image_viewer_trash_imageView :
                // The dialog needs an activity to show on; without one the tap is ignored.
                if(getBaseActivity() != null) {
                    HmAlertDialog.newInstance(
                            getString(R.string.hm_are_you_sure),
                            getString(R.string.hm_document_image_removed)
                    ).setPositiveText(
                            getString(R.string.hm_cancel)
                    ).setPositiveClick(new HmAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {

                        }
                    }).setNegativeText(
                            getString(R.string.hm_remove)
                    ).setNegativeClick(new HmAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {
                            if (viewPager != null) {
                                int pos = viewPager.getCurrentItem();
                                // The event carries the index and image as they were before the
                                // list shrinks.
                                HmImage image = mImages.get(pos);
                                HmLog.d(TAG, "onClick", "c9999 - sending event");
                                EventBus.getDefault().post(new GenericEvent("ViewerRemoveImage", pos, image));
                                mImages.remove(pos);
                                // Removing the only image left closes the viewer through the same
                                // event the close button posts.
                                if(mImages.size() == 0){
                                    EventBus.getDefault().post(new GenericEvent("TerminateImageViewer"));
                                } else {
                                    // mPage stays at the removed position, or moves back one when
                                    // the removed page was the last one. With 3 images, removing
                                    // index 2 sets mPage to 1. Removing index 0 or 1 keeps it.
                                    mPage = pos;
                                    if(pos > mImages.size()-1){
                                        mPage = mImages.size() - 1;
                                    }
                                    // Rebuilds the adapter and controls on the shortened list,
                                    // starting at the adjusted mPage.
                                    initializeViewPager();
                                    setImageControls();
                                }
                            }
                        }
                    }).show(getBaseActivity());
                }
                break;
            case R.id.hm_image_viewer_close_imageView :
                // The fragment does not dismiss itself here; it posts the event for a subscriber
                // to act on.
                EventBus.getDefault().post(new GenericEvent("TerminateImageViewer"));
                break;
            default:
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started; onStop undoes it.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
