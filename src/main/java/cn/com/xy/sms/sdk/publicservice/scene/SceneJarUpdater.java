/*
 * Triggers update checks for scene packages by calling checkUpdate on a DexUtil class found at run
 * time, then loads scene rules for "PU" packages. Work comes from three places: an explicit list
 * of scene ids, pulled JSON arrays handled by a type 2 processor, and ON_GET_SCENES events. The
 * last two pass each JSON item to handlePullItem. registerPullProcessor sets up both the processor
 * and the event subscriber. A holder class keeps one shared instance.
 */
package cn.com.xy.sms.sdk.publicservice.scene;

import android.text.TextUtils;

import cn.com.xy.sms.sdk.datamanagement.event.SceneEvent;
import cn.com.xy.sms.sdk.db.entity.OnlineConfigManager;
import cn.com.xy.sms.sdk.db.entity.PullDataManager;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.util.SceneconfigUtil;

import com.xy.bizport.bus.Event;
import com.xy.bizport.bus.EventBus;
import com.xy.bizport.bus.Subscriber;
import com.xy.bizport.util.reflection.MethodCaller;
import com.xy.bizport.util.reflection.ReflectionUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景更新JAR包的实现.
 * 通过调用#updateJarByScenes(java.util.List)方法来调用
 */
public class SceneJarUpdater {
    private static final String TAG = SceneJarUpdater.class.getSimpleName();
    private final int levelTwo = 2;
    private final int levelOne = 1;

    /**
     * The JVM's class initialization creates the shared instance once, the first time getInstance
     * is called. The public constructor still allows other instances.
     */
    private static class InstanceHolder {
        private static final SceneJarUpdater INSTANCE = new SceneJarUpdater();
    }

    public static SceneJarUpdater getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public SceneJarUpdater() {
    }

    private void checkUpdateForScene(String sceneId) {
        if(TextUtils.isEmpty(sceneId)){//sceneId为空时，不做处理
            return;
        }
        // Because the check is contains, not a prefix test, "123" becomes "PU123" but "XPU9" is
        // passed on unchanged.
        if(!sceneId.contains("PU")){//不含"PU"时补上"PU"前缀
            sceneId = "PU" + sceneId;
        }
        invokeCheckUpdate(sceneId, "pu");
    }

    private void invokeCheckUpdate(String fileName, String dataType) {
        MethodCaller dexUtil = ReflectionUtils.getMethodCaller("cn.com.xy.sms.sdk.dex.DexUtil");
        // If DexUtil cannot be found, the update check is skipped without error.
        if(dexUtil == null){
            return ;
        }
        dexUtil.invokeSafely("checkUpdate", new Class[]{String.class, String.class}, new Object[]{fileName, dataType});
    }


    /**
     * 解析拉取数据
     */
    private void handlePullItem(JSONObject pullItem) {
        if(pullItem == null){
            return ;
        }
        String sceneRuleKey = pullItem.optString("fileName");
        // The check runs for every non-null item, even when fileName or dataType is absent, since
        // optString then returns "".
        invokeCheckUpdate(sceneRuleKey, pullItem.optString("dataType"));
        if(!TextUtils.isEmpty(sceneRuleKey)
            && (sceneRuleKey.startsWith("PU"))){
            // For example "PU123.zip" becomes rule key "123". replace removes every occurrence,
            // not only the prefix and suffix.
            sceneRuleKey = sceneRuleKey.replace("PU","").replace(".zip","");
            loadSceneRule(sceneRuleKey);
        }
    }

    /**
     * 支持富气泡时,加载该场景的SceneRule配置
     */
    private void loadSceneRule(String sceneRuleKey) {
        try {
            // Rules load only when the online flag is set, and it defaults to false. Any error is
            // swallowed so the pull handling goes on.
            if(OnlineConfigManager.getBoolean("RICH_BUBBLE_SUPPORT", false)) {
                SceneconfigUtil.getSceneRule(sceneRuleKey,levelOne);
            }
        } catch (Throwable e) {
        }
    }

    private void registerSceneSubscriber() {
        EventBus.getInstance().subscribe("ON_GET_SCENES", new Subscriber() {
            @Override
            public void onEvent(Event event) {
                LogManager.d(TAG, "onReceive event " + event);
                if(event != null
                    && event instanceof SceneEvent) {
                    SceneEvent newEvent = (SceneEvent) event;
                    JSONObject scene = newEvent.scene;
                    handlePullItem(scene);
                }
            }
        });
    }

    public int updateJarByScenes(List<String> scenes) {
        // -1 comes back only if an exception escapes the loop. A null or empty list still gives 0.
        int result = -1;
        try {
            LogManager.d(TAG, "updateJarByScene scenes " + scenes);
            if(scenes != null){
                for(String sceneId:scenes){
                    if(!TextUtils.isEmpty(sceneId)){
                        checkUpdateForScene(sceneId);
                    }
                }
            }
            result = 0;
        } catch (Exception e) {
        }
        return result;
    }

    public void registerPullProcessor() {
        PullDataManager.registerProcessor(new PullDataManager.DataProcessor() {
            public boolean execute(String data) {
                LogManager.d(TAG, "PullDataManager execute pullData");
                boolean result = false;
                JSONArray pullArray = null;
                try {
                    // Data that is not a JSON array throws here, so no item is handled and false
                    // is returned. Entries that are not objects become null and are ignored.
                    pullArray = new JSONArray(data);
                    for (int i = 0; i < pullArray.length(); i++) {
                        JSONObject everyPullItem = pullArray.optJSONObject(i);
                        handlePullItem(everyPullItem);
                    }
                    result = true;
                } catch(JSONException e) {
                    LogManager.d("PublicService", TAG + " ---- execute: " + e);
                }
                return result;
            }

            public int getType() {
                return 2;
            }
        });
        registerSceneSubscriber();
    }
}
