/*
 * Reads single values from online_config by key. The typed wrappers fall back to the default when
 * the row is missing, the value is NULL or the text does not parse.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.database.Cursor;

import cn.com.xy.sms.sdk.db.base.BaseManager;

/**
 * Reads the online config that the host's sync writes to table online_config.
 */
public class OnlineConfigManager {
    public static String getString(String key, String def) {
        try (Cursor cursor = BaseManager.getDatabase().rawQuery(
                "SELECT config_value FROM online_config WHERE config_key=?", new String[]{key})) {
            // moveToFirst is false when no row has the key, and NULL is treated the same as a
            // missing row.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        // Only the exact strings "true" and "false" count, so "TRUE" or "1" gives def.
        return "true".equals(value) || "false".equals(value) ? Boolean.parseBoolean(value) : def;
    }

    public static long getLong(String key, long def) {
        try {
            // A missing key passes null to parseLong, which throws NumberFormatException, so def
            // is returned.
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
