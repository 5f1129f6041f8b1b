/*
 * Shows one or more images full screen in an HmViewPager, with a "current/total" counter and left
 * and right arrows. Callers start it with a list and a starting page, or with a single image and
 * an optional delete control. When the activity closes, finish always returns RESULT_OK with the
 * page and image that were current; after a confirmed removal, KEY_DELETE_IMAGE is also set. The
 * static getIntent overloads build the extras that onCreate reads.
 */
package com.ixvero.android.ui.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmTrack;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.util.ArrayList;

public class HmImageViewActivity extends HmBaseActivity implements View.OnClickListener {
    private static final String TAG = HmImageViewActivity.class.getSimpleName();

    public static final String KEY_IMAGE = "Image";
    public static final String KEY_IMAGES = "ImageList";
    public static final String KEY_PAGE = "Page";
    public static final String KEY_DELETE_IMAGE = "DeleteImage";
    public static final String KEY_SHOW_DELETE = "ShowDelete";
    private static final String KEY_TRACK_VIEWED = "KEY_TRACK_VIEWED";
    private static final String KEY_TRACK_CLOSED = "KEY_TRACK_CLOSED";


    private HmViewPager viewPager;

    private ArrayList<HmImage> mImages;

    private HmTextView mCounterText;
    private ImageView mLeftImage;
    private ImageView mRightImage;

    /**
     * Collects the result extras; both the delete confirmation and finish write into it before it
     * is passed to setResult.
     */
    private Intent returnIntent = new Intent();

    @Override
    public void finish() {
        // viewPager is null if finish runs before onCreate has bound it; the result is then
        // RESULT_OK with no page or image.
        if (viewPager != null) {
            returnIntent.putExtra(KEY_PAGE, getResultPage());
            returnIntent.putExtra(KEY_IMAGE, mImages.get(viewPager.getCurrentItem()));
        }
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    /**
     * For example, when a single image is opened with KEY_PAGE 4, the pager sits at index 0 but
     * the result reports 4; in list mode the pager index itself is returned.
     */
    private int getResultPage() {
        // A single image is shown at pager index 0; report the page the caller passed in.
        return getIntent().hasExtra(KEY_IMAGES) ? viewPager.getCurrentItem() : getIntent().getIntExtra(KEY_PAGE, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_image_viewer);

        // Setup crash analytics
        Crashlytics.setString("activity", getClass().getSimpleName());

        //
        // Setup delete control
        //

        // Get the flag that indicates showing the delete control
        boolean showDelete = getIntent().getBooleanExtra(KEY_SHOW_DELETE, false);

        // Use the flag to show and hide control
        ImageView trash = (ImageView) findViewById(R.id.hm_image_viewer_trash_imageView);
        // The trash control only gets a click listener when it is shown.
        trash.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        if (showDelete) {
            trash.setOnClickListener(this);
        }

        // Setup close imageview
        View close = findViewById(R.id.hm_image_viewer_close_imageView);
        close.setOnClickListener(this);

        // Starting index; it stays 0 in single-image mode, where the pager holds one entry.
        int page = 0;

        // Log
        HmLog.d(TAG, "onCreate", "txcall - entered");

        //
        // Current page and list of images are passed in
        //
        if (getIntent().hasExtra(KEY_IMAGES)) {
            // The extra is read back as the ArrayList that the getIntent overloads put in.
            mImages = (ArrayList<HmImage>) getIntent().getSerializableExtra(KEY_IMAGES);
            page = getIntent().getIntExtra(KEY_PAGE, 0);
        } else {
            mImages = new ArrayList<HmImage>();
            // Single-image mode wraps the image in a one-element list so paging, the counter and
            // the result code work the same way for both modes.
            mImages.add((HmImage) getIntent().getSerializableExtra(KEY_IMAGE));
        }

        HmImageViewPagerAdapter imagePagerAdapter = new HmImageViewPagerAdapter(this, mImages);

        viewPager = (HmViewPager)  findViewById(R.id.view_pager);
        mLeftImage = (ImageView) findViewById(R.id.hm_image_viewer_move_left);
        mRightImage = (ImageView) findViewById(R.id.hm_image_viewer_move_right);

        mCounterText = (HmTextView) findViewById(R.id.hm_image_viewer_counter);

        // Make the adapter for the view, and set the current page
        viewPager.setAdapter(imagePagerAdapter);
        // The current item is set after the adapter, because the pager has no pages to select
        // before that.
        viewPager.setCurrentItem(page);

        //
        // If only 1 image, then don't have ability to flip.
        //
        if (mImages.size() < 2) {
            // With fewer than two images, swiping is disabled and the arrows are hidden, and they
            // get no click listeners.
            viewPager.setSwipingDisabled(true);
            mLeftImage.setVisibility(View.GONE);
            mRightImage.setVisibility(View.GONE);
        } else {
            mLeftImage.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Clamped at the first page; tapping left on page 0 stays on 0.
                    viewPager.setCurrentItem(Math.max(viewPager.getCurrentItem() - 1, 0));
                }
            });

            mRightImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clamped at the last page; with 5 images, tapping right on index 4 stays on
                    // 4.
                    viewPager.setCurrentItem(Math.min(viewPager.getCurrentItem() + 1, mImages.size() - 1));
                }
            });
        }

        // Initialize the control
        setImageControls();

        // Each page selection, whether by swipe or by arrow tap, refreshes the counter and the
        // arrow dimming.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                setImageControls();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setImageControls() {

        // The counter is 1-based: index 2 of 5 images shows "3/5".
        mCounterText.setText(Integer.toString(viewPager.getCurrentItem() + 1) + "/" + mImages.size());

        // An arrow is dimmed to half alpha at its end of the list; with one image both checks
        // match index 0.
        mLeftImage.setAlpha(viewPager.getCurrentItem() == 0 ? 0.5f : 1f);

        mRightImage.setAlpha(viewPager.getCurrentItem() == mImages.size() - 1 ? 0.5f : 1f);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * List mode: the pager opens at page, and the result reports the pager index.
     */
    public static Intent getIntent(Context context, ArrayList<HmImage> images, int page) {
        Intent intent = new Intent(context, HmImageViewActivity.class);

        intent.putExtra(KEY_IMAGES, images);
        intent.putExtra(KEY_PAGE, page);

        return intent;
    }

    /**
     * Same as the list overload, with HmTrack values added under the private tracking keys.
     */
    public static Intent getIntent(Context context, ArrayList<HmImage> images, int page, HmTrack trackViewed, HmTrack trackClosed) {
        Intent intent = new Intent(context, HmImageViewActivity.class);

        intent.putExtra(KEY_IMAGES, images);
        intent.putExtra(KEY_PAGE, page);
        intent.putExtra(KEY_TRACK_VIEWED, trackViewed);
        intent.putExtra(KEY_TRACK_CLOSED, trackClosed);

        return intent;
    }

    /**
     * Single-image mode with no page extra, so the result page defaults to 0.
     */
    public static Intent getIntent(Context context, HmImage image, boolean showDelete) {
        Intent intent = new Intent(context, HmImageViewActivity.class);

        intent.putExtra(KEY_IMAGE, image);
        intent.putExtra(KEY_SHOW_DELETE, showDelete);

        return intent;
    }

    /**
     * Single-image mode; page is not used for display and is only echoed back in the result.
     */
    public static Intent getIntent(Context context, HmImage image, int page, boolean showDelete) {
        Intent intent = new Intent(context, HmImageViewActivity.class);

        intent.putExtra(KEY_PAGE, page);
        intent.putExtra(KEY_IMAGE, image);
        intent.putExtra(KEY_SHOW_DELETE, showDelete);

        return intent;
    }

    /**
     * The list overload with tracking values and the delete control flag together.
     */
    public static Intent getIntent(Context context, ArrayList<HmImage> images, int page, HmTrack trackViewed, HmTrack trackClosed, boolean showDelete) {
        Intent intent = new Intent(context, HmImageViewActivity.class);

        intent.putExtra(KEY_IMAGES, images);
        intent.putExtra(KEY_PAGE, page);
        intent.putExtra(KEY_TRACK_VIEWED, trackViewed);
        intent.putExtra(KEY_TRACK_CLOSED, trackClosed);
        intent.putExtra(KEY_SHOW_DELETE, showDelete);

        return intent;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id because the activity itself is the click listener for both the
        // trash and the close controls.
        switch (v.getId()) {
            case R.id.hm_image_viewer_trash_imageView:

                // Confirm remove dialog
                HmAlertDialog.newInstance(getString(R.string.hm_image_viewer), getString(R.string.hm_document_image_removed))
                        .setPositiveText(getString(R.string.hm_cancel))
                        .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                            // The positive button is labelled cancel and simply closes the dialog
                            // without touching the result.
                            @Override
                            public void onClick() {
                            }
                        })
                        .setNegativeText(getString(R.string.hm_remove))
                        .setNegativeClick(new HmAlertDialog.OnDialogClick() {
                            // The negative button is labelled remove: it flags the current image
                            // for deletion and finishes, and finish then writes the same page and
                            // image again and sets RESULT_OK.
                            @Override
                            public void onClick() {
                                // Return the current image flagged for deletion
                                returnIntent.putExtra(KEY_DELETE_IMAGE, true);
                                returnIntent.putExtra(KEY_PAGE, getResultPage());
                                returnIntent.putExtra(KEY_IMAGE, mImages.get(viewPager.getCurrentItem()));
                                finish();
                            }
                        })
                        .show(this);
                break;
            case R.id.hm_image_viewer_close_imageView:
                // Closing returns the current page and image without the delete flag.
                finish();
                break;
        }
    }
}
