package util.listener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** Listeners held by weak references: a listener that is no longer used elsewhere drops out. */
public class WeakListenerList<L> {

    private final List<WeakReference<L>> listeners = new ArrayList<>();

    public synchronized void addListener(L l) {
        listeners.removeIf(r -> r.get() == null);
        if (l != null && listeners.stream().noneMatch(r -> r.get() == l)) {
            listeners.add(new WeakReference<>(l));
        }
    }

    public synchronized void deleteListener(L l) {
        listeners.removeIf(r -> r.get() == null || r.get() == l);
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }

    /** The live listeners, as a snapshot (they may add or remove listeners while being called). */
    public synchronized Stream<L> stream() {
        return listeners.stream().map(WeakReference::get).filter(Objects::nonNull).toList().stream();
    }
}
