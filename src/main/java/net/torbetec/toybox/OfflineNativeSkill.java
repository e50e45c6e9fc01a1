/*
 * Runs native calls that read or change the selected skill on the Cocos2d GL thread and blocks the
 * calling thread until they finish. snapshot and apply each wrap one native call in a Work and
 * pass it to onRenderer. onRenderer loads the library on first use, queues the task through
 * Cocos2dxHelper.runOnGLThread by reflection, and waits on a latch. Anything thrown on the GL
 * thread is carried back and rethrown to the caller as an IOException.
 */
package net.torbetec.toybox;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

// Reads and updates the selected skill through native code running on the
// Cocos2d GL thread.
public final class OfflineNativeSkill {

    /**
     * Body run on the GL thread; a JSONException it throws is caught by the task and rethrown by
     * onRenderer as an IOException.
     */
    interface Work {
        void run() throws JSONException;
    }

    static native String snapshotNative();

    static native int applyNative(long page, long model,
            long pcId, int slot, int extra, int level, int after,
            long definition);

    private static boolean loaded;

    /**
     * Synchronized so two racing GL tasks cannot both see loaded as false, which keeps the library
     * load to at most one.
     */
    static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("forge_skill_context");
            loaded = true;
        }
    }

    static void onRenderer(final Work work)
            throws IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Status 0 means queued, 1 means started by the task, and 2 means abandoned by the waiter;
        // only one compareAndSet away from 0 can succeed.
        final AtomicInteger status = new AtomicInteger();
        // The task writes this slot before counting down, so the read after await sees it.
        final Throwable[] error = new Throwable[1];
        final Runnable task = new Runnable() {
            @Override public void run() {
                // The waiter already marked the task abandoned, so the work is skipped and the
                // latch is released only to keep the count consistent.
                if (!status.compareAndSet(0, 1)) {
                    latch.countDown();
                    return;
                }
                try {
                    load();
                    work.run();
                } catch (Throwable thrown) {
                    error[0] = thrown;
                } finally {
                    latch.countDown();
                }
            }
        };
        // A missing class or method is not caught here, so the reflective exception reaches the
        // caller and nothing is queued.
        final Class<?> helper = Class.forName(
                "org.cocos2dx.lib.Cocos2dxHelper");
        helper.getMethod("runOnGLThread", Runnable.class)
                .invoke(null, task);
        // Keep the wait finite in case the GL thread never runs the
        // queued task. The atomic status has exactly one owner: either
        // this wait abandons the task before it starts, or the started
        // task is awaited until it finishes.
        if (!latch.await(3, TimeUnit.SECONDS)) {
            if (status.compareAndSet(0, 2)) {
                throw new IOException(
                        "The game is busy. Return to the selected "
                                + "skill and try again.");
            }
            // Reached only when the task already set status to 1, so its finally block is certain
            // to count down.
            latch.await();
        }
        if (error[0] != null) {
            throw new IOException(
                    "The selected skill could not be refreshed. "
                            + "No change was saved.", error[0]);
        }
    }

    public static JSONObject snapshot()
            throws IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException,
            JSONException {
        final String[] value = new String[1];
        onRenderer(new Work() {
            @Override public void run() {
                value[0] = snapshotNative();
            }
        });
        // Native code returned no text, which is treated the same as no skill being selected.
        if (value[0] == null) {
            throw new IOException(
                    "Open a character's Skill Slots screen, select "
                            + "the skill you want to lower, then open "
                            + "Forge here.");
        }
        final JSONObject result = new JSONObject(value[0]);
        // The native side can report which check failed as an "unavailable" stage; it is only
        // logged, and the user sees the same message as the null case.
        if (result.has("unavailable")) {
            final int stage = result.optInt("unavailable");
            Log.i("SAOARS_LOCAL",
                    "Selected skill unavailable stage=" + stage);
            throw new IOException(
                    "Open a character's Skill Slots screen, select "
                            + "the skill you want to lower, then open "
                            + "Forge here.");
        }
        return result;
    }

    public static void apply(final JSONObject claim, final int after,
            final long definition)
            throws IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException {
        // The native result is kept per call rather than in a static field.
        final int[] result = new int[1];
        onRenderer(new Work() {
            @Override public void run() throws JSONException {
                // A missing or mistyped claim field throws JSONException here, so the native call
                // is skipped and the caller gets the "could not be refreshed" error.
                result[0] = applyNative(
                        claim.getLong("page"),
                        claim.getLong("model"),
                        claim.getLong("pcId"),
                        claim.getInt("slot"),
                        claim.getBoolean("extra") ? 1 : 0,
                        claim.getInt("level"),
                        after,
                        definition);
            }
        });
        // Only a native result of exactly 1 counts as success; 0, negatives and any other value
        // all raise this error.
        if (result[0] != 1) {
            throw new IOException("The selected skill changed. "
                    + "Reopen Forge from that skill and try again.");
        }
    }
}
