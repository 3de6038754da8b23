package com.vellarel.panos.passwords;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The portrait lock screen and the app's launcher. It has LockScreenLandscape's jobs, and opens
 * LockScreenLandscape when the device turns to landscape, as that one opens this in portrait.
 */
public class LockScreen extends LockScreenLandscape {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Intent intent1 = new Intent(LockScreen.this, LockScreenLandscape.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}
	}

}
