package net.torbetec.toybox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads characters' HP and MP as the engine holds them, through the skill context library on the
 * Cocos2d GL thread, as OfflineNativeSkill does. Results are {"hp":{pcId:value},"mp":{...}},
 * keyed by the decimal pcId.
 */
public final class OfflineNativeStats {
    private OfflineNativeStats() {
    }

    /**
     * Fills hp and mp for each pcId: the maxima when current is 0, the current values when it is
     * 1. A negative value marks a character the engine does not hold. Returns 1 on success.
     */
    static native int vitalsNative(long[] pcIds, int current, long[] hp, long[] mp);

    /** Maximum HP and MP of the given characters. */
    public static JSONObject snapshotVitals(JSONArray pcIds)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        return read(pcIds, false);
    }

    /** Current HP and MP of the given characters, as left by a PvP battle. */
    public static JSONObject ordinal(JSONArray pcIds)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        return read(pcIds, true);
    }

    private static JSONObject read(JSONArray pcIds, final boolean current)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        final long[] ids = new long[pcIds.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = pcIds.getLong(i);
        final long[] hp = new long[ids.length];
        final long[] mp = new long[ids.length];
        final int[] result = new int[1];
        // No characters means no engine call; both maps stay empty.
        if (ids.length > 0) {
            onRenderer(new Runnable() {
                @Override public void run() {
                    OfflineNativeSkill.load();
                    result[0] = vitalsNative(ids, current ? 1 : 0, hp, mp);
                }
            });
            if (result[0] != 1) throw new IOException("Character HP and MP are not available");
        }
        JSONObject hpById = new JSONObject();
        JSONObject mpById = new JSONObject();
        for (int i = 0; i < ids.length; i++) {
            if (hp[i] >= 0L) hpById.put(Long.toString(ids[i]), hp[i]);
            if (mp[i] >= 0L) mpById.put(Long.toString(ids[i]), mp[i]);
        }
        return new JSONObject().put("hp", hpById).put("mp", mpById);
    }

    /**
     * Runs work on the Cocos2d GL thread and waits for it, as OfflineNativeSkill.onRenderer does:
     * a task not started within 3 s is abandoned, a started one is awaited to its end.
     */
    private static void onRenderer(final Runnable work)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException {
        final CountDownLatch latch = new CountDownLatch(1);
        // 0 while queued, 1 once started, 2 once the caller has given up.
        final AtomicInteger status = new AtomicInteger();
        final Throwable[] error = new Throwable[1];
        Runnable task = new Runnable() {
            @Override public void run() {
                if (!status.compareAndSet(0, 1)) {
                    latch.countDown();
                    return;
                }
                try {
                    work.run();
                } catch (Throwable thrown) {
                    error[0] = thrown;
                } finally {
                    latch.countDown();
                }
            }
        };
        Class.forName("org.cocos2dx.lib.Cocos2dxHelper").getMethod("runOnGLThread", Runnable.class)
                .invoke(null, task);
        if (!latch.await(3, TimeUnit.SECONDS)) {
            if (status.compareAndSet(0, 2)) throw new IOException("The game is busy. Try again.");
            latch.await();
        }
        if (error[0] != null)
            throw new IOException("Character HP and MP could not be read.", error[0]);
    }
}
