/*
 * Records the results of SMS parsing and serves "public info" about a sender number.
 * afterParseMessage normalises its inputs, hashes the sign, saves a parse record and may start a
 * public-info lookup. queryPublicInfo looks first in a shared in-memory cache, then in the
 * database, and then starts an asynchronous network fetch whose result updatePublicInfo writes to
 * both stores. After starting that fetch it waits briefly for the cache to fill. The cache and the
 * set of in-flight request keys are static and shared by every caller; several rule-query methods
 * return fixed values.
 */
package cn.com.xy.sms.sdk.datamanagement;

import android.text.TextUtils;

import cn.com.xy.sms.base.net.HttpResponse;
import cn.com.xy.sms.base.net.ServerAPI;
import cn.com.xy.sms.base.util.Consumer;
import cn.com.xy.sms.sdk.datamanagement.event.SceneIdsEvent;
import cn.com.xy.sms.sdk.datamanagement.init.DataManagementInitializer;
import cn.com.xy.sms.sdk.datamanagement.record.ParseRecordManager;
import cn.com.xy.sms.sdk.db.entity.OnlineConfigManager;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.net.util.Signaturer;
import cn.com.xy.sms.sdk.publicservice.PublicInfoApi;
import cn.com.xy.sms.sdk.publicservice.manager.PublicServiceManager;
import cn.com.xy.sms.sdk.publicservice.receiver.PublicDataReceiver;
import cn.com.xy.sms.sdk.publicservice.receiver.SceneDataReceiver;
import cn.com.xy.sms.sdk.publicservice.scene.SceneBlacklist;
import cn.com.xy.sms.sdk.publicservice.scene.SceneConfigUpdater;
import cn.com.xy.sms.sdk.publicservice.scene.SceneJarUpdater;
import cn.com.xy.sms.sdk.util.StringUtils;

