// Stand-in for Dagger's InstanceFactory (obfuscated name): u is the instance.
package e;

public final class a_2 {
    public final Object u;

    public a_2(Object u) {
        this.u = u;
    }
}
