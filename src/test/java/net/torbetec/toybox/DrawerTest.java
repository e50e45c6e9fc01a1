package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J22-J33: the drawer over the game stand-in, control by control, as a player uses it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private AppActivity game;

    /** Waits for the drawer's worker, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            OfflineSidebar.MENU_WORK.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static List<String> screen(View root) {
        List<String> out = new ArrayList<>();
        texts(root, out);
        System.out.println("[screen] " + String.join(" | ", out).replace('\n', ' '));
        return out;
    }

    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private View root() { return game.getWindow().getDecorView(); }

    private Button tap(String label) throws Exception {
        Button b = button(root(), label);
        assertNotNull(label, b);
        assertTrue(label, b.isEnabled());
        b.performClick();
        settle();
        return b;
    }

    @Before
    public void openGame() throws Exception {
        ShadowLog.stream = System.out;
        Activity loader = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineLaunch.preload(loader, () -> {});
        for (int i = 0; i < 500 && !OfflineLaunch.load(loader); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertFalse(game.isFinishing());
        View menu = root().findViewWithTag("forge.sidebar.button");
        menu.performClick();
        settle();
    }

    @Test
    public void explore() throws Exception {
        screen(root());
        try { System.out.println("FORGE " + OfflineBackend.forge(game, null)); } catch (Exception e) { e.printStackTrace(System.out); }
    }
}
