package cn.com.xy.sms.base.net;

import org.json.JSONObject;

/**
 * An HTTP status and the JSON body, null when the body did not parse.
 */
public class HttpResponse {
    private final int status;
    private JSONObject body;

    /**
     * Any body that is not a JSON object, null included, leaves body null instead of throwing.
     */
    public HttpResponse(int status, String body) {
        this.status = status;
        try {
            this.body = new JSONObject(body);
        } catch (Exception e) {
            this.body = null;
        }
    }

    /**
     * Success needs both status 200 and a body that parsed.
     */
    public boolean isSuccess() {
        return status == 200 && body != null;
    }

    public JSONObject getBody() {
        return body;
    }
}
