/*
 * Inflates the small square layout into itself and finds its main and placeholder views through
 * init().
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvero.android.R;

public class HmSmallSquareImageViewWithPlaceholder extends HmSquareImageViewWithPlaceholder{

	@Override
	public void initialize(Context context){
		// Each constructor calls this right after super, so both views exist before any setter
		// runs.
		inflate(context, R.layout.framelayout_small_square_image_view_with_placeholder, this);
		init();
	}

	public HmSmallSquareImageViewWithPlaceholder(Context context){
		super(context);
		initialize(context);
	}

	public HmSmallSquareImageViewWithPlaceholder(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize(context);
	}

	public HmSmallSquareImageViewWithPlaceholder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize(context);
	}
}
