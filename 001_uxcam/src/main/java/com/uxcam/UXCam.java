package com.uxcam;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * 
 * @desc Entry point to UXCam SDK
 *
 */
public class UXCam {
	/**
	 * 
	 * @desc Method to initiate UXCam SDK , called during the launch of your application
	 * 
	 * @param userKey
	 * API key of the application
	 */
	public static void startWithKey(final String userKey) {
		// Every method in this class only forwards to SdkInfo without checking its arguments, so
		// null or empty values reach SdkInfo as given.
		SdkInfo.startApplicationWithKey(userKey);
	}

	/**
	 * @deprecated Use {@link #startWithKey(String)} instead
	 * 
	 * @param userKey Application Key (not used)
	 */
	@Deprecated
	public static void startApplicationWithKey(final String userKey) {
		// The key argument is not passed on; only startWithKey forwards a key.
		SdkInfo.startApplication();
	}

	/**
	 * 
	 * @desc Method to stop UXCam SDK and upload the data
	 */
	public static void stopApplicationAndUploadData() {
		SdkInfo.stopApplicationAndUploadData();
	}

	/**
	 *
	 * @desc Method to tag your custom Google MapFragment
	 *
	 * @param googleMapFragment
	 * Google MapFragment instance
	 */
	public static void setGoogleMapFragment(final MapFragment googleMapFragment) {
		// Java picks between this overload and the SupportMapFragment one from the argument's
		// static type, so a null argument must be cast to pick one.
		SdkInfo.setGoogleMapFragment(googleMapFragment);
	}

	/**
	 *
	 * @desc Method to tag your custom Google SupportMapFragment
	 *
	 * @param s
	 * Google SupportMapFragment instance
	 */
	public static void setGoogleMapFragment(final SupportMapFragment s) {
		SdkInfo.setGoogleMapFragment(s);
	}

	/**
	 * 
	 * @desc Method to tag your custom Dialog window
	 * 
	 * @param v
	 * Dialog instance
	 */
	public static void setDialog(final Dialog v) {
		SdkInfo.setDialog(v);
	}

	/**
	 * 
	 * @desc Method to tag your custom DialogFragment
	 * 
	 * @param v
	 * DialogFragment instance
	 */
	public static void setDialog(final DialogFragment v) {
		// As with the map fragments, Dialog and DialogFragment arguments go to separate SdkInfo
		// setters, chosen at compile time.
		SdkInfo.setDialog(v);
	}

	/**
	 * 
	 * @desc Method to tag your custom popupWindow
	 * 
	 * @param customPopupWindow
	 * PopupWindow instance
	 */
	public static void setPopupWindow(final PopupWindow customPopupWindow) {
		SdkInfo.setPopupWindow(customPopupWindow);
	}

	/**
	 * 
	 * @desc Method to mask a particular view from session recording and screenshot.
	 * 
	 * @param view
	 * View instance
	 */
	public static void occludeSensitiveView(final View view) {
		SdkInfo.occludeSensitiveView(view);
	}

    /**
     * Registers the {@link MixpanelAPI} instance for the session recorded by UXCam.
     *
     * @param mixPanel
     * MixpanelAPI object
     */
    public static void setMixpanelAPI(final MixpanelAPI mixPanel) {
        SdkInfo.setMixpanel(mixPanel);
    }

	/**
	 * 
	 * @desc Method to add user name
	 * 
	 * @param username
	 * name of the user
	 */
	public static void tagUsersName(final String username) {
		SdkInfo.tagUsersName(username);
	}

	/**
	 * 
	 * @desc Method to mark current session as favorite
	 */
	public static void markUserAsFavorite() {
		SdkInfo.markUserAsFavorite();
	}

	/**
	 * 
	 * @desc Method to add current screen name
	 * 
	 * @param screenName
	 * name of the current screen
	 */
	public static void tagScreenName(final String screenName) {
		SdkInfo.tagScreenName(screenName);
	}

	/**
	 * 
	 * @desc Method to add new tag
	 * 
	 * @param tagName
	 * name of the tag
	 */
	public static void addTag(final String tagName) {
		SdkInfo.addTag(tagName);
	}

	/**
	 * 
	 * @desc Starts UXCam from a Cordova application
	 *
	 * @param context
	 * current Activity
	 * @param userkey
	 * API key of the application
	 */
	public static void startApplicationWithKeyForCordova(final Activity context, final String userkey) {
		SdkInfo.startApplicationWithKeyForCordova(context, userkey);
	}

	/**
	 * @desc Tells UXCam that the application uses a custom LayoutInflater factory.
	 */
	public static void isUsingCustomLayoutInflator() {
		// LifecycleTracker skips installing its own inflater factory whenever
		// SdkInfo.customLayoutInflater is set.
		SdkInfo.useCustomLayoutInflater();
	}

	/**
	 * 
	 * @desc Method to stop the camera video
	 */
	public static void stopUXCamCameraVideo(final Context context) {
		SdkInfo.stopUXCamCameraVideo(context);
	}
}
