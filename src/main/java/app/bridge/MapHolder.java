package app.bridge;

import java.util.HashMap;

/**
 * A mutable holder whose name starts as "" and whose entries start as an empty map.
 */
public final class MapHolder {

    public final HashMap entries = new HashMap();
    public String name = "";
}
