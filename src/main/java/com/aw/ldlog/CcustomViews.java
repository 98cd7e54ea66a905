package com.aw.ldlog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.aw.ldlogFree.R;

public class CcustomViews {
	/**
	 * Static, so shared by every instance of both views; 150 until a TabContentLayout is built,
	 * after which the last one built sets it for all.
	 */
	static private int swipeThreshold = 150;
	/**
	 * Set only by TabContentLayout on ACTION_DOWN; SwipeableScrollView reads this and swipeLatched
	 * but never resets them.
	 */
	static private float touchStartX = 0;
	static private boolean swipeLatched = false;
	static private boolean swipeBlocked = false;
	
	
    public static class RefImageView extends ImageView {
    	private String refName = "";
    	
    	/**
    	 * Only this constructor exists, so the view is created in code; XML inflation needs a
    	 * (Context, AttributeSet) constructor.
    	 */
    	public RefImageView (Context context) {
    		super(context);
    	}
    	
		public String getRefName() {
			return refName;
		}

		public void setRefName(String refName) {
			this.refName = refName;
		}
    }
	
	public static class TabContentLayout extends FrameLayout {
		//allow to switch tabs by swiping horizontal on all tab screens

		
		public TabContentLayout (Context context) {
			this(context, null);
		}

		public TabContentLayout (Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public TabContentLayout (Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);				
			
			float density = getResources().getDisplayMetrics().density;
			swipeThreshold = getResources().getInteger(R.integer.Swipe_Distance_horizontal);
			swipeThreshold = NavFormat.roundScaled(swipeThreshold, density);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				swipeLatched = false;
				touchStartX = event.getRawX();
				
				//1st check if there is a sub menu or other popup visible -> close it, do nothing in Amain
				if (((Amain)getContext()).handleBackPressed() == true) { swipeBlocked = true; return true; }
				else swipeBlocked = false; //if no  sub menu closed -> allow scrolling or swiping again

			}
			// Returning true takes the gesture from the children, which get ACTION_CANCEL, and
			// later events come to onTouchEvent.
			if (handleSwipe(event) == true) return true;
			else return false; //pass through touch event

		}
		
		@Override
		public boolean onTouchEvent (MotionEvent event) {
			handleSwipe(event);
			// Always consumes, so the rest of the gesture keeps arriving here.
			return true;
		}

		private boolean handleSwipe(MotionEvent event) {
			//check if user is swiping left or right
			//return true when swipe has occured
			
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (swipeLatched == true || swipeBlocked == true) return true; //ignore redundant events and swipe when blocked
				
				// Raw screen X with strict limits: from 500 with threshold 150, below 350 calls
				// switchTab(-1), above 650 switchTab(1). getContext() must be an Amain.
				if (event.getRawX() < (touchStartX - swipeThreshold)) {
					((Amain)getContext()).switchTab(-1);
					// One tab switch per gesture; cleared only on the next ACTION_DOWN.
					swipeLatched = true;
					return true;
				}
				else if (event.getRawX() > (touchStartX + swipeThreshold)) {
					((Amain)getContext()).switchTab(1);
					swipeLatched = true;
					return true;
				}
			}
			return false;
		}
	}
	

	
	public static class SwipeableScrollView extends ScrollView { //used for main view, allow to switch tabs
		private boolean swipeable = true;
		
		public SwipeableScrollView (Context context) {
			this(context, null);
		}

		public SwipeableScrollView (Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SwipeableScrollView (Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);				

		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if (swipeable == true) {
				if (handleSwipe(event) == true) return true;
				else return super.onInterceptTouchEvent(event);

			}
			else return super.onInterceptTouchEvent(event);
		}
		
		@Override
		public boolean onTouchEvent (MotionEvent event) {
			if (swipeable == true) {
				// Consumed without reaching ScrollView, so there is no scrolling either while
				// blocked.
				if (swipeBlocked == true) return true; //block swiping when  sub menu is visible
				
				if (handleSwipe(event) == true) return true;
				else return super.onTouchEvent(event);
			}
			else return super.onTouchEvent(event);
		}

		public void setIsSwipeable(boolean swipeable) {
			this.swipeable = swipeable;
		}

		private boolean handleSwipe(MotionEvent event) {
			//check if user is swiping left or right
			//return true when swipe has occured
			
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (swipeLatched == true || swipeBlocked == true) return true; //ignore redundant events and swipe when blocked
				
				if (event.getRawX() < (touchStartX - swipeThreshold)) {
					((Amain)getContext()).switchTab(-1);
					swipeLatched = true;
					return true;
				}
				else if (event.getRawX() > (touchStartX + swipeThreshold)) {
					((Amain)getContext()).switchTab(1);
					swipeLatched = true;
					return true;
				}
			}
			return false;
		}
		
	}
	

}
