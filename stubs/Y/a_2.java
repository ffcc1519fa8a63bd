// Stand-in for the throw helper R8 left where NotificationCompat converts androidx Person objects, a class absent here (obfuscated name).
package Y;

import java.util.Iterator;

public final class a_2 {
    public static RuntimeException i(Iterator people) {
        return new IllegalArgumentException("Person objects are not supported: " + people.next());
    }
}
