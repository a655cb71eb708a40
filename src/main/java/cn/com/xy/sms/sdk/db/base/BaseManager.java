/*
 * Holds the one SQLiteDatabase shared by every table class here. It opens bizport_data.db lazily
 * with the application context obtained through reflection and runs the CREATE TABLE IF NOT EXISTS
 * statements, so reopening never wipes data. Every caller fetches the handle through getDatabase
 * for each operation, so a handle that was closed is reopened on the next use.
 */
package cn.com.xy.sms.sdk.db.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.xy.bizport.util.reflection.ReflectionUtils;

/**
 * The module's database, shared by all its tables.
 */
public class BaseManager {
    private static final String DB_NAME = "bizport_data.db";
    /**
     * IF NOT EXISTS skips tables that already exist, so a column added here never reaches an
     * existing table. public_info and match_cache have no primary key, and their insertOrUpdate
     * methods try an update first to avoid duplicate rows.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS public_info (phone_num TEXT, sign TEXT, area_code TEXT, public_data TEXT,"
                    + " updated_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS match_cache (msg_num_md5 TEXT, phonenum TEXT, msg_id TEXT, session_reuslt TEXT,"
                    + " save_time INTEGER, session_lasttime INTEGER)",
            "CREATE TABLE IF NOT EXISTS parse_record (msg_key TEXT PRIMARY KEY, phone_num TEXT, parsed_data TEXT,"
                    + " match_data TEXT, extend TEXT, save_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS online_config (config_key TEXT PRIMARY KEY, config_value TEXT)",
            "CREATE TABLE IF NOT EXISTS scene_rule (scene_id TEXT, level INTEGER, rule TEXT, PRIMARY KEY (scene_id, level))"
    };
    /**
     * This static field is guarded by the class lock that the synchronized getDatabase holds.
     */
    private static SQLiteDatabase database;

    /**
     * Opens the database on first use, and again when it was closed, creating missing tables.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            // If this call returns null, openOrCreateDatabase on the next line throws
            // NullPointerException.
            Context context = (Context) ReflectionUtils.invokeStatic("BaseManager", "android.app.ActivityThread",
                    "currentApplication", null, null);
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            for (String sql : TABLES) {
                database.execSQL(sql);
            }
        }
        return database;
    }

    /**
     * Reads pairs as key then value, for example {"a","1","b"} puts only a=1 and ignores the
     * unpaired trailing key. A non-null cv is filled and returned, so the caller's own object
     * changes.
     */
    public static ContentValues getContentValues(ContentValues cv, String[] pairs) {
        ContentValues values = cv == null ? new ContentValues() : cv;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }
}
