/*
 * Runs native calls of the forge_events library on the Cocos2d-x GL thread and waits for their
 * answers on the caller's thread. Each call posts a Runnable through Cocos2dxHelper.runOnGLThread,
 * found by reflection, then blocks on a CountDownLatch that the Runnable counts down in a finally
 * block. A Runnable that starts more than 400 ms after posting returns without calling native
 * code, and the shared loaded flag makes the library load on the first Runnable that runs. Late
 * starts, failures and timeouts turn into fixed fallback results instead of exceptions.
 */
package net.torbetec.toybox;

import android.app.Activity;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs event-home native calls on the GL thread. */
public final class OfflineEventHome {
    /**
     * In this class it is read and set only inside the posted Runnables, so the library is loaded
     * once on the GL thread.
     */
    static boolean loaded;

    private OfflineEventHome() {}

    public static boolean ready() {
        return invoke(-1);
    }

    public static boolean playScene(int scene) {
        // Negative scenes are refused here because invoke reserves -1 for the readiness check.
        return scene >= 0 && invoke(scene);
    }

    private static boolean invoke(final int scene) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The one-element array and the AtomicBoolean carry results out of the Runnable, and the
        // latch countDown makes them visible to the waiting thread.
        final boolean[] ok = new boolean[1];
        final AtomicBoolean began = new AtomicBoolean();
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(400);
        try {
            Class<?> helper = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
            helper.getMethod("runOnGLThread", Runnable.class).invoke(null, new Runnable() {
                @Override public void run() {
                    try {
                        // Skip requests that reached the GL thread too late.
                        if (System.nanoTime() > deadline) return;
                        if (!loaded) {
                            System.loadLibrary("forge_events");
                            loaded = true;
                        }
                        began.set(true);
                        ok[0] = scene < 0 ? readyNative() : sceneNative(scene);
                    } catch (Throwable ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            // The 500 ms wait exceeds the 400 ms deadline, so a Runnable that starts late still
            // counts down and yields false. Only a native call that started in time but is still
            // running at 500 ms reaches the began check, and for the readiness check that check
            // always gives false.
            if (latch.await(500, TimeUnit.MILLISECONDS)) {
                return ok[0];
            }
            // A scene whose native call has already begun counts as started.
            return scene >= 0 && began.get();
        } catch (Exception e) {
            return false;
        }
    }

    static native boolean readyNative();
    static native boolean sceneNative(int scene);

    public static int language(final int requested) {
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] out = new int[1];
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(400);
        try {
            Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
                .getMethod("runOnGLThread", Runnable.class)
                .invoke(null, new Runnable() {
                    @Override public void run() {
                        try {
                            if (System.nanoTime() > deadline) return;
                            if (!loaded) {
                                System.loadLibrary("forge_events");
                                loaded = true;
                            }
                            out[0] = languageNative(requested);
                        } catch (Throwable ignored) {
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            // Returns 0 on timeout, reflection failure, a late start or a native exception, so
            // such an outcome never matches a requested language of 1 or 2 in setLanguage.
            return latch.await(1000, TimeUnit.MILLISECONDS) ? out[0] : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    static native int languageNative(int requested);

    /**
     * Sets the game language, "ja" (1) or "en" (2); the game keeps it and loads it on its next
     * start. Fails when the game did not confirm the requested language, as outside Home.
     */
    public static void setLanguage(Activity activity, String code) throws IOException {
        int requested = code.equals("ja") ? 1 : code.equals("en") ? 2 : 0;
        if (requested == 0) throw new IOException("Unsupported game language");
        if (language(requested) != requested) throw new IOException("Return to Home to change the game language.");
    }

    public static int exchangeDiagnostic(final int requestedDosu) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Separate codes tell the failures apart: -100 if the Runnable started late or the native
        // call threw, -101 if no answer came within 1000 ms, and -102 if posting through
        // reflection failed.
        final int[] out = new int[] { -100 };
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(400);
        try {
            Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
                .getMethod("runOnGLThread", Runnable.class)
                .invoke(null, new Runnable() {
                    @Override public void run() {
                        try {
                            if (System.nanoTime() > deadline) return;
                            if (!loaded) {
                                System.loadLibrary("forge_events");
                                loaded = true;
                            }
                            out[0] = exchangeDiagnosticNative(requestedDosu);
                        } catch (Throwable ignored) {
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            return latch.await(1000, TimeUnit.MILLISECONDS) ? out[0] : -101;
        } catch (Exception e) {
            return -102;
        }
    }

    static native int exchangeDiagnosticNative(int requestedDosu);
}
