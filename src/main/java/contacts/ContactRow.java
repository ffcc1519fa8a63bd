/*
 * Wraps an EventChannel so callers can attach a stream handler; setCallback only forwards the
 * handler to the channel's setStreamHandler.
 */
package contacts;

import io.flutter.plugin.common.EventChannel;

/**
 * The event channel the Dart side listens on; its stream handler is the event bridge.
 */
public final class ContactRow {
    public final EventChannel channel;

    public ContactRow(EventChannel channel) {
        this.channel = channel;
    }

    public void setCallback(EventChannel.StreamHandler handler) {
        channel.setStreamHandler(handler);
    }
}
