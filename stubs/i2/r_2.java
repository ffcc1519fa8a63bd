// Stand-in for DataStore's DataStoreFactory (obfuscated name): b() creates a data store from its parts.
package i2;

import kotlinx.coroutines.CoroutineScope;

public final class r_2 {
    public final J_2 serializer;
    public final g2.c corruptionHandler;
    public final CoroutineScope scope;
    public final q_2 produceFile;

    private r_2(J_2 serializer, g2.c corruptionHandler, CoroutineScope scope, q_2 produceFile) {
        this.serializer = serializer;
        this.corruptionHandler = corruptionHandler;
        this.scope = scope;
        this.produceFile = produceFile;
    }

    /**
     * Only keeps its arguments; DataStore's factory builds a working file-backed store.
     */
    public static Object b(J_2 serializer, g2.c corruptionHandler, CoroutineScope scope, q_2 produceFile) {
        return new r_2(serializer, corruptionHandler, scope, produceFile);
    }
}
