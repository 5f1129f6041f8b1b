/*
 * Shows a list of strings in a spinner, using one layout for the closed view and another for the
 * dropdown rows.
 */
package com.ixvero.android.ui.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvero.android.HmApplication;
import com.ixvero.android.ui.controls.HmTextView;

import java.util.List;

/**
 * Standard implementation of a Spinner Adapter.
 */
public class StandardSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * The same list object that was passed to the constructor and to ArrayAdapter.
     */
    public List<String> mItems;

    private int mResource;
    private int mDropdownResource;

    public StandardSpinnerAdapter(Context context, int textViewResourceId, int dropDownResource, List<String> objects) {
        super(context, textViewResourceId, objects);

        mResource = textViewResourceId;
        mDropdownResource = dropDownResource;
        mItems = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates a new view on each call without a parent, so the root's layout parameters are
        // not applied; the layout must hold an HmTextView with id android.R.id.text1.
        View view = HmApplication.getInstance().getLayoutInflater().inflate(mResource, null, false);

        HmTextView textView = (HmTextView) view.findViewById(android.R.id.text1);
        textView.setText(getItem(position));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Works like getView but with the dropdown layout, which must meet the same text1
        // requirement.
        View view = HmApplication.getInstance().getLayoutInflater().inflate(mDropdownResource, null, false);

        HmTextView textView = (HmTextView) view.findViewById(android.R.id.text1);
        textView.setText(getItem(position));

        return view;
    }
}
