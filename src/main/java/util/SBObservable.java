/*
 * Keeps a second observer list of weak references next to the ordinary Observable one.
 * notifyObservers calls the ordinary observers first, then each weak one that is still reachable.
 * Cleared references are pruned on add and notify, and an observer already held (by identity) is
 * not added twice.
 */
package util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** An Observable that can also hold observers weakly, so that observing does not keep them alive. */
@SuppressWarnings("deprecation")
public class SBObservable extends Observable {

    private final List<WeakReference<Observer>> weakObservers = new ArrayList<>();

    public synchronized void addWeakObserver(Observer o) {
        if (o == null) {
            throw new NullPointerException();
        }
        weakObservers.removeIf(r -> r.get() == null);
        if (weakObservers.stream().noneMatch(r -> r.get() == o)) {
            weakObservers.add(new WeakReference<>(o));
        }
    }

    public synchronized void deleteWeakObserver(Observer o) {
        weakObservers.removeIf(r -> r.get() == null || r.get() == o);
    }

    @Override
    public void notifyObservers(Object arg) {
        List<Observer> weak = new ArrayList<>();
        synchronized (this) {
            if (!hasChanged()) {
                return;
            }
            weakObservers.removeIf(r -> r.get() == null);
            weakObservers.forEach(r -> weak.add(r.get()));
        }
        // The hasChanged test above must come first because this call clears the flag; the weak
        // observers copied under the lock are then called afterwards, outside it.
        super.notifyObservers(arg);
        for (Observer o : weak) {
            if (o != null) {
                o.update(this, arg);
            }
        }
    }
}
