package app.bridge;

import java.util.HashSet;

public final class MediaBucket {

    public final long id;
    public final String name;
    public final String secondaryName;
    public final boolean flagged;
    public final String detail;
    public final HashSet firstValues = new HashSet();
    public final HashSet secondValues = new HashSet();
    public final HashSet thirdValues = new HashSet();
    public final HashSet fourthValues = new HashSet();
    public final HashSet fifthValues = new HashSet();
    public final HashSet sixthValues = new HashSet();

    /**
     * A null name, secondary name or detail becomes "", so readers need no null checks on them.
     * The six value sets start empty.
     */
    public MediaBucket(long j, String str, String str2, boolean z, String str3) {
        this.id = j;
        this.name = str == null ? "" : str;
        this.secondaryName = str2 == null ? "" : str2;
        this.flagged = z;
        this.detail = str3 == null ? "" : str3;
    }
}
