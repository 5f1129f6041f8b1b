/*
 * Boots the app process and then acts as a registry of shared managers. On creation it prepares
 * local storage, tracking, several third-party SDKs, the API environment, a background service and
 * an asynchronous config fetch. Each manager getter builds its manager on first use under one
 * reentrant init lock with a second null check, and most managers are wired with the shared HTTP,
 * store and error managers, so asking for one can create those first. The static instance is set
 * in onCreate and read by the static helpers. Code that needs current config must wait on
 * configLatch, which ConfigListener counts down once the fetch started by preFetchConfig succeeds
 * or fails.
 */
package com.ixvero.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixvero.android.lib.HmBaseApplication;
import com.ixvero.android.lib.error.HmDefaultErrorDelegate;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.progress.HmProgressManager;
import com.ixvero.android.lib.push.HmAppboyNotificationFactory;
import com.ixvero.android.lib.service.HmMainService;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.lib.task.HmTaskManager;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmMultipleTracker;
import com.ixvero.android.lib.tracker.HmTrack;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.lib.tracker.HmTracker;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikesManager;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.location.HmLocationManager;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.messaging.HmMessagingManager;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.renter_status.HmRenterStatusManager;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.tours.HmTourManager;
import com.ixvero.android.managers.utils.EMSAppState;
import com.ixvero.android.managers.utils.Helper;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"unused", "ConstantConditions"})
public class HmApplication extends HmBaseApplication implements HmTrackerHelperInterface {

    // Built from the base class, so log lines from here carry the base class tag rather than this
    // class's.
    private static String TAG = HmLog.buildTag(HmBaseApplication.class);
    // Environment codes read by setEnvironment and persisted through the store manager in
    // betadebug builds.
    public static final int STAGING_ENVIRONMENT = 0;
    public static final int PRODUCTION_ENVIRONMENT = 1;
    // Created with a count of one by preFetchConfig and released once by ConfigListener on either
    // outcome; it stays null until onCreate reaches preFetchConfig, and a new latch replaces it on
    // each call.
    public HmAbortableCountDownLatch configLatch;

    public String getCurrentProtocol() {
        return currentProtocol;
    }

    public void setCurrentProtocol(String protocol) {
        this.currentProtocol = protocol;
    }

    public String getCurrentDomain() {
        return currentDomain;
    }

    public void setCurrentDomain(String domain) {
        this.currentDomain = domain;
    }

    public boolean isSplashScreenShown() {
        return splashScreenShown;
    }

    public void setSplashScreenShown(boolean boo) {
        splashScreenShown = boo;
    }

    public boolean isDataInitialized() {
        return dataInitialized;
    }

    public void setDataInitialized(boolean boo) {
        dataInitialized = boo;
    }

    public EMSAppState getAppState() {
        return appState;
    }

    public void setAppState(EMSAppState appState) {
        this.appState = appState;
    }

    private HmErrorManager hmErrorManager = null;
    private EMSAppState appState = null;

    private HmStoreManager storeManager;
    private HmStateManager stateManager;
    private HmHttpManager httpManager;
    private HmUserManager userManager;
    private HmRenterStatusManager renterStatusManager;
    private HmLocationManager locationManager;
    private HmOnboardingManager onboardingManager;
    private HmLikesManager likesManager;
    private HmListingManager listingManager;
    private HmTourManager appointmentManager;
    private HmMessagingManager messagingManager;

    // API base parts, set by setApiEnvironment or setEnvironment and read through the static
    // getProtocol and getDomain.
    private String currentProtocol, currentDomain;

    private boolean
            dataInitialized,
            splashScreenShown;

    // Set to true in onCreate only when the store holds both a login and a current user at
    // startup.
    public boolean isLoggedIn;

    // Shared prefix for every name built by the tracking helpers below.
    public static final String TRACKER_KEY = "XTRKX";
    private String trackingKey;

