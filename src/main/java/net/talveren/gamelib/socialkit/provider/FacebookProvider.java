/*
 * Wraps the Facebook SDK login flow. The constructor records whether SDK auto-init was on. If it
 * was off, login switches it on and fully initializes the SDK, and each callback outcome switches
 * it off again. login registers a callback that turns the result into a SocialUserAccount, or an
 * error with code 1100, then starts a public_profile login. The result reaches that callback only
 * when the host forwards onActivityResult into the shared CallbackManager. logout revokes
 * permissions on the server before logging out locally.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class FacebookProvider extends SocialProvider {
	private static final String TAG = FacebookProvider.class.getSimpleName();

	/**
	 * Read once, at construction. The callbacks restore false only when this was false, so an app
	 * that already had auto-init on keeps it on.
	 */
	private boolean mIsPresetAutoInitEnabled;
	/**
	 * Shared by login's registered callback and onActivityResult. It is the only route by which
	 * login results are delivered.
	 */
	private CallbackManager mCallbackManager;

    public FacebookProvider(Context context) {
		mIsPresetAutoInitEnabled = FacebookSdk.getAutoInitEnabled();
		mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> finalListener) {
		if (!mIsPresetAutoInitEnabled) {
			FacebookSdk.setAutoInitEnabled(true);
			FacebookSdk.fullyInitialize();
		}

		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						if (!mIsPresetAutoInitEnabled) {
							FacebookSdk.setAutoInitEnabled(false);
						}
						AccessToken accessToken = loginResult.getAccessToken();
						// The first argument is fixed at 1 for this provider. The user id and
						// token come from the access token that the login granted.
						SocialUserAccount user = new SocialUserAccount(1,
								accessToken.getUserId(), accessToken.getToken());
						if(finalListener != null)
							finalListener.onSuccess(user);
					}

					@Override
					public void onCancel() {
						if (!mIsPresetAutoInitEnabled) {
							FacebookSdk.setAutoInitEnabled(false);
						}
						if(finalListener != null) {
							// Cancel and error both report 1100. A listener can tell them apart
							// only by the message text.
							int errorCode = 1100;
							String s = "Login Failed: Cancelled";
							finalListener.onError(errorCode, s);
						}
					}

					@Override
					public void onError(FacebookException e) {
						if (!mIsPresetAutoInitEnabled) {
							FacebookSdk.setAutoInitEnabled(false);
						}
						if(finalListener != null) {
							int errorCode = 1100;
							String s = "Login Failed:" + e.getMessage();
							finalListener.onError(errorCode, s);
						}
					}
				}
		);
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    @Override
    public void logout() {
		// With no current token there is nothing to revoke, and the local logout is skipped too.
		if (AccessToken.getCurrentAccessToken() == null) {
			return;
		}

		// Local logout runs in the completion callback. The response is not inspected, so it runs
		// whatever the DELETE returned.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
				new GraphRequest.Callback() {
			public void onCompleted(GraphResponse graphResponse) {
				LoginManager.getInstance().logOut();
			}
		}).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes that do not belong to Facebook are left alone, so other providers can
		// share onActivityResult.
		if (FacebookSdk.isFacebookRequestCode(requestCode)) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
