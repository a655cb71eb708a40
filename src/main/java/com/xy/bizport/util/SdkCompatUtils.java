/*
 * Compatibility helpers between the SDK and the bizport layer. queryBubbleData gets bubble data by
 * reflection from ParseRichBubbleManager. It then caches a row keyed by the MD5 of message id and
 * number, storing the ad action that getAdAction picks. queryMsgIdsByMd5 reads those rows back by
 * the same key. Other helpers delete cached bubble data, empty DexUtil's parse cache and switch on
 * debug logging when a marker file is on external storage.
 */
package com.xy.bizport.util;

import android.content.ContentValues;
import android.os.Environment;
import android.util.LruCache;

import cn.com.xy.sms.sdk.db.base.BaseManager;
import cn.com.xy.sms.sdk.db.entity.MatchCacheManager;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.net.util.Signaturer;
import cn.com.xy.sms.sdk.util.StringUtils;

import com.xy.bizport.db.dao.MatchCacheDao;
import com.xy.bizport.util.reflection.MethodCaller;
import com.xy.bizport.util.reflection.ReflectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK代码兼容工具包.
 */
public class SdkCompatUtils {

    /**
     * Called first by DataManagement's static block.
     */
    public static void init() {
        enableDebugLogIfConfigured();
    }

    public static String encodeSha256SafeName(String joinedNames) {
        String res = "";
        if (StringUtils.isNull(joinedNames)) {
            return res;
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Each name is trimmed, hashed and rejoined with ";". For example "a; b" gives
            // sha256("a") + ";" + sha256("b"). Null or empty input, or any exception, yields "".
            String[] names = joinedNames.split(";");
            for (String name : names) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(";");
                }
                stringBuilder.append(Signaturer.sha256Encode(name.trim()));
            }
            res = stringBuilder.toString();
        } catch (Exception e) {
            LogManager.e("DataManagement", "encodeSha256SafeName ---- exception: " + e);
        }
        return res;
    }

    /**
     * 根据params中的isUseNewAction取NEW_ADACTION或ADACTION的值
     */
    public static String getAdAction(JSONObject json, Map<String, String> params) {
        if(json == null){
            return "";
        }

        try {
            String isUseNewActionStr = null;
            if(params != null){
                isUseNewActionStr = params.get("isUseNewAction");
            }

            // The match ignores case, so "TRUE" picks NEW_ADACTION. A null map or missing key
            // falls back to ADACTION. optString gives "" when the chosen key is absent.
            if ("true".equalsIgnoreCase(isUseNewActionStr)) {
                return json.optString("NEW_ADACTION");
            }
            return json.optString("ADACTION");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 根据MD5查询msgId
     */
    public static List<String> queryMsgIdsByMd5(String msgId, String phoneNum) {
        List<String> msgIds = new ArrayList<String>();
        // This is the same key saveBubbleDataToCache writes, so each matching cached row adds its
        // msg_id. No match gives an empty list.
        String msgNumMd5 = MatchCacheManager.getMD5(msgId,phoneNum);
        MatchCacheDao matchCacheDao = MatchCacheDao.getInstance();
        List<JSONObject> list = matchCacheDao.query("msg_num_md5=?", new String[]{msgNumMd5});
        for(JSONObject json : list){
            msgIds.add(json.optString("msg_id"));
        }
        return msgIds;
    }

    /**
     * query 气泡数据
     * @param rawPhoneNum 原始号码，带国家码的
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static JSONObject queryBubbleData(String msgId,String rawPhoneNum,String phoneNum, String smsContent,long time,Map<String, String> params) {
        //从接口分析获取气泡数据
        JSONObject  result = null;
        MethodCaller mc = ReflectionUtils.getMethodCaller("cn.com.xy.sms.util.ParseRichBubbleManager");
        try {
            result = (JSONObject) mc.invoke("queryBubbleDataFromApi", new Class[]{String.class, String.class, String.class, String.class, long.class, Map.class}, new Object[]{msgId,rawPhoneNum,phoneNum, smsContent, time, params});
        }catch(Exception e){
           //兼容参数类型为HashMap的接口
            try {
                // Reflection matches exact parameter types, so if the Map signature fails, the
                // call is retried with HashMap. If both fail, result stays null and nothing is
                // cached.
                result = (JSONObject) mc.invoke("queryBubbleDataFromApi", new Class[]{String.class, String.class, String.class, String.class, long.class, HashMap.class}, new Object[]{msgId,rawPhoneNum,phoneNum, smsContent, time, params});
            }catch (Exception err){
                LogManager.e("DataManagement","queryBubbleDataFromApi ---- exception: " + err);
            }
        }
        //保存数据到缓存
        saveBubbleDataToCache(msgId,rawPhoneNum,phoneNum, time, result,params);
        return result;
    }

    public static void enableDebugLogIfConfigured() {
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        File openLog = new File(sdcardPath + "/bizport/config/openlog");
        if (openLog.exists()) {
            // This only ever turns logging on. Without the file the current flag is left as it is.
            LogManager.debug = true;
        }
    }

    public static void deleteBubbleData(String messageId, String phoneNum, long saveTime) {
        //根据Id删除缓存
        MethodCaller mc = ReflectionUtils.getMethodCaller("cn.com.xy.sms.util.ParseRichBubbleManager");
        if(mc != null){
            mc.invokeSafely("deleteBubbleDataFromCache", new Class[]{String.class, String.class}, new Object[]{messageId, phoneNum});
        }
    }

    @SuppressWarnings("unchecked")
    private static void saveBubbleDataToCache(String msgId,String rawPhoneNum, String phoneNum, long time, JSONObject result,Map<String, String> params) {
        if(result == null) return;

        // session_reuslt stores the ad action picked with the same params. save_time is the
        // message time, while session_lasttime is when the row was cached.
        String sessionResultStr = getAdAction(result, params);
        long nowTime = System.currentTimeMillis();
        String msgNumMd5 = MatchCacheManager.getMD5(msgId,phoneNum);
        // Nothing is written when the MD5 key is empty.
        if(!StringUtils.isNull(msgNumMd5)) {
            ContentValues contentValues = BaseManager.getContentValues(null, new String[]{
                    "msg_num_md5",msgNumMd5,
                    "phonenum", StringUtils.getPhoneNumberNo86(rawPhoneNum),
                    "msg_id", msgId,
                    "session_reuslt", sessionResultStr == null ? "" : sessionResultStr,
                    "save_time", String.valueOf(time),
                    "session_lasttime", String.valueOf(nowTime)});
            MatchCacheManager.insertOrUpdate(contentValues,1);
        }
    }

    public static void clearParseCache() {
        MethodCaller methodCaller = ReflectionUtils.getMethodCaller("cn.com.xy.sms.sdk.dex.DexUtil");
        if(methodCaller != null) {
            // The cache is found as DexUtil's static field of type LruCache, not by name. evictAll
            // empties it, so the snapshot logged afterwards shows what is left.
            LruCache smsCache = methodCaller.getStaticFieldByType(LruCache.class);
            LogManager.d(SdkCompatUtils.class.getSimpleName(), "clearParseCache execute result: " + (smsCache != null));
            if(smsCache != null){
                smsCache.evictAll();
                LogManager.d(SdkCompatUtils.class.getSimpleName(), "clearParseCache after execute: " + smsCache.snapshot());
            }
        }
    }
}
