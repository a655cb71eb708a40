/*
 * A singleton that queues a public-information lookup on PublicServiceManager's executor, so the
 * caller returns at once instead of waiting for the server.
 */
package cn.com.xy.sms.sdk.publicservice;

import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.publicservice.manager.PublicServiceManager;

import com.xy.bizport.scheduler.SilenceRunnable;

import java.util.Map;

public class PublicInfoApi {
    private static final PublicInfoApi INSTANCE = new PublicInfoApi();

    public static PublicInfoApi getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the number up in the background, so that parsing never waits for the server.
     */
    public void queryPublicInfo(final String phone, final String sign, final String areaCode,
                                Map<String, String> extend) {
        // The executor has one thread, so lookups run one at a time in the order they were queued.
        // SilenceRunnable logs anything the lookup throws.
        PublicServiceManager.getInstance().getExecutor().execute(new SilenceRunnable() {
            @Override
            public void runSilently() {
                DataManagement.queryPublicInfo(phone, sign, areaCode);
            }
        });
    }
}
