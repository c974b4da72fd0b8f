package com.uxcam.xamarin;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.PopupWindow;

import com.uxcam.SdkInfo;
import com.uxcam.video.screen.ScreenRecorder;

// Java wrapper for Xamarin
public class XamarinAPI {

    /**
     * These methods only forward to SdkInfo.
     */
    public static void startApplicationWithKey(String str) {
        SdkInfo.startWithKey(str);
    }

    public static void stopApplicationAndUploadData() {
         SdkInfo.stopAndUpload();
    }

    public static void stopUxcamCameraVideo(Context context){
        SdkInfo.stopCameraVideo(context);
    }

    public static void tagUsersName(String str) {
        SdkInfo.tagUserName(str);
    }

    public static void tagScreenName(String str) {
        SdkInfo.tagScreenName(str);
    }

    public static void markUserAsFavorite() {
        SdkInfo.markFavorite();
    }

    public static void addTag(String str) {
        SdkInfo.addTag(str);
    }

   /**
    * Overwrites ScreenRecorder's single static dialog; only the latest one set is kept.
    */
   public static void setDialog(DialogFragment dialogFragment){
        ScreenRecorder.dialog = dialogFragment;
    }
    /**
     * Each call likewise replaces the popup window ScreenRecorder holds.
     */
    public static void setPopupWindow(PopupWindow popupWindow){
        ScreenRecorder.popupWindow = popupWindow;
    }

}
