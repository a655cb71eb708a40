/*
 * Robolectric tests of DataManagement covering several behaviours: parse records written by
 * afterParseMessage and merged by updateParseRecord, blacklist marks from online config,
 * public-info lookups against a local PublicInfoServer with DB and cache, and the day-based
 * isUpdate rule. Settings are fed in by writing online_config rows through OnlineConfigSync before
 * the call under test. Records are found by the msg_key the code is expected to store. Tests
 * needing background work poll with await.
 */
package cn.com.xy.sms.sdk.datamanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.xy.sms.sdk.datamanagement.record.ParseRecordManager;
import cn.com.xy.sms.sdk.net.util.Signaturer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OnlineConfigSync;
import standin.PublicInfoServer;

@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() {
        DataManagement.isRuleDataReady();
        // Written before every test, so each test starts from this value whatever an earlier test
        // wrote.
        OnlineConfigSync.put("PUBLIC_DATA_BLOCK_PERIOD", "999");
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then checks once more so a condition
     * still false fails the test; SceneJarUpdaterTest uses it too.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<JSONObject> records(String phone, String sms) {
        // The key is the phone followed by the SHA-256 of the text, for example "1069001" plus the
        // hash of "code 1234".
        return ParseRecordManager.getInstance().query("msg_key=?", new String[]{phone + Signaturer.sha256Encode(sms)});
    }

    @Test
    public void afterParseMessageSavesRecordAndMarksBlacklist() throws Exception {
        // The list has a space after the semicolon, and both entries are still expected to match.
        OnlineConfigSync.put("SCENE_BLACKLIST", "1069001; 95501");
        Map<String, Object> parsed = new HashMap<>();
        Map<String, String> extend = new HashMap<>();
        extend.put("sign", "Shop");
        DataManagement.afterParseMessage("1069001", "code 1234", parsed, null, extend);
        assertEquals(true, parsed.get("in_blacklist"));
        JSONObject row = records("1069001", "code 1234").get(0);
        // The stored extend must hold the hash of the sign, not "Shop", and the row must not
        // contain the message text.
        assertEquals(Signaturer.sha256Encode("Shop"), new JSONObject(row.getString("extend")).getString("sign"));
        assertFalse(row.toString().contains("code 1234"));

        Map<String, Object> titled = new HashMap<>();
        // A title_num in the parsed map is matched against the blacklist as well as the phone.
        titled.put("title_num", "95501");
        DataManagement.afterParseMessage("1069002", "hi", titled, null, null);
        assertEquals(true, titled.get("in_blacklist"));
        Map<String, Object> unlisted = new HashMap<>();
        DataManagement.afterParseMessage("1069003", "hi", unlisted, null, null);
        assertFalse(unlisted.containsKey("in_blacklist"));

        // An empty phone is expected to store no record, even with text present and null maps.
        DataManagement.afterParseMessage("", "empty", null, null, null);
        assertTrue(records("", "empty").isEmpty());
    }

    @Test
    public void updateParseRecordMergesExtend() throws Exception {
        DataManagement.afterParseMessage("1069010", "pay 99", null, null, null);
        DataManagement.updateParseRecord("1069010", "pay 99", new JSONObject().put("read", "1"));
        JSONObject extend = new JSONObject(records("1069010", "pay 99").get(0).getString("extend"));
        assertEquals("1", extend.getString("read"));

        // Updating a message that was never recorded must not create a row.
        DataManagement.updateParseRecord("1069011", "none", new JSONObject().put("read", "1"));
        assertTrue(records("1069011", "none").isEmpty());
    }

    @Test
    public void queryPublicInfoAsksServerThenCaches() throws Exception {
        // PUBLIC_INFO_URL is not yet set here, so the lookup is expected to fail and give null.
        assertNull(DataManagement.queryPublicInfo("95555", null, "TW"));
        PublicInfoServer server = new PublicInfoServer();
        JSONObject info;
        try {
            OnlineConfigSync.put("PUBLIC_INFO_URL", server.getUrl());
            // the failed request above freed its key, so the number is asked again
            assertNotNull(DataManagement.queryPublicInfo("95555", null, "TW"));
            info = DataManagement.queryPublicInfo("10086", null, null);
            assertEquals("Mobile Operator", info.getJSONArray("data").getJSONObject(0).getString("name"));
            // The query passed a null sign and null area, yet the row is found under "" and "CN",
            // so those are the expected defaults.
            assertTrue(DataManagement.queryPublicInfoFromDB("10086", "", "CN").getLong("updated_at") > 0);
            JSONObject main = DataManagement.queryPublicInfo("95555", "Bank", null);
            assertEquals("Bank Service Line", main.getJSONArray("data").getJSONObject(0).getString("name"));
            // a mark2 = 1 answer is stored under the asked sign too, so the DB finds it once the cache entry is gone
            assertNotNull(DataManagement.queryPublicInfoFromDB("95555", Signaturer.sha256Encode("Bank"), "CN"));
            // A formatted mobile number and 95000 are both expected to give null.
            assertNull(DataManagement.queryPublicInfo("+86 138-0013-8000", null, null));
            assertNull(DataManagement.queryPublicInfo("95000", null, null));
        } finally {
            server.stop();
        }
        // The server is stopped by now, so the equal answer must come from the cache.
        assertEquals(info.toString(), DataManagement.queryPublicInfo("10086", null, null).toString());
    }

    @Test
    public void afterParseMessageLooksUpServiceNumberInBackground() throws Exception {
        PublicInfoServer server = new PublicInfoServer();
        try {
            OnlineConfigSync.put("PUBLIC_INFO_URL", server.getUrl());
            // The background lookup is expected only while this flag is "1"; finally puts it back
            // to "0" so later tests don't see it.
            OnlineConfigSync.put("QUERY_PUBLIC_DATA_SUPPORT", "1");
            Map<String, String> extend = new HashMap<>();
            extend.put("areaCode", "SH");
            DataManagement.afterParseMessage("95555", "balance", null, null, extend);
            // The area comes from the extend map's areaCode, here "SH". The lookup runs on another
            // thread, so the test polls for the row.
            await(() -> DataManagement.queryPublicInfoFromDB("95555", "", "SH") != null);
        } finally {
            OnlineConfigSync.put("QUERY_PUBLIC_DATA_SUPPORT", "0");
            server.stop();
        }
    }

    @Test
    public void isUpdateOnlyAcrossDaysWhenAllowed() {
        long now = System.currentTimeMillis();
        // A time from now is not an update; one from two days back is, until
        // CONFIG_DATA_UPDATE_PAST_DAY is "false".
        assertFalse(DataManagement.isUpdate(now));
        assertTrue(DataManagement.isUpdate(now - 2 * DAY));
        OnlineConfigSync.put("CONFIG_DATA_UPDATE_PAST_DAY", "false");
        assertFalse(DataManagement.isUpdate(now - 2 * DAY));
        // Restored so later tests see updates across days allowed again.
        OnlineConfigSync.put("CONFIG_DATA_UPDATE_PAST_DAY", "true");
    }
}
