// Stand-in for kotlin.Unit.
package outcome;

public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();
}
