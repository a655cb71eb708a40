package cn.com.xy.sms.sdk.publicservice.receiver;

import cn.com.xy.sms.sdk.datamanagement.DataManagement;
import cn.com.xy.sms.sdk.db.entity.PullDataManager;

import org.json.JSONObject;

/**
 * Stores the public data that the server pushes as pull data of type 1.
 */
public class PublicDataReceiver {
    public PublicDataReceiver() {
        // Every construction registers again, so a second instance stores each item twice.
        PullDataManager.registerProcessor(new PullDataManager.JsonArrayProcessor(1) {
            @Override
            protected void handleItem(JSONObject item) {
                // optString gives "" for a missing field, so an item without phone_num is still
                // stored, with an empty number.
                DataManagement.updatePublicInfo(item.optString("phone_num"), item.optString("sign"),
                        item.optString("area_code"), item);
            }
        });
    }
}
