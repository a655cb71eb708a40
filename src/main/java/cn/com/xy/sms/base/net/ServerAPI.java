/*
 * Sends a public-information query to the address in online config PUBLIC_INFO_URL as a JSON POST
 * and gives the result to a Consumer the caller supplies. queryPubInfoData builds the body from
 * number, sign, area code and md5, then runs post on a new thread named ServerAPI. The consumer
 * runs on that thread, not on the caller's thread.
 */
package cn.com.xy.sms.base.net;

import cn.com.xy.sms.base.util.Consumer;
import cn.com.xy.sms.sdk.db.entity.OnlineConfigManager;
import cn.com.xy.sms.sdk.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The client of the public-information server, whose address is online config PUBLIC_INFO_URL.
 */
public class ServerAPI {
    private static final String TAG = "ServerAPI";

    /**
     * Posts the query on a background thread and always hands a response to the consumer, a failed
     * one on any error.
     */
    public static void queryPubInfoData(final String num, final String sign, final String areaCode, final String md5,
                                        final Consumer<HttpResponse> consumer) {
        // Each call starts its own thread; there is no pool or queue.
        new Thread(() -> {
            // Starts as status 0 with a null body, so isSuccess is false if anything throws before
            // post returns.
            HttpResponse response = new HttpResponse(0, null);
            try {
                // JSONObject.put with a null value removes the key, so a null sign or area code is
                // left out of the body.
                JSONObject request = new JSONObject().put("phoneNum", num).put("sign", sign)
                        .put("areaCode", areaCode).put("md5", md5);
                // If PUBLIC_INFO_URL is unset, getString returns null, new URL(null) throws, and
                // the failed response is handed on.
                response = post(OnlineConfigManager.getString("PUBLIC_INFO_URL", null), request.toString());
            } catch (Throwable e) {
                LogManager.e(TAG, "queryPubInfoData exception: " + e);
            }
            // This call sits outside the try, so the consumer runs after both success and failure.
            consumer.accept(response);
        }, TAG).start();
    }

    private static HttpResponse post(String address, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // With a 5 s connect timeout and a 10 s read timeout, a dead server produces the
            // failed response after about 15 s at most.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // A non-200 status returns without reading the body, and the null body makes isSuccess
            // false.
            if (status != HttpURLConnection.HTTP_OK) {
                return new HttpResponse(status, null);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read into memory before it is parsed.
                in.transferTo(text);
            }
            return new HttpResponse(status, text.toString("UTF-8"));
        } finally {
            // Disconnects on the error paths as well as on success.
            conn.disconnect();
        }
    }
}
