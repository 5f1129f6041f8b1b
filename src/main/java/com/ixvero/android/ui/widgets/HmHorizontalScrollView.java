package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.HorizontalScrollView;

import com.ixvero.android.lib.error.HmLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports every horizontal scroll change, and reports once when scrolling, fling included, has
 * come to rest.
 */
public class HmHorizontalScrollView extends HorizontalScrollView{
	
	private final static String TAG = HmHorizontalScrollView.class.getSimpleName();
	private ScrollViewListener scrollListener;
	private int mLastX;
	private VelocityTracker mVelocityTracker;
	private boolean mActiveScrolling = false;
	private Timer loadTimer = null;
	/**
	 * Wall-clock milliseconds of the last scroll change; while null the stop timer keeps waiting.
	 */
	private Long lastEvent = null;

	public interface ScrollViewListener{
		void onScrollChanged(int x, boolean active);
		void onScrollStop(float vel, int x);
	}
	
	public HmHorizontalScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setScrollListener(ScrollViewListener listener){
		scrollListener = listener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		mLastX = l;
		if(scrollListener != null){
			// active mirrors the touch state kept by onTouchEvent, so listeners can tell a finger
			// drag from later fling movement.
			scrollListener.onScrollChanged(l, mActiveScrolling);			
		}
		lastEvent = new Date().getTime();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(scrollListener != null){
			switch(ev.getAction()){
				case MotionEvent.ACTION_DOWN:
					mActiveScrolling = true;
					if(mVelocityTracker != null){
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(ev);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(mVelocityTracker != null){
						mActiveScrolling = false;
						// Unit 1 means pixels per millisecond, so a flick reads as 2.0 rather than
						// 2000.
						mVelocityTracker.computeCurrentVelocity(1);
						getLoadTimer();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Acquire a VelocityTracker object to track all pointer
					// motions
					try{
						mVelocityTracker.addMovement(ev);
					}catch(NullPointerException e){
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(ev);
					}
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Only one timer exists at a time; calling again while it runs returns the same one.
	 */
	public Timer getLoadTimer(){
		if(loadTimer == null){
			LoadTimerTask mLoadTask = new LoadTimerTask();
			loadTimer = new Timer();
			
			//set a new Timer
			loadTimer.schedule(mLoadTask, 0, 20);//20 millisec.
		}
		return loadTimer;
	}

	

	
	/**
	 * Runs on the Timer's thread and posts each check to the UI thread, where the touch and scroll
	 * handlers set the same fields, so onScrollStop is called on the UI thread.
	 */
	private class LoadTimerTask extends TimerTask{

		@Override
		public void run(){
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run(){
					Date currentDate;
					// scrolling counts as stopped once no scroll change came for 50 ms; a check
					// still queued after the timer was cleared does nothing
					if(loadTimer != null && lastEvent != null){
						currentDate = new Date();
						// Stopped means more than 50 ms without a scroll change; with a 20 ms poll
						// this is noticed 50 to 70 ms after the last change.
						if(currentDate.getTime() - lastEvent > 50){
							//clear timer
							loadTimer.cancel();
							loadTimer.purge();
							loadTimer = null;
							HmLog.d(TAG, "calling onScrollStop", "abcde: mLastX: "+mLastX);
							
							// Velocity is negated: a finger moving left gives negative velocity
							// while x grows.
							scrollListener.onScrollStop(-mVelocityTracker.getXVelocity(), mLastX);
						}				
					}
				}
			});
		}
	}
}
