// Stand-in for androidx.core FontsContractCompat's TypefaceResult.
package app.fonts;

import android.graphics.Typeface;

public final class FontResult {
    public int status;
    public Typeface typeface;
}
