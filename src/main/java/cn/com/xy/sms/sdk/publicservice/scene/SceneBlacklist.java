/*
 * A singleton that checks a number, and a title number when one is given, against the
 * SCENE_BLACKLIST entries.
 */
package cn.com.xy.sms.sdk.publicservice.scene;

import android.text.TextUtils;

import cn.com.xy.sms.sdk.db.entity.OnlineConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The ';'-separated numbers of online config SCENE_BLACKLIST.
 */
public class SceneBlacklist {
    private static final SceneBlacklist INSTANCE = new SceneBlacklist();

    public static SceneBlacklist getInstance() {
        return INSTANCE;
    }

    public boolean isInBlacklist(String phone, String titleNum) {
        List<String> entries = new ArrayList<>();
        // The config is read again on each call, so a change takes effect without a restart; for
        // example "10086; 95555" gives ["10086","95555"].
        for (String entry : OnlineConfigManager.getString("SCENE_BLACKLIST", "").split(";")) {
            entries.add(entry.trim());
        }
        // Matching is on the exact string with no country-code stripping, so "+8610086" does not
        // match "10086". A null or empty titleNum is not checked.
        return entries.contains(phone) || (!TextUtils.isEmpty(titleNum) && entries.contains(titleNum));
    }
}
