package com.uxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uxcam.datamodel.DeviceSession;
import com.uxcam.stub.BackendServer;
import com.uxcam.timeline.TimelineManager;
import com.uxcam.util.AppState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startWithKeyVerifiesAndStartsRecording() throws Exception {
        server = TestSupport.startServer(folder.getRoot(), "\"screen_record\": true", "\"screen_record\": false");
        TestSupport.AppActivity activity = Robolectric.buildActivity(TestSupport.AppActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> AppState.recording));
        assertEquals("d1", new DeviceSession(activity).getDeviceId());
        assertTrue(TimelineManager.getInstance().pagesToJson().toString().contains("\"an\":\"AppActivity\""));
        assertFalse(SdkInfo.getInstance().initialized);
    }
}
