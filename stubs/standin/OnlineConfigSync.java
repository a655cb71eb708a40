package standin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.base.BaseManager;

/**
 * Stand-in for the host's online-config sync, which writes table online_config.
 */
public class OnlineConfigSync {
    public static void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("config_key", key);
        values.put("config_value", value);
        BaseManager.getDatabase().insertWithOnConflict("online_config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
