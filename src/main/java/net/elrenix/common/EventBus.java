/*
 * A process-wide bus keyed by event class. channel(type) creates a channel lazily under the bus
 * lock and returns that same channel on later calls, so posters and observers meet through the
 * class object. Observers are called in the order they were added.
 */
package net.elrenix.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elrenix.common.event.EventObserver;

/**
 * One channel per event type; posting hands the event to every observer on the posting thread.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    /**
     * Lookup is by exact Class, so channel(Object.class) and channel(String.class) are separate
     * channels.
     */
    private final Map<Class<?>, Channel<?>> channels = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Channel<T> channel(Class<T> type) {
        Channel<?> channel = channels.get(type);
        if (channel == null) {
            channel = new Channel<T>();
            channels.put(type, channel);
        }
        return (Channel<T>) channel;
    }

    public static class Channel<T> {
        /**
         * Copy-on-write, so an observer may add or remove observers inside post; the loop sees the
         * list as it was when post began.
         */
        private final List<EventObserver<T>> observers = new CopyOnWriteArrayList<>();

        public void observe(EventObserver<T> observer) {
            observers.add(observer);
        }

        public void removeObserver(EventObserver<T> observer) {
            observers.remove(observer);
        }

        public void post(T value) {
            for (EventObserver<T> observer : observers) observer.onChanged(value);
        }
    }
}
