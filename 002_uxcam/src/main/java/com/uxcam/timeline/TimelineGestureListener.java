package com.uxcam.timeline;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;

import com.uxcam.ServiceHandler;
import com.uxcam.activity.UXCamWebviewActivity;
import com.uxcam.datamodel.EventBatch;
import com.uxcam.datamodel.GestureData;
import com.uxcam.util.AppUtils;
import com.uxcam.video.screen.ScreenCaptureManager;

import java.util.Calendar;

/**
 * The gesture listener class.Is set against the current context active.
 * Records the scrolling,pinch,tap gestures etc.
 */
public class TimelineGestureListener extends SimpleOnScaleGestureListener implements OnDoubleTapListener, OnGestureListener {
	private float lastX, lastY;
	/**
	 * onDown copies tapConfirmed into afterTap, and onScroll records only while afterTap is false.
	 * tapConfirmed is set by a confirmed tap, a scale or a fling, and is cleared only by a fling
	 * with more than 250 px vertical travel.
	 */
	boolean afterTap=true;
	boolean tapConfirmed=false;
	private static final String tag=TimelineGestureListener.class.getSimpleName();
	public EventBatch currentPage;
	private Context context;
	/**
	 * recordEvent replaces this context with the activity on screen, since one listener serves
	 * every page and activity.
	 */
	public TimelineGestureListener(){
		context=AppUtils.getContext();
	}
	@Override 
	public boolean onDoubleTap(MotionEvent e){
		recordEvent(1, e.getX(), e.getY()); // double tap
		return false;
	}
	@Override 
	public boolean onDoubleTapEvent(MotionEvent e){ 
		return false;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		tapConfirmed=true;
		recordEvent(0, e.getX(), e.getY()); // tap
		return false; 
	}

	@Override
	public boolean onDown(MotionEvent e) {
		this.lastX=e.getX();
		this.lastY=e.getY();
		if(tapConfirmed ) afterTap=true;
		else afterTap = false;
		
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result=false;
		try{
			// A fling with more than 250 px vertical travel is not recorded and clears
			// tapConfirmed.
			if(Math.abs(e1.getY()-e2.getY())>250){ 
				tapConfirmed=false;
				return false;
			}
			// Horizontal cases are tested first, so travel over 120 px on both axes counts as left
			// or right. Each case requires a velocity over 200 along its own axis.
			if(e1.getX()-e2.getX()>120 && Math.abs(velocityX)>200){
				recordEvent(4, e1.getX(), e1.getY()); // swipe left
			}else if(e2.getX()-e1.getX()>120 && Math.abs(velocityX)>200){
				recordEvent(5, e1.getX(), e1.getY()); // swipe right
			}else if(e1.getY()-e2.getY()>120 && Math.abs(velocityY)>200){
				recordEvent(2, e1.getX(), e1.getY()); // swipe up
			}else if(e2.getY()-e1.getY()>120 && Math.abs(velocityY)>200){
				recordEvent(3, e1.getX(), e1.getY()); // swipe down
			}
			// Set even when no swipe case matched.
			tapConfirmed=true;
		}catch(Exception ex){
		}
		return result; 
	}
	@Override 
	public void onLongPress(MotionEvent e) {
		recordEvent(9,e.getX(),e.getY()); // long press
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(!afterTap) recordEvent(6,e2.getX(),e2.getY()); // scroll
		return false ; 
	}
	@Override
	public void onShowPress(MotionEvent e) { 
		// This also records a type 0 entry, so one press can produce two tap entries together with
		// onSingleTapConfirmed.
		recordEvent(0,e.getX(),e.getY()); // tap
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) { 
		return false; 
	}
	@Override
	public boolean onScale(ScaleGestureDetector detector){
		tapConfirmed=true;
		// Uses the last onDown point, not the scale focus.
		if(detector.getScaleFactor()<1.0f){
			recordEvent(8,lastX,lastY); // pinch in
		}else{
			recordEvent(7,lastX,lastY); // pinch out
		}
		return false;
	}

	public final void setPage(EventBatch page){
		currentPage=page;
		recordEvent(15,0,0); // new page
	}
	private void recordEvent(int gestureType,float x,float y){
		int timestamp=AppUtils.getElapsedTime(ServiceHandler.getCalendar(),Calendar.getInstance());
		GestureData gesture;
		context=AppUtils.getContext();
		gesture=new GestureData(gestureType, timestamp);
		gesture.positionX=x;
		gesture.positionY=y;
		View view=((Activity)context).getWindow().getDecorView();
		int locationOnScreen[] = new int[2];
		// Raw coordinates are offset by the decor view's position on screen.
		view.getLocationOnScreen(locationOnScreen);
		gesture.positionY+=locationOnScreen[1];
		gesture.positionX+=locationOnScreen[0];
		// Without a current page, the gesture is built and transformed but never stored.
		if(currentPage!=null){
			if(context instanceof UXCamWebviewActivity){
				if(UXCamWebviewActivity.webView!=null){
				    int[] loc = {0, 0};  // x and y position arrays.
				     UXCamWebviewActivity.webView.getLocationInWindow(loc);
				    float[] data = new float[2];
				    data[0] = gesture.positionX;
				    data[1] = gesture.positionY;
				    float newX,newY;
					// Converts to webview content coordinates: add the scroll and subtract the
					// webview's window position. A result below 1 drops the subtraction; for
					// example x 50, scroll 0, left 100 gives -50, so 50 is used. Only pageX and
					// pageY change.
					newX = gesture.positionX+UXCamWebviewActivity.webView.getScrollX()-loc[0];
					newY = gesture.positionY+UXCamWebviewActivity.webView.getScrollY()-loc[1];
					newX=newX<1?gesture.positionX+UXCamWebviewActivity.webView.getScrollX():newX;
					newY=newY<1?gesture.positionY+UXCamWebviewActivity.webView.getScrollY():newY;
					gesture.pageX=newX;
					gesture.pageY=newY;

				}
			}else if(ScreenCaptureManager.dialog!=null && ScreenCaptureManager.dialog.isShowing()){
				adjustForView(gesture, ScreenCaptureManager.dialog.getWindow().getDecorView());
			}else if(ScreenCaptureManager.popupWindow!=null && ScreenCaptureManager.popupWindow.isShowing()){
				adjustForView(gesture, ScreenCaptureManager.popupWindow.getContentView());
			}
			// Stored before the orientation swap below, but it is the same object, so the stored
			// entry sees the swap.
			currentPage.items.add(gesture);
		}
		// Configuration orientation 2 is landscape. Landscape gives 0 and anything else gives 1;
		// the result is kept in orientationCode.
		int orientation = 2 == context.getResources().getConfiguration().orientation ? 0 : 1;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if(orientation==0){
			//Reverse X and Y
			int revY=dm.heightPixels-(int)gesture.positionY;
			gesture.positionY=gesture.positionX;
			gesture.positionX=revY;
			if(gestureType == 6){
				float temp = gesture.positionY;
				gesture.positionY = gesture.positionX;
				gesture.positionX = temp;
			}
		}
		gesture.orientationCode=orientation;
	}
	/**
	 * Adds the view's screen position on top of the decor offset already applied.
	 */
	private static void adjustForView(GestureData gesture,View view){
		int loc[]=new int[2];
		view.getLocationOnScreen(loc);
		float[] data = new float[2];
		data[0] = gesture.positionX;
		data[1] = gesture.positionY;
		data[0]=gesture.positionX+loc[0];
		data[1]=gesture.positionY+loc[1];
		gesture.positionX=data[0];
		gesture.positionY=data[1];
	}

}
