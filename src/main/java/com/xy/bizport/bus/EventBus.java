/*
 * Maps topic names to lists of subscribers. subscribe can run while post iterates, because each
 * list is copy-on-write, and post calls subscribers in the order they subscribed.
 */
package com.xy.bizport.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event to the topic's subscribers, on the posting thread.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    private final Map<String, List<Subscriber>> subscribers = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void subscribe(String topic, Subscriber subscriber) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two first subscribers to a topic end
        // up in the same list.
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void post(String topic, Event event) {
        List<Subscriber> list = subscribers.get(topic);
        if (list != null) {
            for (Subscriber subscriber : list) {
                // A subscriber that throws stops delivery to the ones after it, and the exception
                // reaches the poster.
                subscriber.onEvent(event);
            }
        }
    }
}
