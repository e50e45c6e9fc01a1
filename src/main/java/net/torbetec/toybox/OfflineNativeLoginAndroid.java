/*
 * Bridges login-bonus presentation data to a native renderer that runs on the cocos2d-x GL thread.
 * configure reads a 16-byte field key from an asset and registers one instance with
 * OfflineNativeLoginRuntime. install rebuilds three master tables and hands them to native code,
 * loading the library the first time its GL-thread task runs, while presentations records which
 * login bonuses are unread. present asks native code to show one of those, and acknowledge reads
 * back which rows were shown, queues matching receipts in pending and reports each one to the
 * backend. Each GL-thread task waits on a latch and does nothing if it starts after its deadline.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineNativeLoginAndroid implements OfflineNativeLoginRuntime.Platform,
    OfflineNativeLoginRuntime.Observer {
  /**
   * Set only after System.loadLibrary succeeds on the GL thread; acknowledge skips the native read
   * until then, because readNative cannot be called before the library is loaded.
   */
  static volatile boolean loaded;
  /**
   * Maps login bonus id to receipt. presentations() replaces the whole map with a new unmodifiable
   * one, so readers on other threads see either the old snapshot or the new one, never a
   * half-built map.
   */
  static volatile Map<Long, Receipt> presentations = Collections.emptyMap();
  /**
   * A System.nanoTime value before which present returns false, where zero means no wait; it is
   * set 10 seconds ahead after a successful native presentation.
   */
  static long showAfter;
  /**
   * Receipts the native side reported as shown but not yet saved to the backend, keyed by
   * Receipt.key; acknowledge stops adding once it holds 256.
   */
  static final ConcurrentHashMap<String, Receipt> pending = new ConcurrentHashMap<String, Receipt>();
  private static boolean configured;
  private final Context app;
  private final byte[] key;
  /**
   * Holds the direct buffers of each installed generation so they stay reachable after being
   * passed to native code; install refuses once four are held.
   */
  private final List generations = new ArrayList();
  private OfflineLoginBackgrounds backgrounds;

  private OfflineNativeLoginAndroid() {
    app = null;
    key = null;
  }

  private OfflineNativeLoginAndroid(Context context, byte[] key) {
    app = context.getApplicationContext();
    this.key = key;
  }

  /**
   * Runs once per process, so a later call returns early even with another context. A key that
   * does not decode to exactly 16 bytes throws before configured is set, so a later call can try
   * again.
   */
  public static synchronized void configure(Context context) throws java.io.IOException,
      org.json.JSONException {
    if (configured) return;
    String text = OfflineState.read(context.getAssets().open("offline/native-login/config.json"));
    byte[] key = Base64.decode(new JSONObject(text).getString("fieldKey"), Base64.DEFAULT);
    if (key.length != 16) throw new java.io.IOException("Native login field key");
    OfflineNativeLoginRuntime.configure(new OfflineNativeLoginAndroid(context, key));
    configured = true;
  }

  public static boolean present() {
    boolean visible = false;
    for (Receipt receipt : presentations.values())
      if (!pending.containsKey(receipt.key())) { visible = true; break; }
    // The nanoTime difference is compared against zero rather than comparing raw values, which
    // stays correct if the counter wraps.
    if (!visible || (showAfter != 0 && System.nanoTime() - showAfter < 0)) return false;
    final CountDownLatch latch = new CountDownLatch(1);
    final int[] result = new int[1];
    // The GL task gives up if it starts more than 400 ms from now, while the caller waits up to 1
    // second; a late task still counts down the latch, leaving result at 0 so present returns
    // false.
    final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(400);
    try {
      Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
          .getMethod("runOnGLThread", Runnable.class)
          .invoke(null, new Runnable() {
            public void run() {
              try {
                if (System.nanoTime() > deadline) return;
                result[0] = presentNative();
                if (result[0] == 1)
                    showAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
              } catch (Throwable ignored) {
              } finally {
                latch.countDown();
              }
            }
          });
      if (latch.await(1000, TimeUnit.MILLISECONDS) && result[0] == 1) return true;
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Reads shown rows on the GL thread, then reports on the calling thread. Reporting runs even if
   * the wait times out, so receipts queued by earlier calls are retried.
   */
  public static void acknowledge(Context context) {
    if (!loaded) return;
    final CountDownLatch latch = new CountDownLatch(1);
    final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(400);
    try {
      Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
          .getMethod("runOnGLThread", Runnable.class)
          .invoke(null, new Runnable() {
            public void run() {
              try {
                if (System.nanoTime() > deadline) return;
                java.nio.ByteBuffer buffer =
                    java.nio.ByteBuffer.allocateDirect(4096)
                        .order(java.nio.ByteOrder.nativeOrder());
                int results = readNative(buffer);
                // The 4096-byte buffer holds exactly 256 rows of 16 bytes, so any count outside 0
                // to 256 is treated as unusable.
                if (results < 0 || results > 256) return;
                Map open = presentations;
                // Each 16-byte row holds the login bonus id followed by the day shown.
                for (int i = 0; i < results; i++) {
                  int base = i * 16;
                  Receipt receipt =
                      (Receipt) open.get(
                          buffer.getLong(base));
                  // A row counts only if its id has a receipt in the current snapshot and the days
                  // match; for example, id 5 reported with day 3 is ignored when the receipt says
                  // day 4.
                  if (receipt != null
                      && receipt.day
                          == buffer.getLong(base + 8)
                      && pending.size() < 256)
                    pending.put(receipt.key(), receipt);
                }
              } catch (Throwable ignored) {
              } finally {
                latch.countDown();
              }
            }
          });
      latch.await(1, TimeUnit.SECONDS);
    } catch (Exception ignored) {}
    // Iterates a copy so entries can be removed inside the loop. The two-argument remove drops an
    // entry only if it still maps to this receipt, and a failed report leaves it pending for the
    // next call.
    for (Receipt receipt : new ArrayList<Receipt>(pending.values())) {
      try {
        OfflineBackend.nativeLoginShown(
            context, receipt.owner, receipt.token);
        pending.remove(receipt.key(), receipt);
        OfflineBetaLogStore.event(
            "liveEvents", new JSONObject().put("result", "Native login dismissal saved"));
      } catch (Exception ignored) {
      }
    }
  }

  static native int readNative(java.nio.ByteBuffer receipts);
  static native int installNative(
      java.nio.ByteBuffer login, java.nio.ByteBuffer rewards,
      java.nio.ByteBuffer releases);
  static native int presentNative();

  @Override
  public synchronized boolean install(JSONObject replacement) {
    try {
      if (generations.size() >= 4)
        throw new java.io.IOException("Native login generation limit; reopen to refresh");
      ByteBuffer[] masters = new ByteBuffer[3];
      String[] names = {"login_bonus", "reward", "base"};
      for (int i = 0; i < masters.length; i++) {
        byte[] original = original(names[i]);
        byte[] replaced = i == 0
            ? OfflineNativeLoginMasters.login(original, replacement, key)
            : i == 1 ? OfflineNativeLoginMasters.rewards(original, replacement, key)
                : OfflineNativeLoginMasters.releases(original, replacement, key);
        masters[i] = ByteBuffer.allocateDirect(replaced.length);
        masters[i].put(replaced).flip();
      }
      final CountDownLatch latch = new CountDownLatch(1);
      final int[] result = new int[1];
      // The GL task gives up if it starts after 2 seconds, while the caller waits up to 8 seconds
      // before treating the renderer as timed out.
      final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
      // Added before the native call; only the result-other-than-1 path removes it, so a timed-out
      // generation still counts toward the limit of four.
      generations.add(masters);
      try {
        Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
            .getMethod("runOnGLThread", Runnable.class)
            .invoke(null, new Runnable() {
              public void run() {
                try {
                  if (System.nanoTime() > deadline) return;
                  if (!loaded) {
                    System.loadLibrary("forge_events");
                    loaded = true;
                  }
                  result[0] = installNative(masters[0], masters[1], masters[2]);
                } catch (Throwable ignored) {
                  result[0] = -1;
                } finally {
                  latch.countDown();
                }
              }
            });
        if (!latch.await(8, TimeUnit.SECONDS))
          throw new java.io.IOException("Native login renderer timed out");
        if (result[0] != 1) {
          generations.remove(masters);
          return false;
        }
        return true;
      } catch (Exception e) {
        throw e;
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * The reward master comes from OfflineCreatorAndroid.nativeMaster when that returns non-null.
   * Otherwise the gzipped asset is read with a 16 MiB cap, and any failure is rethrown unchecked.
   */
  private byte[] original(String name) {
    try {
      if (name.equals("reward")) {
        byte[] master = OfflineCreatorAndroid.nativeMaster(name);
        if (master != null) return master;
      }
      try (InputStream input =
          new GZIPInputStream(
              app.getAssets().open("offline/native-login/" + name + ".gz"))) {
        return OfflineContentIndex.read(input, 16 * 1024 * 1024);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Background failures are only logged and do not stop the update. A payload with more than 256
   * users throws before the snapshot changes. A user is kept only if readState is 0, dayCount is
   * positive and the token is 1 to 1024 characters long; optString yields an empty string for a
   * missing token. Duplicate ids keep the last user.
   */
  @Override
  public void presentations(String owner, JSONObject value)
      throws java.io.IOException, org.json.JSONException {
    try {
      if (backgrounds == null) backgrounds = new OfflineLoginBackgrounds(app);
      backgrounds.apply(value);
    } catch (Exception e) {
      OfflineBetaLogStore.event(
          "loginBackground",
          new JSONObject()
              .put("status", "unavailable")
              .put("reason", e.getClass().getSimpleName()));
    }
    Map next = new HashMap();
    JSONArray users = value.getJSONArray("users");
    JSONObject tokens = value.getJSONObject("tokens");
    if (users.length() > 256)
      throw new java.io.IOException("Native login presentation limit");
    for (int i = 0; i < users.length(); i++) {
      JSONObject user = users.getJSONObject(i);
      long id = user.getLong("loginBonusId");
      String token = tokens.optString(Long.toString(id));
      if (user.optInt("readState") == 0 && user.optLong("dayCount") > 0
          && !token.isEmpty()
          && token.length() <= 1024)
        next.put(id, new Receipt(owner, token, user.getLong("dayCount")));
    }
    presentations = Collections.unmodifiableMap(next);
  }

  // Rethrows any throwable without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static final class Receipt {
    final String owner;
    final String token;
    final long day;

    Receipt(String owner, String token, long day) {
      this.owner = owner;
      this.token = token;
      this.day = day;
    }

    /**
     * Joining owner and token with a newline gives pending one entry per owner and token pair,
     * even when acknowledge sees the same row several times.
     */
    String key() {
      return owner + "\n" + token;
    }
  }
}
