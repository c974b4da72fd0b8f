/*
 * Shared setup for the SDK tests. startServer writes an edited copy of the example settings,
 * starts a local BackendServer on it, points the SDK at that server through a system property and
 * resets the SDK's process-wide static state. await drives Robolectric's main looper while polling
 * a condition, and AppActivity is the host app's first activity, which starts the SDK with the
 * current key. Because SDK state is static and shared across tests, startServer must run before
 * each test's first activity.
 */
package com.uxcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.uxcam.activity.ActivityTracker;
import com.uxcam.stub.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in, resets the SDK's process-wide state and waits for its work. */
public final class TestSupport {
    public static final String KEY = "demo-key";
    /** The key AppActivity starts with. */
    public static String key = KEY;

    /** An app's first activity: a text field, a password field and a button. */
    public static class AppActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            EditText name = new EditText(this);
            EditText password = new EditText(this);
            // A password field, which the SDK collects for masking.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(name);
            layout.addView(password);
            layout.addView(new Button(this));
            setContentView(layout);
            // Starts the SDK with the static key, so a test can change the key before building
            // this activity.
            UXCam.startWithKey(key);
        }
    }

    /** Starts the stand-in with the example settings, changed by the given replacements. */
    public static BackendServer startServer(File folder, String... replacements) throws Exception {
        // Read relative to the working directory.
        String settings = new String(Files.readAllBytes(new File("../stubs/settings.json").toPath()), StandardCharsets.UTF_8);
        // Replacements come in pairs of text to find and its replacement, so the array must hold
        // an even number of strings; each pair replaces every occurrence.
        for (int i = 0; i < replacements.length; i += 2) {
            settings = settings.replace(replacements[i], replacements[i + 1]);
        }
        File file = new File(folder, "settings.json");
        Files.write(file.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        BackendServer server = BackendServer.start(0, file, new File(folder, "store"));
        // The SDK reads its server address from this property.
        System.setProperty("uxcam.server", server.url());
        // Undoes a key changed by an earlier test.
        key = KEY;
        resetState();
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep each give about ten seconds; idling first runs posted
        // main-thread work before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Clears the static state a process keeps between tests. */
    static void resetState() throws Exception {
        for (String name : new String[]{"com.uxcam.SdkInfo", "com.uxcam.util.AppState", "com.uxcam.datamodel.Config",
                "com.uxcam.setting.ServiceStarter", "com.uxcam.timeline.TimelineManager", "com.uxcam.heatmap.HeatmapManager",
                "com.uxcam.video.screen.lollipop.ScreenRecorder", "com.uxcam.video.camera.RecorderService",
                "com.uxcam.service.HttpPostService", "com.uxcam.activity.UXCamWebviewActivity", "com.uxcam.video.screen.ScreenCaptureManager"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A final static collection cannot be reassigned, so it is cleared in place; a
                // non-final one falls through and is set to null below.
                if (Modifier.isStatic(modifiers) && java.util.Collection.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    if (Modifier.isFinal(modifiers)) {
                        ((java.util.Collection<?>) field.get(null)).clear();
                        continue;
                    }
                }
                // Every other static non-final field gets false for boolean, 0 for int and null
                // otherwise; fields named tag in any letter case, or named config, keep their
                // values.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getName().equalsIgnoreCase("tag")
                        && !field.getName().equals("config")) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? false : type == int.class ? 0 : null);
                }
            }
        }
        // Puts 1000 back after the field reset.
        com.uxcam.datamodel.Config.interval = 1000;
        // ActivityTracker is not in the list above, so its count is reset here.
        ActivityTracker.activeCount = 0;
        // Removes a crash handler the SDK installed in an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
