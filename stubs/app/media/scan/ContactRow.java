// Stand-in for the Flutter Firebase Analytics plugin object (the lateinit analytics holder), not contacts.ContactRow.
package app.media.scan;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class ContactRow {
    public FirebaseAnalytics analytics;
}
