/*
 * Stands in for HttpURLConnection and answers requests from memory instead of the network. open
 * picks a handler by URL path. Maintenance and start get fixed JSON, and the keyword list is read
 * from a bundled asset. A set of API paths gets a body produced by OfflineBackend.respond from the
 * bytes the caller wrote. Any other path goes to url.openConnection. Local responses always report
 * 200 OK with Content-Type application/json, and connect and disconnect do nothing. For backend
 * paths the caller must finish writing the request before calling getContentLength or
 * getInputStream, because the first of those calls fixes the response.
 */
package net.torbetec.toybox;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.talveren.gamelib.core.Core;

import org.cocos2dx.lib.Cocos2dxHelper;

public class OfflineConnection extends HttpURLConnection {
    /**
     * Holds either the preset response given to the constructor or null until ensureBody fills it
     * from the backend.
     */
    private byte[] body;
    /**
     * Collects whatever the caller writes through getOutputStream. It becomes the request passed
     * to the backend.
     */
    private ByteArrayOutputStream request;
    /**
     * A random id generated per connection object and passed to OfflineBackend.respond with the
     * request.
     */
    private String operationId;

    public OfflineConnection(URL url, byte[] body) {
        super(url);
        this.body = body;
        request = new ByteArrayOutputStream();
        operationId = UUID.randomUUID().toString();
    }

