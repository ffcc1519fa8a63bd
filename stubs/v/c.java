// Stand-in for androidx.core's TypefaceCompat (obfuscated name): the typeface cache, its key, and loading from font resources.
package v;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public final class c {
    public static final o.i_2 b = new o.i_2(16);
    public static final Impl a = new Impl();

    public static Object b(Resources resources, int id, String path, int assetCookie, int style) {
        return resources.getResourcePackageName(id) + '-' + path + '-' + assetCookie + '-' + id + '-' + style;
    }

    // Loads a font-family XML: the first of its font files that loads. Success is cached and posted; failure is reported.
    public static Typeface a(Context context, u.a_2 family, Resources resources, int id, String path,
            int assetCookie, int style, Q2.f_2 callback) {
        Typeface typeface = null;
        // Takes the first font that loads; TypefaceCompat picks the best match for the style's
        // weight and italics.
        for (int font : family.fonts) {
            typeface = a.w(context, resources, font, path, style);
            if (typeface != null) {
                break;
            }
        }
        if (typeface != null) {
            b.c(b(resources, id, path, assetCookie, style), typeface);
            new Handler(Looper.getMainLooper()).post(new A2.i_2(callback, 19, typeface));
        } else {
            callback.b();
        }
        return typeface;
    }

    // Stand-in for TypefaceCompatBaseImpl.
    public static final class Impl {
        public Typeface w(Context context, Resources resources, int id, String path, int style) {
            try {
                return Typeface.create(resources.getFont(id), style);
            } catch (RuntimeException error) {
                return null;
            }
        }
    }
}
