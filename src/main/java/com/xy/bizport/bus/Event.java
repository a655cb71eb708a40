/*
 * The base type for everything posted on the EventBus; it holds no data itself.
 */
package com.xy.bizport.bus;

public class Event {
}
