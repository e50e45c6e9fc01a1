package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineJsonIOTest {
    private static JSONObject read(String text) throws IOException {
        return OfflineJsonIO.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void refused(String text) {
        try {
            read(text);
            fail("accepted " + text);
        } catch (IOException expected) {
            // The reader refuses the document as a whole.
        }
    }

    private static String nested(int depth) {
        StringBuilder text = new StringBuilder("{\"a\":");
        for (int i = 0; i < depth; i++) text.append('[');
        text.append('1');
        for (int i = 0; i < depth; i++) text.append(']');
        return text.append('}').toString();
    }

    @Test
    public void readRefusesDuplicatesNonFiniteNumbersAndOtherShapes() throws Exception {
        refused("{\"a\":1,\"a\":2}");
        refused("{\"forge\":{\"claims\":{\"gift:1\":{},\"gift:1\":{}}}}");
        refused("{\"a\":1e400}");
        refused("{\"a\":-1e400}");
        refused("{\"a\":NaN}");
        refused("[1]");
        refused("{\"a\":1} {\"b\":2}");

        JSONObject value = read("{\"big\":9223372036854775807,\"over\":9223372036854775808,"
                + "\"half\":1.5,\"small\":7}");
        assertEquals(Long.MAX_VALUE, value.get("big"));
        assertTrue(value.get("over") instanceof Double);
        assertEquals(1.5, value.getDouble("half"), 0);
        assertEquals(7L, value.get("small"));
    }

    @Test
    public void nestingDepthIsBoundedBothWays() throws Exception {
        // The object is depth 0, so 256 arrays under it reach the limit exactly.
        assertEquals(1, read(nested(255)).getJSONArray("a").length());
        refused(nested(257));

        JSONArray deep = new JSONArray().put(1);
        for (int i = 0; i < 300; i++) deep = new JSONArray().put(deep);
        try {
            OfflineJsonIO.write(new JSONObject().put("a", deep), new ByteArrayOutputStream());
            fail("wrote a document deeper than the limit");
        } catch (IOException expected) {
            // The writer uses the same limit as the reader.
        }
    }

    @Test
    public void writeEscapesAndReadsBackTheSameTree() throws Exception {
        JSONObject value = new JSONObject().put("path", "a/b\"c\\\n\u0001")
                .put("min", Long.MIN_VALUE).put("neg", -123L).put("zero", 0L)
                .put("x/y", true).put("none", JSONObject.NULL)
                .put("claims", new JSONObject().put("k", new JSONArray().put(2.5)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OfflineJsonIO.write(value, out);
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("\"a\\/b\\\"c\\\\\\n\\u0001\""));
        assertTrue(text, text.contains("\"x\\/y\":true"));
        assertTrue(text, text.contains("-9223372036854775808"));
        assertFalse(text, text.contains(" "));
        JSONObject back = read(text);
        assertTrue(OfflineState.sameJson(value, back));
        assertEquals(Long.MIN_VALUE, back.get("min"));
    }
}
