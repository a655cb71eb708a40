package cn.com.xy.sms.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the parsing engine's rich-bubble manager, which can't be had here: it finds an
 * open-url action for each link and, in NEW_ADACTION, a copy action for each code of 4 to 8 digits.
 */
public class ParseRichBubbleManager {
    /** The engine's answers, under msgId + phoneNum. */
    public static final Map<String, JSONObject> BUBBLE_CACHE = new ConcurrentHashMap<>();
    private static final Pattern LINK = Pattern.compile("https?://[^\\s]+");
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    public static JSONObject queryBubbleDataFromApi(String msgId, String rawPhoneNum, String phoneNum,
                                                    String smsContent, long time, Map<String, String> params)
            throws JSONException {
        JSONArray actions = new JSONArray();
        for (Matcher m = LINK.matcher(smsContent); m.find(); ) {
            actions.put(new JSONObject().put("action", "open_url").put("url", m.group()));
        }
        JSONArray newActions = new JSONArray(actions.toString());
        for (Matcher m = CODE.matcher(LINK.matcher(smsContent).replaceAll(" ")); m.find(); ) {
            newActions.put(new JSONObject().put("action", "copy_code").put("code", m.group()));
        }
        if (newActions.length() == 0) {
            return null;
        }
        JSONObject bubble = new JSONObject().put("ADACTION", actions).put("NEW_ADACTION", newActions);
        BUBBLE_CACHE.put(msgId + phoneNum, bubble);
        return bubble;
    }

    public static void deleteBubbleDataFromCache(String msgId, String phoneNum) {
        BUBBLE_CACHE.remove(msgId + phoneNum);
    }
}
