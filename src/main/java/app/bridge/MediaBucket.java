package app.bridge;

import java.util.HashSet;

public final class MediaBucket {

    public final long id;
    public final String name;
    public final String normalizedName;
    public final boolean hasPhoto;
    public final String avatarPath;
    public final HashSet phones = new HashSet();
    public final HashSet phoneSuffixes = new HashSet();
    public final HashSet emails = new HashSet();
    public final HashSet addresses = new HashSet();
    public final HashSet notes = new HashSet();
    public final HashSet extras = new HashSet();

    /**
     * A null name, normalized name or avatar path becomes "", so readers need no null checks on them.
     * The six value sets start empty.
     */
    public MediaBucket(long id, String name, String normalizedName, boolean hasPhoto, String avatarPath) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.normalizedName = normalizedName == null ? "" : normalizedName;
        this.hasPhoto = hasPhoto;
        this.avatarPath = avatarPath == null ? "" : avatarPath;
    }
}
