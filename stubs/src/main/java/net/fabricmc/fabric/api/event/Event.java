// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps the listeners that mods register;
// the stand-in server calls them in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
