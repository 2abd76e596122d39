/*
 * Runs ServiceClient against MeasurementHostService inside one JVM. registerStandIn registers the
 * host with Robolectric's package manager under ServiceClient.ACTION_BIND and maps the host's
 * binder for bindService, then builds a fresh client, which close shuts after each test. Each test
 * calls connect, posts tasks in the order a caller would, and reads results from one queue fed by
 * a single ResultCallback. fetch posts a FetchTask to read back what the host recorded. next idles
 * the main looper between polls, since the connection callback is delivered there.
 */
package app.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import app.service.host.MeasurementHostService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives ServiceClient and its tasks against the stand-in host, bound the way the app binds it:
 * the stand-in is registered with the package manager for ACTION_BIND and handed to bindService.
 * Each test connects, posts tasks as a caller would, and reads answers on its own callback, or
 * what the stand-in kept through a FetchTask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceClientTest {

    /** Stands for the null answer a failed task gives its callback; a queue cannot hold null. */
    private static final Bundle NONE = new Bundle();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName host = new ComponentName(app, MeasurementHostService.class);
    /**
     * Written by callback on whatever thread the client answers on, and drained by next on the
     * test thread; a blocking queue hands answers safely between the two.
     */
    private final BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
    private final ResultCallback callback = new ResultCallback.Stub() {
        @Override
        public void onResult(Bundle result) {
            // Swapping null for NONE lets a failed task still wake next. assertSame against NONE
            // then tells a failure apart from an empty Bundle.
            answers.add(result != null ? result : NONE);
        }
    };
    /**
     * Rebuilt in registerStandIn for every test and closed in close, so no connection outlives its
     * test.
     */
    private ServiceClient client;

    @Before
    public void registerStandIn() {
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = host.getClassName();
        // Version 9 in the service entry's meta-data is what connect must report as
        // required_version; connectSendsTheRequestToTheHost checks this.
        info.metaData = version(9);
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        // Without this filter, resolving an ACTION_BIND intent would find no service for the
        // client to bind.
        shadowOf(app.getPackageManager()).addIntentFilterForService(host, new IntentFilter(ServiceClient.ACTION_BIND));
        MeasurementHostService service = Robolectric.setupService(MeasurementHostService.class);
        // bindService on host now hands the client this binder, so its calls reach the service
        // instance that FetchTask later reads from.
        shadowOf(app).setComponentNameAndServiceForBindService(host, service.onBind(null));
        // The second argument comes back as app_id in the session. It is also the log tag that the
        // failed-binding test searches.
        client = new ServiceClient(app, "fc5");
    }

    @After
    public void close() {
        client.close();
    }

    @Test
    public void connectSendsTheRequestToTheHost() throws Exception {
        // The application's own meta-data is set to 7 while the service entry says 9. The
        // assertion that required_version is 9 therefore shows which source connect reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = version(7);
        Bundle extras = new Bundle();
        extras.putString("source", "test");
        client.connect("app-1", "menu", extras);

        // fetch waits for its answer, so these assertions run only after the host has replied.
        Bundle session = fetch().getBundle("session");
        assertEquals(18102L, session.getLong("client_version"));
        assertEquals(9L, session.getLong("required_version"));
        assertTrue(session.getBoolean("force_resolve"));
        assertEquals("fc5", session.getString("app_id"));
        assertEquals("app-1", session.getString("origin"));
        assertEquals("menu", session.getString("origin_name"));
        assertEquals("test", session.getBundle("extras").getString("source"));
        assertEquals(app.getPackageName(), session.getString("package"));
    }

    @Test
    public void reportsTheCurrentScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.connect("app-1", "menu", null);
        client.post(new ActivityCallTask(client, activity, "Dice", "DiceFragment"));

        Bundle state = fetch();
        assertEquals("Dice", state.getString("screen_name"));
        assertEquals("DiceFragment", state.getString("screen_class"));
        assertEquals(Activity.class.getName(), state.getString("activity"));
    }

    @Test
    public void logsAndSendsEvents() throws Exception {
        Bundle events = new Bundle();
        events.putInt("d20", 17);
        client.connect("app-1", "menu", null);
        client.post(new LogEventTask(client, "roll"));
        // LogEventTask is given no callback, so the first answer on the queue must be
        // SendEventsTask's, with received equal to 1.
        client.post(new SendEventsTask(client, events, callback));

        assertEquals(1, next().getInt("received"));
        Bundle state = fetch();
        // The roll event is counted once, and the d20 value 17 is kept as it was sent.
        assertEquals(1, state.getBundle("event_counts").getInt("roll"));
        assertEquals(17, state.getBundle("events").getInt("d20"));
    }

    @Test
    public void setsAFlag() throws Exception {
        client.connect("app-1", "menu", null);
        // The group "dice" and the name "sound" are expected back joined as "dice/sound", with
        // enabled true.
        client.post(new SetFlagTask(client, "dice", "sound", true, callback));

        Bundle answer = next();
        assertEquals("dice/sound", answer.getString("flag"));
        assertTrue(answer.getBoolean("enabled"));
    }

    @Test
    public void sendsATagAndABundle() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Aragorn");
        client.connect("app-1", "menu", null);
        // The host keeps each tag as one colon-joined string. The test expects exactly the form
        // asserted below, with the two null arguments written as "null".
        client.post(new SendTagTask(client, false, 0, "saved", "character", null, null));
        client.post(new SendBundleTask(client, "character", "text/xml", bundle));

        Bundle state = fetch();
        assertEquals("5:saved:character:null:null", state.getStringArrayList("tags").get(0));
        Bundle stored = state.getBundle("bundles").getBundle("character");
        assertEquals("Aragorn", stored.getString("name"));
        // The mime type is stored inside the bundle kept under the name "character", next to the
        // bundle's own keys.
        assertEquals("text/xml", stored.getString("mime_type"));
    }

    @Test
    public void registersAndRemovesAListener() throws Exception {
        client.connect("app-1", "menu", null);
        // Once registered, the same callback also hears the host's events. After this answer, the
        // LogEventTask's event arrives on the queue too.
        client.post(new RegisterListenerTask(client, callback));
        assertEquals(1, next().getInt("listeners"));

        client.post(new LogEventTask(client, "roll"));
        assertEquals("roll", next().getString("event"));

        // Removal is answered on the callback, reporting removed true and no listeners left.
        client.post(new RemoveListenerTask(client, callback));
        Bundle removed = next();
        assertTrue(removed.getBoolean("removed"));
        assertEquals(0, removed.getInt("listeners"));
    }

    @Test
    public void failedBindingFailsTheWaitingTasks() throws Exception {
        // bindService for host now fails, so connect never reaches onServiceConnected.
        shadowOf(app).declareComponentUnbindable(host);
        client.connect("app-1", "menu", null);
        // The FetchTask waiting for the connection is failed instead. Its callback receives null,
        // which arrives on the queue as NONE.
        client.post(new FetchTask(client, callback));

        assertSame(NONE, next());
        assertTrue(ShadowLog.getLogsForTag("fc5").stream()
                .anyMatch(log -> log.msg.equals("Failed to connect to measurement client.")));
    }

    private static Bundle version(int version) {
        Bundle metaData = new Bundle();
        metaData.putInt(ServiceClient.VERSION_KEY, version);
        return metaData;
    }

    /** What the stand-in holds, read back through a FetchTask. */
    private Bundle fetch() throws InterruptedException {
        client.post(new FetchTask(client, callback));
        return next();
    }

    /**
     * The next answer on callback. The worker thread waits for onServiceConnected, which
     * Robolectric delivers on the main looper, so the looper is idled while waiting.
     */
    private Bundle next() throws InterruptedException {
        // Up to 100 rounds of 50 ms each, about five seconds in all, before the AssertionError
        // below.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bundle answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("No answer from the measurement client");
    }
}
