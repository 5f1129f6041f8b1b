/*
 * Shows a three-page walkthrough in a SlideShowView, with a CirclePageIndicator that tracks the
 * current slide. setupPageList fills pageList, and WalkthroughAdapter turns each position into an
 * inflated page view with its own generated view id. The slide show's event listener sets
 * mTransitioningSlide before a slide is shown and clears it when the outgoing slide is hidden.
 * Swipes are ignored while that flag is set; otherwise a swipe stops auto-advance and moves one
 * slide in the swipe's direction. Playback starts in onResume and pauses in onPause.
 */
package com.ixvero.android.ui.home;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.slideshow.SlideShowAdapter;
import com.ixvero.android.ui.util.slideshow.SlideShowView;
import com.ixvero.android.ui.util.slideshow.playlist.SequentialPlayList;
import com.ixvero.android.ui.util.slideshow.transition.ReverseSlideTransitionFactory;
import com.ixvero.android.ui.util.slideshow.transition.SlideTransitionFactory;
import com.ixvero.android.ui.widgets.CirclePageIndicator;
import com.ixvero.android.ui.widgets.HmDetectSwipeRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class HmHomeWalkthroughFragment extends Fragment {

    /**
     * Log tag shared by the fragment and its static adapter.
     */
    private static String TAG = HmHomeWalkthroughFragment.class.getSimpleName();

    /**
     * Filled by setupPageList during onCreateView and handed to the adapter by reference, so its
     * order is the slide order.
     */
    private ArrayList<PageData> pageList = new ArrayList<PageData>();
    private CirclePageIndicator mCircleIndicator;
    private SlideShowView slideShowView;
    /**
     * True from beforeSlideShown until onSlideHidden; the swipe handler drops every swipe while it
     * is set, so a transition cannot be interrupted by another.
     */
    private boolean mTransitioningSlide;

    /**
     * One walkthrough page: string resource ids for its title and description, plus a tag that
     * getView copies into the view holder.
     */
    public class PageData {
        public int titleId;
        public int descriptionId;
        public String tag;

        public PageData(int title, int description, String tag) {
            this.titleId = title;
            this.descriptionId = description;
            this.tag = tag;
        }
    }

    /**
     * Holds the fragment only through a WeakReference; once the fragment is gone, getView returns
     * null. getCount reports mSize rather than the list size, so the list must hold at least mSize
     * pages or getView throws IndexOutOfBoundsException.
     */
    public static class WalkthroughAdapter extends BaseAdapter implements SlideShowAdapter {

        final WeakReference<HmHomeWalkthroughFragment> wFragment;
        private final int mSize;
        ArrayList<PageData> pageDataList = null;
        /**
         * Maps a position to the view id generated the first time that position is drawn, so a
         * page keeps the same id even when a recycled view is rebound to it.
         */
        private HashMap<Integer, Integer> idMap = new HashMap<>();

        /**
         * Cached in the page view's tag so a recycled view skips the findViewById lookups.
         */
        public class ViewHolder {
            HmTrackingTextView titleView;
            HmTextView descriptionView;
            public String tag;
        }

        WalkthroughAdapter(HmHomeWalkthroughFragment fragment, int size, ArrayList<PageData> pages) {
            wFragment = new WeakReference<>(fragment);
            mSize = size;
            pageDataList = pages;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Object getItem(int i) {
            // Returns the whole page list whatever the index.
            return pageDataList;
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; views are told apart by the ids in idMap instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final HmHomeWalkthroughFragment fragment = wFragment.get();
            if (fragment == null)
                return null;

            final Activity a = fragment.getActivity();
            // With the activity finishing or destroyed, the recycled view is returned untouched,
            // which may be null, because there is no inflater or string lookup to use.
            if (a == null || a.isDestroyed() || a.isFinishing())
                return convertView;

            View returnedView = null;
            HmLog.d(TAG, "getView", "rrrrr - Entered - position = " + position);

            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated with no parent, so the slide show decides how the page is attached.
                convertView = a.getLayoutInflater().inflate(R.layout.page_walkthrough, null, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (HmTrackingTextView) convertView.findViewById(R.id.hm_walkthrough_title);
                viewHolder.descriptionView = (HmTextView) convertView.findViewById(R.id.hm_walkthrough_description);
                convertView.setTag(viewHolder);
                HmLog.d(TAG, "getView", "rrrrr - Inflating");
            } else {
                HmLog.d(TAG, "getView", "rrrrr - Get holder view");
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // First visit to a position generates and stores an id; later visits reuse it. For
            // example, position 1 drawn twice gets the same id both times.
            Integer uniqueId;
            if (idMap.containsKey(position)) {
                uniqueId = idMap.get(position);
            } else {
                uniqueId = UiHelper.generateViewId();
                idMap.put(position, uniqueId);
            }
            convertView.setId(uniqueId);

            // The position indexes pageDataList directly, so position 2 shows the third entry
            // added in setupPageList.
            PageData pageData = pageDataList.get(position);

            viewHolder.tag = pageData.tag;
            viewHolder.titleView.setText(a.getString(pageData.titleId));
            viewHolder.descriptionView.setText(a.getString(pageData.descriptionId));
            returnedView = convertView;

            return returnedView;
        }

        /**
         * Pages are built synchronously in getView, so preparing and discarding do nothing and
         * every position reports READY.
         */
        @Override
        public void prepareSlide(int position) {
        }

        @Override
        public void discardSlide(int position) {
        }

        @Override
        public SlideStatus getSlideStatus(int position) {
            return SlideStatus.READY;
        }

        /**
         * Returns null for a position that getView has not yet rendered.
         */
        public Integer getIdByPosition(int position) {
            return idMap.containsKey(position) ?  idMap.get(position) : null;
        }

    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static HmHomeWalkthroughFragment newInstance() {

        // New fragment
        HmHomeWalkthroughFragment homeSearchFragment = new HmHomeWalkthroughFragment();

        // Save arguments
        Bundle args = new Bundle();
        homeSearchFragment.setArguments(args);

        return homeSearchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "Entering");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_home_walkthrough, container, false);
        HmLog.d(TAG, "onCreateView", "Entering");

        // Must run before the adapter is built, because the adapter reads pageList by position.
        setupPageList();

        // Grab the slide show view
        slideShowView = (SlideShowView) rootview.findViewById(R.id.hm_walkthrough_slideshow);

        // Hook up listener for swipe
        HmDetectSwipeRelativeLayout mDetect = (HmDetectSwipeRelativeLayout) rootview.findViewById(R.id.hm_walkthrough_detect_swipe);
        HmLog.d(TAG, "onCreateView", "Creating swipe: ");
        mDetect.setOnSwipe(new HmDetectSwipeRelativeLayout.OnSwipe() {
            @Override
            public void swipe(int direction) {

                HmLog.d(TAG, "onCreateView", "Detecting swipe: " + direction);
                // Swipes during a transition are ignored. Otherwise the handler pauses playback,
                // turns off auto-advance on the sequential playlist and zeroes mDisplayEvents
                // before changing slide, so from here on only swipes move the show.
                if (!mTransitioningSlide) {

                    //
                    // Disable timer on left and right swipe
                    //

                    // Stop the timer
                    slideShowView.pause();

                    // Disable timer on slide change
                    ((SequentialPlayList) slideShowView.getPlaylist()).setAutoAdvanceEnabled(false);

                    // ensure that no other events will cause us to restart the timer
                    slideShowView.mDisplayEvents = 0;

                    //
                    // Slide in the direction of the swipe
                    //
                    if (direction == HmDetectSwipeRelativeLayout.SWIPE_LEFT) {

                        // A left swipe moves forward with the normal slide transition, reusing the
                        // show's transition duration.
                        slideShowView.setTransitionFactory(
                                new SlideTransitionFactory(slideShowView.mTransitionDuration));

                        slideShowView.mOverrideAutoPlay = false;
                        slideShowView.next();
                    } else {
                        // Any direction other than SWIPE_LEFT is treated as a backward swipe and
                        // uses the reverse transition with mOverrideAutoPlay set to true.
                        slideShowView.setTransitionFactory(
                                new ReverseSlideTransitionFactory(slideShowView.mTransitionDuration));
                        slideShowView.mOverrideAutoPlay = true;
                        slideShowView.previous();
                    }
                }
            }
        });

        // Grab the circle indicator
        mCircleIndicator = (CirclePageIndicator) rootview.findViewById(R.id.hm_walkthrough_circle_page_indicator);
        // Drives both the indicator dot count and the adapter count, and must not exceed the three
        // pages added by setupPageList.
        final int VIEW_COUNT = 3;
        mCircleIndicator.setCount(VIEW_COUNT);

        // Put walkthrough adapter into slideshow
        WalkthroughAdapter walkthroughAdapter = new WalkthroughAdapter(HmHomeWalkthroughFragment.this, VIEW_COUNT, pageList);
        slideShowView.setAdapter(walkthroughAdapter);
        // These callbacks bracket each slide change: the indicator moves and the transition flag
        // is set before a slide is shown, and the flag is cleared once the previous slide is
        // hidden.
        slideShowView.setOnSlideShowEventListener(new SlideShowView.OnSlideShowEventListener() {
            @Override
            public void beforeSlideShown(SlideShowView parent, int position) {

                // Move to the particular slide
                mCircleIndicator.setCurrentItem(position);
                // Set transitioning
                mTransitioningSlide = true;
                HmLog.d(TAG, "slideShowView.setOnSlideShowEventListener", "i1234 - beforeSlideShown: ");

            }

            @Override
            public void onSlideShown(SlideShowView parent, int position) {
                HmLog.d(TAG, "slideShowView.setOnSlideShowEventListener", "i1234 - onSlideShown: ");

            }

            @Override
            public void beforeSlideHidden(SlideShowView parent, int position) {
                HmLog.d(TAG, "slideShowView.setOnSlideShowEventListener", "i1234 - beforeSlideHidden: ");

            }

            @Override
            public void onSlideHidden(SlideShowView parent, int position) {
                // Clearing the flag here, not in onSlideShown, keeps swipes blocked until the
                // outgoing slide has fully left.
                HmLog.d(TAG, "slideShowView.setOnSlideShowEventListener", "i1234 - onSlideHidden: ");

                // Set transitioning
                mTransitioningSlide = false;
            }
        });

        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts on every resume, after the view and adapter have been set up in
        // onCreateView.
        slideShowView.play();
    }

    @Override
    public void onPause() {
        // Paused before super.onPause so the show stops while the fragment is still in its resumed
        // state.
        slideShowView.pause();
        super.onPause();
    }

    /**
     * The order of the add calls sets the slide order; each tag ends up in the ViewHolder of the
     * page built from it.
     */
    private void setupPageList() {

        // Setup page data
        pageList.add(new PageData(R.string.hm_get_preapproved, R.string.hm_msg1_experian_soft_check,
                "Pre-approved"));
        pageList.add(new PageData(R.string.hm_search_listings, R.string.hm_msg_2_see_only_listings,
                "SearchListings"));
        pageList.add(new PageData(R.string.hm_contact_properties, R.string.hm_msg_3_when_you_get_preapproved,
                "ContactProperties"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
