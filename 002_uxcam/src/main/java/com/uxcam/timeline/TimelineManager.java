package com.uxcam.timeline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

import com.uxcam.ServiceHandler;
import com.uxcam.activity.UXCamWebviewActivity;
import com.uxcam.datamodel.EventBatch;
import com.uxcam.datamodel.GestureData;
import com.uxcam.datamodel.KeyValuePair;
import com.uxcam.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timeline manager recording the pages a user visits and the gestures made on them
 */
public final class TimelineManager {
	
	public ArrayList pages;
	public ArrayList events=new ArrayList();
	private static volatile TimelineManager instance=null;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	public TimelineGestureListener gestureListener;
	private static String tag=ServiceHandler.class.getSimpleName();
	/**
	 * Creates a pages ArrayList to hold all the pages visited by a user
	 */
	private TimelineManager(){
		pages=new ArrayList();
	}
	/**
	 * Double-checked lazy creation: instance is volatile, so a thread that skips the lock still
	 * sees a fully built object. The lock is taken on ServiceHandler.class, not on this class.
	 */
	public static TimelineManager getInstance(){
		if(instance==null){
			synchronized(ServiceHandler.class){
				if(instance==null){
					instance=new TimelineManager();}
			}
		}
		return instance;
	}
	/**
	 * Attaches the gesture detector to the current page view of a user
	 * @param context Current context
	 * @param pageTag Identifier used for this page
	 */
	public final void trackPage(Context context,String pageTag){
		Activity activity=(Activity)context;
		// Reuses the singleton's listener when one exists, so its tap flags and current page carry
		// over between pages; only the first call creates one.
		TimelineGestureListener gestureListener=TimelineManager.getInstance().gestureListener==null?new TimelineGestureListener():TimelineManager.getInstance().gestureListener;
		this.gestureListener=gestureListener;
		gestureDetector=new GestureDetector(context,gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		scaleDetector = new ScaleGestureDetector(context,gestureListener);
		this.gestureListener=gestureListener;
		// Webview activity pages are never added to pages; recordPageView is called instead, and
		// the listener keeps its previous page.
		if(!(activity instanceof UXCamWebviewActivity)){
			// A null tag falls back to the activity's simple class name.
			if(pageTag==null) pageTag=activity.getClass().getSimpleName();
			EventBatch page;
			ArrayList pagesCheckList=pages;
			// Reuse the last page if the same page is tracked again
			if(!pagesCheckList.isEmpty() && pageTag.equalsIgnoreCase(((EventBatch)pagesCheckList.get(pagesCheckList.size()-1)).name)){
				page=(EventBatch)pagesCheckList.get(pagesCheckList.size()-1);
			}else{
				page=new EventBatch();
				page.name=pageTag;
				// Start time as a string: elapsed time since ServiceHandler's calendar.
				page.startTime=String.valueOf(AppUtils.getElapsedTime(ServiceHandler.getCalendar(), Calendar.getInstance()));
				pagesCheckList.add(page);
			}
			// setPage records a type 15 gesture, so tracking the same page again adds another
			// marker to the reused page.
			gestureListener.setPage(page);
		}else{
			UXCamWebviewActivity.recordPageView();
		}
	}

	/**
	 * Get current timestamp
	 * @return timestamp 
	 */
	public static String currentTimestamp() {
		return String.valueOf(AppUtils.getElapsedTime(ServiceHandler.getCalendar(), Calendar.getInstance()));

	}

	/**
	 * Clears the current timeline records
	 */
	public final void reset(){
		// Replaces the singleton with a fresh, empty one and nulls this object's pages, so callers
		// must call getInstance() again after a reset.
		instance=new TimelineManager();
		pages=null;
		
	}
	/**
	 * Converts timeline pages records to json
	 * @return pages json array
	 */
	public final JSONArray pagesToJson(){
		// Each gesture becomes a six-element array in positional order: positionX, positionY,
		// orientationCode, type, enabled as 1 or 0, time. Reordering the puts changes the output format.
		Iterator<EventBatch> pagesIterator=pages.iterator();//Get page iterator
		JSONArray temp=new JSONArray();
		GestureData gestureData;
		try{
			while(pagesIterator.hasNext()){
				JSONObject serializedPage=new JSONObject();
				EventBatch currentPage=pagesIterator.next();
				Iterator<GestureData> gestures=currentPage.items.iterator();//Get gesture iterator
				JSONArray jsArr=new JSONArray();
				JSONObject jsObj=new JSONObject();
				jsObj.put("va", currentPage.startTime);
				jsArr.put(jsObj);
				JSONArray gmArr=new JSONArray();
				while(gestures.hasNext()){
					gestureData=gestures.next();
					JSONArray gd=new JSONArray();
					gd.put(gestureData.positionX);
					gd.put(gestureData.positionY);
					gd.put(gestureData.orientationCode);
					gd.put(gestureData.type);
					gd.put(gestureData.enabled?1:0);
					gd.put(gestureData.time);

					gmArr.put(gd);
				}
				serializedPage.put("cor",gmArr);
				serializedPage.put("at",currentPage.startTime);
				serializedPage.put("vt",currentPage.duration);
				serializedPage.put("an",currentPage.name);
				// A JSONException ends the loop, and only the pages completed before it are
				// returned.
				temp.put(serializedPage);}}catch(JSONException jsonException){
					Log.e(tag,jsonException.getMessage());
				}
		return temp;
	}
	/**
	 * Each event becomes {"event": key, "time": value}; an empty list gives an empty array.
	 */
	public final JSONArray eventsToJson(){
		Iterator<KeyValuePair> pagesIterator=events.iterator();//Get event iterator
		JSONArray temp=new JSONArray();
		KeyValuePair event;
		try{
			while(pagesIterator.hasNext()){
				JSONObject serializedEvent=new JSONObject();
				event=pagesIterator.next();
				serializedEvent.put("event",event.key);
				serializedEvent.put("time", event.value);
				temp.put(serializedEvent);
			}
		}catch(JSONException ex){
			Log.e(tag,ex.getMessage());
		}
		return temp;

	}
}
