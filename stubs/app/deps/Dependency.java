// Stand-in for a Dagger Provider, also used as androidx.core's FontRequestCallback (whose handlers do nothing by default).
package app.deps;

import android.graphics.Typeface;

public interface Dependency {
    Object get();

    default void onTypefaceRetrieved(Typeface typeface) {
    }

    default void onTypefaceRequestFailed(int reason) {
    }
}
