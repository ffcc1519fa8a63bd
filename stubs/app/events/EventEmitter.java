// Stand-in for an EventChannel event sink (type only).
package app.events;

public interface EventEmitter {
}
