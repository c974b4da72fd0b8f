/*
 * Drives one full session: it launches the example activity, waits for recording to begin, fills
 * the form, taps the button and then a second point, names the screen, and stops and uploads. The
 * test replays each HttpPostService start itself. It then polls the uploads folder until the file
 * count grows past the count taken at the start, and prints the newest file.
 */
package com.uxcam.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.uxcam.UXCam;
import com.uxcam.service.HttpPostService;
import com.uxcam.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against the backend stand-in named by the uxcam.server
 * property, and prints the session file the stand-in stored in the uxcam.store folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private final File uploads = new File(System.getProperty("uxcam.store"), "uploaddata");

    @Test
    public void run() throws Exception {
        System.out.println("Backend stand-in: " + System.getProperty("uxcam.server"));
        File[] before = uploads.listFiles();
        // Counting files before the session lets the later wait spot a new upload even when older
        // ones remain; a missing folder counts as zero.
        int stored = before == null ? 0 : before.length;

        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(() -> AppState.recording, "recording (is the backend stand-in running?)");
        app.name.setText("Ada");
        app.password.setText("secret");
        View window = app.getWindow().getDecorView();
        int[] at = new int[2];
        app.signIn.getLocationInWindow(at);
        // Taps 10 pixels inside the button's top-left corner, in window coordinates, so the touch
        // lands on the sign-in button.
        tap(window, at[0] + 10, at[1] + 10);
        UXCam.tagScreenName("Welcome");
        tap(window, 50, 400);
        UXCam.stopApplicationAndUploadData();

        // Robolectric only records started services: play the host and run the upload service.
        Application context = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every recorded start. Only HttpPostService intents are run, and the others are
        // discarded.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(HttpPostService.class.getName())) {
                Robolectric.buildService(HttpPostService.class, intent).create().startCommand(0, 1);
            }
        }
        // The null check covers a folder that does not exist yet.
        waitFor(() -> uploads.listFiles() != null && uploads.listFiles().length > stored, "the upload");
        File newest = null;
        for (File file : uploads.listFiles()) {
            // The most recently modified file is taken as the new upload.
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        System.out.println("The stand-in stored " + newest + ":");
        System.out.println(new String(Files.readAllBytes(newest.toPath()), "UTF-8"));
    }

    /**
     * Sends a down and then an up at the same point through the decor view. It idles the main
     * looper 50 ms between them and 400 ms after, so the handlers queued by the touch run before
     * the next step.
     */
    private static void tap(View window, float x, float y) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round: about 10
     * seconds of sleep plus idle time before it throws.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("timed out waiting for " + what);
        }
    }
}
