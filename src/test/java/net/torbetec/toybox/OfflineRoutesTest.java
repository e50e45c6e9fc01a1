package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfflineRoutesTest {
    private AppActivity game;

    @Before
    public void start() {
        ShadowLog.stream = System.out;
        game = Robolectric.buildActivity(AppActivity.class).get();
        Cocos2dxHelper.init(game);
    }

    private JSONObject call(String path, String body) throws Exception {
        return new JSONObject(game.request("https://api.game.test" + path, body));
    }

    @Test
    public void firstPull() throws Exception {
        JSONObject pull = call("/api/user/pull", "{}");
        System.out.println("PULL " + pull.toString().substring(0, Math.min(2000, pull.toString().length())));
        assertEquals(0, pull.optInt("code"));
    }
}
