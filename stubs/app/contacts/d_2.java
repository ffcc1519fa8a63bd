// Stand-in for the measurement SDK's sGTM upload status parcel (obfuscated name).
package app.contacts;

public final class d_2 {
    public final long rowId;
    public final int status;
    public final long createdAt;

    public d_2(long rowId, int status, long createdAt) {
        this.rowId = rowId;
        this.status = status;
        this.createdAt = createdAt;
    }
}
