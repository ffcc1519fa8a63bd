// Stand-in for an EventChannel stream-handler shape.
package app.events;

public interface ListenHandler {
    void onListen(EventEmitter emitter);

    void onCancel();
}
