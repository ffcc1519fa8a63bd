package app.bridge;

import java.util.ArrayList;

public final class NamedList {

    public final String name;
    public final ArrayList items;

    /**
     * The list is stored as given, not copied.
     */
    public NamedList(String str, ArrayList arrayList) {
        this.name = str;
        this.items = arrayList;
    }
}
