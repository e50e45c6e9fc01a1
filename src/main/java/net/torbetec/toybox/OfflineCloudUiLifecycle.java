package net.torbetec.toybox;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tracks the resumed activity that may show cloud dialogs, and holds the UI work that arrives
 * while none can (the login result) until a resumed activity drains it. The login activity never
 * reaches resume here, so dialogs stay on the game side.
 */
final class OfflineCloudUiLifecycle {
	private WeakReference<Activity> resumed = new WeakReference<>(null);
	/**
	 * Only the newest login result is kept; an older one that was never shown is replaced.
	 */
	private Runnable pending;

	synchronized void resume(Activity activity) {
		resumed = new WeakReference<>(activity);
	}

	/**
	 * Also called on destroy. Pausing another activity leaves the resumed one in place.
	 */
	synchronized void pause(Activity activity) {
		if (resumed.get() == activity) resumed = new WeakReference<>(null);
	}

	synchronized boolean canPresent(Activity activity) {
		return activity != null && resumed.get() == activity && !(activity instanceof OfflineCloudAuthActivity)
				&& !activity.isFinishing() && !activity.isDestroyed();
	}

	synchronized void loginResult(Runnable work) {
		pending = work;
	}

	/**
	 * Runs the queued work on the caller's (main) thread, only for an activity that can present.
	 */
	void drain(Activity activity) {
		Runnable work;
		synchronized (this) {
			if (!canPresent(activity) || pending == null) return;
			work = pending;
			pending = null;
		}
		work.run();
	}
}
