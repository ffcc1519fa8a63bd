/*
 * Exercises the roles PreviewLoader takes depending on its constructor and kind, each in its own
 * test, with Robolectric's application as the context. Each test builds one role, drives it
 * through its public calls and checks what comes out: a backend looked up by name, a created
 * context, envelopes queued on TransportHost, futures started in order, callbacks posted to the
 * main looper, and analytics events relayed through callbacks. The tests share only the context
 * field. TransportHost's pending list belongs to a process-wide instance, so the billing test
 * clears it before it counts.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.analytics.AnalyticsEventListener;
import app.concurrent.AsyncWork;
import app.concurrent.RunState;
import app.concurrent.SequencedExecutor;
import app.creation.BackendContext;
import app.creation.TimeProvider;
import app.deps.Dependency;
import app.exec.CallbackExecutor;
import app.fonts.FontResult;
import app.inject.FixedSource;
import app.measurement.AnalyticsCallback;
import app.transport.Backend;
import app.transport.BackendDependencies;
import app.transport.BackendRegistry;
import app.transport.TransportHost;
import channel.ChannelRegistrar;
import com.google.android.gms.internal.play_billing.d1_2;
import com.google.android.gms.internal.play_billing.f1;
import com.google.android.gms.internal.play_billing.m1_2;
import com.google.android.gms.internal.play_billing.v1_2;
import com.google.android.gms.internal.play_billing.y1_2;
import com.google.android.gms.internal.play_billing.z1_2;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library roles of PreviewLoader (kinds 0, 3, 4, 7, 9, font delivery, get) and AnalyticsEventListener. */
@RunWith(RobolectricTestRunner.class)
public class PreviewLoaderFragmentsTest {
    /**
     * The tests assert object identity against this instance, so each role must receive this exact
     * object, not a wrapper or another context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void backendRegistryLooksUpAndCachesBackends() {
        // The discovery service's meta-data comes from the project's own manifest, as aapt compiled it.
        BackendRegistry registry = new BackendRegistry(context, new BackendDependencies(context, null, null));

        // The name "cct" must have an entry in the manifest meta-data the registry reads, or this
        // lookup returns null and the next line fails.
        Backend cct = registry.getBackend("cct");
        assertEquals("cct", cct.context.backendName);
        assertSame(context, cct.context.context);
        // Identity, not equality: the registry must return the instance it built on the first
        // lookup instead of building a new one.
        assertSame(cct, registry.getBackend("cct"));
        // A name with no entry yields null rather than an exception.
        assertNull(registry.getBackend("unknown"));
    }

    @Test
    public void creationContextComesFromTheProviders() {
        // An empty anonymous TimeProvider serves only as an identity marker, to show the clock is
        // passed through unchanged.
        TimeProvider clock = new TimeProvider() {};
        // Kind 0 with a fixed context source and a lambda dependency turns the loader into a
        // factory that builds a BackendContext from the two providers on each get().
        PreviewLoader factory = new PreviewLoader(new FixedSource(context), 0, (Dependency) () -> clock);
        BackendContext created = (BackendContext) factory.get();
        assertSame(context, created.context);
        assertSame(clock, created.clock);
        // get() is not memoized: two calls give two distinct objects.
        assertNotSame(created, factory.get());
    }

    @Test
    public void billingLoggerSendsEnvelopes() {
        m1_2 info = new m1_2();
        PreviewLoader logger = new PreviewLoader(context, info);
        // Clearing first makes indices 0 to 4 belong to this test only.
        List<Object> sent = TransportHost.getInstance().pending;
        sent.clear();
        d1_2 event = new d1_2();

        // Code 5 and value 7 go into the first envelope's clientInfo. The assertions below
        // separate what the logger keeps from what it does not.
        logger.logEvent(event, 5, 7L);
        v1_2 first = (v1_2) sent.get(0);
        assertSame(event, first.payload);
        assertEquals(5, first.clientInfo.code);
        assertEquals(7L, first.clientInfo.value);
        // The code stays for later messages; the value was for that message only.
        assertEquals(5, ((m1_2) logger.first).code);
        assertEquals(0L, ((m1_2) logger.first).value);
        assertEquals(0, info.code);

        // This overload takes a value and a flag. The sent payload has o().flag true while the
        // caller's event keeps false.
        logger.logEvent(event, 0L, true);
        v1_2 second = (v1_2) sent.get(1);
        assertTrue(((d1_2) second.payload).o().flag);
        assertFalse(event.o().flag);
        // With value 0 the object held in logger.first is sent as it is, the same instance.
        assertSame(logger.first, second.clientInfo);

        // Value 3 shows up only in this envelope's clientInfo.
        logger.logResult(new f1(), 3L, false);
        assertEquals(3L, ((v1_2) sent.get(2)).clientInfo.value);
        y1_2 call = new y1_2();
        logger.logCall(call);
        z1_2 state = new z1_2();
        logger.logState(state);
        // A null state sends nothing, which is why six log calls leave five envelopes.
        logger.logState(null);
        assertEquals(5, sent.size());
        assertSame(call, ((v1_2) sent.get(3)).payload);
        assertSame(state, ((v1_2) sent.get(4)).payload);
    }

    @Test
    public void sequencerStartsEachWorkAfterThePreviousEnds() throws Exception {
        // Kind 4 makes the loader a sequencer: submitAsync starts each work only once the future
        // of the previous work has completed.
        PreviewLoader sequencer = new PreviewLoader(4);
        SettableFuture<Object> firstResult = SettableFuture.create();
        List<String> started = new ArrayList<>();
        ListenableFuture firstOut = sequencer.submitAsync(() -> {
            started.add("first");
            return firstResult;
        }, MoreExecutors.directExecutor());
        ListenableFuture secondOut = sequencer.submitAsync(() -> {
            started.add("second");
            return SettableFuture.create();
        }, MoreExecutors.directExecutor());
        // With direct executors the first work starts at once. The second waits because the first
        // future is still unset.
        assertEquals(List.of("first"), started);
        // Setting the first result completes firstOut and, on this same thread, starts the second
        // work.
        firstResult.set("done");
        assertEquals("done", firstOut.get());
        assertEquals(List.of("first", "second"), started);
        // The second work's future is never set, so its output stays pending.
        assertFalse(secondOut.isDone());

        // Kind 3 runs its work only for the caller that moves the state from NOT_RUN.
        AsyncWork work = new AsyncWork() {
            @Override
            public ListenableFuture call() {
                started.add("guarded");
                return SettableFuture.create();
            }

            @Override
            public String toString() {
                return "work";
            }
        };
        // SequencedExecutor starting at NOT_RUN allows one transition. The first call runs the
        // work, and the second finds the state already moved and returns a cancelled future
        // without running it.
        PreviewLoader guarded = new PreviewLoader(new SequencedExecutor(RunState.NOT_RUN), 3, work);
        assertFalse(guarded.call().isCancelled());
        assertTrue(guarded.call().isCancelled());
        // Three entries ("first", "second", "guarded") show that the second guarded call did not
        // run the work.
        assertEquals(3, started.size());
        // toString is delegated to the wrapped work.
        assertEquals("work", guarded.toString());
    }

    @Test
    public void fontResultIsDeliveredOnTheCallbackThread() {
        List<Object> delivered = new ArrayList<>();
        Dependency callback = new Dependency() {
            @Override
            public Object get() {
                return null;
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                delivered.add(typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                delivered.add(reason);
            }
        };
        // Kind 0 with a CallbackExecutor over a main-looper Handler makes deliverResult post each
        // callback instead of calling it in place.
        PreviewLoader wrapper = new PreviewLoader(callback, 0, new CallbackExecutor(new Handler(Looper.getMainLooper())));
        FontResult found = new FontResult();
        found.typeface = Typeface.DEFAULT;
        wrapper.deliverResult(found);
        FontResult failed = new FontResult();
        // A result with status 2 and no typeface must reach onTypefaceRequestFailed with that
        // status.
        failed.status = 2;
        wrapper.deliverResult(failed);
        // Nothing has run before the main looper is idled, which shows that both deliveries were
        // posted.
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Order is kept: first the found typeface, then failure reason 2.
        assertEquals(List.of(Typeface.DEFAULT, 2), delivered);
    }

    @Test
    public void analyticsListenersForwardEvents() {
        List<String> relayed = new ArrayList<>();
        // Each relay is recorded as id, then the extras' size, then the value under "events". For
        // example, id 2 with one extra "user_engagement" gives "2:1user_engagement".
        AnalyticsCallback callback = (id, extras) -> relayed.add(id + ":" + extras.size() + extras.get("events"));
        AppMeasurementSdk sdk = new AppMeasurementSdk();
        // This constructor registers a listener on the sdk and exposes its name filter as first, a
        // HashSet that the test fills directly.
        PreviewLoader holder = new PreviewLoader(sdk, callback);
        ((HashSet<String>) holder.first).add("_e");
        ((HashSet<String>) holder.first).add("custom");
        for (String name : new String[] {"_e", "custom", "_other"}) {
            // All three names reach the same listener. "_other" is not in the set and is dropped.
            sdk.listeners.get(0).onEvent(1L, new Bundle(), "app", name);
        }
        // "_e" is relayed as "user_engagement" and "custom" passes through unchanged, each with id
        // 2 and a single extra.
        assertEquals(List.of("2:1user_engagement", "2:1custom"), relayed);

        List<Bundle> messages = new ArrayList<>();
        // Listener kind 1 turns each accepted event into a Bundle with name, timestamp and params
        // and sends it through the registrar's callback.
        AnalyticsEventListener crash = new AnalyticsEventListener(1,
                new ChannelRegistrar((AnalyticsCallback) (id, extras) -> messages.add(extras)));
        Bundle params = new Bundle();
        crash.onEvent(42L, params, "app", "purchase");
        // A null origin is dropped.
        crash.onEvent(42L, params, null, "purchase");
        // "_ai" is dropped even with an origin, so only the first of the three calls produces a
        // message.
        crash.onEvent(42L, params, "app", "_ai");
        assertEquals(1, messages.size());
        assertEquals("purchase", messages.get(0).getString("name"));
        assertEquals(42L, messages.get(0).getLong("timestampInMillis"));
        // The params Bundle is placed into the message as the same instance.
        assertSame(params, messages.get(0).getBundle("params"));
    }
}
