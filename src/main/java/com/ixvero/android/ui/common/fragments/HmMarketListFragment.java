/*
 * Lists the markets held by the onboarding manager as image tiles and posts an EventBus
 * GenericEvent when a tile is tapped. initialize copies the manager's list into marketList,
 * dropping names that contain a question mark unless the ShowCityNotShown argument is true, and
 * binds the result to the ListView through HmMarketListAdapter. Each row shows a preloader
 * animation while Glide loads the market icon, then reveals the name and an inactive marker, or a
 * coming-soon image if the load fails. A configuration change rebuilds the whole view by calling
 * onCreateView again, which reruns initialize.
 */
package com.ixvero.android.ui.common.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HmMarketListFragment extends HmBaseFragment {
    private static String TAG = HmMarketListFragment.class.getSimpleName();

    /**
     * Read from the application when the fragment object is constructed, before any lifecycle
     * callback runs.
     */
    private HmOnboardingManager onboardingManager = HmApplication.getInstance().getOnboardingManager();

    private ListView marketListView;

    /**
     * Filtered copy of the manager's markets. The adapter is built on this same list, and verified
     * reports whether it holds anything.
     */
    private List<HmMarket> marketList = new ArrayList<>();

    private final static String SHOW_CITY_NOT_SHOWN = "ShowCityNotShown";
    /**
     * Stays true only when the fragment has no arguments. When arguments exist but lack the key,
     * getBoolean reads false.
     */
    private boolean mShowCityNotShown = true;

    public static HmMarketListFragment newInstance(boolean bShowIt) {
        HmMarketListFragment fragment = new HmMarketListFragment();

        Bundle args = new Bundle();
        args.putBoolean(SHOW_CITY_NOT_SHOWN, bShowIt);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate" ,"ttttt - Entered");

        if (getArguments() != null) {
            mShowCityNotShown = getArguments().getBoolean(SHOW_CITY_NOT_SHOWN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_market_list, container, false);

        HmLog.d(TAG, "onCreateView" ,"ttttt - Entered");

        marketListView =  (ListView) rootView.findViewById(R.id.hm_market_list_view);

        initialize();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The root view's children are replaced with a newly inflated layout. Because onCreateView
        // reruns initialize, marketListView is reassigned and receives a fresh adapter.
        ViewGroup VG = (ViewGroup) getView();

        if (VG!=null) {
            VG.removeAllViewsInLayout();

            View view = onCreateView(getActivity().getLayoutInflater(), VG, null /*savedInstanceState*/);

            VG.addView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume" ,"ttttt - Entered");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void initialize() {
        HmLog.d(TAG, "Initialized" ,"ttttt - Entered");

        // Clearing first stops repeated calls, such as the rebuild after a configuration change,
        // from duplicating entries.
        marketList.clear();

        if (onboardingManager.getMarketList() != null) {
            for (HmMarket market: onboardingManager.getMarketList()) {
                HmLog.d(TAG, "initialize", "ttttt - Url: " + market.getIcon_urls().getDeviceSpecificUrl());

                // A name containing '?' is kept only when mShowCityNotShown is true. For example,
                // with false, markets named Oslo and Other? yield just Oslo.
                if (!market.getName().contains("?")) {
                    marketList.add(market);
                } else {
                    if (mShowCityNotShown) {
                        marketList.add(market);
                    }
                }
            }
        }

        if (getActivity()!=null) {
            // The adapter is attached only while the activity is alive. Otherwise marketList is
            // filled but the list view keeps whatever adapter it had.
            if (!getActivity().isDestroyed() && !getActivity().isFinishing()) {
                HmMarketListAdapter mAdapter = new HmMarketListAdapter(getActivity(), marketList);
                marketListView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Each row is inflated from item_market on every getView call, and convertView is not reused.
     * The resource id -1 is passed because getView does all the inflation itself.
     */
    private class HmMarketListAdapter extends ArrayAdapter<HmMarket> {
        private final Context context;

        HmMarketListAdapter(Context context, List<HmMarket> values) {
            super(context, -1, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            HmLog.d(TAG, "getView" ,"ttttt - Entered");
            View rowView = null;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.item_market, parent, false);

            final HmMarket market =  getItem(position);

            if (market!=null) {
                final HmTextView textView = (HmTextView) rowView.findViewById(R.id.hm_market_text_view);
                final HmTextView activeView = (HmTextView) rowView.findViewById(R.id.hm_market_active);

                // The name and marker start hidden and are revealed only in the Glide callbacks,
                // so they appear together with the icon or the fail image.
                textView.setVisibility(View.GONE);
                activeView.setVisibility(View.GONE);

                String name = market.getName().trim();

                HmLog.d(TAG, "getView", "ttttt - market.getName().toLowerCase() = " + market.getName().toLowerCase());

                String[] vals;

                // Only the text before the first comma is displayed. For example, "Springfield,
                // IL" shows "Springfield", and a name without a comma is shown trimmed.
                vals = name.split(",");

                if (vals.length > 1) {
                    name = vals[0].trim();
                }

                textView.setText(name);

                final HmSmallImageViewWithPlaceholder marketImageView = (HmSmallImageViewWithPlaceholder) rowView.findViewById(R.id.hm_market_image_view);

                marketImageView.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When checkNetworkAndShowError returns true, the tap ends without posting
                        // any event.
                        if(getBaseActivity()!=null && getBaseActivity().checkNetworkAndShowError()) {
                            return;
                        }

                        // The special entry posts CityNotFound. Any other market posts
                        // SelectedMarket with its full, unsplit name, but only when it is active;
                        // tapping an inactive market does nothing.
                        if (market.getName().toLowerCase().equals(getString(R.string.hm_dont_see_your_city))) {
                            EventBus.getDefault().post(new GenericEvent("CityNotFound"));
                        } else if (market.getActive()) {
                            EventBus.getDefault().post(new GenericEvent("SelectedMarket", market.getName()));

                            // track selected city
                            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("MYCITY_CITY_SELECTED")
                                    .add("city_name", market.getName())
                                    .build());
                        }
                    }
                });

                final String url = market.getIcon_urls().getDeviceSpecificUrl();

                HmLog.d(TAG, "ttttt - getView", "Url: " + url);

                marketImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The preloader is started and set as the placeholder; whichever Glide callback
                // runs stops it.
                AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
                animationDrawable.start();

                marketImageView.setPlaceholderImage(animationDrawable);

                // A ViewTarget on the custom image view lets both load outcomes update the sibling
                // text views in the same row.
                Glide.with(context)
                        .load(url)
                        .crossFade()
                        .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(marketImageView) {

                            @Override
                            public void onResourceReady(GlideDrawable resource,
                                                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                                marketImageView.setImage(resource.getCurrent());

                                marketImageView.stopAnimation();
                                textView.setVisibility(View.VISIBLE);
                                // set the sign on whether a market is active or not
                                activeView.setVisibility(market.getActive() ? View.GONE : View.VISIBLE);

                                HmLog.d(TAG, "onResourceReady", "ttttt - market.getName().toLowerCase() = " + market.getName().toLowerCase());

                                HmLog.d(TAG, "onResourceReady", "ttttt - getString(R.string.hm_dont_see_your_city).toLowerCase() = " + getString(R.string.hm_dont_see_your_city).toLowerCase());

                                // For the special entry, the marker always shows the request text,
                                // overriding the visibility set from the active flag just above.
                                if (market.getName().toLowerCase().equals(getString(R.string.hm_dont_see_your_city).toLowerCase())) {
                                    activeView.setText(getString(R.string.hm_request_your_city_now));
                                    activeView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                HmLog.d(TAG, "onLoadFailed", "ttttt - market.getName().toLowerCase() = " + market.getName().toLowerCase());

                                marketImageView.stopAnimation();
                                textView.setVisibility(View.VISIBLE);
                                // set the sign on whether a market is active or not
                                activeView.setVisibility(market.getActive() ? View.GONE : View.VISIBLE);

                                if (market.getName().toLowerCase().equals(getString(R.string.hm_dont_see_your_city).toLowerCase())) {
                                    activeView.setText(getString(R.string.hm_request_your_city_now));
                                    activeView.setVisibility(View.VISIBLE);
                                }

                                Resources res = getResources();
                                // The fail view becomes a square of hm_fail_image_length, centred
                                // horizontally, with a top margin of 35 times
                                // UiHelper.getDensity(). For example, a density value of 3 gives
                                // 105 pixels.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.hm_fail_image_length), (int)res.getDimension(R.dimen.hm_fail_image_length));
                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                                layoutParams.topMargin = UiHelper.getDensity() * 35;
                                marketImageView.getFailView().setLayoutParams(layoutParams);

                                marketImageView.setFailImageResource(R.drawable.hm_coming_soon);
                            }
                        });
            }

            return rowView;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HmLog.d(TAG, "setUserVisibleHint" ,"ttttt - Entered");

        if (isVisibleToUser) {
            HmLog.d(TAG, "setUserVisibleHint" ,"ttttt - Is Visible");
        }
    }

    public boolean verified() {
        // Returns true once initialize has kept at least one market.
        return (marketList.size() == 0) ? false : true;
    }

    @Override
    public void onDestroyView() {
        HmLog.d(TAG, "onDestroyView" ,"ttttt - Entered");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        HmLog.d(TAG, "onDestroy" ,"ttttt - Entered");
        super.onDestroy();
    }
}
