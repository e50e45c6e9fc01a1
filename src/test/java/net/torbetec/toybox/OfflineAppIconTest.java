package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineAppIconTest {
    @Test
    public void selectSwitchesTheLauncherAlias() {
        assertEquals(1, OfflineAppIcon.selected(RuntimeEnvironment.getApplication()));
        OfflineAppIcon.select(RuntimeEnvironment.getApplication(), 3);
        assertEquals(3, OfflineAppIcon.selected(RuntimeEnvironment.getApplication()));
    }
}
