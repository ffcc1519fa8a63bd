/*
 * Checks that work waiting on a permission answer or a confirmation dialog survives re-creation of
 * MainActivity. The tests either re-create the activity through the harness, or save its state (or
 * a hand-built Bundle) and start a new activity from it. After that they deliver the answer by
 * request code: 7301 for the scan, 7302 for media delete, 7303 to 7305 for contacts and 7306 for
 * the original video delete. Restore is shown to drop malformed saved entries, and destroy is
 * shown to unregister the channel handlers so that later results send no events.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pending work survives re-creation of the activity and is released on destroy. */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest {
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String[] CONTACTS = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    private final AppHarness harness = new AppHarness();

    /**
     * setup(saved) passes the Bundle through the create and restore steps, so the new MainActivity
     * restores its pending work from it.
     */
    private void startWith(Bundle saved) {
        harness.controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        harness.recreate();
    }

    @Test
    public void scanWaitingForPermissionRunsAfterRecreation() throws Exception {
        harness.media.addImage(new byte[] {1, 2, 3}, "a.jpg", "image/jpeg", "DCIM/Camera/", 1L);
        harness.start();
        String id = (String) ((Map<?, ?>) harness.call("startScan", args("scanTypes", Arrays.asList("photos")))).get("scanSessionId");
        harness.recreate();
        harness.grant(IMAGES);
        // Grant result 0 is PERMISSION_GRANTED, answering the 7301 request made by the scan before
        // re-creation.
        harness.activity().onRequestPermissionsResult(7301, new String[] {IMAGES}, new int[] {0});
        harness.settle();
        // Nobody is attached to the restored scan yet: the next startScan with its types collects it.
        assertTrue(harness.events("scanResult").isEmpty());
        assertEquals(id, ((Map<?, ?>) harness.call("startScan", args("scanTypes", Arrays.asList("photos")))).get("scanSessionId"));
        assertEquals(1, harness.events("scanResult").get(0).get("photos"));
    }

    @Test
    public void mediaDeleteWaitingForConfirmationIsAnsweredAfterRecreation() throws Exception {
        // The asset id passed to deleteAssets uses the volume name "external" in place of
        // "external_primary".
        String uri = harness.media.addImage(new byte[] {1, 2, 3}, "a.jpg", "image/jpeg", "DCIM/Camera/", 1L).toString()
                .replace("external_primary", "external");
        harness.start();
        harness.call("deleteAssets", args("assetIds", Arrays.asList(uri), "assetType", "photo", "taskId", "t1"));
        harness.recreate();
        // The fake store must record the confirmation before RESULT_OK for 7302 arrives, or the
        // restored delete would find the item still present.
        harness.media.confirmDeleteRequest();
        harness.activity().onActivityResult(7302, Activity.RESULT_OK, null);
        harness.settle();
        Map<String, Object> result = harness.events("deleteResult").get(0);
        assertEquals("t1", result.get("taskId"));
        assertEquals(1, result.get("deletedCount"));
        // freedBytes is the size of the deleted 3-byte image.
        assertEquals(3L, result.get("freedBytes"));
    }

    @Test
    public void originalVideoDeleteIsAnsweredFromTheSavedState() {
        // The pending video delete is built by hand. freedBytes is expected to be originalBytes
        // minus outputBytes (1000 - 400 = 600). The taskId " c1 " is expected back trimmed, and
        // outputUri is expected from the nested response bundle.
        Bundle response = new Bundle();
        response.putInt("compressedCount", 1);
        response.putString("outputUri", "content://media/external/video/media/9");
        Bundle pending = new Bundle();
        pending.putString("taskId", " c1 ");
        pending.putString("assetId", "content://media/external/video/media/3");
        pending.putLong("outputBytes", 400L);
        pending.putLong("originalBytes", 1000L);
        pending.putBundle("response", response);
        Bundle saved = new Bundle();
        saved.putBundle("com.ixvarix.app.mobile.video_compressor.pending_delete", pending);
        startWith(saved);
        harness.activity().onActivityResult(7306, Activity.RESULT_OK, null);
        harness.settle();
        Map<String, Object> result = harness.events("compressionResult").get(0);
        assertEquals("c1", result.get("taskId"));
        assertEquals(true, result.get("originalDeleted"));
        assertEquals(600L, result.get("freedBytes"));
        assertEquals("content://media/external/video/media/9", result.get("outputUri"));
    }

    @Test
    public void contactWorkWaitingForPermissionRunsAfterRecreation() throws Exception {
        long keep = harness.contacts.addContact("Ann", Arrays.asList("123"), new ArrayList<>());
        long other = harness.contacts.addContact("Ann", Arrays.asList("123"), new ArrayList<>());
        long gone = harness.contacts.addContact("Bob", new ArrayList<>(), new ArrayList<>());
        harness.start();
        // The merge waits for contact permissions, so its state is in the saved instance state.
        harness.call("mergeContacts", args("taskId", "m1", "groups", Arrays.asList(
                args("contactIds", Arrays.asList("" + keep, "" + other), "keepContactId", "" + keep))));
        Bundle saved = new Bundle();
        harness.activity().onSaveInstanceState(saved);
        String state = saved.getString("com.ixvarix.app.mobile.contact_actions.pending_state");
        // The delete and backup entries are spliced in before the JSON's closing "}}". This relies
        // on the saved state ending with the merge object closing the outer one.
        saved.putString("com.ixvarix.app.mobile.contact_actions.pending_state", state.replace("}}",
                "},\"delete\":{\"taskId\":\"d1\",\"contactIds\":[\"" + gone + "\"]},\"backup\":{\"taskId\":\"b1\"}}"));
        harness.controller.pause().stop().destroy();
        startWith(saved);
        harness.grant(CONTACTS);
        // Each of the three requests is answered with both contact permissions granted. settle()
        // between them lets each finish and send its result event.
        for (int code : new int[] {7303, 7304, 7305}) {
            harness.activity().onRequestPermissionsResult(code, CONTACTS, new int[] {0, 0});
            harness.settle();
        }
        assertEquals(1, harness.events("mergeContactsResult").get(0).get("mergedCount"));
        assertEquals(1, harness.events("deleteContactsResult").get(0).get("deletedCount"));
        assertEquals(1, harness.events("backupContactsResult").get(0).get("backedUpCount"));
    }

    @Test
    public void restoreDropsBlankIdsUnknownResolutionsAndBadContactState() throws Exception {
        // A blank taskId makes the restored media delete invalid, so nothing of it is saved again.
        Bundle media = new Bundle();
        media.putString("taskId", "  ");
        media.putString("assetType", "photo");
        media.putStringArrayList("candidateIds", new ArrayList<>(Arrays.asList("content://media/external/images/media/1")));
        Bundle saved = new Bundle();
        saved.putBundle("com.ixvarix.app.mobile.media_actions.pending_delete", media);
        saved.putString("ixvarix.mobile.pending_scan.session_id", "s1");
        saved.putStringArrayList("ixvarix.mobile.pending_scan.types", new ArrayList<>(Arrays.asList("photos")));
        saved.putString("ixvarix.mobile.pending_scan.resolution", "SOMETHING");
        // One bad merge group (its keep id is not among its ids) drops the valid delete as well.
        saved.putString("com.ixvarix.app.mobile.contact_actions.pending_state",
                "{\"merge\":{\"taskId\":\"m1\",\"groups\":[{\"contactIds\":[\"1\",\"2\"],\"keepContactId\":\"3\"}]},"
                        + "\"delete\":{\"taskId\":\"d1\",\"contactIds\":[\"1\"]}}");
        startWith(saved);
        Bundle out = new Bundle();
        harness.activity().onSaveInstanceState(out);
        assertNull(out.getBundle("com.ixvarix.app.mobile.media_actions.pending_delete"));
        assertNull(out.getString("com.ixvarix.app.mobile.contact_actions.pending_state"));
        // An unknown resolution name restores the scan as still waiting for its permission answer.
        assertEquals("s1", out.getString("ixvarix.mobile.pending_scan.session_id"));
        assertNull(out.getString("ixvarix.mobile.pending_scan.resolution"));
        // Empty permission and result arrays count as a denial of the restored scan, and the next
        // save records DENIED.
        harness.activity().onRequestPermissionsResult(7301, new String[0], new int[0]);
        harness.activity().onSaveInstanceState(out);
        assertEquals("DENIED", out.getString("ixvarix.mobile.pending_scan.resolution"));
    }

    @Test
    public void destroyReleasesTheChannelsAndDropsLaterResults() {
        harness.start();
        // The handler map is taken before destroy, so the assertion sees destroy clear the same
        // map.
        Map<String, Object> handlers = harness.activity().flutterEngine.getBinaryMessenger().handlers;
        harness.controller.pause().stop().destroy();
        assertTrue(handlers.isEmpty());
        assertNull(harness.activity().taskCoordinator);
        // taskCoordinator is null at this point, and this late result must produce no deleteResult
        // event.
        harness.activity().onActivityResult(7302, Activity.RESULT_OK, null);
        List<Map<String, Object>> none = harness.events("deleteResult");
        assertTrue(none.isEmpty());
    }
}
