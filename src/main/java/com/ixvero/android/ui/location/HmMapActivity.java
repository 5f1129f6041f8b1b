/*
 * Shows the map location screen by inflating its layout on top of the toolbar base activity;
 * onResume and onClick only pass through to the superclass.
 */
package com.ixvero.android.ui.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvero.android.R;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;

public class HmMapActivity extends HmToolbarActivity implements View.OnClickListener {

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, HmMapActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds the intent against the application context instead of the caller's context and leaves
     * launching it to the caller, unlike startActivity above, which uses the caller's context.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context.getApplicationContext(), HmMapActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Click listeners
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
