// Stand-in of the push library's server: devices, identities and messages by tag, on the stand-in HTTPS server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes under /push (belnovex.push.url points the library at this server's root), each a form POST
 * carrying appkey and secretkey, answering {"code", "msg", ...} with the code as HTTP status
 * (504 "already registered" goes out as 200):
 * device/register (token), device/token (idx, token), device/enable (token, enable Y/N),
 * identity/set (idx, identity), identity/remove (idx), message/content (msgtag, mode),
 * message/check (idx, msgtag, mode). A message's image is the server's /image/NAME.png.
 */
public class PushService {

    private static class Device {
        String token;
        boolean enabled = true;
        String identity;
    }

    private final JSONObject data;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /* message tag -> IDX of the devices that checked it */
    private final Map<String, Set<String>> checked = new HashMap<>();
    private final List<String> routes = new ArrayList<>();

    private PushService(JSONObject data) {
        this.data = data;
    }

    public static PushService register(HttpServer server, JSONObject data) {
        if (data == null) return null;
        PushService push = new PushService(data);
        server.createContext("/push/", push::handle);
        return push;
    }

    /** The routes served so far, in order. */
    public synchronized List<String> routes() {
        return new ArrayList<>(routes);
    }

    /** A device's state ({token, enabled, identity}), or null when no such IDX is registered. */
    public synchronized JSONObject device(String idx) throws JSONException {
        Device device = devices.get(idx);
        return device == null ? null : new JSONObject().put("token", device.token).put("enabled", device.enabled).putOpt("identity", device.identity);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        routes.add(exchange.getRequestURI().getPath().substring("/push/".length()));
        try {
            reply = answer(exchange.getRequestURI().getPath().substring("/push/".length()), params(exchange),
                    "https://" + exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new JSONObject();
            try {
                reply.put("code", "500").put("msg", e.toString());
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        int status = Integer.parseInt(reply.optString("code"));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status == 504 ? 200 : status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String route, Map<String, String> params, String host) throws JSONException {
        // Both keys are compared as plain strings with app_key and secret_key from the data,
        // before the route is looked at. A request with wrong keys therefore gets 401 even on an
        // unknown route.
        if (!data.getString("app_key").equals(params.get("appkey"))) return reply(401, "AppKey 정보가 잘못되었습니다.");
        if (!data.getString("secret_key").equals(params.get("secretkey"))) return reply(401, "AppSecretKey 정보가 잘못되었습니다.");

        String token = params.getOrDefault("token", "");
        String idx = params.getOrDefault("idx", "");
        Device device = devices.get(idx);
        switch (route) {
            case "device/register":
                if (token.isEmpty()) return reply(400, "토큰이 없습니다.");
                for (Map.Entry<String, Device> entry : devices.entrySet()) {
                    if (entry.getValue().token.equals(token)) return reply(504, "이미 등록된 토큰입니다.").put("idx", entry.getKey());
                }
                // An IDX is the registry size plus one as text, so the first device gets "1". No
                // route removes a device, so the numbers never repeat.
                String newIdx = String.valueOf(devices.size() + 1);
                device = new Device();
                device.token = token;
                devices.put(newIdx, device);
                return reply(200, "등록되었습니다.").put("idx", newIdx);
            case "device/token":
                if (device == null) return reply(404, "등록되지 않은 단말입니다.");
                if (token.isEmpty()) return reply(400, "토큰이 없습니다.");
                device.token = token;
                return reply(200, "토큰이 변경되었습니다.").put("idx", idx);
            case "device/enable":
                // This route finds the device by its token, not by its IDX. Only the first device
                // holding that token is switched.
                for (Device each : devices.values()) {
                    if (each.token.equals(token)) {
                        each.enabled = "Y".equals(params.get("enable"));
                        return reply(200, each.enabled ? "푸시를 받습니다." : "푸시를 받지 않습니다.");
                    }
                }
                return reply(404, "등록되지 않은 단말입니다.");
            case "identity/set":
                if (device == null) return reply(404, "등록되지 않은 단말입니다.");
                if (params.getOrDefault("identity", "").isEmpty()) return reply(400, "아이디가 없습니다.");
                device.identity = params.get("identity");
                return reply(200, "아이디가 등록되었습니다.").put("data", new JSONObject().put("idx", idx).put("identity", device.identity));
            case "identity/remove":
                if (device == null) return reply(404, "등록되지 않은 단말입니다.");
                device.identity = null;
                return reply(200, "아이디가 삭제되었습니다.").put("data", new JSONObject().put("idx", idx));
            case "message/content": {
                JSONObject message = data.getJSONObject("messages").optJSONObject(params.getOrDefault("msgtag", ""));
                if (message == null) return reply(404, "메시지가 없습니다.");
                String image = message.optString("image");
                return reply(200, "OK").put("data", new JSONObject()
                        .put("msgtag", params.get("msgtag")).put("mode", params.getOrDefault("mode", ""))
                        .put("text", message.getString("text")).put("link", message.optString("link"))
                        .put("img", image.isEmpty() ? "" : host + "/image/" + image + ".png"));
            }
            case "message/check": {
                String tag = params.getOrDefault("msgtag", "");
                if (!data.getJSONObject("messages").has(tag)) return reply(404, "메시지가 없습니다.");
                if (device == null) return reply(404, "등록되지 않은 단말입니다.");
                if (!device.enabled) return reply(403, "푸시를 받지 않는 단말입니다.");
                checked.computeIfAbsent(tag, key -> new HashSet<>()).add(idx);
                return reply(200, "확인되었습니다.").put("count", checked.get(tag).size());
            }
            default:
                return reply(404, "없는 경로입니다.");
        }
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("code", String.valueOf(code)).put("msg", message);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
