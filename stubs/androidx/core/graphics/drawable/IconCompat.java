// Stand-in for androidx.core's IconCompat with obfuscated member names: a type, b first object, e/f ints, g tint, h tint mode, j package.
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;

public class IconCompat {
    public static final PorterDuff.Mode k = PorterDuff.Mode.SRC_IN;

    public int a = -1;
    public Object b;
    public int e;
    public int f;
    public ColorStateList g;
    public PorterDuff.Mode h = k;
    public String j;

    // createWithResource(null, "", resId): a resource icon of no named package.
    public static IconCompat a(int resId) {
        IconCompat icon = new IconCompat();
        icon.a = 2;
        icon.e = resId;
        icon.b = "";
        icon.j = "";
        return icon;
    }

    // getResId
    public int b() {
        if (a == -1) {
            return ((Icon) b).getResId();
        }
        if (a != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return e;
    }

    // getUri
    public Uri c() {
        if (a == -1) {
            return ((Icon) b).getUri();
        }
        if (a != 4 && a != 6) {
            throw new IllegalStateException("called getUri() on " + this);
        }
        return Uri.parse((String) b);
    }
}
