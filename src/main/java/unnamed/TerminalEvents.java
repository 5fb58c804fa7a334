/*
 * Keeps one shared listener list. fireTerminalUpdated calls every registered listener in
 * registration order, on the caller's thread.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners that a new terminal descriptor was saved. */
public final class TerminalEvents {

    private static final TerminalEvents INSTANCE = new TerminalEvents();

    /**
     * A copy-on-write list lets a listener register or unregister while fireTerminalUpdated is
     * looping; the loop keeps seeing the list as it was when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onTerminalUpdated();
    }

    public static TerminalEvents getInstance() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        // Equal listeners are stored once, so registering twice still gives one call per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void fireTerminalUpdated() {
        for (Listener listener : listeners) {
            listener.onTerminalUpdated();
        }
    }
}
