/*
 * Gives every Robolectric test a running TorromexServer and a freshly reset SDK. The server starts
 * once per test class, and its URL is published through system properties before any test calls
 * the SDK. Before each test, static singleton fields and JobIntentService's enqueuer map are
 * cleared so the SDK rebuilds its state around the new Application, and AsyncTasks are made to run
 * synchronously. Subclasses then call register() to initialise the SDK and idle() to deliver
 * posted results. They read what reached the server through events() and what was logged through
 * logged().
 */
package com.torromex.flowsensesdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.stubs.TorromexServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server (stubs/) and a fresh SDK: the SDK's singletons
 * keep the first Application, so they are cleared before each test. AsyncTasks run on the calling
 * thread; their onPostExecute runs when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected static TorromexServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for any free port; the data path is relative to the module's working
        // directory, one level up into stubs.
        server = new TorromexServer(0, Paths.get("../stubs/data/sample.json"));
        server.start();
        // Set after start() so that url() includes the port actually bound; the Firehose URL is
        // the same server with the firehose path appended.
        System.setProperty("torromex.api.url", server.url());
        System.setProperty("torromex.firehose.url", server.url() + "firehose");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshSdk() throws Exception {
        // Runs before getApplication() so that nothing tied to the previous test's Application
        // survives in a static field.
        clearSingletons();
        // JobIntentService keeps one work enqueuer per component for the process, holding the
        // first test's JobScheduler: a fresh Application needs fresh ones.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private in JobIntentService, hence the reflective access; get(null) reads
        // it as a static field.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Tests may install another executor themselves, as InAppDisplayTest does; resetExecutor
        // undoes it after each test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetExecutor() {
        // Removes any executor override, including one a test installed itself, so every test
        // starts from the override set in freshSdk.
        ShadowPausedAsyncTask.reset();
    }

    /** Runs what was posted to the main looper, the AsyncTasks' onPostExecute included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Location permissions granted (background too) and location switched on. */
    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** The device as the SDK stores it after a successful registration against the stand-in. */
    protected void register() {
        // init's AsyncTasks run on this thread, and idle() runs their post-execute steps, so the
        // device's ids are stored by the time register() returns.
        TorromexSDK.init("test-token", app);
        idle();
    }

    /** This device's events of one Firehose stream with the given name, as the stand-in received them. */
    protected List<JsonObject> events(String stream, String name) {
        // Only records whose install_id matches the current device are kept, because the server
        // lives for the whole class and still holds earlier tests' records.
        List<JsonObject> events = new ArrayList<>();
        for (String record : server.firehoseRecords(stream)) {
            // A record may end with a comma and trailing whitespace, which is stripped before
            // parsing, so "{...},\n" becomes "{...}".
            JsonObject event = JsonParser.parseString(record.replaceAll(",\\s*$", "")).getAsJsonObject();
            if (event.get("event_name").getAsString().equals(name) && event.getAsJsonObject("torromex_ids")
                    .get("install_id").getAsString().equals(DeviceModel.getInstance(app).getInstall_id()))
                events.add(event.getAsJsonObject("key_values"));
        }
        return events;
    }

    /** Whether the SDK logged a line containing this text. */
    protected static boolean logged(String text) {
        // Matches by substring at any log level, across every message logged under the TorromexSDK
        // tag.
        return ShadowLog.getLogsForTag("TorromexSDK").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Finds the SDK's classes by walking the compiled output directory, so target/classes must
     * exist relative to the working directory.
     */
    private static void clearSingletons() throws Exception {
        Path root = Paths.get("target/classes");
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root.resolve("com/torromex/flowsensesdk"))) {
            // Names containing $ belong to nested or anonymous classes and are skipped, so
            // singletons held in nested classes are not reset.
            classes = files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$"))
                    .collect(Collectors.toList());
        }
        for (Path file : classes) {
            // Turns a relative path such as com/torromex/flowsensesdk/Model/DeviceModel.class into
            // com.torromex.flowsensesdk.Model.DeviceModel; the replace expects '/' separators.
            String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            // Class.forName also initialises the class, running its static initialisers if that
            // hasn't happened yet.
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A field counts as a singleton when it is static, not final and of its own
                // class's type; the two named fields are cleared too, in whichever class declares
                // them.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (field.getType() == type || field.getName().equals("showingAnotherMessage")
                        || field.getName().equals("inAppMessageCallback"))) {
                    field.setAccessible(true);
                    // A boolean gets false because a primitive field can't take null; every other
                    // matched field is set to null.
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
    }
}
