package com.aw.ldlogFree;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holder for custom view classes.
 */
public class CcustomViews {
	
	// FrameLayout for tab content
	// captures touch events to perform swipe gestures
	public static class TabContentLayout extends FrameLayout {

		private boolean swiping = false;
		private float downX=0;
		private float downY=0;
		private int swipeDistance = 150;
		private int touchSlop = 8;
		private boolean swipeHandled = false;
		private int pageIndex = -1;
		
		private boolean dragging = false;
		
		private MotionEvent downEvent = null;
		private boolean longPressCancelled = false;
		private boolean longPressDispatched = false;
		private Handler handler = new Handler();
		public final Runnable longPressRunnable = new SwipeLongPressRunnable(this);
	    
	    public TabContentLayout(Context context) {
	        this(context, null);
	    }
	    public TabContentLayout(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	    }
	    public TabContentLayout(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        
	        swipeDistance = getResources().getInteger(R.integer.Swipe_Distance_horizontal);
	        swipeDistance = DisplayUtils.dpToPx(swipeDistance, getResources().getDisplayMetrics().density);
	        // calculate touchslop in pixel dependent on screen res
	        touchSlop = DisplayUtils.dpToPx(touchSlop, getResources().getDisplayMetrics().density);
	        // The system scaled slop minus one is used with the <= and >= tests below. For a
	        // system slop of 16 px, a 15 px move already counts as dragging.
	        touchSlop = (int)ViewConfiguration.get(context).getScaledTouchSlop() - 1;
	        
	        inflate(context, R.layout.tabcontentlayout, this);
	    }
	    
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent motion) {
	    	// Returning true takes the gesture away from child views; false lets them receive it.
	    	return handleTouch(motion, 0);
	    }
	    
	    private void cancelLongPress () {
	  		handler.removeCallbacks(longPressRunnable);
	    }
	    
	    private void resetSwipe () {
	    	swiping = false;
	    	longPressCancelled = true;
	    	
	    	cancelLongPress();
	    }
	    
