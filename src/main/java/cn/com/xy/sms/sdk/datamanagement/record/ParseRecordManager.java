/*
 * Writes and amends one parse_record row per message in the shared database. saveParseRecord
 * stores the number and the three maps as JSON text under extend's msgKey and replaces any row
 * with that key. updateParseRecord later merges new extend fields into that row. Both methods take
 * the database from BaseManager, and the lookup goes through BaseDao.query.
 */
package cn.com.xy.sms.sdk.datamanagement.record;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.base.BaseManager;

import com.xy.bizport.db.dao.BaseDao;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a record of each parsed message under its msgKey: the number and the SHA-256 of the text.
 */
public class ParseRecordManager extends BaseDao {
    private static final ParseRecordManager INSTANCE = new ParseRecordManager();

    private ParseRecordManager() {
        super("parse_record");
    }

    public static ParseRecordManager getInstance() {
        return INSTANCE;
    }

    public void saveParseRecord(String phone, String sms, Map<String, Object> parsedData,
                                Map<String, Object> matchData, Map<String, String> extend) {
        ContentValues values = new ContentValues();
        // msg_key is the table's primary key, so it decides which earlier row the replacing insert
        // below overwrites.
        values.put("msg_key", extend.get("msgKey"));
        values.put("phone_num", phone);
        values.put("parsed_data", new JSONObject(parsedData).toString());
        values.put("match_data", new JSONObject(matchData).toString());
        values.put("extend", new JSONObject(extend).toString());
        // save_time is the current time in milliseconds since the epoch.
        values.put("save_time", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the old row and inserts a new one, so saving the same msgKey
        // again drops any extend fields that updateParseRecord merged in before.
        BaseManager.getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Merges extend's fields into the stored extend of the record with extend's msgKey.
     */
    public void updateParseRecord(JSONObject extend) throws JSONException {
        // getString throws JSONException when msgKey is missing, and the exception passes to the
        // caller.
        String msgKey = extend.getString("msgKey");
        List<JSONObject> rows = query("msg_key=?", new String[]{msgKey});
        // If no record was saved under this key, nothing happens and no row is created.
        if (rows.isEmpty()) {
            return;
        }
        // BaseDao drops columns that are SQL NULL from the row, so a NULL extend falls back to
        // "{}" here.
        JSONObject stored = new JSONObject(rows.get(0).optString("extend", "{}"));
        for (Iterator<String> keys = extend.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Incoming keys overwrite stored ones, for example stored {"sign":"A","x":1} with
            // incoming {"msgKey":"k","sign":"B"} gives {"sign":"B","x":1,"msgKey":"k"}.
            stored.put(key, extend.get(key));
        }
        ContentValues values = new ContentValues();
        values.put("extend", stored.toString());
        // Only the extend column changes; the parsed and match data stay as saved.
        BaseManager.getDatabase().update(table, values, "msg_key=?", new String[]{msgKey});
    }
}
