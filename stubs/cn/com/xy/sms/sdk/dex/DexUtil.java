package cn.com.xy.sms.sdk.dex;

import android.util.LruCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the message-parsing engine's DexUtil, which can't be had here: it records each
 * update request instead of fetching the data file, and holds the engine's parse cache.
 */
public class DexUtil {
    /** Each request as "fileName dataType". */
    public static final List<String> UPDATE_REQUESTS = new CopyOnWriteArrayList<>();
    public static final LruCache<String, JSONObject> PARSE_CACHE = new LruCache<>(100);

    public static void checkUpdate(String fileName, String dataType) {
        UPDATE_REQUESTS.add(fileName + " " + dataType);
    }
}
