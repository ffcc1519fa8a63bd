/*
 * Holds one group of contacts with its display texts and reason. All fields are final and set
 * once.
 */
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
    /**
     * The list is kept as given, not copied, so changes made through the caller's reference show
     * up here.
     */
    public final ArrayList entries;

    public ContactGroup(String id, String title, String countLabel, String subtitle, String reason, ArrayList entries) {
        this.id = id;
        this.title = title;
        this.countLabel = countLabel;
        this.subtitle = subtitle;
        this.reason = reason;
        this.entries = entries;
    }
}
