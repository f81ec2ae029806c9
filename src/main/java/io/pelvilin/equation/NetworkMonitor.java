/*
 * Holds the current network flag and pushes each change to registered listeners.
 */
package io.pelvilin.equation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Whether the network is up, and who wants to hear when that changes. */
public class NetworkMonitor {
    public volatile boolean networkStatus = true;
    /**
     * Copy-on-write lets a listener add or remove listeners while being notified, without a
     * ConcurrentModificationException.
     */
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public void addNetworkListener(Consumer<Boolean> listener) {
        listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    public void setNetworkStatus(boolean connected) {
        // Listeners run on the caller's thread, in order, and are called even when the value did
        // not change.
        networkStatus = connected;
        listeners.forEach(listener -> listener.accept(connected));
    }
}
