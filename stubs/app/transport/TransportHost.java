// Stand-in for datatransport's TransportRuntime, TransportFactory and Transport: sent events go to the runtime's store of pending events.
package app.transport;

import android.content.Context;

import app.cct.Destinations;
import app.encoding.PayloadEncoding;
import app.support.ProtoTransformer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TransportHost {
    private static volatile TransportHost instance;

    public final Context context;
    public final List<Object> pending = new CopyOnWriteArrayList<>();

    private TransportHost(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new TransportHost(context.getApplicationContext());
        }
    }

    public static TransportHost getInstance() {
        TransportHost host = instance;
        if (host == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return host;
    }

    public Factory newFactory(Destinations destination) {
        return new Factory(destination);
    }

    public final class Factory {
        public final Destinations destination;

        Factory(Destinations destination) {
            this.destination = destination;
        }

        public Transport getTransport(String name, PayloadEncoding encoding, ProtoTransformer transformer) {
            // The transformer is ignored, so events are never turned into bytes as the real
            // Transport does when it sends.
            return new Transport(name, encoding);
        }
    }

    public final class Transport {
        public final String name;
        public final PayloadEncoding encoding;

        Transport(String name, PayloadEncoding encoding) {
            this.name = name;
            this.encoding = encoding;
        }

        public void send(Object event) {
            // Events are only kept in pending and never reach a backend, unlike the real
            // Transport, which hands them to the scheduler for upload.
            pending.add(event);
        }
    }
}
