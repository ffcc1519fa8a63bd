// Stand-in for a Firebase Sessions component (obfuscated name) built from a dispatcher, a session generator and a provider.
package l2;

import kotlin.coroutines.CoroutineContext;

public final class s_2 {
    public final CoroutineContext dispatcher;
    public final i2.k0_2 generator;
    public final J.i_2 provider;

    public s_2(CoroutineContext dispatcher, i2.k0_2 generator, J.i_2 provider) {
        this.dispatcher = dispatcher;
        this.generator = generator;
        this.provider = provider;
    }
}
