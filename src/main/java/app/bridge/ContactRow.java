/*
 * Callers fill this holder in place: values is final but its map is mutable, and mimeType can be
 * reassigned.
 */
package app.bridge;

import java.util.HashMap;

/**
 * A mutable data row whose mimeType starts as "" and whose values start as an empty map.
 */
public final class ContactRow {

    public final HashMap values = new HashMap();
    public String mimeType = "";
}
