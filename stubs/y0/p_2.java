// Stand-in for datatransport's TransportRuntime (obfuscated name), holding the parts it is built from.
package y0;

public final class p_2 {
    public final Z1.d_2 eventClock;
    public final Z1.d_2 uptimeClock;
    public final D0.d_2 eventStore;
    public final E0.j_2 scheduler;
    public final E0.k_2 initializer;

    public p_2(Z1.d_2 eventClock, Z1.d_2 uptimeClock, D0.d_2 eventStore, E0.j_2 scheduler, E0.k_2 initializer) {
        this.eventClock = eventClock;
        this.uptimeClock = uptimeClock;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        this.initializer = initializer;
    }
}
