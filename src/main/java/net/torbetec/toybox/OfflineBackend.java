/*
 * Answers the game's local API routes from on-device save slots and JSON catalogs, and also serves
 * the forge menu, cloud save sync, code redemption, shop, event notice and backup entry points.
 * Most public entry points lock on the class, resolve the selected save through slots(), and build
 * a fresh OfflineState over it with store(). Catalogs come from asset(), which reads through the
 * calling thread's scope when one is installed, or through size-bounded caches otherwise. Scopes
 * are installed by respond, calendarSnapshot, shopCatalog and forge. The static slot manager, the
 * seed and several index caches are shared by every caller.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineBackend {

	/**
	 * True when the VM heap limit is under 384 MiB (402,653,184 bytes). It sets the economy cache
	 * budget to 0 and shrinks the static catalog bank from 8 MiB to 512 KiB.
	 */
	private static final boolean SMALL_HEAP = Runtime.getRuntime().maxMemory() < 384L * 1024L * 1024L;
	/**
	 * Holds the parsed economy.json when loadAsset reads it as a single stream. The budget is
	 * 6,291,456 bytes on larger heaps.
	 */
	private static final OfflineCatalogCache ECONOMY_CATALOG = new OfflineCatalogCache(SMALL_HEAP ? 0 : 6 * 1024 * 1024);
	/**
	 * Backs missionContent. Its source hands over the merged mission content as a string under a
	 * 512 KiB budget.
	 */
	private static final OfflineCatalogCache MISSION_CATALOG = new OfflineCatalogCache(512 * 1024);
	/**
	 * Holds every parsed catalog other than economy.json, keyed by the file name passed to
	 * getParsed.
	 */
	private static final OfflineCatalogCache.Bank STATIC_CATALOGS =
			new OfflineCatalogCache.Bank(SMALL_HEAP ? 512 * 1024 : 8 * 1024 * 1024);
	/**
	 * Per-thread slot for the current OfflineCatalogCache.Scope. It is raw, so readers cast the
	 * value. When it is empty, asset() falls through to loadAsset for each call.
	 */
	private static final ThreadLocal ASSETS = new ThreadLocal();
	/**
	 * Holds encoded responses for the routes it accepts. codeAction, forge and every route it does
	 * not accept clear it.
	 */
	private static final OfflineWarBoardCache WAR_BOARD_CACHE = new OfflineWarBoardCache();
	/**
	 * Economy keys filled from pass-content.json. They are registered as lazy sections in the
	 * sectioned path and copied in one by one in the eager path.
	 */
	static final String[] PASS_KEYS = new String[] { "eventPassRewards", "rewardNames", "seasonPass",
			"seasonTicketContracts", "imaginationExchange" };
	/**
	 * Pairs of economy key and catalog file. The sectioned path registers only the first element
	 * of each pair, and it skips the last two when the timeline is disabled, just as the eager
	 * path does.
	 */
	static final String[][] ECONOMY_LINKS = new String[][] {
			{ "progressionPolicy", "progression-policy.json" },
			{ "exchangeShops", "exchange-shops.json" },
			{ "permanentMissions", "permanent-missions.json" },
			{ "wouContent", "wou-content.json" },
			{ "rankingContent", "ranking-content.json" },
			{ "phase36Schedule", "forge-banner-schedule.json" },
			{ "calendarRules", "calendar-rules.json" }
	};

	/**
	 * Contents of offline/user-pull.json, read once by seed() and passed to every OfflineState
	 * this class builds.
	 */
	private static String USER_SEED;
	/**
	 * Current slot manager. It stays null until the first slots() call, and cloudLocal may reset
	 * it to null so the next call reopens the slots from disk.
	 */
	private static OfflineSlots slots;
	/**
	 * wou-content.json is assigned only here and only once, so asset() returns this same object
	 * for the life of the process, bypassing the scope and both caches.
	 */
	private static JSONObject WAR_CATALOG;
	/**
	 * Cached mission owner index, rebuilt when either serial below differs from the live serial.
	 * The -1 starting values force a build on the first call.
	 */
	private static JSONObject missionOwnerIndex;
	private static long missionIndexContent = -1L;
	private static long missionIndexCreator = -1L;
	/**
	 * Cached subset of quest-definitions.json for repair. It is valid only for the stage key and
	 * the two serials stored next to it.
	 */
	private static JSONObject repairQuests;
	private static String repairStage;
	private static long repairContentSerial;
	private static long repairCreatorSerial;
	/**
	 * Native login catalog loaded on first use and kept for the process.
	 */
	private static JSONObject NATIVE_LOGIN_CATALOG;
	/**
	 * Remembers the gameplay token, home sources, pull time and next refresh of the last full home
	 * preparation. Any failed request resets it.
	 */
	static final OfflineHomeRefresh HOME_REFRESH = new OfflineHomeRefresh();
	/**
	 * Random per-process identifier passed with wall-clock and elapsed readings to clock
	 * checkpoints.
	 */
	static final String CLOCK_SESSION = UUID.randomUUID().toString();
	/**
	 * Elapsed-realtime mark that respond sets both at its start and in its finally block.
	 * automaticBackup waits 15 seconds past it.
	 */
	private static long lastRequestFinishedMs = SystemClock.elapsedRealtime();

	/**
	 * Returns the versionName of this app's own package. The cloud archive description and backup
	 * use it.
	 */
	static String appVersion(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * Returns a parsed catalog by file name. wou-content.json is loaded once into WAR_CATALOG.
	 * Other names go through the thread's scope when one is installed, or straight to loadAsset
	 * otherwise.
	 */
	static JSONObject asset(Context context, String name) throws IOException, JSONException {
		if (name.equals("wou-content.json")) {
			if (WAR_CATALOG == null) {
				WAR_CATALOG = OfflineJsonIO.read(catalogInput(context, "wou-content.json"));
			}
			return WAR_CATALOG;
		}
		// With a scope, the loader handed to it ignores its file argument and loads the outer
		// name. A miss in the scope therefore costs one loadAsset call for that name.
		OfflineCatalogCache.Scope scope = (OfflineCatalogCache.Scope) ASSETS.get();
		return scope == null ? loadAsset(context, name)
				: scope.get(name, new OfflineCatalogCache.Loader() {
					@Override
					public JSONObject load(String file) throws IOException, JSONException {
						return loadAsset(context, name);
					}
				});
	}

	/**
	 * Decides and captures the backup job under the class lock, so synchronized entry points
	 * cannot change slot files during capture. job.run() executes after the lock is released.
	 */
	public static void automaticBackup(Context context) {
		try {
			OfflineAutoBackup.Job job;
			synchronized (OfflineBackend.class) {
				// Skips when no slots are open, the slot is not loaded, or the last request
				// finished under 15,000 ms ago. For example, a request ending at 100,000 ms
				// followed by a call at 110,000 ms gives 10,000 < 15,000, so no backup is taken.
				if (slots == null || !slots.isLoaded()
						|| SystemClock.elapsedRealtime() - lastRequestFinishedMs < 15L * 1000L) {
					return;
				}
				OfflineState state = store(context, seed(context));
				// This is the same read-only check other entry points use to refuse slot changes
				// while a battle is running.
				if (state.slotChangeReadOnly()) {
					return;
				}
				// getExternalFilesDir returns null when shared storage is unavailable, so the
				// backup is skipped rather than written elsewhere.
				File root = context.getExternalFilesDir("ForgeBackups");
				if (root == null) {
					return;
				}
				// Stages files in the cache directory and tags the job with the save revision and
				// the version string from build.json.
				job = OfflineAutoBackup.capture(slots, root,
						new File(context.getCacheDir(), "forge-backup-staging"), state.revision(),
						asset(context, "build.json").getString("version"));
			}
			// capture may return null when there is nothing to back up. Only a successful run logs
			// the event and refreshes gifts.
			if (job != null && job.run()) {
				OfflineBetaLogStore.event("automaticBackup",
						new JSONObject().put("slot", job.slot).put("revision", job.revision));
				OfflineEventsAndroid.refreshGifts(context);
			}
		} catch (Exception failure) {
			// Any failure is logged by class name only. The next call retries from scratch.
			Log.w("SAOARS_LOCAL",
					"Automatic backup deferred: " + failure.getClass().getSimpleName());
		}
	}

	/**
	 * Finds the current activity through the static getActivity method of the Cocos2d-x helper
	 * class by reflection, then reads the balance from the selected save. Any failure yields a
	 * JSON body with all three gem balances at zero.
	 */
	public static synchronized String balance() {
		try {
			Class helper = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
			Context context = (Context) helper.getMethod("getActivity").invoke(null);
			return store(context, seed(context)).balance();
		} catch (Exception ignored) {
			return "{\"result\":\"OK\",\"entry\":{"
					+ "\"balance_charge_gem\":0,\"balance_free_gem\":0,"
					+ "\"balance_total_gem\":0}}";
		}
	}

	/**
	 * Builds a diagnostic snapshot of the active slot from the save file on disk. includeInternal
	 * also adds the whole parsed save.
	 */
	public static synchronized JSONObject betaSnapshot(Context context, boolean includeInternal)
			throws IOException, NoSuchAlgorithmException, JSONException {
		File file = slots(context).file();
		JSONObject save = OfflineJsonIO.read(file);
		JSONObject forge = save.getJSONObject("forge");
		JSONObject timeline = forge.getJSONObject("timeline");
		JSONObject settings = new JSONObject();
		// Only these three forge settings are copied into the summary. Any other setting stays out
		// of the snapshot.
		String[] allowedSettings = { "pace", "rpgMode", "gemMultiplier" };
		for (int i = 0; i < allowedSettings.length; i++) {
			String name = allowedSettings[i];
			if (forge.getJSONObject("settings").has(name))
				settings.put(name, forge.getJSONObject("settings").get(name));
		}
		JSONObject summary = new JSONObject()
				.put("activeSlot", slots(context).view().getInt("active"))
				.put("slotName", slots(context).view().getString("name"))
				.put("slotType", OfflineSlotPolicy.type(save))
				.put("settings", settings)
				.put("timelinePosition", timeline.opt("position") == null ? JSONObject.NULL : timeline.opt("position"))
				.put("loginDays", forge.optLong("loginDays"))
				.put("saveSchema", save.optInt("schema"))
				.put("forgeSchema", forge.optInt("forgeSchema"))
				.put("timelineSchema", timeline.optInt("timelineSchema"))
				.put("revision", save.optLong("revision"));
		summary.put("state", OfflineBetaLogStore.stateContext(save));
		JSONObject diagnostics = new JSONObject();
		try {
			JSONObject shops = asset(context, "exchange-shops.json");
			JSONObject catalog = shops.getJSONObject("shops");
			JSONObject kinds = new JSONObject();
			// Records one shop per kind: the first shop of each kind in key iteration order is
			// checked for availability and native read state.
			HashSet seen = new HashSet();
			Iterator<String> keys = catalog.keys();
			while (keys.hasNext()) {
				String shopId = keys.next();
				JSONObject shop = catalog.getJSONObject(shopId);
				String kind = shop.getString("kind");
				if (seen.add(kind)) {
					kinds.put(shopId, new JSONObject().put("kind", kind)
							.put("expectedAvailable", OfflineExchangeShops.available(save, shops, shop))
							.put("nativeReadState", OfflineEventHome.exchangeDiagnostic(Integer.parseInt(shopId))));
				}
			}
			diagnostics.put("shops", kinds);
			JSONObject manifest = new JSONObject();
			// Compares the expected SHA-256 from the bundled manifest with the hash of the file in
			// internal storage, for item.enc and imagination.enc only.
			List entries = OfflineContent.manifestEntries(context.getAssets().open("offline/content/manifest.json"));
			for (Object entryValue : entries) {
				OfflineContent.Entry entry = (OfflineContent.Entry) entryValue;
				if (!entry.asset.equals("item.enc") && !entry.asset.equals("imagination.enc")) continue;
				File asset = new File(context.getFilesDir(), entry.path);
				JSONObject item = new JSONObject().put("expected", entry.sha256).put("exists", asset.isFile());
				// The actual hash is added only when the file exists, so a missing file shows
				// exists false with no actual value.
				if (asset.isFile()) item.put("actual", OfflineContent.streamHash(new FileInputStream(asset)));
				manifest.put(entry.asset, item);
			}
			diagnostics.put("assets", manifest);
		} catch (Exception failure) {
			// A failure anywhere in the diagnostics records just the exception's simple class
			// name. The summary is still returned.
			diagnostics.put("error", failure.getClass().getSimpleName());
		}
		summary.put("exchangeDiagnostics", diagnostics);
		JSONObject snapshot = new JSONObject().put("summary", summary);
		// The save file is read a second time here, through OfflineState.read, rather than reusing
		// the JSON parsed above.
		if (includeInternal) snapshot.put("save", OfflineState.read(new FileInputStream(file)));
		return snapshot;
	}

	/**
	 * Runs the calendar preparation at the current time in whole Unix seconds.
	 */
	static boolean calendar(Context context, OfflineState state)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException,
			ParseException, JSONException {
		return calendar(context, state, System.currentTimeMillis() / 1000L);
	}

	/**
	 * Configures element filters even when the timeline is off, then applies live events, social,
	 * gifts, cathedral, ordinal, war, calendar, exploration keys and passes in that order. It
	 * returns true when the visible mission window or display tables moved.
	 */
	static boolean calendar(Context context, OfflineState state, long nowSeconds)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException,
			ParseException, JSONException {
		OfflineNativeFilters.configure(asset(context, "element-filters.json"));
		if (!calendarEnabled(context)) return false;
		state.liveEvents(OfflineEventsRuntime.snapshot(),
				asset(context, "live-event-catalog.json"), OfflineEventsRuntime.log());
		state.prepareSocial(slots(context).active());
		state.nativeLoginCatalog(nativeLoginCatalog(context));
		state.prepareLiveGifts(OfflineGiftsRuntime.snapshot(),
				asset(context, "economy.json"), asset(context, "live-event-catalog.json"),
				nowSeconds);
		// The baseline is taken after live events and gifts are applied, so only changes made by
		// the later steps count toward the return value.
		JSONObject before = state.calendarDisplayTables();
		String beforeWindow = state.missionWindow();
		state.prepareCathedral(asset(context, "forge-cathedral.json"), nowSeconds);
		state.prepareOrdinal(asset(context, "forge-ordinal.json"), nowSeconds);
		state.prepareWar(asset(context, "wou-content.json"),
				asset(context, "economy.json"), nowSeconds);
		state.prepareCalendar(asset(context, "forge-banner-schedule.json"),
				asset(context, "scout-content.json"), asset(context, "event-content.json"),
				nowSeconds, asset(context, "wou-content.json"));
		state.prepareExplorationKeys(asset(context, "economy.json"));
		state.preparePasses(asset(context, "economy.json"), false);
		// A change in either part is enough. For example, a window that goes from one key to
		// another returns true even when the tables are equal.
		return !beforeWindow.equals(state.missionWindow())
				|| !OfflineState.sameJson(before, state.calendarDisplayTables());
	}

	/**
	 * Reads timelineEnabled from phase36.json. getBoolean throws when the key is absent, and
	 * callers pass that failure on.
	 */
	private static boolean calendarEnabled(Context context) throws IOException, JSONException {
		return asset(context, "phase36.json").getBoolean("timelineEnabled");
	}

	/**
	 * Installs a fresh catalog scope for this call and restores the caller's scope afterwards, so
	 * a nested call inside another scoped entry point does not wipe the outer one.
	 */
	public static synchronized JSONObject calendarSnapshot(Context context) throws IOException,
			ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
		OfflineCatalogCache.Scope previous = (OfflineCatalogCache.Scope) ASSETS.get();
		ASSETS.set(new OfflineCatalogCache.Scope());
		try {
			return calendarSnapshotInScope(context);
		} finally {
			if (previous == null) ASSETS.remove();
			else ASSETS.set(previous);
		}
	}

	private static JSONObject calendarSnapshotInScope(final Context context) throws IOException,
			ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
		// The calendar runs inside prepareAtomic. The snapshot is then read from the same state
		// and extended with the war view and the notice key.
		final OfflineState state = store(context, seed(context));
		state.prepareAtomic(new OfflineState.Preparation() {
			@Override public void run() throws IOException, ClassNotFoundException, IllegalAccessException,
					NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
				calendar(context, state);
			}
		});
		return state.calendarSnapshot().put("wou", state.warSnapshot(asset(context, "wou-content.json")))
				.put("_noticeStateKey", noticeStateKey(context));
	}

	/**
	 * Resolves a catalog stream in priority order: creator scout pool, runtime catalog, bundled
	 * asset under offline/. For "scouts/42.json", substring(7, 14 - 5) skips the 7-character
	 * "scouts/" prefix and the 5-character ".json" suffix, leaving "42".
	 */
	private static InputStream catalogInput(Context context, String name) throws IOException, JSONException {
		if (name.matches("scouts/[0-9]+\\.json")) {
			// Creator scout pools replace the bundled banner catalogue.
			JSONObject pool = OfflineCreatorAndroid.scoutPool(Long.parseLong(name.substring(7, name.length() - 5)));
			// The pool is serialized back to UTF-8 bytes so callers can parse it like any other
			// catalog stream.
			if (pool != null) return new ByteArrayInputStream(pool.toString().getBytes("UTF-8"));
		}
		InputStream stream = OfflineContentRuntime.openCatalog(name);
		// A null runtime stream falls back to the APK asset, which throws when that file does not
		// exist either.
		return stream == null ? context.getAssets().open("offline/" + name) : stream;
	}

	/**
	 * Dispatches one JSON command by its action field. Ranking and social cache actions run
	 * without the class lock. Actions that open the save take it. Any throwable, checked or not,
	 * is rethrown unchanged through sneakyThrow.
	 */
	public static String cloudLocal(Context context, String request) throws PackageManager.NameNotFoundException,
			IOException, NoSuchAlgorithmException, ParseException, JSONException {
		try {
			JSONObject command = new JSONObject(request);
			String action = command.getString("action");
			if (action.equals("rankingCache")) {
				OfflineRankingCache.store(command.getJSONArray("boards"), command.getLong("fetchedAt"));
				return "{}";
			}
			if (action.equals("rankingIdentity")) {
				OfflineRankingCache.identity(command.getLong("userId"));
				return "{}";
			}
			if (action.equals("rankingCached")) {
				return OfflineRankingCache.status(command.getString("key")).toString();
			}
			if (action.equals("rankingFinalFetched")) {
				OfflineRankingCache.finalFetched(command.getString("key"), command.getLong("end"));
				return "{}";
			}
			if (action.equals("rankingContext")) {
				// The ranking context is built from a fresh state of the selected save, evaluated
				// at the current second.
				synchronized (OfflineBackend.class) {
					return store(context, seed(context))
							.rankingContext(asset(context, "ranking-content.json"), System.currentTimeMillis() / 1000L)
							.toString();
				}
			}
			if (action.equals("rankingSettle")) {
				synchronized (OfflineBackend.class) {
					store(context, seed(context)).rankingSettle(command, asset(context, "economy.json"),
							System.currentTimeMillis() / 1000L);
				}
				return "{}";
			}
			if (action.equals("socialContext")) {
				synchronized (OfflineBackend.class) {
					return store(context, seed(context)).socialContext().toString();
				}
			}
			if (action.equals("socialFriendAck")) {
				synchronized (OfflineBackend.class) {
					store(context, seed(context)).socialFriendAck(command);
				}
				return "{}";
			}
			if (action.equals("socialCache")) {
				OfflineSocialCache.store(context.getFilesDir(), command.getJSONObject("cache"));
				return "{}";
			}
			if (action.equals("socialRead")) {
				return OfflineSocialCache.read(context.getFilesDir()).toString();
			}
			// After the ranking and social actions, only inspect, export and import remain. Any
			// other action name is rejected with an IOException.
			if (!action.equals("inspect") && !action.equals("export")) {
				if (!action.equals("import")) throw new IOException("Unknown cloud save action");
				// The archive path is made canonical, validated and inspected before the lock is
				// taken, so this parsing does not hold up other entry points.
				File archiveFile = new File(command.getString("file")).getCanonicalFile();
				OfflineCloud.validate(archiveFile);
				OfflineSaveTransfer.Archive archive = OfflineSaveTransfer.inspect(archiveFile);
				synchronized (OfflineBackend.class) {
					// Slots opened only for this sync are not kept selected.
					boolean fresh = slots == null;
					// current keeps the instance even after the field is cleared, so this call
					// still works on the slots it opened.
					OfflineSlots current = slots(context);
					if (fresh) slots = null;
					// A frozen manifest has a reload pending, so import is refused until the app
					// restarts.
					if (current.isFrozen()) throw new IOException("Restart to finish loading the selected save");
					boolean loaded = current.isLoaded();
					// A slot that is not yet loaded is marked loaded before the import works on
					// it.
					if (!loaded) current.loaded();
					String version = appVersion(context);
					File root = new File(context.getFilesDir(), "offline");
					// The battle check applies only when the slots were already open and loaded. A
					// fresh or unloaded slot manager cannot have a battle in progress here.
					if (!fresh && loaded && store(context, seed(context)).slotChangeReadOnly())
						throw new IOException("Finish or retire the battle before cloud sync");
					// The caller's fingerprint must match the local slots as they are now.
					// Otherwise the local saves changed after the archive was reviewed.
					if (!OfflineCloudArchive.fingerprint(current).equals(command.getString("expected")))
						throw new IOException("Local saves changed while downloading; review again");
					JSONObject mapping = OfflineCloudArchive.mapping(archive);
					JSONArray entries = current.entries();
					boolean preservedExtraSlots = false;
					// Flags local slots that hold a file but have no entry in the archive mapping.
					// For example, local ids 1, 2 and 3 with files against a mapping of "1" and
					// "2" gives true.
					for (int i = 0; i < entries.length(); i++) {
						JSONObject entry = entries.getJSONObject(i);
						if (!entry.isNull("file") && !mapping.has(Integer.toString(entry.getInt("id"))))
							preservedExtraSlots = true;
					}
					// Writes a recovery backup of the current slots under CloudRecovery before
					// anything is overwritten.
					OfflineCloudArchive.backup(current, root, new File(context.getFilesDir(), "CloudRecovery"), version);
					// The import is checked against the current revision, and each imported save
					// is prepared with the open-forge flag, seed, time, device ledger and economy.
					current.importArchive(archive, mapping, null, current.view().getLong("revision"),
							new SlotImportPreparation(asset(context, "build.json").optBoolean("openForgeEnabled"),
									seed(context), System.currentTimeMillis() / 1000L, codes(context).ledger(),
									asset(context, "economy.json")));
					// An immediate launch is honored only when the slots were opened for this
					// call. Then the field stays null so the next call reads the imported files
					// from disk, and no restart is reported.
					boolean launch = command.optBoolean("launch") && fresh;
					// The returned fingerprint comes from a new OfflineSlots over the same root,
					// so it reflects the files as written by the import.
					String fingerprint = OfflineCloudArchive.fingerprint(new OfflineSlots(root));
					slots = launch ? null : current;
					return new JSONObject().put("fingerprint", fingerprint).put("restartRequired", !launch)
							.put("preservedExtraSlots", preservedExtraSlots).toString();
				}
			}
			// inspect and export capture a snapshot under the lock and do the slower describe and
			// export work on that copy afterwards. The finally block closes the snapshot.
			OfflineCloudArchive.Snapshot snapshot;
			synchronized (OfflineBackend.class) {
				boolean fresh = slots == null;
				OfflineSlots current = slots(context);
				if (fresh) slots = null;
				if (current.isFrozen()) throw new IOException("Restart to finish loading the selected save");
				boolean loaded = current.isLoaded();
				if (!loaded) current.loaded();
				if (!fresh && loaded && store(context, seed(context)).slotChangeReadOnly())
					throw new IOException("Finish or retire the battle before cloud sync");
				snapshot = OfflineCloudArchive.capture(current, new File(context.getCacheDir(), "forge-cloud-snapshots"));
			}
			try {
				JSONObject description = OfflineCloudArchive.describe(snapshot.slots, appVersion(context));
				if (action.equals("inspect")) {
					// On a first inspect with no recorded progress, the slots are compared with a
					// newly created slot-1 save. Any difference counts as progress.
					if (command.optBoolean("first") && !description.getBoolean("hasProgress")) {
						description.put("hasProgress", !OfflineCloudArchive.untouched(snapshot.slots,
								OfflineNewSave.create(1, asset(context, "slot-content.json"),
										asset(context, "economy.json"), System.currentTimeMillis() / 1000L)));
					}
					return description.toString();
				}
				// The export goes to a randomly named file, so concurrent exports do not collide.
				File exported = new File(context.getCacheDir(), "forge-cloud/" + UUID.randomUUID() + ".forgesave");
				boolean validated = false;
				try {
					OfflineSaveTransfer.export(snapshot.slots, snapshot.root, exported, 0, appVersion(context),
							false, false);
					OfflineCloud.validate(exported);
					JSONObject publicView = OfflineSocial.snapshot(snapshot.slots, asset(context, "economy.json"));
					// The flag is set only after export, validation and the social snapshot have
					// all succeeded. Any earlier failure deletes the partial file before
					// rethrowing.
					validated = true;
					return description.put("file", exported.getCanonicalPath()).put("public", publicView).toString();
				} catch (Throwable failure) {
					if (!validated) exported.delete();
					throw failure;
				}
			} finally {
				snapshot.close();
			}
		} catch (Throwable failure) {
			// Every failure leaves unchanged, including checked exceptions this method does not
			// declare.
			throw sneakyThrow(failure);
		}
	}

	/**
	 * Redeems a code batch into the selected slot. A null code returns an empty object after only
	 * the cache clear and the loaded check.
	 */
	public static synchronized JSONObject codeAction(Context context, String code) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, JSONException {
		WAR_BOARD_CACHE.clear();
		slots(context).requireLoaded();
		OfflineCodes codes = codes(context);
		JSONObject result = new JSONObject();
		if (code != null) {
			String gameplaySeed = seed(context);
			// Codes are refused while the slot is read-only, with the same battle rule used by the
			// transfer and forge actions.
			if (store(context, gameplaySeed).slotChangeReadOnly())
				throw new IOException("Finish the battle before redeeming a code");
			// Code redemptions are reconciled into the selected slot before the batch. The
			// returned state then records a clock checkpoint with wall time, elapsed time and this
			// process's session id.
			codes.reconcileSelected(slots(context), gameplaySeed, asset(context, "economy.json"),
					System.currentTimeMillis() / 1000L)
					.clock(System.currentTimeMillis(), SystemClock.elapsedRealtime(), CLOCK_SESSION);
			try {
				result = codes.redeemBatch(code, System.currentTimeMillis() / 1000L, slots(context));
			} finally {
				// Reconciliation runs again in the finally block, so slot and ledger are brought
				// together even when redemption throws.
				codes.reconcile(slots(context), gameplaySeed, asset(context, "economy.json"),
						System.currentTimeMillis() / 1000L);
				OfflineCloudAndroid.changed();
			}
			OfflineCloudAndroid.changed();
		}
		return result;
	}

	/**
	 * Builds a new OfflineCodes over the offline directory on each call, with the preset catalog
	 * and key bytes. No instance is kept between calls.
	 */
	private static OfflineCodes codes(Context context) throws IOException, JSONException {
		return new OfflineCodes(new File(context.getFilesDir(), "offline"), asset(context, "code-presets.json"),
				OfflineCodeKey.bytes());
	}

	/**
	 * Reports readiness only for an open slot manager that is neither frozen nor unloaded. Any
	 * exception from those checks yields false.
	 */
	public static synchronized boolean diagnosticReady() {
		try {
			return slots != null && !slots.isFrozen() && slots.isLoaded();
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Loads a catalog by name in one of two ways: economy.json without a runtime copy becomes lazy
	 * sections, and everything else parses one stream into the matching cache. Both results then
	 * pass through the creator patch.
	 */
	static JSONObject loadAsset(Context context, String name) {
		try {
			boolean economy = name.equals("economy.json");
			InputStream opened = economy ? OfflineContentRuntime.openCatalog(name) : null;
			JSONObject opaque;
			if (name.equals("economy.json") && opened == null) {
				// Without a runtime economy catalogue the sections are registered
				// here and each one is read only when it is first accessed.
				JSONObject index = asset(context, "economy-sections/index.json");
				// Only schema 1 of the section index is understood. Any other value stops the
				// economy load.
				if (index.getInt("schema") != 1) throw new IOException("Unsupported economy section index");
				OfflineCatalogCache.Sections sections = new OfflineCatalogCache.Sections(index.getJSONArray("keys"),
						new EconomySectionLoader(context));
				opaque = sections;
				// The sections listed in the index are joined by the pass keys and linked
				// catalogs, which are registered by key and read on first access.
				for (String key : PASS_KEYS) sections.register(key);
				boolean enabled = calendarEnabled(context);
				for (String[] link : ECONOMY_LINKS)
					if (enabled || (!link[0].equals("phase36Schedule")
							&& !link[0].equals("calendarRules")))
						sections.register(link[0]);
			} else {
				try (InputStream input = opened != null ? opened : catalogInput(context, name)) {
					// available() serves only as a size hint for the cache. A value of 0 or less
					// becomes Integer.MAX_VALUE; for example, a stream reporting 0 is sized as
					// 2,147,483,647.
					int catalogSize = input.available();
					if (catalogSize <= 0) catalogSize = Integer.MAX_VALUE;
					final InputStream catalogInput = input;
					// The source always parses the same open stream, so it can be read only once.
					// The try block closes it after parsing.
					OfflineCatalogCache.ParsedSource source = new OfflineCatalogCache.ParsedSource() {
						@Override
						public JSONObject read() throws IOException {
							return OfflineJsonIO.read(catalogInput);
						}
					};
					opaque = name.equals("economy.json")
							? ECONOMY_CATALOG.getParsed(source, catalogSize)
							: STATIC_CATALOGS.getParsed(name, source, catalogSize);
				}
			}
			// Creator patches apply to both the sectioned and the parsed result.
			opaque = OfflineCreatorAndroid.patchCatalog(name, opaque);
			// Only a fully parsed economy catalog is enriched eagerly. The sectioned form resolves
			// the same keys through its registrations instead.
			if (name.equals("economy.json") && !(opaque instanceof OfflineCatalogCache.Sections)) {
				opaque.put("progressionPolicy", asset(context, "progression-policy.json"));
				opaque.put("exchangeShops", asset(context, "exchange-shops.json"));
				opaque.put("permanentMissions", asset(context, "permanent-missions.json"));
				JSONObject passContent = asset(context, "pass-content.json");
				opaque.put("eventPassRewards", passContent.getJSONObject("eventPassRewards"))
						.put("rewardNames", passContent.getJSONObject("rewardNames"))
						.put("seasonPass", passContent.getJSONObject("seasonPass"))
						.put("seasonTicketContracts", passContent.getJSONObject("seasonTicketContracts"))
						.put("imaginationExchange", passContent.getJSONObject("imaginationExchange"));
				// Maps each season ticket contract id to its banner in the economy's tickets
				// object, which must already exist. For example, contract "900" with bannerId 42
				// sets tickets["900"] to 42.
				Iterator<String> tickets = passContent.getJSONObject("seasonTicketContracts").keys();
				while (tickets.hasNext()) {
					String ticketId = tickets.next();
					opaque.getJSONObject("tickets").put(ticketId, passContent.getJSONObject("seasonTicketContracts")
							.getJSONObject(ticketId).getLong("bannerId"));
				}
				opaque.put("wouContent", asset(context, "wou-content.json"))
						.put("rankingContent", asset(context, "ranking-content.json"));
				// The schedule and calendar rules are attached only when the timeline is on, which
				// matches the sectioned registration above.
				if (calendarEnabled(context))
					opaque.put("phase36Schedule", asset(context, "forge-banner-schedule.json"))
							.put("calendarRules", asset(context, "calendar-rules.json"));
			}
			return opaque;
		} catch (Throwable failure) {
			// Parse and I/O failures leave unchanged, although this method declares no checked
			// exceptions.
			throw sneakyThrow(failure);
		}
	}

	/**
	 * Merges six catalogs into the mission content and hands it to the mission cache as a string,
	 * which the cache turns back into a JSONObject.
	 */
	static JSONObject missionContent(final Context context) throws IOException, JSONException {
		return MISSION_CATALOG.get(new OfflineCatalogCache.Source() {
			@Override
			public String read() throws IOException, JSONException {
				return OfflineMissionContent.build(asset(context, "mission-definitions.json"),
						asset(context, "mission-permanent.json"), asset(context, "scout-content.json"),
						asset(context, "event-content.json"), asset(context, "forge-banner-schedule.json"),
						asset(context, "calendar-rules.json")).toString();
			}
		});
	}

	/**
	 * Returns the mission owner index, rebuilding it only when the content or creator serial
	 * differs from the one it was built with.
	 */
	private static JSONObject missionOwners(Context context)
			throws IOException, JSONException {
		long content = OfflineContentRuntime.serial();
		long creator = OfflineCreatorAndroid.activeSerial();
		if (missionOwnerIndex == null || missionIndexContent != content
				|| missionIndexCreator != creator) {
			JSONObject inspected = OfflineClaimLedger.inspect(
					asset(context, "calendar-rules.json"), "missionEvents");
			// When inspect returns null, the index stays null, so the null check above rebuilds it
			// on every later call.
			missionOwnerIndex = inspected == null ? null : OfflineState.copyObject(inspected);
			missionIndexContent = content;
			missionIndexCreator = creator;
		}
		return missionOwnerIndex;
	}

	/**
	 * Loaded on first call and never refreshed by this method, even when content serials change.
	 */
	static JSONObject nativeLoginCatalog(Context context) throws IOException, JSONException {
		if (NATIVE_LOGIN_CATALOG == null)
			NATIVE_LOGIN_CATALOG = asset(context, "native-login/catalog.json");
		return NATIVE_LOGIN_CATALOG;
	}

	/**
	 * Acknowledges a native login screen only when the save path is the canonical path of the
	 * selected save and the runtime owns the token. Any mismatch returns false before the loaded
	 * check.
	 */
	public static synchronized boolean nativeLoginShown(Context context, String save,
			String token) throws IOException, NoSuchAlgorithmException, JSONException {
		OfflineSlots selected = slots(context);
		if (!selected.file().getCanonicalPath().equals(save)
				|| !OfflineNativeLoginRuntime.handles(save, token))
			return false;
		selected.requireLoaded();
		return OfflineNativeLoginRuntime.acknowledgeShown(save, token,
				store(context, seed(context)));
	}

	/**
	 * Builds a key that changes when the save file, the day bucket, the timezone or either runtime
	 * identity changes. It returns null while the file is missing or a .bak file exists.
	 */
	static synchronized String noticeStateKey(Context context)
			throws IOException, NoSuchAlgorithmException, JSONException {
		File file = slots(context).file();
		if (!file.isFile() || new File(file + ".bak").exists()) return null;
		// The day bucket is floorDiv(now - 21600, 86400), so buckets roll over six hours after UTC
		// midnight. For example, now = 1,000,000 gives 978,400 / 86,400 = 11.
		return file.getCanonicalPath() + "|" + file.lastModified() + "|" + file.length()
				+ "|" + Math.floorDiv(System.currentTimeMillis() / 1000L - 21600L, 86400L)
				+ "|" + TimeZone.getDefault().getID()
				+ "|" + OfflineEventsRuntime.identity()
				+ "|" + OfflineGiftsRuntime.identity();
	}

	/**
	 * Returns Season Pass choices only for a slot whose calendar snapshot reports slot type
	 * "open".
	 */
	public static synchronized JSONObject openPassSelection(Context context)
			throws IOException, NoSuchAlgorithmException, JSONException {
		OfflineState state = store(context, seed(context));
		if (!state.calendarSnapshot().getString("slotType").equals("open"))
			throw new IOException("Only Open Forge selects a Season Pass");
		return state.passSelection(asset(context, "economy.json"));
	}

	/**
	 * Records a playtime checkpoint atomically on the selected save. The result is true on success
	 * and false, with only the exception class logged, on any failure.
	 */
	public static synchronized boolean playtime(Context context, long elapsed, long mono,
			long wall, long boot, boolean active) {
		try {
			String seed = seed(context);
			slots(context).requireLoaded();
			OfflineState state = store(context, seed);
			state.prepareAtomic(new OfflineState.Preparation() {
				public void run() throws IOException, JSONException {
					state.playtime(elapsed, mono, wall, boot, active);
				}
			});
			Log.i("SAOARS_LOCAL", "Playtime checkpoint seconds=" + elapsed / 1000L
					+ " active=" + active + " revision=" + state.revision());
			return true;
		} catch (Exception failure) {
			Log.e("SAOARS_LOCAL", "Playtime checkpoint failed: "
					+ failure.getClass().getSimpleName());
			return false;
		}
	}
		/**
		 * Returns the quests a repair needs, cached per selected stage key and the two content
		 * serials. Any change to one of those three values rebuilds the copy.
		 */
		static JSONObject repairQuests(Context context, OfflineState state)
				throws IOException, JSONException {
			String key = state.selectedStageKey();
			long content = OfflineContentRuntime.serial();
			long creator = OfflineCreatorAndroid.activeSerial();
			if (repairQuests != null && key.equals(repairStage)
					&& content == repairContentSerial && creator == repairCreatorSerial)
				return repairQuests;
			// Every definition is inspected through the claim ledger rather than read directly
			// from the catalog.
			JSONObject source = asset(context, "quest-definitions.json");
			JSONObject result = new JSONObject();
			Iterator<String> ids = source.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				JSONObject definition = OfflineClaimLedger.inspectObject(source, id);
				if (id.equals(key) || definition.optLong("towerEventQuestId") != 0L)
					// Only the selected stage and tower event quests are copied.
					result.put(id, OfflineState.copyObject(definition));
			}
			repairQuests = result;
			repairStage = key;
			repairContentSerial = content;
			repairCreatorSerial = creator;
			return repairQuests;
		}

	/**
	 * Handles one local API request and returns the encoded JSON response. On any failure it
	 * returns {"code":1}. The flow runs: slot checks, war board cache, state load, shared
	 * preparation, route handling, display table updates, encoding, then logging and caching.
	 */
	public static synchronized byte[] respond(final Context context, final String route, final byte[] body,
			final String requestId) {
		try {
			// The lottery select route is answered as a draw.
			String effectiveRoute = route;
			// The idle mark is also set at the start, so automatic backups stay deferred from
			// request start, not only from request end.
			lastRequestFinishedMs = SystemClock.elapsedRealtime();
			long requestStart = System.nanoTime();
			// Initialize the beta log before any work that could fail.
			OfflineBetaLogs.init(context);
			// Each request gets its own catalog scope, and the finally block removes it outright
			// rather than restoring a previous one.
			ASSETS.set(new OfflineCatalogCache.Scope());
			try {
				OfflineSlots selected = slots(context);
				// A frozen slot manager has a staged save waiting. The request fails and a restart
				// is requested.
				if (selected.isFrozen()) {
					OfflineRestart.requireRestart(context);
					throw new IOException("Restart the game to load the selected save");
				}
				OfflineMemoryDiagnostics.route(route);
				// autoLoad is captured before the pull can mark the slot loaded. Later steps use
				// it to tell the first pull apart from the others.
				final boolean autoLoad = !selected.isLoaded();
				// Only a pull may run against an unloaded slot. Every other route fails until a
				// pull has loaded it.
				if (!route.equals("/api/user/pull")) selected.requireLoaded();
				// Routes the cache does not accept clear it. Accepted routes may return stored
				// bytes at once, which skips all state work while still running the finally block.
				if (!OfflineWarBoardCache.accepts(route)) {
					WAR_BOARD_CACHE.clear();
				} else {
					byte[] cached = WAR_BOARD_CACHE.get(route, body, selected.file(),
							System.currentTimeMillis() / 1000L);
					if (cached != null) {
						Log.i("SAOARS_LOCAL", "WoU board reused route=" + route
								+ " bytes=" + cached.length + " timingMs="
								+ ((System.nanoTime() - requestStart) / 1000000L));
						return cached;
					}
				}
				// Recomputed after a miss. A current board lets the shared preparation be skipped
				// below.
				boolean currentWarBoard = OfflineWarBoardCache.accepts(route) && WAR_BOARD_CACHE.current(
						selected.file(), System.currentTimeMillis() / 1000L);
				String gameplaySeed = seed(context);
				// A pull reconciles code redemptions into the selected slot first and uses the
				// state that returns. Other routes read the save directly. The pull loads it through
				// store() first, so a missing save is refused and creator skills are rebound.
				if (route.equals("/api/user/pull")) store(context, gameplaySeed);
				final OfflineState state = route.equals("/api/user/pull")
						? codes(context).reconcileSelected(selected, gameplaySeed,
								asset(context, "economy.json"), System.currentTimeMillis() / 1000L)
						: store(context, gameplaySeed);
				// Mission owners are attached only when the timeline is on, using the serial-keyed
				// index.
				if (calendarEnabled(context))
					state.missionOwners(missionOwners(context));
				long contentStart = System.nanoTime();
				OfflineBetaLogStore.beginRequest(route, body, selected.active(), state.diagnosticState());
				// A push body is parsed once here and reused by the lightweight check, the push
				// route and the version acknowledgement.
				final JSONObject sourceRequest = route.equals("/api/user/push") ? new JSONObject(
						new String(body, "UTF-8")) : null;
				final boolean lightweightAcknowledgement =
						state.lightweightAcknowledgementReady(sourceRequest,
								System.currentTimeMillis() / 1000L);
				long preparationStart = System.nanoTime();
				// Nothing in this method writes these holders. They are handed to the preparation
				// objects and read back after the route runs, which is why they are one-element
				// arrays.
				final boolean[] calendarChanged = new boolean[1];
				final JSONObject[] lightweightResponse = new JSONObject[1];
				final long pullNow = System.currentTimeMillis() / 1000L;
				final boolean homeRoute = route.equals("/api/login") || route.equals("/api/user/pull");
				final String homeSources = homeRoute ? OfflineHomeRefresh.sources(
						OfflineEventsRuntime.identity(), OfflineGiftsRuntime.identity()) : "";
				final boolean[] reusedPreparation = new boolean[1];
				final long[] calendarRevision = new long[1];
				// One preparation object is built per request and shared: it runs directly for
				// most routes, and pull and event wrap it in their own preparations.
				final OfflineState.Preparation pullPreparation = new RequestPreparation(state, homeRoute, autoLoad,
						homeSources, pullNow, context, reusedPreparation, lightweightAcknowledgement,
						calendarChanged, calendarRevision, lightweightResponse, sourceRequest);
				// Pulls and event reads prepare inside their own route; a current WoU board needs none.
				if (!route.equals("/api/user/pull") && !route.equals("/api/event") && !currentWarBoard)
					state.prepareAtomic(pullPreparation);
				OfflineBetaLogStore.event("requestPreparation", new JSONObject()
						.put("route", OfflineBetaLogStore.route(route))
						.put("elapsedMs", (System.nanoTime() - preparationStart) / 1000000L)
						.put("revision", state.revision()));
				long routeStart = System.nanoTime();
				JSONObject response;
				// Economy routes share one path. Each gets the request id and the economy catalog,
				// and lottery routes also get their banner catalogs.
				if (route.equals("/api/mission/receive")
						|| route.equals("/api/gift/receive")
						|| route.equals("/api/lottery/draw")
						|| route.equals("/api/lottery/point/exchange")
						|| route.equals("/api/item/exchange")
						|| route.equals("/api/item/custom/exchange")
						|| route.equals("/api/imagination/exchange")
						|| route.equals("/api/season-reward/receive")
						|| route.equals("/api/season-reward/unlock")
						|| route.equals("/api/lottery/select")) {
					JSONObject req = new JSONObject(new String(body, "UTF-8"));
					Log.i("SAOARS_LOCAL", "Economy request shape=" + shape(req, 0));
					if (route.equals("/api/lottery/draw"))
						Log.i("SAOARS_LOCAL", "Scout payment=" + OfflineBetaLogStore.requestShape(req));
					// The request id travels inside the body, so the state can tell replays of the
					// same request apart.
					req.put("_offlineRequestId", requestId);
					JSONObject content = asset(context, "economy.json");
					if (route.equals("/api/lottery/draw")
							|| route.equals("/api/lottery/select")) {
						// The banner comes from the economy price entry. For example,
						// lotteryPriceId 7 reads prices["7"].bannerId, say 42, and then loads
						// scouts/42.json.
						long bannerId = content.getJSONObject("prices")
								.getJSONObject(Long.toString(req.getLong("lotteryPriceId")))
								.getLong("bannerId");
						JSONObject banners = new JSONObject();
						banners.put(Long.toString(bannerId), OfflineJsonIO.read(catalogInput(
								context, "scouts/" + bannerId + ".json")));
						JSONArray modifiers =
								content.getJSONObject("modifiers").optJSONArray(Long.toString(bannerId));
						// Modifier banners are loaded next to the main banner. Entries whose
						// bannerId is 0 or missing are skipped.
						if (modifiers != null)
							for (int i = 0; i < modifiers.length(); i++) {
								long modifierBanner = modifiers.getJSONObject(i).optLong("bannerId");
								if (modifierBanner > 0L) banners.put(Long.toString(modifierBanner),
										OfflineJsonIO.read(catalogInput(context,
												"scouts/" + modifierBanner + ".json")));
							}
						// The banners are written into the economy object returned by asset(),
						// which is shared within this request's scope.
						content.put("banners", banners);
						if (route.equals("/api/lottery/select")) {
							// A select needs a ticket contract with choices. The chosen item
							// becomes selectedLotteryItemId, the ticket cost comes from the
							// contract's price for this lotteryPriceId, and the gem amount is 0.
							JSONObject ticket = OfflineScouts.ticketContract(content,
									req.getLong("ticketId"), req.getLong("lotteryPriceId"));
							if (ticket == null || !ticket.has("choices"))
								throw new IOException("Unsupported selectable scout");
							req.put("selectedLotteryItemId", req.getLong("lotteryItemId"))
									.put("ticketAmount", ticket.getJSONObject("prices").getLong(
											Long.toString(req.getLong("lotteryPriceId"))))
									.put("gemAmount", 0);
							effectiveRoute = "/api/lottery/draw";
						}
					}
					response = state.economy(effectiveRoute, req, content);
					// Stages the batch of multis, if any, that the game shows when its summon animation ends.
					if (effectiveRoute.equals("/api/lottery/draw"))
						OfflineMultiResultScreen.prepare(state.lastMultiSummon());
				} else if (route.startsWith("/api/guild/") || route.startsWith("/api/friend/")) {
					// Guild and friend requests carry the request id and are answered from the
					// guild and ranking catalogs.
					JSONObject requestBody = new JSONObject(new String(body, "UTF-8")).put(
							"_offlineRequestId", requestId);
					Log.i("SAOARS_LOCAL", "Guild request shape=" + shape(requestBody, 0));
					response = state.guild(route, requestBody, asset(context, "forge-guild.json"),
							asset(context, "ranking-content.json"), System.currentTimeMillis() / 1000L);
				} else if (route.equals("/api/quest/supporter")) {
					// An empty body is treated as an empty request. The beginner offer is tried
					// first, and the regular support offer answers when it returns null.
					JSONObject request = body.length == 0
							? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
					response = state.beginnerOffer(request, asset(context, "beginner-lessons.json"));
					if (response == null)
						response = state.supportOffer(asset(context, "ranking-content.json"),
								requestId, System.currentTimeMillis() / 1000L);
				} else if (route.equals("/api/guest/search")
						|| route.equals("/api/guest")) {
					// Friends are prepared at the current time before either guest lookup builds
					// its profiles.
					JSONObject request = new JSONObject(new String(body, "UTF-8"));
					state.prepareSocialFriends(asset(context, "ranking-content.json"), (System.currentTimeMillis() / 1000));
					Log.i("SAOARS_LOCAL", "Local profile request shape=" + shape(request, 0));
					response = route.equals("/api/guest")
							? state.guestProfiles(request,
							asset(context, "ranking-content.json"), System.currentTimeMillis() / 1000L)
							: state.botProfiles(request,
							asset(context, "ranking-content.json"), System.currentTimeMillis() / 1000L);
				} else if (route.equals("/api/event/ranking/list")
						|| route.equals("/api/event/ranking/detail")
						|| route.equals("/api/event/floor/ranking/detail")
						|| route.equals("/api/event/floor/info")) {
					JSONObject request = new JSONObject(new String(body, "UTF-8"));
					Log.i("SAOARS_LOCAL", "Ranking request shape=" + shape(request, 0));
					// The floor info route reuses the ranking path limited to the player's own
					// entry.
					if (route.endsWith("/info"))
						request.put("selfOnly", true);
					JSONObject wouContent = asset(context, "wou-content.json");
					// Events that the war runtime recognizes use the war ranking. All others use
					// the regular ranking with the detail flag taken from the route suffix.
					if (new OfflineWarRuntime(wouContent)
							.isEvent(request.getLong("eventId"))) {
						response = state.warRanking(request,
								wouContent,
								asset(context, "ranking-content.json"),
								route.endsWith("/detail"), System.currentTimeMillis() / 1000L);
					} else {
						response = state.ranking(request,
							asset(context, "ranking-content.json"),
							route.endsWith("/detail"), System.currentTimeMillis() / 1000L);
					}
				} else if (route.equals("/api/pvp/start") || route.equals("/api/pvp/clear")) {
					JSONObject ordinaryRequest = new JSONObject(new String(body, "UTF-8"))
							.put("_offlineRequestId", requestId);
					// Only the clear step attaches measured vitals for the ordinal participants.
					if (route.endsWith("/clear"))
						ordinaryRequest.put("_forgeVitals", OfflineNativeStats.ordinal(state.ordinalParticipants()));
					response = state.ordinalBattle(route, ordinaryRequest, asset(context, "forge-ordinal.json"),
							asset(context, "economy.json"), System.currentTimeMillis() / 1000L);
				} else if (route.equals("/api/pvp/matching")) {
					JSONObject ordinaryRequest = new JSONObject(new String(body, "UTF-8"));
					response = state.ordinalMatching(ordinaryRequest,
							asset(context, "forge-ordinal.json"), asset(context, "economy.json"), (System.currentTimeMillis() / 1000));
				} else if (route.equals("/api/user/pull")) {
					final JSONObject pullRequest = new JSONObject(new String(body, "UTF-8"));
					final JSONObject requestHash = pullRequest.optJSONObject("hash");
					// A pull acknowledging only a gift, mission or PvP version skips the full preparation and login.
					final boolean retainedInboxTransaction = !autoLoad && requestHash != null
							&& requestHash.length() == 1
							&& (requestHash.has("gift") || requestHash.has("mission")
							|| requestHash.has("pvp"));
					Log.i("SAOARS_LOCAL", "Pull selection hashCount="
							+ (requestHash == null ? -1 : requestHash.length())
							+ " requestBytes=" + body.length);
					// The follow-up preparation receives the shared preparation and its result
					// holders, so the pull can reuse earlier work or redo it.
					state.prepareAtomic(new PullFollowUpPreparation(pullPreparation, reusedPreparation,
							retainedInboxTransaction, requestHash, state, context, autoLoad, calendarRevision, pullNow));
					// The token is compared by reference afterwards to detect whether login or
					// preparation replaced the gameplay state.
					Object gameplayToken = state.gameplayToken();
					if (!autoLoad && !retainedInboxTransaction)
						state.login(asset(context, "economy.json"), System.currentTimeMillis() / 1000L);
					// Friends are prepared again unless the preparation was reused and the
					// gameplay token stayed the same.
					if (!reusedPreparation[0] || gameplayToken != state.gameplayToken())
						state.prepareSocialFriends(asset(context, "ranking-content.json"),
								System.currentTimeMillis() / 1000L);
					// Home refresh timing is remembered only after a full, unreplaced preparation
					// whose event and gift sources did not change during the pull. The next
					// refresh is the earlier of the home and ordinal deadlines.
					if (!retainedInboxTransaction && !reusedPreparation[0]
							&& gameplayToken == state.gameplayToken()
							&& calendarEnabled(context)
							&& homeSources.equals(OfflineHomeRefresh.sources(
									OfflineEventsRuntime.identity(), OfflineGiftsRuntime.identity()))) {
						long nextRefresh = OfflineHomeRefresh.next(pullNow, state.visibleTime(pullNow),
								OfflineEventsRuntime.snapshot(),
								asset(context, "scout-content.json").optJSONArray("creatorScouts"),
								asset(context, "event-content.json").optJSONArray("creatorEvents"));
						HOME_REFRESH.remember(gameplayToken, homeSources, pullNow,
								Math.min(nextRefresh, state.nextOrdinalRefresh()));
					}
					response = state.pull(pullRequest, true);
					// The slot is marked loaded only after the pull response is built, so a failed
					// first pull leaves it unloaded.
					selected.loaded();
				} else if (route.equals("/api/login")) {
					response = state.login(asset(context, "economy.json"), System.currentTimeMillis() / 1000L);
				} else if (route.equals("/api/event")) {
					// The event route runs its own preparation around the shared one, then
					// refreshes live events before building the view.
					state.prepareAtomic(new EventPreparation(pullPreparation, state, context));
					state.refreshLiveEvents(
							asset(context, "economy.json"), System.currentTimeMillis() / 1000L);
					response = state.eventView();
				} else if (route.equals("/api/user/push")) {
					Log.i("SAOARS_LOCAL", "Push shape=" + OfflineBetaLogStore.requestShape(
							sourceRequest));
					// Native battle batches use measured vitals. A ready lightweight
					// acknowledgement returns the response prepared earlier. Other pushes run with
					// empty vitals.
					if (OfflineRecovery.nativeBatch(sourceRequest)) {
						JSONObject vitals = OfflineNativeStats.snapshotVitals(OfflineRecovery.nativeIds(sourceRequest));
						response = state.push(sourceRequest, vitals.getJSONObject("hp"),
								vitals.getJSONObject("mp"), asset(context, "economy.json"));
					} else if (lightweightAcknowledgement) {
						response = lightweightResponse[0];
					} else {
						response = state.push(sourceRequest, new JSONObject(), new JSONObject(),
								asset(context, "economy.json"));
					}
				} else if (route.equals("/api/quest/skip")) {
					JSONObject req = new JSONObject(new String(body, "UTF-8"))
							.put("_offlineRequestId", requestId);
					Log.i("SAOARS_LOCAL", "Skip request shape=" + shape(req, 0));
					JSONObject quest = asset(context, "quest-definitions.json")
							.getJSONObject(req.getLong("questId") + ":" + req.getInt("level"));
					JSONArray events = asset(context, "event-quests.json")
							.optJSONArray(req.getLong("questId") + ":" + req.getInt("level"));
					long eventId = req.optLong("eventId");
					// A quest is associated when it has no event list and eventId is 0, or when
					// its list contains the eventId. For example, list [5, 9] with eventId 9
					// passes, and no list with eventId 5 fails.
					boolean associated = events == null && eventId == 0L;
					if (events != null)
						for (int i = 0; i < events.length(); i++)
							if (events.getLong(i) == eventId) associated = true;
					if (!associated) throw new IOException("Event skip association mismatch");
					// A replayed skip was already admitted by the creator event window.
					if (!state.calendarSkipCommitted(requestId))
						state.requireCreatorEventWindow(asset(context, "event-content.json"), events,
								System.currentTimeMillis() / 1000L, "");
					quest.put("eventId", eventId);
					// A replayed skip also leaves out the calendar quest record, so the calendar
					// is not credited twice.
					if (!state.calendarSkipCommitted(requestId))
						state.calendarQuest(eventId, quest, asset(context, "ranking-content.json"));
					response = state.questSkip(req, quest, asset(context, "economy.json"),
							asset(context, "skip-content.json"));
				} else if (route.startsWith("/api/raid/")) {
					JSONObject req = new JSONObject(new String(body, "UTF-8"))
							.put("_offlineRequestId", requestId);
					Log.i("SAOARS_LOCAL", "Raid request=" + OfflineBetaLogStore.requestShape(req));
					JSONObject wouContent = asset(context, "wou-content.json");
					long now = System.currentTimeMillis() / 1000L;
					// Boss start reads the quest by "questId:level", tags it with the event, and
					// starts the war run with that event's run key.
					if (route.equals("/api/raid/boss/start")) {
						JSONObject questTable = asset(context, "quest-definitions.json");
						JSONObject quest =
								questTable.getJSONObject(req.getLong("questId") + ":" + req.getInt("level"));
						quest.put("eventId", req.getLong("eventId"));
						response = state.warStart(req, asset(context, "quest-routes.json"),
								quest, wouContent.getJSONObject("battles"),
								state.warRunKey(wouContent, req.getLong("eventId")), now);
					} else {
						boolean clear = route.equals("/api/raid/boss/end");
						// Withdraw is settled like an end only while that war boss is active.
						// Otherwise it falls through to the generic war action.
						if (clear || (route.equals("/api/raid/boss/withdraw")
								&& state.warActive(req.getLong("eventId"), req.getLong("bossId")))) {
							if (route.endsWith("withdraw")) req.put("isUserRetire", true);
							// Ending a boss battle reuses the active quest definition with measured vitals.
							JSONObject activeQuest = state.activeQuestDefinition();
							JSONObject combatants =
									OfflineNativeStats.snapshotVitals(state.questParticipants());
							if (activeQuest != null) {
								activeQuest = OfflineState.copyObject(activeQuest);
								activeQuest.put("nativeMaxHp", combatants.getJSONObject("hp"))
										.put("nativeMaxMp", combatants.getJSONObject("mp"));
								JSONObject contract = asset(context, "skip-content.json")
										.getJSONObject("quests").optJSONObject(
												Long.toString(activeQuest.getLong("questLevelId")));
								// The experience comes from the skip contract for the quest level.
								// A missing contract gives 0.
								activeQuest.put("userExp", contract == null ? 0L
										: contract.optLong("userExp"));
							}
							response = state.warEnd(req, wouContent,
									asset(context, "economy.json"),
									asset(context, "ranking-content.json"), activeQuest,
									combatants.getJSONObject("hp"), combatants.getJSONObject("mp"), now);
						} else {
							response = state.warAction(route, req, wouContent,
									asset(context, "ranking-content.json"), now);
						}
					}
				} else if (route.equals("/api/quest/start")) {
					JSONObject req = new JSONObject(new String(body, "UTF-8"));
					Log.i("SAOARS_LOCAL", "Quest start id=" + req.optLong("questId")
							+ " level=" + req.optInt("level") + " party=" + req.optInt("partyId")
							+ " supportUser=" + req.optLong("supporterUserId")
							+ " supportPc=" + req.optLong("supporterPcId")
							+ " supportSlot=" + req.optLong("supporterPcSlotId"));
					JSONObject questRoutes = asset(context, "quest-routes.json");
					JSONObject quest = asset(context, "quest-definitions.json")
							.getJSONObject(req.getLong("questId") + ":" + req.getInt("level"));
					// Lesson quests carry their beginner lesson definition keyed by quest id.
					if (OfflineBeginnerLessons.isLesson(req.getLong("questId"), req.getInt("level")))
						quest.put("beginnerLesson", asset(context, "beginner-lessons.json")
								.getJSONObject(Long.toString(req.getLong("questId"))));
					JSONObject eventQuests = asset(context, "event-quests.json");
					String questKey = req.getLong("questId") + ":" + req.getInt("level");
					long eventId = req.optLong("eventId");
					JSONArray events = eventQuests.optJSONArray(questKey);
					boolean associated = events == null && eventId == 0L;
					if (events != null)
						for (int i = 0; i < events.length(); i++)
							if (events.getLong(i) == eventId) associated = true;
					if (!associated) throw new IOException("Event quest association mismatch");
					// Unlike the skip route, the creator event window check here receives the
					// request id.
					state.requireCreatorEventWindow(asset(context, "event-content.json"), events,
							System.currentTimeMillis() / 1000L, requestId);
					quest.put("eventId", eventId);
					// Tower event quests refresh the cathedral at the current second before
					// rewards are computed.
					if (quest.optLong("towerEventQuestId") != 0L)
						state.prepareCathedral(asset(context, "forge-cathedral.json"),
								System.currentTimeMillis() / 1000L);
					JSONObject rewarded = OfflineProgression.nativeRewards(quest, asset(context, "economy.json"));
					state.calendarQuest(eventId, rewarded, asset(context, "ranking-content.json"));
					// Idle characters are healed from measured vitals before the quest starts.
					JSONArray idle = state.idleRecoveryCandidates();
					if (idle.length() > 0) {
						JSONObject vitals = OfflineNativeStats.snapshotVitals(idle);
						state.recoverIdleHealth(vitals.getJSONObject("hp"), vitals.getJSONObject("mp"));
					}
					// Tower quests record the party's measured max HP and MP on the rewarded
					// definition.
					if (rewarded.optLong("towerEventQuestId") != 0L) {
						JSONObject vitals = OfflineNativeStats.snapshotVitals(
								state.cathedralParticipants(req.getInt("partyId")));
						rewarded.put("nativeMaxHp", vitals.getJSONObject("hp"))
								.put("nativeMaxMp", vitals.getJSONObject("mp"));
					}
					req.put("_offlineRequestId", requestId);
					state.questStart(req, questRoutes, rewarded, asset(context, "economy.json"));
					// The start route answers with a full pull of the updated state.
					response = state.pull();
				} else if (route.equals("/api/quest/retire")) {
					JSONObject vitals = OfflineNativeStats.snapshotVitals(state.questParticipants());
					response = state.questRetire(new JSONObject(new String(body, "UTF-8")),
							vitals.getJSONObject("hp"), vitals.getJSONObject("mp"),
							asset(context, "economy.json"));
				} else if (route.equals("/api/quest/continue")) {
					response = state.questContinue(asset(context, "economy.json"));
				} else if (route.equals("/api/quest/clear")) {
					// Falls back to quest-encounters.json when no quest is active. The toString
					// round trip makes a copy, so the puts below do not change that object.
					JSONObject active = state.activeQuestDefinition();
					if (active == null) active = asset(context, "quest-encounters.json");
					JSONObject quest = new JSONObject(active.toString());
					JSONObject completion = asset(context, "quest-completion.json")
							.optJSONObject(Long.toString(quest.getLong("questId")));
					if (completion != null) quest.put("completionRoute", completion);
					JSONObject vitals = OfflineNativeStats.snapshotVitals(state.questRecoveryCandidates());
					quest.put("nativeMaxHp", vitals.getJSONObject("hp"))
							.put("nativeMaxMp", vitals.getJSONObject("mp"));
					// Unlike the raid path, a missing skip contract for the quest level throws
					// here and fails the request.
					quest.put("userExp", asset(context, "skip-content.json").getJSONObject("quests")
							.getJSONObject(Long.toString(quest.getLong("questLevelId"))).getLong("userExp"));
					JSONObject economy = asset(context, "economy.json");
					// Tower quests attach cathedral rewards to the economy object before clearing.
					if (quest.optLong("towerEventQuestId") != 0L)
						economy.put("cathedralRewards", asset(context, "cathedral-rewards.json"));
					response = state.questClear(quest, economy);
				} else {
					// Any route not matched above is rejected, and the failure path turns that
					// into {"code":1}.
					throw new IOException("Unsupported local route");
				}
				boolean autoLoadPull = autoLoad && effectiveRoute.equals("/api/user/pull");
				boolean combatRoute = effectiveRoute.startsWith("/api/quest/")
						|| effectiveRoute.startsWith("/api/raid/");
				OfflineTableVersions.preservePreferences(response, autoLoadPull, combatRoute);
				boolean calendarMoved = calendarChanged[0];
				// Home data counts as current only when the shared preparation was reused and the
				// home refresh record still matches the token and sources.
				boolean homeCurrent = reusedPreparation[0]
						&& HOME_REFRESH.current(state.gameplayToken(), homeSources, pullNow);
				// && binds before ||, so this reads (pull and not current) or any pvp route.
				if (effectiveRoute.equals("/api/user/pull") && !homeCurrent
						|| effectiveRoute.startsWith("/api/pvp/"))
					OfflineOrdinalDisplay.cache(context,
							state.ordinalEndLabel(asset(context, "forge-ordinal.json")));
				// Season displays are recached when the calendar moved, on a pull without current
				// home data, or on any route starting with /api/season.
				if (calendarMoved || (effectiveRoute.equals("/api/user/pull") && !homeCurrent
						|| effectiveRoute.startsWith("/api/season"))) {
					OfflineSeasonPassDisplay.cache(context,
							state.seasonPassEndLabels(asset(context, "economy.json"),
									asset(context, "forge-banner-schedule.json")));
					OfflineSeasonPassDisplay.deadlines(context,
							state.nativeDeadlines(asset(context, "economy.json"),
									asset(context, "forge-banner-schedule.json")));
				}
				// Only successful responses get the replacements. The table and replace objects
				// are created when absent.
				if (calendarMoved && response.optInt("code") == 0) {
					// A moved calendar replaces its display tables in this response.
					JSONObject table = response.optJSONObject("table");
					if (table == null) response.put("table", table = new JSONObject());
					JSONObject replace = table.optJSONObject("replace");
					if (replace == null) table.put("replace", replace = new JSONObject());
					JSONObject displayTables = state.calendarDisplayTables();
					replace.put("mission", state.visibleMissions());
					replace.put("season", displayTables.getJSONArray("season"))
							.put("lotteryInfo", displayTables.getJSONArray("lotteryInfo"))
							.put("imaginationSpecie", displayTables.getJSONArray("imaginationSpecie"))
							.put("lotteryLockStatus", displayTables.getJSONArray("lotteryLockStatus"))
							.put("eventLockStatus", displayTables.getJSONArray("eventLockStatus"))
							.put("exchangedItem", displayTables.getJSONArray("exchangedItem"));
				}
				// Multi summons are reconfigured when the calendar moved, on any lottery route, or
				// on a pull that lacks current home data or native summon readiness.
				if (calendarMoved
						|| effectiveRoute.equals("/api/user/pull") && (!homeCurrent || !OfflineNativeSummons.ready())
						|| effectiveRoute.startsWith("/api/lottery/"))
					state.configureMultiSummons(asset(context, "economy.json"));
				// Enemy tuning follows the active quest after every successful route, including
				// routes that cleared it.
				OfflineEnemyTuning.configure(state.activeQuestDefinition());
				Log.i("SAOARS_LOCAL", "Save revision=" + state.revision() + " route=" + effectiveRoute);
				OfflineBetaLogStore.event("route", new JSONObject()
						.put("route", OfflineBetaLogStore.route(effectiveRoute))
						.put("status", response.optInt("code"))
						.put("revision", state.revision()));
				// Versions acknowledged by a push are recorded from the request and the final
				// response.
				if (effectiveRoute.equals("/api/user/push")) state.acknowledgeVersions(sourceRequest, response);
				state.flushShopRefresh(response);
				JSONObject finalTable = response.optJSONObject("table");
				if (finalTable != null) state.projectMenuTables(finalTable.optJSONObject("replace"));
				state.projectAp(response);
				// Table filtering runs last, after every step that adds tables, using the state's
				// version scope.
				OfflineTableVersions.filter(response, null, state.tableVersionScope());
				long pre = System.nanoTime();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				OfflineJsonIO.write(response, out);
				byte[] responseBytes = out.toByteArray();
				long post = System.nanoTime();
				// Phases are measured in nanoseconds and divided by 1,000,000. For example,
				// contentStart - requestStart = 4,500,000 ns logs stateLoadMs 4.
				JSONObject timing = new JSONObject().put("route",
						OfflineBetaLogStore.route(effectiveRoute))
						.put("stateLoadMs", (contentStart - requestStart) / 1000000L)
						.put("preparationMs", (routeStart - contentStart) / 1000000L)
						.put("actionMs", (pre - routeStart) / 1000000L)
						.put("encodeMs", (post - pre) / 1000000L)
						.put("totalMs", (post - requestStart) / 1000000L)
						.put("responseBytes", responseBytes.length)
						.put("acknowledgedVersions", response.optJSONObject("hash")
								== null ? 0 : response.getJSONObject("hash").length())
						.put("replacementTables", response.optJSONObject("table")
								!= null && response.getJSONObject("table").optJSONObject("replace")
								!= null ? response.getJSONObject("table").getJSONObject("replace").length() : 0)
						.put("lightweightAcknowledgement", lightweightAcknowledgement);
				if (homeRoute) timing.put("reusedPreparation", reusedPreparation[0]);
				if (effectiveRoute.equals("/api/user/pull")) {
					// A pull response is expected to carry table.replace here. Without it,
					// getJSONObject throws and the request takes the failure path.
					timing.put("replacementNames", response.getJSONObject("table")
							.getJSONObject("replace").names());
				}
				OfflineBetaLogStore.event("requestTiming", timing);
				Log.i("SAOARS_LOCAL", "Request timing=" + timing);
				OfflineBetaLogStore.completeRequest(response.optInt("code"), state.revision());
				boolean firstPull = autoLoad && effectiveRoute.equals("/api/user/pull");
				// Rankings are signaled ready only on success, and only for the first pull or a
				// moved calendar.
				if (response.optInt("code") == 0 && (firstPull || calendarMoved))
					OfflineCloudAndroid.rankingsReady(context, firstPull);
				// Every successful response is offered to the war board cache with its request
				// body and save file.
				if (response.optInt("code") == 0) WAR_BOARD_CACHE.put(effectiveRoute, body, selected.file(),
						System.currentTimeMillis() / 1000L, responseBytes);
				return responseBytes;
			} catch (Exception failure) {
				// Any failure forgets the home refresh record, so the next home route prepares
				// fully.
				HOME_REFRESH.remember(null, "", 0L, 0L);
				OfflineBetaLogStore.failure(effectiveRoute, failure, false);
				Log.e("SAOARS_LOCAL", "Local request failed: " + failure.getClass().getSimpleName()
						+ " route=" + effectiveRoute + " requestBytes=" + body.length);
				// A craft gift field message is logged in full only when it is digits, commas and
				// minus signs after the fixed prefix.
				if (failure.getMessage() != null && failure.getMessage().matches("Craft gift fields: [0-9,-]+"))
					Log.e("SAOARS_LOCAL", failure.getMessage());
				// Logs the first stack frame from this package's Offline classes and stops there.
				for (StackTraceElement frame : failure.getStackTrace()) {
					if (frame.getClassName().startsWith("net.torbetec.toybox.Offline")) {
						Log.e("SAOARS_LOCAL", "Failure location: " + frame.toString());
						break;
					}
				}
				String rejection = failure.getMessage();
				// Known economy rejection messages are also logged in full, under their own label.
				if (Arrays.asList("Exchange limit reached", "Invalid exchange selection",
						"Invalid item balance", "Insufficient cubes", "Scout cost mismatch",
						"Gift already received")
						.contains(rejection))
					Log.e("SAOARS_LOCAL", "Economy rejection: " + rejection);
				// The failure body is the JSON {"code":1}.
				return new byte[] { '{', '"', 'c', 'o', 'd', 'e', '"', ':', '1', '}' };
			} finally {
				// Runs for cached returns, successes and failures alike: it marks cloud changes
				// for significant routes, updates the idle mark, drops the scope and closes the
				// log request.
				if (OfflineCloud.significant(effectiveRoute)) OfflineCloudAndroid.changed();
				lastRequestFinishedMs = SystemClock.elapsedRealtime();
				ASSETS.remove();
				OfflineBetaLogStore.endRequest();
			}
		} catch (Throwable failure) {
			// Failures from outside the inner try, such as beta log initialization, leave
			// unchanged.
			throw sneakyThrow(failure);
		}
	}

	/**
	 * True only when slots are open and a staged reload has frozen them.
	 */
	public static synchronized boolean restartRequired() {
		return slots != null && slots.isFrozen();
	}

	/**
	 * Reads the seed once per process from the bundled user-pull.json and returns the cached text
	 * after that.
	 */
	private static String seed(Context context) throws IOException {
		if (USER_SEED == null)
			USER_SEED = OfflineState.read(context.getAssets().open("offline/user-pull.json"));
		return USER_SEED;
	}

	/**
	 * Describes a JSON value's structure without its content: objects keep identifier-like keys,
	 * arrays become a length plus at most two examples, and other values become their class name.
	 * Beyond depth 6 only "..." remains.
	 */
	private static Object shape(Object value, int depth) throws JSONException {
		if (depth > 6) return "...";
		if (value instanceof JSONObject) {
			JSONObject current = (JSONObject) value;
			JSONObject output = new JSONObject();
			Iterator<String> keys = current.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys that are not identifiers share the "<key>" name, so only the last of them
				// is kept. For example, {"1":1,"2":"x"} gives {"<key>":"String"}.
				output.put(key.matches("[A-Za-z_][A-Za-z_0-9]*") ? key : "<key>",
						shape(current.get(key), depth + 1));
			}
			return output;
		}
		if (value instanceof JSONArray) {
			JSONArray current = (JSONArray) value;
			JSONObject output = new JSONObject()
					.put("length", current.length());
			JSONArray examples = new JSONArray();
			// For example, [1,2,3] gives {"length":3,"examples":["Integer","Integer"]}.
			for (int i = 0; i < Math.min(current.length(), 2); i++)
				examples.put(shape(current.get(i), depth + 1));
			return output.put("examples", examples);
		}
		return value == JSONObject.NULL ? "null" : value.getClass().getSimpleName();
	}

	/**
	 * Builds the shop catalog after an atomic calendar and daily pack preparation. It writes the
	 * forge point balance to the files directory and restores the caller's scope when done.
	 */
	public static synchronized String shopCatalog(final Context context) throws IOException,
			ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
		OfflineCatalogCache.Scope previous = (OfflineCatalogCache.Scope) ASSETS.get();
		ASSETS.set(new OfflineCatalogCache.Scope());
		long catalogStart = System.nanoTime();
		try {
			final OfflineState state = store(context, seed(context));
			final JSONObject shopContent = asset(context, "economy.json");
			state.prepareAtomic(new OfflineState.Preparation() {
				@Override public void run() throws IOException, ClassNotFoundException, IllegalAccessException,
						NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
					calendar(context, state);
					state.prepareDailyPacks(shopContent, System.currentTimeMillis() / 1000L);
				}
			});
			// The balance file is written before the catalog string is built, so it matches the
			// prepared state.
			OfflineShopBalance.write(context.getFilesDir(),
					state.shopView().getLong("forgePoints"));
			String catalog = OfflineShop.catalogFrom(state.shopView(), shopContent);
			Log.i("SAOARS_LOCAL", "Shop catalog timingMs=" + ((System.nanoTime() - catalogStart) / 1000000L));
			return catalog;
		} finally {
			if (previous == null) ASSETS.remove();
			else ASSETS.set(previous);
		}
	}

	/**
	 * Reports whether the selected save already recorded a purchase under this idempotency key.
	 */
	public static synchronized boolean shopCommitted(Context context, String idempotencyKey)
			throws IOException, NoSuchAlgorithmException, JSONException {
		slots(context).requireLoaded();
		return store(context, seed(context)).shopCommitted(idempotencyKey);
	}

	/**
	 * Opens the slot manager on first use. A default slot-1 save is written only when neither slot
	 * manifest nor the combined save exists, counting their .bak copies.
	 */
	private static OfflineSlots slots(Context context) throws IOException,
			NoSuchAlgorithmException, JSONException {
		if (slots == null) {
			File directory = new File(context.getFilesDir(), "offline");
			File all = new File(directory, "save-v1.json");
			if (!new File(directory, "slots-v1.json").exists()
					&& !new File(directory, "slots-v1.json.bak").exists()
					&& !all.exists() && !new File(all + ".bak").exists())
				OfflineSlots.atomic(all, OfflineNewSave.create(1,
						asset(context, "slot-content.json"), asset(context, "economy.json"),
						System.currentTimeMillis() / 1000L));
			slots = new OfflineSlots(directory);
		}
		return slots;
	}

	/**
	 * Builds a new OfflineState over the selected file on every call, so callers holding one state
	 * do not see changes made through another. A missing save with no .bak is refused rather than
	 * recreated.
	 */
	private static OfflineState store(Context context, String seed)
			throws IOException, NoSuchAlgorithmException, JSONException {
		File file = slots(context).file();
		if (!file.exists() && !new File(file + ".bak").exists())
			throw new IOException("Selected save is missing; refusing to replace it");
		OfflineState state = new OfflineState(file, seed);
		state.rebindCreatorSkills();
		state.exchangeCatalog(asset(context, "exchange-shops.json"));
		return state;
	}

	/**
	 * Returns the slot view for transfer screens. It fails when the slot is unloaded or read-only
	 * during a battle.
	 */
	public static synchronized JSONObject transferView(Context context) {
		try {
			slots(context).requireLoaded();
			if (store(context, seed(context)).slotChangeReadOnly())
				throw new IOException("Finish or retire the battle before transferring saves");
			return slots(context).view();
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * Returns HTML for one event notice, with title and body escaped and newlines turned into
	 * <br>. Live events are applied first when a runtime catalog exists.
	 */
	public static synchronized String eventNotice(Context context, String event, String run)
			throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
		slots(context).requireLoaded();
		OfflineState state = store(context, seed(context));
		JSONObject catalog = OfflineEventsRuntime.snapshot();
		if (catalog != null) state.liveEvents(catalog,
				asset(context, "live-event-catalog.json"), OfflineEventsRuntime.log());
		JSONObject notice = state.readEventNotice(event, run, (System.currentTimeMillis() / 1000));
		return notice == null ? "<p>This notice has already been read or is no longer available.</p>"
				: "<h2>" + OfflineCalendarNotice.esc(notice.getString("title")) + "</h2><p>"
				+ OfflineCalendarNotice.esc(notice.getString("body")).replace("\n", "<br>") + "</p>";
	}

	/**
	 * Returns the next event presentation from the inbox. It never opens slots itself; when they
	 * are closed, frozen or unloaded, a pending ackToken fails and otherwise an empty object is
	 * returned.
	 */
	public static synchronized JSONObject eventPresentation(Context context, String ackToken)
			throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
		OfflineSlots selected = slots;
		if (selected == null || selected.isFrozen() || !selected.isLoaded()) {
			if (ackToken != null)
				throw new IOException("Restart to finish loading the selected save");
			return new JSONObject();
		}
		String slot = slots.file().getCanonicalPath();
		// The inbox is refreshed, and the ack applied, through separate fresh states of the same
		// save.
		store(context, seed(context)).refreshLoginInbox();
		if (ackToken != null) {
			store(context, seed(context)).acknowledgeEvent(ackToken);
			OfflineEventInbox.remove(slot, ackToken);
		}
		JSONObject shown = OfflineEventInbox.first(slot);
		JSONObject catalog = OfflineEventsRuntime.snapshot();
		if (shown == null || catalog == null) return new JSONObject();
		// Presentations owned by the native login runtime are left to that runtime.
		if (OfflineNativeLoginRuntime.handles(slot, shown.getString("token"))) return new JSONObject();
		JSONArray events = catalog.getJSONArray("events");
		long now = System.currentTimeMillis() / 1000L;
		boolean active = false;
		// The shown entry is active only if its event is in the catalog and that event's current
		// run has the same key and is open now.
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			OfflineLiveEvents.Run liveRun = OfflineLiveEvents.run(event, now);
			if (event.getString("key").equals(shown.getString("event"))
					&& liveRun != null && liveRun.key.equals(shown.getString("run"))
					&& liveRun.open(now))
				active = true;
		}
		if (!active) {
			// Entries whose run ended are dropped from the inbox, so the next call moves on to the
			// following entry.
			OfflineEventInbox.remove(slot, shown.getString("token"));
			return new JSONObject();
		}
		JSONObject names = asset(context, "live-event-catalog.json").optJSONObject("rewardNames");
		JSONArray rewards = shown.getJSONArray("rewards");
		JSONArray labels = new JSONArray();
		for (int i = 0; i < rewards.length(); i++) {
			JSONObject reward = rewards.getJSONObject(i);
			String key = reward.getInt("type") + ":" + reward.getLong("id");
			// Labels use "type:id" names. A missing name gives "Reward #id", and a missing names
			// table gives an empty name. For example, type 2, id 77, amount 5 with no entry gives
			// "Reward #77 × 5".
			labels.put((names == null ? "" : names.optString(key, "Reward #" + reward.getLong("id")))
					+ " × " + reward.getLong("amount"));
		}
		return shown.put("labels", labels).put("displayKey",
				slot + "|" + shown.getString("token")).put("sceneIndex",
						OfflineLiveEvents.sceneIndex(catalog, shown,
								asset(context, "live-event-catalog.json")));
	}

	/**
	 * Exports one slot, or all of them when slot is 0, after the transfer checks. For slot n the
	 * name comes from entry n - 1.
	 */
	public static synchronized File exportSave(Context context, int slot)
			throws IOException, NoSuchAlgorithmException, JSONException {
		JSONObject view = transferView(context);
		String name = slot == 0 ? "all"
				: view.getJSONArray("entries").getJSONObject(slot - 1).getString("name");
		return OfflineSaveTransfer.export(slots(context), new File(context.getFilesDir(), "offline"),
				new File(context.getCacheDir(), "forge-exports/" + OfflineSaveTransfer.filename(name)),
				slot, asset(context, "build.json").getString("version"));
	}

	/**
	 * Imports an archive into the target mapping after the transfer checks. The merged device
	 * ledger is passed only when the archive carries one.
	 */
	public static synchronized void importSave(Context context, OfflineSaveTransfer.Archive archive,
			JSONObject target, long expected)
			throws IOException, NoSuchAlgorithmException, JSONException {
		transferView(context);
		OfflineSaveTransfer.validateMapping(archive, target);
		JSONObject mergedDevice = OfflineSaveTransfer.union(
				codes(context).ledger(), archive.device);
		final JSONObject economy = asset(context, "economy.json");
		final boolean openForge = asset(context, "build.json").optBoolean("openForgeEnabled");
		final String old = seed(context);
		final long now = System.currentTimeMillis() / 1000L;
		slots(context).importArchive(archive, target, archive.device == null ? null : mergedDevice,
				expected, new SlotImportPreparation(openForge, old, now, mergedDevice, economy));
	}

	/**
	 * Runs one forge menu action inside its own catalog scope, after a clock checkpoint, calendar
	 * preparation and daily packs. A null request or slotSummaries only returns the forge view
	 * with slot data.
	 */
	public static synchronized JSONObject forge(final Context context, JSONObject request)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InterruptedException, NoSuchMethodException, InvocationTargetException,
			NoSuchAlgorithmException, ParseException, JSONException {
		WAR_BOARD_CACHE.clear();
		OfflineCatalogCache.Scope previous = (OfflineCatalogCache.Scope) ASSETS.get();
		ASSETS.set(new OfflineCatalogCache.Scope());
		try {
		final OfflineState state = store(context, seed(context));
		state.clock(System.currentTimeMillis(), SystemClock.elapsedRealtime(),
				CLOCK_SESSION);
		calendar(context, state);
		state.prepareDailyPacks(asset(context, "economy.json"),
				(System.currentTimeMillis() / 1000));
		if (request == null) return state.forgeView()
				.put("slots", slots.view(false, state))
				.put("openForgeEnabled", asset(context, "build.json").optBoolean("openForgeEnabled"));
		if (request.optString("action").equals("slotSummaries"))
			return state.forgeView().put("slots", slots.view(true, state))
					.put("openForgeEnabled", asset(context, "build.json")
							.optBoolean("openForgeEnabled"));
		// Every action past the view requests needs a loaded slot.
		slots.requireLoaded();
		final JSONObject economy = asset(context, "economy.json");
		// Filter changes rerun the calendar so filtered content is recomputed before the view is
		// returned.
		if (request.getString("action").equals("elementFilter")) {
			if (state.slotChangeReadOnly()) throw new IOException(
					"Finish the battle before changing filters");
			OfflineElementFilter.select(request.getString("kind"), request.getInt("element"));
			calendar(context, state);
			return state.forgeView();
		}
		if (request.getString("action").equals("skillSlotView"))
			return state.skillSlotView(asset(context, "skill-slots.json"),
							request.optLong("pcId")).put("activeSlot", slots.active());
		// Lowers one selected skill slot live, using keys like "extra:2" or "normal:2". The active
		// slot must still be the one the menu was opened from.
		if (request.getString("action").equals("lowerSelectedSkill")) {
			final JSONObject selection = request.getJSONObject("selection");
			if (request.getInt("activeSlot") != slots.active()) throw new IOException(
					"Save changed. Reopen Forge from the selected skill.");
			final JSONObject skillCatalog = asset(context, "skill-slots.json");
			final int oldLevel = request.getInt("level");
			String key = (selection.getBoolean("extra") ? "extra:" : "normal:")
					+ selection.getInt("slot");
			final JSONObject batch = new JSONObject()
					.put("pcId", selection.getLong("pcId"))
					.put("expectedSkills", request.getJSONArray("expectedSkills"))
					.put("slots", new JSONArray().put(new JSONObject()
							.put("key", key).put("level", oldLevel)));
			long ownedId = 0L;
			// A positive level needs a catalog option at that level. When several match, the last
			// one wins; none at all is an error.
			if (oldLevel > 0) {
				JSONArray options = skillCatalog.getJSONObject("characters")
						.getJSONObject(selection.get("pcId").toString()).getJSONObject("options")
						.getJSONArray(key);
				for (int i = 0; i < options.length(); i++)
					if (options.getJSONObject(i).getInt("level") == oldLevel)
						ownedId = options.getJSONObject(i).getLong("pcSlotSkillId");
				if (ownedId <= 0L) throw new IOException("Missing skill definition");
			}
			final long selected = ownedId;
			return state.lowerSkillSlotsLive(skillCatalog, batch,
					new DeferredSkillChange(selection, oldLevel, selected));
		}
		// A restart-required result stages a reload of the active slot at its current revision.
		if (request.getString("action").equals("lowerSkillSlots")) {
			JSONObject result = state.lowerSkillSlots(asset(context, "skill-slots.json"), request);
			if (result.optBoolean("restartRequired"))
				slots.stage("switch", slots.active(), slots.view().getLong("revision"), false, null);
			return result;
		}
		if (request.getString("action").equals("skipSoftlock"))
			return state.skipSoftlock(asset(context, "tutorial-recovery.json"),
					asset(context, "quest-definitions.json"));
		if (request.getString("action").equals("summonHistory")) return state.summonHistory();
		if (request.getString("action").equals("recoveryView"))
			return state.recoveryView(economy);
		if (request.getString("action").equals("selectSeasonPass"))
			return state.passAction(new JSONObject().put("action", "select")
					.put("seasonId", request.getLong("seasonId")), economy);
		if (request.getString("action").equals("refreshSeasonPasses"))
			return state.passAction(new JSONObject().put("action", "refresh")
					.put("operation", request.getString("operation")), economy);
		if (request.getString("action").equals("rename")) {
			slots.rename(request.getInt("slot"), request.getString("name"));
			return forge(context, null);
		}
		if (request.getString("action").equals("undoImport")) {
			if (state.slotChangeReadOnly()) throw new IOException("Finish the battle first");
			slots.undo(request.getInt("slot"), request.getLong("revision"));
			return new JSONObject().put("restartRequired", true);
		}
		// Stages a slot change that needs a restart. Slot 3 requires openForgeEnabled in
		// build.json.
		if (request.getString("action").equals("slot")) {
			if (state.slotChangeReadOnly()) throw new IOException(
					"Finish or retire from the current battle before changing saves");
			int target = request.getInt("slot");
			String command = request.getString("command");
			if (target == 3 && !asset(context, "build.json")
					.optBoolean("openForgeEnabled"))
				throw new IOException("Open Forge is not available in this update yet");
			// A fresh save is built for a reset or for an entry with no file, where slot n reads
			// entry n - 1. It is configured with the chosen settings and receives pending code
			// deliveries before staging.
			JSONObject fresh = command.equals("reset") || slots.view().getJSONArray("entries")
					.getJSONObject(target - 1).isNull("file") ? OfflineNewSave.create(
							target, asset(context, "slot-content.json"),
							economy, System.currentTimeMillis() / 1000L) : null;
			if (fresh != null) {
				OfflineSaveModes.configureNew(fresh, request.optJSONObject("newSettings"),
						request.optBoolean("modeConfirmed"),
						economy.getJSONObject("forgeConfig"));
				codes(context).deliver(fresh, target,
						System.currentTimeMillis() / 1000L, economy);
			}
			slots.stage(command, target, request.getLong("revision"),
					request.optBoolean("confirmed"), fresh);
			return new JSONObject().put("restartRequired", true);
		}
		if (request.getString("action").equals("sandboxRefill")) {
			if (!slots.sandbox()) throw new IOException("Sandbox resources belong only to All-Data");
			if (state.slotChangeReadOnly())
				throw new IOException("Finish the battle before refilling resources");
			state.sandboxRefill(asset(context, "slot-content.json"));
			slots.stage("switch", slots.active(), slots.view().getLong("revision"), false, null);
			return new JSONObject().put("restartRequired", true);
		}
		JSONObject menuHp = null;
		JSONObject menuMp = null;
		// Turning RPG settings off captures the measured vitals of the whole roster for the forge
		// command.
		if (request.getString("action").equals("settings")
				&& !OfflineSaveModes.rpgSettings(request.getJSONObject("settings"))
				&& OfflineSaveModes.rpgSettings(state.forgeView().getJSONObject("settings"))) {
			if (state.slotChangeReadOnly()) throw new IOException(
					"Finish the battle before changing RPG mode");
			JSONObject tables = OfflineNativeStats.snapshotVitals(state.rosterIds());
			menuHp = tables.getJSONObject("hp");
			menuMp = tables.getJSONObject("mp");
		}
		// Lunch recovery captures the measured vitals of the single character it targets.
		if (request.getString("action").equals("useLunch")) {
			if (state.slotChangeReadOnly()) throw new IOException(
					"Finish the quest before using recovery items");
			JSONObject tables = OfflineNativeStats.snapshotVitals(
					new JSONArray().put(request.getLong("pcId")));
			menuHp = tables.getJSONObject("hp");
			menuMp = tables.getJSONObject("mp");
		}
		JSONObject result = state.forgeCommand(request, economy, System.currentTimeMillis() / 1000L,
				menuHp, menuMp);
		// Purchases update the balance file and mark cloud data changed.
		if (request.getString("action").equals("shopPurchase")) {
			OfflineShopBalance.write(context.getFilesDir(), state.shopView().getLong("forgePoints"));
			OfflineCloudAndroid.changed();
		}
		// Week moves rerun the calendar. Moves and the rpgChanged, recoveryUsed and apChanged
		// results stage a reload and report a required restart.
		boolean moved = request.getString("action").equals("moveContentWeek")
				|| request.getString("action").equals("moveContentWeeks");
		if (moved) calendar(context, state);
		if (moved || result.optBoolean("rpgChanged")
				|| result.optBoolean("recoveryUsed") || result.optBoolean("apChanged")) {
			slots.stage("switch", slots.active(), slots.view().getLong("revision"), false, null);
			result.put("restartRequired", true);
		}
		Log.i("SAOARS_LOCAL", "Forge action=" + request.getString("action") + " revision=" + state.revision());
		// A staged reload freezes the slots, and a frozen manifest has no view.
		return slots.isFrozen() ? result : result.put("slots", slots.view());
		} finally {
			if (previous == null) ASSETS.remove();
			else ASSETS.set(previous);
		}
	}

	// Rethrows any throwable without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable is thrown as is.
		// Callers write throw sneakyThrow(...) so the compiler sees the statement end the method.
		throw (T) thrown;
	}

}
