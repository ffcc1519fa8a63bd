// Stand-in for androidx.collection's LruCache (obfuscated name): b() is get, c() is put.
package o;

import android.util.LruCache;

public final class i_2 extends LruCache<Object, Object> {
    public i_2(int maxSize) {
        super(maxSize);
    }

    public Object b(Object key) {
        return get(key);
    }

    public void c(Object key, Object value) {
        put(key, value);
    }
}
