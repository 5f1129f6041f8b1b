/*
 * Keeps each user's onboarding progress in the store manager and the market list from the app
 * config, and answers navigation and validation questions from them. Onboarding reads and writes
 * run under one static lock, and updateOnboardingStep only moves a user forward along the ordered
 * step names. initializeMarkets loads markets into a list and a name-keyed map under a second
 * lock; lookups made before that call find nothing. Static helpers build move-in choices, format
 * dates and check income text.
 */
package com.ixvero.android.managers.onboarding;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLngBounds;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.HmValue;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigDefinitions;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HmOnboardingManager extends HmBaseManager {
    public interface Listener<T> {
        void onSuccess(T object);
        void onFailure(HmException hmException);
    }

    private static final String TAG = HmOnboardingManager.class.getSimpleName();
    private final HmStoreManager storeManager;
    /**
     * Static, so it covers every instance; Java locks are reentrant, which lets
     * updateOnboardingStep call getOnboardingData and setOnboardingData while holding it.
     */
    private static final Object onboardingLock = new Object();
    /**
     * List order defines progress: market is 0, preapproval 1, approval 2 and congrats 3.
     */
    private static final ArrayList<String> mStepList = new ArrayList<>();
    private static final Object marketLock = new Object();
    private List<HmMarket> marketList = new ArrayList<>();
    private Map<String, HmMarket> marketMap = new HashMap<>();

    public HmOnboardingManager(final HmHttpManager httpManager, final HmStoreManager storeManager, final HmErrorManager errorManager) {
        this.storeManager = storeManager;

        mStepList.add("market");
        mStepList.add("preapproval");
        mStepList.add("approval");
        mStepList.add("congrats");
    }

    /**
     * Stores the new step only when it is not behind the stored one; for example, stored
     * "approval" (2) with new "market" (0) is ignored, while "congrats" (3) is saved. Nothing
     * happens when no onboarding is stored for id.
     */
    public void updateOnboardingStep(String id, String step) {
        synchronized (onboardingLock) {
            HmOnboarding onboarding = getOnboardingData(id);
            if (onboarding != null) {
                // indexOf gives -1 for an empty or unlisted current step, so any listed step is
                // accepted; an unlisted new step (-1) is stored only when the current one is also
                // unlisted.
                int currIndex = mStepList.indexOf(onboarding.getStep());
                int index = mStepList.indexOf(step);

                if (index >= currIndex) {
                    onboarding.setStep(step);
                    setOnboardingData(onboarding);
                }
            }
        }

    }

    public HmOnboarding getOnboardingData(String id) {
        synchronized (onboardingLock) {
            // Returns null when the store has no entry for this id.
            final HmValue<HmOnboarding> onboarding = HmApplication.getInstance().getStoreManager().getOnboarding(id);
            return onboarding == null ? null : onboarding.getValue();
        }
    }

    public void addOnboardingData(HmOnboarding onboardingData) {
        synchronized (onboardingLock) {

            // Keyed by the current user id, or by an empty string when no user id is set.
            String key = HmApplication.getUserId_2() == null ? "" : HmApplication.getUserId_2().toString();

            final HmValue<HmOnboarding> onboardingValue = new HmValue<>("", 0, onboardingData);

            storeManager.setOnboarding(onboardingValue, key);

            HmApplication.getInstance().getStoreManager().setOnboarding(onboardingValue, key);
        }
    }

    /**
     * Only updates an existing entry, found by membership id, and writes it back under the current
     * user's id key; when no entry exists, the change is dropped.
     */
    private void setOnboardingData(HmOnboarding onboardingData) {
        synchronized (onboardingLock) {
            final HmValue<HmOnboarding> onboarding = HmApplication.getInstance().getStoreManager().getOnboarding(onboardingData.getMembershipId());
            if (onboarding != null) {
                onboarding.update(onboardingData);
                HmApplication.getInstance().getStoreManager().setOnboarding(onboarding, HmApplication.getUserId_2() != null ? HmApplication.getUserId_2().toString() : "");
            }
        }
    }

    /**
     * Answers synchronously with the stored data, or with an unsaved default (income "0", the
     * current user's id, an empty step and new search criteria). The eTag is empty and the max-age
     * is 0. When nothing is stored, the current user and its id must be present, because they are
     * used without null checks.
     */
    public void getOnboarding(String id, final HmHttpManager.Listener<HmOnboarding> listener) {
        HmOnboarding onboarding = getOnboardingData(id);
        if (onboarding == null) {
            onboarding = new HmOnboarding();
            onboarding.setCombinedIncome("0");
            onboarding.setMembershipId(storeManager.getCurrentUser().getUser().getId().toString());
            onboarding.setStep("");
            onboarding.setSearchCriteria(new HmSearchCriteria());

        }
        listener.onSuccess(onboarding, "", 0);
    }


    /**
     * Does nothing when there is no current user or no stored onboarding for that user.
     */
    public void setOnboardingComplete(boolean onboardingComplete) {
        HmSelf self = storeManager.getCurrentUser();
        if (self != null && self.getUser() != null) {
            HmOnboarding onboarding = getOnboardingData(self.getUser().getId().toString());
            if (onboarding != null) {
                onboarding.setOnboardingComplete(onboardingComplete);
                setOnboardingData(onboarding);
            }
        }

    }

    /**
     * Returns true when onboarding is complete. Otherwise, outside beta debug builds it returns
     * false if the user can't submit a credit check. In beta debug builds it also returns false
     * when no onboarding is stored for the current user id.
     */
    public static boolean shouldNavigateToListings() {

        HmLog.d(TAG, "shouldNavigateToListings", "rrrrr - getOnboardingManager().isOnboardingComplete() = " + HmApplication.getInstance().getOnboardingManager().isOnboardingComplete());
        boolean shouldListings = true;
        if (!HmApplication.getInstance().getOnboardingManager().isOnboardingComplete()) {

            HmLog.d(TAG, "shouldNavigateToListings", "rrrrr - (HmApplication.getUser().canSubmitCreditCheck()) " + HmApplication.getUser_2().canSubmitCreditCheck());

            if (!HmApplication.isBetaDebugBuild()
                    && !HmApplication.getUser_2().canSubmitCreditCheck()) {
                shouldListings = false;
            } else if (HmApplication.isBetaDebugBuild()
                    && (HmApplication.getInstance().getStoreManager().getOnboarding(Long.toString(HmApplication.getUserId_2())) == null
                    || !HmApplication.getUser_2().canSubmitCreditCheck())) {
                shouldListings = false;
            }
        }

        return shouldListings;
    }

    /**
     * Returns false when there is no current user, no stored onboarding, or the flag is unset.
     */
    public boolean isOnboardingComplete() {
        boolean onboardingComplete = false;
        HmSelf self = storeManager.getCurrentUser();
        if (self != null && self.getUser() != null) {
            HmOnboarding onboarding = getOnboardingData(self.getUser().getId().toString());
            if (onboarding != null && onboarding.isOnboardingComplete()) {
                onboardingComplete = true;
            }
        }
        return onboardingComplete;

    }

    /**
     * Returns null when the user has no default market or that name is not among the loaded
     * markets.
     */
    public LatLngBounds getMarketBounds() {
        HmBoundingBox bb = getHmMarketBounds();
        if (null == bb) {
            return null;
        }
        return bb.toLatLngBounds();
    }

    public HmBoundingBox getHmMarketBounds() {
        HmMarket market = getCurrentUserMarket();
        if (market != null) {
            return market.getBounding_box();
        }
        return null;
    }

    private HmMarket getCurrentUserMarket() {
        HmMarket userMarket = null;
        // storeManager.getUser() must be non-null here; only the market name is null-checked.
        String market = storeManager.getUser().getDefault_market();
        if (market != null) {
            userMarket = getUserMarket(market);
        }
        return userMarket;
    }

    public void initializeMarkets() {
        HmConfig config = HmApplication.getConfig();

        HmConfigDefinitions definitions = null;
        if (config != null && config.getEnvironment() != null && config.getEnvironment().getDefinitions() != null) {
            definitions = config.getEnvironment().getDefinitions();
        }

        // An absent or empty market definition keeps whatever was loaded before, rather than
        // clearing it.
        if (definitions == null || definitions.getMarkets() == null || definitions.getMarkets().size() == 0) return;

        synchronized (marketLock) {
            // Fresh collections replace the old ones instead of clearing them, so lists that
            // earlier callers got from getMarketList stay unchanged.
            marketList = new ArrayList<>();
            marketMap = new HashMap<>();

            for (HmMarket currentMarket : definitions.getMarkets()) {
                marketList.add(currentMarket);
                marketMap.put(currentMarket.getName(), currentMarket);
            }
        }
    }

    /**
     * Returns the live list, not a copy; the lock covers only reading the field, not the caller's
     * later iteration.
     */
    public List<HmMarket> getMarketList() {
        synchronized (marketLock) {
            return marketList;
        }
    }

    /**
     * Prefix match after trimming, lowercasing and removing spaces, taking the first hit in list
     * order. For example, "new y" becomes "newy" and matches "New York" ("newyork"); an empty
     * value matches the first market.
     */
    public HmMarket findMarketInList(String currentValue) {
        synchronized (marketLock) {
            HmMarket market = null;
            if (marketList != null) {
                for (HmMarket currentMarket : marketList) {
                    if (currentMarket.getName().trim().toLowerCase().replace(" ", "")
                            .startsWith(currentValue.trim().toLowerCase().replace(" ", ""))) {
                        market = currentMarket;
                        break;
                    }
                }
            }
            return market;
        }
    }

    public List<String> getMarketStringList(boolean parmAddCityNotFoundIfAvailable) {
        synchronized (marketLock) {
            List<String> list = new ArrayList<>();
            if (marketList == null) {
                list = null;
            } else {
                for (HmMarket currentMarket : marketList) {
                    // Names containing "?" are left out unless the flag asks for them.
                    if (!parmAddCityNotFoundIfAvailable && currentMarket.getName().contains("?")) continue;
                    list.add(currentMarket.getName());
                }
            }
            return list;
        }
    }

    /**
     * Exact, case-sensitive lookup by market name as written in the config.
     */
    private HmMarket getUserMarket(String defaultMarket) {
        synchronized (marketLock) {
            if (!marketMap.containsKey(defaultMarket)) {
                return null;
            } else {
                return marketMap.get(defaultMarket);
            }
        }
    }

    /**
     * Four localized choices in fixed order; Arrays.asList gives a fixed-size list, so add or
     * remove throws UnsupportedOperationException.
     */
    public static List<String> getMoveInList() {
        Resources resources = HmApplication.getInstance().getResources();
        return Arrays.asList(
                resources.getString(R.string.hm_right_away),
                resources.getString(R.string.hm_in_the_next_month),
                resources.getString(R.string.hm_casually_looking),
                resources.getString(R.string.hm_i_have_a_move_in_date));
    }

    /**
     * Uses Locale.US so month names don't depend on the device language; a null date gives an
     * empty string.
     */
    public static String formatMoveInText(GregorianCalendar moveInDate) {
        String text;
        if (moveInDate == null) {
            text = "";
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Helper.simpleMmmDdYyyypattern, Locale.US);
            text = simpleDateFormat.format(moveInDate.getTime());
        }
        return text;
    }

    /**
     * A string that is null, empty, decimal or too large for a long throws NumberFormatException
     * and yields false. Only an upper bound is checked, so a negative number such as "-5" passes.
     */
    public static boolean isValidIncome(String combinedIncomes) {
        boolean result = false;
        try {
            long numCombinedIncomes = Long.parseLong(combinedIncomes);
            if (numCombinedIncomes <= HmApplication.getInstance().getResources().getInteger(R.integer.hm_maximum_income)) {
                result = true;
            }

        } catch (NumberFormatException ex) {
          //  Return false
        }
        return result;
    }

}
