/*
 * Tests screen-video recording under Robolectric with native graphics, with shadows for media
 * projection, the projection manager and the surface encoder. Two tests go through the projection
 * consent request. Accepting starts ScreenRecorder and uploads the video. A request asked again
 * after the activity is recreated, and then declined, leaves the screen folder empty. Another test
 * drives frame capture and checks that a shown dialog is drawn into ScreenFrame.bitmap and that
 * sensitive views come out black. recordStopAndCheckUpload acts as the host to run the upload and
 * checks the server received the screen video.
 */
package com.uxcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.uxcam.file.StoragePaths;
import com.uxcam.service.HttpPostService;
import com.uxcam.stub.BackendServer;
import com.uxcam.stub.ShadowMediaProjection;
import com.uxcam.stub.ShadowSurfaceEncoder;
import com.uxcam.video.screen.ScreenFrame;
import com.uxcam.video.screen.codec.common.model.YuvFrame;
import com.uxcam.video.screen.codec.scale.PlaneScaler;
import com.uxcam.video.screen.lollipop.ScreenRecorder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMediaProjection.class, ShadowMediaProjection.ShadowProjectionManager.class, ShadowSurfaceEncoder.class})
public class ScreenVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void projectionRecordsTheScreenAndUploadsTheVideo() throws Exception {
        server = TestSupport.startServer(folder.getRoot());
        // The consent request shows up as an activity started for a result, which may come only
        // after the SDK's setup finishes.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(TestSupport.AppActivity.class).setup().get());
        assertTrue(TestSupport.await(() -> activity.peekNextStartedActivityForResult() != null));
        // Returns RESULT_OK with an empty intent for the pending request.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(ScreenRecorder.recording);
        recordStopAndCheckUpload();
    }

    @Test
    public void consentIsAskedAgainAfterARotationAndADeclineRecordsNothing() throws Exception {
        server = TestSupport.startServer(folder.getRoot());
        ActivityController<TestSupport.AppActivity> app = Robolectric.buildActivity(TestSupport.AppActivity.class).setup();
        ShadowActivity first = shadowOf(app.get());
        assertTrue(TestSupport.await(() -> first.peekNextStartedActivityForResult() != null));
        // The first request is consumed unanswered before the activity is recreated.
        first.getNextStartedActivityForResult();
        app.recreate();
        ShadowActivity activity = shadowOf(app.get());
        assertTrue(TestSupport.await(() -> activity.peekNextStartedActivityForResult() != null));
        // Declines with no result data.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ScreenRecorder.recording);
        // A decline must leave no file at all in the screen folder.
        assertEquals(0, new File(StoragePaths.getScreenDir()).listFiles().length);
    }

    // The test traces one case. In the 2 by 2 input, row 0 is 1, 2 and the expected output row is
    // 4, 8, 8, 8. Row 1 is 3, 4 and gives 12, 16, 16, 16. Each row's extra width repeats that
    // row's last output value, never a value from another row.
    @Test
    public void scalingPadsEachRowWithItsOwnLastSample() {
        YuvFrame in = new YuvFrame();
        in.width = 2;
        in.height = 2;
        in.planes = new int[][]{{1, 2, 3, 4}, {5}, {6}};
        YuvFrame out = new YuvFrame();
        out.width = 4;
        out.height = 2;
        out.planes = new int[][]{new int[8], new int[4], new int[4]};
        new PlaneScaler(8).convert(in, out);
        assertArrayEquals(new int[]{4, 8, 8, 8, 12, 16, 16, 16}, out.planes[0]);
    }

    @Test
    public void frameCaptureCoversSensitiveViewsAndUploadsTheVideo() throws Exception {
        // The fingerprint is set before the app starts. Unlike the projection tests, this test
        // answers no consent request.
        ShadowBuild.setFingerprint("generic/sdk_phone");
        server = TestSupport.startServer(folder.getRoot());
        Activity activity = Robolectric.buildActivity(TestSupport.AppActivity.class).setup().get();
        // The app layout is the first child of the content view. Its children 0 to 2 are checked
        // below, and only child 2 is passed to occludeSensitiveView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        UXCam.occludeSensitiveView(layout.getChildAt(2));
        Dialog dialog = new Dialog(activity);
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        // A 40 by 40 red view, so sampling at +20, +20 from its corner reads its centre.
        dialog.setContentView(content, new ViewGroup.LayoutParams(40, 40));
        dialog.show();
        UXCam.setDialog(dialog);
        assertTrue(TestSupport.await(() -> ScreenFrame.bitmap != null));
        // After the first frame exists, one more second of looper time lets a later frame include
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        // The dialog's red pixel must appear in the captured frame.
        assertEquals(Color.RED, ScreenFrame.bitmap.getPixel(at[0] + 20, at[1] + 20));
        dialog.dismiss();
        recordStopAndCheckUpload();
        // Child 1 must come out black although it was never passed to occludeSensitiveView, while
        // child 0 must stay visible.
        assertTrue(covered(layout.getChildAt(1)));
        assertTrue(covered(layout.getChildAt(2)));
        assertFalse(covered(layout.getChildAt(0)));
    }

    /** Whether every pixel of the view in the latest frame is the mask's black. */
    private static boolean covered(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                if (ScreenFrame.bitmap.getPixel(x, y) != Color.BLACK) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Records a second, stops, plays the host's upload service, and checks the stand-in got the video. */
    private void recordStopAndCheckUpload() throws Exception {
        // Advances one second of looper time. It then waits until the first file in the screen
        // folder has content, which requires the folder to hold a file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File video = new File(StoragePaths.getScreenDir()).listFiles()[0];
        assertTrue(TestSupport.await(() -> video.length() > 0));
        UXCam.stopApplicationAndUploadData();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips started services until one has arg_which_service set to screen_upload.
        while (!"screen_upload".equals(intent.getStringExtra("arg_which_service"))) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(HttpPostService.class, intent).create().startCommand(0, 1);
        // The test treats the local video file's removal as the end of the upload.
        assertTrue(TestSupport.await(() -> !video.exists()));
        BackendServer.Upload upload = server.uploads().get(0);
        // The server must have received the video on the uploadvideo path, with video_type screen,
        // under the same file name and with content.
        assertEquals("/webservices/v2/uploadvideo", upload.path);
        assertEquals("screen", upload.fields.get("video_type"));
        assertEquals(video.getName(), upload.file.getName());
        assertTrue(upload.file.length() > 0);
    }
}
