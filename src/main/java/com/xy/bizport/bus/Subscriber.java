/*
 * The callback that EventBus invokes for each event posted to a topic it subscribed to.
 */
package com.xy.bizport.bus;

public interface Subscriber {
    void onEvent(Event event);
}
