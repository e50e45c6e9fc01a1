package net.torbetec.toybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the login return saoubforge://auth?code=...&state=... from the browser, hands the URI
 * to the cloud adapter and closes at once.
 */
public final class OfflineCloudAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		OfflineCloudAndroid.callback(this, getIntent().getData());
		finish();
	}

	/**
	 * The activity is singleTask, so a second return while it is still open arrives here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		OfflineCloudAndroid.callback(this, intent.getData());
		finish();
	}
}
