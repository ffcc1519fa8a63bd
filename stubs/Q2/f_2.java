// Stand-in for androidx.core's ResourcesCompat.FontCallback (obfuscated name); b() reports a failed load on the main thread.
package Q2;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public abstract class f_2 {
    public abstract void onFontRetrieved(Typeface typeface);

    public abstract void onFontRetrievalFailed(int reason);

    public final void b() {
        // -3 is FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR.
        new Handler(Looper.getMainLooper()).post(() -> onFontRetrievalFailed(-3));
    }
}
