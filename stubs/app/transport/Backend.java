// Stand-in for datatransport's TransportBackend (CctTransportBackend): keeps the context it was created with.
package app.transport;

public class Backend {
    public final BackendContext context;

    public Backend(BackendContext context) {
        this.context = context;
    }
}
