/*
 * Splits each reminder string such as "15 Minutes" into a number and a unit and shows them in two
 * text views of a row, for the list that HmRemindersDialogActivity fills.
 */
package com.ixvero.android.ui.tours;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvero.android.R;
import com.ixvero.android.ui.controls.HmTextView;

import java.util.List;

class HmReminderListAdapter extends ArrayAdapter<String> {

    private final Context context;

    HmReminderListAdapter(Context context, List<String> values) {
        // The -1 row resource goes unused for these rows because getView below inflates its own
        // layout.
        super(context, -1, values);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_reminder_list, parent, false);
        HmTextView timeSpanTextView = (HmTextView) rowView.findViewById(R.id.hm_reminder_time_span);
        HmTextView timeSpanTypeTextView = (HmTextView) rowView.findViewById(R.id.hm_reminder_time_span_type);

        // Items are "<value> <unit>", e.g. "15 Minutes"
        String[] vals = getItem(position).split("\\s+");
        // A row is filled only when the item splits into exactly two tokens; any other item, e.g.
        // "1 Big Day", leaves both text views as inflated.
        if (vals.length == 2) {
            timeSpanTextView.setText(vals[0]);
            timeSpanTypeTextView.setText(vals[1]);
        }

        return rowView;
    }
}
