// Stand-in for Firebase's AnalyticsConnectorListener: send() is onMessageTriggered(id, extras).
package relay;

import android.os.Bundle;

public interface EventRelay {
    void send(int id, Bundle extras);
}
