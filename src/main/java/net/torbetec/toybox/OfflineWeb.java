/*
 * Serves the game's web notices from local data instead of the network and shows them in a
 * WebView. load() wraps the view's client in LocalClient so offline.invalid links and /art/ images
 * stay local, stamps the navigation with a token, and hands the render to a single daemon worker
 * thread. render() chooses a page by URL path and builds HTML from bundled assets and a
 * save-derived snapshot; pages are cached per notice state key and URL. The worker posts the
 * result to the view's thread, where only the view's latest token may display it. open() shows
 * special screens or a dialog WebView on the activity's UI thread.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWeb {
	/**
	 * Rendered pages keyed by notice state key and URL; load() stores into it only when the key
	 * did not change during the render.
	 */
	static final OfflineNoticeCache PAGES = new OfflineNoticeCache(1 << 20, 8);
	/**
	 * Maps each WebView to the token of its latest load. Keys are weak, so collected views drop
	 * out. Every access locks the map itself because it is touched from the worker path and the UI
	 * thread.
	 */
	static final Map NAVIGATION = new WeakHashMap();
	/**
	 * Per-thread notice state key that the current render depends on. snapshot() overwrites it
	 * with its snapshot's key, and render's catch clears it, so load() skips caching error pages
	 * or pages built from a changed state.
	 */
	static final ThreadLocal PAGE_SCOPE = new ThreadLocal();
	/**
	 * One thread and a queue of one with discard-oldest: if a render is running and one waits, a
	 * third request evicts the waiting one, which then never posts a page. The idle thread exits
	 * after 20 seconds (see the static block).
	 */
	private static final ThreadPoolExecutor RENDER = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue(1), new ThreadFactory() {
		public Thread newThread(Runnable work) {
			Thread thread = new Thread(work, "Forge notices");
			thread.setDaemon(true);
			return thread;
		}
	}, new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * Last calendar snapshot and its key, reused by snapshot() while the key is unchanged; these
	 * statics are unsynchronized.
	 */
	private static String lastSnapshotKey;
	private static JSONObject lastSnapshot;
	/**
	 * Loaded once by names() and schedule() and never refreshed afterwards.
	 */
	private static JSONObject noticeNames;
	private static JSONObject noticeSchedule;
	/**
	 * Token counter; read and incremented only while holding the NAVIGATION lock.
	 */
	private static long nextNavigation;

	static {
		RENDER.allowCoreThreadTimeOut(true);
	}

	/**
	 * Replaces & first so the entities added afterwards are not escaped twice; "a<b" becomes
	 * "a&lt;b". A null value throws.
	 */
	private static String esc(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static void load(final WebView view, String url) {
		// Anything that is not http(s), including null, bypasses local rendering.
		if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
			view.loadUrl(url);
			return;
		}
		final WebViewClient original = view.getWebViewClient();
		// Wraps only once per view; the wrapper forwards its other callbacks to the original
		// client. On detach the token is removed, so a render finishing later finds no token and
		// is not shown.
		if (!(original instanceof LocalClient)) {
			view.setWebViewClient(new LocalClient(original == null ? new WebViewClient() : original));
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View ignored) {}
				public void onViewDetachedFromWindow(View detached) {
					synchronized (NAVIGATION) {
						NAVIGATION.remove(detached);
					}
				}
			});
		}
		// Same colour as the body background in wrap() (#142336), so no flash appears before the
		// page loads.
		view.setBackgroundColor(Color.rgb(20, 35, 54));
		view.setLongClickable(false);
		// Returning true consumes every long press on the view.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View ignored) {
				return true;
			}
		});
		final long token;
		// Example: loads on one view get tokens 5 then 6; if page 5 finishes last, the map already
		// holds 6 and page 5 is dropped.
		synchronized (NAVIGATION) {
			token = ++nextNavigation;
			NAVIGATION.put(view, Long.valueOf(token));
		}
		// Weak reference and application context keep the queued task from holding the view or
		// activity alive.
		final WeakReference reference = new WeakReference(view);
		final Context context = view.getContext().getApplicationContext();
		RENDER.execute(new Runnable() {
			public void run() {
				final long started = System.nanoTime();
				// The pool thread is reused, so a key left by an earlier task is cleared first.
				PAGE_SCOPE.remove();
				boolean reused = false;
				String html;
				try {
					String stateKey = OfflineBackend.noticeStateKey(context);
					html = PAGES.get(stateKey, url);
					if (html == null) {
						// Cache miss: record the key before rendering, then cache only if the
						// scope survived and still equals the current key. If a snapshot taken
						// mid-render carried key k2 while the start key was k1, the page is not
						// cached.
						PAGE_SCOPE.set(stateKey);
						html = OfflineWeb.render(context, url);
						String renderKey = (String)PAGE_SCOPE.get();
						if (renderKey != null && renderKey.equals(OfflineBackend.noticeStateKey(context))) PAGES.put(renderKey, url, html);
					} else {
						reused = true;
					}
				} catch (Exception error) {
					// Errors escaping render are logged and replaced with a generic page, which is
					// never cached because the scope is cleared in finally.
					OfflineBetaLogStore.failure("/local/page", error, false);
					html = OfflineWeb.wrap("<h2>Notice unavailable</h2><p>Close this page and try again.</p>");
				} finally {
					PAGE_SCOPE.remove();
				}
				final String page = html;
				final WebView current = (WebView)reference.get();
				if (current == null) return;
				Log.i("SAOARS_LOCAL", "Notice render reused=" + reused + " chars=" + page.length() + " workerMs=" + ((System.nanoTime() - started) / 1000000L));
				// WebView must be driven on its own thread, so the page is posted back to the
				// view.
				current.post(new Runnable() {
					public void run() {
						WebView visible = (WebView)reference.get();
						if (visible == null) return;
						// Only the most recent navigation of this view may show its page.
						synchronized (NAVIGATION) {
							Long live = (Long)NAVIGATION.get(visible);
							if (live == null || live.longValue() != token) return;
						}
						// Relative and /art/ links resolve under offline.invalid, which
						// LocalClient intercepts.
						visible.loadDataWithBaseURL("https://offline.invalid/", page, "text/html", "UTF-8", null);
					}
				});
			}
		});
	}

	/**
	 * Builds a cut-down map of banner id to name only from economy.json; render uses it to check
	 * whether an /announcement/<id> path names a known banner.
	 */
	private static JSONObject names(Context context) throws IOException, JSONException {
		if (noticeNames == null) {
			JSONObject economy = OfflineBackend.asset(context, "economy.json").getJSONObject("banners");
			JSONObject compact = new JSONObject();
			Iterator<String> identifiers = economy.keys();
			while (identifiers.hasNext()) {
				String identifier = identifiers.next();
				compact.put(identifier, new JSONObject().put("name", economy.getJSONObject(identifier).getString("name")));
			}
			noticeNames = new JSONObject().put("banners", compact);
		}
		return noticeNames;
	}

	/**
	 * Gets the current activity through the engine helper class named in the reflection call.
	 * Returns true once the UI work is queued and false if lookup or posting threw; failures
	 * inside the posted runnable do not change the result.
	 */
	public static boolean open(String url) {
		try {
			final Activity activity = (Activity)Class.forName("org.cocos2dx.lib.Cocos2dxHelper").getMethod("getActivity").invoke(null);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if ("https://offline.invalid/forge/cloud".equals(url)) {
						OfflineCloudAndroid.show(activity);
						return;
					}
					if ("https://offline.invalid/forge/repair".equals(url)) {
						OfflineDataActivity.open(activity);
						return;
					}
					if ("https://offline.invalid/forge/report".equals(url)) {
						new AlertDialog.Builder(activity).setTitle("Report a player").setMessage("In-game player reporting is unavailable. Please contact the project moderators on Discord. No report has been sent.").setPositiveButton("Close", null).show();
						return;
					}
					// Any non-http(s) URL becomes the inquiry page, which falls through render to
					// the community support text.
					final String inquiry = url != null && (url.startsWith("https://") || url.startsWith("http://")) ? url : "https://offline.invalid/inquiry";
					final WebView web = new WebView(activity);
					// Sends every link back through load(), which also wraps this client in
					// LocalClient.
					web.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							OfflineWeb.load(view, request.getUrl().toString());
							return true;
						}
						public boolean shouldOverrideUrlLoading(WebView view, String target) {
							OfflineWeb.load(view, target);
							return true;
						}
					});
					OfflineWeb.load(web, inquiry);
					Dialog dialog = new AlertDialog.Builder(activity).setView(web).setPositiveButton("Return to game", null).create();
					// Destroying the WebView on dismiss detaches it, which also drops its
					// NAVIGATION token.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface ignored) {
							web.destroy();
						}
					});
					dialog.show();
				}
			});
			return true;
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Checks run in order and the first match wins; substring tests match anywhere, so
	 * "/notice/scout" gets the scout page, not the notice list. Most exceptions fall to the catch
	 * and yield the header plus an unavailable message.
	 */
	static String render(Context context, String url) {
		Uri parsed = Uri.parse(url);
		Log.i("SAOARS_LOCAL", "Offline page path=" + parsed.getPath());
		String html = "<h1>SAOUB:FORGE Offline</h1>";
		try {
			JSONObject info = new JSONObject(OfflineState.read(context.getAssets().open("offline/build.json")));
			html += "<p>Version " + esc(info.getString("version")) + "</p>";
			String path = parsed.getPath() == null ? "" : parsed.getPath();
			String normalized = path.toLowerCase();
			// "/announcement/" is 14 characters, so "/announcement/1001" tests banner key "1001".
			boolean periodicNotice = normalized.startsWith("/announcement/") && names(context).getJSONObject("banners").has(normalized.substring(14));
			// Matched on the lowercased path but split from the original path, so ids keep their
			// case; "/notice/live/a/b" splits into ["", "notice", "live", "a", "b"].
			if (normalized.matches("/notice/live/[a-z0-9_.-]{1,128}/[a-z0-9_.-]{1,128}")) {
				String[] parts = parsed.getPath().split("/");
				return wrap(html + OfflineBackend.eventNotice(context, parts[3], parts[4]));
			}
			if (normalized.equals("/notice/wou")) {
				return wrap(html + OfflineWarNotice.html(snapshot(context), TimeZone.getDefault()));
			}
			if (normalized.equals("/notice/timeline")) {
				int week = 0;
				// A missing or non-numeric week throws inside parseInt and leaves 0.
				try { week = Integer.parseInt(parsed.getQueryParameter("week")); } catch (Exception ignored) {}
				return wrap(html + OfflineCalendarNotice.html(schedule(context), snapshot(context), week, TimeZone.getDefault(), new OfflineTimelineArt(context)));
			}
			if (periodicNotice || normalized.contains("lottery") || normalized.contains("scout") || normalized.contains("gacha")) {
				JSONObject economy = OfflineBackend.asset(context, "economy.json");
				html += "<h2>Scout details</h2>";
				JSONArray identifiers = OfflineCreatorAndroid.patchCatalog("scout-content.json", new JSONObject(OfflineState.read(context.getAssets().open("offline/scout-content.json")))).getJSONArray("banners");
				JSONObject notices = snapshot(context).optJSONObject("access");
				// For the list view, when access data exists and is not archive, keeps only
				// banners present in bannerIds.
				if (!periodicNotice && notices != null && !notices.optBoolean("archive")) {
					JSONArray current = new JSONArray();
					for (int i = 0; i < identifiers.length(); i++)
						if (OfflineCalendarAccess.contains(notices.getJSONArray("bannerIds"), identifiers.getLong(i)))
							current.put(identifiers.getLong(i));
					identifiers = current;
				}
				int page = 0;
				if (periodicNotice)
					html += "<p><a href='https://offline.invalid/scout'>All scout details</a></p>";
				else {
					try { page = Integer.parseInt(parsed.getQueryParameter("page")); } catch (Exception ignored) {}
					// Twenty per page, rounded up with at least one page: 41 ids give 3 pages, a
					// requested page 7 clamps to index 2 and shows item 40 only; negative pages
					// clamp to 0.
					int pages = Math.max(1, (identifiers.length() + 19) / 20);
					page = Math.max(0, Math.min(page, pages - 1));
					html += "<p>Choose a scout to see its featured units, rates and step rules.</p><ul>";
					for (int i = page * 20; i < Math.min(identifiers.length(), page * 20 + 20); i++) {
						String id = Long.toString(identifiers.getLong(i));
						// A catalog id missing from economy banners throws and turns the whole
						// page into the error page.
						html += "<li style='margin:14px 0'><a href='https://offline.invalid/announcement/" + id + "'>" + esc(economy.getJSONObject("banners").getJSONObject(id).getString("name")) + "</a></li>";
					}
					html += "</ul><p>Page " + (page + 1) + " of " + pages + "</p>";
					if (page > 0) html += "<a href='https://offline.invalid/scout?page=" + (page - 1) + "'>Previous</a> ";
					if (page + 1 < pages) html += "<a href='https://offline.invalid/scout?page=" + (page + 1) + "'>Next</a>";
				}
				// Detail is shown only when the path's banner also appears in the scout catalog
				// list.
				for (int i = 0; i < identifiers.length(); i++) {
					long banner = identifiers.getLong(i);
					if (periodicNotice && normalized.equals("/announcement/" + banner)) {
						// A scout pool from OfflineCreatorAndroid takes precedence over the
						// bundled scouts/<id>.json file.
						JSONObject scout = OfflineCreatorAndroid.scoutPool(banner);
						if (scout == null)
							scout = new JSONObject(OfflineState.read(context.getAssets().open("offline/scouts/" + banner + ".json")));
						OfflineTimelineArt art = new OfflineTimelineArt(context);
						String image = art.image("banner", banner);
						if (!image.isEmpty())
							html += "<img alt='" + esc(scout.getString("name")) + " banner' style='display:block;width:100%;max-width:900px;height:auto;border-radius:12px;margin:16px 0' src='" + esc(image) + "'>";
						// Each variation with a positive bannerId has its scout added to the
						// economy object's banners before the notice and rates are built from it.
						JSONArray variations = economy.getJSONObject("modifiers").optJSONArray(Long.toString(banner));
						if (variations != null) for (int variation = 0; variation < variations.length(); variation++) {
							JSONObject entry = variations.getJSONObject(variation);
							long modified = entry.optLong("bannerId");
							if (modified > 0) {
								JSONObject modifiedScout = OfflineCreatorAndroid.scoutPool(modified);
								if (modifiedScout == null)
									modifiedScout = new JSONObject(OfflineState.read(context.getAssets().open("offline/scouts/" + modified + ".json")));
								economy.getJSONObject("banners").put(Long.toString(modified), modifiedScout);
							}
						}
						html += OfflineCreatorScouts.notice(economy, banner) + OfflineScoutRates.html(banner, scout, economy);
					}
				}
				return wrap(html);
			}
			if (normalized.contains("notice") || normalized.contains("news") || normalized.contains("announcement")) {
				JSONObject snapshot = snapshot(context);
				JSONObject dated = schedule(context);
				if (normalized.startsWith("/notice/event/")) {
					// "/notice/event/" is also 14 characters; a non-numeric id throws, and an
					// unknown id returns only the header and back link.
					long eventId = Long.parseLong(normalized.substring(14));
					JSONArray events = dated.getJSONObject("events").getJSONArray("events");
					html += "<p><a href='https://offline.invalid/announcement'>Back to notices</a></p>";
					for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).getLong("eventId") == eventId) {
						JSONObject event = events.getJSONObject(i);
						html += "<h2>" + esc(event.getString("name")) + "</h2>";
						StringBuilder part = new StringBuilder();
						OfflineCalendarNotice.artwork(part, new OfflineTimelineArt(context), "event", eventId);
						html += part.toString();
						html += "<p>Open this event from the game's Event menu. Quest requirements, mission rewards and event exchanges are shown there.</p>";
						html += "<p>Availability follows this save. Cathedral unlocks another volume each Thursday at 06:00 UTC and keeps earlier volumes available.</p>";
						return wrap(html);
					}
					return wrap(html);
				}
				int page = 0;
				try { page = Integer.parseInt(parsed.getQueryParameter("page")); } catch (Exception ignored) {}
				String category = parsed.getQueryParameter("category");
				// A missing or invalid page defaults to 0 and a missing category to the empty
				// string.
				return wrap(OfflineGameNotices.html(dated, names(context), snapshot, new OfflineTimelineArt(context), page, category == null ? "" : category));
			}
			if (normalized.contains("privacy") || normalized.contains("consent") || normalized.contains("optout")) {
				html += "<h2>Offline privacy options</h2>"
						+ "<p>This build has no Android Internet permission. Game progress is saved on this device. "
						+ "The original service's online consent settings are unavailable.</p>"
						+ "<p>Diagnostic logs and backups can contain game data. Share only the information needed to "
						+ "report an issue. Emulator and device settings are managed separately.</p>";
				return wrap(html);
			}
			html += "<h2>Community support</h2>"
					+ "<p>The original online support service is unavailable in this offline revival. Please report "
					+ "issues through the Forge community, including the quest or character and the action that failed.</p>"
					+ "<p>No inquiry has been sent. Close this page to return to the game.</p>";
			return wrap(html);
		} catch (Exception unavailable) {
			// Clearing the scope here keeps load() from caching this error page.
			PAGE_SCOPE.remove();
			OfflineBetaLogStore.failure("/local/page", unavailable, false);
			return wrap(html + "<p>This offline page is not available yet. Close it to return to the game.</p>");
		}
	}

	/**
	 * Returns null for anything outside offline.invalid/art/ so the caller defers to the previous
	 * client.
	 */
	static WebResourceResponse resource(WebView current, String url) {
		Uri request = Uri.parse(url);
		if (!"offline.invalid".equals(request.getHost()) || request.getPath() == null || !request.getPath().startsWith("/art/")) return null;
		// Strips the five characters of "/art/" and opens the remainder as an asset path once
		// OfflineTimelineArt accepts it.
		String path = request.getPath().substring(5);
		try {
			if (!OfflineTimelineArt.valid(path)) throw new IOException("Invalid local image");
			// Type comes from the extension: .jpg or .jpeg is JPEG, anything else is served as
			// PNG.
			String type = path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png";
			WebResourceResponse response = new WebResourceResponse(type, null, current.getContext().getAssets().open(path));
			// Lets the WebView cache each image for one day (86400 seconds).
			response.setResponseHeaders(Collections.singletonMap("Cache-Control", "private, max-age=86400"));
			return response;
		} catch (Exception ignored) {
			// Invalid or missing images get an empty 404 rather than falling through to the
			// network.
			return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
		}
	}

	private static JSONObject schedule(Context context) throws IOException, JSONException {
		if (noticeSchedule == null) {
			noticeSchedule = new JSONObject(OfflineState.read(context.getAssets().open("offline/forge-banner-schedule.json")));
		}
		return noticeSchedule;
	}

	/**
	 * A hit needs a non-null key equal to the cached one and returns a copy, so callers may change
	 * it. A miss returns the fresh object, caching a copy only if its JSON is at most 2 << 20
	 * (2,097,152) characters. Either way the scope becomes the snapshot's key; a null
	 * _noticeStateKey leaves it null, so that page is not cached.
	 */
	private static JSONObject snapshot(Context context) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
		String key = OfflineBackend.noticeStateKey(context);
		if (key != null && key.equals(lastSnapshotKey) && lastSnapshot != null) {
			PAGE_SCOPE.set(key);
			return OfflineState.copyObject(lastSnapshot);
		}
		JSONObject current = OfflineBackend.calendarSnapshot(context);
		lastSnapshotKey = current.optString("_noticeStateKey", null);
		lastSnapshot = current.toString().length() <= 2 << 20 ? OfflineState.copyObject(current) : null;
		PAGE_SCOPE.set(lastSnapshotKey);
		return current;
	}

	/**
	 * Every page gets the same viewport and style: selection is off except in inputs, images
	 * ignore pointer events, and the body background matches the view colour set in load().
	 */
	static String wrap(String body) {
		return "<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'>"
				+ "<style>*{box-sizing:border-box;-webkit-tap-highlight-color:transparent;"
				+ "-webkit-user-select:none;user-select:none}body{font:18px sans-serif;background:#142336;color:#f2f5fb;margin:0;padding:20px;overflow-wrap:break-word}"
				+ "a{color:#9dd8ff;touch-action:manipulation}img{-webkit-user-drag:none;user-drag:none;pointer-events:none}input,textarea{-webkit-user-select:text;user-select:text}"
				+ "input{width:90%;padding:12px}"
				+ "table{width:100%;table-layout:fixed;border-collapse:collapse}"
				+ "td,th{padding:9px;text-align:left;border-bottom:1px solid #567}"
				+ "td:last-child,th:last-child{width:100px;white-space:nowrap}"
				+ "details{padding:12px;border-bottom:1px solid #567}</style>"
				+ body;
	}

	/**
	 * Forwards the overridden callbacks to the wrapped client, except local image requests and
	 * offline.invalid navigations; callbacks not overridden use the WebViewClient defaults.
	 */
	static final class LocalClient extends WebViewClient {
		final WebViewClient previous;

		LocalClient(WebViewClient previous) {
			this.previous = previous;
		}

		/**
		 * Any offline.invalid URL re-enters load(), which renders it locally; returning true
		 * cancels the WebView's own navigation.
		 */
		private boolean local(WebView view, String url) {
			if (!"offline.invalid".equals(Uri.parse(url).getHost())) return false;
			OfflineWeb.load(view, url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			previous.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			previous.onPageStarted(view, url, icon);
		}

		@Override
		public void onReceivedError(WebView view, int code, String description, String failed) {
			previous.onReceivedError(view, code, description, failed);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			WebResourceResponse local = OfflineWeb.resource(view, request.getUrl().toString());
			// The local image answer wins; the previous client is asked only for other requests.
			return local == null ? previous.shouldInterceptRequest(view, request) : local;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse local = OfflineWeb.resource(view, url);
			return local == null ? previous.shouldInterceptRequest(view, url) : local;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Short-circuits, so the previous client sees only non-local URLs.
			return local(view, request.getUrl().toString()) || previous.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return local(view, url) || previous.shouldOverrideUrlLoading(view, url);
		}
	}

}
