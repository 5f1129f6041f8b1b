/*
 * Tracks app-wide UI state: it registers itself for activity lifecycle callbacks and debounces
 * pauses, so listeners hear of a move to the background only when no activity resumes within
 * BACKGROUND_DELAY milliseconds. It also keeps a stack of screen records, which handleNewActivity
 * resets at root screens and the pop methods unwind. Alongside these it holds lock-guarded
 * getting-started and search list/map states and a map of started activity names. The last toolbar
 * tab is kept too, and restoreToolbar uses it to relaunch that tab's screen in a fresh task.
 */
package com.ixvero.android.managers.state;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class HmStateManager
        extends HmBaseManager
        implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = HmStateManager.class.getSimpleName();

    // transitionary states
    public static final int GETTING_STARTED_STATE_UNINITIALIZED = -1;
    public static final int GETTING_STARTED_STATE_ENTER_PHONE = 0;
    public static final int GETTING_STARTED_STATE_VERIFYING = 1;
    public static final int GETTING_STARTED_STATE_CREATING_USER = 2;
    public static final int GETTING_STARTED_STATE_HAVING_TROUBLE = 3;

    /**
     * Milliseconds between a pause and the background transition. A resume inside this window
     * cancels the pending transition, so switching from one activity to another does not count as
     * leaving the app.
     */
    public static final long BACKGROUND_DELAY = 500;

    public static final int SEARCH_TAB_LIST_STATE_NONE = 0;
    public static final int SEARCH_TAB_LIST_STATE_LIST = 1;

    public static final int SEARCH_TAB_STATE_UNINITIALIZED = -1;
    public static final int SEARCH_TAB_STATE_LIST = 0;
    public static final int SEARCH_TAB_STATE_MAP = 1;
    /**
     * These locks are static, so every instance shares them; one guards listMapState and the other
     * gettingStartedState.
     */
    private static final Object listMapStateLock = new Object();
    private final static Object gettingStartedStateLock = new Object();
    /**
     * Not set in the constructor, so it holds the int default 0 until setGettingStartedState is
     * called; 0 equals GETTING_STARTED_STATE_ENTER_PHONE.
     */
    private int gettingStartedState;

    public static final int TOOLBAR_LAST_TAB_NONE = -1;
    public static final int TOOLBAR_LAST_TAB_DASHBOARD = 1;
    public static final int TOOLBAR_LAST_TAB_SEARCH = 2;
    public static final int TOOLBAR_LAST_TAB_PROFILE = 3;
    public static final int TOOLBAR_LAST_TAB_MORE = 4;
    /**
     * restoreToolbar acts only when this is above TOOLBAR_LAST_TAB_NONE. Before initializeState
     * runs, it holds 0, which is greater than -1 but matches no tab case, so restoreToolbar
     * returns false.
     */
    public int mLastToolbarTab;

    private SharedPreferences preferences;

    private Application application;

    private int listMapState;

    private boolean inForeground;

    public boolean mGettingInitialized;

    public int mFragmentInstance = 1;

    /**
     * Holds names passed to starting and not yet passed to stopping. Keys are unique, so starting
     * the same name twice keeps a single entry, and the only value ever stored is true.
     */
    private ConcurrentHashMap<String, Boolean> activeStateMap = new ConcurrentHashMap<>();

    /**
     * Screen history managed by handleNewActivity, pushActivity and the two pop methods; the top
     * is the most recently pushed element.
     */
    private Stack<HmActivityElement> activityStack = new Stack<>();

    /**
     * Starts true, so the first resume counts as coming to the foreground and notifies listeners.
     */
    private boolean mInBackground = true;

    /**
     * Pending background transition posted by onActivityPaused. A non-null value means a
     * transition is waiting; onActivityResumed cancels it, and the runnable clears this field when
     * it runs.
     */
    private Runnable mBackgroundTransition;

    /**
     * Listeners are called in registration order. A listener registered twice is called once per
     * entry, and unregisterListener removes one entry at a time.
     */
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, so
     * delayed transitions run on that thread.
     */
    private final Handler mBackgroundDelayHandler = new Handler();

    public interface Listener
    {
        public void onBecameForeground();
        public void onBecameBackground();
    }

    public void registerListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener)
    {
        listeners.remove(listener);
    }

    public boolean isInBackground()
    {
        return mInBackground;
    }

    public int getListMapState()
    {
        synchronized (listMapStateLock)
        {
            return listMapState;
        }
    }

    public void setListMapState(int listMapState)
    {
        synchronized (listMapStateLock)
        {
            this.listMapState = listMapState;
        }
    }

    /**
     * Lifecycle callbacks are registered right away, so pauses and resumes are tracked from
     * construction on.
     */
    public HmStateManager(Application application)
    {
        this.application = application;
        listMapState = SEARCH_TAB_STATE_UNINITIALIZED;
        this.application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Only the toolbar tab is reset here; every other state is left as it was.
     */
    public void initializeState()
    {
        mLastToolbarTab = TOOLBAR_LAST_TAB_NONE;
    }

    public int getGettingStartedState()
    {
        synchronized (gettingStartedStateLock)
        {
            return gettingStartedState;
        }    }

    public void setGettingStartedState(int gettingStartedState)
    {
        synchronized (gettingStartedStateLock)
        {
            this.gettingStartedState = gettingStartedState;
        }
    }

    /**
     * Only the search tab list/map state is reset; the getting-started state, the stack and the
     * toolbar tab are untouched.
     */
    public void clearCache()
    {
        listMapState = HmStateManager.SEARCH_TAB_STATE_UNINITIALIZED;
    }

    public void starting(String activity)
    {
        activeStateMap.put(activity,true);
        HmLog.d(TAG,"starting","y5555 - adding: "+activity+
                "  -- count after put  : "+activeStateMap.size());
    }

    public void stopping(String activity)
    {
        // Stopping a name that was never started leaves the map unchanged.
        if (activeStateMap.containsKey(activity)) activeStateMap.remove(activity);
        HmLog.d(TAG,"stopping","y5555 - removed if contained: "+activity+
                "  -- count after remove  : "+activeStateMap.size());
    }

    /**
     * The result comes from the debounced background flag, not from activeStateMap, so it stays
     * true for up to BACKGROUND_DELAY after the last pause.
     */
    public boolean isInForeground()
    {
        HmLog.d(TAG,"isInForeground","y5555 - inForeGround "+!mInBackground);
        return !mInBackground;
    }

    public void pushActivity(String activity, Intent intent)
    {
        HmActivityElement activityElement = new HmActivityElement(activity,intent);
        activityStack.push(activityElement);
    }

    /**
     * On an empty stack this returns null instead of letting Stack.peek throw.
     */
    public HmActivityElement peekActivity()
    {
        HmActivityElement activityElement;
        if (activityStack.empty())
        {
            activityElement = null;
        } else
        {
            activityElement = activityStack.peek();
        }
        return activityElement;
    }

    /**
     * Removes the top element whatever its name, and returns null when the stack is empty.
     */
    public HmActivityElement popActivity()
    {
        HmActivityElement activityElement=null;
        if (activityStack.empty()) {
            HmLog.d(TAG,"popActivity","efghi - stack empty - returning null ");
            activityElement=null;
        } else {
            HmActivityElement current = activityStack.peek();
            HmLog.d(TAG,"popActivity","efghi - entered - current.activityName name: "+((current == null)?"none":current.activityName));
            activityElement = activityStack.pop();
        }
        return activityElement;
    }

    /**************************************
     *  Pops the top activity only if it has the given name.
     **************************************/
    public HmActivityElement popActivity(String activityName)
    {
        HmActivityElement activityElement;
        HmLog.d(TAG,"popActivity","efghi - entered - activity name: "+activityName);
        if (activityStack.empty()) {
            HmLog.d(TAG,"popActivity","efghi - stack empty - returning null ");
            activityElement=null;
        } else {
            HmActivityElement current = peekActivity();
            HmLog.d(TAG,"popActivity","efghi - entered - current.activityName name: "+((current == null)?"none":current.activityName));
            // For example, with the stack [A, B] and B on top, popActivity("A") returns null and
            // leaves both elements in place, while popActivity("B") removes B.
            if ((current!=null)&&(current.activityName.equals(activityName))) {
                HmLog.d(TAG,"popActivity","efghi - popping "+activityName);
                activityElement = activityStack.pop();
            } else {
                activityElement = null;
            }
        }
        return activityElement;
    }

    /**************************************
     *  Root activities clear the stack; the activity is pushed unless it
     *  is already on top. Returns the previous top element.
     **************************************/
    public HmActivityElement handleNewActivity(String activity, Intent intent)
    {
        HmActivityElement activityElement;
        HmLog.d(TAG,"handleNewActivity","efghi - handleNewActivity: "+activity);
        // The three listed names are root screens: the stack is emptied first, so afterwards it
        // holds only the root.
        switch (activity) {
            case "HmHomeActivity":
            case "HmGettingStartedActivity":
            case "HmDashBoardActivity":
                HmLog.d(TAG,"handleNewActivity","efghi - clearing stack ");
                activityStack.clear();
                break;
        }
        activityElement = peekActivity();
        // For a root, the peek after clearing gives null, so the root is pushed and null is
        // returned. For other names, opening B over [A, B] returns B without pushing, while
        // opening C returns B and pushes C, giving [A, B, C].
        if ((activityElement==null)||(!activityElement.activityName.equals(activity))) {
            HmLog.d(TAG,"handleNewActivity","efghi - pushing activity: "+activity);
            pushActivity(activity,intent);
        }
        return activityElement;
    }

    /**
     * Returns true only when a tab's intent was started. Each intent gets NEW_TASK and CLEAR_TASK,
     * so the existing task is cleared and the tab's screen becomes the new root.
     */
    public boolean restoreToolbar(Context context)
    {
        boolean result;
        if (mLastToolbarTab > TOOLBAR_LAST_TAB_NONE)
        {
            Intent intent = null;
            switch (mLastToolbarTab)
            {
                case TOOLBAR_LAST_TAB_DASHBOARD:
                    intent = HmDashBoardActivity.getIntent(context);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;
                case TOOLBAR_LAST_TAB_SEARCH:
                    intent = HmSearchListingsActivity.getIntent(context);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;
                case TOOLBAR_LAST_TAB_PROFILE:
                    intent = HmProfileActivity.getIntent(context);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;
                case TOOLBAR_LAST_TAB_MORE:
                    intent = HmMoreActivity.getIntent(context);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;
            }
            if (intent!=null) {
                // The activity is started from the application instance; the context argument is
                // used only to build the intent, and NEW_TASK permits a start from outside an
                // activity.
                HmApplication.getInstance().startActivity(intent);
                result=true;
            } else {
                result = false;
            }
        } else {
            result=false;
        }
        return result;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        HmLog.d(TAG,"onActivityResumed","XBACK - Entered");
        // A resume within BACKGROUND_DELAY of a pause means the user moved between activities, so
        // the pending background transition is cancelled.
        if (mBackgroundTransition != null)
        {
            mBackgroundDelayHandler.removeCallbacks(mBackgroundTransition);
            mBackgroundTransition = null;
        }
        // Only the first resume after a background transition notifies listeners; later resumes
        // while in the foreground do nothing.
        if (mInBackground)
        {
            mInBackground = false;
            notifyOnBecameForeground();
            HmLog.d(TAG,"onActivityResumed","XBACK - Application went to foreground");
        }
    }

    private void notifyOnBecameForeground()
    {
        HmLog.e(TAG,"notifyOnBecameForeground","XBACK - Entered");
        // Each listener's exception is logged and swallowed, so one failing listener does not stop
        // the others from being called.
        for (Listener listener : listeners) {
            try {
                listener.onBecameForeground();
            } catch (Exception e) {
                HmLog.e(TAG,"notifyOnBecameForeground","XBACK - listener exception",e);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        HmLog.d(TAG,"onActivityResumed","XBACK - Entered");
        // the app counts as backgrounded only if no activity resumes within the delay
        if (!mInBackground && mBackgroundTransition == null)
        {
            // The guard allows only one pending transition. With a pause at t=0 and a resume at
            // t=300, the transition is cancelled. With no resume, the flag flips at t=500, and a
            // second pause before then adds nothing.
            mBackgroundTransition = new Runnable()
            {
                @Override
                public void run()
                {
                    mInBackground = true;
                    // Clearing the field lets the next pause post a new transition.
                    mBackgroundTransition = null;
                    notifyOnBecameBackground();
                    HmLog.d(TAG,"onActivityResumed","XBACK - Application went to background");
                }
            };
            mBackgroundDelayHandler.postDelayed(mBackgroundTransition, BACKGROUND_DELAY);
        }
    }

    private void notifyOnBecameBackground()
    {
        // Listener exceptions are isolated here the same way: each is logged and the loop goes on.
        for (Listener listener : listeners) {
            try {
                listener.onBecameBackground();
            } catch (Exception e) {
                HmLog.e(TAG,"notifyOnBecameBackground","XBACK - listener exception",e);
            }
        }
    }

    /**
     * This and the callbacks below are required by the interface and do nothing; only resume and
     * pause drive the foreground state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }
}
