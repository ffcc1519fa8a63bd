// Stand-in for androidx.core's API 30 icon helper (obfuscated name).
package C;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class C_2 {
    public static Icon a(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
