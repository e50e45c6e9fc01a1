/*
 * Prepares the store for one request and reports the outcome through one-element arrays. After the
 * clock is stamped, a home request that is not the first pull and whose home data is current
 * refreshes live events, the login catalog and live gifts. It sets reuseHome[0] if the home data
 * is still current afterwards. Otherwise a normal request prepares missions, the calendar and
 * ranking payouts, and records the calendar result and store revision. A lightweight
 * acknowledgement instead prepares missions from mission content and stores the push result in
 * acknowledged[0].
 */
package net.torbetec.toybox;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class RequestPreparation implements OfflineState.Preparation {
    private final OfflineState store;
    private final boolean homeRequest;
    private final boolean firstPull;
    private final String homeSources;
    private final long preparationNow;
    private final Context context;
    /**
     * Each array field is written only at index 0, so whoever holds the same array sees the value
     * after run returns.
     */
    private final boolean[] reuseHome;
    private final boolean lightweightAcknowledgement;
    private final boolean[] calendarChange;
    private final long[] calendarRevision;
    private final JSONObject[] acknowledged;
    private final JSONObject pushRequest;

    RequestPreparation(
            OfflineState store,
            boolean homeRequest,
            boolean firstPull,
            String homeSources,
            long preparationNow,
            Context context,
            boolean[] reuseHome,
            boolean lightweightAcknowledgement,
            boolean[] calendarChange,
            long[] calendarRevision,
            JSONObject[] acknowledged,
            JSONObject pushRequest
    ) {
        this.store = store;
        this.homeRequest = homeRequest;
        this.firstPull = firstPull;
        this.homeSources = homeSources;
        this.preparationNow = preparationNow;
        this.context = context;
        this.reuseHome = reuseHome;
        this.lightweightAcknowledgement = lightweightAcknowledgement;
        this.calendarChange = calendarChange;
        this.calendarRevision = calendarRevision;
        this.acknowledged = acknowledged;
        this.pushRequest = pushRequest;
    }

    @Override
    public void run() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        store.clock(System.currentTimeMillis(), SystemClock.elapsedRealtime(), OfflineBackend.CLOCK_SESSION);
        // current is asked once before the live refresh and once after it, reading the gameplay
        // token afresh each time. The home is reused only when both answers are true; otherwise
        // control falls through to the normal preparation.
        if (homeRequest && !firstPull && OfflineBackend.HOME_REFRESH.current(
                store.gameplayToken(),
                homeSources,
                preparationNow
        )) {
            store.liveEvents(
                    OfflineEventsRuntime.snapshot(),
                    OfflineBackend.asset(context, "live-event-catalog.json"),
                    OfflineEventsRuntime.log()
            );
            store.nativeLoginCatalog(OfflineBackend.nativeLoginCatalog(context));
            store.prepareLiveGifts(
                    OfflineGiftsRuntime.snapshot(),
                    OfflineBackend.asset(context, "economy.json"),
                    OfflineBackend.asset(context, "live-event-catalog.json"),
                    preparationNow
            );
            if (OfflineBackend.HOME_REFRESH.current(store.gameplayToken(), homeSources, preparationNow)) {
                reuseHome[0] = true;
                return;
            }
        }
        if (!lightweightAcknowledgement) {
            store.prepareMissions(
                    OfflineBackend.asset(context, "economy.json"),
                    System.currentTimeMillis() / 1000L
            );
            // calendarChange[0] takes the calendar result and calendarRevision[0] the store
            // revision right after it. The follow-up preparation compares that revision to decide
            // whether to recompute the calendar.
            calendarChange[0] = OfflineBackend.calendar(context, store, preparationNow);
            calendarRevision[0] = store.revision();
            store.prepareRankingPayouts(
                    OfflineBackend.asset(context, "economy.json"),
                    preparationNow
            );
        } else {
            store.prepareMissions(
                    OfflineBackend.missionContent(context),
                    System.currentTimeMillis() / 1000L
            );
            // push gets null for its second and third arguments and the same kind of mission
            // content used above. calendarChange and calendarRevision are left untouched on this
            // path.
            acknowledged[0] = store.push(
                    pushRequest,
                    null,
                    null,
                    OfflineBackend.missionContent(context)
            );
        }
    }
}
