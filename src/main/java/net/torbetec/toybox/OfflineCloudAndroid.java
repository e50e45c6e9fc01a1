/*
 * Connects the shared cloud-save core to Android, acting as its platform (HTTPS requests,
 * keystore-encrypted credentials, clock), its progress sink and its sync observer. Every core
 * command goes through submit onto one single-thread worker. Each result is posted back to the
 * main looper, where it becomes `last`, updates enabled, and goes either to a Done callback or to
 * present. Activity lifecycle callbacks track started activities and the foreground activity; they
 * schedule periodic, background and resume syncs and decide who owns the progress dialog. The
 * settings UI is either a panel embedded in a caller's layout or an AlertDialog, and render
 * rebuilds both from `last` and the sync state.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Android platform adapter for the shared Discord cloud-save lifecycle. */
public final class OfflineCloudAndroid implements
		Application.ActivityLifecycleCallbacks, OfflineCloud.Platform,
		OfflineCloudProgress.Sink, OfflineCloud.SyncObserver {
	/**
	 * Period between periodic syncs, and also the minimum background time before a resume sync:
	 * 600000 ms, ten minutes.
	 */
	private static final long PERIOD = 600000L;
	/**
	 * Debounce delay for a moment sync after changed(): 30000 ms, restarted by each call.
	 */
	private static final long MOMENT = 30000L;
	/**
	 * Cap for save archive uploads and downloads: 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static final int MAX_SAVE = 10 * 1024 * 1024;
	/**
	 * Alias of the AES key in the Android keystore that encrypts stored credentials.
	 */
	private static final String KEY = "ForgeCloudSave.v1";
	/**
	 * Prefix for every request path; request() appends only paths that pass its route patterns.
	 */
	private static final String BASE = "https://cloud.example";
	/**
	 * Process-wide singleton created lazily by get(); the static helpers read it directly.
	 */
	private static OfflineCloudAndroid instance;
	private final Context context;
	private final OfflineCloud core;
	/**
	 * Main-looper handler; UI state, timers and every Done callback run through it.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so core commands run one at a time in submit order and never overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final OfflineCloudUiLifecycle ui = new OfflineCloudUiLifecycle();

	/**
	 * Identity-based set of started activities, so distinct instances always count separately even
	 * if equals says otherwise.
	 */
	private final Set<Activity> running =
			Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
	/**
	 * Weak, so the process-lived adapter does not keep a finished activity alive.
	 */
	private WeakReference<Activity> foreground = new WeakReference<>(null);
	private AlertDialog dialog;
	private ProgressDialog syncDialog;
	/**
	 * Activity the progress dialog was shown on; when that activity pauses, stops or is destroyed,
	 * the dialog is dismissed.
	 */
	private Activity syncOwner;
	private LinearLayout screen;
	private TextView syncText;
	private ProgressBar syncBar;
	/**
	 * True while screen lives inside a caller's layout rather than inside dialog.
	 */
	private boolean embedded;
	/**
	 * Volatile because the worker and the static helpers read it while the main thread writes it
	 * from each result's loggedIn.
	 */
	private volatile boolean enabled;
	/**
	 * Set once the startup rankings command is queued, so later startup calls are skipped.
	 */
	private boolean rankingsStarted;
	/**
	 * Id of the last choice prompt shown, so the same prompt never appears twice.
	 */
	private String shownPrompt;
	/**
	 * True from beforeGame until finishLaunch releases the game; it blocks resume and background
	 * syncs and lets present show prompts for non-manual results.
	 */
	private boolean launching;
	private boolean syncing;
	private boolean interactiveSync;
	/**
	 * URI of the login callback in flight; checked, set and cleared only on the worker thread, so
	 * a repeat of the same URI is dropped.
	 */
	String queuedLoginReturn;
	/**
	 * Starts the game; held until a launch or choice result has no prompt and needs no restart.
	 */
	private Runnable launchReady;
	/**
	 * Mirrors running.size(); periodic syncs continue only while it is above zero.
	 */
	int started;
	/**
	 * Most recent command result, read by render and present.
	 */
	private JSONObject last = new JSONObject();
	private String syncStage = "Checking Discord sync";
	/**
	 * -1 means unknown; a total of zero or below shows an indeterminate bar.
	 */
	private long syncCurrent = -1, syncTotal = -1, lastProgressAt;
	/**
	 * Stage of the last forwarded progress call, used by progress() to throttle repeats.
	 */
	private String lastProgressStage = "";
	/**
	 * Time the last started activity stopped, or 0; onActivityResumed compares the gap with
	 * PERIOD.
	 */
	private long background;

	/**
	 * Runs a periodic sync and, after it finishes, a public-data request, then re-posts itself
	 * every PERIOD; it stops re-posting once no activity is started or sync is disabled, and
	 * schedule() starts it again.
	 */
	private final Runnable periodic = new Runnable() {
		public void run() {
			if (started > 0 && enabled) {
				submit(command("periodic"), new Done() {
					public void finished(JSONObject result) {
						submit(command("public"), null);
					}
				});
				main.postDelayed(this, PERIOD);
			}
		}
	};
	/**
	 * Posted by changed() and fired MOMENT after the last change; it does nothing if logged out by
	 * then.
	 */
	private final Runnable moment = new Runnable() {
		public void run() {
			if (enabled) submit(command("moment"), null);
		}
	};

	/**
	 * Keeps the application context, so the singleton holds no activity. The core receives this
	 * adapter as platform, a local handler, its data directory under no-backup files, the app
	 * version, a device label and the platform tag. Lifecycle registration means every later
	 * activity reaches the callbacks below.
	 */
	private OfflineCloudAndroid(Context value) throws PackageManager.NameNotFoundException,
			IOException {
		context = value.getApplicationContext();
		core = new OfflineCloud(this, new OfflineCloud.Local() {
			public String run(String request)
					throws PackageManager.NameNotFoundException, IOException,
					NoSuchAlgorithmException, ParseException, JSONException {
				return OfflineBackend.cloudLocal(context, request);
			}
		}, new File(context.getNoBackupFilesDir(), "forge-cloud"),
				OfflineBackend.appVersion(context),
				Build.MANUFACTURER + " " + Build.MODEL, "android");
		// Initial login state comes from stored credentials; the ranking cache is configured with
		// the same flag.
		enabled = core.authenticated();
		OfflineRankingCache.configure(context.getFilesDir(), enabled);
		((Application) context).registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Synchronized so concurrent first calls build one instance; if the constructor throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized OfflineCloudAndroid get(Context context)
			throws PackageManager.NameNotFoundException, IOException {
		if (instance == null) instance = new OfflineCloudAndroid(context);
		return instance;
	}

	/** Runs the launch sync before the game starts, then calls ready. */
	public static void beforeGame(final Activity activity, final Runnable ready) {
		// Any failure to set up the adapter runs ready at once, so the game still starts.
		try {
			final OfflineCloudAndroid cloud = get(activity);
			cloud.foreground = new WeakReference<Activity>(activity);
			// Without a login there is no launch sync to wait for.
			if (!cloud.enabled) {
				ready.run();
				return;
			}
			// launching suppresses resume and background syncs until finishLaunch releases the
			// game.
			cloud.launching = true;
			cloud.launchReady = ready;
			cloud.submit(cloud.command("launch"), new Done() {
				public void finished(JSONObject result) {
					// The status toast appears only when the launch actually loaded cloud data.
					if (result.optBoolean("loaded")) {
						Toast.makeText(activity, result.optString("status"), Toast.LENGTH_LONG).show();
					}
					// finishLaunch runs ready only when no prompt or restart is pending; otherwise
					// present(true) shows it and choose later releases the game.
					cloud.finishLaunch(result);
					cloud.present(true);
					cloud.schedule();
				}
			});
		} catch (Exception e) {
			ready.run();
		}
	}

	/**
	 * Only creates the singleton so lifecycle tracking begins; failures are ignored.
	 */
	public static void watch(Activity activity) {
		try {
			get(activity);
		} catch (Exception ignored) {
		}
	}

	/** Refreshes foreground state and caches, then requests public data. */
	public static void attach(Activity activity) {
		try {
			OfflineCloudAndroid cloud = get(activity);
			cloud.foreground = new WeakReference<Activity>(activity);
			// Reloads the social cache from the files directory each time an activity attaches.
			OfflineSocialCache.read(cloud.context.getFilesDir());
			// Ranking cache follows the core's stored authentication, not the enabled flag.
			OfflineRankingCache.configure(cloud.context.getFilesDir(), cloud.core.authenticated());
			cloud.submit(cloud.command("public"), null);
			// Periodic syncs restart only when logged in; the public request above is sent either
			// way.
			if (cloud.enabled) cloud.schedule();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Startup requests are sent once per process. The check and set are synchronized on the
	 * adapter, so two startup calls cannot both pass. Non-startup calls always submit while
	 * enabled.
	 */
	public static void rankingsReady(Context context, boolean startup) {
		try {
			OfflineCloudAndroid cloud = get(context);
			if (!cloud.enabled) return;
			synchronized (cloud) {
				if (startup && cloud.rankingsStarted) return;
				if (startup) cloud.rankingsStarted = true;
			}
			cloud.submit(cloud.command("rankings").put("startup", startup), null);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Posts to the main looper, which removes and re-posts moment. A burst of changes therefore
	 * yields one moment sync, MOMENT after the last change.
	 */
	public static void changed() {
		final OfflineCloudAndroid cloud = instance;
		if (cloud == null || !cloud.enabled) return;
		cloud.main.post(new Runnable() {
			@Override
			public void run() {
				// Re-reads instance on the main thread rather than using the captured one.
				final OfflineCloudAndroid current = instance;
				if (current == null) return;
				current.main.removeCallbacks(current.moment);
				current.main.postDelayed(current.moment, MOMENT);
			}
		});
	}

	/**
	 * The duplicate check and the write of queuedLoginReturn both happen on the worker, the same
	 * thread that clears it. A repeat of a URI already being handled, or one the core rejects, is
	 * dropped.
	 */
	public static void callback(final Activity activity, final Uri value) {
		if (value == null) return;
		try {
			final OfflineCloudAndroid cloud = get(activity);
			final String uri = value.toString();
			cloud.worker.execute(new Runnable() {
				@Override
				public void run() {
					if (uri.equals(cloud.queuedLoginReturn)
							|| !cloud.core.acceptsLoginCallback(uri)) return;
					cloud.queuedLoginReturn = uri;
					cloud.main.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Restore the game window before handling the login callback.
								if (!OfflineLaunch.resumeExisting(activity)) {
									// When no existing game window could be resumed, the data
									// activity is started in a new task from the application
									// context.
									cloud.context.startActivity(new Intent(cloud.context,
											OfflineDataActivity.class).addFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								}
								cloud.submit(cloud.command("callback").put("url", uri), new Done() {
									@Override
									public void finished(final JSONObject result) {
										// Clearing goes back to the worker so only one thread
										// touches the field, and only if no newer URI replaced it.
										cloud.worker.execute(new Runnable() {
											@Override
											public void run() {
												if (uri.equals(cloud.queuedLoginReturn)) {
													cloud.queuedLoginReturn = null;
												}
											}
										});
										// Results the core marked as ignored stop here, with no UI
										// and no reschedule.
										if (result.optBoolean("callbackIgnored")) return;
										// The runnable stores the result and opens the panel on a
										// live foreground activity; it is handed to ui, and drain
										// is called below and again in onActivityResumed.
										cloud.ui.loginResult(new Runnable() {
											@Override
											public void run() {
												final Activity foreground =
														cloud.foreground.get();
												if (foreground != null
														&& !foreground.isFinishing()
														&& !foreground.isDestroyed()) {
													cloud.last = result;
													cloud.open(foreground);
													cloud.present(true);
												}
											}
										});
										final Activity foreground = cloud.foreground.get();
										if (foreground != null && !foreground.isFinishing()
												&& !foreground.isDestroyed()) {
											cloud.ui.drain(foreground);
										}
										cloud.schedule();
									}
								});
							} catch (Exception e) {
								// On failure the pending URI is cleared the same way, so the same
								// callback can be retried, and the failure is logged.
								cloud.worker.execute(new Runnable() {
									@Override
									public void run() {
										if (uri.equals(cloud.queuedLoginReturn)) {
											cloud.queuedLoginReturn = null;
										}
									}
								});
								OfflineBetaLogStore.failure("/client/cloud-return",
										new IOException("Could not restore game window"), false);
							}
						}
					});
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Opens the panel or dialog; a setup failure shows a toast instead.
	 */
	public static void show(Activity activity) {
		try {
			get(activity).open(activity);
		} catch (Exception e) {
			Toast.makeText(activity, "Discord Login could not open. Local saves are safe.",
					Toast.LENGTH_LONG).show();
		}
	}

	/** Embeds the settings panel inside the given layout. */
	public static void attachPanel(Activity activity, LinearLayout container)
			throws PackageManager.NameNotFoundException, IOException {
		// Any open dialog is dismissed because the embedded panel replaces it.
		OfflineCloudAndroid cloud = get(activity);
		if (cloud.dialog != null) {
			cloud.dialog.dismiss();
			cloud.dialog = null;
		}
		cloud.foreground = new WeakReference<Activity>(activity);
		cloud.embedded = true;
		cloud.screen = new LinearLayout(activity);
		cloud.screen.setOrientation(LinearLayout.VERTICAL);
		container.addView(cloud.screen,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		// Placeholder text until the status result arrives and render rebuilds the panel.
		cloud.text("Checking Discord Login...");
		cloud.submit(cloud.command("status"), new Done() {
			public void finished(JSONObject result) {
				cloud.render();
			}
		});
	}

	/** Detaches the embedded settings panel. */
	public static void detachPanel() {
		// Only drops references; once screen is null, render and progress stop touching the panel.
		OfflineCloudAndroid cloud = instance;
		if (cloud == null || !cloud.embedded) return;
		cloud.embedded = false;
		cloud.screen = null;
		cloud.syncText = null;
		cloud.syncBar = null;
	}

	/** Receives the result of a social request. */
	public interface SocialDone {
		void done(JSONObject result);
	}

	/**
	 * The caller's request goes straight to the core; done may be null, and a setup failure gives
	 * done an empty object.
	 */
	public static void social(Activity activity, JSONObject request, final SocialDone done) {
		try {
			get(activity).submit(request, new Done() {
				@Override public void finished(JSONObject result) {
					if (done != null) done.done(result);
				}
			});
		} catch (Exception e) {
			if (done != null) done.done(new JSONObject());
		}
	}

	interface Done {
		void finished(JSONObject result);
	}

	/**
	 * put with a constant key and a string value does not throw, so the checked exception is only
	 * wrapped.
	 */
	final JSONObject command(String action) {
		try {
			return new JSONObject().put("action", action);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The core runs on the worker and results come back on the main looper. Completion clears the
	 * sync state, stores the result and then either calls done or falls back to present(false).
	 */
	final void submit(final JSONObject command, final Done done) {
		worker.execute(new Runnable() {
			public void run() {
				JSONObject result;
				// Reset so the first progress call of a new command is never throttled against the
				// previous one.
				lastProgressStage = "";
				// Posted before the core runs; posts from this thread reach the looper in order,
				// so beginSync always precedes the matching endSync.
				main.post(new Runnable() {
					@Override
					public void run() {
						beginSync(command.optString("action"), command.optBoolean("manual"));
					}
				});
				try {
					result = new JSONObject(core.run(command.toString()));
				} catch (Exception e) {
					// Any failure is reported as an object holding only action "status". It lacks
					// loggedIn, so enabled keeps its value.
					result = command("status");
				}
				final JSONObject completed = result;
				main.post(new Runnable() {
					public void run() {
						endSync();
						last = completed;
						// A missing loggedIn leaves enabled unchanged.
						enabled = completed.optBoolean("loggedIn", enabled);
						if (done != null) done.finished(completed);
						else present(false);
					}
				});
			}
		});
	}

	/**
	 * A visible embedded panel is simply re-rendered. Otherwise any dialog is closed and a padded,
	 * scrollable dialog is built around a new screen, and a status request fills it.
	 */
	final void open(final Activity activity) {
		if (!embedded || screen == null || !screen.isAttachedToWindow()) {
			embedded = false;
			if (dialog != null) dialog.dismiss();
			foreground = new WeakReference<Activity>(activity);
			screen = new LinearLayout(activity);
			screen.setOrientation(LinearLayout.VERTICAL);
			// 16 dp in pixels; at density 2.0 that is 32 px.
			int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
			screen.setPadding(pad, pad, pad, pad);
			screen.setBackgroundColor(0xFF101720);
			ScrollView scroll = new ScrollView(activity);
			scroll.addView(screen);
			dialog = new AlertDialog.Builder(activity)
					.setTitle("Discord Login")
					.setView(scroll)
					.setNegativeButton("Close", null)
					.create();
			dialog.show();
		} else {
			render();
			return;
		}
		submit(command("status"), new Done() {
			public void finished(JSONObject result) {
				render();
			}
		});
	}

	/**
	 * OfflineCloudProgress.interactive decides from action and manual flag whether the modal
	 * progress dialog may appear; the panel shows progress for every sync.
	 */
	final void beginSync(String action, boolean manual) {
		syncing = true;
		interactiveSync = OfflineCloudProgress.interactive(action, manual);
		syncStage = "Checking Discord sync";
		syncCurrent = -1;
		syncTotal = -1;
		showSyncProgress();
		render();
	}

	final void endSync() {
		syncing = false;
		interactiveSync = false;
		dismissSyncProgress();
	}

	/**
	 * Rebuilds screen from scratch, and only when the embedded panel is attached or the dialog is
	 * showing.
	 */
	final void render() {
		if (screen == null) return;
		if (embedded) {
			if (!screen.isAttachedToWindow()) return;
		} else if (dialog == null || !dialog.isShowing()) {
			return;
		}
		screen.removeAllViews();
		// Old progress views are dropped so progress() never updates removed views.
		syncText = null;
		syncBar = null;
		final Activity activity = foreground.get();
		if (activity == null) return;
		// While syncing, only the label and bar are shown, and syncText and syncBar point at them
		// so progress() can update them in place.
		if (syncing) {
			text(OfflineCloudProgress.label(syncStage, syncCurrent, syncTotal));
			// After removeAllViews, text() added the label as the first child.
			syncText = (TextView) screen.getChildAt(0);
			ProgressBar bar = new ProgressBar(activity, null,
					android.R.attr.progressBarStyleHorizontal);
			// Unknown or zero totals give an indeterminate bar; otherwise the percent comes from
			// OfflineCloudProgress.percent on a 0-100 scale.
			bar.setIndeterminate(syncTotal <= 0);
			bar.setMax(100);
			if (syncTotal > 0) bar.setProgress(
					OfflineCloudProgress.percent(syncCurrent, syncTotal));
			screen.addView(bar);
			syncBar = bar;
			return;
		}
		// Logged-out state: status, a login button and the data-use notice.
		if (!last.optBoolean("loggedIn")) {
			text(last.optString("status"));
			button("Log in with Discord", new Runnable() {
				public void run() {
					// The core returns loginURL, which is opened with ACTION_VIEW.
					submit(command("login"), new Done() {
						public void finished(JSONObject result) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
										result.getString("loginURL")));
								// Custom Tabs extras: no session binder, toolbar colour, own task.
								Bundle connectionExtras = new Bundle();
								connectionExtras.putBinder(
										"android.support.customtabs.extra.SESSION", null);
								intent.putExtras(connectionExtras);
								intent.putExtra(
										"android.support.customtabs.extra.TOOLBAR_COLOR",
										0xFF101720);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							} catch (Exception e) {
								render();
								text("A browser is needed to log in.");
								return;
							}
							// Re-rendering replaces the login button, which was disabled on click.
							render();
						}
					});
				}
			});
			text("Sync your saves across devices. We only use Discord to know it's you: no messages, servers or email. Private saves use a scrambled ID. When logged in, ranking scores, the teams that set them and your Discord name are public on the website and selected Discord boards; your game name, friend code and support units are shared with other players.");
			return;
		}
		text("Logged in as " + last.optString("name"));
		// Epoch milliseconds; 0 is shown as "Not yet".
		long synced = last.optLong("lastSynced");
		text("Last synced: " + (synced == 0 ? "Not yet" : new Date(synced).toString())
				+ "\nDevice: " + last.optString("device")
				+ "\nCloud version: " + last.optLong("cloudRevision")
				+ "\n" + last.optString("status"));
		button("Sync now", new Runnable() {
			public void run() {
				// Manual sync ends with present(true), so a choice prompt or restart request
				// appears.
				submit(command("manual"), new Done() {
					public void finished(JSONObject result) {
						present(true);
					}
				});
			}
		});
		button("Restore an older version", new Runnable() {
			public void run() {
				// Each history entry becomes a button; tapping one asks for confirmation, then
				// sends restore with confirmed and that revision.
				submit(command("history"), new Done() {
					public void finished(JSONObject result) {
						render();
						// A result without history leaves just the re-rendered panel.
						JSONArray items = result.optJSONArray("history");
						if (items == null) return;
						for (int i = 0; i < items.length(); i++) {
							final JSONObject item = items.optJSONObject(i);
							button("Version " + item.optLong("revision") + " \u00b7 "
									+ item.optString("savedAt") + " \u00b7 "
									+ item.optString("device") + "\n"
									+ summary(item.optJSONObject("summary")),
									new Runnable() {
										public void run() {
											new AlertDialog.Builder(activity)
													.setTitle("Restore older cloud save?")
													.setMessage("All matching save slots will be replaced. Your local saves will be backed up first. Restart is required.")
													.setNegativeButton("Cancel", null)
													.setPositiveButton("Restore",
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface d, int w) {
																	// getLong throws when an entry has no revision, and
																	// then nothing is submitted.
																	try {
																		submit(command("restore")
																				.put("confirmed", true)
																				.put("revision",
																						item.getLong("revision")),
																				new Done() {
																					public void finished(JSONObject restored) {
																						present(true);
																					}
																				});
																	} catch (Exception ignored) {}
																}
															}).show();
										}
									});
						}
					}
				});
			}
		});
		button("Log out", new Runnable() {
			public void run() {
				submit(command("logout"), new Done() {
					public void finished(JSONObject result) {
						// Logout stops both timers; submit already cleared enabled from the
						// result's loggedIn.
						main.removeCallbacks(periodic);
						main.removeCallbacks(moment);
						render();
					}
				});
			}
		});
		button("Delete my cloud saves", new Runnable() {
			public void run() {
				// Deletion needs a second confirmation, then sends delete with confirmed set.
				new AlertDialog.Builder(activity)
						.setTitle("Delete cloud saves?")
						.setMessage("Delete all cloud versions and sign out. Local saves and local backups stay on this device.")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Delete cloud saves", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								try {
									submit(command("delete").put("confirmed", true), new Done() {
										public void finished(JSONObject result) {
											render();
										}
									});
								} catch (Exception ignored) {}
							}
						}).show();
			}
		});
	}

	/**
	 * dismiss can throw once the window is gone; the references are cleared either way.
	 */
	private void dismissSyncProgress() {
		if (syncDialog != null) {
			try { syncDialog.dismiss(); } catch (RuntimeException ignored) { /* window already gone */ }
			syncDialog = null;
			syncOwner = null;
		}
	}

	/**
	 * The modal dialog appears only for interactive syncs on a live foreground activity that ui
	 * allows. An attached embedded panel shows progress itself, so the dialog is dismissed
	 * instead.
	 */
	final void showSyncProgress() {
		Activity activity = foreground.get();
		if (!syncing || !interactiveSync || activity == null || activity.isFinishing()
				|| activity.isDestroyed() || !ui.canPresent(activity)) {
			return;
		}
		if (embedded && screen != null && screen.isAttachedToWindow()) {
			dismissSyncProgress();
			return;
		}
		// When the foreground activity changes, the old dialog is dismissed and a new one is built
		// on the new activity.
		if (syncOwner != activity) {
			dismissSyncProgress();
		}
		if (syncDialog == null) {
			syncOwner = activity;
			syncDialog = new ProgressDialog(activity);
			syncDialog.setTitle("Discord sync");
			syncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			syncDialog.setMax(100);
			syncDialog.setCancelable(false);
			// Null formats hide the number and percent texts; the message label carries the
			// progress.
			syncDialog.setProgressNumberFormat(null);
			syncDialog.setProgressPercentFormat(null);
			syncDialog.show();
		}
		syncDialog.setMessage(OfflineCloudProgress.label(syncStage, syncCurrent, syncTotal));
		syncDialog.setIndeterminate(syncTotal <= 0);
		if (syncTotal > 0) syncDialog.setProgress(
				OfflineCloudProgress.percent(syncCurrent, syncTotal));
	}

	@Override
	public void progress(final String stage, final long current, final long total) {
		long now = SystemClock.elapsedRealtime();
		if (stage.equals(lastProgressStage) && current != total && now - lastProgressAt < 200L) return;
		lastProgressStage = stage;
		lastProgressAt = now;
		main.post(new Runnable() {
			@Override
			public void run() {
				// Updates that arrive after endSync are discarded.
				if (!syncing) return;
				syncStage = stage;
				syncCurrent = current;
				syncTotal = total;
				if (syncText != null) {
					syncText.setText(OfflineCloudProgress.label(stage, current, total));
				}
				if (syncBar != null) {
					syncBar.setIndeterminate(total <= 0);
					if (total > 0) syncBar.setProgress(OfflineCloudProgress.percent(current, total));
				}
				showSyncProgress();
			}
		});
	}

	/**
	 * Limit and a 55000 ms deadline are checked after each read, before writing that chunk. With a
	 * 65536-byte limit, a 70000-byte body throws on the read that pushes the total past the limit.
	 */
	private static void copy(InputStream input, OutputStream output, long limit)
			throws IOException {
		long deadline = SystemClock.elapsedRealtime() + 55000L;
		byte[] buffer = new byte[65536];
		long total = 0;
		int count;
		while ((count = input.read(buffer)) != -1) {
			total += count;
			if (total > limit || SystemClock.elapsedRealtime() > deadline) {
				throw new IOException("Transfer exceeded limits");
			}
			output.write(buffer, 0, count);
		}
	}

	/**
	 * Delegates to OfflineCloudProgress.copy with the MAX_SAVE cap, the expected length and stage,
	 * this adapter as sink, and elapsed realtime as its clock.
	 */
	private void copyProgress(InputStream input, OutputStream output, long remote, String stage)
			throws IOException {
		OfflineCloudProgress.copy(input, output, MAX_SAVE, remote, stage,
				this, new OfflineCloudProgress.Clock() {
					@Override
					public long now() {
						return SystemClock.elapsedRealtime();
					}
				});
	}

	@Override
	public String request(String requestJSON) {
		try {
			JSONObject request = new JSONObject(requestJSON);
			String path = request.getString("path");
			// matches() requires the whole path: one of the fixed /v1 routes, optionally followed
			// by ?revision=digits.
			Matcher accountRoute = Pattern.compile(
					"/v1/(token|logout|account|save|save/head|save/history|social/profiles|friends|rankings)(\\?revision=[0-9]+)?")
					.matcher(path);
			// Public paths are the directory by numeric offset or by a comma list of codes from a
			// restricted alphabet, or a rankings board with a fixed id shape and a viewer list;
			// anything else is rejected before connecting.
			boolean publicBoard = Pattern.compile(
					"/public/directory\\?(offset=[0-9]+|codes=[A-HJ-NP-Z2-9,]+)")
					.matcher(path).matches() || Pattern.compile(
					"/public/rankings\\?board=[0-9]+_(1-2|3|4)_(normal|hardcore|deathgame)_[a-f0-9]{16}&viewer=[0-9,]+")
					.matcher(path).matches();
			if (!accountRoute.matches() && !publicBoard) throw new IOException("Invalid cloud route");
			HttpsURLConnection connection = (HttpsURLConnection) new URL(
					BASE + path).openConnection();
			// Redirects are not followed, so the exchange stays with BASE.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(25000);
			connection.setRequestMethod(request.getString("method"));
			connection.setRequestProperty("Cache-Control", "no-store");
			connection.setRequestProperty("Accept", "application/json, application/zip");
			JSONObject headers = request.getJSONObject("headers");
			for (Iterator<String> names = headers.keys(); names.hasNext();) {
				String name = names.next();
				// Core-supplied headers are set after the defaults and can replace them.
				connection.setRequestProperty(name, headers.getString(name));
			}
			try {
				if (request.has("bodyFile")) {
					File body = new File(request.getString("bodyFile"));
					// Archives over MAX_SAVE are refused before any bytes are sent.
					if (body.length() > MAX_SAVE) throw new IOException("Archive too large");
					connection.setDoOutput(true);
					// Fixed-length streaming sends the file length as Content-Length instead of
					// buffering the body.
					connection.setFixedLengthStreamingMode(body.length());
					connection.setRequestProperty("Content-Type", "application/zip");
					try (InputStream input = new FileInputStream(body);
							OutputStream output = connection.getOutputStream()) {
						copyProgress(input, output, body.length(), "Uploading saves");
					}
					// After the upload, an indeterminate stage covers the wait for the response.
					progress("Waiting for upload confirmation", -1, -1);
				} else if (request.has("json")) {
					byte[] body = request.getJSONObject("json").toString().getBytes("UTF-8");
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(body.length);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream output = connection.getOutputStream()) {
						output.write(body);
					}
				}
				int status = connection.getResponseCode();
				JSONObject result = new JSONObject().put("status", status);
				// Status 400 and above read the error stream, which can be null.
				InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				// Only a 200 response is written to the download file; its parent directory is
				// created if needed.
				if (request.has("downloadFile") && status == 200) {
					File destination = new File(request.getString("downloadFile"));
					File parent = destination.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Storage unavailable");
					try (InputStream input = body;
							FileOutputStream fileOutput = new FileOutputStream(destination)) {
						// getContentLengthLong gives -1 when the length is unknown, which is
						// passed on as the remote size.
						copyProgress(input, fileOutput, connection.getContentLengthLong(), "Downloading saves");
						progress("Saving downloaded data", -1, -1);
						// The descriptor is synced so the data is on disk before the core reads
						// it.
						fileOutput.getFD().sync();
					}
					// A missing revision header makes parseLong throw, which fails the whole
					// request.
					result.put("revision", Long.parseLong(connection.getHeaderField("X-Forge-Revision")))
							.put("sha256", connection.getHeaderField("X-Forge-Sha256"));
				} else if ((path.equals("/v1/rankings") || path.startsWith("/public/rankings?"))
						&& status == 200 && body != null) {
					boolean publicBody = path.startsWith("/public/");
					// 8 MiB cap for public boards and 128 MiB for the account upload.
					final long rankingLimit = publicBody ? 8 * 1024 * 1024L : 128 * 1024 * 1024L;
					// Ranking downloads are bounded by size and by time.
					final long rankingDeadline = SystemClock.elapsedRealtime() + 55000L;
					// Both read forms are counted, and end of stream counts as zero. With the 8
					// MiB cap, the read that takes the total past 8,388,608 bytes throws.
					InputStream rankingInput = new FilterInputStream(body) {
						long bytes;
						private void count(int read) throws IOException {
							if (read > 0) bytes += read;
							if (bytes > rankingLimit || SystemClock.elapsedRealtime() > rankingDeadline) {
								throw new IOException("Ranking transfer exceeded limits");
							}
						}
						@Override public int read() throws IOException {
							int value = in.read();
							count(value < 0 ? 0 : 1);
							return value;
						}
						@Override public int read(byte[] bytes, int offset, int length) throws IOException {
							int count = in.read(bytes, offset, length);
							count(count);
							return count;
						}
					};
					// The ranking cache parses the stream itself, stamped with the current time,
					// and its returned value becomes json.
					result.put("json", path.equals("/v1/rankings")
							? OfflineRankingCache.receiveUpload(rankingInput, System.currentTimeMillis())
							: OfflineRankingCache.receiveBoard(rankingInput, System.currentTimeMillis()));
				} else if (body != null) {
					try (InputStream input = body;
							ByteArrayOutputStream output = new ByteArrayOutputStream()) {
						// Other bodies are buffered up to 1 MiB for public paths and 64 KiB
						// otherwise; a body that is not a JSON object becomes an empty json.
						copy(input, output, path.startsWith("/public/") ? 1024 * 1024 : 64 * 1024);
						String parsed = new String(output.toByteArray(), "UTF-8");
						try { result.put("json", new JSONObject(parsed)); }
						catch (Exception e) { result.put("json", new JSONObject()); }
					}
				}
				String retryAfter = connection.getHeaderField("Retry-After");
				// Only the delay-in-seconds form of Retry-After is used; any other form is
				// ignored.
				if (retryAfter != null && retryAfter.matches("[0-9]+")) {
					result.put("retryAfter", Long.parseLong(retryAfter));
				}
				return result.toString();
			} finally {
				connection.disconnect();
			}
		} catch (Throwable e) {
			// Passes checked exceptions to the core unchanged although request declares none.
			throw rethrow(e);
		}
	}

	/** Rethrows any throwable unchanged, checked ones included. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates; the return type only lets
		// callers write throw rethrow(e).
		throw (T) thrown;
	}

	/**
	 * On first use, generates an AES key under KEY for GCM without padding; later calls return the
	 * same keystore key.
	 */
	private SecretKey key() throws IOException, InvalidAlgorithmParameterException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, CertificateException {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		if (!ks.containsAlias(KEY)) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
					"AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(KEY,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			generator.generateKey();
		}
		return (SecretKey) ks.getKey(KEY, null);
	}

	@Override
	public synchronized String credentials(String credentials)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, CertificateException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		File directory = new File(context.getNoBackupFilesDir(), "forge-cloud");
		File saved = new File(directory, "credentials.enc");
		AtomicFile atomic = new AtomicFile(saved);
		if (credentials == null) {
			// With no file, the result is an empty string.
			if (!saved.exists()) return "";
			try {
				JSONObject envelope = new JSONObject(new String(atomic.readFully(), "UTF-8"));
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				// Decryption uses a 128-bit tag and the IV stored in the envelope.
				cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
						Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
				return new String(cipher.doFinal(Base64.decode(envelope.getString("data"),
						Base64.NO_WRAP)), "UTF-8");
			} catch (Exception e) {
				// Any read or decrypt failure deletes the file and returns empty, so the login is
				// dropped instead of failing on every read.
				atomic.delete();
				return "";
			}
		}
		if (credentials.isEmpty()) {
			atomic.delete();
			// Deleting credentials also disables the ranking cache.
			OfflineRankingCache.configure(context.getFilesDir(), false);
			return "";
		}
		// Reads the current value back to compare tokens; the lock is reentrant.
		String existing = credentials(null);
		// A new token resets the ranking cache before it is enabled again.
		boolean tokenChanged = existing.isEmpty() || !new JSONObject(existing).optString("token")
				.equals(new JSONObject(credentials).optString("token"));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Private cloud storage unavailable");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is given, so the cipher picks one; getIV returns it for storage in the envelope.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		byte[] encrypted = cipher.doFinal(credentials.getBytes("UTF-8"));
		byte[] output = new JSONObject()
				.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
				.put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
				.toString().getBytes("UTF-8");
		// finishWrite commits the new file; on failure failWrite discards the partial write and
		// the previous file stays.
		FileOutputStream stream = atomic.startWrite();
		try {
			stream.write(output);
			atomic.finishWrite(stream);
		} catch (Exception e) {
			atomic.failWrite(stream);
			throw e;
		}
		// When the token changed, the cache is disabled first, then re-enabled for a non-empty
		// token.
		if (tokenChanged) OfflineRankingCache.configure(context.getFilesDir(), false);
		OfflineRankingCache.configure(context.getFilesDir(),
				!new JSONObject(credentials).optString("token").isEmpty());
		return credentials;
	}

	@Override
	public long now() {
		return System.currentTimeMillis();
	}

	@Override
	public void cloudSyncAttempted() {
		OfflineEventsAndroid.refreshGifts(context);
	}

	/**
	 * Releases the game at most once: launchReady is cleared before ready runs.
	 */
	final void finishLaunch(JSONObject result) {
		if (launchReady != null && !result.has("prompt")
				&& !result.optBoolean("restartRequired")) {
			Runnable ready = launchReady;
			launchReady = null;
			launching = false;
			ready.run();
		}
	}

	/**
	 * Remove-then-post keeps at most one pending periodic run.
	 */
	final void schedule() {
		main.removeCallbacks(periodic);
		main.postDelayed(periodic, PERIOD);
	}

	/**
	 * Always re-renders; prompts appear only for manual results or during launch. A restart
	 * request wins over a prompt, and each prompt id is shown once.
	 */
	final void present(boolean manual) {
		render();
		if (!manual && !launching) return;
		Activity activity = foreground.get();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()
				|| !ui.canPresent(activity)) return;
		if (last.optBoolean("restartRequired")) {
			OfflineRestart.prompt(activity);
			return;
		}
		final JSONObject prompt = last.optJSONObject("prompt");
		// A missing prompt or one already shown stops here.
		if (prompt == null || prompt.optString("id").equals(shownPrompt)) return;
		shownPrompt = prompt.optString("id");
		LinearLayout cards = new LinearLayout(activity);
		cards.setOrientation(LinearLayout.HORIZONTAL);
		// Two equal-width cards: the cloud card summarises the cloud entry's summary, the device
		// card the local object.
		String[] titles = {"Cloud (recommended)", "This device"};
		for (String title : titles) {
			TextView card = new TextView(activity);
			card.setPadding(16, 12, 16, 12);
			card.setText(title + "\n\n" + summary(title.startsWith("Cloud")
					? prompt.optJSONObject("cloud").optJSONObject("summary")
					: prompt.optJSONObject("local")));
			if (title.startsWith("Cloud")) card.setTextColor(0xFFFF942B);
			cards.addView(card, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		// A "newer" prompt offers cloud or keep playing; other kinds add a third choice to keep
		// the device save.
		AlertDialog.Builder prompt_dialog = new AlertDialog.Builder(activity)
				.setTitle(prompt.optString("kind").equals("newer") ? "Newer cloud save available"
						: "Choose which saves to use")
				.setView(cards).setCancelable(false)
				.setPositiveButton("Use cloud save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { choose("chooseCloud", prompt); }
				})
				.setNegativeButton("Keep playing", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { choose("keepPlaying", prompt); }
				});
		if (!prompt.optString("kind").equals("newer")) {
			prompt_dialog.setNeutralButton("Keep device save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) { choose("chooseLocal", prompt); }
			});
		}
		prompt_dialog.show();
	}

	/**
	 * Sends the choice with the prompt id and whether the launch is still waiting; the result may
	 * release the game and show the next prompt. A prompt without an id sends nothing.
	 */
	final void choose(String choice, JSONObject prompt) {
		try {
			submit(command(choice).put("id", prompt.getString("id"))
					.put("launch", launchReady != null), new Done() {
				public void finished(JSONObject result) {
					finishLaunch(result);
					present(true);
				}
			});
		} catch (Exception ignored) {
		}
	}

	final void text(String value) {
		Activity activity = foreground.get();
		if (activity == null || screen == null) return;
		TextView view = new TextView(activity);
		view.setTextColor(0xFFE0E6EE);
		view.setTextSize(15);
		view.setPadding(0, 8, 0, 12);
		view.setText(value);
		screen.addView(view);
	}

	/**
	 * The button disables itself on click so a double tap cannot submit twice; render creates
	 * fresh buttons.
	 */
	final void button(String label, final Runnable action) {
		Activity activity = foreground.get();
		if (activity == null || screen == null) return;
		Button button = new Button(activity);
		button.setText(label);
		button.setTextColor(0xFFFF942B);
		screen.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				view.setEnabled(false);
				action.run();
			}
		});
	}

	/**
	 * One line per slot. Slot 1 named Ari at level 12 with 340 play minutes gives "1 · Ari · Lv 12
	 * · 340 min". No slots give an empty string; null data gives "Summary unavailable".
	 */
	static String summary(JSONObject data) {
		if (data == null) return "Summary unavailable";
		JSONArray slots = data.optJSONArray("slots");
		StringBuilder out = new StringBuilder();
		if (slots != null) for (int i = 0; i < slots.length(); i++) {
			JSONObject slot = slots.optJSONObject(i);
			out.append(slot.optInt("slot")).append(" \u00b7 ").append(slot.optString("name"))
					.append(" \u00b7 Lv ").append(slot.optInt("level"))
					.append(" \u00b7 ").append(slot.optLong("playMinutes")).append(" min\n");
		}
		return out.toString();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle state) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// started follows the set size, so a repeated start of the same activity is not counted
		// twice.
		running.add(activity);
		started = running.size();
	}

	@Override
	public void onActivityResumed(final Activity activity) {
		// The auth activity never becomes the foreground target for prompts or dialogs.
		if (activity instanceof OfflineCloudAuthActivity) return;
		foreground = new WeakReference<Activity>(activity);
		ui.resume(activity);
		// Posted so presentation runs after the resume completes, and only if ui still allows this
		// activity.
		main.post(new Runnable() {
			@Override
			public void run() {
				if (ui.canPresent(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
					ui.drain(activity);
					showSyncProgress();
					present(false);
				}
			}
		});
		if (!enabled || launching) return;
		// A resume sync follows at least PERIOD in the background. For example, stopped at
		// 1,000,000 ms and resumed at 1,700,000 ms gives 700,000 ≥ 600,000, so it runs.
		if (background > 0 && now() - background >= PERIOD) submit(command("resume"), null);
		background = 0;
		schedule();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A dialog left on a paused activity would outlive its owner, so it is dismissed here.
		ui.pause(activity);
		if (syncOwner == activity) {
			dismissSyncProgress();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (syncOwner == activity) dismissSyncProgress();
		running.remove(activity);
		started = running.size();
		// When the last started activity stops, the time is recorded, periodic syncs stop and a
		// background sync runs if allowed.
		if (started == 0) {
			background = now();
			main.removeCallbacks(periodic);
			if (enabled && !launching) submit(command("background"), null);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle state) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		ui.pause(activity);
		if (syncOwner == activity) dismissSyncProgress();
		// If the dying activity owns screen, the dialog and all panel references are dropped so
		// nothing renders into it.
		if (screen != null && screen.getContext() == activity) {
			if (dialog != null) {
				try { dialog.dismiss(); }
				catch (RuntimeException ignored) { /* window already gone */ }
				dialog = null;
			}
			screen = null;
			embedded = false;
			syncText = null;
			syncBar = null;
		}
	}
}
