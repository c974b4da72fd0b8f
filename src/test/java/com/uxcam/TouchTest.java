/*
 * Tests how touches and screens become session data: gesture types on the timeline, one page per
 * activity or tagged screen, web pages keyed by URL with heatmap points and a screenshot, touches
 * inside dialogs, tags and user data in the session file, orientation per activity, and collection
 * of password fields for masking. Every test starts recording in startRecording. It then drives a
 * window's decor view with MotionEvents built by touch, tap and pinch, advancing the main looper's
 * clock with idleFor so the gaps between events decide how gestures are read. page and
 * gestureTypes read results back from TimelineManager's JSON, where each gesture in cor is an
 * array whose element 3 is its type.
 */
package com.uxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.uxcam.activity.UXCamWebviewActivity;
import com.uxcam.activity.UXWindowCallback;
import com.uxcam.file.DataFileBuilder;
import com.uxcam.file.StoragePaths;
import com.uxcam.heatmap.HeatmapManager;
import com.uxcam.heatmap.HeatmapPage;
import com.uxcam.stub.BackendServer;
import com.uxcam.stub.ShadowRenderedWebView;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppState;
import com.uxcam.video.screen.ScreenCaptureManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private ActivityController<TestSupport.AppActivity> app;

    /** A web page activity: the app sets the web view it shows. */
    public static class WebActivity extends UXCamWebviewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assigned to the inherited field so the SDK finds the view to record.
            webView = new WebView(this);
            webView.loadUrl("https://shop.example/cart");
            setContentView(webView);
        }
    }

    @Before
    public void startRecording() throws Exception {
        // Settings with screen recording off, then the same wait as the other tests until
        // recording starts.
        server = TestSupport.startServer(folder.getRoot(), "\"screen_record\": true", "\"screen_record\": false");
        app = Robolectric.buildActivity(TestSupport.AppActivity.class).setup();
        assertTrue(TestSupport.await(() -> AppState.recording));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs whatever becomes due, so
        // delayed gesture callbacks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends one finger's event to the window and lets time pass. */
    private static void touch(View window, int action, float x, float y, long down, long after) {
        // One pointer and no meta state; down is the gesture's start time shared by all its
        // events, and the event time is now.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        idle(after);
    }

    private static void tap(View window, float x, float y, long after) {
        long down = SystemClock.uptimeMillis();
        // The finger is held for 40 ms; after sets the gap to the next event, which decides
        // whether the next tap pairs with this one.
        touch(window, MotionEvent.ACTION_DOWN, x, y, down, 40);
        touch(window, MotionEvent.ACTION_UP, x, y, down, after);
    }

    private static void pinch(View window) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200;
            coords[i].y = 300 + i * 100;
        }
        // The first finger goes down at (200, 300), and the second, below, at (200, 400).
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Puts pointer index 1 into the action's index bits to mark the second finger's down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, pointerDown, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 5; step++) {
            // Each step moves the fingers 40 px further apart, from 100 px apart to 500 px after
            // five steps (y 100 and 600).
            coords[0].y = 300 - step * 40;
            coords[1].y = 400 + step * 40;
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(50);
    }

    private static JSONObject page(String name) throws Exception {
        JSONArray pages = TimelineManager.getInstance().pagesToJson();
        for (int i = 0; i < pages.length(); i++) {
            // Pages are matched by their an name; on a miss the error lists every page.
            if (pages.getJSONObject(i).getString("an").equals(name)) {
                return pages.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + pages);
    }

    private static Set<Integer> gestureTypes(JSONObject page) throws Exception {
        Set<Integer> types = new HashSet<>();
        JSONArray gestures = page.getJSONArray("cor");
        for (int i = 0; i < gestures.length(); i++) {
            types.add(gestures.getJSONArray(i).getInt(3));
        }
        return types;
    }

    @Test
    public void gesturesOnTheWindowBecomeTimelineData() throws Exception {
        View window = app.get().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A 100 px drag down with 20 ms between events, followed by 400 ms of quiet so it ends
        // before the pinch.
        touch(window, MotionEvent.ACTION_DOWN, 100, 100, down, 20);
        touch(window, MotionEvent.ACTION_MOVE, 100, 200, down, 20);
        touch(window, MotionEvent.ACTION_UP, 100, 200, down, 400);
        pinch(window);
        // The first tap is 400 ms away from the others, while the second and third are only 60 ms
        // apart, giving one lone tap and one pair.
        tap(window, 100, 100, 400);
        tap(window, 100, 100, 60);
        tap(window, 100, 100, 400);
        down = SystemClock.uptimeMillis();
        // Held 800 ms before release.
        touch(window, MotionEvent.ACTION_DOWN, 150, 150, down, 800);
        touch(window, MotionEvent.ACTION_UP, 150, 150, down, 400);
        down = SystemClock.uptimeMillis();
        // x falls from 400 to 150 within about 20 ms while y barely changes, a fast move to the
        // left.
        touch(window, MotionEvent.ACTION_DOWN, 400, 500, down, 10);
        touch(window, MotionEvent.ACTION_MOVE, 300, 505, down, 10);
        touch(window, MotionEvent.ACTION_UP, 150, 510, down, 400);
        down = SystemClock.uptimeMillis();
        // y falls from 500 to 300 within about 20 ms, a fast move upward.
        touch(window, MotionEvent.ACTION_DOWN, 200, 500, down, 10);
        touch(window, MotionEvent.ACTION_MOVE, 200, 400, down, 10);
        touch(window, MotionEvent.ACTION_UP, 200, 300, down, 400);
        JSONObject page = page("AppActivity");
        // 15 new page, 6 scroll, 7 pinch out, 0 tap, 1 double tap, 9 long press, 4 swipe left, 2 swipe up
        assertEquals(Set.of(15, 6, 7, 0, 1, 9, 4, 2), gestureTypes(page));
        // The last gesture's element 5 must exceed the page's at value.
        JSONArray last = page.getJSONArray("cor").getJSONArray(page.getJSONArray("cor").length() - 1);
        assertTrue(last.getInt(5) > Integer.parseInt(page.getString("at")));
    }

    @Test
    public void eachActivityAndTaggedScreenGetsAPageWithItsDuration() throws Exception {
        // A second activity opens over the first, and the screen is then tagged while it is shown,
        // which opens a page of its own.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        UXCam.tagScreenName("Checkout");
        // Keeps the tagged page open at least 300 ms, which its vt must reflect after the activity
        // stops.
        Thread.sleep(300);
        second.pause().stop();
        // Pages are listed in the order they opened.
        assertEquals("AppActivity", TimelineManager.getInstance().pagesToJson().getJSONObject(0).getString("an"));
        assertTrue(gestureTypes(page("Activity")).contains(15));
        assertTrue(page("Checkout").getInt("vt") >= 300);
        // The SDK replaced the new activity's window callback with its own class.
        assertSame(UXWindowCallback.class, second.get().getWindow().getCallback().getClass());
    }

    @Test
    @Config(shadows = ShadowRenderedWebView.class)
    public void webPagesAreRecordedByUrlWithPageCoordinates() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Only checks that the page exists, since page throws otherwise.
        page("https://shop.example/cart");
        tap(web.getWindow().getDecorView(), 120, 80, 400);
        HeatmapPage heatmap = HeatmapManager.getInstance().getPage("https://shop.example/cart");
        assertEquals("https://shop.example/cart", heatmap.url);
        // The tap's x, 120, is stored unchanged.
        assertEquals(120, heatmap.getGestures().get(0).positionX, 0.01);
        // A portrait screenshot file for the page is written to the heatmap folder.
        assertTrue(new File(StoragePaths.getHeatmapDir(), heatmap.portraitScreenshot).isFile());
    }

    /** An activity the app opens after the start: a plain layout as content. */
    public static class LaterActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new LinearLayout(this));
        }
    }

    @Test
    @Config(shadows = ShadowRenderedWebView.class)
    public void everyTouchAddsOneHeatmapPointToItsScreen() {
        // A tap's down and up each add a point, so one tap gives two.
        tap(app.get().getWindow().getDecorView(), 30, 40, 400);
        // touchPoints holds one entry per screen, and the first activity's entry comes first.
        HeatmapPage heatmap = HeatmapManager.getInstance().touchPoints.get(0);
        assertEquals("AppActivity", heatmap.key);
        assertEquals(2, heatmap.getGestures().size());
        // Point 1 is the up event, at y 40.
        assertEquals(40, heatmap.getGestures().get(1).positionY, 0.01);
        tap(Robolectric.buildActivity(LaterActivity.class).setup().get().getWindow().getDecorView(), 30, 40, 400);
        assertEquals(2, HeatmapManager.getInstance().getPage("LaterActivity").getGestures().size());
        View web = Robolectric.buildActivity(WebActivity.class).setup().get().getWindow().getDecorView();
        tap(web, 120, 80, 400);
        tap(web, 120, 80, 400);
        // Two taps on the web page give four points.
        assertEquals(4, HeatmapManager.getInstance().getPage("https://shop.example/cart").getGestures().size());
    }

    @Test
    public void dialogViewsReportEachTouchOnce() {
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog opens in its own window over the second activity, and its touches count
        // toward that activity's page.
        AlertDialog dialog = new AlertDialog.Builder(second).setMessage("Saved").setPositiveButton("OK", null).show();
        // Lets the dialog's window finish its layout before its button is touched.
        idle(0);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Sent to the button directly: the button consumes it, so it becomes the last touched view
        // and exactly one point is added.
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(ok, ScreenCaptureManager.lastTouchedView);
        assertEquals(1, HeatmapManager.getInstance().getPage("Activity").getGestures().size());
        // No view consumes a touch on the message, so it passes up through each view around it.
        int[] at = new int[2];
        dialog.findViewById(android.R.id.message).getLocationInWindow(at);
        tap(dialog.getWindow().getDecorView(), at[0] + 10, at[1] + 10, 400);
        // Two more points, one for each event of the tap, even though the touch passes through
        // several views.
        assertEquals(3, HeatmapManager.getInstance().getPage("Activity").getGestures().size());
    }

    @Test
    public void taggedDialogTouchesReachTheTimeline() throws Exception {
        Dialog dialog = new Dialog(app.get());
        dialog.setContentView(new View(app.get()));
        // Tagging the dialog sends its touches to the current activity's timeline page.
        UXCam.setDialog(dialog);
        dialog.show();
        tap(dialog.getWindow().getDecorView(), 10, 10, 400);
        assertTrue(gestureTypes(page("AppActivity")).contains(0));
    }

    @Test
    public void tagsUserNameAndFavoriteGoToTheSessionFile() throws Exception {
        // Waits so the tag's time, which the test expects to be at least 250, is reached.
        Thread.sleep(250);
        UXCam.addTag("purchase");
        UXCam.tagUsersName("ada");
        UXCam.markUserAsFavorite();
        // Builds the session file mid-session and reads it back as JSON.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new DataFileBuilder("").createDataFile().toPath())));
        // Each tag is an object holding its event name and time.
        assertEquals("purchase", data.getJSONArray("tags").getJSONObject(0).getString("event"));
        assertTrue(data.getJSONArray("tags").getJSONObject(0).getInt("time") >= 250);
        assertEquals("ada", data.getString("dan"));
        assertEquals(1, data.getInt("isF"));
    }

    /** A later activity shown in landscape while the first one stays in portrait. */
    public static class LandscapeActivity extends LaterActivity {
        @Override
        protected void attachBaseContext(Context base) {
            // Copies the base configuration and changes only the orientation, so this activity's
            // resources see landscape while the first activity keeps portrait.
            Configuration landscape = new Configuration(base.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            super.attachBaseContext(base.createConfigurationContext(landscape));
        }
    }

    @Test
    public void laterActivitiesRecordGesturesInTheirOwnOrientation() throws Exception {
        tap(Robolectric.buildActivity(LandscapeActivity.class).setup().get().getWindow().getDecorView(), 30, 40, 400);
        JSONArray gestures = page("LandscapeActivity").getJSONArray("cor");
        // Element 2 is 0 for both the page's first gesture and its last.
        assertEquals(0, gestures.getJSONArray(0).getInt(2));
        assertEquals(0, gestures.getJSONArray(gestures.length() - 1).getInt(2));
    }

    @Test
    public void passwordFieldsAreCollectedForMasking() {
        // The content's first child is AppActivity's LinearLayout, and that layout's second child
        // is the password field.
        View password = ((android.view.ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        password = ((android.view.ViewGroup) password).getChildAt(1);
        assertNotNull(password);
        // Each entry's get() returns the collected field itself.
        assertSame(password, ScreenCaptureManager.passwordFields.get(0).get());
        // Other password kinds, and a password with an extra flag, are masked too.
        ActivityController<Activity> later = Robolectric.buildActivity(Activity.class).create();
        LinearLayout layout = new LinearLayout(later.get());
        // A numeric password and a web password carrying the no-suggestions flag, so the extra
        // flag bit must not hide the password variation.
        for (int type : new int[]{InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS}) {
            EditText field = new EditText(later.get());
            field.setInputType(type);
            layout.addView(field);
        }
        later.get().setContentView(layout);
        later.start();
        // One field from AppActivity plus these two.
        assertEquals(3, ScreenCaptureManager.passwordFields.size());
    }
}