    @Override
    public String getTrackingKey() {
        return trackingKey;
    }

    @Override
    public void setTrackingKey(String trackingKey) {
        this.trackingKey = trackingKey;
    }

    @Override
    public String getTrackingPrefix() {
        // With the key "APPLICATION" set in onCreate this yields "XTRKX_APPLICATION".
        return TRACKER_KEY + '_' + trackingKey;
    }

    @Override
    public String getTrackingName(String event) {
        return TRACKER_KEY + '_' + event;
    }

    @Override
    public String getTrackingName(String action, String context) {
        // For example, action "TAP" with context "HOME" gives "XTRKX_TAP_HOME".
        return TRACKER_KEY + '_' + action + '_' + context;
    }

    private RefWatcher refWatcher;

    // The cast assumes the application context is this class; the watcher is non-null only in
    // betadebug builds running outside the analyzer process, so otherwise this returns null.
    public static RefWatcher getRefWatcher(Context context) {
        HmApplication application = (HmApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that getInstance and the static helpers used later in onCreate, and by
        // anything they call, return this object instead of constructing a new one.
        instance = this;

        registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());

        // for now just init tracked database data before anything else
        this.getStoreManager().initDatabases(null);

        // getContext goes through getInstance, which works here because instance was assigned
        // above.
        this.getUserManager().acquireAdvertisingId(getContext());

        if (isBetaDebugBuild()) {
        }

        if (isBetaDebugBuild()) {

            // In the analyzer process onCreate returns here, so tracking, the config fetch and the
            // SDK setup below never run there and configLatch stays null in that process.
            if (LeakCanary.isInAnalyzerProcess(this)) {
                // This process is dedicated to LeakCanary for heap analysis.
                // You should not init your app in this process.
                return;
            }
            refWatcher = LeakCanary.install(this);

        }

        // Init Clipboard

        try
        {
            // Looked up by reflection so the app still starts where this class or method is
            // absent; any exception is only logged.
            Class<?> className = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method m = className.getDeclaredMethod("getInstance", Context.class);
            m.invoke(null, this);

            HmLog.d(TAG, "OnCreate", "yyyyy - created clipboard instance");

        } catch (Exception e)
        {
            HmLog.d(TAG, "OnCreate", "yyyyy - clipboard instance creation failed");
        }

        HmLog.d(TAG, "onCreate", "Entering - Tracking");
        // The key is set before the tracker is built so that getTrackingPrefix already yields
        // "XTRKX_APPLICATION".
        setTrackingKey("APPLICATION");
        HmTrack.setPrefix("XTRKX_");
        this.setTracker(buildTracker());

        isLoggedIn = false;
        HmLog.d(TAG, "onCreate", "Set logged in");

        // Both the stored login and the current user must be present; either one missing leaves
        // isLoggedIn false.
        if (this.getStoreManager().getLogin() != null && this.getStoreManager().getCurrentUser() != null) {
            isLoggedIn = true;
        }

        //Override Appboy Notification Factory
        Appboy.setCustomAppboyNotificationFactory(new HmAppboyNotificationFactory());

        // Protocol and domain are chosen here, ahead of the token check and the config fetch
        // below.
        setApiEnvironment();

        // check authentication
        this.getUserManager().getTokenAndUpdate();

        // start main service if it isn't running
        if (!Helper.isServiceRunning(HmMainService.class)) {
            // The service is started with the application context, and only when Helper reports it
            // is not already running.
            Context context = HmApplication.this.getApplicationContext();
            Intent intent = new Intent(context, HmMainService.class);
            context.startService(intent);
        }

        //init Branch
        Branch.getAutoInstance(this);

        //init markets
        getInstance().getOnboardingManager().initializeMarkets();

        //init validation required
        getInstance().getRenterStatusManager().initializeVerificationRequired();

        //init user's State data
        this.getStateManager().initializeState();

        // fetch config data to make sure it's current
        // ** MAKE SURE ACTIVITIES WAIT ON configLatch **
        preFetchConfig();

        // Set up a Listener for State Changes
        getStateManager().registerListener(new HmStateManager.Listener() {

            @Override
            public void onBecameForeground() {

            }

            @Override
            public void onBecameBackground() {

            }

        });

        HmLog.d(TAG, "onCreate", "Intercom initialize api key");
        HmLog.d(TAG, "onCreate", "Intercom initialize app key");
        // Both Intercom keys come from string resources, so changing the keys needs no code
        // change.
        Intercom.initialize(this, getString(R.string.hm_intercom_api_key), getString(R.string.hm_intercom_app_id));

        // initialize AppsFlyer
        AppsFlyerLib.getInstance().startTracking(this, getString(R.string.hm_appsflyer_api_key));

        // Crashlytics is set up after the other SDKs and before the Appsee listener is registered.
        initializeCrashlytics();

        // Session callbacks are mapped to lifecycle events: a started session counts as becoming
        // active only while the state manager reports foreground, and an ending session is
        // recorded as entering the background.
        Appsee.addAppseeListener( new AppseeListener() {
            @Override
            public void onAppseeSessionStarting( AppseeSessionStartingInfo sessionInfo ) {
            }

            @Override
            public void onAppseeSessionStarted( AppseeSessionStartedInfo sessionInfo ) {

                boolean isInForeground = getStateManager().isInForeground();
                if (isInForeground) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_BECAME_ACTIVE").build());
                }

            }

            @Override
            public void onAppseeSessionEnding( AppseeSessionEndingInfo sessionInfo ) {

                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_DID_ENTER_BACKGROUND").build());

            }
            @Override
            public void onAppseeSessionEnded( AppseeSessionEndedInfo sessionInfo ) {
            }

            @Override
            public void onAppseeScreenDetected( AppseeScreenDetectedInfo screenInfo) {
            }
        });

