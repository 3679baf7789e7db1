/*
 * Stand-in for lifecycle-runtime's LifecycleRegistry (an AAR, which Maven puts on no class path):
 * the lifecycle state an owner moves through, with events passed on to LifecycleEventObservers.
 */
package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final CopyOnWriteArrayList<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private volatile State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** The current state, as `lifecycleRegistry.state` reads it. */
    public State getState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleObserver o : observers) {
            if (o instanceof LifecycleEventObserver) ((LifecycleEventObserver) o).onStateChanged(owner, event);
        }
    }
}
