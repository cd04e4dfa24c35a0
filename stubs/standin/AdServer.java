/*
 * Stand-in for the ad server of the app's ad SDK (com.bellemex), which can't be had here. It
 * answers the SDK's ad request with the ad of the sid in stubs/data/ads.json (a fresh request id
 * each time) or noAd for other sids, serves the ads' media files and calendar file from
 * stubs/data/media, and keeps the media tracking calls and ad clicks it receives.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private final String root;
    private final long startMillis = System.currentTimeMillis();
    private final JsonObject ads;
    private final AtomicInteger requestIds = new AtomicInteger();

    /** Each ad request's sid, tracking call's query and click's query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> tracking = Collections.synchronizedList(new ArrayList<>());
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    AdServer(String root) {
        this.root = root;
        ads = JsonParser.parseReader(new InputStreamReader(
                AdServer.class.getResourceAsStream("/stubdata/ads.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The ad answered for a sid, or null for noAd; a test may change or remove it. */
    public JsonObject ad(String sid) {
        return ads.getAsJsonObject(sid);
    }

    public void setAd(String sid, JsonObject ad) {
        if (ad == null) {
            ads.remove(sid);
        } else {
            ads.add(sid, ad);
        }
    }

    boolean handle(HttpExchange x, String path, Map<String, String> query) throws IOException {
        if (path.equals("/map/engine/sdk")) {
            String sid = query.get("sid");
            requests.add(sid);
            JsonObject ad = ad(sid);
            String answer;
            if (ad == null) {
                answer = "{\"status\":\"noAd\"}";
            } else {
                JsonObject a = ad.deepCopy();
                a.addProperty("adId", "ad" + sid);
                a.addProperty("reqId", "req" + requestIds.incrementAndGet());
                answer = a.toString().replace("@ROOT@", root);
            }
            StandIns.send(x, 200, "application/json; charset=utf-8", answer);
        } else if (path.equals("/map/engine/adnotification")) {
            tracking.add(query);
            StandIns.send(x, 200, "text/plain", "ok");
        } else if (path.equals("/map/engine/click")) {
            clicks.add(query.get("id"));
            StandIns.send(x, 200, "text/plain", "ok");
        } else if (path.equals("/media/game.ics")) {
            StandIns.send(x, 200, "text/calendar; charset=utf-8", calendar());
        } else if (path.startsWith("/media/")) {
            InputStream media = AdServer.class.getResourceAsStream("/stubdata" + path);
            if (media == null) return false;
            StandIns.send(x, 200, path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg", StandIns.read(media));
        } else {
            return false;
        }
        return true;
    }

    /** The calendar file, its "@DAY+n@" dates laid out from the day the server started. */
    private String calendar() throws IOException {
        String ics = new String(StandIns.read(AdServer.class.getResourceAsStream("/stubdata/media/game.ics")), StandardCharsets.UTF_8);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher m = Pattern.compile("@DAY\\+(\\d+)@").matcher(ics);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, day.format(new Date(startMillis + Long.parseLong(m.group(1)) * 86400000L)));
        }
        m.appendTail(out);
        return out.toString().replace("\n", "\r\n");
    }
}
