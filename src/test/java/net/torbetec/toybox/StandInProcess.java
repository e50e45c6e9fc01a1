package net.torbetec.toybox;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * A new app process: the statics that a process holds (selected slots, the playtime tracker, the
 * restart state, the cloud adapter, the configured event, gift and native login runtimes, the scout
 * movies) start over, the files stay.
 */
final class StandInProcess {
    private StandInProcess() {}

    static void restart() throws Exception {
        set(OfflineBackend.class, "slots", null);
        set(OfflinePlaytime.class, "instance", null);
        set(OfflineRestart.class, "required", false);
        OfflineRestart.restarting = false;
        OfflineRestart.restartDialog = new WeakReference<>(null);
        OfflineSidebar.hiddenUntilRestart = false;
        set(OfflineCloudAndroid.class, "instance", null);
        set(OfflineEventsAndroid.class, "started", false);
        set(OfflineEventsRuntime.class, "store", null);
        set(OfflineEventsRuntime.class, "fetch", null);
        set(OfflineGiftsRuntime.class, "directory", null);
        set(OfflineNativeLoginAndroid.class, "configured", false);
        OfflineNativeLoginAndroid.loaded = false;
        set(OfflineNativeLoginRuntime.class, "platform", null);
        set(OfflineNativeLoginRuntime.class, "installed", "");
        set(OfflineNativeLoginRuntime.class, "retryAfter", 0L);
        set(OfflineScoutMovies.class, "CACHE", null);
        set(OfflineScoutMovies.class, "pruned", false);
        set(OfflineScoutMovies.class, "initialPublished", false);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
