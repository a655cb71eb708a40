/*
 * A singleton whose register method adds a type-3 pull-data processor that saves each item's rule
 * object under its sceneId and level. Each call to register adds one more processor.
 */
package cn.com.xy.sms.sdk.publicservice.scene;

import cn.com.xy.sms.sdk.db.entity.PullDataManager;
import cn.com.xy.sms.sdk.util.SceneconfigUtil;

import org.json.JSONObject;

/**
 * Saves the scene config that arrives as pull data of type 3.
 */
public class SceneConfigUpdater {
    private static final SceneConfigUpdater INSTANCE = new SceneConfigUpdater();

    public static SceneConfigUpdater getInstance() {
        return INSTANCE;
    }

    public void register() {
        PullDataManager.registerProcessor(new PullDataManager.JsonArrayProcessor(3) {
            @Override
            protected void handleItem(JSONObject item) {
                // Items without a rule object are skipped. A missing level becomes 0 through
                // optInt, and a missing sceneId becomes "".
                JSONObject rule = item.optJSONObject("rule");
                if (rule != null) {
                    SceneconfigUtil.saveSceneRule(item.optString("sceneId"), item.optInt("level"), rule);
                }
            }
        });
    }
}
