/*
 * Holds one mutable object per scan: the requested kinds, per-category counts and byte totals, and
 * the items and groups found. Whoever runs the scan writes to it directly, since every field is
 * public.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What one scan was asked for and what it found. Counts and byte totals start at zero and every
 * list starts empty; the contact group lists are replaced by findDuplicates.
 */
public final class ScanOptions {

    /**
     * These request flags start false and only record what was asked for.
     */
    public boolean mediaRequested;
    public boolean photosRequested;
    public boolean videosRequested;
    public boolean screenshotsRequested;
    public boolean contactsScanned;
    /**
     * Read on its own; nothing here clears the counts when it is set.
     */
    public boolean mediaPermissionDenied;
    public int photoCount;
    /**
     * The byte totals are longs so sums past the int range fit; the counts are ints.
     */
    public long photoBytes;
    public int videoCount;
    public long videoBytes;
    public int screenshotCount;
    public long screenshotBytes;
    /**
     * The item lists and the month map are final and are filled in place.
     */
    public final ArrayList screenshotItems = new ArrayList();
    /**
     * A raw HashMap, so nothing here fixes its key or value types.
     */
    public final HashMap screenshotMonthGroups = new HashMap();
    public int largeVideoCount;
    public long largeVideoBytes;
    public final ArrayList largeVideoItems = new ArrayList();
    public int duplicatePhotoCount;
    public long duplicatePhotoBytes;
    public final ArrayList duplicatePhotoGroups = new ArrayList();
    public int similarPhotoCount;
    public long similarPhotoBytes;
    public final ArrayList similarPhotoGroups = new ArrayList();
    public int duplicateVideoCount;
    public long duplicateVideoBytes;
    public final ArrayList duplicateVideoGroups = new ArrayList();
    public int similarVideoCount;
    public long similarVideoBytes;
    public final ArrayList similarVideoGroups = new ArrayList();
    public int contactCount;
    /**
     * Kept alongside the per-reason counts; nothing in this class keeps it equal to their sum.
     */
    public int contactIssueCount;
    public int duplicateContactCount;
    public int similarContactCount;
    public int complementaryContactCount;
    public int incompleteContactCount;
    /**
     * Not final, so these four lists can be replaced outright. Code holding an old list will not
     * see the new one.
     */
    public ArrayList duplicateContactGroups = new ArrayList();
    public ArrayList similarContactGroups = new ArrayList();
    public ArrayList complementaryContactGroups = new ArrayList();
    public ArrayList incompleteContactGroups = new ArrayList();
}