	  	private boolean handleTouch (MotionEvent motion, int startAttempts) {
	  		
	  		final int action = motion.getAction();
	  		
	  		// true: intercept the event
	  		boolean intercept = false;
	  		
	  	    switch (action) {
	  	    
	  	        case MotionEvent.ACTION_DOWN: {
	  	            // user started touching the screen
	  	        	
	  	            swiping = true;
	  	            downX = motion.getX();
	  	            downY = motion.getY();
	  	            
	  	            dragging = false;
	  	            
	  	            if (downEvent != null) {
	  	            	downEvent.recycle();
	  	            }
	  	            downEvent = MotionEvent.obtain(motion);
	  	            // The page index is read fresh on each down. A negative index means no area
	  	            // that can be clicked or swiped, and the whole gesture is intercepted.
	  	            pageIndex = ((Amain)getContext()).getPageIndex();
	  	            swipeHandled = false;
	  	            longPressCancelled = false; 
	  	            longPressDispatched = false; 
	  	            
	  	            if (pageIndex >= 0) {
		  	            // Long press is only armed on pages 0 and 2.
		  	            if (pageIndex == 0 || pageIndex == 2) {
		  	            	// start a delay timer for long press
		  	        		handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
		  	            }
	  	            } else {
	  	            	// no display area that can be clicked/swiped
	  	            	intercept = true; 
	  	            }
	  	            
	  	            break;
	  	        }
	  	        
	  	        case MotionEvent.ACTION_MOVE: {
	  	        	
		  	    	swiping = false;
	  	        	
	  	        	// The move re-dispatched by triggerLongPress is consumed here and clears the
	  	        	// flag.
	  	        	if (longPressDispatched) {
	  	        		longPressDispatched = false;
	  	        		
	  	        		// do not run any further processing
	  	        		intercept = true;
		  	    		break;
	  	        	}
	  	        	
	  	        	if (!longPressCancelled) {
		  	        	if (pageIndex >= 0) {
			  	        	// switch Tab if finger is moved beyond swipe distance and swipe handling is not locked
			  	        	
			  	        	if (downX > 0 && !swipeHandled && !longPressCancelled) {
			  	        		
			  	        		if (!dragging) {
				  	        		// if the finger is moved beyond touch slop, cancel the long press callback
				  	        		dragging = isBeyondTouchSlop (motion.getX(), motion.getY());
				  	        		if (dragging) {
				  	        			cancelLongPress();
				  	        		}
			  	        		}
			  	        		
			  	        		if (checkSwipe(motion.getX())) {
			  	        			// swipe handled
			  	        			intercept = true;
			  	        			break;
			  	        		}
			  	        	}
		  	        	}
	  	        	}
	  	        	break;
	  	        }
	  	        
	  	        case MotionEvent.ACTION_UP: {
	  	        	// user stopped touching the screen,
	  	        	
	  	        	swiping = false;
	  	        	
	  	        	if (!longPressCancelled && pageIndex >= 0 && downX > 0 && !swipeHandled) {
	  	        		if (checkSwipe(motion.getX())) {
		  	        		intercept = true;
	  	        		} else {
	  	        			// not swiped, try for click event
	  	        			
	  	        			if (pageIndex == 0 || pageIndex == 2) {
	  	        	        	// stop handler to cancel long press action
	  	        				cancelLongPress();
				  	        		
				  	        	if (!dragging) {
				  	        		((Amain)getContext()).onPageClick();
				  	        		intercept = true;
				  	        	}
	  	        			}
	  	        		}
	  	        		
	  	        		// handle event only if there was a swipe action or a page click
		  	    		break;
	  	        	}
	  	        	
	  	        	// reset
	  	        	downX = 0;
	  	        	// An UP without a swipe or click on a handled page is still intercepted, and
	  	        	// the gesture is reset.
	  	        	intercept = true;
		  	    	break;
		  	    }
	  	        
	  	        case MotionEvent.ACTION_CANCEL: {
	  	        	// gesture taken away, stop any pending long press
	  	        	resetSwipe();
	  	        	break;
	  	        }
	  	    }
	  	    return intercept;
		  }
	  	
	  	private boolean checkSwipe (float x) {
	  		
	  		boolean swiped = false;
	  		
  			// With downX 400 and distance 150, a finger past x<250 switches by -1, and past x>550
  			// by +1.
  			if(x < downX - swipeDistance) { // if swipe to left

  				// downX is cleared so one gesture cannot switch pages twice.
  				downX = 0;
  				// stop handler to cancel long press action
  				cancelLongPress();
  				
		        ((Amain)getContext()).switchPage(-1);
  				
  				swiped = true;
  			} else if(x > downX + swipeDistance) { // if swipe to right
  				
  				downX = 0;
  				// stop handler to cancel long press action
  				cancelLongPress();
	  			
  				((Amain)getContext()).switchPage(1);
  					
	  			swiped = true;
  			}
  			
  			return swiped;
	  	}
	  	
	  	private boolean isBeyondTouchSlop (float touchX, float touchY) {
	  		return (touchX <= downX - touchSlop || touchX >= downX + touchSlop 
  				  || touchY <= downY - touchSlop || touchY >= downY + touchSlop); 
	  	}
	  	
	  	final void triggerLongPress(){  
	  		// Runs from the handler after the long press timeout. It does nothing if the touch was
	  		// cancelled, became a drag, or has no stored down event.
	  		if (!longPressCancelled && !dragging && downEvent != null) {
	  			resetSwipe();
	  			longPressDispatched = true;
	  			downEvent.setAction(MotionEvent.ACTION_MOVE);
	  			dispatchTouchEvent(downEvent);
	  	        // This blocks any swipe for the rest of the gesture once the long press has fired.
	  	        swipeHandled = true;
	  			
		  		((Amain)getContext()).onPageLongPress();  			
	  		}
	  	}
	}
}
