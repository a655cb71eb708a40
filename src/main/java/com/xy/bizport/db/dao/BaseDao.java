/*
 * The base for the table classes: it holds the table name and turns query results into one
 * JSONObject per row, with every column read as a string.
 */
package com.xy.bizport.db.dao;

import android.database.Cursor;

import cn.com.xy.sms.sdk.db.base.BaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads rows of one table as JSONObjects of column name to value.
 */
public abstract class BaseDao {
    protected final String table;

    protected BaseDao(String table) {
        this.table = table;
    }

    public List<JSONObject> query(String where, String[] args) {
        List<JSONObject> rows = new ArrayList<>();
        // A null column array selects all columns; where and args may be null to match every row.
        try (Cursor cursor = BaseManager.getDatabase().query(table, null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns null for SQL NULL, and put with null removes the key, so
                    // NULL columns are absent. Integers come back as text, for example level 2
                    // becomes "2".
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } catch (JSONException e) {
            // A JSONException from building a row is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
