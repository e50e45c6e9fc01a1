package net.torbetec.toybox;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Selects one of the Android activity-alias launcher icons.
 */
public final class OfflineAppIcon {
    private OfflineAppIcon() {}

    /**
     * Icon ids 1 to 4 map to the aliases ForgeIcon1 to ForgeIcon4 in this package.
     */
    private static ComponentName alias(Context context, int iconId) {
        return new ComponentName(context.getPackageName(),
                "net.torbetec.toybox.ForgeIcon" + iconId);
    }

    /**
     * An alias counts as enabled when explicitly enabled, or in its default state for icon 1.
     */
    private static boolean enabled(int iconId, int state) {
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && iconId == 1);
    }

    /**
     * Enables the selected alias, then disables all others. If a platform state-change fails,
     * attempt to restore the previous launcher rather than leaving the package without a visible icon.
     */
    public static void select(Context context, int iconId) {
        if (iconId < 1 || iconId > 4) throw new IllegalArgumentException("Unknown app icon");
        PackageManager manager = context.getPackageManager();
        // States are recorded before any change so a failure can restore them.
        int[] previous = new int[4];
        int before = selected(context);
        for (int i = 1; i <= 4; i++)
            previous[i - 1] = manager.getComponentEnabledSetting(alias(context, i));
        try {
            // The target is enabled before the others are disabled, so some launcher stays enabled
            // throughout. DONT_KILL_APP keeps the running process alive.
            manager.setComponentEnabledSetting(alias(context, iconId),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (int i = 1; i <= 4; i++) {
                if (i == iconId) continue;
                manager.setComponentEnabledSetting(alias(context, i),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (RuntimeException error) {
            try {
                // The previous alias is re-enabled first, so a launcher exists even if the restore
                // loop fails partway.
                manager.setComponentEnabledSetting(alias(context, before),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // Each recorded state is then restored, including DEFAULT.
                for (int i = 1; i <= 4; i++)
                    manager.setComponentEnabledSetting(alias(context, i), previous[i - 1],
                            PackageManager.DONT_KILL_APP);
            } catch (RuntimeException ignored) {
                // Preserve and surface the original launcher-switch failure.
            }
            throw error;
        }
    }

    /** Toast text shown after select has switched the launcher alias. */
    public static String confirmation() {
        return "App icon changed. Your launcher may take a moment to show it.";
    }

    /**
     * Returns the lowest enabled alias, or 1 when none counts as enabled.
     */
    public static int selected(Context context) {
        PackageManager manager = context.getPackageManager();
        for (int i = 1; i <= 4; i++) {
            if (enabled(i, manager.getComponentEnabledSetting(alias(context, i)))) return i;
        }
        return 1;
    }
}
