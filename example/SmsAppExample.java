/*
 * Runs the SMS app's side of the flow for one message under Robolectric. It starts a local
 * public-info server and puts its address and three more values into the online config. It then
 * calls afterParseMessage, queryPublicInfo, and the bubble and match-cache queries, and prints
 * what each returns or leaves in its maps. The inputs come from the system properties number,
 * sign, sms, titleNum and blacklist. The finally block stops the server even when a step throws.
 */
import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.util.StringUtils;

import com.xy.bizport.util.SdkCompatUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OnlineConfigSync;
import standin.PublicInfoServer;

/**
 * Does the SMS app's part on a device that Robolectric stands in for:
 * mvn -q test -Dtest=SmsAppExample -Dnumber=10086 -Dsign=Operator -Dsms="Code 4821 https://example.test/bill"
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAppExample {
    @Test
    public void run() throws Exception {
        // number and sms fall back to defaults when the property is absent, but sign has none, so
        // it can be null and is passed on as null.
        String number = System.getProperty("number", "95555");
        String sign = System.getProperty("sign");
        String sms = System.getProperty("sms", "Your code is 4821, see https://example.test/a");
        PublicInfoServer server = new PublicInfoServer();
        try {
            // These puts must come before afterParseMessage, since ServerAPI reads PUBLIC_INFO_URL
            // from the online config on each request.
            OnlineConfigSync.put("PUBLIC_INFO_URL", server.getUrl());
            OnlineConfigSync.put("QUERY_PUBLIC_DATA_SUPPORT", "1");
            OnlineConfigSync.put("PUBLIC_DATA_BLOCK_PERIOD", "999");
            // SCENE_BLACKLIST is set only when -Dblacklist is given; SceneBlacklist splits the
            // value on ';', for example "10086;95555".
            if (System.getProperty("blacklist") != null) {
                OnlineConfigSync.put("SCENE_BLACKLIST", System.getProperty("blacklist"));
            }
            // title_num is null when -DtitleNum is absent; HashMap accepts the null value.
            Map<String, Object> parsedData = new HashMap<>();
            parsedData.put("title_num", System.getProperty("titleNum"));
            Map<String, String> extend = new HashMap<>();
            extend.put("sign", sign);
            DataManagement.afterParseMessage(number, sms, parsedData, null, extend);
            System.out.println("parsedData: " + parsedData);
            System.out.println("extend: " + extend);
            System.out.println("public info: " + DataManagement.queryPublicInfo(number, sign, null));

            // Strips spaces, dashes and the country code, for example "+8613800000000" gives
            // "13800000000", while "10086" stays as it is.
            String phoneNum = StringUtils.getPhoneNumberNo86(number);
            System.out.println("bubble data: " + SdkCompatUtils.queryBubbleData("1", number, phoneNum, sms,
                    System.currentTimeMillis(), null));
            System.out.println("cached message ids: " + SdkCompatUtils.queryMsgIdsByMd5("1", phoneNum));
            // The lookups run on other threads, and 500 ms is no guarantee, since a request may
            // wait up to 5 s to connect and 10 s to read, so UPDATE_REQUESTS can print before they
            // finish.
            Thread.sleep(500); // lets the background lookups post their scene ids
            System.out.println("update requests: " + DexUtil.UPDATE_REQUESTS);
        } finally {
            // Runs on every path, so the server's port is released even when an assertion or call
            // throws.
            server.stop();
        }
    }
}
