/*
 * Starts, tracks and stops a recording session inside a host app through static entry points. Each
 * start variant stores the app key and registers an ActivityLifecycleTracker at most once per
 * process, guarded by the started flag. onActivityStart checks the manifest services, the key and
 * the network, builds the session model and posts a key verification request. It and
 * onActivityStop share a count of started activities, so the stop that brings the count to zero
 * dismisses the consent dialog and runs StopServicesTask on a new thread. stopRecording halts
 * screen and camera capture and passes the finishing work to HttpPostService through intents,
 * while the setters put screens, views, tags and user details into static state read by
 * ScreenCaptureManager and TimelineManager.
 */
package com.uxcam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.uxcam.activity.ActivityLifecycleTracker;
import com.uxcam.activity.ActivityTracker;
import com.uxcam.activity.StopServicesTask;
import com.uxcam.activity.UXWindowCallback;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.datamodel.KeyValuePair;
import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.http.HttpClient;
import com.uxcam.http.RequestParams;
import com.uxcam.service.HttpPostService;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppState;
import com.uxcam.util.AppUtils;
import com.uxcam.util.DeviceInfo;
import com.uxcam.util.DialogController;
import com.uxcam.util.Logger;
import com.uxcam.util.NetworkUtils;
import com.uxcam.util.PreferenceStore;
import com.uxcam.util.SessionListener;
import com.uxcam.verify.AppVerifier;
import com.uxcam.verify.VerificationHandler;
import com.uxcam.video.camera.RecorderService;
import com.uxcam.video.screen.ScreenCaptureManager;
import com.uxcam.video.screen.lollipop.ProjectionStarter;
import com.uxcam.video.screen.lollipop.ScreenRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SdkInfo {
    public static final String TAG = SdkInfo.class.getSimpleName();
    public static String userName = null;
    /**
     * Single shared instance, created on the first getInstance call. It holds the initialized
     * flag, session model, context and consent dialog used across the static methods.
     */
    private static SdkInfo instance;
    public static boolean isDataSent = false;
    /**
     * Set to true only just before the verification request is posted. While it stays true, later
     * activity starts skip the precondition checks and the request.
     */
    public boolean initialized;
    static ActivityTracker activityTracker;
    /**
     * Set once a lifecycle tracker is registered, and every start variant checks it first, so
     * repeated start calls register callbacks only once. Nothing in this class resets it.
     */
    private static boolean started = false ;

    public static boolean isFavorite = false;

    /**
     * Set by the start-with-key calls. When it is still null, onActivityStart reads a key from the
     * app through AppUtils.
     */
    public static String appKey = null;

    public DeviceSession dataModel;

    public DialogController consentDialog;

    public Context appContext;

    public int errorCode;

    public SessionListener sessionState = new SessionListener();

    public static boolean customLayoutInflater = false;

    public static MixpanelAPI mixpanel;

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void startApplication(Activity activity ) {

        // The lifecycle callback API needs API level 14. On older releases started stays false, so
        // each later call repeats the version check and registers nothing.
        if (!started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                started = true;
                activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void  startApplication() {

        Class c = null;
        Application ctx = null;

        // Reaches the running Application through ActivityThread.currentApplication by reflection,
        // so no Activity is needed. On any reflective failure the trace is printed and ctx stays
        // null.
        try {
            c = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = null;

            currentApplicationMethod = c.getMethod("currentApplication");
            Object currentApplication = null;
            currentApplication = currentApplicationMethod.invoke(null, (Object[])null);
            ctx = (Application) currentApplication;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (!started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                started = true;
                ctx.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void  startApplicationWithKey( Activity activity , String appKey) {
        // The key is stored before starting, so onActivityStart uses it instead of reading one
        // from the app.
        SdkInfo.appKey = appKey;
        startApplication(activity);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void  startApplicationWithKey( String appKey) {
        SdkInfo.appKey = appKey;
        startApplication();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void startApplicationWithKeyForCordova(final Activity activity , String appKey) {

        SdkInfo.appKey = appKey;

        if (!started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                started = true;
                // Runs onActivityStart for the passed activity right away, before callbacks are
                // registered, so this activity is counted and its window wrapped without waiting
                // for a lifecycle event.
                onActivityStart(activity);
                activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            }
        }

    }

    /**
     * Runs for each started activity. Unless stopApplicationAndUploadData set AppState.stopped, it
     * does the one-time setup, scans for password fields, and resumes page tracking and screen
     * projection if a session is recording. In every case it raises activeCount and wraps the
     * window callback.
     */
    public static void onActivityStart(Activity activity) {


        AppUtils.registerActivity(activity);

        // Replaced on every start, so it refers to the most recently started activity;
        // onActivityStop passes it to StopServicesTask.
        activityTracker = new ActivityTracker(activity);

        if (!AppState.stopped) {

            AppUtils.initialize();

            SdkInfo uxCam = getInstance();

            Context context = AppUtils.getContext();

            if (!uxCam.initialized) {
                try {
                    Logger.log(TAG, "UXCam gets started");



                    // An empty key counts as missing, the same as null, in the key check below.
                    String defaultValue = "";

                    if (appKey == null)
                        appKey = AppUtils.getAppKey(context);




                    // All checks run before failing, so every missing service, key or connection
                    // problem is logged in one pass. Any of them aborts setup through the catch
                    // below, which leaves initialized false so the next activity start retries.
                    boolean serviceError = false;
                    boolean keyError = false;
                    boolean internetError = false;

                    // getServiceInfo throws NameNotFoundException when a component is not declared
                    // in the app manifest, and that is how both services are checked.
                    PackageManager pm = context.getPackageManager();
                    try {

                        pm.getServiceInfo(new ComponentName(context, HttpPostService.class), PackageManager.GET_SERVICES);
                    } catch (PackageManager.NameNotFoundException e) {
                        serviceError = true;
                        Log.e(TAG, e.getLocalizedMessage() + " Service not included in project's manifest");
                    }

                    try {
                        pm.getServiceInfo(new ComponentName(context, RecorderService.class), PackageManager.GET_SERVICES);

                    } catch (PackageManager.NameNotFoundException e) {
                        serviceError = true;
                        Log.e(TAG, e.getLocalizedMessage() + " Service not included in project's manifest");
                    }

                    if (appKey == null || appKey.equals(defaultValue)) {
                        keyError = true;
                        Log.e(TAG, "No uxcam_app_key meta-data in manifest");
                    }

                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        internetError = true;
                        Log.e(TAG, "No Internet connection");
                    }

                    // A failure here is counted as a network error, not as a separate kind of
                    // error.
                    try {
                        AppUtils.setFlag(AppUtils.flag, true);

                    } catch (Exception e) {

                        internetError = true;
                        Log.e(TAG, e.getMessage());
                    }

                    if (serviceError || keyError || internetError)
                        throw new Exception("Pre-Condition validation failed");



                    // Setup SDK
                    uxCam.dataModel = new DeviceSession(context);
                    uxCam.appContext = context;




                    // When a session is already recording or the app was backgrounded, the model
                    // and context are refreshed but initialized stays false and no verification is
                    // posted.
                    boolean alreadyRecording = AppState.recording;
                    boolean appgoesBackground = AppState.backgrounded;
                    if ( !(alreadyRecording || appgoesBackground)) {
                        uxCam.initialized = true;
                        // verify the app key with the backend
                        AppVerifier verifier = new AppVerifier(uxCam.appContext);
                        String deviceId = DeviceInfo.getDeviceId(uxCam.appContext);
                        HttpClient client = AppUtils.getHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("app_key", appKey);
                        params.put("device_id", deviceId);
                        params.put("device_os", Build.VERSION.RELEASE);
                        params.put("device_type", Build.MODEL);
                        client.setTimeout(80000);
                        // The reply goes to a VerificationHandler built on the verifier. Since
                        // initialized was set before posting, later activity starts do not post
                        // again.
                        client.post("https://api.example/webservices/v2/verifyapp", params, new VerificationHandler(verifier));
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception while starting Uxcam :"+e.getMessage());
                    Logger.log(TAG, "Exception while starting Uxcam :"+e.getMessage());

                }
            }



            // Runs on every start that is not stopped, even when setup above failed, and scans the
            // whole window from the content view's root.
            activityTracker.collectPasswordFields((ViewGroup) activityTracker.activity.findViewById(android.R.id.content).getRootView());
            Activity trackedActivity = activityTracker.activity;
            // A new DeviceSession is built just to read the stored status flag. The page is logged
            // only when that flag and AppState.recording are both set. Projection permission is
            // also requested on API 20 and above, outside an emulator image (fingerprint starting
            // with generic), when no ScreenRecorder is running and screen recording is configured.
            if (new DeviceSession(trackedActivity).preferences.getBoolean("status") && AppState.recording) {
                TimelineManager.getInstance().trackPage(trackedActivity, null);
                if (Build.VERSION.SDK_INT > 19 && !Build.FINGERPRINT.startsWith("generic")
                        && !ScreenRecorder.recording && Config.recordScreen) {
                    new ProjectionStarter(trackedActivity).startPermissionRequest();
                }
            }
        }

        // Counted even when the SDK is stopped, which keeps the count matched with onActivityStop,
        // which throws when called at zero.
        ActivityTracker.activeCount++;

        //invoking various callbacks

        final Window.Callback callback = activity.getWindow().getCallback();
        // The instanceof check keeps an activity that starts again from getting a second wrapper
        // around its callback.
        if (!(callback instanceof UXWindowCallback)) {
            activity.getWindow().setCallback(new UXWindowCallback(callback));
        }

    }

    public static void  onActivityStop() {

        // The duration is updated before the count check, so even a call that throws updates it.
        ActivityTracker.updateSessionDuration();

        // A stop with no counted start means onActivityStart never ran; the message points to a
        // missing start call.
        if (ActivityTracker.activeCount == 0) {
            throw new IllegalStateException("Have to add UXCam.startApplication inside onCreate() method ? ");
        }
        ActivityTracker.activeCount--;
        // Zero after the decrement means no activity of the app is started, which is taken as the
        // app going to the background. The cleanup runs on its own thread, not the caller's.
        if (ActivityTracker.activeCount == 0) {
            // app going background
            DialogController dialog = SdkInfo.getInstance().consentDialog;
            if ( dialog != null) {
                dialog.dismiss();
            }

            final StopServicesTask cleanup = new StopServicesTask(activityTracker);
            Thread thread = new Thread(cleanup);
            thread.start();

        }
    }

    public static void stopApplicationAndUploadData() {
        // Setting stopped first makes later onActivityStart calls skip setup and tracking while
        // still counting activities.
        AppState.stopped = true;
        SdkInfo.getInstance().stopRecording(AppUtils.getContext());
    }

    public static void setGoogleMapFragment(SupportMapFragment supportMapFragment) {
        // A null fragment is ignored, which leaves any earlier map and fragment in place.
        if (supportMapFragment != null) {
            ScreenCaptureManager.supportMapFragment = supportMapFragment;
            ScreenCaptureManager.googleMap = supportMapFragment.getMap();
        }
    }

    public static void setGoogleMapFragment(MapFragment mapFragment) {
        if (mapFragment != null) {
            ScreenCaptureManager.mapFragment = mapFragment;
            ScreenCaptureManager.googleMap = mapFragment.getMap();
        }
    }

    @Deprecated
    public static void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler pHandler){
        // Replaces the process-wide default handler, which applies to every thread that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(pHandler);
    }

    public static void setDialog(Dialog dialog){
        ScreenCaptureManager.dialog =dialog;

        final Window.Callback callback = dialog.getWindow().getCallback();

        // There is no instanceof check here, so each call adds another wrapper around the dialog
        // window's current callback.
        dialog.getWindow().setCallback(new UXWindowCallback(callback));
    }
    public static void setDialog(DialogFragment dialogFragment){
        ScreenCaptureManager.dialogFragment =dialogFragment;
    }

    public static void setPopupWindow(PopupWindow popupWindow) {
        ScreenCaptureManager.popupWindow = popupWindow;
    }

    public static void occludeSensitiveView(View v) {
        // Held weakly, so listing a view here does not keep it alive after its screen is gone.
        ScreenCaptureManager.occludedViews.add(new WeakReference<>(v));
    }

    public static void setMixpanel(MixpanelAPI mixpanelAPI) {
        mixpanel = mixpanelAPI;
    }

    public static void useCustomLayoutInflater() {
        customLayoutInflater = true;
    }

    public static void handlePause() {
        Logger.log(TAG, "UXCam onPause is called");
    }

    public static ActivityTracker getActivityTracker(){
        return activityTracker;
    }


    public static void stopServiceIfDone() {
        // Lists every file under the temp directory, not just the top level. The upload service is
        // stopped only when nothing remains there and HttpPostService reports the upload complete.
        List<File> filesList = StoragePaths.listFilesRecursive(new File(StoragePaths.getTempDir()));
        boolean tempDirectoryIsEmpty = filesList.isEmpty();
        if (tempDirectoryIsEmpty && HttpPostService.uploadComplete) {
            Log.i("UXCam","UXCam : Data successfully sent");
            Logger.log(TAG, "stop notification called -> folder empty, service stopped");

            Intent i=new Intent(AppUtils.getContext(),HttpPostService.class);
            AppUtils.getContext().stopService(i);

            SdkInfo.isDataSent = true;
        }
    }

    public static void stopRecording() {
        stopRecording(AppUtils.getContext());
    }

    /**
     * Stop recording , stop rec service , stop scr rec service
     *
     */
    public static void stopRecording(Context context) {
        Logger.log(TAG, "UXCam onStop is called");

        // Cleared even when nothing is recording.
        AppState.backgrounded = false;
        try {
            // recording is cleared at once, so a second call does nothing until a new session sets
            // it again.
            if (AppState.recording) {

                AppState.recording = false;
                ScreenCaptureManager.stopRequested = true;
                DeviceSession session;
                Intent i;
                if (Config.recordScreen) {
                    // On API 21 and above, outside an emulator image and with the lollipop
                    // ScreenRecorder running, the recorder is reset and its output uploaded
                    // through HttpPostService. Otherwise ScreenCaptureManager capture is stopped
                    // directly.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && !Build.FINGERPRINT.startsWith("generic")
                            && ScreenRecorder.recording)) {
                        try {
                            // A reset failure is logged but does not stop the upload request
                            // below.
                            ScreenRecorder.resetState();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log("", e);
                        }
                        i = new Intent(AppUtils.getContext(), HttpPostService.class);
                        i.putExtra("arg_which_service", "screen_upload");
                        AppUtils.getContext().startService(i);

                    } else {
                        ScreenCaptureManager.getInstance().stopCapture();
                    }
                }
                if (RecorderService.running) {
                    AppUtils.getContext().stopService(new Intent(AppUtils.getContext(), RecorderService.class));

                }
                // The session status is cleared; onActivityStart reads the stored status before it
                // resumes page tracking.
                session = new DeviceSession(context);
                session.setStatus(false);
                new PreferenceStore(context).put("make_camera_stop", false);
                // HttpPostService gets value_stop_uxcam as the last step, after the capture
                // services have been told to stop.
                i = new Intent(context, HttpPostService.class);
                i.putExtra("arg_which_service", "value_stop_uxcam");
                context.startService(i);
            }


        } catch (Exception e) {
            // Any failure is only logged. recording was already set false, so this session is not
            // stopped again by a later call.
            Logger.log("UXCam -> onstop", e);

        }
    }


    /**
     * Stops the camera recorder and its service, lets ServiceHandler upload the camera video when
     * a network is available, then stores make_camera_stop as true; stopRecording stores it as
     * false.
     */
    public static void stopUXCamCameraVideo(Context context){
        if (RecorderService.running) {
            RecorderService.stopRecording();
            AppUtils.getContext().stopService(new Intent(AppUtils.getContext(), RecorderService.class));

        }

        ServiceHandler.stopCameraVideo(context);
        PreferenceStore store = new PreferenceStore(context);
        store.put("make_camera_stop",true);
    }


    public static void tagUsersName(String name) {
        userName = name;
    }

    public static void markUserAsFavorite() {
        isFavorite = true;
    }


    public static void tagScreenName(String name) {
        // Ignored when not recording, so a name tagged before a session starts is not kept.
        if (AppState.recording) {
            TimelineManager.getInstance().trackPage(AppUtils.getContext(),name);
        }
    }


    /**
     * Add a custom data point
     * */
    public static void addTag(String dataPoint) {
        if(AppState.recording) {
            TimelineManager timeline = TimelineManager.getInstance();
            // Time elapsed since ServiceHandler's start calendar, which is created on first use if
            // unset; a tag made when no start time exists yet gets a value near zero.
            int time = AppUtils.getElapsedTime(ServiceHandler.getCalendar(), Calendar.getInstance());
            // The events list is created on the first tag.
            if (timeline.events == null) {
                timeline.events = new ArrayList<>();
            }
            timeline.events.add(new KeyValuePair(dataPoint, time));
        }
    }

}