        // Sent once at the end of onCreate, after all setup above has run.
        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_DID_FINISH_LAUNCHING").build());
    }

    private void initializeCrashlytics() {

        // Crash reporting is turned off in betadebug builds through the core builder's disabled
        // flag and left on for every other build type.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
            .core(new CrashlyticsCore.Builder().disabled(HmApplication.isBetaDebugBuild() ).build())
            .build();

        // Initialize Fabric with the debug-disabled crashlytics.
        Fabric.with(this, crashlyticsKit);

        try {
            // The numeric version code is attached as a custom crash key; if the package lookup
            // fails the stack trace is printed and startup continues without it.
            PackageInfo pInfo = HmApplication.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0);
            String myVersionCode = Integer.toString(pInfo.versionCode);
            Crashlytics.setString("version_code", myVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Betadebug builds use the environment stored by the store manager and store staging as the
    // default when none is saved; a stored 1, for example, selects production. All other build
    // types use the fixed http_protocol and api_domain resources and ignore any stored value.
    public void setApiEnvironment() {

        if (isBetaDebugBuild()) {

            int env = STAGING_ENVIRONMENT;
            Integer mngrEnv = null;

            mngrEnv = this.getStoreManager().getEnvironment();

            if (mngrEnv == null) {

                env = STAGING_ENVIRONMENT;
                this.getStoreManager().setEnvironment(env);

            } else {

                env = mngrEnv.intValue();
            }

            setEnvironment(env);

        } else {

            currentProtocol = getString(R.string.http_protocol);
            currentDomain = getString(R.string.api_domain);
        }

    }

    // These checks compare the exact build type string, so a build type matching none of them
    // returns false from all four.
    public static boolean isDebugBuild() {
        return BuildConfig.BUILD_TYPE.equals("debug");
    }

    public static boolean isReleaseBuild() {
        return BuildConfig.BUILD_TYPE.equals("release");
    }

    public static boolean isBetaDebugBuild() {
        return BuildConfig.BUILD_TYPE.equals("betadebug");
    }

    public static boolean isBetaStoreBuild() {
        return BuildConfig.BUILD_TYPE.equals("betastore");
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    // ******************** MANAGER ACCESS *********************


    private static HmApplication instance;

    // Returns the object set in onCreate; if called before that, it builds one with the plain
    // constructor and keeps it, so later calls return that object.
    public static HmApplication getInstance() {

        if (instance == null) {
            instance = new HmApplication();
        }
        return instance;
    }

    public HmStoreManager getStoreManager() {
        return getStoreManager(true);
    }

    // Double-checked creation: the unlocked test skips the lock once the manager exists, and the
    // test inside the lock stops two threads from both creating it. Passing false never creates
    // anything and may return null.
    public HmStoreManager getStoreManager(boolean autoCreate) {

        if (autoCreate && storeManager == null) {
            getInitLock().lock();
            try {
                if (storeManager == null) {
                    storeManager = new HmStoreManager(this);
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return storeManager;
    }

    public HmStateManager getStateManager() {
        return getStateManager(true);
    }

    public HmStateManager getStateManager(boolean autoCreate) {

        if (autoCreate && stateManager == null) {
            getInitLock().lock();
            try {
                if (stateManager == null) {
                    stateManager = new HmStateManager(this);
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return stateManager;
    }
    // Helper Methods to hide store manager or any other manager

    public static HmUser getUser_2() {
       return instance.getStoreManager().getUser();
    }

    public static Long getUserId_2() {

        // Asks the store for the user twice and yields null when no user is stored.
        Long uid = instance.getStoreManager().getUser()==null?null:instance.getStoreManager().getUser().getId();
        HmLog.d(TAG, "getUserId", "user id: " + uid);
        return uid;
    }

    public static String getProtocol() {
        return instance.getCurrentProtocol();
    }

    public static String getDomain() {
        return instance.getCurrentDomain();
    }

    public static HmConfig getConfig() {
        return instance.getStoreManager().getConfig();
    }

    public HmHttpManager getHttpManager() {
        return getHttpManager(true);
    }

    // Building the HTTP manager first creates the error and store managers if needed; those
    // getters take the same lock again, which works only because the lock is reentrant.
    public HmHttpManager getHttpManager(boolean autoCreate) {

        if (autoCreate && httpManager == null) {
            getInitLock().lock();
            try {
                if (httpManager == null) {
                    httpManager = new HmHttpManager(
                        this,
                        getErrorManager(),
                        getStoreManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return httpManager;
    }

    public HmListingManager getListingManager() {
        return getListingManager(true);
    }

    // Creating this manager can cascade into creating the HTTP, error and store managers, all
    // under the same lock.
    public HmListingManager getListingManager(boolean autoCreate) {

        if (autoCreate && listingManager == null) {
            getInitLock().lock();
            try {
                if (listingManager == null) {
                    listingManager = new HmListingManager(
                        getHttpManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return listingManager;
    }


    public HmLikesManager getLikesManager() {
        return getLikesManager(true);
    }

    public HmLikesManager getLikesManager(boolean autoCreate) {

        if (autoCreate && likesManager == null) {
            getInitLock().lock();
            try {
                if (likesManager == null) {
                    likesManager = new HmLikesManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return likesManager;
    }

    public HmTourManager getTourManager() {
        return getTourManager(true);
    }

    public HmTourManager getTourManager(boolean autoCreate) {

        // The tour manager is kept in the appointmentManager field.
        if (autoCreate && appointmentManager == null) {
            getInitLock().lock();
            try {
                if (appointmentManager == null) {
                    appointmentManager = new HmTourManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return appointmentManager;
    }

    public HmMessagingManager getMessagingManager() {
        return getMessagingManager(true);
    }

    public HmMessagingManager getMessagingManager(boolean autoCreate) {

        if (autoCreate && messagingManager == null) {
            getInitLock().lock();
            try {
                if (messagingManager == null) {
                    messagingManager = new HmMessagingManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return messagingManager;
    }

    public HmRenterStatusManager getRenterStatusManager() {
        return getRenterStatusManager(true);
    }

    public HmRenterStatusManager getRenterStatusManager(boolean autoCreate) {

        if (autoCreate && renterStatusManager == null) {
            getInitLock().lock();
            try {
                if (renterStatusManager == null) {
                    renterStatusManager = new HmRenterStatusManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return renterStatusManager;
    }

    public HmLocationManager getLocationManager() {
        return getLocationManager(true);
    }

    public HmLocationManager getLocationManager(boolean autoCreate) {

        if (autoCreate && locationManager == null) {
            getInitLock().lock();
            try {
                if (locationManager == null) {
                    locationManager = new HmLocationManager(
                        getHttpManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return locationManager;
    }

    public HmOnboardingManager getOnboardingManager() {
        return getOnboardingManager(true);
    }

    public HmOnboardingManager getOnboardingManager(boolean autoCreate) {

        if (autoCreate && onboardingManager == null) {
            getInitLock().lock();
            try {
                if (onboardingManager == null) {
                    onboardingManager = new HmOnboardingManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return onboardingManager;
    }

    public HmUserManager getUserManager() {
        return getUserManager(true);
    }

    public HmUserManager getUserManager(boolean autoCreate) {

        if (autoCreate && userManager == null) {
            getInitLock().lock();
            try {
                if (userManager == null) {
                    userManager = new HmUserManager(
                        getHttpManager(),
                        getStoreManager(),
                        getErrorManager());
                }
            } finally {
                getInitLock().unlock();
            }
        }

        return userManager;
    }

    private HmErrorManager errorManager = null;
    private HmProgressManager progressManager = null;
    private HmTaskManager taskManager = null;

    // One lock guards every lazy getter in this class and is handed to the base class through
    // getInitLock, so all manager creation is serialized.
    private Lock initLock = new ReentrantLock();

    @Override
    protected HmErrorManager buildErrorManager() {
        return new HmErrorManager(this);
    }

    @Override
    public HmErrorManager getErrorManager() {

        if (errorManager == null) {
            initLock.lock();
            try {
                // test again
                if (errorManager == null) {
                    errorManager = new HmErrorManager(this, new HmDefaultErrorDelegate(this) {
                        @Override
                        public void exceptionPresented(HmErrorManager errorManager, HmException e) {

                        }

                        @Override
                        public String stringForKey(HmErrorManager manager, String key) {
                            return null;
                        }

                        @Override
                        public String titleForException(HmErrorManager manager, HmException e) {
                            // Every exception dialog uses the same title resource whatever the
                            // exception is.
                            return getInstance().getString(R.string.hm_were_sorry);
                        }

                        @Override
                        public String messageForException(HmErrorManager errorManager, HmException e) {

                            // first grab the string from the server, if any
                            if (e != null && Helper.hasData(e.getDescription())) {
                                return e.getDescription();
                            }

                            // default if server fails us
                            return getInstance().getString(R.string.hm_error_completing_your_request);
                        }

                        @Override
                        public String buttonTextForException(HmErrorManager manager, HmException e) {
                            return getInstance().getString(R.string.hm_ok);
                        }

                        // The code-based lookups below all return null.
                        @Override
                        public String titleForCode(HmErrorManager manager, int code) {
                            return null;
                        }

                        @Override
                        public String descriptionforCode(HmErrorManager manager, int code) {
                            return null;
                        }

                        @Override
                        public String recoverySuggestionForCode(HmErrorManager manager, int code) {
                            return null;
                        }

                        @Override
                        public int dialogViewForException(HmErrorManager manager, HmException e) {
                            // Error dialogs are shown with this layout for every exception.
                            return R.layout.fragment_error_alert_dialog;
                        }


                    });
                    HmLog.d(TAG, "getErrorManager", "Error Manager Initialized");
                }
            } finally {
                initLock.unlock();
            }
        }

        return errorManager;
    }

    // Returns null when the package lookup fails, since any exception is swallowed.
    public String getAppVersionName() {

        String versionName = null;

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception ignored) {
        }

        return versionName;
    }


    @Override
    public void onTerminate() {
        HmLog.d(TAG, "onTerminate", "enter");
        super.onTerminate();

        // cancel all tasks
        HmTaskManager taskMgr = getTaskManager(false);
        if (taskMgr != null) {
            taskMgr.cancelAllTasks();
        }

    }

    // Supplies the shared reentrant lock to the base class.
    @Override
    protected Lock getInitLock() {
        return initLock;
    }

    @Override
    protected HmTracker buildTracker() {

        ArrayList<HmTracker> trackers = new ArrayList<>();

        return new HmMultipleTracker(trackers);
    }

    // Packs the duration as a timing record; for example, 1500 elapsed milliseconds with scope
    // "search" and key "load" becomes value 1500, name "search" and label "load" under category
    // "timings".
    public void logTiming(HmDuration timeDataObject, String scope, String key) {

        Map<Object, Object> data = new HashMap<>();
        data.put("category", "timings");
        data.put("value", Long.valueOf(timeDataObject.getElapsedMilliseconds()));
        data.put("name", scope);
        data.put("label", key);

        getTracker().logTiming(this, data);

    }

    // Any code other than the two constants falls back to staging; for example, passing 2 gives
    // the staging protocol and domain.
    public void setEnvironment(int env) {

        switch (env) {

            case STAGING_ENVIRONMENT:

                currentProtocol = getString(R.string.staging_protocol);
                currentDomain = getString(R.string.staging_domain);
                break;

            case PRODUCTION_ENVIRONMENT:

                currentProtocol = getString(R.string.production_protocol);
                currentDomain = getString(R.string.production_domain);
                break;

            default:

                currentProtocol = getString(R.string.staging_protocol);
                currentDomain = getString(R.string.staging_domain);
        }

    }

    // Clears six managers in this order; each getter creates its manager first if it does not
    // exist yet.
    public void clearCache() {
        getStoreManager().clearCache();
        getUserManager().clearCache();
        getRenterStatusManager().clearCache();
        getTourManager().clearCache();
        getLikesManager().clearCache();
        getStateManager().clearCache();
    }

    //Appsee SDK: Get API Key
    public static String getAppSeeKey() {
        String apiKey = getInstance().getString(R.string.hm_appsee_api_key);
        return apiKey;
    }

    // ***************** private methods *************** //


    public static class ConfigListener implements HmUserManager.Listener<HmConfig> {

        @Override
        public void onSuccess(HmConfig results) {

            // A null result skips the re-initialization but still releases the latch below.
            if (results != null) {
                // initialize states
                getInstance().getOnboardingManager().initializeMarkets();

                //initialize validation required
                getInstance().getRenterStatusManager().initializeVerificationRequired();

                // Definitions are initialized with false only after a successful, non-null config.
                getInstance().getStoreManager().initializeDefinitions(false);
            }
            getInstance().mIsFetchingConfig = false;
            getInstance().configLatch.countDown();

        }

        @Override
        public void onFailure(HmException exception) {
            getInstance().mIsFetchingConfig = false;
            getInstance().configLatch.countDown();
        }
    }

    public boolean mInForeground;
    // True from preFetchConfig until ConfigListener reports either success or failure.
    private boolean mIsFetchingConfig;

    private void preFetchConfig() {
        // The latch must exist before the request is issued, because the listener counts it down
        // and could run as soon as the request completes.
        configLatch = new HmAbortableCountDownLatch(1);
        mIsFetchingConfig = true;
        getUserManager().getConfig(new ConfigListener(), TAG);
    }
}
