// Stand-in for Dagger's InstanceFactory: holds one instance.
package app.inject;

public final class FixedSource {
    public final Object value;

    public FixedSource(Object value) {
        this.value = value;
    }
}
