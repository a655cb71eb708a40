/*
 * A singleton over public_info. single returns the first row a clause matches. insertOrUpdate
 * upserts a JSON row by a where clause whose arguments it takes from the row itself. All values
 * are stored as strings.
 */
package com.xy.bizport.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.base.BaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PublicInfoDataDao extends BaseDao {
    private static final PublicInfoDataDao INSTANCE = new PublicInfoDataDao();
    /**
     * Finds each "column = ?" in a clause, for example "phone_num=? AND sign = ?" yields
     * phone_num, then sign.
     */
    private static final Pattern WHERE_COLUMN = Pattern.compile("(\\w+)\\s*=\\s*\\?");

    private PublicInfoDataDao() {
        super("public_info");
    }

    public static PublicInfoDataDao getInstance() {
        return INSTANCE;
    }

    public JSONObject single(String where, String[] args) {
        List<JSONObject> rows = query(where, args);
        // Without ORDER BY, the row chosen among several matches is not fixed.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Updates the rows matching where, whose ? take the row's values of the columns named there, in
     * order; inserts the row when none matched.
     */
    public void insertOrUpdate(JSONObject row, String where) {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns every value into text, and a nested object is stored as its JSON
            // text.
            values.put(key, row.optString(key));
        }
        List<String> args = new ArrayList<>();
        Matcher matcher = WHERE_COLUMN.matcher(where);
        while (matcher.find()) {
            // A where column that the row lacks gives an empty argument, which matches only rows
            // holding that same value.
            args.add(row.optString(matcher.group(1)));
        }
        SQLiteDatabase db = BaseManager.getDatabase();
        // update returns the number of rows changed, and only 0 leads to the insert.
        if (db.update(table, values, where, args.toArray(new String[0])) == 0) {
            db.insert(table, null, values);
        }
    }
}
