package com.ixvero.android.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Last onboarding page: the renter card (badge and status of the signed-in renter) once the credit
 * check ran, a welcome otherwise. Its button posts "ShowListings", which the activity answers
 * with the search.
 */
public class HmOnboardingCompletionFragment extends HmBaseFragment {
    private static final String TAG = HmOnboardingCompletionFragment.class.getSimpleName();

    private boolean mApprovalCompleted;
    private View mApprovedPanel;
    private View mWelcomePanel;
    private ImageView mBadge;
    private HmTextView mStatus;

    public static HmOnboardingCompletionFragment newInstance() {
        return new HmOnboardingCompletionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_completion, container, false);
        mApprovedPanel = view.findViewById(R.id.hm_onboarding_completion_approved_panel);
        mWelcomePanel = view.findViewById(R.id.hm_onboarding_completion_welcome_panel);
        mBadge = (ImageView) view.findViewById(R.id.hm_onboarding_completion_badge);
        mStatus = (HmTextView) view.findViewById(R.id.hm_onboarding_completion_status);
        view.findViewById(R.id.hm_onboarding_completion_listings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HmLog.d(TAG, "onClick", "show listings");
                EventBus.getDefault().post(new GenericEvent("ShowListings"));
            }
        });
        togglePanels(mApprovalCompleted);
        return view;
    }

    /**
     * Shows the renter card or the welcome panel. The choice is kept, so a view built later shows
     * it too. The card is green only for a verified renter: a check can run and still fail.
     */
    public void togglePanels(boolean approvalCompleted) {
        HmLog.d(TAG, "togglePanels", "approvalCompleted: " + approvalCompleted);
        mApprovalCompleted = approvalCompleted;
        if (mApprovedPanel != null) {
            mApprovedPanel.setVisibility(approvalCompleted ? View.VISIBLE : View.GONE);
            mWelcomePanel.setVisibility(approvalCompleted ? View.GONE : View.VISIBLE);
            boolean verified = HmApplication.getUser_2() != null && HmApplication.getUser_2().isVerified();
            mBadge.setImageResource(verified ? R.drawable.hm_renter_badge_green_large : R.drawable.hm_renter_badge_gray_large);
            mStatus.setText(verified ? R.string.hm_onboarding_completion_approved_title : R.string.hm_onboarding_completion_not_approved_title);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
