/*
 * Covers startScan as seen from MainActivity: its progress and result events, tagged with the scan
 * session id, and its permission flow under request code 7301. A scan without its permission is
 * held, and a call with the same types returns the same session. Other types queue behind it, and
 * still more types join that queued scan. Answering permissions runs the held scans in order, each
 * asking again for what it still lacks.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** startScan through MainActivity and the router: its events, and its permission flow (7301). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanFlowTest {
    /**
     * A new harness per test, as JUnit creates one instance per test method.
     */
    private final AppHarness app = new AppHarness();

    /**
     * The reply is cast unchecked to a string-keyed map.
     */
    private Map<String, Object> scan(String... types) {
        return (Map<String, Object>) app.call("startScan", args("scanTypes", Arrays.asList(types)));
    }

    /** "event taskId" for every event sent so far. */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> event : app.events) out.add(event.get("event") + " " + event.get("taskId"));
        return out;
    }

    /** The system's answer to the last permission dialog, as Activity receives it (grant results are not read). */
    private ShadowActivity.PermissionsRequest answer() {
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
        app.answerPermissions(asked.requestCode);
        return asked;
    }

    @Test
    public void startScanSendsProgressThenTheResultOfItsTypes() throws Exception {
        app.grant(Manifest.permission.READ_MEDIA_IMAGES);
        app.media.addImage(new byte[100], "a.jpg", "image/jpeg", "DCIM/", 1L);
        app.media.addImage(new byte[100], "b.jpg", "image/jpeg", "DCIM/", 1L);
        app.start();

        Map<String, Object> reply = scan("photos");
        String id = (String) reply.get("scanSessionId");
        assertEquals(Arrays.asList("photos"), reply.get("scanTypes"));
        // Two scanProgress events, the second with phase completed, come before the single
        // scanResult, all under the session id from the reply.
        assertEquals(Arrays.asList("scanProgress " + id, "scanProgress " + id, "scanResult " + id), sent());
        assertEquals("completed", app.events("scanProgress").get(1).get("phase"));
        Map<String, Object> result = app.events("scanResult").get(0);
        assertEquals(2, result.get("photos"));
        // Both 100-byte photos have identical content, so one counts as a duplicate, worth 100
        // bytes.
        assertEquals(1, result.get("duplicatePhotos"));
        assertEquals(100L, result.get("duplicatePhotoBytes"));
        // Only the requested types appear in the result, so a photos scan has no videos key.
        assertEquals(false, result.containsKey("videos"));
    }

    @Test
    public void missingPermissionAsks7301ThenRunsIfGrantedOrSendsPermissionDeniedAndLaterTypesFoldIntoTheQueuedScan() {
        app.start();
        String first = (String) scan("photos").get("scanSessionId");
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
        assertEquals(7301, asked.requestCode);
        // The same types while it waits: the same scan, and no second request.
        assertEquals(first, scan("photos").get("scanSessionId"));
        assertSame(asked, shadowOf(app.activity()).getLastRequestedPermission());
        // Other types wait behind it; further ones join the waiting scan under its id.
        String queued = (String) scan("videos").get("scanSessionId");
        Map<String, Object> folded = scan("screenshots");
        assertNotEquals(first, queued);
        assertEquals(queued, folded.get("scanSessionId"));
        assertEquals(new HashSet<>(Arrays.asList("videos", "screenshots")), new HashSet<>((List) folded.get("scanTypes")));
        // No event is sent while every scan waits on the permission dialog.
        assertEquals(0, app.events.size());

        app.grant(Manifest.permission.READ_MEDIA_IMAGES);
        // With images granted, answering the dialog runs the first scan at once.
        answer();
        assertEquals(Arrays.asList("scanProgress " + first, "scanProgress " + first, "scanResult " + first), sent());
        // The queued scan still lacks the video permission: it is asked for, and refused.
        ShadowActivity.PermissionsRequest second = answer();
        assertEquals(7301, second.requestCode);
        assertEquals(true, Arrays.asList(second.requestedPermissions).contains(Manifest.permission.READ_MEDIA_VIDEO));
        // The three events before it belong to the first scan, so the queued scan's error is
        // fourth.
        assertEquals("error " + queued, sent().get(3));
        assertEquals("permission_denied", app.events("error").get(0).get("code"));
    }
}
