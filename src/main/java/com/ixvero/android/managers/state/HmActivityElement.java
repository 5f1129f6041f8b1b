/*
 * Records one visited screen: the activity name, the intent that opened it, and the local time at
 * which the element was created.
 */
package com.ixvero.android.managers.state;

import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HmActivityElement
{
    public String activityName;
    public GregorianCalendar timestamp;
    public Intent intent;

    public HmActivityElement(String activityName, Intent intent)
    {
        this.activityName = activityName;
        this.timestamp = (GregorianCalendar) Calendar.getInstance();
        this.intent = intent;
    }

}
