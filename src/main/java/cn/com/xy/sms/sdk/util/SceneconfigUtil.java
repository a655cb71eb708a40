/*
 * Reads and writes scene rules keyed by scene id and level, with table scene_rule as the store and
 * a ConcurrentHashMap in front. getSceneRule tries memory first and fills it from the table on a
 * miss. saveSceneRule replaces the row and the cached object together, so after each save the two
 * agree.
 */
package cn.com.xy.sms.sdk.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.base.BaseManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scene rules by scene id and level, from table scene_rule, kept in memory once loaded.
 */
public class SceneconfigUtil {
    /**
     * Keys have the form sceneId_level, for example "s1_2".
     */
    private static final Map<String, JSONObject> rules = new ConcurrentHashMap<>();

    public static JSONObject getSceneRule(String sceneId, int level) {
        String key = key(sceneId, level);
        JSONObject rule = rules.get(key);
        // The cached object itself is returned, so a caller that modifies it changes what later
        // callers get.
        if (rule != null) {
            return rule;
        }
        try (Cursor cursor = BaseManager.getDatabase().rawQuery("SELECT rule FROM scene_rule WHERE scene_id=? AND level=?",
                new String[]{sceneId, String.valueOf(level)})) {
            // When there is no row, null is returned and nothing is cached, so the next call
            // queries the table again.
            if (cursor.moveToFirst()) {
                rule = new JSONObject(cursor.getString(0));
                rules.put(key, rule);
            }
        } catch (JSONException e) {
            // A stored rule that is not valid JSON gives null on every call, because it is never
            // cached.
            return null;
        }
        return rule;
    }

    public static void saveSceneRule(String sceneId, int level, JSONObject rule) {
        ContentValues values = new ContentValues();
        values.put("scene_id", sceneId);
        values.put("level", level);
        values.put("rule", rule.toString());
        BaseManager.getDatabase().insertWithOnConflict("scene_rule", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The cache is updated only after the row is written, so a failed write leaves the old
        // cached value in place.
        rules.put(key(sceneId, level), rule);
    }

    private static String key(String sceneId, int level) {
        return sceneId + "_" + level;
    }
}
