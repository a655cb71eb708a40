package com.xy.bizport.scheduler;

import cn.com.xy.sms.sdk.log.LogManager;

/**
 * A Runnable that logs whatever its work throws instead of passing it on.
 */
public abstract class SilenceRunnable implements Runnable {
    @Override
    public void run() {
        try {
            // Catches Throwable, so errors are logged too. Only e.toString reaches the log; the
            // stack trace is dropped.
            runSilently();
        } catch (Throwable e) {
            LogManager.e("SilenceRunnable", "runSilently exception: " + e);
        }
    }

    public abstract void runSilently();
}
