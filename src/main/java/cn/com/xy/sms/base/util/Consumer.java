/*
 * A one-method callback through which ServerAPI returns its response to the caller.
 */
package cn.com.xy.sms.base.util;

public interface Consumer<T> {
    void accept(T t);
}
