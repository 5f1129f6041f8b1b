/*
 * Shows a thank-you page for a city vote, with a button that posts "CityVoteCompleted" on the
 * default EventBus. The city is stored in mCity, so setCityText can be called before or after
 * onCreateView; a view built later shows the value stored earlier. initialize stores null, which
 * leaves the label empty.
 */
package com.ixvero.android.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Thanks the renter for the vote on the city it names. Its button posts "CityVoteCompleted",
 * which takes the market pager back to the market list.
 */
public class HmOnboardingMarketVoteCompleteFragment extends HmBaseFragment {
    private static final String TAG = HmOnboardingMarketVoteCompleteFragment.class.getSimpleName();

    private HmTextView mCityTextView;
    /**
     * The last city passed to setCityText; null means no city and an empty label.
     */
    private String mCity;

    public static HmOnboardingMarketVoteCompleteFragment newInstance() {
        return new HmOnboardingMarketVoteCompleteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_market_vote_complete, container, false);
        mCityTextView = (HmTextView) view.findViewById(R.id.hm_market_vote_city_text);
        view.findViewById(R.id.hm_market_vote_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HmLog.d(TAG, "onClick", "vote completed");
                EventBus.getDefault().post(new GenericEvent("CityVoteCompleted"));
            }
        });
        // Applies a city that was set before the view existed, or clears the label when none was
        // set.
        setCityText(mCity);
        return view;
    }

    /**
     * Clears the city of an earlier vote.
     */
    public void initialize() {
        setCityText(null);
    }

    public void setCityText(String city) {
        mCity = city;
        // Before onCreateView the text view is still null, so the city is only stored.
        if (mCityTextView != null) {
            // A null city gives an empty label instead of running the format string with a null
            // argument.
            mCityTextView.setText(city == null ? "" : getString(R.string.hm_market_vote_city, city));
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
