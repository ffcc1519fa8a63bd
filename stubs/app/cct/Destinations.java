// Stand-in for datatransport's CCTDestination.INSTANCE.
package app.cct;

public final class Destinations {
    public static final Destinations DEFAULT = new Destinations();
}
