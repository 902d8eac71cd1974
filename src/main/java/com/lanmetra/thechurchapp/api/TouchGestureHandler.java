package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds touches on one view into a GestureDetector and reports taps, scroll direction and fast
 * vertical flings to the callback.
 */
public class TouchGestureHandler {
	private GestureCallback callback;
	private GestureDetector gestureDetector;
	private View touchView;

	public interface GestureCallback {
		/**
		 * Called when the gesture handler is notified about a touch event.
		 */
		public void onTouchEvent(View view, MotionEvent motionEvent);
		
		/**
		 * Called when the user scrolls up or down the view.
		 */
		public void onScrollDirection(boolean isScrollingUp);
		
		/**
		 * Called when the user taps the view.
		 */
		public void onTap();
		
		/**
		 * Called on a fast vertical fling while the view is scrolled.
		 */
		public void onFastFling();
	}
	
	public TouchGestureHandler(Context context, View view, GestureCallback callback) {
		this.callback = null;
		this.gestureDetector = null;
		this.touchView = null;
		// If any argument is null, the handler stays inert: no touch listener is attached and
		// every field stays null.
		if(context == null || view == null || callback == null) return;
		
		this.callback = callback;
		this.gestureDetector = new GestureDetector(context, createGestureListener());
		attachTouchListener(view);
	}
	
	/**
	 * Creates a gesture listener that forwards taps, scrolls and flings to the callback.
	 */
	public GestureDetector.SimpleOnGestureListener createGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				if(callback != null) {
					callback.onTap();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				if(callback != null) {
					// only applies to scroll views
					boolean isScrolling = touchView.getScrollY() > 0;
					float minVelocity = 5000;
					if(isScrolling && Math.abs(velocityY) >= minVelocity) {
						// notify about a fast vertical fling
						callback.onFastFling();
					}
				}

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {  
			    // only notify if actually scrolled far enough
			    if(callback != null && Math.abs(distanceY) > 50) {
			    	callback.onScrollDirection(distanceY < 0);
			    }

				return true;
			}
		};
	}
	
	public void attachTouchListener(View view) {
		touchView = view;
		touchView.setOnTouchListener(new View.OnTouchListener() {
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
               if(callback != null) {
               	callback.onTouchEvent(v, event); 
               }

               if(gestureDetector != null) {
               	gestureDetector.onTouchEvent(event);
               }
                
               // Returning false leaves the event to the view's own handling, so scrolling keeps
               // working while the detector observes.
               return false;
            }
         });
	}
}
