/*
 * Tests SdkCompatUtils helpers. They cover name hashing, the choice between old and new ad action,
 * and bubble data cached in and deleted from ParseRichBubbleManager's map. They also cover
 * clearing DexUtil's parse cache and turning on debug logging through a marker file on external
 * storage.
 */
package com.xy.bizport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.net.util.Signaturer;
import cn.com.xy.sms.util.ParseRichBubbleManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCompatUtilsTest {
    @Test
    public void encodeSha256SafeNameHashesEachName() {
        // "a; b" is expected to be split on semicolons with spaces trimmed, each name hashed, and
        // joined with ";" and no space; null gives "".
        assertEquals(Signaturer.sha256Encode("a") + ";" + Signaturer.sha256Encode("b"),
                SdkCompatUtils.encodeSha256SafeName("a; b"));
        assertEquals("", SdkCompatUtils.encodeSha256SafeName(null));
    }

    @Test
    public void getAdActionFollowsIsUseNewAction() throws Exception {
        JSONObject json = new JSONObject().put("ADACTION", "old").put("NEW_ADACTION", "new");
        // isUseNewAction "true" picks NEW_ADACTION; without the key ADACTION is used.
        assertEquals("new", SdkCompatUtils.getAdAction(json, Collections.singletonMap("isUseNewAction", "true")));
        assertEquals("old", SdkCompatUtils.getAdAction(json, new HashMap<>()));
    }

    @Test
    public void bubbleDataIsCachedAndDeleted() {
        DataManagement.isRuleDataReady();
        // The text holds a link and a six-digit code, so the stub returns a bubble and caches it
        // under msgId plus phone, "4195588".
        assertNotNull(SdkCompatUtils.queryBubbleData("41", "+8695588", "95588", "Code 123456 https://x.test/a",
                System.currentTimeMillis(), null));
        assertEquals(Collections.singletonList("41"), SdkCompatUtils.queryMsgIdsByMd5("41", "95588"));
        SdkCompatUtils.deleteBubbleData("41", "95588", 0);
        assertFalse(ParseRichBubbleManager.BUBBLE_CACHE.containsKey("4195588"));

        DexUtil.PARSE_CACHE.put("k", new JSONObject());
        SdkCompatUtils.clearParseCache();
        assertEquals(0, DexUtil.PARSE_CACHE.size());
    }

    @Test
    public void enableDebugLogIfConfiguredReadsMarkerFile() throws Exception {
        File marker = new File(Environment.getExternalStorageDirectory(), "bizport/config/openlog");
        // Both calls must succeed, so the test fails if the directory or file already exists.
        assertTrue(marker.getParentFile().mkdirs() && marker.createNewFile());
        SdkCompatUtils.enableDebugLogIfConfigured();
        assertTrue(LogManager.debug);
    }
}
