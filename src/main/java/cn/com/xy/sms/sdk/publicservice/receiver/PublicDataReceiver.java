package cn.com.xy.sms.sdk.publicservice.receiver;

import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.db.entity.PullDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the public data that the server pushes as pull data of type 1.
 */
public class PublicDataReceiver {
    public PublicDataReceiver() {
        PullDataManager.registerProcessor(new PullDataManager.DataProcessor() {
            @Override
            public boolean execute(String data) {
                try {
                    JSONArray items = new JSONArray(data);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            DataManagement.updatePublicInfo(item.optString("phone_num"), item.optString("sign"),
                                    item.optString("area_code"), item);
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            public int getType() {
                return 1;
            }
        });
    }
}
