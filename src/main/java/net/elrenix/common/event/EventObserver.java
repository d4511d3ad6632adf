package net.elrenix.common.event;

/** Receives the events posted on one EventBus channel. */
public abstract class EventObserver<T> {
    public abstract void onChanged(T value);
}
