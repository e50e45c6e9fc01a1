/*
 * Runs a loader once on a background executor and reports its outcome to each caller of start on a
 * main executor. The first start launches the loader. Calls made while it runs add their callback
 * to listeners, and calls made after it finishes are answered at once with the stored failure.
 * started, finished and listeners are guarded by the instance lock, while ready is volatile so
 * ready() can read it without the lock.
 */
package net.torbetec.toybox;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

final class OfflineNativeLoad {
    final List listeners = new ArrayList();
    private boolean started;
    boolean finished;
    volatile boolean ready;
    Throwable failure;

    interface Loader { void load() throws PackageManager.NameNotFoundException; }

    interface Completion { void complete(Throwable failure); }

    boolean ready() { return ready; }

    void start(final Loader loader, final Executor off, final Executor main,
            final Completion completion) {
        // Each caller's completion is posted to main and reads failure when it runs there, which
        // is always after the load has recorded it.
        final Runnable notify = new Runnable() { public void run() {
            main.execute(new Runnable() { public void run() { completion.complete(failure); } });
        } };
        boolean done;
        boolean launch = false;
        synchronized (this) {
            done = finished;
            if (done) {} else { listeners.add(notify);
            // Only the first caller to reach this point sets launch; later callers just wait in
            // listeners.
            if (!started) { started = true; launch = true; } }
        }
        if (done) notify.run();
        else if (!launch) return;
        else off.execute(new Runnable() { public void run() {
            Throwable result = null;
            try { loader.load(); }
            catch (Exception e) { result = e; }
            catch (LinkageError e) { result = e; }
            List ready;
            synchronized (OfflineNativeLoad.this) {
                failure = result; OfflineNativeLoad.this.ready = result == null; finished = true;
                // Listeners are copied and cleared under the lock and then run outside it, so a
                // callback that calls start does not run while holding the lock.
                ready = new ArrayList(listeners); listeners.clear();
            }
            Iterator it = ready.iterator(); while (it.hasNext()) ((Runnable) it.next()).run();
        } });
    }
}
