package standin;

import cn.com.xy.sms.sdk.net.util.Signaturer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the public-information server, which can't be had here. It serves ServerAPI's POST
 * requests on 127.0.0.1 at a free port, answering from public_info_data.json beside it (number to
 * publicData, sceneIds, mark2) with the MD5 of the number's publicData text; an unknown number gets
 * 404.
 */
public class PublicInfoServer {
    private final HttpServer server;
    private final JSONObject data;

    public PublicInfoServer() throws Exception {
        try (InputStream in = PublicInfoServer.class.getResourceAsStream("public_info_data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into online config PUBLIC_INFO_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/publicinfo";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        byte[] body = new byte[0];
        try (InputStream in = exchange.getRequestBody()) {
            String number = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("phoneNum");
            JSONObject entry = data.optJSONObject(number);
            if ("POST".equals(exchange.getRequestMethod()) && entry != null) {
                JSONObject answer = new JSONObject(entry.toString());
                answer.put("md5", Signaturer.digest("MD5", entry.getJSONArray("publicData").toString()));
                status = 200;
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
