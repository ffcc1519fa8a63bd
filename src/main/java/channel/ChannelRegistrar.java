/*
 * Wraps a single reference that is set once in the constructor and read directly through the
 * public final field.
 */
package channel;

/**
 * Holds one value: the command list of a scan plan, or the relay an analytics listener sends to.
 */
public class ChannelRegistrar {
    public final Object value;

    public ChannelRegistrar(Object value) {
        this.value = value;
    }
}
