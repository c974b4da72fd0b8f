/*
 * Exposes the SDK to Xamarin as static methods: seven pass their argument unchanged to the
 * matching SdkInfo call. The other two store a dialog fragment or popup window straight into
 * ScreenCaptureManager's static fields.
 */
package com.uxcam.xamarin;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.PopupWindow;

import com.uxcam.SdkInfo;
import com.uxcam.video.screen.ScreenCaptureManager;

// Java wrapper for Xamarin
public class XamarinAPI {

    public static void startApplicationWithKey(String givenKey) {
        SdkInfo.startApplicationWithKey(givenKey);
    }

    public static void stopApplicationAndUploadData() {
         SdkInfo.stopApplicationAndUploadData();
    }

    public static void stopUxcamCameraVideo(Context context){
        SdkInfo.stopUXCamCameraVideo(context);
    }

    public static void tagUsersName(String usersName) {
        SdkInfo.tagUsersName(usersName);
    }

    public static void tagScreenName(String screenTitle) {
        SdkInfo.tagScreenName(screenTitle);
    }

    public static void markUserAsFavorite() {
        SdkInfo.markUserAsFavorite();
    }

    public static void addTag(String tagText) {
        SdkInfo.addTag(tagText);
    }

   /**
    * Overwrites a shared static field, so each call replaces the previous fragment and only the
    * most recent one is held.
    */
   public static void setDialog(DialogFragment dialogFragment){
        ScreenCaptureManager.dialogFragment = dialogFragment;
    }
    /**
     * Same rule as setDialog: the last popup set replaces any earlier one.
     */
    public static void setPopupWindow(PopupWindow popupWindow){
        ScreenCaptureManager.popupWindow = popupWindow;
    }

}
