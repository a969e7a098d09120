/*
 * Part of the stand-in ad server for the tests and the example; it is not the real server. AdServer
 * hands it every request for api.dallero.example: the com.dallero.sdk endpoints under /v1/. It
 * answers from the "dallero" entry of stubs/ads.json and from the request (AdServer records every
 * request in AdServer.received):
 *   token         {"valid": true} for the data's token, else {"valid": false}
 *   ad            the ad unit's ad, its media as media/ addresses, and the unit's settings
 *   media/<file>  a media file the data names (stubs/<file>)
 *   event, close, video-report, error   {"ok": true} once the fields they need are there
 * Every endpoint but token, media and error wants the data's token, else {"error": "unknown token"}.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DalleroServer {
    /** The fields each report endpoint needs. */
    private static final Map<String, String[]> NEEDED = new HashMap<>();
    private static JSONObject data;

    static {
        NEEDED.put("event", new String[]{"event"});
        NEEDED.put("close", new String[]{"adUnitId"});
        NEEDED.put("video-report", new String[]{"adUnitId", "adId", "state", "code", "position"});
        NEEDED.put("error", new String[]{"error", "where"});
    }

    private DalleroServer() {
    }

    static synchronized byte[] answer(AdServer.Request request) throws Exception {
        if (data == null) {
            data = new JSONObject(new String(Files.readAllBytes(AdServer.STUBS.resolve("ads.json")), StandardCharsets.UTF_8)).getJSONObject("dallero");
        }
        String path = request.path.startsWith("/v1/") ? request.path.substring(4) : "";
        if (path.startsWith("media/")) {
            return media(path.substring(6));
        }
        if (!path.equals("token") && !path.equals("ad") && !NEEDED.containsKey(path)) {
            return null;
        }
        boolean known = data.getString("token").equals(request.fields.get("token"));
        if (path.equals("token")) {
            return AdServer.text(new JSONObject().put("valid", known).toString());
        }
        if (!known && !path.equals("error")) {
            return AdServer.text(new JSONObject().put("error", "unknown token").toString());
        }
        if (path.equals("ad")) {
            return AdServer.text(ad(request).toString());
        }
        JSONObject answer = new JSONObject();
        for (String field : NEEDED.get(path)) {
            if (!request.fields.containsKey(field)) {
                return AdServer.text(answer.put("error", "missing " + field).toString());
            }
        }
        return AdServer.text(answer.put("ok", true).toString());
    }

    /** {"unit": {exitDialog, closeEnable}, "ad": {adId, type, orientation, link, extras, video?, image}} */
    private static JSONObject ad(AdServer.Request request) throws Exception {
        JSONObject unit = data.getJSONObject("units").optJSONObject(String.valueOf(request.fields.get("adUnitId")));
        if (unit == null) {
            return new JSONObject().put("error", "no ad for ad unit " + request.fields.get("adUnitId"));
        }
        JSONObject ad = new JSONObject().put("adId", unit.getString("adId")).put("type", unit.getInt("type"))
                .put("orientation", unit.getInt("orientation")).put("link", unit.getString("link")).put("extras", unit.get("extras"));
        for (String media : new String[]{"video", "image"}) {
            if (unit.has(media)) {
                ad.put(media, "https://" + request.host + "/v1/media/" + unit.getString(media));
            }
        }
        JSONObject settings = new JSONObject().put("exitDialog", unit.getBoolean("exitDialog")).put("closeEnable", unit.getBoolean("closeEnable"));
        return new JSONObject().put("unit", settings).put("ad", ad);
    }

    /** A file that one of the data's units names as its video or image; null (404) for any other. */
    private static byte[] media(String name) throws Exception {
        JSONObject units = data.getJSONObject("units");
        for (Iterator<String> ids = units.keys(); ids.hasNext(); ) {
            JSONObject unit = units.getJSONObject(ids.next());
            if (name.equals(unit.optString("video")) || name.equals(unit.optString("image"))) {
                return AdServer.file(name);
            }
        }
        return null;
    }
}
