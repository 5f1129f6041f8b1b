/*
 * Switches placeholders in the same way as the three-view base widget, but it has only a main view
 * and a placeholder view, both HmSquareImageView. It has no failure image. Subclasses fill the
 * fields in initialize(), by inflating a layout and calling init(), before any setter is used.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.R;
import com.ixvero.android.ui.controls.HmSquareImageView;

public abstract class HmSquareImageViewWithPlaceholder extends RelativeLayout{

	public HmSquareImageView	imageView;
	public HmSquareImageView	placeHolderView;

	public abstract void initialize(Context context);

	/**
	 * The casts require the children at these ids to be HmSquareImageView instances, or a
	 * ClassCastException is thrown. A missing main view leaves imageView null and skips hiding it.
	 */
	public void init(){
		// find imageview_image view
		imageView = (HmSquareImageView) findViewById(R.id.hm_main_image_view);

		// find placeholder_image image
		placeHolderView = (HmSquareImageView) findViewById(R.id.hm_placeholder_view);

		// set invisible imageview_image view
		if(imageView != null)
			imageView.setVisibility(INVISIBLE);
	}

	public HmSquareImageViewWithPlaceholder(Context context){
		super(context);
	}

	public HmSquareImageViewWithPlaceholder(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public HmSquareImageViewWithPlaceholder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setImage(Drawable image){
		imageView.setImageDrawable(image);
		placeHolderView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
	}

	/**
	 * true shows the main image and removes the placeholder; false does the reverse.
	 */
	public void toggleMainAndPlaceholder(boolean visible){
		placeHolderView.setVisibility(visible ? GONE : VISIBLE);
		imageView.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * The field is returned as a plain ImageView, which HmSquareImageView extends.
	 */
	public ImageView getImageView(){
		return imageView;
	}

	public void setPlaceholderImage(Drawable image){
		placeHolderView.setImageDrawable(image);
		// INVISIBLE keeps the main view's space while the placeholder shows, whereas the image
		// setters remove the placeholder with GONE.
		imageView.setVisibility(INVISIBLE);
		placeHolderView.setVisibility(VISIBLE);
	}

	public void setImage(int imageRes){
		imageView.setImageResource(imageRes);
		placeHolderView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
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
