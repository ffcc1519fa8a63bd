/*
 * Runs MediaScanTask in modes 0, 1 and 2, and ResultDispatchTask with code 9, directly on the test
 * thread. It checks what reaches the analytics SDK object, the crash reporter core and a
 * persistence object. Mode 0 completes a CompletionSource with null on success, or fails it with
 * an exception when the plugin has no analytics instance. Modes 1 and 2 hand their work to the
 * reporter core's worker queue and report each result through the ResultListener.
 */
package app.media.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.bridge.ResultDispatchTask;
import com.google.android.gms.internal.measurement.B3_2;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.analytics.FirebaseAnalytics;
import crashcore.ReporterCore;
import crashcore.TimedLogJob;
import crashreport.CrashReporter;
import errors.ErrorHandler;
import kotlin.Unit;
import listeners.ResultListener;
import outcome.Outcome;
import tasks.CompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaScanTask modes 0-2 (Firebase plugin tasks) and ResultDispatchTask's default branch (Crashlytics). */
@RunWith(RobolectricTestRunner.class)
public class PluginTasksTest {
    @Test
    public void analyticsTaskSetsTheUserIdOrFails() throws Exception {
        // The direct executor runs SDK work inline, so userId can be read as soon as run returns.
        B3_2 sdk = new B3_2(MoreExecutors.directExecutor());
        ContactRow plugin = new ContactRow();
        plugin.analytics = new FirebaseAnalytics(sdk);
        CompletionSource done = new CompletionSource();
        new MediaScanTask(plugin, "user-1", done, 0).run();
        assertEquals("user-1", sdk.userId);
        assertNull(done.task.get());

        CompletionSource failed = new CompletionSource();
        // A ContactRow without an analytics instance fails the task, and the failure's message
        // names analytics.
        new MediaScanTask(new ContactRow(), "user-2", failed, 0).run();
        ExecutionException error = assertThrows(ExecutionException.class, failed.task::get);
        assertTrue(error.getCause().getMessage().contains("analytics"));
    }

    @Test
    public void crashlyticsTasksQueueCoreCalls() throws Exception {
        List<Outcome> outcomes = new ArrayList<>();
        ResultListener call = outcomes::add;
        // Mode 1 sets the reporter's user id and mode 2 logs the message. Each reports exactly one
        // outcome, and the second one carries Unit.INSTANCE.
        new MediaScanTask("id-9", call, new ErrorHandler(), 1).run();
        new MediaScanTask("hello", call, new ErrorHandler(), 2).run();
        ReporterCore core = CrashReporter.getInstance().core;
        // The queue runs one job at a time, so this one finishes after the two above.
        core.workers.queue.submitTimed(new TimedLogJob(core, 0, "flush")).get();
        assertEquals("id-9", core.userId);
        // Only the end of the log line is checked, because the core puts a prefix before the
        // message.
        assertTrue(core.log.get(0).endsWith(" hello"));
        assertEquals(2, outcomes.size());
        assertSame(Unit.INSTANCE, outcomes.get(1).value);
    }

    @Test
    public void crashlyticsEventIsPersisted() {
        N1.b_2 persistence = new N1.b_2();
        K1.R0_2 event = new K1.R0_2();
        // The persistence object records the event, the session id carried by J1.c and the true
        // flag as one array in call order.
        new ResultDispatchTask(9, new k.r0_2(persistence), event, new J1.c("session-1"), true).run();
        assertArrayEquals(new Object[] {event, "session-1", true}, persistence.persisted.get(0));
    }
}
