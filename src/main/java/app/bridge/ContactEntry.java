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
    public final ArrayList phones;
    public final ArrayList emails;
    public final ArrayList addresses;
    public final ArrayList notes;
    public final ArrayList extras;
    public final boolean hasPhoto;
    public final String avatarPath;

    public ContactEntry(long j, String str, String str2, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3,
            ArrayList arrayList4, ArrayList arrayList5, boolean z, String str3) {
        this.id = j;
        this.displayName = str;
        this.displayKey = str2;
        this.phones = arrayList;
        this.emails = arrayList2;
        this.addresses = arrayList3;
        this.notes = arrayList4;
        this.extras = arrayList5;
        this.hasPhoto = z;
        this.avatarPath = str3;
    }
}
