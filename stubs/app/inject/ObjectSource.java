// Stand-in for Dagger's Factory/Provider: get() builds the object.
package app.inject;

public interface ObjectSource {
    Object get();
}
