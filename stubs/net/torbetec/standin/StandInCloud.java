// Stand-in for the game's cloud save service and its login page (sync.example, cloud.example).
package net.torbetec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud-save service: its login page (sync.example: /login signs the visitor in
 * and returns to {@code saoubforge://auth?code&state}) and its API (cloud.example: token exchange
 * with the S256 challenge, logout, account deletion, save head/history/get/put with revisions
 * and If-Match-Revision conflicts, social profiles, friends, the public directory, ranking
 * uploads and the public ranking boards built from them).
 *
 * <p>It keeps accounts in memory. Every /v1 route but /v1/token needs a live bearer token (401
 * otherwise); a PUT against a revision that is no longer the head is refused with 409; more than
 * {@link #uploadLimit} uploads an hour per account get 429 with Retry-After; a save over 10 MiB
 * gets 413.
 */
public final class StandInCloud implements HttpHandler {
    public static final String API = "cloud.example", LOGIN = "sync.example";
    private static final long LIMIT = 10 * 1024 * 1024;

    /** Uploads an account may make per hour. */
    public volatile int uploadLimit = 30;
    /** Uploads refused so far because their base revision was no longer the head (409). */
    public volatile int conflicts;

    private static final class Save {
        long revision; String sha256; byte[] bytes; String savedAt, device, appVersion, platform;
        JSONObject summary;
    }

    private static final class Account {
        final String name; final long userId;
        final List<Save> saves = new ArrayList<>();
        final List<Long> uploads = new ArrayList<>();
        final List<JSONObject> scores = new ArrayList<>();
        Account(String name, long userId) { this.name = name; this.userId = userId; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();      // code -> {challenge, account}
    private final Map<String, String> tokens = new HashMap<>();       // token -> account
    private final Map<String, String> owners = new HashMap<>();       // friend code -> account
    private final Map<String, JSONObject> profiles = new TreeMap<>(); // friend code -> public profile
    private final Map<String, TreeSet<String>> friends = new HashMap<>();

    /** The latest revision of an account's saves, 0 when it has none. */
    public synchronized long revision(String account) {
        Account value = accounts.get(account);
        return value == null || value.saves.isEmpty() ? 0 : value.saves.get(value.saves.size() - 1).revision;
    }

    /** The public profiles the directory lists. */
    public synchronized JSONArray profiles() { return new JSONArray(profiles.values()); }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        try {
            if (host.equals(LOGIN)) {
                if (method.equals("GET") && path.equals("/login")) login(exchange, query);
                else json(exchange, 404, new JSONObject().put("error", "not_found"));
                return;
            }
            if (method.equals("POST") && path.equals("/v1/token")) { token(exchange); return; }
            if (method.equals("GET") && path.equals("/public/directory")) { directory(exchange, query); return; }
            if (method.equals("GET") && path.equals("/public/rankings")) { board(exchange, query); return; }
            String account = account(exchange);
            if (account == null) { json(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
            if (method.equals("POST") && path.equals("/v1/logout")) {
                synchronized (this) { tokens.remove(bearer(exchange)); }
                json(exchange, 200, new JSONObject());
            } else if (method.equals("DELETE") && path.equals("/v1/account")) {
                synchronized (this) {
                    accounts.remove(account);
                    tokens.values().removeIf(account::equals);
                    for (Iterator<Map.Entry<String, String>> i = owners.entrySet().iterator(); i.hasNext(); ) {
                        Map.Entry<String, String> owned = i.next();
                        if (owned.getValue().equals(account)) { profiles.remove(owned.getKey()); friends.remove(owned.getKey()); i.remove(); }
                    }
                }
                json(exchange, 200, new JSONObject());
            } else if (method.equals("GET") && path.equals("/v1/save/head")) {
                synchronized (this) { json(exchange, 200, head(accounts.get(account), null)); }
            } else if (method.equals("GET") && path.equals("/v1/save/history")) {
                JSONArray revisions = new JSONArray();
                synchronized (this) {
                    Account value = accounts.get(account);
                    for (int i = value.saves.size() - 1; i >= 0; i--) revisions.put(head(value, value.saves.get(i)));
                }
                json(exchange, 200, new JSONObject().put("revisions", revisions));
            } else if (method.equals("GET") && path.equals("/v1/save")) {
                download(exchange, account, query.get("revision"));
            } else if (method.equals("PUT") && path.equals("/v1/save")) {
                upload(exchange, account);
            } else if (method.equals("POST") && path.equals("/v1/social/profiles")) {
                profiles(exchange, account);
            } else if (method.equals("POST") && path.equals("/v1/friends")) {
                friends(exchange, account);
            } else if (method.equals("POST") && path.equals("/v1/rankings")) {
                rankings(exchange, account);
            } else {
                json(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception invalid) {
            StandInServers.send(exchange, 400, "application/json", "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The login page signs in as ?user= (default "player") and returns to the app at once. */
    private void login(HttpExchange exchange, Map<String, String> query) throws Exception {
        String challenge = query.get("challenge"), state = query.get("state");
        if (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}") || state == null || state.isEmpty()) {
            StandInServers.send(exchange, 400, "text/html", "<p>Invalid login request</p>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = query.containsKey("user") ? query.get("user") : "player", code = random(24);
        synchronized (this) { codes.put(code, new String[] { challenge, user }); }
        exchange.getResponseHeaders().set("Location", "saoubforge://auth?code=" + code + "&state="
                + java.net.URLEncoder.encode(state, "UTF-8"));
        StandInServers.send(exchange, 302, "text/html", "<p>Signed in. Returning to the game.</p>".getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(StandInServers.body(exchange, 4096), StandardCharsets.UTF_8));
        String[] pending;
        synchronized (this) { pending = codes.remove(request.getString("code")); }
        String verifier = request.getString("verifier");
        if (pending == null || !b64(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII))).equals(pending[0])) {
            json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String token = random(32);
        synchronized (this) {
            if (!accounts.containsKey(pending[1])) accounts.put(pending[1], new Account(pending[1], 1000 + accounts.size()));
            tokens.put(token, pending[1]);
        }
        json(exchange, 200, new JSONObject().put("token", token).put("name", pending[1]));
    }

    private void download(HttpExchange exchange, String account, String revision) throws Exception {
        Save found = null;
        synchronized (this) {
            for (Save save : accounts.get(account).saves) if (Long.toString(save.revision).equals(revision)) found = save;
        }
        if (found == null) { json(exchange, 404, new JSONObject().put("error", "no_such_revision")); return; }
        exchange.getResponseHeaders().set("X-Forge-Revision", Long.toString(found.revision));
        exchange.getResponseHeaders().set("X-Forge-Sha256", found.sha256);
        StandInServers.send(exchange, 200, "application/zip", found.bytes);
    }

    private void upload(HttpExchange exchange, String account) throws Exception {
        byte[] bytes = StandInServers.body(exchange, LIMIT);
        if (bytes == null) { json(exchange, 413, new JSONObject().put("error", "too_large")); return; }
        String sha = StandInFiles.sha256(bytes);
        long expected = Long.parseLong(exchange.getRequestHeaders().getFirst("If-Match-Revision"));
        if (!sha.equals(exchange.getRequestHeaders().getFirst("X-Forge-Sha256")) || bytes.length == 0) {
            json(exchange, 400, new JSONObject().put("error", "hash_mismatch"));
            return;
        }
        String summary = exchange.getRequestHeaders().getFirst("X-Forge-Summary");
        synchronized (this) {
            Account value = accounts.get(account);
            long now = System.currentTimeMillis();
            value.uploads.removeIf(at -> at < now - 3_600_000L);
            if (value.uploads.size() >= uploadLimit) {
                long wait = (value.uploads.get(0) + 3_600_000L - now + 999) / 1000;
                exchange.getResponseHeaders().set("Retry-After", Long.toString(wait));
                json(exchange, 429, new JSONObject().put("error", "rate_limited").put("retryAfter", wait));
                return;
            }
            long head = revision(account);
            if (expected != head) {
                conflicts++;
                json(exchange, 409, new JSONObject().put("error", "conflict").put("revision", head));
                return;
            }
            Save save = new Save();
            save.revision = head + 1; save.sha256 = sha; save.bytes = bytes;
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            save.savedAt = iso.format(new Date(now));
            save.device = exchange.getRequestHeaders().getFirst("X-Forge-Device");
            save.appVersion = exchange.getRequestHeaders().getFirst("X-Forge-App-Version");
            save.platform = exchange.getRequestHeaders().getFirst("X-Forge-Platform");
            save.summary = summary == null ? null
                    : new JSONObject(new String(Base64.getUrlDecoder().decode(summary), StandardCharsets.UTF_8));
            value.saves.add(save);
            value.uploads.add(now);
            json(exchange, 200, new JSONObject().put("revision", save.revision));
        }
    }

    private void profiles(HttpExchange exchange, String account) throws Exception {
        JSONObject request = new JSONObject(new String(StandInServers.body(exchange, 1024 * 1024), StandardCharsets.UTF_8));
        synchronized (this) {
            Account value = accounts.get(account);
            // Profiles are taken only for the save the cloud holds now.
            if (value.saves.isEmpty() || request.getLong("cloudRevision") != revision(account)
                    || !request.getString("sha256").equals(value.saves.get(value.saves.size() - 1).sha256)) {
                json(exchange, 409, new JSONObject().put("error", "stale_save"));
                return;
            }
            JSONArray list = request.getJSONArray("profiles");
            for (int i = 0; i < list.length(); i++) {
                JSONObject profile = list.getJSONObject(i);
                String code = profile.getString("code");
                if (owners.containsKey(code) && !owners.get(code).equals(account)) continue;
                owners.put(code, account);
                profiles.put(code, profile);
            }
        }
        json(exchange, 200, new JSONObject());
    }

    private void friends(HttpExchange exchange, String account) throws Exception {
        JSONObject request = new JSONObject(new String(StandInServers.body(exchange, 4096), StandardCharsets.UTF_8));
        String code = request.getString("code"), op = request.getString("op");
        synchronized (this) {
            String owner = owners.get(code);
            // A friend code belongs to the account that first used it.
            if (owner != null && !owner.equals(account)) {
                json(exchange, 409, new JSONObject().put("error", "identity_required"));
                return;
            }
            owners.put(code, account);
            TreeSet<String> list = friends.computeIfAbsent(code, k -> new TreeSet<>());
            if (op.equals("add")) list.add(request.getString("target"));
            else if (op.equals("remove")) list.remove(request.getString("target"));
            else if (!op.equals("list")) throw new IllegalArgumentException(op);
            JSONArray own = new JSONArray();
            for (Map.Entry<String, String> entry : owners.entrySet()) if (entry.getValue().equals(account)) own.put(entry.getKey());
            json(exchange, 200, new JSONObject().put("friends", new JSONArray(list)).put("ownCodes", own)
                    .put("userId", accounts.get(account).userId));
        }
    }

    private void rankings(HttpExchange exchange, String account) throws Exception {
        JSONObject request = new JSONObject(new String(StandInServers.body(exchange, 4 * 1024 * 1024), StandardCharsets.UTF_8));
        JSONArray scores = request.getJSONArray("scores"), accepted = new JSONArray();
        synchronized (this) {
            for (int i = 0; i < scores.length(); i++) {
                JSONObject score = scores.getJSONObject(i);
                accounts.get(account).scores.add(score);
                int slot = score.getInt("slot");
                accepted.put(new JSONObject().put("eventId", score.getLong("eventId")).put("score", score.getLong("score"))
                        .put("mode", score.getString("mode")).put("run", score.getString("run"))
                        .put("slotGroup", slot <= 2 ? "1-2" : Integer.toString(slot)));
            }
        }
        json(exchange, 200, new JSONObject().put("ok", true).put("accepted", accepted));
    }

    /**
     * A board: each account's best uploaded score for the key (event, slot group, mode, hash of the
     * run), highest first, at most 300 rows; 404 while nobody has one. The first viewer id on the
     * board is its self row.
     */
    private void board(HttpExchange exchange, Map<String, String> query) throws Exception {
        String key = query.get("board");
        List<JSONObject> rows = new ArrayList<>();
        JSONObject any = null;
        synchronized (this) {
            for (Account value : accounts.values()) {
                JSONObject top = null;
                for (JSONObject score : value.scores) {
                    if (key.equals(key(score)) && (top == null || score.getLong("score") > top.getLong("score"))) top = score;
                }
                if (top == null) continue;
                String name = value.name;
                for (Map.Entry<String, String> owned : owners.entrySet()) {
                    if (owned.getValue().equals(value.name) && profiles.containsKey(owned.getKey()))
                        name = profiles.get(owned.getKey()).getJSONObject("profile").optString("displayName", name);
                }
                rows.add(new JSONObject().put("userId", value.userId).put("displayName", name).put("score", top.getLong("score"))
                        .put("team", top.optJSONArray("team") == null ? new JSONArray() : top.getJSONArray("team"))
                        .put("leaderUnitId", top.optLong("leaderUnitId")).put("titleId", top.optLong("titleId")));
                any = top;
            }
        }
        if (any == null) { json(exchange, 404, new JSONObject().put("error", "no_such_board")); return; }
        rows.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        List<String> viewers = java.util.Arrays.asList(query.getOrDefault("viewer", "").split(","));
        long self = Long.parseLong(viewers.get(0));
        Object selfRank = JSONObject.NULL;
        JSONArray scores = new JSONArray();
        for (int i = 0; i < Math.min(300, rows.size()); i++) {
            JSONObject row = rows.get(i).put("rank", i + 1);
            scores.put(row);
            if (selfRank == JSONObject.NULL && viewers.contains(Long.toString(row.getLong("userId")))) {
                self = row.getLong("userId");
                selfRank = i + 1;
            }
        }
        int slot = any.getInt("slot");
        json(exchange, 200, new JSONObject().put("key", key).put("eventId", any.getLong("eventId"))
                .put("slotGroup", slot <= 2 ? "1-2" : Integer.toString(slot)).put("mode", any.getString("mode"))
                .put("run", any.getString("run")).put("scores", scores).put("selfUserId", self).put("selfRank", selfRank));
    }

    /** The board key of an uploaded score: event_slotGroup_mode_ and 8 bytes of SHA-256 of the run. */
    private static String key(JSONObject score) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((score.getString("run").isEmpty() ? "all-time"
                : score.getString("run")).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i] & 255));
        int slot = score.getInt("slot");
        return score.getLong("eventId") + "_" + (slot <= 2 ? "1-2" : Integer.toString(slot)) + "_" + score.getString("mode") + "_" + hex;
    }

    private void directory(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONArray page = new JSONArray();
        JSONObject reply = new JSONObject();
        synchronized (this) {
            if (query.containsKey("codes")) {
                for (String code : query.get("codes").split(",")) if (profiles.containsKey(code)) page.put(profiles.get(code));
            } else {
                int offset = Integer.parseInt(query.getOrDefault("offset", "0")), index = 0;
                for (JSONObject profile : profiles.values()) {
                    if (index >= offset && page.length() < 25) page.put(profile);
                    index++;
                }
                if (offset + 25 < profiles.size()) reply.put("next", offset + 25);
            }
        }
        json(exchange, 200, reply.put("profiles", page));
    }

    private JSONObject head(Account account, Save save) throws Exception {
        if (save == null && (account == null || account.saves.isEmpty())) return new JSONObject().put("revision", 0);
        if (save == null) save = account.saves.get(account.saves.size() - 1);
        JSONObject head = new JSONObject().put("revision", save.revision).put("sha256", save.sha256)
                .put("size", save.bytes.length).put("savedAt", save.savedAt);
        if (save.device != null) head.put("device", save.device);
        if (save.appVersion != null) head.put("appVersion", save.appVersion);
        if (save.platform != null) head.put("platform", save.platform);
        if (save.summary != null) head.put("summary", save.summary);
        return head;
    }

    private synchronized String account(HttpExchange exchange) {
        String token = bearer(exchange);
        String account = token == null ? null : tokens.get(token);
        return account != null && accounts.containsKey(account) ? account : null;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StandInServers.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] item = part.split("=", 2);
            fields.put(URLDecoder.decode(item[0], "UTF-8"), item.length == 2 ? URLDecoder.decode(item[1], "UTF-8") : "");
        }
        return fields;
    }

    private String random(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return b64(value);
    }

    private static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
}
