// Stand-in for the Firebase Analytics connector's listener, which the FIAM holder later uses as its relay.
package app.measurement;

import relay.EventRelay;

public interface AnalyticsCallback extends EventRelay {
}
