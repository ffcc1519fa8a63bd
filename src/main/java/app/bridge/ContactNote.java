/*
 * Holds one note's text with its row id and contact id, all final and set once.
 */
package app.bridge;

public final class ContactNote {

    public final long id;
    public final long contactId;
    public final String text;

    /**
     * id is the note's data row, contactId the contact it belongs to.
     */
    public ContactNote(long id, long contactId, String text) {
        this.id = id;
        this.contactId = contactId;
        this.text = text;
    }
}
