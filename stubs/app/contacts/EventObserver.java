// Stand-in for the measurement SDK's OnEventListener.
package app.contacts;

import android.os.Bundle;

public interface EventObserver {
    void onEvent(long timestamp, Bundle params, String origin, String name);
}
