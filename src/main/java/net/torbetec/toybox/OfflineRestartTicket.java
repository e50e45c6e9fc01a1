/*
 * Keeps one restart ticket per files directory, in a JSON file holding the pending ticket and the
 * process id that created it. create writes a new ticket, accept consumes it once from a different
 * process, and origin reports which other process issued it.
 */
package net.torbetec.toybox;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRestartTicket {
    static File file(final File filesDir) {
        return new File(filesDir, "forge-restart-v1.json");
    }

    public static synchronized String create(final File filesDir, final int originPid)
            throws JSONException {
        // Each call replaces any earlier pending ticket.
        final String value = UUID.randomUUID().toString();
        OfflineSlots.atomic(file(filesDir), new JSONObject()
                .put("pending", value).put("originPid", originPid));
        return value;
    }

    public static synchronized boolean accept(final File filesDir,
            final String value, final int currentPid) throws JSONException {
        final File file = file(filesDir);
        OfflineSlots.recover(file);
        final JSONObject state = file.exists() ? OfflineSlots.json(file)
                : new JSONObject();
        final String pending = state.optString("pending", "");
        // A non-null ticket must equal the pending one, so a used ticket, or none pending, is
        // refused; a null ticket skips this match.
        if (value != null && value.equals(pending) == false) return false;
        // A pending ticket created by this same process means the restart has not happened yet.
        if (pending.isEmpty() == false) {
            if (state.optInt("originPid") == currentPid) return false;
            // Clearing pending makes a second launch with the same ticket fail.
            OfflineSlots.atomic(file, state.put("pending", ""));
        }
        return true;
    }

    /** @return the origin PID of the matching pending ticket, or zero if there is none or it is the current process. */
    public static synchronized int origin(final File filesDir, final String value,
            final int currentPid) {
        if (value == null) return 0;
        final File file = file(filesDir);
        OfflineSlots.recover(file);
        if (file.exists() == false) return 0;
        final JSONObject state = OfflineSlots.json(file);
        if (value.equals(state.optString("pending")) == false) return 0;
        final int origin = state.optInt("originPid");
        return origin > 0 && origin != currentPid ? origin : 0;
    }
}
