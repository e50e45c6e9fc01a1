package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Official content with no pack, and pack validation and planning in the Rhino sandbox. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCreatorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A proxy on 127.0.0.1 that refuses every tunnel, so the creator hosts are unreachable. */
    private static void refuse(final ServerSocket proxy) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!proxy.isClosed()) {
                    try (Socket client = proxy.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                        for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) { }
                        OutputStream out = client.getOutputStream();
                        out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                        out.flush();
                    } catch (IOException closed) {
                        // The test is over.
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void startsOriginalContentWithNoPackButHoldsBackASaveThatNeedsOne() throws Exception {
        ProxySelector previous = ProxySelector.getDefault();
        try (final ServerSocket proxy = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
            refuse(proxy);
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                }
                public void connectFailed(URI uri, SocketAddress address, IOException error) {
                }
            });
            OfflineCreatorAndroid.runtime = null;
            OfflineCreatorGeneration.Progress progress = new OfflineCreatorGeneration.Progress() {
                public void step(String label, int completed, int total) {
                }
            };
            // Game data is installed; the creator sources read its hashed store.
            assertTrue(new File(app.getFilesDir(), "contents/hashed/cc").mkdirs());
            File save = new File(app.getFilesDir(), "offline/save-v1.json");
            assertTrue(save.getParentFile().mkdirs());
            Files.write(save.toPath(), "{\"units\":[{\"pcId\":1600000001}]}".getBytes("UTF-8"));
            try {
                OfflineCreatorAndroid.prepare(app, progress);
                fail("started a save whose official character is unavailable");
            } catch (Exception refused) {
                assertEquals("Official character data is unavailable. Reconnect and reopen; your save is unchanged",
                        refused.getMessage());
            }
            assertNull(OfflineCreatorAndroid.runtime);

            assertTrue(save.delete());
            OfflineCreatorAndroid.prepare(app, progress);
            assertTrue(OfflineCreatorAndroid.runtime.activated());
            assertEquals(0, OfflineCreatorAndroid.activeSerial());
            JSONObject item = new JSONObject().put("id", 1);
            assertSame(item, OfflineCreatorAndroid.patchCatalog("economy.json", item));
            assertTrue(OfflineCreatorAndroid.available(1000));
            assertFalse(Files.isSymbolicLink(new File(app.getFilesDir(), "contents/hashed").toPath()));
        } finally {
            ProxySelector.setDefault(previous);
            // The runtime is held per process; later tests start without it.
            OfflineCreatorAndroid.runtime = null;
        }
    }

    @Test
    public void validatesAndPlansPacksInRhino() throws Exception {
        String catalog = OfflineCreatorAndroid.asset(app, "creator-catalog.json", 8 << 20);
        OfflineCreatorValidator validator = new OfflineCreatorValidator(
                OfflineCreatorAndroid.asset(app, "creator-model.js", 256 << 10), catalog);
        validator.textSource(new OfflineCreatorValidator.TextSource() {
            public String read(String asset) {
                return OfflineCreatorAndroid.asset(app, asset, 8 << 20);
            }
        });
        JSONObject pack = new JSONObject("{\"serial\":3,\"minAndroid\":\"1.3.0\",\"characters\":"
                + "[{\"id\":1600000001,\"key\":\"hero\",\"donorId\":101,\"revision\":1}]}");
        assertTrue(validator.validate(pack).getBoolean("valid"));
        JSONObject draft = new JSONObject("{\"serial\":3,\"minAndroid\":\"1.3.0\",\"characters\":"
                + "[{\"id\":1500000000,\"key\":\"hero\",\"donorId\":101,\"revision\":1,\"draft\":true}]}");
        JSONObject verdict = validator.validate(draft);
        assertFalse(verdict.getBoolean("valid"));
        assertEquals(2, verdict.getJSONArray("errors").length());
        JSONObject enemies = new JSONObject("{\"serial\":3,\"minAndroid\":\"1.3.0\",\"events\":[{\"id\":1660000001,"
                + "\"key\":\"raid\",\"donorId\":5,\"revision\":1,\"encounters\":[{\"enemyId\":1,\"level\":1,\"count\":1}]}]}");
        verdict = validator.validate(enemies);
        assertFalse(verdict.getBoolean("valid"));
        assertEquals("events[0].encounters[0].enemyId is not in the enemy catalogue",
                verdict.getJSONArray("errors").getString(0));

        OfflineCreatorPlanner planner = new OfflineCreatorPlanner(
                OfflineCreatorAndroid.asset(app, "creator-plan.js", 256 << 10), catalog,
                OfflineCreatorAndroid.asset(app, "creator-recipes.json", 8 << 20),
                new OfflineCreatorPlanner.InstalledFiles() {
                    public boolean present(String logical) {
                        return false;
                    }
                }, false);
        planner.scouts(OfflineCreatorAndroid.asset(app, "scout-plan.js", 256 << 10),
                OfflineCreatorAndroid.asset(app, "scout-catalog.json", 4 << 20),
                OfflineCreatorAndroid.asset(app, "scout-recipes.json", 4 << 20));
        JSONObject none = planner.build(null, new JSONArray());
        assertEquals(0, none.getLong("serial"));
        assertEquals(0, none.getJSONArray("characters").length());
        JSONObject retired = new JSONObject("{\"serial\":2,\"characters\":[{\"id\":1600000001,\"key\":\"old\","
                + "\"donorId\":101,\"revision\":1},{\"id\":1600000002,\"key\":\"gone\",\"donorId\":102,\"revision\":1}]}");
        JSONObject request = planner.build(pack, new JSONArray().put(retired));
        assertEquals(3, request.getLong("serial"));
        // The current pack wins over its retired copy; retired records stay for saves but are not offered.
        assertEquals("hero", request.getJSONArray("characters").getJSONObject(0).getString("key"));
        assertEquals(2, request.getJSONArray("characters").length());
        assertEquals("[1600000001]", request.getJSONObject("released").getJSONArray("characters").toString());
    }
}
