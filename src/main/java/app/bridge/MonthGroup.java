package app.bridge;

import java.util.ArrayList;

public final class MonthGroup {

    public final String id;
    public final String title;
    public int count;
    public long sizeBytes;
    public final ArrayList assetIds = new ArrayList();

    /**
     * count and sizeBytes start at zero and assetIds starts empty; all are filled in after
     * construction.
     */
    public MonthGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
