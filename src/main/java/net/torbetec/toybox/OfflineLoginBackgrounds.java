/*
 * Prepares login background images on local storage and pushes per-account background choices into
 * native code. The constructor reads a bundled JSON catalog and verifies that it covers every key.
 * It recopies each image from assets when the stored file is missing or its SHA-256 differs, and
 * records key-to-path pairs in paths. selections() turns a message into an ordered id-to-key map,
 * and apply() packs that map into a direct buffer and hands it to configureNative on the Cocos2d-x
 * GL thread. A successful apply is remembered in installed, so repeat calls with the same choices
 * do nothing.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Extracts the verified login artwork and installs the per-account choices
// into the native renderer on Cocos2d-x's GL thread.
public final class OfflineLoginBackgrounds {
	// Known login background identifiers. Index zero is the default.
	static final String DEFAULT = "201910_top_loginbonus";
	static final String[] KEYS = {
		DEFAULT, "201910_anime_logbo_1", "201910_anime_logbo_2",
		"201910_anime_logbo_3", "201910_anime_logbo_4",
		"201910_anime_logbo_5", "201910_anime_logbo_6",
		"201912_1000k_dl_loginbonus", "201912_top_christmas",
		"202001_top_new_year", "202001_top_live", "202002_top_spring_festival",
		"202002_top_os_3rd", "202002_top_valentine",
		"202002_top_100day_login_bonus", "202003_beginner_logbo_1",
		"202003_beginner_logbo_2", "202003_beginner_logbo_3",
		"202004_top_3000k_dl", "202005_lisbeth_birthday",
		"202002_top_rt_sinon", "202011_aincrad_completed_login_bonus",
		"202012_top_5000k", "202005_top_fistweapon_login_bonus",
		"202007_top_lycoris_logbo", "202007_leafa_login_bonus",
		"202007_top_summer_login_bonus", "202008_top_kirito_login_bonus",
		"202009_top_loginbonus", "202010_silica_birthday",
		"202010_top_1st_anniversary_countdown_logbo",
		"202010_top_1st_anniversary_logbo", "202012_christmas_login_bonus",
		"202101_newyear_login_bonus", "bg_saop_movie", "bg_2nd_anniv",
		"202112_kikuoka_birthday", "bg_kirito_ggo_wizard",
		"bg_season7_logbo_01", "bg_season7_logbo_02",
		"bg_saop_movie_2", "bg_20221202_cp"
	};

	/**
	 * Filled only by the constructor; because entries are distinct, valid and equal in number to
	 * KEYS, every valid key ends up with exactly one path here.
	 */
	private final Map paths = new HashMap();
	/**
	 * Starts empty, and a map's toString is never empty, so the first apply always reaches native
	 * code.
	 */
	private String installed = "";

	OfflineLoginBackgrounds(Context context)
	    throws IOException, JSONException {
		JSONObject index = new JSONObject(OfflineState.read(
		    context.getAssets().open("offline/login-backgrounds/index.json")));
		// Only catalog schema 1 is understood.
		if (index.getInt("schema") != 1)
			throw new IOException("Login background catalog version");
		File directory = new File(context.getFilesDir(), "forge-login-backgrounds")
		    .getCanonicalFile();
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot prepare login artwork");
		JSONArray choices = index.getJSONArray("choices");
		if (choices.length() != KEYS.length)
			throw new IOException("Login artwork catalog incomplete");
		for (int i = 0; i < choices.length(); ++i) {
			JSONObject choice = choices.getJSONObject(i);
			String key = choice.getString("key");
			String name = choice.getString("file");
			String hash = choice.getString("sha256");
			if (!valid(key) || paths.containsKey(key) ||
			    !name.matches("[A-Za-z0-9_]+\\.(png|jpg)") ||
			    !hash.matches("[0-9a-f]{64}"))
				throw new IOException("Invalid login artwork");
			File target = new File(directory, name);
			// If the canonical and absolute forms differ, for example because the target is a
			// symlink, the path is refused.
			if (!target.getCanonicalFile().equals(target.getAbsoluteFile()))
				throw new IOException("Unsafe login artwork path");
			// The stored file is rehashed on every construction and replaced from assets when it
			// is missing or its hash differs.
			if (!target.isFile() || !hash.equals(OfflineContent.streamHash(
			    new FileInputStream(target)))) {
				OfflineContent.verifiedCopy(context.getAssets().open(
				    "offline/login-backgrounds/" + name), target, hash);
			}
			paths.put(key, target.getAbsolutePath());
		}
	}

	static boolean valid(String key) {
		for (String item : KEYS) if (item.equals(key)) return true;
		return false;
	}

	// Entry 0 holds the common background; every set binds its id to a
	// background, falling back to the common one.
	static LinkedHashMap selections(JSONObject message)
	    throws IOException, JSONException {
		LinkedHashMap result = new LinkedHashMap();
		String fallback = message.optString("loginBackground", DEFAULT);
		if (!valid(fallback)) throw new IOException("Unknown login background");
		// Id 0 is reserved for the common background; user ids must be positive, so they can never
		// collide with it.
		result.put(Long.valueOf(0), fallback);
		JSONArray sets = message.optJSONArray("sets");
		// At most 256 sets, so the map holds at most 257 entries and the buffer is at most 8 + 257
		// × 264 = 67,856 bytes.
		if (sets != null && sets.length() > 256)
			throw new IOException("Too many login backgrounds");
		for (int i = 0; sets != null && i < sets.length(); ++i) {
			JSONObject set = sets.getJSONObject(i);
			// A set without its own background inherits the common one.
			String key = set.optString("background", fallback);
			long user = set.getLong("id");
			if (user <= 0 || result.containsKey(Long.valueOf(user)) ||
			    !valid(key))
				throw new IOException("Invalid login background binding");
			result.put(Long.valueOf(user), key);
		}
		return result;
	}

	static native int configureNative(ByteBuffer selections);

	// Each entry is passed as an 8-byte id followed by a NUL-padded 256-byte path.
	synchronized void apply(JSONObject application) throws IOException,
	    ClassNotFoundException, IllegalAccessException, InterruptedException,
	    NoSuchMethodException, InvocationTargetException, JSONException {
		LinkedHashMap selections = selections(application);
		// The map's string form acts as a change key: identical ids, keys and order give an
		// identical string.
		String encoded = selections.toString();
		if (encoded.equals(installed)) return;
		// The layout is an 8-byte count followed by 264 bytes per entry; two entries need 8 + 2 ×
		// 264 = 536 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(
		    8 + selections.size() * 264).order(ByteOrder.nativeOrder());
		buffer.putLong(selections.size());
		for (Map.Entry entry: (Set<Map.Entry>)selections.entrySet()) {
			// The key was checked by valid(), so the constructor guarantees a stored path exists.
			byte[] path = ((String)paths.get(entry.getValue()))
			    .getBytes("UTF-8");
			// A limit of 254 leaves at least two NUL bytes in each 256-byte slot.
			if (path.length > 254)
				throw new IOException("Login background path too long");
			buffer.putLong(((Long)entry.getKey()).longValue()).put(path);
			for (int i = path.length; i < 256; ++i) buffer.put((byte)0);
		}
		// Flipping sets the limit to the written length and the position back to zero for the
		// native reader.
		buffer.flip();
		final CountDownLatch latch = new CountDownLatch(1);
		final int[] result = new int[1];
		// If the GL thread picks up the task more than two seconds later, the native call is
		// skipped, result stays 0 and apply throws.
		final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
		Class.forName("org.cocos2dx.lib.Cocos2dxHelper")
		    .getMethod("runOnGLThread", java.lang.Runnable.class)
		    .invoke(null, new java.lang.Runnable() { public void run() {
			try {
				if (System.nanoTime() <= deadline) {
					System.loadLibrary("forge_backgrounds");
					result[0] = configureNative(buffer);
				}
			} catch (Throwable ignored) {
				// -10 marks a failure loading the library or inside the native call.
				result[0] = -10;
			} finally { latch.countDown(); }
		}});
		// Success requires the task to finish within three seconds and native code to return 1;
		// installed is left unchanged otherwise, so the next call retries.
		if (!latch.await(3, TimeUnit.SECONDS) || result[0] != 1)
			throw new IOException("Login artwork renderer unavailable (" +
			    result[0] + ")");
		installed = encoded;
	}
}
