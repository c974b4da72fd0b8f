/*
 * Tests how a recording session ends: an explicit stop, the delayed stop after the last activity
 * stops, upload of leftover files from earlier sessions, per-file handling of upload replies, the
 * crash handler and a failed upload. Each test first calls startRecording, which starts a local
 * BackendServer with screen recording turned off in its settings, resets SDK state and waits for
 * AppState.recording. Stopping queues a service intent rather than uploading directly, so
 * runUploadService plays the host by building HttpPostService from that intent. Tests then poll
 * the server's recorded uploads and the temp directory with TestSupport.await.
 */
package com.uxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.uxcam.file.FileSender;
import com.uxcam.file.StoragePaths;
import com.uxcam.service.HttpPostService;
import com.uxcam.stub.BackendServer;
import com.uxcam.util.AppState;
import com.uxcam.video.VideoUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @After
    public void stopServer() {
        // Runs after each test so a server from one test does not keep answering in the next.
        server.stop();
    }

    /** Starts the app against the stand-in, over the given crash handler, and waits until it records. */
    private ActivityController<TestSupport.AppActivity> startRecording(Thread.UncaughtExceptionHandler previous) throws Exception {
        // The two strings are a find-and-replace pair applied to the example settings, so the
        // reply turns screen recording off; startServer also resets the SDK's static state,
        // including the default crash handler, so it must come before the handler is set.
        server = TestSupport.startServer(folder.getRoot(), "\"screen_record\": true", "\"screen_record\": false");
        // Set before the activity starts, so a handler the SDK installs while starting finds this
        // one as the current default.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        ActivityController<TestSupport.AppActivity> controller = Robolectric.buildActivity(TestSupport.AppActivity.class).setup();
        // Key check and start happen asynchronously; await runs the main looper until the flag is
        // set or ten seconds pass.
        assertTrue(TestSupport.await(() -> AppState.recording));
        return controller;
    }

    /** Plays the host: runs the upload service the SDK asked for. */
    private void runUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes the intent from the shadow's queue, so each call sees the
        // next one; the assert checks that this is the stop-and-upload request.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("value_stop_uxcam", intent.getStringExtra("arg_which_service"));
        // create then startCommand runs the service's upload work inside the test process, with no
        // flags and start id 1.
        Robolectric.buildService(HttpPostService.class, intent).create().startCommand(0, 1);
    }

    private static List<File> tempFiles() {
        // Every file still under the SDK's temp directory, in any subfolder; the list is empty
        // once all session files have been uploaded and deleted.
        return StoragePaths.listFilesRecursive(new File(StoragePaths.getTempDir()));
    }

    private static JSONObject read(File file) throws Exception {
        // Session files are JSON text; a malformed file makes the constructor throw and fails the
        // test.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void stopWritesAndUploadsTheSessionFile() throws Exception {
        startRecording(null);
        UXCam.tagUsersName("ann");
        UXCam.markUserAsFavorite();
        UXCam.addTag("paid");
        // Stopping clears the recording flag at once, before any upload runs.
        UXCam.stopApplicationAndUploadData();
        assertFalse(AppState.recording);
        runUploadService();
        assertTrue(TestSupport.await(() -> server.uploads().size() == 1));
        BackendServer.Upload upload = server.uploads().get(0);
        assertEquals("/webservices/v3/uploaddata", upload.path);
        // Session file names end in $app-1$<device id>$data.txt, and d1 is the device id this
        // session received.
        assertTrue(upload.file.getName().endsWith("$app-1$d1$data.txt"));
        JSONObject data = read(upload.file);
        // Only the presence of these keys is checked, not their values.
        for (String key : new String[]{"apd", "did", "osn", "wd", "ht", "tt", "log", "cr"}) {
            assertTrue(key, data.has(key));
        }
        assertEquals("ann", data.getString("dan"));
        assertEquals(1, data.getInt("isF"));
        assertTrue(data.getJSONArray("ut").toString().contains("AppActivity"));
        assertTrue(data.get("tags").toString().contains("paid"));
        // Files are deleted only after the reply arrives, so this is polled rather than asserted
        // at once.
        assertTrue(TestSupport.await(() -> tempFiles().isEmpty()));
        // A stop request is recorded for the service after the successful upload;
        // failedUploadKeepsTheFile asserts the opposite.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void lastActivityStopEndsTheSessionTwoSecondsLater() throws Exception {
        // After pause and stop no activity is started, which schedules the session end instead of
        // ending it at once.
        startRecording(null).pause().stop();
        // At 1.5 s the delay has not yet run out, so recording still holds.
        Thread.sleep(1500);
        assertTrue(AppState.recording);
        Application app = RuntimeEnvironment.getApplication();
        // Polling runs the main looper, which lets the delayed end run and start the stop service.
        assertTrue(TestSupport.await(() -> shadowOf(app).peekNextStartedService() != null));
        assertFalse(AppState.recording);
        assertEquals("value_stop_uxcam", shadowOf(app).getNextStartedService().getStringExtra("arg_which_service"));
    }

    @Test
    public void leftoversOfEarlierSessionsAreUploaded() throws Exception {
        startRecording(null);
        File temp = new File(StoragePaths.getTempDir());
        // A data file in a device folder from an earlier session, named in the same pattern and
        // holding minimal JSON.
        File leftover = new File(temp, ".d7/100$app-1$d7$data.txt");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), "{\"cr\":\"\"}".getBytes(StandardCharsets.UTF_8));
        // A folder with no files; ending the session removes it without uploading anything.
        File empty = new File(temp, ".d8");
        empty.mkdirs();
        UXCam.stopApplicationAndUploadData();
        runUploadService();
        // Two uploads: this session's file and the leftover.
        assertTrue(TestSupport.await(() -> server.uploads().size() == 2));
        assertTrue(server.uploads().stream().anyMatch(u -> u.file.getName().equals(leftover.getName())));
        assertFalse(empty.exists());
        // The leftover is deleted only after its upload is answered.
        assertTrue(TestSupport.await(() -> !leftover.exists()));
    }

    @Test
    public void eachReplyActsOnTheFileItsUploadSent() throws Exception {
        startRecording(null);
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            // Two .mp4 files for the video uploader and two data files for the file sender, named
            // 0.mp4, 1.mp4, 2$data.txt and 3$data.txt.
            files[i] = folder.newFile(i + (i < 2 ? ".mp4" : "$data.txt"));
            Files.write(files[i].toPath(), "data".getBytes(StandardCharsets.UTF_8));
        }
        Application app = RuntimeEnvironment.getApplication();
        VideoUploader videos = new VideoUploader(app);
        // Four uploads are in flight at once, and the test passes only if every reply deletes the
        // file that its own request sent.
        videos.sendVideo(files[0], "d1", "screen");
        videos.sendVideo(files[1], "d1", "camera");
        FileSender sender = new FileSender(app);
        sender.sendFile(files[2]);
        sender.sendFile(files[3]);
        assertTrue(TestSupport.await(() -> Arrays.stream(files).noneMatch(File::exists)));
    }

    @Test
    public void crashWritesTheReasonAndCallsThePreviousHandler() throws Exception {
        // A one-element array lets the lambda record the throwable it is handed.
        Throwable[] handed = new Throwable[1];
        startRecording((thread, error) -> handed[0] = error);
        RuntimeException crash = new IllegalStateException("boom");
        // Calls whatever default handler is now installed, which is the one the SDK set while
        // starting.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The SDK passes the very same throwable on to the handler that was the default before it
        // started.
        assertSame(crash, handed[0]);
        List<File> files = tempFiles();
        // Exactly one session file is written, and its cr field holds the exception's class name
        // and message.
        assertEquals(1, files.size());
        assertTrue(read(files.get(0)).getString("cr").contains("IllegalStateException: boom"));
    }

    @Test
    public void failedUploadKeepsTheFile() throws Exception {
        startRecording(null);
        // the stand-in answers 404 to every path under this prefix
        System.setProperty("uxcam.server", server.url() + "/missing");
        UXCam.stopApplicationAndUploadData();
        runUploadService();
        // uploadComplete marks the end of the attempt, and the test relies on it being set even
        // when the upload fails.
        assertTrue(TestSupport.await(() -> HttpPostService.uploadComplete));
        assertEquals(1, tempFiles().size());
        // No stop request is recorded after a failed upload.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void stopWhileNotRecordingDoesNothing() throws Exception {
        startRecording(null);
        // The first stop queues one service intent, which the next line consumes; the second stop
        // comes after recording has ended and must queue none.
        UXCam.stopApplicationAndUploadData();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        UXCam.stopApplicationAndUploadData();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
