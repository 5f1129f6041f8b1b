/*
 * Shows a dialog-style list of reminder lead times that fit before a target time and returns the
 * chosen one to the caller as an activity result. Callers build the launch Intent with getIntent,
 * which stores the target calendar. onCreate reads that calendar back before it builds the list,
 * because getRemindersList needs it. Picking a row returns RESULT_OK with the number and the unit
 * as extras. The buttons and the back key end the activity with only a result code.
 */
package com.ixvero.android.ui.tours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.R;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class HmRemindersDialogActivity extends HmBaseActivity implements View.OnClickListener {

    public static String KEY_TIME_SPAN = "KeyTimeSpan";
    public static String KEY_TIME_SPAN_TYPE = "KeyTimeSpanType";
    public static String KEY_TARGET_TIME = "KeyTargetTime";

    public ListView mListView;

    private GregorianCalendar mTargetTime;

    /**
     * The calendar travels as a Serializable extra, and onCreate casts it back to
     * GregorianCalendar.
     */
    static public Intent getIntent(Context context, GregorianCalendar targetTime) {
        Intent intent = new Intent(context, HmRemindersDialogActivity.class);
        intent.putExtra(KEY_TARGET_TIME, targetTime);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to run before createSpinnerDropDown, since the list of options is filtered by
        // the minutes left until this time.
        mTargetTime = (GregorianCalendar) getIntent().getSerializableExtra(KEY_TARGET_TIME);

        Crashlytics.setString("activity", getClass().getSimpleName());
        setContentView(R.layout.hm_activity_reminders_dialog);

        createSpinnerDropDown(this.getWindow().getDecorView());
    }


    @Override
    public void onClick(View v) {
        Intent resultIntent = new Intent();
        // Both buttons finish without extras, and a click from any other view id finishes without
        // setting a result.
        switch (v.getId()) {
            case R.id.hm_dialog_negative_button:
                setResult(Activity.RESULT_CANCELED, resultIntent);
                break;
            case R.id.hm_dialog_positive_button:
                setResult(Activity.RESULT_OK, resultIntent);
                break;
            default:
                break;
        }
        finish();
    }

    private List<String> getRemindersList() {

        List<String> list = new ArrayList<>();
        // An option is added only when strictly more minutes remain than it spans: with 90 minutes
        // left the list is 5, 15 and 30 Minutes and 1 Hour, and with 5 or fewer it is empty.
        long minutes = Helper.getMinutesDifferenceFromTargetTime(mTargetTime);

        if(minutes > 5)
            list.add("5 Minutes");
        if(minutes > 15)
            list.add("15 Minutes");
        if(minutes > 30)
            list.add("30 Minutes");
        if(minutes > 60)
            list.add("1 Hour");
        if(minutes > 120)
            list.add("2 Hours");
        if(minutes > 1440)
            list.add("1 Day");
        if(minutes > 2880)
            list.add("2 Days");

        return list;
    }

    private void createSpinnerDropDown(View view) {

        mListView = (ListView) view.findViewById(R.id.hm_appt_reminders_listview);

        HmReminderListAdapter listAdapter = new HmReminderListAdapter(this, getRemindersList());
        mListView.setAdapter(listAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) mListView.getAdapter().getItem(position);
                String[] vals = item.split("\\s+");
                if (vals.length == 2) {
                    // Only the leading number is parsed, so "1 Hour" gives 1 with the unit "Hour",
                    // and the unit extra sets the scale of the value.
                    Integer timeSpanValue = Integer.parseInt(vals[0]);
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    returnIntent.putExtra(KEY_TIME_SPAN, timeSpanValue);
                    returnIntent.putExtra(KEY_TIME_SPAN_TYPE, vals[1]);
                    finish();
                }
            }
        });

        // Set the height based on children view
        UiHelper.setListViewHeightBasedOnChildren(mListView);

    }

    @Override
    public void onBackPressed() {
        // Back sets RESULT_CANCELED with no data Intent, while the negative button passes an empty
        // one.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
