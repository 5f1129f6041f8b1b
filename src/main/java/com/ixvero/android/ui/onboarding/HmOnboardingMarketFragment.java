/*
 * Hosts a three-page ViewPager for the market step of onboarding: page 0 holds an
 * HmMarketListFragment, page 1 an HmOnboardingMarketVoteFragment and page 2 an
 * HmOnboardingMarketVoteCompleteFragment. The nested adapter builds the pages through the child
 * fragment manager and stores each page it creates in this fragment's fields, which is how the
 * event handler later reaches them. Page changes are driven by GenericEvent signals that arrive on
 * the default EventBus while the fragment is started. Back presses return to page 0. A
 * configuration change rebuilds the view inside the existing root instead of recreating the
 * fragment.
 */
package com.ixvero.android.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.fragments.HmMarketListFragment;
import com.ixvero.android.ui.util.ManagedViewPager;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HmOnboardingMarketFragment extends HmBaseFragment {
    /**
     * Shared by the outer class and the static adapter as the log tag.
     */
    private static String TAG = HmOnboardingMarketFragment.class.getSimpleName();

    private ManagedViewPager mPager;
    private HmMarketListFragment mMarketListFragment;
    private HmOnboardingMarketVoteFragment mMarketVoteFragment;
    private HmOnboardingMarketVoteCompleteFragment mMarketVoteCompleteFragment;
    /**
     * setUserVisibleHint sets this, and onConfigurationChanged clears it before rebuilding the
     * view. When it is true at onCreateView, initialize is skipped and the new pager gets no adapter.
     */
    private boolean isViewShown = false;

    /**
     * Arguments are an empty bundle, and the shown code never reads anything from them.
     */
    public static HmOnboardingMarketFragment newInstance() {
        HmOnboardingMarketFragment fragment = new HmOnboardingMarketFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "ttttt - Entered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HmLog.d(TAG, "onCreateView", "ttttt - Entered");
        View view = inflater.inflate(R.layout.fragment_onboarding_market, container, false);
        mPager = (ManagedViewPager) view.findViewById(R.id.hm_market_pager);

        // Only onPageSelected does anything: it logs the position, and its switch cases take no
        // action.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                HmLog.d(TAG, "onCreateView", "ttttt - OnPageSelected = " + position);
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The flag starts false, and setUserVisibleHint sets it true only while a view exists, so
        // a first view normally gets its adapter here.
        if (!isViewShown) {
            initialize();
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup viewGroup = (ViewGroup) this.getView();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
            isViewShown = false;
            View view = onCreateView(this.getActivity().getLayoutInflater(), viewGroup, null);
            viewGroup.addView(view);
        }
    }

    /**
     * Each call creates and attaches a new adapter. It relies on mPager, so it must run after
     * onCreateView has found the pager.
     */
    public void initialize() {
        HmLog.d(TAG, "initialize", "ttttt - Entered");
        // The adapter uses getChildFragmentManager, so the pages belong to this fragment. It fills
        // the page fields of this fragment as it creates each page.
        MarketFragmentAdapter mAdapter = new MarketFragmentAdapter(this, getChildFragmentManager());
        mPager.setAdapter(mAdapter);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HmLog.d(TAG, "setUserVisibleHint", "ttttt - entered");
        if (isVisibleToUser) {
            HmLog.d(TAG, "setUserVisibleHint", "ttttt - isVisibleToUser true");
            if (getView() != null) {
                HmLog.d(TAG, "setUserVisibleHint", "ttttt - getView available");
                isViewShown = true;
            } else {
                HmLog.d(TAG, "setUserVisibleHint", "ttttt - getView not available");
                isViewShown = false;
            }
        }
    }

    @Override
    public void onStart() {
        HmLog.d(TAG, "onStart", "ttttt - entered");
        super.onStart();
        // Registration here and unregistration in onStop form a pair, so signals are delivered
        // only between start and stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        HmLog.d(TAG, "onStop", "ttttt - entered");
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    @Subscribe
    public void onEvent(final GenericEvent event) {
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);
        switch (event.signalText) {
            case "CityNotFound":
                // Page fragments stay null until the adapter creates or restores them. This clears
                // the search field before the vote page is shown.
                if (mMarketVoteFragment != null) {
                    mMarketVoteFragment.initialize();
                }
                if (mMarketVoteCompleteFragment != null) {
                    mMarketVoteCompleteFragment.initialize();
                }
                // Shows the vote page.
                mPager.setCurrentItem(1);
                break;
            case "CityVoteCompleted":
                // Returns to the list page once voting is done.
                mPager.setCurrentItem(0);
                break;
            case "CityVoted":
                // Shows the completion page and passes it the voted city. The vote page posts this
                // text as the second GenericEvent argument.
                mPager.setCurrentItem(2);
                mMarketVoteCompleteFragment.setCityText(event.messageText);
                break;
            case "CityVoteCancelled":
                // A cancelled vote goes back to the list page, just as a completed one does.
                mPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean backHandled = false;
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(0);
            backHandled = true;
        }
        return backHandled;
    }

    @Override
    public void onDestroyView() {
        HmLog.d(TAG, "onDestroyView", "ttttt - Entered");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        HmLog.d(TAG, "onDestroy", "ttttt - Entered");

        super.onDestroy();
    }

    /**
     * Static, and holds its owner only weakly, so the adapter keeps no strong reference to the
     * outer fragment.
     */
    public static class MarketFragmentAdapter extends FragmentPagerAdapter {

        final WeakReference<HmOnboardingMarketFragment> wFragment;

        MarketFragmentAdapter(HmOnboardingMarketFragment fragment, FragmentManager fm) {
            super(fm);
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            HmLog.d(TAG, "getItem", "ttttt - Position = " + position);
            HmOnboardingMarketFragment fragment = wFragment.get();
            if (fragment == null) {
                return null;
            }

            switch (position) {
                case 0:
                    fragment.mMarketListFragment = HmMarketListFragment.newInstance(true);
                    return fragment.mMarketListFragment;
                case 1:
                    fragment.mMarketVoteFragment = HmOnboardingMarketVoteFragment.newInstance();
                    return fragment.mMarketVoteFragment;
                case 2:
                    fragment.mMarketVoteCompleteFragment = HmOnboardingMarketVoteCompleteFragment.newInstance();
                    return fragment.mMarketVoteCompleteFragment;
                default:
                    fragment.mMarketListFragment = HmMarketListFragment.newInstance(true);
                    return fragment.mMarketListFragment;
            }
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem.
            return 3;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            HmLog.d(TAG, "startUpdate", "ttttt - entered");
            super.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HmLog.d(TAG, "instantiateItem", "ttttt - entered");
            // super looks up an existing child by a tag that combines the pager id and the item
            // id. When it finds one, for example after a configuration rebuild, getItem is
            // skipped. Only the vote-complete page is stored again here; the other fields keep
            // whatever getItem last set.
            Object item = super.instantiateItem(container, position);
            HmOnboardingMarketFragment fragment = wFragment.get();
            if (fragment != null && item instanceof HmOnboardingMarketVoteCompleteFragment) {
                fragment.mMarketVoteCompleteFragment = (HmOnboardingMarketVoteCompleteFragment) item;
            }
            return item;
        }

        /**
         * FragmentPagerAdapter detaches rather than removes the page, so the owner's fields still
         * point at the detached fragment.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            HmLog.d(TAG, "destroyItem", "ttttt - entered");
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            HmLog.d(TAG, "setPrimaryItem", "ttttt - entered");
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            HmLog.d(TAG, "finishUpdate", "ttttt - entered");
            super.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            HmLog.d(TAG, "isViewFromObject", "ttttt - entered");
            return super.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            HmLog.d(TAG, "saveState", "ttttt - entered");
            return super.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            HmLog.d(TAG, "restoreState", "ttttt - entered");
            super.restoreState(state, loader);
        }

        @Override
        public long getItemId(int position) {
            HmLog.d(TAG, "getItemId", "ttttt - entered");
            return super.getItemId(position);
        }
    }
}
