/*
 * Swaps scout animation clips for downloaded movie files that pass a format check, and hands their
 * paths to native code. install copies the animation JSON and builds a cache whose fetcher
 * downloads over HTTPS under a deadline and whose check calls inspect. opened queues prepare on
 * one worker thread, with at most one job pending. prepare picks an asset per step and route,
 * prunes the cache once and publishes a table with no paths once. It then ensures each clip and
 * publishes again after each success. publish packs paths and binding rows into a direct buffer
 * and passes it to configureNative on the engine's GL thread.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineScoutMovies {
	/**
	 * A single thread runs prepare jobs one after another, and the queued flag keeps at most one
	 * pending.
	 */
	private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
	/**
	 * A step's index is the stage number written into binding rows, except index 7, which is
	 * written as 8.
	 */
	private static final String[] STEPS = { "character_greeting", "character_elevator", "character_airy_cutin", "weapon_opening", "character_last_1", "character_last_2", "character_pre_cutin", "character_opening" };
	/**
	 * A route's index plus one is the route written into binding rows.
	 */
	private static final String[] ROUTES = { "r2", "r3", "r4", "r4_1", "r4_2", "r4_3plus" };
	/**
	 * Weak keys let remembered objects be collected, and the synchronized wrapper guards the
	 * non-thread-safe WeakHashMap.
	 */
	private static final Map FAILED_SCALES = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Set only by install, so null means install has not run.
	 */
	private static OfflineScoutMovieCache CACHE;
	private static JSONArray ANIMATIONS = new JSONArray();
	/**
	 * True from when opened submits a job until that job's finally block clears it.
	 */
	static boolean queued;
	private static boolean pruned;
	private static boolean initialPublished;

	private OfflineScoutMovies() {
	}

	/**
	 * Rejects a file unless it has exactly one H.264 track at 1280x720 whose duration is within
	 * 100 ms of durationMs, plus at most one AAC track with at most two channels. Example: a track
	 * of 5,050,000 us is 5050 ms, so durationMs 5000 passes and 4940 fails.
	 */
	static void inspect(File file, JSONObject metadata) throws IOException, JSONException {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(file.getAbsolutePath());
			// More than two tracks cannot be one video plus one audio, so this fails before any
			// format is read.
			if (extractor.getTrackCount() > 2)
				throw new IOException("Scout movie tracks");
			int video = 0, audio = 0;
			for (int index = 0; index < extractor.getTrackCount(); index++) {
				MediaFormat format = extractor.getTrackFormat(index);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
					video++;
					if (format.getInteger(MediaFormat.KEY_WIDTH) != 1280
							|| format.getInteger(MediaFormat.KEY_HEIGHT) != 720
							|| Math.abs((format.getLong(MediaFormat.KEY_DURATION) / 1000L) - metadata.getLong("durationMs")) > 100L)
						throw new IOException("Scout movie dimensions/timing");
				} else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
					audio++;
					if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 2)
						throw new IOException("Scout movie audio");
				} else
					throw new IOException("Scout movie codec");
			}
			if (video != 1 || audio > 1)
				throw new IOException("Scout movie video missing");
		} finally {
			// Releasing in finally frees the extractor even when a check throws.
			extractor.release();
		}
	}

	static synchronized void install(Context context, JSONArray animations) throws IOException,
			JSONException {
		// The synchronized method plus this check make later calls no-ops, so the first call's
		// animations are kept.
		if (CACHE != null) return;
		// The string round trip gives a deep copy, so later edits to the caller's array do not
		// change selection.
		ANIMATIONS = new JSONArray(animations.toString());
		File directory = new File(context.getFilesDir().getCanonicalFile(), "forge-creator/movies");
		CACHE = new OfflineScoutMovieCache(directory, new OfflineScoutMovieCache.Fetch() {
			@Override public InputStream open(String assetId, int maximumBytes) throws IOException {
				HttpsURLConnection connection = (HttpsURLConnection) new URL(
						"https://downloads.example/creator/assets/" + assetId + ".mp4")
						.openConnection();
				// A redirect is not followed, and its 3xx code then fails the 200 check below.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// An uncompressed body means the Content-Length compared below is the file's own
				// size.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("User-Agent", "SAOUB-Forge/1.6.0");
				try {
					// An unknown length is reported as -1 and passes this check.
					if (connection.getResponseCode() != 200
							|| connection.getContentLengthLong() > maximumBytes)
						throw new IOException("Scout movie unavailable");
					// Whole download must finish within 60 seconds.
					final long deadline = System.nanoTime() + 60000000000L;
					return new FilterInputStream(connection.getInputStream()) {
						// The deadline is checked before each block read, so a stalled or slow
						// body fails here.
						@Override public int read(byte[] buffer, int offset, int length) throws IOException {
							if (System.nanoTime() > deadline)
								throw new IOException("Scout movie deadline");
							return super.read(buffer, offset, length);
						}

						// Closing the stream also disconnects, so the caller owns the connection
						// once the stream is returned.
						@Override public void close() throws IOException {
							try {
								super.close();
							} finally {
								connection.disconnect();
							}
						}
					};
				} catch (Exception exception) {
					// No stream reaches the caller on this path, so the connection is closed here.
					connection.disconnect();
					throw exception;
				}
			}
		}, new OfflineScoutMovieCache.Check() {
			@Override public void check(File file, JSONObject metadata) throws IOException, JSONException {
				OfflineScoutMovies.inspect(file, metadata);
			}
		});
		Log.i("ForgeScoutMovies", "Initialized animation scouts=" + ANIMATIONS.length());
	}

	static void prepare() throws IOException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, JSONException {
		// Keying by sha256 removes assets shared by several steps or routes, and insertion order
		// becomes the clip order used by publish.
		LinkedHashMap selected = new LinkedHashMap();
		for (int index = 0; index < ANIMATIONS.length(); index++) {
			JSONObject animation = ANIMATIONS.getJSONObject(index).getJSONObject("animation");
			for (String step : STEPS)
				for (int route = 0; route < ROUTES.length; route++) {
					JSONObject asset = select(animation, step, route);
					if (asset != null) selected.put(asset.getString("sha256"), asset);
				}
		}
		// The clip table holds at most 32 entries, and publish uses handle 32 to point past its
		// end.
		if (selected.size() > 32)
			throw new IOException("Scout clip count");
		if (!pruned) {
			// Drops cached files outside the selected set, once per process.
			CACHE.prune(selected.keySet());
			pruned = true;
		}
		LinkedHashMap paths = new LinkedHashMap();
		if (!initialPublished) {
			// With no paths yet, this binds only rows that need no verified clip, before any
			// download starts.
			publish(paths);
			initialPublished = true;
		}
		for (Map.Entry<String, JSONObject> entry : (Set<Map.Entry<String, JSONObject>>) selected.entrySet())
			try {
				// A failure here only skips this hash, and the remaining clips are still tried.
				paths.put(entry.getKey(), CACHE.ensure(entry.getValue()));
				Log.i("ForgeScoutMovies", "Verified clip " + entry.getKey().substring(0, 12)
						+ " bytes=" + ((File) paths.get(entry.getKey())).length());
				// Publishes again after each clip, so native code gets clips as they are verified.
				// Insertion order keeps the earlier handles stable.
				publish(paths);
			} catch (Exception exception) {
				Log.w("ForgeScoutMovies", "Using original clip: " + entry.getKey().substring(0, 12),
						exception);
			}
	}

	private static void publish(LinkedHashMap paths) throws IOException, ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			JSONException {
		// Each row: price, stage, scale or route, clip index.
		ArrayList bindings = new ArrayList();
		// A hash's position here is both its handle in the rows and its slot in the path table.
		ArrayList hashes = new ArrayList(paths.keySet());
		for (int index = 0; index < ANIMATIONS.length(); index++) {
			JSONObject scout = ANIMATIONS.getJSONObject(index);
			JSONObject animation = scout.getJSONObject("animation");
			JSONArray prices = scout.getJSONArray("prices");
			// Adds stage 7 rows with handle 0 for each scale from 1 to 3 and each price.
			if (!animation.getBoolean("tapPrompt"))
				for (int scale = 1; scale <= 3; scale++)
					for (int price = 0; price < prices.length(); price++)
						bindings.add(new long[] { prices.getLong(price), 7L, scale, 0L });
			// A missing openingMode counts as afterTap, so stage 9 rows are added unless the mode
			// is immediate.
			if (!"immediate".equals(animation.optString("openingMode", "afterTap")))
				for (int scale = 1; scale <= 3; scale++)
					for (int price = 0; price < prices.length(); price++)
						bindings.add(new long[] { prices.getLong(price), 9L, scale, 0L });
			for (int stage = 10; stage <= 11; stage++) {
				// A missing flag defaults to true and skips the stage, so rows are added only when
				// subtitles (stage 10) or nativeElevator (stage 11) is explicitly false.
				if (animation.optBoolean(stage == 10 ? "subtitles" : "nativeElevator", true)) continue;
				for (int scale = 1; scale <= 3; scale++)
					for (int price = 0; price < prices.length(); price++)
						bindings.add(new long[] { prices.getLong(price), stage, scale, 0L });
			}
			for (int stage = 0; stage < STEPS.length; stage++)
				for (int route = 0; route < ROUTES.length; route++) {
					JSONObject step = animation.getJSONObject("clips").optJSONObject(STEPS[stage]);
					// Routes r2 to r4 are tried for every step, and later routes only when the
					// step names them.
					if (route < 3 || step != null && step.has(ROUTES[route])) {
						JSONObject asset = select(animation, STEPS[stage], route);
						// Example: an asset whose hash sits third in hashes gets handle 2, and an
						// unverified asset gets -1.
						int handle = asset == null ? -1 : hashes.indexOf(asset.getString("sha256"));
						if (handle < 0 && route < 3) continue;
						// Index past the clip table for extra routes without a verified clip.
						if (handle < 0) handle = 32;
						// Despite the loop variable's name, this writes one row per price. Writing
						// step 7 as stage 8 keeps these rows off stage 7, which the tapPrompt rows
						// use.
						for (int scale = 0; scale < prices.length(); scale++)
							bindings.add(new long[] { prices.getLong(scale), stage == 7 ? 8 : stage, route + 1, handle });
					}
				}
		}
		if (bindings.size() > 4096)
			throw new IOException("Scout movie binding count");
		// Layout: two counts, NUL-padded 384-byte paths, then rows of four longs.
		final ByteBuffer binary = ByteBuffer.allocateDirect(16 + hashes.size() * 384 + bindings.size() * 32).order(ByteOrder.nativeOrder());
		binary.putLong(hashes.size()).putLong(bindings.size());
		for (Object value : hashes) {
			byte[] path = ((File) paths.get(value)).getAbsolutePath().getBytes("UTF-8");
			// Allowing at most 383 bytes leaves at least one NUL after each path.
			if (path.length >= 384) throw new IOException("Scout movie path length");
			binary.put(path);
			for (int length = path.length; length < 384; length++) binary.put((byte) 0);
		}
		for (Object value : bindings)
			for (long field : (long[]) value) binary.putLong(field);
		// Flipping sets the limit to the bytes written and the position to 0 for the native
		// reader.
		binary.flip();
		Class helper = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
		// The engine helper is reached by reflection, and the runnable runs on its GL thread.
		helper.getMethod("runOnGLThread", Runnable.class).invoke(null, new Runnable() {
			@Override public void run() {
				try {
					System.loadLibrary("forge_summons");
					int result = OfflineScoutMovies.configureNative(binary);
					// Any load failure or result other than 1 is only logged.
					if (result != 1)
						throw new IOException("Scout movie native compatibility: " + result);
					Log.i("ForgeScoutMovies", "Native movie bindings ready: paths="
							+ binary.getLong(0) + " rows=" + binary.getLong(8));
				} catch (Throwable exception) {
					Log.w("ForgeScoutMovies", "Original native animations retained", exception);
				}
			}
		});
	}

	static native int configureNative(ByteBuffer binary);

	/**
	 * Looks up the clip for a step and route. If a route past r4 is missing it falls back to r4,
	 * and otherwise to default. Example: a missing r4_2 with r4 present gives r4, while a missing
	 * r3 gives default. Returns null if the step, clip or asset is absent.
	 */
	private static JSONObject select(JSONObject animation, String step, int route) {
		JSONObject clips = animation.optJSONObject("clips");
		JSONObject stage = clips.optJSONObject(step);
		if (stage == null) return null;
		String key = ROUTES[route];
		if (!stage.has(key))
			key = route >= 3 && stage.has(ROUTES[2]) ? ROUTES[2] : "default";
		JSONObject clip = stage.optJSONObject(key);
		if (clip == null) return null;
		return clip.optJSONObject("asset");
	}

	public static synchronized void opened() {
		// Does nothing before install, while a job is pending, or when there are no animations.
		if (CACHE == null || queued || ANIMATIONS.length() == 0) return;
		queued = true;
		WORK.submit(new Runnable() {
			@Override public void run() {
				try {
					prepare();
				} catch (Exception exception) {
					Log.w("ForgeScoutMovies", "Original animations retained", exception);
				} finally {
					// Locking on the class matches the synchronized opened, so clearing the flag
					// is ordered with the next call.
					synchronized (OfflineScoutMovies.class) {
						queued = false;
					}
				}
			}
		});
	}

	public static void selected(String route, int scale) {
		OfflineScoutMovieIntro.selected(route, scale);
	}

	/**
	 * Returns true for an object whose mVideoUri or mVideoFilePath field points at a cached movie
	 * named by 64 hex digits, and remembers it for later calls.
	 */
	public static boolean suppressDialog(Object contact) {
		if (contact == null) return false;
		if (FAILED_SCALES.containsKey(contact)) return true;
		for (String name : new String[] { "mVideoUri", "mVideoFilePath" })
			try {
				// getDeclaredField reads only the runtime class, so fields inherited from a
				// superclass are not found. Any exception is swallowed and the next name is tried.
				Field field = contact.getClass().getDeclaredField(name);
				field.setAccessible(true);
				Object value = field.get(contact);
				if (value != null && value.toString().matches("(?:file://)?/data/(?:user/[0-9]+|data)/com\\.(?:bandainamcoent\\.saoubf|reforgeproject\\.tester)/files/forge-creator/movies/[a-f0-9]{64}\\.mp4")) {
					FAILED_SCALES.put(contact, Boolean.TRUE);
					return true;
				}
			} catch (Exception ignored) {
			}
		return false;
	}
}
