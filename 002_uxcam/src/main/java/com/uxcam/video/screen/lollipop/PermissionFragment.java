/*
 * A headless fragment that asks for screen capture consent when it is attached. On the result, it
 * sets up a recording. It stores the result in ResultHolder and builds a ScreenRecorder whose size
 * is the display shrunk by its crop percent. It then configures an H.264 surface encoder, opens an
 * MP4 muxer in the screen directory, sets ScreenRecorder.recording and starts an EncodeTask
 * thread. Finally, it mirrors the screen into the encoder's surface through a virtual display.
 * ProjectionStarter adds the fragment, which removes itself after the result. Errors are logged,
 * not rethrown.
 */
package com.uxcam.video.screen.lollipop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.uxcam.file.StoragePaths;
import com.uxcam.util.Logger;
import com.uxcam.video.screen.lollipop.data.ProjectionResult;
import com.uxcam.video.screen.lollipop.data.RecordConfigBuilder;
import com.uxcam.video.screen.lollipop.data.RecordOptions;
import com.uxcam.video.screen.lollipop.data.ResultHolder;

import java.io.File;
import java.io.IOException;

public final class PermissionFragment extends Fragment {

    /**
     * This is the manager the fragment was added to, used to remove itself once the result is
     * handled.
     */
    final FragmentManager fragmentManager;
    final ProjectionStarter starter;

    PermissionFragment(ProjectionStarter projectionStarter, FragmentManager fragmentManager) {
        this.starter = projectionStarter;
        this.fragmentManager = fragmentManager;
    }

    /**
     * The framework's constructor, for an activity recreated while the consent dialog is open.
     */
    public PermissionFragment() {
        this(null, null);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // A recreated fragment has no starter and only removes itself: the new activity's start
        // asks for consent again.
        if (this.starter == null) {
            activity.getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // The request code 121212 must match the check in onActivityResult, or the result is
        // ignored.
        startActivityForResult(this.starter.projectionManager.createScreenCaptureIntent(), 121212);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        try {
            if (requestCode == 121212) {
                try {
                    // The result is stored before any check, so declined results and results that
                    // arrive during a recording also overwrite the holder.
                    ResultHolder.resultCode = resultCode;
                    ResultHolder.resultData = resultData;

                    // The recorder is built on the activity most recently given to a
                    // ProjectionStarter.
                    ScreenRecorder screenRecorder = new ScreenRecorder(ProjectionStarter.activity);
                    // While a recording is running, or when the user declined, this result only
                    // clears the shared flag.
                    if (!ScreenRecorder.recording && resultCode == Activity.RESULT_OK) {
                        ProjectionResult projectionResult = new ProjectionResult(resultCode, resultData);
                        // A delay of -1 means no ResetTask is scheduled further down.
                        projectionResult.delayMillis = -1L;
                        RecordOptions recordOptions = new RecordOptions((byte) 0);
                        recordOptions.delayMillis = projectionResult.delayMillis;
                        recordOptions.resultCode = projectionResult.resultCode;
                        recordOptions.resultData = projectionResult.resultData;

                        try {
                            RecordConfigBuilder configBuilder = new RecordConfigBuilder((byte) 0);
                            configBuilder.options = recordOptions;
                            ScreenRecorder.config = configBuilder.build();
                            MediaProjectionManager projectionManager = screenRecorder.projectionManager;
                            screenRecorder.mediaProjection = projectionManager.getMediaProjection(recordOptions.resultCode, recordOptions.resultData);

                            try {
                                // The cast needs the recorder's context to be an Activity, which
                                // holds because it comes from ProjectionStarter.activity.
                                Activity activity = (Activity) screenRecorder.context;
                                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                                int widthPixels = displayMetrics.widthPixels;
                                int heightPixels = displayMetrics.heightPixels;

                                screenRecorder.width = widthPixels;
                                screenRecorder.height = heightPixels;


                                // With cropPercent 65, a 1080x1920 screen gives 1080 - 702 = 378
                                // wide and 1920 - 1248 = 672 high. Integer division rounds the
                                // removed part down.
                                screenRecorder.width = widthPixels - ((widthPixels * screenRecorder.cropPercent) / 100);
                                screenRecorder.height = heightPixels - ((heightPixels * screenRecorder.cropPercent) / 100);


                                new StringBuilder("vvtest width is ").append(screenRecorder.width).append("Height is ").append(screenRecorder.height);
                                DisplayMetrics displayMetrics2 = screenRecorder.context.getResources().getDisplayMetrics();
                                int width = screenRecorder.width;
                                int height = screenRecorder.height;
                                try {
                                    // The encoder runs at 400,000 bits per second, constant
                                    // bitrate, 10 frames per second, with a key frame every 5
                                    // seconds. The surface color format means frames arrive
                                    // through an input Surface, not through filled buffers.
                                    MediaFormat createVideoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                                    createVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 400000);
                                    createVideoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                                    createVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                                    createVideoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 10.0F);
                                    createVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
                                    MediaCodec createEncoderByType = MediaCodec.createEncoderByType("video/avc");
                                    createEncoderByType.configure(createVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                    // MediaCodec allows the input surface only after configure and
                                    // before start, so this order must stay.
                                    Surface createInputSurface = createEncoderByType.createInputSurface();
                                    createEncoderByType.start();
                                    // mkdirs creates missing parent folders too, and its result
                                    // is not checked.
                                    File screenDir = new File(StoragePaths.getScreenDir());
                                    if (!screenDir.exists()) {
                                        screenDir.mkdirs();
                                    }

                                    // The file name carries the current time in milliseconds.
                                    File output = new File(screenDir, new StringBuilder("output_").append(System.currentTimeMillis()).append(".mp4").toString());
                                    MediaMuxer mediaMuxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                                    // The flag is set before the thread starts; otherwise
                                    // EncodeTask's loop would end at once.
                                    ScreenRecorder.recording = true;
                                    new Thread(new EncodeTask(screenRecorder, createEncoderByType, mediaMuxer, createInputSurface)).start();
                                    // The virtual display uses the same size as the encoder and
                                    // the display's density. Its callback runs on the recorder's
                                    // main-thread handler.
                                    screenRecorder.mediaProjection.createVirtualDisplay("trails", width, height, displayMetrics2.densityDpi, 0, createInputSurface, new DisplayCallback(screenRecorder), screenRecorder.handler);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                Logger.log("", e3);
                            }
                            // A positive delay would schedule ResetTask, whose cleared flag ends
                            // EncodeTask's loop.
                            if (recordOptions.delayMillis > 0) {
                                screenRecorder.handler.postDelayed(new ResetTask(screenRecorder), recordOptions.delayMillis);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Logger.log("", e2);
                        }
                    } else {

                        // Clearing the flag also ends the loop of an EncodeTask that is already
                        // running.
                        ScreenRecorder.recording = false;
                        RecordConfigBuilder recorderConfig = new RecordConfigBuilder((byte) 0);
                        recorderConfig.options = null;
                        ScreenRecorder.config = recorderConfig.build();

                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                    Logger.log("", e4);
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);

            FragmentManager fragmentManager = this.fragmentManager;
            // The fragment removes itself through the manager it was given, whether or not a
            // recording started.
            fragmentManager.beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("", e);
        }

    }

}
