package cn.com.xy.sms.sdk.publicservice.scene;

import cn.com.xy.sms.sdk.db.entity.PullDataManager;
import cn.com.xy.sms.sdk.util.SceneconfigUtil;

import org.json.JSONArray;
import org.json.JSONException;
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
        PullDataManager.registerProcessor(new PullDataManager.DataProcessor() {
            @Override
            public boolean execute(String data) {
                try {
                    JSONArray items = new JSONArray(data);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && item.optJSONObject("rule") != null) {
                            SceneconfigUtil.saveSceneRule(item.optString("sceneId"), item.optInt("level"),
                                    item.optJSONObject("rule"));
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            public int getType() {
                return 3;
            }
        });
    }
}
