package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineCatalogCacheTest {
    private final List<String> reads = new ArrayList<>();

    /** A source of exactly size characters: {"v":"xxx…"} padded to the length. */
    private OfflineCatalogCache.Source text(final String name, final int size) {
        return () -> {
            reads.add(name);
            StringBuilder body = new StringBuilder("{\"v\":\"");
            while (body.length() < size - 2) body.append('x');
            return body.append("\"}").toString();
        };
    }

    @Test
    public void cacheKeepsOneTemplateAndHandsOutCopies() throws Exception {
        OfflineCatalogCache cache = new OfflineCatalogCache(20);
        JSONObject first = cache.get(() -> { reads.add("a"); return "{\"a\":{\"b\":[1]}}"; });
        first.getJSONObject("a").getJSONArray("b").put(2);
        JSONObject second = cache.get(() -> { reads.add("again"); return "{}"; });
        assertEquals(1, second.getJSONObject("a").getJSONArray("b").length());
        assertEquals("[a]", reads.toString());

        // Too long to keep: read and parsed again on every call.
        OfflineCatalogCache small = new OfflineCatalogCache(5);
        small.get(text("long", 12));
        small.get(text("long", 12));
        assertEquals("[a, long, long]", reads.toString());

        // A zero budget keeps nothing on the parsed path.
        OfflineCatalogCache off = new OfflineCatalogCache(0);
        off.getParsed(() -> { reads.add("p"); return new JSONObject(); }, 1);
        off.getParsed(() -> { reads.add("p"); return new JSONObject(); }, 1);
        assertEquals("[a, long, long, p, p]", reads.toString());
    }

    @Test
    public void bankEvictsLeastRecentlyUsedWithinItsBudget() throws Exception {
        OfflineCatalogCache.Bank bank = new OfflineCatalogCache.Bank(100);
        bank.get("a", text("a", 40));
        bank.get("b", text("b", 30));
        bank.get("c", text("c", 50));
        assertEquals(80, bank.retainedCharacters());
        bank.get("b", text("b", 30));
        bank.get("c", text("c", 50));
        assertEquals("[a, b, c]", reads.toString());

        // b is now the least recently used, so a takes b's room and c stays.
        bank.get("a", text("a", 40));
        bank.get("c", text("c", 50));
        bank.get("b", text("b", 30));
        assertEquals("[a, b, c, a, b]", reads.toString());
        assertEquals(80, bank.retainedCharacters());

        // Larger than the whole budget: returned, never kept, nothing evicted.
        int before = bank.retainedCharacters();
        bank.get("huge", text("huge", 101));
        bank.get("huge", text("huge", 101));
        assertEquals(before, bank.retainedCharacters());
        assertEquals("[a, b, c, a, b, huge, huge]", reads.toString());
    }

    @Test
    public void bankParsedEntriesAreForkedSoWritesStayPrivate() throws Exception {
        OfflineCatalogCache.Bank bank = new OfflineCatalogCache.Bank(100);
        JSONObject parsed = new JSONObject("{\"tickets\":{\"1\":2},\"list\":[1]}");
        JSONObject first = bank.getParsed("economy", () -> parsed, 10);
        first.getJSONObject("tickets").put("9", 9);
        first.getJSONArray("list").put(2);
        JSONObject second = bank.getParsed("economy", () -> { throw new AssertionError("reread"); }, 10);
        assertEquals(1, second.getJSONObject("tickets").length());
        assertEquals(1, second.getJSONArray("list").length());
        second.put("tickets", new JSONObject());
        JSONObject third = bank.getParsed("economy", () -> { throw new AssertionError("reread"); }, 10);
        assertEquals(1, third.getJSONObject("tickets").length());
    }

    @Test
    public void scopeLoadsEachNameOnceAndRetriesNull() throws Exception {
        OfflineCatalogCache.Scope scope = new OfflineCatalogCache.Scope();
        OfflineCatalogCache.Loader loader = name -> {
            reads.add(name);
            return name.equals("none.json") ? null : new JSONObject().put("name", name);
        };
        JSONObject first = scope.get("a.json", loader);
        assertSame(first, scope.get("a.json", loader));
        assertNull(scope.get("none.json", loader));
        assertNull(scope.get("none.json", loader));
        assertEquals("[a.json, none.json, none.json]", reads.toString());
    }

    @Test
    public void sectionsLoadLazilyRetryFailuresAndKeepCallerValues() throws Exception {
        try {
            new OfflineCatalogCache.Sections(new JSONArray().put("1bad"), name -> null);
            fail("accepted a name starting with a digit");
        } catch (IllegalArgumentException expected) {
            // Names must start with a letter.
        }
        try {
            new OfflineCatalogCache.Sections(new JSONArray().put("a").put("a"), name -> null);
            fail("accepted a duplicate name");
        } catch (IllegalArgumentException expected) {
            // Names must be unique.
        }

        final boolean[] broken = {true};
        OfflineCatalogCache.Sections sections = new OfflineCatalogCache.Sections(
                new JSONArray().put("prices").put("login").put("groups"), name -> {
                    reads.add(name);
                    if (name.equals("login") && broken[0]) return new JSONObject();
                    return new JSONObject().put("value", new JSONObject().put("name", name));
                });
        assertEquals(3, sections.length());
        assertTrue(reads.isEmpty());
        assertEquals("prices", sections.getJSONObject("prices").getString("name"));
        sections.getJSONObject("prices");
        assertNull(sections.opt("unknown"));
        assertEquals("[prices]", reads.toString());

        try {
            sections.opt("login");
            fail("a document without value loaded");
        } catch (IllegalStateException expected) {
            // The section stays pending and is tried again.
        }
        broken[0] = false;
        assertEquals("login", sections.optJSONObject("login").getString("name"));

        sections.put("groups", 5);
        assertEquals(5, sections.getInt("groups"));
        sections.register("groups");
        assertEquals("groups", sections.getJSONObject("groups").getString("name"));
        assertEquals("[prices, login, login, groups]", reads.toString());
    }

    // The sectioned economy, read through the backend with its documents in the request scope.

    private static Field assets() throws Exception {
        Field field = OfflineBackend.class.getDeclaredField("ASSETS");
        field.setAccessible(true);
        return field;
    }

    @After
    public void leaveScope() throws Exception {
        ((ThreadLocal<?>) assets().get(null)).remove();
    }

    private static void scope(Object... pairs) throws Exception {
        OfflineCatalogCache.Scope scope = new OfflineCatalogCache.Scope();
        for (int i = 0; i < pairs.length; i += 2) {
            final JSONObject value = new JSONObject(pairs[i + 1].toString());
            scope.get((String) pairs[i], name -> value);
        }
        @SuppressWarnings("unchecked")
        ThreadLocal<Object> local = (ThreadLocal<Object>) assets().get(null);
        local.set(scope);
    }

    @Test
    public void sectionedEconomyReadsPassAndLinkedKeysFromTheirOwnFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        scope("economy-sections/index.json", "{\"schema\":1,\"keys\":[\"tickets\",\"groups\",\"prices\",\"broken\"]}",
                "phase36.json", "{\"timelineEnabled\":false}",
                "economy-sections/tickets.json", "{\"value\":{\"100\":7}}",
                "economy-sections/prices.json", "{\"value\":{\"1\":{\"bannerId\":3}}}",
                "economy-sections/broken.json", "{\"other\":1}",
                "economy-sections/seasonPass.json", "{\"value\":\"wrong file\"}",
                "pass-content.json", "{\"eventPassRewards\":{},\"rewardNames\":{\"1\":\"Cube\"},"
                        + "\"seasonPass\":{\"season\":4},\"imaginationExchange\":{},"
                        + "\"seasonTicketContracts\":{\"200\":{\"bannerId\":55}}}",
                "progression-policy.json", "{\"cap\":9}",
                "reward-groups/index.json", "{\"keys\":[\"5\",\"261\"]}",
                "reward-groups/5.json", "{\"5\":[{\"type\":1}],\"261\":[{\"type\":2}]}");

        JSONObject economy = OfflineBackend.asset(context, "economy.json");
        assertEquals(4, economy.getJSONObject("seasonPass").getInt("season"));
        assertEquals("Cube", economy.getJSONObject("rewardNames").getString("1"));
        assertEquals(9, economy.getJSONObject("progressionPolicy").getInt("cap"));
        assertEquals(3, economy.getJSONObject("prices").getJSONObject("1").getLong("bannerId"));

        JSONObject tickets = economy.getJSONObject("tickets");
        assertEquals(7, tickets.getLong("100"));
        assertEquals(55, tickets.getLong("200"));

        JSONObject groups = economy.getJSONObject("groups");
        assertEquals(2, groups.getJSONArray("261").getJSONObject(0).getInt("type"));
        assertEquals(1, groups.getJSONArray("5").getJSONObject(0).getInt("type"));

        // Calendar links are registered only with the timeline enabled.
        assertNull(economy.opt("phase36Schedule"));
        assertTrue(economy.has("exchangeShops"));
        try {
            economy.opt("broken");
            fail("a section without value loaded");
        } catch (IllegalStateException expected) {
            // A registered section that cannot be read fails loudly rather than reading as absent.
        }
        assertSame(economy, OfflineBackend.asset(context, "economy.json"));
    }
}
