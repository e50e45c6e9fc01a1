/*
 * Launcher activity that brings an existing session forward when OfflineLaunch can resume one, and
 * otherwise opens OfflineDataActivity tagged as a launcher start and closes itself.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class OfflineIconLauncher extends Activity {
	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		if (OfflineLaunch.resumeExisting(this))
			return;
		startActivity(new Intent(this, OfflineDataActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("forgeLaunchSource", "launcher"));
		finish();
	}
}
