/*
 * Tests starting a session: the key check against a local BackendServer, the device id and status
 * it stores, tagging of analytics libraries, the manifest and Cordova entry points, the camera
 * consent dialog, a custom layout inflater factory, and start failures from an empty key, a
 * refused key or a network the settings do not allow. Each test builds its settings with
 * startServer, which always turns screen recording off and then applies the test's own
 * find-and-replace pairs. recorderStarted drains the started-service queue to tell whether camera
 * recording began.
 */
package com.uxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.uxcam.datamodel.Config;
import com.uxcam.datamodel.DeviceSession;
import com.uxcam.stub.BackendServer;
import com.uxcam.timeline.TimelineManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartRecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    /** An app's first activity on the deprecated start, whose key comes from the manifest. */
    public static class ManifestKeyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The argument is not what reaches the server; the test expects the key from the
            // manifest meta-data instead.
            UXCam.startApplicationWithKey("not used");
        }
    }

    /** An activity with an inflater factory of its own. */
    public static class FactoryActivity extends Activity {
        /**
         * Returns null for every view, so inflation falls back to the default; the test only
         * compares this instance by identity.
         */
        static final LayoutInflater.Factory FACTORY = (name, context, attrs) -> null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the factory is in place before any later hook on the
            // inflater; an inflater accepts only one factory.
            getLayoutInflater().setFactory(FACTORY);
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void startServer(String... replacements) throws Exception {
        // Screen-record pair first, then the caller's pairs; for one extra pair, say a and b, the
        // array becomes {screen true, screen false, a, b}.
        String[] all = Arrays.copyOf(new String[]{"\"screen_record\": true", "\"screen_record\": false"}, 2 + replacements.length);
        System.arraycopy(replacements, 0, all, 2, replacements.length);
        server = TestSupport.startServer(folder.getRoot(), all);
    }

    private TestSupport.AppActivity startApp() {
        return Robolectric.buildActivity(TestSupport.AppActivity.class).setup().get();
    }

    private boolean recorderStarted() {
        Intent intent;
        // Drains the queue, so a second call only sees services started after the first one.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RecorderService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startWithKeyVerifiesAndStartsRecording() throws Exception {
        startServer();
        TestSupport.AppActivity activity = startApp();
        assertTrue(TestSupport.await(() -> AppState.recording));
        // The first key check the server received carried the key that AppActivity started with.
        assertEquals(TestSupport.KEY, server.verifications().get(0).get("app_key"));
        assertEquals("d1", new DeviceSession(activity).getDeviceId());
        // A successful key check stores the status as true.
        assertTrue(new DeviceSession(activity).preferences.getBoolean("status"));
        // The first activity already has a timeline page under its simple class name.
        assertTrue(TimelineManager.getInstance().pagesToJson().toString().contains("\"an\":\"AppActivity\""));
        // Camera recording is off in these settings, so no recorder service was started.
        assertFalse(recorderStarted());
    }

    @Test
    public void replyTagsTheAnalyticsSdks() throws Exception {
        // Turns all three analytics flags in the reply from false to true.
        startServer("\"mixpanel\": false, \"crashlytics\": false, \"crittercism\": false",
                "\"mixpanel\": true, \"crashlytics\": true, \"crittercism\": true");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app(), "token");
        // Handed in before the start so the reply's device id can reach its super properties.
        UXCam.setMixpanelAPI(mixpanel);
        startApp();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertTrue(Crashlytics.values.containsValue("d1"));
        assertTrue(mixpanel.getSuperProperties().toString().contains("d1"));
    }

    @Test
    public void deprecatedStartTakesTheKeyFromTheManifest() throws Exception {
        startServer();
        Bundle metaData = new Bundle();
        metaData.putString("uxcam_app_key", TestSupport.KEY);
        // Writes the app key into the application's manifest meta-data, where the deprecated start
        // reads it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
        Robolectric.buildActivity(ManifestKeyActivity.class).setup();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertEquals(TestSupport.KEY, server.verifications().get(0).get("app_key"));
    }

    @Test
    public void cordovaStartRecordsTheActivityAlreadyOnScreen() throws Exception {
        startServer();
        // A plain activity already on screen before the SDK starts; no start call ran in its
        // onCreate, so the Cordova start has to record it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UXCam.startApplicationWithKeyForCordova(activity, TestSupport.KEY);
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertTrue(TimelineManager.getInstance().pagesToJson().toString().contains("\"an\":\"Activity\""));
    }

    private AlertDialog consentDialog() throws Exception {
        // Turning on camera recording in the reply makes the SDK ask for consent before it
        // records.
        startServer("\"camera_record\": false", "\"camera_record\": true");
        startApp();
        assertTrue(TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Recording waits for the answer.
        assertFalse(AppState.recording);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cameraConsentYesRecordsWithTheCamera() throws Exception {
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertTrue(recorderStarted());
    }

    @Test
    public void cameraConsentNoRecordsWithoutTheCamera() throws Exception {
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertFalse(Config.cameraVideoActive);
        assertFalse(recorderStarted());
    }

    @Test
    public void storedConsentAnswersWithoutAsking() throws Exception {
        // An answer stored as 1 acts like the positive button: no dialog is shown and the recorder
        // starts.
        new PreferenceStore(app()).putInt("ask_dialog_pref", 1);
        startServer("\"camera_record\": false", "\"camera_record\": true");
        startApp();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(recorderStarted());
    }

    @Test
    public void customLayoutInflaterIsLeftInPlace() throws Exception {
        startServer();
        // After this call the SDK leaves an activity's own inflater factory in place.
        UXCam.isUsingCustomLayoutInflator();
        startApp();
        LayoutInflater.Factory factory = Robolectric.buildActivity(FactoryActivity.class).setup().get().getLayoutInflater().getFactory();
        assertSame(FactoryActivity.FACTORY, factory);
        // Clearing the flag directly makes the SDK replace the factory on the next activity.
        SdkInfo.customLayoutInflater = false;
        factory = Robolectric.buildActivity(FactoryActivity.class).setup().get().getLayoutInflater().getFactory();
        assertNotSame(FactoryActivity.FACTORY, factory);
    }

    @Test
    public void emptyKeyPostsNothing() throws Exception {
        startServer();
        // Set after startServer, because startServer resets the key to KEY.
        TestSupport.key = "";
        startApp();
        // There is no event to wait for, so a fixed pause gives any key check time to reach the
        // server.
        Thread.sleep(1000);
        assertTrue(server.verifications().isEmpty());
        assertFalse(AppState.recording);
    }

    @Test
    public void refusedKeyRecordsNothingAndSetsTheErrorCode() throws Exception {
        // The server now expects a different key, so the check with demo-key is refused.
        startServer("\"app_key\": \"demo-key\"", "\"app_key\": \"other-key\"");
        startApp();
        assertTrue(TestSupport.await(() -> SdkInfo.getInstance().errorCode == 1));
        assertFalse(AppState.recording);
        // No device id is stored when the key is refused.
        assertNull(new DeviceSession(app()).getDeviceId());
    }

    @Test
    public void networkTheSettingsDoNotAllowClearsTheStatus() throws Exception {
        // Flips g_status in the reply; with a mobile connection active, the start then clears the
        // stored status.
        startServer("\"g_status\": true", "\"g_status\": false");
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected mobile network the active one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        startApp();
        // The device id is still stored, so the wait ends once the reply has been handled.
        assertTrue(TestSupport.await(() -> new DeviceSession(app()).getDeviceId() != null));
        assertFalse(new DeviceSession(app()).preferences.getBoolean("status"));
        assertFalse(AppState.recording);
    }
}
