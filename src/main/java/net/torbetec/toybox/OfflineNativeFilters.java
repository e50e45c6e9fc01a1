/*
 * Packs a JSON catalog of banner and event element controls into a native-order direct buffer and
 * hands it to a native library on the game's GL thread. configure validates and encodes the
 * catalog synchronously, then posts a Runnable through Cocos2dxHelper, which it finds by
 * reflection. That Runnable loads forge_ui and calls configureNative. The static queued flag
 * blocks a second configure while one is pending or has succeeded, and is cleared when posting or
 * native setup fails, so a later call can retry.
 */
package net.torbetec.toybox;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineNativeFilters {
    private OfflineNativeFilters() {}
    static boolean queued;

    static synchronized void configure(JSONObject controls) throws IOException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException, JSONException {
        if (queued) return;
        // Both tables must be present, and their combined key count sets the buffer size.
        int count = controls.getJSONObject("banner").length() + controls.getJSONObject("event").length();
        if (count > 8192) throw new IOException("Element catalog is too large");
        // The layout is an 8-byte count followed by 24 bytes per entry (id, mask and type, each a
        // long). The 8192-entry cap bounds the buffer at 8 + 8192 * 24 = 196,616 bytes.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(8 + count * 24)
                .order(ByteOrder.nativeOrder()).putLong(count);
        for (int type = 0; type < 2; type++) {
            JSONObject table = controls.getJSONObject(type == 0 ? "banner" : "event");
            Iterator<String> ids = table.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONArray values = table.getJSONArray(id);
                int mask = 0;
                for (int i = 0; i < values.length(); i++) {
                    int bit = values.getInt(i);
                    // Each value must be a single bit from 1 to 64, so 1, 2, 4 and so on up to 64
                    // pass, while 0 or 3 fail. The values [2, 8] give a mask of 10.
                    if (bit <= 0 || bit > 64 || (bit & (bit - 1)) != 0) throw new IOException("Unknown element");
                    mask |= bit;
                }
                // Ids must parse as decimal longs. The type is 0 for banner and 1 for event.
                buffer.putLong(Long.parseLong(id)).putLong(mask).putLong(type);
            }
        }
        // flip sets the limit to the bytes written, so native code sees exactly the packed
        // entries. queued is set before posting, so an overlapping call returns early.
        buffer.flip(); queued = true;
        try {
            Class.forName("org.cocos2dx.lib.Cocos2dxHelper").getMethod("runOnGLThread", Runnable.class)
                    .invoke(null, new Runnable() { public void run() {
                int result;
                try { System.loadLibrary("forge_ui"); result = configureNative(buffer); }
                catch (Throwable exception) { Log.w("ForgeFilter", "Native element controls unavailable", exception);
                result = -10; }
                // Any result other than 1, including -10 for a load or call failure, reopens
                // configuration. The class lock matches the one taken by the synchronized static
                // configure.
                if (result != 1) { synchronized (OfflineNativeFilters.class) { queued = false; }
                    Log.w("ForgeFilter", "Native element setup: " + result); }
            } });
        } catch (Exception exception) {
            // Reflection or posting failed, so nothing is pending, and the flag is reset before
            // rethrowing.
            queued = false; throw exception;
        }
    }
    static native int configureNative(ByteBuffer controls);
}
