/*
 * Inflates the large layout into itself and finds its main, fail and placeholder views through
 * init().
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvero.android.R;

public class HmLargeImageViewWithPlaceholder extends HmImageViewWithPlaceholder{

	@Override
	public void initialize(Context context){
		// Each constructor calls this right after super, so the views exist before any setter
		// runs.
		inflate(context, R.layout.framelayout_large_image_view_with_placeholder, this);
		init();
	}

	public HmLargeImageViewWithPlaceholder(Context context){
		super(context);
		initialize(context);
	}

	public HmLargeImageViewWithPlaceholder(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize(context);
	}

	public HmLargeImageViewWithPlaceholder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize(context);
	}
}
