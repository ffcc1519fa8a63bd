package app.bridge;

import java.util.ArrayList;

/**
 * countLabel is the count marker ("__ixvarix_contact_group_count__ 3"); subtitle names the first
 * contact. reason is one of duplicatePhone, duplicateEmail, similarName, similarPhone,
 * complementary or incomplete.
 */
public final class ContactGroup {

    public final String id;
    public final String title;
    public final String countLabel;
    public final String subtitle;
    public final String reason;
    public final ArrayList entries;

    public ContactGroup(String str, String str2, String str3, String str4, String str5, ArrayList arrayList) {
        this.id = str;
        this.title = str2;
        this.countLabel = str3;
        this.subtitle = str4;
        this.reason = str5;
        this.entries = arrayList;
    }
}
