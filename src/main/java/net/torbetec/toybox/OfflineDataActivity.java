/*
 * Brings the game data to a playable state and then hands off to the game activity. At launch, a
 * worker thread holds a lock on the class object and recovers earlier work. It then goes straight
 * to the game if prepared data matches the APK's update time, prepares data that is already
 * installed, or shows the importer panel. The importer either downloads into a resumable cache or
 * reads a picked ZIP or split parts, and both paths feed importData. Volatile flags link the UI
 * thread to the worker threads, and enterGame runs a chain of one-time checks before the game
 * starts.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineDataActivity extends Activity {
	ProgressBar progress;
	TextView status;
	private Button download;
	private Button choose;
	private Button play;
	Button pause;
	/**
	 * Holds the elapsedRealtime time of the last progress update posted to the UI. importLocked
	 * uses it to throttle updates, and each new download or import resets it to zero.
	 */
	long lastProgress;
	/**
	 * True while a worker owns the screen. While it is set, the buttons stay disabled, picker
	 * results are ignored and onResume does not auto-start.
	 */
	volatile boolean busy;
	/**
	 * Set by Pause, Back, onDestroy and the pause dialog. Workers and the install and download
	 * callbacks poll it and stop by throwing.
	 */
	volatile boolean cancelled;
	/**
	 * Separates an automatic download from a manual import. It changes the progress text and error
	 * message, and it decides who calls enterGame once the import finishes.
	 */
	volatile boolean downloading;
	/**
	 * Stays set while importLocked prepares content after the install, so that onBackPressed
	 * ignores Back during that step.
	 */
	private volatile boolean finalizing;
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		OfflineEventsAndroid.start(this);
		OfflineCloudAndroid.watch(this);
		// Beta logs start only for this exact class. Subclasses reach enterGame's relaunch of this
		// class, and logging starts there.
		if (getClass() == OfflineDataActivity.class)
			OfflineBetaLogs.init(getApplicationContext());
		// A resumable session is reused only for a plain launch. A restart ticket or repair
		// request always goes through the full startup below.
		if (getClass() == OfflineDataActivity.class && !getIntent().hasExtra("forgeRestartTicket") && !getIntent().hasExtra("repairRequest") && OfflineLaunch.resumeExisting(this)) return;
		try {
			if (!OfflineRestart.acceptLaunch(this)) {
				finish();
				return;
			}
		} catch (Exception e) {
			error(e);
			return;
		}
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The repair request is consumed and the extras are removed, so a recreated activity does
		// not repeat the repair or the import.
		try { repair = OfflineDataLaunch.consume(getFilesDir(), getIntent().getStringExtra("repairRequest")); }
		catch (Exception repairFailure) { error(repairFailure); return; }
		getIntent().removeExtra("import");
		getIntent().removeExtra("repairRequest");
		// In repair mode the importer is shown at once, and the worker below then stops at the
		// idle screen instead of entering the game.
		if (repair) showImporter();
		work(new Runnable() { public void run() {
			try {
			// Startup, startGame, automaticImport and importData all lock the class object, so
			// that only one of them touches the files directory at a time.
			synchronized (OfflineDataActivity.class) {
			if (cancelled) return;
			OfflineAppUpdate.cleanupInstalled(OfflineDataActivity.this);
			OfflineCreatorAndroid.recover(OfflineDataActivity.this);
			OfflineContentAndroid.recover(OfflineDataActivity.this);
			// This is the fast path: prepared data recorded for the current APK update time skips
			// both the data recovery and the content installation.
			if (!repair && prepared()) {
				OfflineContent.eventBonus(OfflineDataActivity.this);
				OfflineContentAndroid.prepare(OfflineDataActivity.this);
				OfflinePreparedData.record(getFilesDir(), apkUpdate());
				Log.i("SAOARS_DATA", "Prepared game data: direct game launch");
				runOnUiThread(new Runnable() { public void run() { enterGame(); } });
				return;
			}
			OfflineGameData.recover(getFilesDir());
			boolean installed = OfflineGameData.present(getFilesDir());
			if (installed && !repair) runOnUiThread(new Runnable() { public void run() {
				if (!isFinishing()) {
					showPreparation();
				}
			} });
			if (installed && !repair) {
				// prepareContent runs on this worker thread and posts its progress to the
				// preparation screen shown just above.
				prepareContent();
				runOnUiThread(new Runnable() { public void run() { enterGame(); } });
			}
			else runOnUiThread(new Runnable() { public void run() {
					if (isFinishing()) return;
					idle(installed ? "Game data is installed. You can download or import it again to repair it." : "Game data is needed before playing. Download and import it automatically, or select an existing ZIP. Your saves stay on this device.");
			} });
			}
			} catch (Exception unavailable) { error(unavailable); }
		} });
	}
	private void showImporter() {
		// The panel is built only once. enterGame clears download when a start is cancelled, which
		// makes the next idle call rebuild the panel.
		if (download != null) return;
		OfflineDataTheme t = new OfflineDataTheme(this);
		LinearLayout c = t.panel(); c.addView(t.text("SAOUB:FORGE", 36, true));
		c.addView(t.text("GAME DATA", 17, true));
		if (getIntent().getBooleanExtra("forgeNativeLoadFailure", false)) c.addView(t.text("The game library could not load. Save data is kept. If retrying fails, reinstall the verified Forge APK without uninstalling first, and share a problem report.", 14, false));
		status = t.text("Checking game data...", 16, false); status.setPadding(0, t.dp(14), 0, t.dp(14)); c.addView(status);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Progress is shown in tenths of a percent. For example, 3 of 4 items gives 3 * 1000 / 4 =
		// 750.
		progress.setMax(1000); c.addView(progress);
		TextView instructions = t.text("Download installs all three parts from Forge. Pause whenever needed; Resume keeps downloaded bytes, even after reopening the app. Verification and extraction restart locally on resume. Wi-Fi is recommended.\n\nHave the data already? Import the original ZIP, or select .001, .002 and .003 together. Keep their filenames and do not extract them. Your saves are kept.", 14, false);
		instructions.setPadding(0, t.dp(12), 0, t.dp(6));
		c.addView(instructions);
		download = new Button(this); download.setText("Download and import automatically"); c.addView(download);
		download.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { automaticImport(); } });
		pause = new Button(this); pause.setText("Pause download"); pause.setVisibility(View.GONE); c.addView(pause);
		pause.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cancelled = true; pause.setEnabled(false); status.setText("Pausing safely; downloaded bytes will be kept..."); } });
		choose = new Button(this); choose.setText("Import ZIP or all 3 parts"); c.addView(choose);
		choose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
					.addCategory(android.content.Intent.CATEGORY_OPENABLE).putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
			// selectingFile stops onResume from auto-starting the game while the picker is in
			// front. Request code 84 is matched in onActivityResult.
			try { selectingFile = true; startActivityForResult(pick, 84); }
			catch (android.content.ActivityNotFoundException noPicker) { selectingFile = false; status.setText("Install or enable an Android file picker, then try again."); }
		} });
		play = new Button(this); play.setText("Start game"); c.addView(play);
		play.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startGame(); } });
		Button report = new Button(this); report.setText("Report a startup problem"); c.addView(report); t.button(report, false);
		report.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { OfflineBetaLogs.show(OfflineDataActivity.this); } });
		t.button(download, true); t.button(pause, false); t.button(choose, false); t.button(play, false); t.show(c);
	}
	final void showPreparation() { OfflineDataTheme t = new OfflineDataTheme(this); LinearLayout c = t.panel();
			c.addView(t.text("SAOUB:FORGE", 36, true)); status = t.text("Preparing this update...", 17, false);
			status.setPadding(0, t.dp(16), 0, t.dp(16)); c.addView(status); progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
			c.addView(progress, new LinearLayout.LayoutParams(-1, -2)); t.show(c); }
	/**
	 * Runs from the Start button and from onResume. When the data is not yet prepared, it recovers
	 * the installed data, checks it and prepares it before entering the game.
	 */
	final void startGame() {
		if (busy || isFinishing()) return; cancelled = false; if (status != null) status.setText("Checking game data...");
		work(new Runnable() { public void run() { try { synchronized (OfflineDataActivity.class) {
			// A cancellation is still passed to enterGame, which shows the cancelled message and
			// the importer.
			if (cancelled) { runOnUiThread(new Runnable() { public void run() { enterGame(); } }); return; } if (!prepared()) {
				OfflineGameData.recover(getFilesDir());
				if (!OfflineGameData.present(getFilesDir())) throw new java.io.IOException("Game data is not installed");
				prepareContent();
			}
			OfflineContent.eventBonus(OfflineDataActivity.this);
			OfflineContentAndroid.prepare(OfflineDataActivity.this);
			OfflinePreparedData.record(getFilesDir(), apkUpdate());
				runOnUiThread(new Runnable() { public void run() { enterGame(); } });
		} } catch (Exception problem) { error(problem); } } });
	}
	private void work(Runnable target) {
		// choose and play are created together with download, so checking download alone is
		// enough. The buttons stay disabled until idle re-enables them.
		busy = true; if (download != null) { download.setEnabled(false); choose.setEnabled(false); play.setEnabled(false); }
		new Thread(target, "ForgeGameData").start();
	}
	final long apkUpdate() {
		try {
			android.content.pm.PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The APK's last update time identifies the install. Prepared data recorded under
			// another value counts as stale after an update.
			return installed.lastUpdateTime;
		} catch (Exception unavailable) { throw rethrow(unavailable); }
	}
	boolean creatorPreparing;
	boolean creatorChecked;
	/**
	 * Prepares the official content before the first game start. When it succeeds, it sets
	 * creatorChecked and calls enterGame again. When it fails, it shows a Retry panel.
	 */
	final void prepareCreator() {
		if (creatorPreparing || isFinishing() || isDestroyed() || cancelled) return;
		creatorPreparing = true; busy = true;
		// The preparation screen appears only if the check is still running after 500 ms, so a
		// quick check does not flash a screen.
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
			if (!creatorPreparing || isFinishing() || isDestroyed()) return;
			showPreparation(); status.setText("Checking official content...");
		} }, 500);
		new Thread(new Runnable() { public void run() {
			try {
				OfflineCreatorAndroid.prepare(OfflineDataActivity.this, new OfflineCreatorGeneration.Progress() { public void step(final String message, final int current, final int total) {
					runOnUiThread(new Runnable() { public void run() {
						if (!creatorPreparing || isFinishing() || isDestroyed()) return; if (status == null) showPreparation();
						// The long cast keeps current * 1000 from overflowing, and Math.max avoids
						// division by zero when total is 0.
						status.setText(message); progress.setProgress((int) ((long) current * 1000 / Math.max(1, total)));
					} }); } });
				runOnUiThread(new Runnable() { public void run() { creatorPreparing = false; creatorChecked = true; enterGame(); } });
			} catch (Exception unavailable) {
				Log.e("SAOARS_DATA", "Official content preparation failed", unavailable);
				runOnUiThread(new Runnable() { public void run() {
					creatorPreparing = false; busy = false; if (isFinishing() || isDestroyed()) return;
					OfflineDataTheme t = new OfflineDataTheme(OfflineDataActivity.this); LinearLayout c = t.panel();
					c.addView(t.text("Official content is unavailable", 24, true)); c.addView(t.text("Reconnect and retry. Your saved progress is kept.", 16, false));
					Button retry = new Button(OfflineDataActivity.this); retry.setText("Retry"); t.button(retry, true); c.addView(retry);
					// Retry clears cancelled, because prepareCreator returns early while it is
					// still set.
					retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { v.setEnabled(false); cancelled = false; prepareCreator(); } });
					Button report = new Button(OfflineDataActivity.this); report.setText("Report a problem"); t.button(report, false); c.addView(report);
					report.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { OfflineBetaLogs.show(OfflineDataActivity.this); } });
					t.show(c); } });
			}
		} }, "ForgeCreatorStartup").start();
	}
	/**
	 * Each gate either returns or calls enterGame again later. The order is: cancellation,
	 * relaunch of the base class, a single cloud check, the official content check, then a guard
	 * against a second start.
	 */
	final void enterGame() {
		if (isFinishing() || isDestroyed()) return;
		if (cancelled) { download = null; idle("Game start was cancelled. Tap Start game to try again. Your saves are kept."); return; }
		if (getClass() != OfflineDataActivity.class) {
			// A subclass instance relaunches this exact class in a fresh task and then finishes
			// itself.
			startActivity(new Intent().setClassName(this, "net.torbetec.toybox.OfflineDataActivity").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			return;
		}
		if (!cloudChecked) {
			cloudChecked = true;
			OfflineCloudAndroid.beforeGame(this, new Runnable() { public void run() { enterGame(); } });
			return;
		}
		if (!creatorChecked) { prepareCreator(); return; }
		if (nativeStarting) return;
		nativeStarting = true; busy = true;
		showPreparation();
		status.setText("Starting game...");
		progress.setIndeterminate(true);
		OfflineLaunch.preload(this, new Runnable() { public void run() {
			if (isFinishing() || isDestroyed()) return; busy = false;
			if (cancelled) { nativeStarting = false; enterGame(); return; }
			// The launch source comes from the intent action. An action ending in
			// "notification-repeat" gives that value, an action ending in "notification" gives
			// "notification", and a null or other action gives "launcher".
			startActivity(new Intent().setClassName(OfflineDataActivity.this, "net.torbetec.toybox.AppActivity").putExtra("forgeLaunchSource",
					getIntent().getAction() != null && getIntent().getAction().endsWith("notification-repeat") ? "notification-repeat"
					: getIntent().getAction() != null && getIntent().getAction().endsWith("notification") ? "notification" : "launcher"));
			finish();
		} });
	}
	private boolean cloudChecked, nativeStarting;
	boolean selectingFile;
	boolean repair;
	/**
	 * Any failure while checking, including an APK update time that cannot be read, counts as not
	 * prepared.
	 */
	final boolean prepared() {
		try { return OfflinePreparedData.ready(getFilesDir(), apkUpdate()); }
		catch (Exception ignored) { return false; }
	}
	/**
	 * Installs the language assets, then prepares and records the content against the APK update
	 * time. It blocks, so it must run on a worker thread.
	 */
	final void prepareContent() {
		OfflineAppUpdate.cleanupInstalled(this);
		OfflineContent.install(this, new OfflineLanguages.Progress() { public void update(final int current, final int total) {
			runOnUiThread(new Runnable() { public void run() { if (status == null || isFinishing()) return;
			status.setText("Preparing language assets: " + current + " / " + total + ". This is needed once; please keep this screen open.");
			progress.setProgress((int) ((long) current * 1000 / Math.max(1, total))); } }); } });
		OfflineContent.eventBonus(this);
		OfflineContentAndroid.prepare(this);
		OfflinePreparedData.record(getFilesDir(), apkUpdate());
	}
	@Override protected void onResume() {
		super.onResume();
		// When the user returns to an idle screen with data installed, the game starts
		// automatically. Repair mode and an open file picker both suppress this.
		if (!busy && !repair && !selectingFile && !isFinishing() && OfflineGameData.present(getFilesDir())) startGame();
	}
	@Override protected void onStop() {
		super.onStop();
	}
	@Override protected void onDestroy() {
		// Running workers see this flag at their next check and stop.
		cancelled = true;
		super.onDestroy();
	}
	@Override public void onBackPressed() {
		// Back does nothing while content is being finalized. Before any UI has been built, it
		// just finishes the activity.
		if (finalizing) return;
		if (status == null) { finish(); return; }
		if (busy) new android.app.AlertDialog.Builder(this).setTitle(downloading ? "Pause download?" : "Cancel import?")
				.setMessage("Current game data and saves are kept. Automatic downloads retain their bytes for Resume.")
				.setNegativeButton("Keep going", null)
				.setPositiveButton(downloading ? "Pause" : "Cancel import", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { cancelled = true; } }).show();
		else super.onBackPressed();
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 84) selectingFile = false;
		if (requestCode != 84 || resultCode != RESULT_OK || data == null || busy) return;
		final ArrayList<Uri> selected = new ArrayList<Uri>();
		// A multi-select result arrives as clip data, and a single pick arrives as getData.
		if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) selected.add(data.getClipData().getItemAt(i).getUri());
		else if (data.getData() != null) selected.add(data.getData());
		if (selected.isEmpty()) return;
		cancelled = false; downloading = false; lastProgress = 0; status.setText("Verifying and importing game data...");
		work(new Runnable() { public void run() { try {
			String first = displayName(selected.get(0));
			// Several files, or a single numbered part, are treated as a split archive.
			if (selected.size() != 1 || first.matches(".*\\.zip\\.[0-9]{3}")) {
				HashMap<String, OfflineGameDataParts.Source> sources = new HashMap<String, OfflineGameDataParts.Source>();
				for (final Uri uri : selected) {
					String name = displayName(uri);
					// The parts are keyed by display name, so picking the same name twice is
					// rejected rather than overwriting a part.
					if (sources.containsKey(name)) throw new IOException("The same game-data part was selected twice");
					sources.put(name, new OfflineGameDataParts.Source() {
						// Each part is opened lazily, only when the combined stream reads it.
						public java.io.InputStream open() throws java.io.FileNotFoundException {
							return getContentResolver().openInputStream(uri); } });
				}
				try (InputStream parts = OfflineGameDataParts.open(sources, new OfflineGameDataParts.Cancel() { public boolean requested() { return cancelled; } })) { importData(parts); }
				return;
			}
			try (InputStream input = getContentResolver().openInputStream(selected.get(0))) { importData(input); }
		} catch (Exception problem) { error(problem); } } });
	}
	/**
	 * Uses the provider's display name, falls back to the URI's last path segment, and throws if
	 * neither exists.
	 */
	final String displayName(Uri uri) throws IOException {
		Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		try { if (cursor != null && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (index >= 0 && !cursor.isNull(index)) return cursor.getString(index);
		} } finally { if (cursor != null) cursor.close(); }
		String fallback = uri.getLastPathSegment();
		if (fallback == null) throw new IOException("Cannot read selected filename");
		return fallback;
	}
	final void automaticImport() {
		if (busy) return; cancelled = false; downloading = true; lastProgress = 0;
		status.setText("Resuming saved data and connecting to Forge..."); pause.setEnabled(true); pause.setVisibility(View.VISIBLE);
		work(new Runnable() { public void run() { try { synchronized (OfflineDataActivity.class) {
			if (cancelled) throw new java.io.IOException("Download paused");
			OfflineDownloadCache cache = new OfflineDownloadCache(getFilesDir());
			// Room for the rest of the download plus the extracted data.
			long requiredFreeSpace = cache.remainingBytes() + 5_500_000_000L;
			// Adding 0xfffff before shifting rounds up to whole MiB. For 5,500,000,000 bytes the
			// message says 5246 MB.
			if (getFilesDir().getUsableSpace() < requiredFreeSpace) throw new java.io.IOException("Need about " + ((requiredFreeSpace + 0xfffff) >> 20) + " MB free internal storage for resumable download and import. Manual import needs less space.");
			try (InputStream download = cache.open(new OfflineGameDataDownload.Cancel() { public boolean requested() { return cancelled; } }, null)) { importData(download); }
			// The cache is cleared only after the import succeeds, so a failure or pause keeps the
			// downloaded bytes for Resume.
			cache.clear();
			// importLocked skips enterGame when downloading is set, so the automatic path enters
			// the game here, after clearing the cache.
			runOnUiThread(new Runnable() { public void run() { enterGame(); } });
		} } catch (Exception problem) { error(problem); } } });
	}
	final void error(final Exception problem) {
		Log.e("SAOARS_DATA", "Game-data operation paused or failed", problem);
		runOnUiThread(new Runnable() { public void run() {
		if (isFinishing() || isDestroyed()) return;
		// The pause message appears only for a cancelled download. A cancelled manual import gets
		// the failure text with the exception's message.
		idle(cancelled && downloading ? "Download paused. Tap Resume to continue. Downloaded bytes and saves are kept."
				: "Data preparation could not finish: " + problem.getMessage() + "\nResume the download or import the supplied ZIP or all three parts. Saves have not been changed.");
	} }); }
	/**
	 * Resets the busy and finalizing flags and re-enables the controls. Start is enabled only when
	 * game data is present.
	 */
	final void idle(String message) { showImporter(); busy = false; finalizing = false; status.setText(message); download.setEnabled(true); choose.setEnabled(true); play.setEnabled(OfflineGameData.present(getFilesDir())); pause.setVisibility(View.GONE);
		// The label offers Resume when the cache already holds bytes. If the cache cannot be read,
		// the current label stays.
		try { download.setText(new OfflineDownloadCache(getFilesDir()).cachedBytes() > 0 ? "Resume download and import" : "Download and import automatically"); }
		catch (Exception ignored) {} }
	/**
	 * The lock is reentrant, so the automatic download, which already holds it, can call this. A
	 * manual import takes the lock here.
	 */
	final void importData(InputStream source) { synchronized (OfflineDataActivity.class) { importLocked(source); } }
	private void importLocked(InputStream source) {
			// The bundled manifest is read fully into memory and handed to the installer with the
			// source stream.
			try (InputStream manifest = getAssets().open("offline/game-data-manifest.json")) {
				if (cancelled) throw new IOException("Import paused");
				if (source == null) throw new IOException("Cannot open selected file");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[65536]; int amount;
				while ((amount = manifest.read(buffer)) != -1) bytes.write(buffer, 0, amount);
				OfflineGameData.install(getFilesDir(), source, bytes.toByteArray(), new OfflineGameData.Progress() {
					public void update(final long current, final long total, int percent) throws IOException {
						if (cancelled) throw new IOException("Import cancelled");
						// The UI is updated at most every 250 ms, but the final update, where
						// current equals total, always passes.
						long now = android.os.SystemClock.elapsedRealtime(); if (now - lastProgress < 250 && current != total) return;
						lastProgress = now; runOnUiThread(new Runnable() { public void run() {
							progress.setProgress((int)((current * 1000) / Math.max(1, total)));
							// The shift by 20 shows whole MiB. For example, 734,003,200 bytes
							// shows as 700.
							status.setText((downloading ? "Downloading and importing: " : "Importing game data: ") + (current >> 20) + " / " + (total >> 20) + " MB");
						} });
					}
					// Runs the system sync command so the installed files reach storage. A
					// non-zero exit fails the import.
					public void flush() throws IOException { try { Process sync = new ProcessBuilder("/system/bin/sync").start();
						if (sync.waitFor() != 0) throw new IOException("Cannot flush imported data"); } catch (InterruptedException interrupted) {
						// Restores the interrupt flag before reporting the failure.
						Thread.currentThread().interrupt(); throw new IOException("Import interrupted", interrupted); } }
				});
				finalizing = true;
				// Pausing is no longer offered once the install is done and content preparation
				// starts.
				runOnUiThread(new Runnable() { public void run() { if (pause != null) pause.setVisibility(View.GONE); } });
				prepareContent();
				finalizing = false;
				if (!downloading) runOnUiThread(new Runnable() { public void run() { enterGame(); } });
			}
			catch (Exception problem) { throw rethrow(problem); }
	}
	/**
	 * Called from another activity's menu. It confirms the choice, then asks OfflineRestart to
	 * restart into data repair.
	 */
	public static void open(final Activity menu) { new AlertDialog.Builder(menu).setTitle("Redownload game data?")
			.setMessage("Restart to download or import the game assets again. Your saves are kept. You can use automatic download or the separate Forge game-data ZIP; save backups use Import saves instead.")
			.setNegativeButton("Cancel", null).setPositiveButton("Open data repair", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { OfflineRestart.restartData(menu); } }).show(); }
	// Passes a checked exception on to the caller unchanged, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
