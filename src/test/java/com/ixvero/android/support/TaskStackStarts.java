package com.ixvero.android.support;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host part for TaskStackBuilder.startActivities: on SDK 35 it reaches
 * Instrumentation.execStartActivitiesAsUser, which Robolectric does not record, so a test saw none
 * of those starts. With @Config(shadows = TaskStackStarts.class) each intent of the stack is
 * recorded in order like any other start (getNextStartedActivity answers the top one first).
 */
@Implements(Instrumentation.class)
public class TaskStackStarts extends ShadowInstrumentation {

    @Implementation
    protected int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent[] intents, Bundle options, int userId) {
        execStartActivities(who, contextThread, token, target, intents, options);
        return 0;
    }
}
