package net.torbetec.toybox;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android bridge for the content runtime: configures it with the installed rules and index
 * (A:offline/content-index/), the packaged catalogues, the installed native files, the Ed25519
 * verifier and the content host, activates it before launch, restores its native mount after a
 * crash, and runs the update check off the main thread.
 */
public final class OfflineContentAndroid {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String INDEX = "offline/content-index/";
    static final OfflineLiveEvents.Log LOG = new OfflineLiveEvents.Log() {
        public void note(String value) {
            Log.i("FORGE_CONTENT", value);
            try {
                OfflineBetaLogStore.event("content", new JSONObject().put("result", value));
            } catch (Exception ignored) {
                // Logging failures are ignored.
            }
        }
    };

    private OfflineContentAndroid() {
        // Static facade.
    }

    /** Puts the original native assets back if a content mount was interrupted. */
    public static void recover(Context context) throws IOException, JSONException {
        Context app = context.getApplicationContext();
        OfflineContentRuntime.recoverNative(new File(app.getFilesDir(), "contents"), root(app));
    }

    /**
     * Configures the runtime once and activates the verified content for this launch. Without
     * usable installed rules the packaged content is used; only a native mount that cannot be
     * restored fails.
     */
    public static synchronized void prepare(Context context) {
        try {
            final Context app = context.getApplicationContext();
            final File contents = new File(app.getFilesDir(), "contents");
            final File root = root(app);
            try {
                final OfflineContentIndex.Assets assets = new OfflineContentIndex.Assets() {
                    public InputStream open(String path) throws IOException {
                        if (!path.matches("rules\\.json|[a-z_-]{1,50}/[a-f0-9]{2}\\.json\\.gz"))
                            throw new IOException("Invalid installed content index path");
                        return app.getAssets().open(INDEX + path);
                    }
                };
                final JSONObject nativeFiles = OfflineLiveEvents.object(OfflineContentIndex.read(
                        assets.open("rules.json"), 2 * 1024 * 1024)).getJSONObject("nativeFiles");
                OfflineContentRuntime.configure(root, contents, new File(root, "channel.json"), assets,
                        new OfflineContentGeneration.Sources() {
                            public InputStream catalog(String name) throws IOException {
                                return app.getAssets().open("offline/" + name);
                            }

                            public InputStream nativeFile(String id) throws FileNotFoundException, JSONException {
                                // The rules name the hashed file of each master; its baseline hash
                                // is checked by the generation.
                                return new FileInputStream(new File(contents,
                                        nativeFiles.getJSONObject(id).getString("path")));
                            }

                            public void validateImage(byte[] data) throws IOException {
                                BitmapFactory.Options bounds = new BitmapFactory.Options();
                                bounds.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                                if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                                    throw new IOException("Content image cannot be decoded");
                            }

                            public JSONObject readJSON(File file) {
                                try {
                                    return OfflineLiveEvents.object(OfflineContentIndex.read(
                                            new FileInputStream(file), 16 * 1024 * 1024));
                                } catch (Exception error) {
                                    throw sneakyThrow(error);
                                }
                            }

                            public void writeJSON(File file, JSONObject value) {
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    output.write(value.toString().getBytes("UTF-8"));
                                    output.getFD().sync();
                                } catch (IOException error) {
                                    throw sneakyThrow(error);
                                }
                            }
                        },
                        new OfflineEventsSignature(),
                        new OfflineEventsFetch.Transport() {
                            public byte[] get(String url, int timeout, int maximum) {
                                try {
                                    return download(url, timeout, maximum);
                                } catch (IOException error) {
                                    throw sneakyThrow(error);
                                }
                            }
                        },
                        new OfflineEventsFetch.Clock() {
                            public long monotonicMillis() {
                                return SystemClock.elapsedRealtime();
                            }
                        },
                        LOG, "android", OfflineBackend.appVersion(app).replaceFirst("-private$", ""));
            } catch (Exception unavailable) {
                // Unconfigured, the runtime serves the packaged content.
                LOG.note("Content: installed rules unavailable; using packaged content");
            }
            if (!OfflineContentRuntime.activate())
                throw new IOException("The original game assets need recovery. Restart the app; your saves are kept.");
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Checks the content host on a worker thread; the runtime limits how often. A host activity,
     * if given and still shown, hears when an update is ready for the next start.
     */
    public static void check(final Activity host, final boolean force) {
        WORK.submit(new Runnable() {
            public void run() {
                if (!OfflineContentRuntime.refresh(force) || host == null) return;
                MAIN.post(new Runnable() {
                    public void run() {
                        if (host.isFinishing() || host.isDestroyed()) return;
                        Toast.makeText(host, "New content is ready. It applies the next time the game starts.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Only the content feed and hash-named content images are fetched. Redirects are not
     * followed, and the body is read up to maxBytes within the timeout.
     */
    static byte[] download(String url, int timeoutMillis, int maxBytes) throws IOException {
        if (!url.matches("https://dl\\.content\\.example/(?:content(?:-test)?\\.json|content/[a-f0-9]{64}\\.(?:png|jpg|jpeg))"))
            throw new IOException("Invalid content URL");
        return OfflineEventsAndroid.fetch(url, timeoutMillis, maxBytes, "Content");
    }

    private static File root(Context context) throws IOException {
        return new File(context.getFilesDir(), "forge-content").getCanonicalFile();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
