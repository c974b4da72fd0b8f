/*
 * Tests camera-video recording against a BackendServer that runs in a temporary folder, with
 * ShadowFileMediaRecorder in place of the media recorder. Each test starts the app with camera
 * recording on. The test then acts as the host, building RecorderService and HttpPostService from
 * the intents the app started or stopped. The tests check four things: the recorded mp4 lands in
 * the session folder, stopping the camera video uploads it with video_type camera, a stop made
 * before launch keeps the camera off, and a session end stops the recorder.
 */
package com.uxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.uxcam.datamodel.Config;
import com.uxcam.file.StoragePaths;
import com.uxcam.service.HttpPostService;
import com.uxcam.stub.BackendServer;
import com.uxcam.stub.ShadowFileMediaRecorder;
import com.uxcam.util.AppState;
import com.uxcam.util.PreferenceStore;
import com.uxcam.video.camera.RecorderService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowFileMediaRecorder.class)
public class CameraVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Application app;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app with camera recording on; the camera video is stopped first when asked. */
    private Activity startApp(boolean stopCameraFirst) throws Exception {
        // The server is rooted in the rule's temporary folder, which JUnit deletes after each
        // test. The camera_record and screen_record strings go to it with the folder.
        server = TestSupport.startServer(folder.getRoot(), "\"camera_record\": false", "\"camera_record\": true",
                "\"screen_record\": true", "\"screen_record\": false");
        app = RuntimeEnvironment.getApplication();
        new PreferenceStore(app).putInt("ask_dialog_pref", 1);
        // Registers camera 0 with Robolectric, so the device reports a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        if (stopCameraFirst) {
            // This stop runs before the activity is built and before the server replies, which the
            // third test depends on.
            UXCam.stopUXCamCameraVideo(app);
        }
        Activity activity = Robolectric.buildActivity(TestSupport.AppActivity.class).setup().get();
        // The activity is returned only once AppState.recording has become true.
        assertTrue(TestSupport.await(() -> AppState.recording));
        return activity;
    }

    /** The next intent the app started (or stopped) for the service, as the host sees it. */
    private Intent next(boolean started, Class<?> service) {
        // Each call consumes the intents it reads and skips those for other services. It returns
        // null once no recorded intent is left, so callers can assert whether one was sent.
        Intent intent;
        do {
            intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private ServiceController<RecorderService> startRecorder() {
        Intent intent = next(true, RecorderService.class);
        assertNotNull(intent);
        // Runs onStartCommand with flags 0 and start id 1, using the app's own intent as the host
        // would.
        return Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void cameraRecordingRecordsIntoTheSessionFolder() throws Exception {
        startApp(false);
        ServiceController<RecorderService> recorder = startRecorder();
        assertTrue(RecorderService.running);
        // Destroying the service must clear the running flag.
        recorder.destroy();
        assertFalse(RecorderService.running);
        // Only .mp4 files count, and exactly one must be in the session folder once the recorder
        // is gone.
        File[] videos = new File(StoragePaths.getSessionDir()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
    }

    @Test
    public void stopUXCamCameraVideoStopsAndUploadsTheVideo() throws Exception {
        Activity activity = startApp(false);
        ServiceController<RecorderService> recorder = startRecorder();
        // An extra, older camera file beside the recorder's output. The upload must carry "camera
        // video", not this file's "earlier video", so the upload does not pick this older file.
        File earlier = new File(StoragePaths.getSessionDir(), "camera_1.mp4");
        Files.write(earlier.toPath(), "earlier video".getBytes());
        earlier.setLastModified(1000);
        UXCam.stopUXCamCameraVideo(activity);
        assertFalse(RecorderService.running);
        // The host must also see a stop request for RecorderService.
        assertNotNull(next(false, RecorderService.class));
        recorder.destroy();
        assertTrue(TestSupport.await(() -> !server.uploads().isEmpty()));
        BackendServer.Upload upload = server.uploads().get(0);
        assertEquals("camera", upload.fields.get("video_type"));
        assertEquals("camera video", new String(Files.readAllBytes(upload.file.toPath())));
    }

    @Test
    public void stoppedCameraVideoStaysOffWhenTheReplyComes() throws Exception {
        startApp(true);
        assertFalse(Config.cameraVideoActive);
        // No RecorderService start was recorded at all, so the server's reply did not turn
        // recording back on.
        assertNull(next(true, RecorderService.class));
    }

    @Test
    public void sessionEndStopsTheRecorder() throws Exception {
        startApp(false);
        ServiceController<RecorderService> recorder = startRecorder();
        UXCam.stopApplicationAndUploadData();
        assertNotNull(next(false, RecorderService.class));
        recorder.destroy();
        // Runs the upload service that the session end started. After it, the host must see a
        // second stop for the recorder.
        Robolectric.buildService(HttpPostService.class, next(true, HttpPostService.class)).create().startCommand(0, 1);
        assertNotNull(next(false, RecorderService.class));
    }
}
