package net.talveren.gamelib.socialkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's social library over FacebookProvider and the Facebook SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialKitTest {
    @Test
    public void facebookLoginAndLogoutThroughSocialKit() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<SocialUserAccount> accounts = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        SocialListener<SocialUserAccount> listener = new SocialListener<SocialUserAccount>() {
            public void onSuccess(SocialUserAccount account) { accounts.add(account); }
            public void onError(int code, String message) { errors.add(code + " " + message); }
        };
        FacebookSdk.setAutoInitEnabled(false);
        AccessToken.setCurrentAccessToken(null);

        SocialKit.initialize(RuntimeEnvironment.getApplication());
        SocialKit.setConfig("facebook_app_id", "0");
        assertEquals("1.1.10", SocialKit.getVersion());
        // Platform 2 has no provider: adding it is skipped and its login never answers.
        SocialKit.addPlatform(2);
        SocialKit.login(game, 2, listener);
        assertTrue(accounts.isEmpty() && errors.isEmpty());

        SocialKit.addPlatform(1);
        SocialKit.addPlatform(1);
        SocialKit.login(game, 1, listener);
        assertEquals(1, accounts.size());
        assertTrue(errors.isEmpty());
        SocialUserAccount account = accounts.get(0);
        assertEquals(1, account.getPlatform());
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertNotNull(token);
        assertEquals(token.getUserId(), account.getUserId());
        assertEquals(token.getToken(), account.getToken());
        // Login turns auto-init on only for its duration and puts the preset back.
        assertFalse(FacebookSdk.getAutoInitEnabled());

        // Results that are not Facebook's pass through every provider without effect.
        SocialKit.onActivityResult(64206, Activity.RESULT_OK, null);
        assertEquals(1, accounts.size());

        SocialKit.logout(1);
        assertNull(AccessToken.getCurrentAccessToken());
        // With no token left there is nothing to revoke.
        SocialKit.logout(1);
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
