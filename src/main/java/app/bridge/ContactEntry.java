/*
 * Holds one contact's details for a contact group. Every field is final and set once by the
 * constructor, which keeps the given lists themselves, so later changes to those lists show
 * through here.
 */
package app.bridge;

import java.util.ArrayList;

/**
 * One contact as listed in a contact group. displayKey is the contact's first phone, e-mail,
 * address or extra, or "__ixvarix_contact_no_valid_info__" when it has none.
 */
public final class ContactEntry {

    public final long id;
    public final String displayName;
    public final String displayKey;
    /**
     * These lists are raw ArrayLists, so nothing here fixes their element type.
     */
    public final ArrayList phones;
    public final ArrayList emails;
    public final ArrayList addresses;
    public final ArrayList notes;
    public final ArrayList extras;
    /**
     * hasPhoto and avatarPath are stored independently; nothing in this class ties one to the
     * other.
     */
    public final boolean hasPhoto;
    public final String avatarPath;

    public ContactEntry(long id, String displayName, String displayKey, ArrayList phones, ArrayList emails, ArrayList addresses,
            ArrayList notes, ArrayList extras, boolean hasPhoto, String avatarPath) {
        this.id = id;
        this.displayName = displayName;
        this.displayKey = displayKey;
        this.phones = phones;
        this.emails = emails;
        this.addresses = addresses;
        this.notes = notes;
        this.extras = extras;
        this.hasPhoto = hasPhoto;
        this.avatarPath = avatarPath;
    }
}
