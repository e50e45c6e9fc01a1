package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

/**
 * One sign-in platform. create maps a platform id to its provider: 1 is Facebook, and any other id
 * has no provider.
 */
public abstract class SocialProvider {
	/** Settings given through SocialKit.setConfig, shared by all providers. */
	private static final Map<String, String> sConfig = new HashMap<String, String>();

	public static SocialProvider create(Context context, int platform) {
		switch (platform) {
			case 1:
				return new FacebookProvider(context);
			default:
				return null;
		}
	}

	public static void setConfig(String key, String value) {
		synchronized (sConfig) {
			sConfig.put(key, value);
		}
	}

	public abstract void login(Activity activity, SocialListener<SocialUserAccount> listener);

	public abstract void logout();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
