// Stand-in for androidx.window's listener registry (obfuscated name): b lists the registered l_2 listeners.
package q0;

import java.util.concurrent.CopyOnWriteArrayList;

public final class m_2 {
    public final CopyOnWriteArrayList<l_2> b = new CopyOnWriteArrayList<>();
}
