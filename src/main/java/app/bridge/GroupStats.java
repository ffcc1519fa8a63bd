/*
 * Mutable tally for one group: items starts empty and the counters start at zero.
 */
package app.bridge;

import java.util.ArrayList;

public final class GroupStats {

    public final ArrayList items = new ArrayList();
    public int count;
    public long totalBytes;
    public long reclaimableBytes;
}
