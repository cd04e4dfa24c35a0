/*
 * Stand-in for Twitter's REST API, an outside server that can't be had here: it answers
 * twitter4j's tweet search (search/tweets.json) from the tweets in stubs/data/tweets.json that
 * hold any of the query's " OR " terms, newest first, their times laid out from the server's
 * start. Requests must carry the app's OAuth consumer key.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Tweets load once at construction; each search filters them by case-insensitive substring and
 * dates them back from server start by minutes_ago.
 */
public class TwitterApi {
    private final String root;
    private final String consumerKey;
    private final long startMillis = System.currentTimeMillis();
    private final JsonArray tweets;

    TwitterApi(String root, Properties twitter4j) {
        this.root = root;
        this.consumerKey = twitter4j.getProperty("oauth.consumerKey");
        tweets = JsonParser.parseReader(new InputStreamReader(
                TwitterApi.class.getResourceAsStream("/stubdata/tweets.json"), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    boolean handle(HttpExchange x, String path, Map<String, String> query) throws IOException {
        if (!path.equals("/twitter/1.1/search/tweets.json")) {
            return false;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Only the consumer key is checked here, unlike Twitter, which also verifies the OAuth
        // signature and token.
        if (auth == null || !auth.contains("oauth_consumer_key=\"" + consumerKey + "\"")) {
            StandIns.send(x, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return true;
        }
        String q = query.get("q");
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray statuses = new JsonArray();
        for (JsonElement e : tweets) {
            JsonObject t = e.getAsJsonObject();
            String text = t.get("text").getAsString().toLowerCase(Locale.ENGLISH);
            boolean match = false;
            // All matches return at once, ignoring count, since_id and max_id, unlike Twitter's
            // search, which pages results by those parameters.
            for (String term : q.split(" OR ")) {
                match |= !term.trim().isEmpty() && text.contains(term.trim().toLowerCase(Locale.ENGLISH));
            }
            if (!match) continue;
            JsonObject status = new JsonObject();
            status.addProperty("id", t.get("id").getAsLong());
            status.addProperty("id_str", t.get("id").getAsString());
            status.addProperty("text", t.get("text").getAsString());
            status.addProperty("created_at", twitterDate.format(new Date(startMillis - t.get("minutes_ago").getAsLong() * 60000)));
            JsonObject user = t.getAsJsonObject("user").deepCopy();
            user.addProperty("profile_image_url", root + "/images/player.png");
            status.add("user", user);
            statuses.add(status);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("query", q);
        meta.addProperty("count", statuses.size());
        meta.addProperty("completed_in", 0.01);
        meta.addProperty("max_id", statuses.size() > 0 ? statuses.get(0).getAsJsonObject().get("id").getAsLong() : 0);
        meta.addProperty("since_id", 0);
        meta.addProperty("refresh_url", "?since_id=0&q=" + q);
        JsonObject answer = new JsonObject();
        answer.add("statuses", statuses);
        answer.add("search_metadata", meta);
        StandIns.send(x, 200, "application/json; charset=utf-8", answer.toString());
        return true;
    }
}
