package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.base.BaseManager;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.net.util.Signaturer;
import cn.com.xy.sms.sdk.util.StringUtils;

public class MatchCacheManager {
    /**
     * Lowercase hex MD5 of a + b, or "" when either is blank.
     */
    public static String getMD5(String a, String b) {
        if (StringUtils.isNull(a) || StringUtils.isNull(b)) {
            return "";
        }
        return Signaturer.digest("MD5", a + b);
    }

    /**
     * Updates the row with the same msg_num_md5, else inserts one. Returns the count or the row id.
     */
    public static long insertOrUpdate(ContentValues values, int dataType) {
        SQLiteDatabase db = BaseManager.getDatabase();
        // msg_num_md5 is not unique, so one update may change several rows and return their count.
        // The insert runs only when none matched.
        long result = db.update("match_cache", values, "msg_num_md5=?",
                new String[]{values.getAsString("msg_num_md5")});
        if (result == 0) {
            result = db.insert("match_cache", null, values);
        }
        // dataType is used only in this debug log.
        LogManager.d("MatchCacheManager", "insertOrUpdate dataType " + dataType + " result " + result);
        return result;
    }
}