import com.xy.bizport.bus.EventBus;
import com.xy.bizport.db.dao.PublicInfoDataDao;
import com.xy.bizport.scheduler.SilenceRunnable;
import com.xy.bizport.util.CommonUtils;
import com.xy.bizport.util.PeriodMemoryCache;
import com.xy.bizport.util.SdkCompatUtils;
import com.xy.bizport.util.reflection.ReflectionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagement {
    public static String TAG = DataManagement.class.getSimpleName();

    /**
     * Online-config key for the longest time, in ms, a stored public-info row is used before a
     * network refresh; queryPublicInfo2 defaults it to one day.
     */
    private static final String CYCLE_PUBLIC_DATA_UPDATE = "CYCLE_PUBLIC_DATA_UPDATE";
    /**
     * Online-config key for how long queryPublicInfo2 polls the cache after starting a fetch; the
     * default is 200, and any value of 1000 or more falls back to 200.
     */
    private static final String PUBLIC_DATA_BLOCK_PERIOD = "PUBLIC_DATA_BLOCK_PERIOD";
    /**
     * Online-config key for a flag, true by default, that lets isUpdate mark a row from an earlier
     * calendar day as due for refresh.
     */
    private static final String CONFIG_DATA_UPDATE_PAST_DAY = "CONFIG_DATA_UPDATE_PAST_DAY";

    /**
     * supportQuery allows lookups after parsing only when this config value equals
     * QUERY_PUBLIC_DATA_SUPPORTED; when the value is missing it counts as unsupported.
     */
    private static final String QUERY_PUBLIC_DATA_SUPPORT = "QUERY_PUBLIC_DATA_SUPPORT";
    private static final long QUERY_PUBLIC_DATA_SUPPORTED = 1L;
    private static final long QUERY_PUBLIC_DATA_UN_SUPPORTED = 0L;

    /**
     * Formatted public data shared by queryPublicInfo2, which reads it and copies in database
     * rows, and updatePublicInfo, which writes network results.
     */
    private static PeriodMemoryCache<JSONObject> cache = new PeriodMemoryCache<>(-1, 1800000L);

    /**
     * Keys of network queries in flight, built as number+sign+areaCode; putIfAbsent lets only one
     * request per key run until its callback removes the key.
     */
    private static ConcurrentHashMap<String, Boolean> pubInfoQueryRecord = new ConcurrentHashMap<>();

    private static Runnable ruleUpdateListener = new SilenceRunnable() {
        @Override
        public void runSilently() {
            onRulesUpdated();
        }
    };

    static {
        // Runs once, when the class is first initialised, so calling any static method first sets
        // up the compat utilities, then the initialiser, updaters and receivers, in this order.
        SdkCompatUtils.init();
        new DataManagementInitializer();
        SceneJarUpdater.getInstance().registerPullProcessor();
        PublicServiceManager.getInstance();
        new PublicDataReceiver();
        SceneConfigUpdater.getInstance().register();
        new SceneDataReceiver();
    }


    /**
     * 在解析短信前调用
     */
    public static void beforeParseMessage(String smsId, String smsContent, Map<String, String> extend) {
    }

    /**
     * 在解析短信后调用,入库解析记录
     */
    public static void afterParseMessage(final String phoneNumber, final String sms, Map<String, Object> parsedData,
                                         Map<String, Object> matchData, Map<String, String> extend) {
        // Every Throwable is caught and logged here, so a failure in blacklist checks, hashing or
        // record saving never reaches the caller.
        try {
            if (CommonUtils.isValidNumber(phoneNumber)) {

                // Null maps are replaced with empty ones so the later get and put calls work; maps
                // passed in non-null are changed in place (in_blacklist, sign, msgKey).
                if (parsedData == null) {
                    parsedData = new HashMap<String, Object>();
                }
                if (matchData == null) {
                    matchData = new HashMap<String, Object>();
                }
                if (extend == null) {
                    extend = new HashMap<String, String>();
                }
                if (SceneBlacklist.getInstance().isInBlacklist(phoneNumber, (String) parsedData.get("title_num"))) {
                    parsedData.put("in_blacklist", true);
                }

                // The sign is replaced by its SHA-256 form before it is logged or saved, and
                // queryPublicInfo below receives this hashed value.
                String sign = extend.get("sign");
                if (!TextUtils.isEmpty(sign)) {
                    extend.put("sign", Signaturer.sha256Encode(sign));
                }

                LogManager.d("DataManagement", "afterParseMessage extend: " + extend);

                String areaCode = extend.get("areaCode");

                // msgKey is the number followed by the hash of the body; updateParseRecord builds
                // the same key, so it targets the record saved here.
                extend.put("msgKey", phoneNumber + Signaturer.sha256Encode(sms));

                ParseRecordManager.getInstance().saveParseRecord(phoneNumber, sms, parsedData, matchData, extend);

                // The lookup runs only when supportQuery allows it: the number must not pass
                // StringUtils.isPhoneNumber and the online switch must be on.
                if (supportQuery(phoneNumber)) {
                    PublicInfoApi.getInstance().queryPublicInfo(phoneNumber, extend.get("sign"), areaCode, extend);
                }
            }
        } catch (Throwable e) {
            LogManager.e("DataManagement", "afterParseMessage exception: " + e);
        }
    }

    /**
     * 获取当前规则更新状态
     */
    public static boolean isRuleDataReady() {
        return false;
    }

    /**
     * Logs each element on its own info line; a null list logs a single "null" line. toString is
     * called on every element.
     */
    private static void logList(String tag, String prefix, List<?> objs) {
        if (objs == null) {
            LogManager.i(tag, prefix + " null");
            return;
        }
        for (Object obj : objs) {
            LogManager.i(tag, prefix + " " + obj.toString());
        }
    }

    /**
     * Map form of logList, logging one "key:value" line per entry.
     */
    private static void logList(String tag, String prefix, Map<String, ?> objs) {
        if (objs == null) {
            LogManager.i(tag, prefix + " null");
            return;
        }
        for (Map.Entry<String, ?> entry : objs.entrySet()) {
            LogManager.i(tag, prefix + " " + entry.getKey().toString() + ":" + entry.getValue().toString());
        }
    }

    /**
     * Returns true only when the config flag is on and the stored time falls on a different
     * calendar day in the default time zone. For example, 23:50 stored and 00:10 now gives a
     * different DAY_OF_YEAR, so the result is true. Year is compared too, because the same
     * DAY_OF_YEAR recurs each year. Any exception gives false.
     */
    public static boolean isUpdate(long prePubInfoUpdateTime) {
        boolean returnIsUpdate = false;
        try {
            boolean isUpdate = OnlineConfigManager.getBoolean(CONFIG_DATA_UPDATE_PAST_DAY, true);
            Calendar lastCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            lastCalendar.setTimeInMillis(prePubInfoUpdateTime);
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            //判断是否是同一天
            boolean isSameDay = lastCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                    && lastCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR);
            //需要更新 并且已跨天
            returnIsUpdate = isUpdate && !isSameDay;
            LogManager.d("PublicService", "DataManagement queryPublicInfo isUpdate: " + returnIsUpdate);
        } catch (Throwable e) {
            LogManager.e("DataManagement", "isUpdate exception: " + e);
        }
        return returnIsUpdate;
    }

    /**
     * 将各个类型规则按类型分开（即{color:{},link:{},menu:{}...}）
     */
    private static Map<String, List<JSONObject>> mapRules(final List<JSONObject> rules) {
        Map<String, List<JSONObject>> mapRules = new HashMap<String, List<JSONObject>>();
        for (JSONObject json : rules) {

            String type = json.optString("rule_type");
            List<JSONObject> rulesByType = mapRules.get(type);
            if (rulesByType == null) {
                rulesByType = new ArrayList<JSONObject>();
                mapRules.put(type, rulesByType);
            }
            rulesByType.add(json);
        }
        return mapRules;
    }

    /**
     * Both targets are reached by class name through ReflectionUtils, so neither class is a
     * compile-time dependency of this one.
     */
    private static void onRulesUpdated() {
        // 通过反射通知可选组件规则已更新
        ReflectionUtils.invokeStatic("SeekPublish", "com.xy.seekpublish.SeekPublish", "notifyCallback", null, null);

        ReflectionUtils.invokeStatic("ParseSimpleBubbleUtil", "cn.com.xy.sms.sdk.Iservice.ParseSimpleBubbleUtil",
                "initActionService", null, null);
    }


    /**
     * 查询特定号码的公信信息，内部会重新包装输出格式
     */
    public static JSONObject queryPublicInfo(String phoneNumber, String sign, String areaCode) {
        // Only inputs that StringUtils.isPhoneNumber rejects are looked up; inputs it accepts, and
        // any Throwable, give null.
        try {
            if (!StringUtils.isPhoneNumber(phoneNumber)) {
                return queryPublicInfo2(phoneNumber, sign, areaCode);
            }
        } catch (Throwable throwable) {

        }
        return null;
    }

    /**
     * False until the first queryPublicInfo2 call sets it from hasMainVersion(), which returns
     * true. reMakePublicInfo strips sceneIds only while this flag is false.
     */
    private static boolean hasMainVersion = false;

    private static boolean hasMainVersion() {
        return true;
    }

    private static JSONObject queryPublicInfo2(String phoneNumber, String sign, String areaCode) {
        // Null number and sign become "" and an empty area code becomes "CN", so the cache key and
        // database arguments are never null.
        phoneNumber = phoneNumber == null ? "" : phoneNumber;
        sign = sign == null ? "" : sign;
        areaCode = TextUtils.isEmpty(areaCode) ? "CN" : areaCode;

        if (!CommonUtils.isValidNumber(phoneNumber)) {
            return null;
        }

        // The sign is hashed with encodeSha256SafeName before use in the cache key, the database
        // query and the network request; an empty sign stays "".
        if (!TextUtils.isEmpty(sign)) {
            sign = SdkCompatUtils.encodeSha256SafeName(sign);
        }
        String cacheKey = CommonUtils.buildCacheKey(phoneNumber, sign, areaCode);
        if (cacheKey.isEmpty()) {
            return null;
        }
        if (!hasMainVersion) {
            hasMainVersion = hasMainVersion();
        }

        // A cache hit returns at once without touching the database or the network.
        if (cache.contains(cacheKey)) {
            return reMakePublicInfo(cache.get(cacheKey));
        }

        //首先从DB查询
        JSONObject queryData = queryPublicInfoFromDB(phoneNumber, sign, areaCode);
        String pullDataMd5 = "";
        // If public_data does not parse, publicData stays null and pullDataMd5 stays "", so the
        // network request carries an empty md5.
        if (queryData != null) {
            JSONObject publicData = null;
            try {
                publicData = new JSONObject(queryData.optString("public_data"));
                pullDataMd5 = publicData.optString("md5");
            } catch (Exception e) {

            }
            cache.put(cacheKey, publicData);
        }
        LogManager.d("PublicService", "DataManagement queryPublicInfo from db cache: " + queryData);

        // A fetch is needed when there is no row, when isUpdate says a day has passed, or when the
        // row is older than the cycle. For example, a row updated 25 h ago gives 90,000,000 ms,
        // which is more than the default 86,400,000, so a fetch starts.
        long updateTimeLong = OnlineConfigManager.getLong(CYCLE_PUBLIC_DATA_UPDATE, 24 * 60 * 60 * 1000L);
        boolean isDoNetQuery =
                queryData == null || isUpdate(queryData.optLong("updated_at")) || System.currentTimeMillis() - queryData.optLong("updated_at") > updateTimeLong;
        if (isDoNetQuery) {
            queryPublicInfoFromNet(phoneNumber, sign, areaCode, pullDataMd5);

            // Each loop pass sleeps 10 ms, so the wait is about blockPeriod ms: 200 gives 20
            // passes. A value of 0 or less skips the wait. An interrupt is swallowed and counts as
            // a pass.
            long blockPeriod = OnlineConfigManager.getLong(PUBLIC_DATA_BLOCK_PERIOD, 200L);
            if (blockPeriod >= 1000) {
                blockPeriod = 200;
            }
            int start = 0;
            while (start * 10 < blockPeriod) {
                try {
                    if (cache.contains(cacheKey)) {
                        return reMakePublicInfo(cache.get(cacheKey));
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {}
                start++;
            }

            // After the wait runs out, this returns whatever the cache holds under cacheKey, which
            // may be the database copy or null.
            return reMakePublicInfo(cache.get(cacheKey));
        }
        return reMakePublicInfo(cache.get(cacheKey));
    }

    /**
     * An empty or null sign matches rows stored with sign '' literally, such as those
     * updatePublicInfo writes when mark2 is 1.
     */
    public static JSONObject queryPublicInfoFromDB(String num, String sign, String areaCode) {
        if (TextUtils.isEmpty(sign)) {
            return PublicInfoDataDao.getInstance().single("phone_num=? AND sign='' AND area_code=?",
                    new String[]{num, areaCode});
        }
        return PublicInfoDataDao.getInstance().single("phone_num=? AND sign=? AND area_code=?",
                new String[]{num, sign, areaCode});
    }

    public static void queryPublicInfoFromNet(final String num, final String sign, final String areaCode,
                                              final String pullDataMd5) {
        final String key = num + sign + areaCode;
        // Returns when a request for the same key is already running, so repeated lookups do not
        // start parallel requests.
        if (pubInfoQueryRecord.putIfAbsent(key, true) != null) {
            return;
        }

        ServerAPI.queryPubInfoData(num, sign, areaCode, pullDataMd5, new Consumer<HttpResponse>() {
            @Override
            public void accept(HttpResponse resp) {
                // Only a successful response is stored and can post the scene-id event; a failed
                // one just clears the key.
                if (resp.isSuccess()) {
                    JSONObject jsObj = resp.getBody();
                    updatePublicInfo(num, sign, areaCode, jsObj);

                    if (jsObj != null && jsObj.has("sceneIds")) {
                        EventBus.getInstance().post("ON_GET_SCENES", new SceneIdsEvent(jsObj.optString("sceneIds")));
                    }
                }
                // The key is cleared whether or not the request succeeded, so the next lookup may
                // try again.
                pubInfoQueryRecord.remove(key);
            }
        });
    }

    /**
     * Builds a row stamped with the current time and saves it to the database and the cache. A
     * null response stores an empty public_data object; its fresh updated_at then holds off
     * further fetches until the next day or the next cycle. mark2 defaults to 2.
     */
    public static void updatePublicInfo(String num, String sign, String areaCode, JSONObject serverResp) {
        try {
            JSONObject saveJs = new JSONObject();
            saveJs.put("phone_num", num);
            saveJs.put("sign", sign);
            saveJs.put("area_code", areaCode);
            saveJs.put("updated_at", System.currentTimeMillis());

            boolean isMainVersion = false;
            JSONObject reJsObj = new JSONObject();
            if (serverResp != null) {
                int mark = serverResp.optInt("mark2", 2);
                if (mark == 1) {
                    isMainVersion = true;
                    saveJs.put("sign", ""); //空表示不需要sign识别 只通过号码识别
                }

                JSONArray pubData = serverResp.optJSONArray("publicData");
                reJsObj.put("data", CommonUtils.formatPublicData(pubData));
                reJsObj.put("sceneIds", serverResp.optString("sceneIds"));
                reJsObj.put("md5", serverResp.optString("md5"));
            }
            saveJs.put("public_data", reJsObj.toString());
            // insertOrUpdate matches an existing row on number, sign and area code.
            PublicInfoDataDao.getInstance().insertOrUpdate(saveJs, "phone_num=? AND sign=? AND area_code=?");

            if (isMainVersion) {
                // When mark2 is 1 the entry is stored without the sign, both in the DB row (sign
                // "") and in the cache key, and also under the asked sign and key, so that a
                // lookup with that sign hits it too.
                cache.put(num + areaCode, reJsObj);
                if (!TextUtils.isEmpty(sign)) {
                    saveJs.put("sign", sign);
                    PublicInfoDataDao.getInstance().insertOrUpdate(saveJs, "phone_num=? AND sign=? AND area_code=?");
                }
            }
            // The entry is also cached under the key that was asked for; when sign is empty this
            // is the same key as the mark2 one.
            cache.put(num + sign + areaCode, reJsObj);
            LogManager.d("PublicService", "DataManagement updatePublicInfo for " + num + sign + areaCode +
                    " pubInfo: " + saveJs);
        } catch (Exception e) {

        }
    }

    /**
     * Strips sceneIds from a copy made by re-parsing the JSON text, so the cached object is left
     * unchanged. If the copy fails, the original is returned.
     */
    private static JSONObject reMakePublicInfo(JSONObject pubInfo) {

        if (pubInfo == null) {
            return null;
        }

        //是否使用主版本
        if (!hasMainVersion) {
            try {
                JSONObject simpleDataObj = new JSONObject(pubInfo.toString());
                simpleDataObj.remove("sceneIds");   // 只移除sceneIds

                return simpleDataObj;
            } catch (Exception e) {

            }
        }

        return pubInfo;
    }

    /**
     * Numbers accepted by StringUtils.isPhoneNumber are excluded; otherwise the online config
     * value must equal 1. Any Throwable gives false.
     */
    private static boolean supportQuery(String num) {
        try {
            if (StringUtils.isPhoneNumber(num)) {
                return false;
            }

            return OnlineConfigManager.getLong(QUERY_PUBLIC_DATA_SUPPORT, QUERY_PUBLIC_DATA_UN_SUPPORTED) ==
                    QUERY_PUBLIC_DATA_SUPPORTED;
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * 更新解析记录
     */
    public static void updateParseRecord(String phoneNumber, String sms, JSONObject extend) {

        // Adds to extend the same msgKey that afterParseMessage stored, then hands extend to the
        // record manager; empty number or body does nothing.
        if (CommonUtils.isValidNumber(phoneNumber)) {
            try {
                if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(sms)) {
                    extend.put("msgKey", phoneNumber + Signaturer.sha256Encode(sms));
                    ParseRecordManager.getInstance().updateParseRecord(extend);
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Returns null for every call.
     */
    public static Map<String, Integer> queryRuleSortMap() {
        return null;
    }

    /**
     * Returns null whatever types are given.
     */
    public static Map<String, List<JSONObject>> queryRulesByTypes(List<String> types) {
        return null;
    }

    /**
     * Returns null whatever rule ids are given.
     */
    public static Map<String, List<JSONObject>> queryRulesByIds(List<String> ruleIds) {
        return null;
    }
}
