// Stand-in for the measurement log (obfuscated name): H verbose, C and E warnings.
package app.contacts;

import android.util.Log;

public final class W_2 {
    public final Channel H = new Channel(Log.VERBOSE);
    public final Channel C = new Channel(Log.WARN);
    public final Channel E = new Channel(Log.WARN);

    // One log level of the measurement log; each call writes the message followed by its arguments.
    public static final class Channel {
        private final int level;

        Channel(int level) {
            this.level = level;
        }

        public void b(Object value, String message) {
            Log.println(level, "FA", message + ": " + value);
        }

        public void c(Object first, Object second, String message) {
            Log.println(level, "FA", message + ": " + first + ", " + second);
        }

        public void d(String message, Object first, Object second, Object third) {
            Log.println(level, "FA", message + ": " + first + ", " + second + ", " + third);
        }
    }
}