    /**
     * Reads the named asset in 8 KiB chunks until read returns -1, then returns all the bytes.
     */
    private static byte[] assetBody(String name) throws IOException {
        InputStream input = Cocos2dxHelper.getActivity().getAssets().open(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        input.close();
        return bytes.toByteArray();
    }

    // Builds the response lazily from the local backend once the request body is written.
    private void ensureBody() {
        // Only the first call builds the response. Bytes written to request after that are never
        // sent to the backend.
        if (body == null) {
            byte[] bytes = request.toByteArray();
            // Uses only the URL path as the backend method name, so the query string plays no
            // part.
            String method = getURL().getPath();
            body = OfflineBackend.respond(Cocos2dxHelper.getActivity(), method, bytes, operationId);
        }
    }

    private static byte[] keywordBody() throws IOException {
        InputStream input = Cocos2dxHelper.getActivity().getAssets().open("offline/kwlt");
        byte[] bytes = new byte[input.available()];
        DataInputStream data = new DataInputStream(input);
        data.readFully(bytes);
        data.close();
        // The first 8 bytes of the asset are a header and are skipped.
        String encoded = new String(bytes, 8, bytes.length - 8, "UTF-8");
        String decoded = Core.descramble(encoded);
        Log.i("SAOARS_LOCAL", "Serving recovered keyword list locally");
        return decoded.getBytes("UTF-8");
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public int getContentLength() {
        // Asking for the length triggers the backend call, the same as getInputStream does.
        ensureBody();
        return body.length;
    }

    @Override
    public InputStream getErrorStream() {
        return null;
    }

    @Override
    public String getHeaderField(int index) {
        // Index 0 is the status line, so getHeaderFieldKey returns null for it. Index 1 pairs with
        // the Content-Type key.
        if (index == 0) {
            return "HTTP/1.1 200 OK";
        }
        if (index == 1) {
            return "application/json";
        }
        return null;
    }

    @Override
    public String getHeaderField(String name) {
        if ("Content-Type".equalsIgnoreCase(name)) {
            return "application/json";
        }
        return null;
    }

    @Override
    public String getHeaderFieldKey(int index) {
        if (index == 1) {
            return "Content-Type";
        }
        return null;
    }

    @Override
    public Map getHeaderFields() {
        // Builds a new map on every call, so callers can change the result without affecting later
        // calls.
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return headers;
    }

    @Override
    public InputStream getInputStream() {
        ensureBody();
        // Gives a fresh stream over the same bytes each time, so the response can be read more
        // than once.
        return new ByteArrayInputStream(body);
    }

    @Override
    public OutputStream getOutputStream() {
        // The same buffer is returned on every call, so separate writes accumulate into one
        // request.
        return request;
    }

    @Override
    public int getResponseCode() {
        return HttpURLConnection.HTTP_OK;
    }

    @Override
    public String getResponseMessage() {
        return "OK";
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    // Serves known API paths locally and passes everything else to the real connection.
    public static URLConnection open(URL url) throws IOException {
        // getPath excludes the query string, so routing ignores query parameters.
        String method = url.getPath();
        Log.i("SAOARS_REQUEST", method);
        // Matched by suffix, so any path ending in maintenance.json is served locally. Every other
        // check below compares the whole path.
        if (method.endsWith("/maintenance.json")) {
            Log.i("SAOARS_LOCAL", "Serving maintenance.json locally");
            // The caller always receives valid set to false.
            return new OfflineConnection(url, "{\"valid\":false}".getBytes("UTF-8"));
        }
        if ("/v1.0/moderate/keywordlist".equals(url.getPath())) {
            return new OfflineConnection(url, keywordBody());
        }
        if ("/api/start".equals(url.getPath())) {
            return new OfflineConnection(url, "{\"code\":0}".getBytes("UTF-8"));
        }
        if ("/api/pvp/matching".equals(url.getPath())
                || "/api/pvp/start".equals(url.getPath())
                || "/api/pvp/clear".equals(url.getPath())
                || "/api/guild/info/update".equals(url.getPath())
                || "/api/guild/invite".equals(url.getPath())
                || "/api/guild/invite/cancel".equals(url.getPath())
                || "/api/guild/invite/member/list".equals(url.getPath())
                || "/api/guild/invite/recommend/list".equals(url.getPath())
                || "/api/guild/top".equals(url.getPath())
                || "/api/guild/invite/list".equals(url.getPath())
                || "/api/guild/form".equals(url.getPath())
                || "/api/guild/search/friend".equals(url.getPath())
                || "/api/friend/follow/request".equals(url.getPath())
                || "/api/friend/follow/remove".equals(url.getPath())
                || "/api/friend/follower/remove".equals(url.getPath())
                || "/api/guild/search/recommend".equals(url.getPath())
                || "/api/guild/search".equals(url.getPath())
                || "/api/login".equals(url.getPath())
                || "/api/quest/supporter".equals(url.getPath())) {
            // A null body sends these paths to OfflineBackend.respond the first time the response
            // is read.
            return new OfflineConnection(url, null);
        }
        if ("/api/item/custom/exchange".equals(url.getPath())
                || "/api/item/exchange".equals(url.getPath())
                || "/api/mission/receive".equals(url.getPath())
                || "/api/gift/receive".equals(url.getPath())
                || "/api/lottery/draw".equals(url.getPath())
                || "/api/lottery/point/exchange".equals(url.getPath())
                || "/api/user/pull".equals(url.getPath())
                || "/api/quest/start".equals(url.getPath())
                || "/api/user/push".equals(url.getPath())
                || "/api/event/ranking/list".equals(url.getPath())
                || "/api/event/ranking/detail".equals(url.getPath())
                || "/api/event/floor/ranking/detail".equals(url.getPath())
                || "/api/event/floor/info".equals(url.getPath())
                || "/api/guest".equals(url.getPath())
                || "/api/guest/search".equals(url.getPath())
                || "/api/guild/join/request".equals(url.getPath())
                || "/api/guild/leave".equals(url.getPath())
                || "/api/guild/timeline/receive".equals(url.getPath())
                || "/api/guild/chat/receive".equals(url.getPath())
                || "/api/guild/chat/refresh".equals(url.getPath())
                || "/api/guild/board/receive".equals(url.getPath())
                || "/api/guild/board/refresh".equals(url.getPath())
                || "/api/guild/agreement".equals(url.getPath())
                || "/api/quest/skip".equals(url.getPath())
                || "/api/guild/chat/send".equals(url.getPath())
                || "/api/guild/join/request/list".equals(url.getPath())
                || "/api/imagination/exchange".equals(url.getPath())
                || "/api/season-reward/receive".equals(url.getPath())
                || "/api/lottery/select".equals(url.getPath())
                || "/api/season-reward/unlock".equals(url.getPath())
                || "/api/guild/mission/refresh".equals(url.getPath())
                || "/api/raid/info".equals(url.getPath())
                || "/api/raid/boss/info".equals(url.getPath())
                || "/api/raid/boss/status/update".equals(url.getPath())
                || "/api/raid/rescue/save".equals(url.getPath())
                || "/api/raid/boss/withdraw".equals(url.getPath())
                || "/api/raid/mvp/elect".equals(url.getPath())
                || "/api/raid/wp/item/recover".equals(url.getPath())
                || "/api/raid/boss/rescue".equals(url.getPath())
                || "/api/raid/boss/start".equals(url.getPath())
                || "/api/raid/boss/end".equals(url.getPath())
                || "/api/raid/reward".equals(url.getPath())
                || "/api/raid/guild/ranking/member/list".equals(url.getPath())
                || "/api/raid/guild/ranking/list".equals(url.getPath())
                || "/api/event".equals(url.getPath())
                || "/api/quest/retire".equals(url.getPath())
                || "/api/quest/clear".equals(url.getPath())
                || "/api/quest/continue".equals(url.getPath())) {
            // Handled the same way as the group above, through the backend with a null initial
            // body.
            return new OfflineConnection(url, null);
        }
        // Any path not listed is opened as a real connection.
        return url.openConnection();
    }
}
