/*
 * Stand-in for the app's backend, which can't be had here. It answers each request of the app's
 * engine/network classes from the league in stubs/data/backend.json: dates are laid out relative
 * to the day the server starts ("*_day" offsets, "start_minutes"), and the game with
 * "live_clock_at_start" is under way, its events coming out as their game time passes. It keeps
 * users, predictions and view statistics in memory.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long GAME_SECONDS = 3600;
    private static final long LONG_POLL_MILLIS = 3000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final String root;
    private final String apiPath;
    private final String secret;
    private final String apiKey;
    private final long startMillis = System.currentTimeMillis();
    /** Seconds the live game's clock has been moved on beyond real time. */
    private volatile long advanced;
    private final JsonObject data;
    private final Map<Long, JsonObject> playersById = new HashMap<>();
    private final Map<Long, JsonObject> playerSeasonsByPlayer = new HashMap<>();

    /** The accounts, email → password; Facebook users also in facebookUsers. */
    public final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<>());
    public final List<String> facebookUsers = Collections.synchronizedList(new ArrayList<>());
    /** What the app sent: statistic batches, predictions by "uid-game", clicked own ads. */
    public final List<JsonArray> statistics = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> predictions = Collections.synchronizedMap(new HashMap<>());
    public final List<String> adClicks = Collections.synchronizedList(new ArrayList<>());

    public Backend(Properties config, String root) {
        this.root = root;
        this.apiPath = config.getProperty("hostpath");
        this.secret = config.getProperty("secret");
        this.apiKey = config.getProperty("apikey");
        this.data = JsonParser.parseReader(new InputStreamReader(
                Backend.class.getResourceAsStream("/stubdata/backend.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement p : data.getAsJsonArray("players")) {
            playersById.put(p.getAsJsonObject().get("id").getAsLong(), p.getAsJsonObject());
        }
        for (JsonElement p : data.getAsJsonArray("player_seasons")) {
            playerSeasonsByPlayer.put(p.getAsJsonObject().get("player_id").getAsLong(), p.getAsJsonObject());
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            passwords.put(u.getAsJsonObject().get("email").getAsString(), u.getAsJsonObject().get("password").getAsString());
        }
    }

    /** Moves the live game's clock on, as if the seconds had passed. */
    public void advance(long seconds) {
        // Tests use this to move the clock on. It changes only the "now" that game() uses to
        // release the live game's events and set its clock. startMillis stays the same, so the
        // dates and start times laid out from it do not shift.
        advanced += seconds;
    }

    /** The client settings answered for an API key; a test may change them. */
    public JsonObject client(String key) {
        return data.getAsJsonObject("clients").getAsJsonObject(key);
    }

    /** True when this backend answered the request. */
    boolean handle(HttpExchange x, String path, Map<String, String> query, String body) throws IOException {
        if (path.startsWith("/rss/") && path.endsWith(".xml")) {
            JsonArray items = data.getAsJsonObject("feeds").getAsJsonArray(path.substring(5, path.length() - 4));
            if (items == null) return false;
            StandIns.send(x, 200, "application/rss+xml; charset=utf-8", rss(items));
            return true;
        }
        if (path.equals("/terms.html") || path.startsWith("/news/") || path.startsWith("/ads/click/")) {
            if (path.startsWith("/ads/click/")) adClicks.add(path.substring(11));
            StandIns.send(x, 200, "text/html; charset=utf-8", "<html><body><h1>" + path + "</h1></body></html>");
            return true;
        }
        if (!path.startsWith(apiPath + "/")) {
            return false;
        }
        String api = path.substring(apiPath.length());
        String post = "POST".equals(x.getRequestMethod()) ? api : null;
        Matcher m;
        if (api.equals("/leagues.json")) {
            json(x, 200, rows("leagues", query, null));
        } else if (api.equals("/league_seasons.json")) {
            json(x, 200, rows("league_seasons", query, "league_id"));
        } else if (api.equals("/teams.json")) {
            json(x, 200, rows("teams", query, null));
        } else if (api.equals("/team_seasons.json")) {
            json(x, 200, rows("team_seasons", query, "league_season_id"));
        } else if (api.equals("/players.json")) {
            json(x, 200, rows("players", query, "team_id"));
        } else if (api.equals("/player_seasons.json")) {
            json(x, 200, rows("player_seasons", query, "team_season_id"));
        } else if (api.equals("/games.json")) {
            JsonArray games = new JsonArray();
            for (JsonElement g : data.getAsJsonArray("games")) {
                JsonObject game = game(g.getAsJsonObject(), false);
                if (matches(game, query, "league_season_id")) games.add(game);
            }
            json(x, 200, games);
        } else if ((m = Pattern.compile("/games/(\\d+)\\.json").matcher(api)).matches()) {
            JsonObject game = findGame(Long.parseLong(m.group(1)));
            if (game == null) return false;
            json(x, 200, game(game, true));
        } else if (api.equals("/poll")) {
            JsonObject game = findGame(Long.parseLong(query.get("game_id")));
            if (game == null || !apiKey.equals(query.get("api_key"))) return false;
            json(x, 200, poll(game, query.get("updated_at")));
        } else if (api.equals("/ads.json")) {
            json(x, 200, expand(data.getAsJsonArray("ads")));
        } else if ((m = Pattern.compile("/clients/(.+)\\.json").matcher(api)).matches()) {
            JsonObject client = client(m.group(1));
            if (client == null) return false;
            json(x, 200, client);
        } else if ("/users.json".equals(post)) {
            register(x, form(body));
        } else if ("/users/sign_in.json".equals(post)) {
            Map<String, String> f = form(body);
            String email = f.get("user_login[email]");
            String password = passwords.get(email);
            if (password != null && password.equals(f.get("user_login[password]"))) {
                json(x, 200, answer(true, token(email)));
            } else {
                JsonObject failed = answer(false, null);
                failed.addProperty("error", "Invalid email or password.");
                json(x, 401, failed);
            }
        } else if ("/users/reset.json".equals(post)) {
            boolean known = passwords.containsKey(form(body).get("user_login[email]"));
            json(x, known ? 200 : 422, answer(known, null));
        } else if ("/users/forecast".equals(post)) {
            JsonObject p = JsonParser.parseString(body).getAsJsonObject();
            if (!apiKey.equals(p.get("id").getAsString())) {
                json(x, 403, answer(false, null));
            } else {
                predictions.put(p.get("uid").getAsString() + "-" + p.get("ext_game_id").getAsLong(), p);
                json(x, 200, answer(true, null));
            }
        } else if ("/view_statistics.json".equals(post)) {
            int t = body.lastIndexOf("&timestamp="), h = body.lastIndexOf("&hash=");
            String stats = body.substring("json=".length(), t);
            String timestamp = body.substring(t + "&timestamp=".length(), h);
            if (!sha1(stats + timestamp + secret).equals(body.substring(h + "&hash=".length()))) {
                json(x, 403, answer(false, null));
            } else {
                statistics.add(JsonParser.parseString(stats).getAsJsonArray());
                json(x, 200, answer(true, null));
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- data ---------------------------------------------------------------------------------

    private JsonArray rows(String set, Map<String, String> query, String filter) {
        JsonArray out = new JsonArray();
        for (JsonElement row : data.getAsJsonArray(set)) {
            JsonObject r = expand(row).getAsJsonObject();
            if (matches(r, query, filter)) out.add(r);
        }
        return out;
    }

    /** Rows newer than updated_at, and equal in the filter column when it is asked for. */
    private static boolean matches(JsonObject row, Map<String, String> query, String filter) {
        if (filter != null && query.containsKey(filter) && !query.get(filter).equals(row.get(filter).getAsString())) {
            return false;
        }
        return !query.containsKey("updated_at") || row.get("updated_at").getAsLong() > Long.parseLong(query.get("updated_at"));
    }

    /**
     * A copy in which paths become URLs of this server and "x_day" offsets become "x_date" of the
     * day that many days from the start.
     */
    private JsonElement expand(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement i : e.getAsJsonArray()) a.add(expand(i));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (f.getKey().endsWith("_day")) {
                    o.addProperty(f.getKey().replaceAll("_day$", "_date"), day(startMillis + f.getValue().getAsLong() * DAY));
                } else {
                    o.add(f.getKey(), expand(f.getValue()));
                }
            }
            return o;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) {
            return new JsonPrimitive(root + e.getAsString());
        }
        return e;
    }

    private static long dayStart(long millis) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            return f.parse(f.format(new Date(millis))).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    private JsonObject findGame(long id) {
        for (JsonElement g : data.getAsJsonArray("games")) {
            if (g.getAsJsonObject().get("id").getAsLong() == id) return g.getAsJsonObject();
        }
        return null;
    }

    // ---- games --------------------------------------------------------------------------------

    /** The game as it stands now: released events, score, clock, state and last event text. */
    private JsonObject game(JsonObject source, boolean withLineups) {
        JsonObject g = expand(source).getAsJsonObject();
        long now = System.currentTimeMillis() + advanced * 1000;
        if (g.has("start_minutes")) {
            // Kept within the day the server started, so that today's games stay today.
            long start = startMillis + g.remove("start_minutes").getAsLong() * 60000;
            long midnight = dayStart(startMillis);
            start = Math.max(midnight, Math.min(midnight + DAY - 60000, start));
            g.addProperty("game_date", day(start));
            g.addProperty("game_start_time", new SimpleDateFormat("HH:mm").format(new Date(start)));
        }
        JsonElement live = g.remove("live_clock_at_start");
        long clock = live == null ? GAME_SECONDS : Math.min(GAME_SECONDS, live.getAsLong() + (now - startMillis) / 1000);
        long updatedAt = g.get("updated_at").getAsLong();
        JsonArray events = new JsonArray();
        JsonObject lastShown = null;
        long home = 0, away = 0;
        boolean ended = false;
        if (g.has("events")) {
            for (JsonElement e : g.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject();
                long t = ev.get("timestamp").getAsLong();
                if (t > clock) continue;
                int type = ev.get("type").getAsInt();
                if (live != null) {
                    updatedAt = Math.max(updatedAt, startMillis + Math.max(0, t - live.getAsLong()) * 1000);
                }
                ev.addProperty("updated_at", updatedAt);
                ev.addProperty("time", String.format("%02d:%02d", t / 60, t % 60));
                ev.addProperty("period", t <= 0 ? 1 : (t - 1) / 1200 + 1);
                if (type == 1) {
                    home = ev.get("scores_home").getAsLong();
                    away = ev.get("scores_away").getAsLong();
                }
                if (type == 1 || type == 2) lastShown = ev;
                if (type == 4) ended = true;
                events.add(ev);
            }
            g.add("events", events);
        }
        if (live != null) {
            g.addProperty("state", ended ? 2 : 1);
            g.addProperty("time_played", clock);
            g.addProperty("updated_at", updatedAt);
        } else if (g.get("state").getAsInt() != 0) {
            g.addProperty("time_played", GAME_SECONDS);
        }
        if (g.get("state").getAsInt() != 0) {
            g.addProperty("score", home + "-" + away);
        }
        if (lastShown != null) {
            g.addProperty("last_event", eventText(lastShown));
        }
        if (withLineups && g.get("state").getAsInt() != 0) {
            g.add("lineups", lineups(g));
        }
        return g;
    }

    private String eventText(JsonObject ev) {
        JsonObject player = ev.has("primary_player_id") ? playersById.get(ev.get("primary_player_id").getAsLong()) : null;
        String who = player == null ? "" : " " + player.get("name").getAsString();
        if (ev.get("type").getAsInt() == 1) {
            return ev.get("time").getAsString() + " Goal " + ev.get("scores_home").getAsLong() + "-" + ev.get("scores_away").getAsLong() + who;
        }
        return ev.get("time").getAsString() + " Penalty " + ev.get("minutes").getAsLong() + " min" + who;
    }

    /** Both teams' lines from their players' line and slot; the goalie stands in every line. */
    private JsonArray lineups(JsonObject game) {
        JsonArray out = new JsonArray();
        long[] teams = {game.get("home_team_id").getAsLong(), game.get("away_team_id").getAsLong()};
        for (int side = 0; side < 2; side++) {
            List<JsonObject> skaters = new ArrayList<>();
            JsonObject goalie = null;
            int lines = 0;
            for (JsonObject p : playersById.values()) {
                if (p.get("team_id").getAsLong() != teams[side]) continue;
                if (p.get("slot").getAsString().isEmpty()) goalie = p;
                else skaters.add(p);
                lines = Math.max(lines, p.get("line").getAsInt());
            }
            for (JsonObject p : skaters) out.add(lineup(p, p.get("line").getAsInt(), side, teams[side]));
            for (int line = 1; goalie != null && line <= lines; line++) out.add(lineup(goalie, line, side, teams[side]));
        }
        return out;
    }

    private JsonObject lineup(JsonObject player, int line, int side, long team) {
        JsonObject l = new JsonObject();
        long number = playerSeasonsByPlayer.get(player.get("id").getAsLong()).get("uniform_number").getAsLong();
        l.addProperty("team_id", team);
        l.addProperty("player_id", player.get("id").getAsLong());
        l.addProperty("number", number);
        l.addProperty("uniform", number);
        l.addProperty("line_up_type", line);
        l.addProperty("position", player.get("slot").getAsString());
        l.addProperty("name", player.get("name").getAsString());
        l.addProperty("team_type", side);
        return l;
    }

    /**
     * Waits until the game has an event after updated_at or changes state, or answers it as it is
     * after a while.
     */
    private JsonObject poll(JsonObject source, String updatedAt) {
        long since = updatedAt == null ? -1 : Long.parseLong(updatedAt);
        long until = System.currentTimeMillis() + LONG_POLL_MILLIS;
        JsonObject game = game(source, false);
        int state = game.get("state").getAsInt();
        while (since >= 0 && latestEvent(game) <= since && game.get("state").getAsInt() == state
                && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
            game = game(source, false);
        }
        return game;
    }

    private static long latestEvent(JsonObject game) {
        long latest = 0;
        if (game.has("events")) {
            for (JsonElement e : game.getAsJsonArray("events")) {
                latest = Math.max(latest, e.getAsJsonObject().get("timestamp").getAsLong());
            }
        }
        return latest;
    }

    // ---- users --------------------------------------------------------------------------------

    private void register(HttpExchange x, Map<String, String> f) throws IOException {
        String email = f.get("user[email]");
        String password = f.get("user[password]");
        boolean facebook = "true".equals(f.get("user[is_facebook_token]"));
        if (email == null || password == null || f.get("hash") == null
                || !sha1(email + password + f.get("timestamp") + secret).equals(f.get("hash"))) {
            json(x, 403, answer(false, null));
            return;
        }
        if (email.isEmpty()) {
            json(x, 422, error("email", "can't be blank"));
        } else if (password.isEmpty()) {
            json(x, 422, error("password", "can't be blank"));
        } else if (!EMAIL.matcher(email).matches() && !facebook) {
            json(x, 422, error("email", "is invalid"));
        } else if (passwords.containsKey(email) && !(facebook && facebookUsers.contains(email))) {
            json(x, 422, error("email", "has already been taken"));
        } else if (password.length() < 8) {
            json(x, 422, error("password", "is too short (minimum is 8 characters)"));
        } else {
            passwords.put(email, password);
            if (facebook) facebookUsers.add(email);
            json(x, 201, answer(true, token(email)));
        }
    }

    /**
     * The token is a name-based UUID of the email alone, so every sign-in and registration of the
     * same address gets the same token.
     */
    private static String token(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JsonObject answer(boolean success, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (token != null) o.addProperty("auth_token", token);
        return o;
    }

    private static JsonObject error(String field, String message) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(message);
        o.add(field, a);
        return o;
    }

    // ---- formats ------------------------------------------------------------------------------

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange x, int status, JsonElement body) throws IOException {
        StandIns.send(x, status, "application/json; charset=utf-8", new Gson().toJson(body));
    }

    private String rss(JsonArray items) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>");
        for (JsonElement e : items) {
            JsonObject i = expand(e).getAsJsonObject();
            s.append("<item><title>").append(xml(i.get("title").getAsString()))
                    .append("</title><link>").append(xml(i.get("link").getAsString()))
                    .append("</link><description>").append(xml(i.get("description").getAsString()))
                    .append("</description></item>");
        }
        return s.append("</channel></rss>").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
