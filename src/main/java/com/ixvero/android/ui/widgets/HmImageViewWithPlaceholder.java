/*
 * Holds a main image, a placeholder and a failure image in one RelativeLayout and switches which
 * one shows. Subclasses create the three views in initialize(), either by inflating a layout and
 * calling init() to find them by id or by building them directly. Every setter assumes that has
 * already run. Each setter leaves exactly one of the three views visible.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.R;

public abstract class HmImageViewWithPlaceholder extends RelativeLayout{

	public ImageView			failView;
	public ImageView			imageView;
	public ImageView			placeHolderView;

	public abstract void initialize(Context context);

	/**
	 * Fills the three fields from inflated children by id. A layout without a main view leaves
	 * imageView null and skips hiding it. The layout must contain the fail view id, since that
	 * view is hidden without a null check.
	 */
	public void init(){
		// find imageview_image view
		imageView = (ImageView) findViewById(R.id.hm_main_image_view);

		// find fail_image from layout
		failView = (ImageView) findViewById(R.id.hm_fail_image_view);

		// find placeholder_image image
		placeHolderView = (ImageView) findViewById(R.id.hm_placeholder_view);

		// set invisible imageview_image view
		if(imageView != null)
			imageView.setVisibility(INVISIBLE);
		failView.setVisibility(INVISIBLE);
	}

	public HmImageViewWithPlaceholder(Context context){
		super(context);
	}

	public HmImageViewWithPlaceholder(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public HmImageViewWithPlaceholder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setImage(Drawable image){
		imageView.setImageDrawable(image);
		placeHolderView.setVisibility(GONE);
		failView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
	}

	public void setImageResource(int resID){
		imageView.setImageResource(resID);
		placeHolderView.setVisibility(GONE);
		failView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
	}

	/**
	 * true shows the main image and removes the placeholder, false does the reverse; the fail view
	 * is removed either way.
	 */
	public void toggleMainAndPlaceholder(boolean visible){
		placeHolderView.setVisibility(visible ? GONE : VISIBLE);
		imageView.setVisibility(visible ? VISIBLE : GONE);
		failView.setVisibility(GONE);
	}

	public ImageView getImageView(){
		return imageView;
	}

	public ImageView getFailView(){
		return failView;
	}

	public void setPlaceholderImage(Drawable image){
		placeHolderView.setImageDrawable(image);
		// INVISIBLE rather than GONE keeps the main view's space in the layout while the
		// placeholder shows.
		imageView.setVisibility(INVISIBLE);
		placeHolderView.setVisibility(VISIBLE);
		failView.setVisibility(GONE);
	}

	public void setFailImageResource(int failImageRes){
		failView.setImageResource(failImageRes);
		// Both other views become INVISIBLE here and keep their layout space, whereas the image
		// setters remove them with GONE.
		imageView.setVisibility(INVISIBLE);
		placeHolderView.setVisibility(INVISIBLE);
		failView.setVisibility(VISIBLE);
	}

	public void setPlaceholderImageResource(int placeHolderImageRes){
		placeHolderView.setImageResource(placeHolderImageRes);
		imageView.setVisibility(INVISIBLE);
		placeHolderView.setVisibility(VISIBLE);
		failView.setVisibility(GONE);
	}

	public void setImage(int imageRes){
		imageView.setImageResource(imageRes);
		placeHolderView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
		failView.setVisibility(GONE);
	}

	/**
	 * @return placeHolderView
	 */
	public ImageView getPlaceholderImage(){
		return placeHolderView;
	}

	public void stopAnimation(){
		// Only an AnimationDrawable placeholder is stopped; any other drawable, or a placeholder
		// not yet created, is left alone.
		if(placeHolderView != null && placeHolderView.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) placeHolderView.getDrawable()).stop();
	}
}
