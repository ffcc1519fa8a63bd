/*
 * Drives ContactsMediaHelper through its many constructors, each of which gives the object a
 * different role chosen by argument types or a trailing integer, and checks what each role
 * produces. The roles covered are styled attribute lookup, notification building, layout info
 * publishing, a lifecycle state setter, a toString builder, a transport builder and sink, upload
 * result handling, queue response handling and object providers. Role-specific state lives in the
 * shared firstHolder, secondHolder and thirdHolder fields, which the tests cast and read directly.
 * Collaborator objects expose public lists and counters that record what they received, and the
 * assertions read those.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library roles of ContactsMediaHelper (every kind but the scan). */
@RunWith(RobolectricTestRunner.class)
public class ContactsMediaHelperFragmentsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> fonts = new ArrayList<>();
    /**
     * Records a Typeface on success or the integer reason on failure in one list, so a single
     * assertion sees both outcomes in the order they were posted.
     */
    private final Q2.f_2 fontCallback = new Q2.f_2() {
        @Override
        public void onFontRetrieved(Typeface typeface) {
            fonts.add(typeface);
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            fonts.add(reason);
        }
    };

    @Test
    public void styledAttributesResolveColorsDrawablesAndFonts() {
        // Only textColor, src and fontFamily get values. In attrs, index 0 is textSize and has
        // none, index 1 is textColor, index 2 is src and index 3 is fontFamily.
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "@android:color/white")
                .addAttribute(android.R.attr.src, "@android:drawable/ic_delete")
                .addAttribute(android.R.attr.fontFamily, "@android:string/ok")
                .build();
        int[] attrs = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.src, android.R.attr.fontFamily};
        ContactsMediaHelper styled = ContactsMediaHelper.obtainStyled(context, set, attrs, 0);
        assertEquals(context.getColorStateList(android.R.color.white), styled.getColorList(1));
        assertNotNull(styled.getDrawableRes(2));
        assertNull(styled.getTypefaceRes(0, 0, fontCallback));
        // A resource outside res/ is not a font.
        assertNull(styled.getTypefaceRes(3, 0, fontCallback));
        // A cached font is returned and posted to the callback.
        TypedValue value = new TypedValue();
        // Resolves the file path string and asset cookie of ic_delete, the same drawable that src
        // at index 2 points to. v.c.b.c then stores MONOSPACE under the key that v.c.b builds from
        // those values, so the lookup at index 2 finds it.
        context.getResources().getValue(android.R.drawable.ic_delete, value, true);
        v.c.b.c(v.c.b(context.getResources(), android.R.drawable.ic_delete, value.string.toString(), value.assetCookie, 0),
                Typeface.MONOSPACE);
        assertSame(Typeface.MONOSPACE, styled.getTypefaceRes(2, 0, fontCallback));
        // Callback results are only delivered once the main looper runs. By then there is one
        // failure with reason -3 followed by the cached font.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-3, Typeface.MONOSPACE), fonts);
        // Releases the styled attribute array once every lookup is done.
        styled.recycle();
    }

    @Test
    public void notificationBuilderCopiesActionsAndInvisibleActions() {
        // The builder's fields are filled directly. The action in b becomes a visible notification
        // action, and the one in d ends up under the car extension's invisible_actions bundle, as
        // the assertions below show.
        s.f_2 builder = new s.f_2(context, "channel");
        builder.e = "Title";
        s.e_2 action = new s.e_2(android.R.drawable.ic_delete, "Delete", null);
        builder.b.add(action);
        builder.d.add(new s.e_2(android.R.drawable.ic_menu_add, "Car", null));
        builder.p.add("tel:123");
        ContactsMediaHelper compat = new ContactsMediaHelper(builder);
        // In this role thirdHolder holds the platform Notification.Builder and secondHolder holds
        // the extras Bundle checked at the end.
        Notification notification = ((Notification.Builder) compat.thirdHolder).build();

        assertEquals("channel", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Delete", notification.actions[0].title.toString());
        assertEquals(android.R.drawable.ic_delete, action.b.b());
        // Invisible actions are keyed by their position as a string, so the first one is "0", and
        // each stores its title and icon id.
        Bundle invisible = builder.l.getBundle("android.car.EXTENSIONS").getBundle("invisible_actions").getBundle("0");
        assertEquals("Car", invisible.getCharSequence("title").toString());
        assertEquals(android.R.drawable.ic_menu_add, invisible.getInt("icon"));
        assertNotNull(((Bundle) compat.secondHolder).getBundle("android.car.EXTENSIONS"));
    }

    @Test
    public void layoutInfoReachesOnlyTheActivitysListenersOnChange() {
        // Two listeners are registered, one for this activity and one for a different one. Only
        // the first should ever receive publishes made for this activity.
        Activity activity = new Activity();
        List<n0.j_2> seen = new ArrayList<>();
        List<n0.j_2> others = new ArrayList<>();
        q0.m_2 registry = new q0.m_2();
        q0.l_2 listener = new q0.l_2(activity, seen::add);
        registry.b.add(listener);
        registry.b.add(new q0.l_2(new Activity(), others::add));
        Q2.n component = new Q2.n();
        component.v = registry;
        ContactsMediaHelper publisher = new ContactsMediaHelper(component);

        n0.j_2 flat = new n0.j_2(List.of());
        publisher.publishLayoutInfo(activity, flat);
        // This info is a new object with the same empty list, and it is not delivered. seen
        // therefore holds only flat and folded, and listener.c keeps the last info that was
        // delivered.
        publisher.publishLayoutInfo(activity, new n0.j_2(List.of()));
        n0.j_2 folded = new n0.j_2(List.of("fold"));
        publisher.publishLayoutInfo(activity, folded);
        assertEquals(List.of(flat, folded), seen);
        assertSame(folded, listener.c);
        assertTrue(others.isEmpty());
    }

    @Test
    public void smallRolesStateToStringBuilderAndSink() {
        // Setting STOP posts nothing to the main looper. Setting null clears firstHolder and does
        // post work, so the looper is no longer idle.
        ContactsMediaHelper lifecycle = new ContactsMediaHelper();
        lifecycle.setState(q2.e_2.STOP);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        lifecycle.setState(null);
        assertNull(lifecycle.firstHolder);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

        // The head node in firstHolder adds no text of its own. name and sizes follow it through
        // w, and the int array prints in bracketed list form.
        ContactsMediaHelper helper = new ContactsMediaHelper("Item");
        R0.n name = new R0.n(0, false);
        name.v = "a";
        R0.n sizes = new R0.n(0, false);
        sizes.v = new int[] {1, 2};
        ((R0.n) helper.firstHolder).w = name;
        name.w = sizes;
        assertEquals("Item{a, [1, 2]}", helper.toString());

        // With nothing set, build throws once and names both missing properties in one message.
        // Priority is then supplied directly through secondHolder.
        ContactsMediaHelper transport = new ContactsMediaHelper(0);
        assertEquals("Missing required properties: backendName priority",
                assertThrows(IllegalStateException.class, transport::build).getMessage());
        assertThrows(NullPointerException.class, () -> transport.setBackendName(null));
        transport.setBackendName("cct");
        transport.secondHolder = v0.c.DEFAULT;
        y0.i_2 built = transport.build();
        assertEquals("cct", built.backendName);
        assertSame(v0.c.DEFAULT, built.priority);

        // t stores the sink in thirdHolder and onCancel sets it back to null.
        R2.g_2 sink = new R2.g_2() {};
        transport.t(sink);
        assertSame(sink, transport.thirdHolder);
        transport.onCancel();
        assertNull(transport.thirdHolder);
    }

    @Test
    public void sgtmUploadResultIsClassifiedAndStored() {
        // Row 42 with creation time 1000 is passed through so every status update can be checked.
        // Status 304 maps to SUCCESS and 503 to BACKOFF. A 200 that comes with an exception maps
        // to FAILURE, so the exception outweighs the status code. Each call appends one status
        // update, so index 2 is the third call.
        s0 scion = new s0();
        scion.z = new W_2();
        scion.client = new q1_2();
        V0_2 service = new V0_2();
        service.u = scion;
        F1_2 row = new F1_2();
        row.u = 42;
        row.z = 1000;
        AtomicReference<Object> result = new AtomicReference<>();
        ContactsMediaHelper callback = new ContactsMediaHelper(service, result, row, 0);
        callback.a(304, null, null);
        assertSame(b1_2.SUCCESS, result.get());
        callback.a(503, null, null);
        assertSame(b1_2.BACKOFF, result.get());
        callback.a(200, new RuntimeException(), null);
        assertSame(b1_2.FAILURE, result.get());
        d_2 last = scion.client.statusUpdates.get(2);
        assertEquals(42, last.rowId);
        assertEquals(b1_2.FAILURE.u, last.status);
        assertEquals(1000, last.createdAt);
    }

    @Test
    public void queueUploadResponseUpdatesTheQueue() {
        // Rows 1 and 2 are both queued for "app", and entry.a chooses which row a response refers
        // to.
        N1_2 uploader = new N1_2();
        uploader.w = new n();
        uploader.v = new a0_2(context);
        uploader.w.rows.put(1L, "app");
        uploader.w.rows.put(2L, "app");
        P1_2 entry = new P1_2();
        entry.a = 1;
        new ContactsMediaHelper(uploader, "app", entry, 0).k("app", 204, null, null, new HashMap<>());
        // Row 1 is gone and row 2 is still queued, so the app uploads again.
        assertEquals(List.of("app"), uploader.uploads);
        entry.a = 2;
        // A 500 response with a body counts one retry for row 2 and schedules one more attempt.
        // finished reaches 2 because each of the two responses ends one upload.
        new ContactsMediaHelper(uploader, "app", entry, 0).k("app", 500, null, "down".getBytes(), new HashMap<>());
        assertEquals(Integer.valueOf(1), uploader.w.retries.get(2L));
        assertEquals(1, uploader.scheduled);
        assertEquals(2, uploader.finished);
        ArrayList<Object> batch = new ArrayList<>();
        // Mode 1 takes a batch list instead of a single entry, and the response stores that same
        // list as the fifth element of the recorded result.
        new ContactsMediaHelper(uploader, "app", batch, 1).k("app", 200, null, null, new HashMap<>());
        assertSame(batch, uploader.batchResults.get(0)[4]);
    }

    @Test
    public void providersBuildNewObjectsFromTheirDependencies() {
        // The unconfined dispatcher and a fixed serializer are supplied through k2.c lambdas, so
        // the assertions can check that each built store uses exactly those instances.
        CoroutineContext dispatcher = Dispatchers.getUnconfined();
        i2.J_2 serializer = new i2.J_2() {};
        ContactsMediaHelper dataStore =
                new ContactsMediaHelper(new e.a_2(context), (k2.c) () -> dispatcher, (k2.c) () -> serializer, 3);
        i2.r_2 store = (i2.r_2) dataStore.get();
        assertSame(serializer, store.serializer);
        assertSame(dispatcher, store.scope.getCoroutineContext().get(ContinuationInterceptor.Key));
        assertSame(context, store.produceFile.context);
        assertSame(serializer, store.corruptionHandler.produceNewData.serializer);
        // Each get call builds a new store rather than returning the first one.
        assertNotSame(store, dataStore.get());

        i2.k0_2 generator = new i2.k0_2() {};
        J.i_2 provider = new J.i_2() {};
        l2.s_2 sessions = (l2.s_2) new ContactsMediaHelper(
                (k2.c) () -> dispatcher, (k2.c) () -> generator, (k2.c) () -> provider, 5).get();
        assertSame(generator, sessions.generator);
        assertSame(provider, sessions.provider);

        D0.d_2 events = new D0.d_2() {};
        E0.j_2 scheduler = new E0.j_2() {};
        E0.k_2 initializer = new E0.k_2() {};
        y0.p_2 runtime = (y0.p_2) new ContactsMediaHelper(
                (D0.c) () -> events, (N1.d_2) () -> scheduler, (B0.a_2) () -> initializer, 0).get();
        // The runtime's two clocks are told apart by their kind values, 7 and 6 here. The other
        // three dependencies are passed through unchanged.
        assertEquals(7, runtime.eventClock.kind);
        assertEquals(6, runtime.uptimeClock.kind);
        assertSame(events, runtime.eventStore);
        assertSame(scheduler, runtime.scheduler);
        assertSame(initializer, runtime.initializer);
    }
}
