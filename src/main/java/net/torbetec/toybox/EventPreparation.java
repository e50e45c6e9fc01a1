/*
 * Prepares state for an event request. The shared preparation runs first, then event rows are
 * built from the event and cathedral content for the current time, and the calendar is refreshed
 * last.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;

class EventPreparation implements OfflineState.Preparation {
    private final OfflineState.Preparation commonPreparation;
    private final OfflineState store;
    private final Context context;

    EventPreparation(
            OfflineState.Preparation commonPreparation,
            OfflineState store,
            Context context
    ) {
        this.commonPreparation = commonPreparation;
        this.store = store;
        this.context = context;
    }

    @Override
    public void run() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        commonPreparation.run();
        // Millisecond wall time divided by 1000 gives whole seconds, so 12_345 ms becomes 12.
        store.prepareEventRows(
                OfflineBackend.asset(context, "event-content.json"),
                OfflineBackend.asset(context, "forge-cathedral.json"),
                System.currentTimeMillis() / 1000L
        );
        OfflineBackend.calendar(context, store);
    }
}
