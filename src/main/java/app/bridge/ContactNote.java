package app.bridge;

public final class ContactNote {

    public final long id;
    public final long contactId;
    public final String text;

    /**
     * id is the note's data row, contactId the contact it belongs to.
     */
    public ContactNote(long j, long j2, String str) {
        this.id = j;
        this.contactId = j2;
        this.text = str;
    }
}
