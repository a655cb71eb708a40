/*
 * Checks that scene packages reach DexUtil.checkUpdate, whose stub records each request as
 * "fileName dataType". Requests are checked from four sources: the sceneIds of a public-info
 * answer, SceneJarUpdater directly, pulled data, and an ON_GET_SCENES event. It also checks that
 * pulled public data and scene rules are stored where DataManagement and SceneconfigUtil read
 * them.
 */
package cn.com.xy.sms.sdk.publicservice.scene;

import static cn.com.xy.sms.sdk.datamanagement.DataManagementTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.datamanagement.event.SceneEvent;
import cn.com.xy.sms.sdk.db.entity.PullDataManager;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.util.SceneconfigUtil;

import com.xy.bizport.bus.EventBus;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OnlineConfigSync;
import standin.PublicInfoServer;

@RunWith(RobolectricTestRunner.class)
public class SceneJarUpdaterTest {
    @Before
    public void setUp() {
        DataManagement.isRuleDataReady();
        // UPDATE_REQUESTS is a static list, so it is emptied before each test to drop earlier
        // requests.
        DexUtil.UPDATE_REQUESTS.clear();
    }

    @Test
    public void sceneIdsOfAnAnswerRequestScenePackages() throws Exception {
        PublicInfoServer server = new PublicInfoServer();
        try {
            OnlineConfigSync.put("PUBLIC_INFO_URL", server.getUrl());
            DataManagement.queryPublicInfo("10086", null, "HK");
            // The requests come from the background, so the test waits until both have arrived.
            await(() -> DexUtil.UPDATE_REQUESTS.size() == 2);
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("PU301 pu", "PU302 pu"), DexUtil.UPDATE_REQUESTS);

        DexUtil.UPDATE_REQUESTS.clear();
        // "" and null are expected to be skipped, "APU1" kept as is and "7" prefixed to "PU7", and
        // the method returns 0.
        assertEquals(0, SceneJarUpdater.getInstance().updateJarByScenes(Arrays.asList("APU1", "", null, "7")));
        assertEquals(Arrays.asList("APU1 pu", "PU7 pu"), DexUtil.UPDATE_REQUESTS);
    }

    @Test
    public void pullDataIsRoutedByType() throws Exception {
        // Type 2 is routed to package updates; the bare 3 in the array is tolerated and still
        // gives true, while text that isn't JSON gives false.
        assertTrue(PullDataManager.onPullData(2, "[{\"fileName\":\"PU55.zip\",\"dataType\":\"pu\"}, 3]"));
        assertFalse(PullDataManager.onPullData(2, "not json"));
        EventBus.getInstance().post("ON_GET_SCENES",
                new SceneEvent(new JSONObject().put("fileName", "PU56.zip").put("dataType", "pu")));
        assertEquals(Arrays.asList("PU55.zip pu", "PU56.zip pu"), DexUtil.UPDATE_REQUESTS);

        // Type 1 carries public info; the pushed publicData is expected back under "data" in the
        // row's public_data column.
        assertTrue(PullDataManager.onPullData(1, "[{\"phone_num\":\"95566\",\"sign\":\"\",\"area_code\":\"CN\","
                + "\"publicData\":[{\"name\":\"Pushed\"}],\"mark2\":2}]"));
        JSONObject row = DataManagement.queryPublicInfoFromDB("95566", "", "CN");
        assertEquals("Pushed", new JSONObject(row.getString("public_data")).getJSONArray("data").getJSONObject(0)
                .getString("name"));

        // Type 3 stores a rule per scene and level, so level 2 of scene 55 has none.
        assertTrue(PullDataManager.onPullData(3, "[{\"sceneId\":\"55\",\"level\":1,\"rule\":{\"color\":\"red\"}}]"));
        assertEquals("red", SceneconfigUtil.getSceneRule("55", 1).getString("color"));
        assertNull(SceneconfigUtil.getSceneRule("55", 2));
    }
}
