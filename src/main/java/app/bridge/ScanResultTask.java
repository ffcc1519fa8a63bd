/*
 * Turns a finished scan's totals in ScanOptions into two events on the ContactActions event
 * bridge: a completed progress update, then a scanResult map. The map is built in sections, and
 * the media, photo, video, screenshot and contact sections are added only when the matching flag
 * is set. The reclaim total and the permission flag are always added. Group and item lists are
 * sorted on copies with numbered ResultComparator modes, and each entry is flattened into a map of
 * plain values.
 */
package app.bridge;

import app.contacts.ContactsMediaHelper;
import app.media.MediaPluginBridge;
import app.sorting.ResultComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class ScanResultTask implements Runnable {

    public final ContactActions contactActions;
    public final String taskId;
    public final int scannedCount;
    public final ScanOptions scanOptions;
    public final HashMap extras;

    public ScanResultTask(ContactActions contactActions, String taskId, int scannedCount, ScanOptions scanOptions, HashMap extras) {
        this.contactActions = contactActions;
        this.taskId = taskId;
        this.scannedCount = scannedCount;
        this.scanOptions = scanOptions;
        this.extras = extras;
    }

    @Override
    public final void run() {
        MediaPluginBridge mediaPluginBridge = this.contactActions.eventBridge;
        // A scan that counted nothing still reports a total of 1, so progress reads 0 of 1 rather
        // than 0 of 0.
        int iMax = Math.max(this.scannedCount, 1);
        ScanOptions scanOptions = this.scanOptions;
        // This partial sum leaves out large videos; their bytes are added in the call below, which
        // gives the same figure as estimatedReclaimBytes.
        long j = scanOptions.screenshotBytes + scanOptions.duplicatePhotoBytes + scanOptions.similarPhotoBytes + scanOptions.duplicateVideoBytes + scanOptions.similarVideoBytes;
        String str = this.taskId;
        mediaPluginBridge.sendScanProgress(str, "completed", this.scannedCount, iMax, scanOptions.largeVideoBytes + j, this.extras);
        MediaPluginBridge mediaPluginBridge2 = this.contactActions.eventBridge;
        // contentSource must be a ContactsMediaHelper or this cast throws. The video branch
        // checks the helper for null, while the photo branch hands it on as is.
        ContactsMediaHelper contactsMediaHelper = (ContactsMediaHelper) this.contactActions.contentSource;
        HashMap hashMap = new HashMap();
        ScanOptions scanOptions2 = this.scanOptions;
        // A section that was not requested leaves its keys absent from the map rather than set to
        // zero.
        if (scanOptions2.mediaRequested) {
            ArrayList arrayList2 = new ArrayList();
            // livePhoto is always listed as an unsupported cleanup type whenever the media section
            // is present.
            arrayList2.add("livePhoto");
            hashMap.put("unsupportedCleanupTypes", arrayList2);
            hashMap.put("allMedia", scanOptions2.photoCount + scanOptions2.videoCount);
            hashMap.put("allMediaBytes", scanOptions2.photoBytes + scanOptions2.videoBytes);
        }
        if (scanOptions2.photosRequested) {
            hashMap.put("duplicatePhotos", scanOptions2.duplicatePhotoCount);
            hashMap.put("similarPhotos", scanOptions2.similarPhotoCount);
            hashMap.put("photos", scanOptions2.photoCount);
            hashMap.put("duplicatePhotoBytes", scanOptions2.duplicatePhotoBytes);
            hashMap.put("similarPhotoBytes", scanOptions2.similarPhotoBytes);
            // Duplicate photo groups are flattened by MediaPluginBridge.toDuplicateGroupMaps with
            // false as its flag, while the video branch passes true.
            hashMap.put("duplicatePhotoGroups", MediaPluginBridge.toDuplicateGroupMaps(scanOptions2.duplicatePhotoGroups, "张", false, contactsMediaHelper));
            ArrayList arrayList5 = scanOptions2.similarPhotoGroups;
            ArrayList arrayList6 = new ArrayList(arrayList5);
            // Sorting a copy leaves scanOptions2.similarPhotoGroups in its original order.
            Collections.sort(arrayList6, new ResultComparator(14));
            ArrayList arrayList7 = new ArrayList();
            for (int i = 0; i < arrayList6.size(); i++) {
                SimilarGroup similarGroup = (SimilarGroup) arrayList6.get(i);
                ArrayList arrayList8 = new ArrayList(similarGroup.assets);
                Collections.sort(arrayList8, new ResultComparator(15));
                ArrayList arrayList9 = new ArrayList();
                for (int i2 = 0; i2 < arrayList8.size(); i2++) {
                    PhotoAsset photoAsset2 = (PhotoAsset) arrayList8.get(i2);
                    HashMap map3 = new HashMap();
                    String string2 = photoAsset2.uri.toString();
                    String str3 = photoAsset2.title;
                    map3.put("id", string2);
                    // An empty title is replaced by "Asset" so every item carries a label.
                    map3.put("title", str3.isEmpty() ? "Asset" : str3);
                    map3.put("sizeBytes", photoAsset2.sizeBytes);
                    // After the per-group sort, the first asset is marked isKeep true and the rest
                    // false, so comparator mode 15 decides which asset is kept.
                    map3.put("isKeep", i2 == 0);
                    String strCreateThumbnail2 = MediaPluginBridge.createThumbnail(contactsMediaHelper, photoAsset2.uri);
                    // An empty path means no thumbnail, and the key is then left out of the item
                    // map.
                    if (!strCreateThumbnail2.isEmpty()) {
                        map3.put("thumbnailPath", strCreateThumbnail2);
                    }
                    arrayList9.add(map3);
                }
                HashMap map4 = new HashMap();
                // Group ids and titles are numbered from 1 in sorted order, so the third group
                // after sorting gets the id similar-photo-group-3.
                map4.put("id", "similar-photo-group-" + (i + 1));
                map4.put("title", "相似组 " + (i + 1));
                // The subtitle is the asset count followed by a unit character; for example, 4
                // assets give "4 张".
                map4.put("subtitle", arrayList8.size() + " 张");
                map4.put("items", arrayList9);
                arrayList7.add(map4);
            }
            hashMap.put("similarPhotoGroups", arrayList7);
        }
        if (scanOptions2.videosRequested) {
            hashMap.put("duplicateVideos", scanOptions2.duplicateVideoCount);
            hashMap.put("similarVideos", scanOptions2.similarVideoCount);
            hashMap.put("largeVideos", scanOptions2.largeVideoCount);
            hashMap.put("videos", scanOptions2.videoCount);
            hashMap.put("duplicateVideoBytes", scanOptions2.duplicateVideoBytes);
            hashMap.put("similarVideoBytes", scanOptions2.similarVideoBytes);
            hashMap.put("largeVideoBytes", scanOptions2.largeVideoBytes);
            hashMap.put("duplicateVideoGroups", MediaPluginBridge.toDuplicateGroupMaps(scanOptions2.duplicateVideoGroups, "个", true, contactsMediaHelper));
            ArrayList arrayList13 = scanOptions2.similarVideoGroups;
            ArrayList arrayList14 = new ArrayList(arrayList13);
            Collections.sort(arrayList14, new ResultComparator(16));
            ArrayList arrayList15 = new ArrayList();
            for (int i3 = 0; i3 < arrayList14.size(); i3++) {
                SegmentAccumulator segmentAccumulator = (SegmentAccumulator) arrayList14.get(i3);
                segmentAccumulator.getClass();
                // The group's entries are copied before sorting, so the SegmentAccumulator keeps
                // its own order.
                ArrayList arrayList16 = new ArrayList(segmentAccumulator.entries);
                Collections.sort(arrayList16, new ResultComparator(10));
                ArrayList arrayList17 = new ArrayList();
                for (int i4 = 0; i4 < arrayList16.size(); i4++) {
                    MediaSegment mediaSegment4 = (MediaSegment) arrayList16.get(i4);
                    HashMap map7 = new HashMap();
                    String string4 = mediaSegment4.uri.toString();
                    String str7 = mediaSegment4.label;
                    map7.put("id", string4);
                    map7.put("title", str7.isEmpty() ? "Video" : str7);
                    map7.put("sizeBytes", mediaSegment4.sizeBytes);
                    // The label is built from startMillis in whole seconds, with negatives clamped
                    // to 0. For example, 3,725,000 ms is 3725 s, that is 1 h 2 min 5 s, giving
                    // "1:02:05"; 125,000 ms gives "02:05".
                    long jMax2 = Math.max(mediaSegment4.startMillis / 1000L, 0L);
                    long j5 = jMax2 / 3600;
                    long j6 = (jMax2 % 3600) / 60;
                    long j7 = jMax2 % 60;
                    String str8;
                    // Hours appear only when nonzero, so a label under an hour uses the
                    // minutes:seconds form.
                    if (j5 > 0) {
                        str8 = String.format(Locale.ROOT, "%d:%02d:%02d", j5, j6, j7);
                    } else {
                        str8 = String.format(Locale.ROOT, "%02d:%02d", j6, j7);
                    }
                    map7.put("durationLabel", str8);
                    map7.put("isKeep", i4 == 0);
                    // Without a helper no thumbnail is attempted, and a null path is treated as
                    // empty so the key is skipped.
                    String strExtractVideoThumbnail2 = contactsMediaHelper != null ? contactsMediaHelper.extractVideoThumbnail(mediaSegment4.uri) : null;
                    if (strExtractVideoThumbnail2 == null) {
                        strExtractVideoThumbnail2 = "";
                    }
                    if (!strExtractVideoThumbnail2.isEmpty()) {
                        map7.put("thumbnailPath", strExtractVideoThumbnail2);
                    }
                    arrayList17.add(map7);
                }
                HashMap map8 = new HashMap();
                map8.put("id", "similar-video-group-" + (i3 + 1));
                map8.put("title", "相似视频组 " + (i3 + 1));
                map8.put("subtitle", arrayList16.size() + " 个");
                map8.put("items", arrayList17);
                arrayList15.add(map8);
            }
            hashMap.put("similarVideoGroups", arrayList15);
            // Large video entries are copied field by field, including thumbnailPath as it stands,
            // without the empty check used for similar-group items.
            ArrayList arrayList18 = new ArrayList(scanOptions2.largeVideoItems);
            Collections.sort(arrayList18, new ResultComparator(18));
            ArrayList arrayList19 = new ArrayList();
            Iterator it6 = arrayList18.iterator();
            while (it6.hasNext()) {
                LargeVideoItem largeVideoItem = (LargeVideoItem) it6.next();
                HashMap map9 = new HashMap();
                map9.put("id", largeVideoItem.id);
                map9.put("title", largeVideoItem.title);
                map9.put("sizeBytes", largeVideoItem.sizeBytes);
                map9.put("durationLabel", largeVideoItem.durationLabel);
                map9.put("createdAtMillis", largeVideoItem.createdAtMillis);
                map9.put("thumbnailPath", largeVideoItem.thumbnailPath);
                arrayList19.add(map9);
            }
            hashMap.put("largeVideoItems", arrayList19);
        }
        if (scanOptions2.screenshotsRequested) {
            hashMap.put("screenshots", scanOptions2.screenshotCount);
            hashMap.put("screenshotBytes", scanOptions2.screenshotBytes);
            // The month map's values are copied into a list so they can be sorted with comparator
            // mode 17.
            ArrayList arrayList20 = new ArrayList(scanOptions2.screenshotMonthGroups.values());
            Collections.sort(arrayList20, new ResultComparator(17));
            ArrayList arrayList21 = new ArrayList();
            Iterator it7 = arrayList20.iterator();
            while (it7.hasNext()) {
                MonthGroup monthGroup = (MonthGroup) it7.next();
                HashMap map10 = new HashMap();
                map10.put("id", monthGroup.id);
                map10.put("title", monthGroup.title);
                map10.put("count", monthGroup.count);
                map10.put("sizeBytes", monthGroup.sizeBytes);
                // The month's own assetIds list is placed in the map, not a copy of it.
                map10.put("assetIds", monthGroup.assetIds);
                arrayList21.add(map10);
            }
            hashMap.put("screenshotMonthGroups", arrayList21);
            ArrayList arrayList22 = new ArrayList(scanOptions2.screenshotItems);
            // Screenshot items are sorted with mode 13 and reduced to asset id, creation time and
            // size.
            Collections.sort(arrayList22, new ResultComparator(13));
            ArrayList arrayList23 = new ArrayList();
            Iterator it8 = arrayList22.iterator();
            while (it8.hasNext()) {
                ScreenshotItem screenshotItem = (ScreenshotItem) it8.next();
                HashMap map11 = new HashMap();
                map11.put("assetId", screenshotItem.assetId);
                map11.put("createdAtMillis", screenshotItem.createdAtMillis);
                map11.put("sizeBytes", screenshotItem.sizeBytes);
                arrayList23.add(map11);
            }
            hashMap.put("screenshotItems", arrayList23);
        }
        if (scanOptions2.contactsScanned) {
            hashMap.put("contactIssues", scanOptions2.contactIssueCount);
            hashMap.put("duplicateContacts", scanOptions2.duplicateContactCount);
            hashMap.put("similarContacts", scanOptions2.similarContactCount);
            hashMap.put("complementaryContacts", scanOptions2.complementaryContactCount);
            hashMap.put("incompleteContacts", scanOptions2.incompleteContactCount);
            // Each of the four contact group lists is flattened by
            // MediaPluginBridge.toContactGroupMaps.
            hashMap.put("duplicateContactGroups", MediaPluginBridge.toContactGroupMaps(scanOptions2.duplicateContactGroups));
            hashMap.put("similarContactGroups", MediaPluginBridge.toContactGroupMaps(scanOptions2.similarContactGroups));
            hashMap.put("complementaryContactGroups", MediaPluginBridge.toContactGroupMaps(scanOptions2.complementaryContactGroups));
            hashMap.put("incompleteContactGroups", MediaPluginBridge.toContactGroupMaps(scanOptions2.incompleteContactGroups));
            hashMap.put("contacts", scanOptions2.contactCount);
        }
        // This is set in every result, whatever sections were requested, as the sum of the same
        // six byte totals reported in the progress event.
        hashMap.put("estimatedReclaimBytes", scanOptions2.screenshotBytes + scanOptions2.duplicatePhotoBytes + scanOptions2.similarPhotoBytes + scanOptions2.duplicateVideoBytes + scanOptions2.similarVideoBytes + scanOptions2.largeVideoBytes);
        // permissionLimited is always present and mirrors mediaPermissionDenied.
        hashMap.put("permissionLimited", scanOptions2.mediaPermissionDenied);
        // The result event is sent after the progress event under the same task id, with false as
        // the final flag.
        mediaPluginBridge2.sendEvent("scanResult", str, hashMap, false);
    }
}
