/*
 * Keeps a static registry of social login providers keyed by an integer platform id and forwards
 * login, logout and activity results to them. initialize must run before addPlatform, because
 * providers are created with the stored application context. login and logout do nothing for a
 * platform that was never added. Configuration is passed straight to SocialProvider and is not
 * tied to any one platform.
 */
package net.talveren.gamelib.socialkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import net.talveren.gamelib.socialkit.provider.SocialProvider;

public class SocialKit {

	private static final String 			VERSION = "1.1.10";

	private static final boolean			DEBUG = false;
	private static final String				TAG = "SocialKit";
	private static Context					mContext;
    /**
     * Holds at most one provider per platform id.
     */
    private static SparseArray<SocialProvider> mProviders;

	static {
        mProviders = new SparseArray<SocialProvider>();
	}

	public static void initialize(Context context) {
		mContext = context.getApplicationContext();
	}

    /**
     * Adding an id a second time is ignored. If create returns null, nothing is stored, so later
     * login or logout calls for that id do nothing.
     */
    public static void addPlatform(int platform) {
        if (mProviders.get(platform) != null)
            return;

        SocialProvider provider = SocialProvider.create(mContext, platform);
        if(provider != null) {
            mProviders.put(platform, provider);
        }
    }

    public static void login(Activity activity, int platform, SocialListener<SocialUserAccount> listener) {
        SocialProvider provider = mProviders.get(platform);
        if(provider != null) {
            provider.login(activity, listener);
        }
    }

    public static void logout(int platform)
    {
        SocialProvider provider = mProviders.get(platform);
        if(provider != null) {
            provider.logout();
        }
    }

    public static void setConfig(String key, String value) {
        SocialProvider.setConfig(key, value);
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Every registered provider sees every result and must ignore request codes it does not own.
     * Each call is caught on its own, so a throwing provider does not stop the rest.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i=0; i < mProviders.size(); i++) {
            SocialProvider provider = mProviders.valueAt(i);
            try {
                provider.onActivityResult(requestCode, resultCode, data);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
