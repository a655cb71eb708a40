/*
 * A singleton that owns the single background executor shared by public-information work.
 */
package cn.com.xy.sms.sdk.publicservice.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the background executor for public-information work.
 */
public class PublicServiceManager {
    private static final PublicServiceManager INSTANCE = new PublicServiceManager();
    /**
     * Tasks run one at a time in submission order, so a slow lookup delays every task queued after
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static PublicServiceManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
