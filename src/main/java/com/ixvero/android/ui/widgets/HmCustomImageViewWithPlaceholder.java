/*
 * Builds the main, placeholder and fail image views in code rather than inflating a layout, so the
 * base class setters work without init(). The main view is added first and starts invisible. The
 * placeholder is a centered square sized from a dimension resource and starts visible. The fail
 * view is centered, wrap-content and invisible. Children added later are drawn over earlier ones,
 * so the placeholder and fail images sit above the main image.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.R;

public class HmCustomImageViewWithPlaceholder extends HmImageViewWithPlaceholder{

	@Override
	public void initialize(Context context){
		imageView = new ImageView(context);
		imageView.setVisibility(INVISIBLE);
		addView(imageView);
		
		// define placeholder_image
		placeHolderView = new ImageView(context);
		// getDimension returns pixels as a float, and the cast drops the fraction, so 48.75
		// becomes 48.
		int	hm_small_placeholder_length = (int) context.getResources().getDimension(R.dimen.hm_small_placeholder_length);
		LayoutParams lp_placeholder = new LayoutParams(hm_small_placeholder_length, hm_small_placeholder_length);
		lp_placeholder.addRule(RelativeLayout.CENTER_IN_PARENT);
		placeHolderView.setLayoutParams(lp_placeholder);
		addView(placeHolderView);
		
		//define failure_image
		failView = new ImageView(context);
		failView.setVisibility(INVISIBLE);	// starts with invisible fail_image
		LayoutParams lp_fail = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_fail.addRule(RelativeLayout.CENTER_IN_PARENT);
		failView.setLayoutParams(lp_fail);
		addView(failView);
	}
	

	public HmCustomImageViewWithPlaceholder(Context context){
		super(context);
		initialize(context);
	}

	public HmCustomImageViewWithPlaceholder(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize(context);
	}

	public HmCustomImageViewWithPlaceholder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize(context);
	}
}
