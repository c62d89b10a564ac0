package com.meltavex.gameskit.sample;

import android.app.Application;
import android.util.Log;

/**
 * Application class of the sample; the kit's screens tell it whether one of them has focus.
 */
public class RenRenGamesKitSampleApplication extends Application
{
	private static final String TAG = "RenRenGamesKitSampleApplication";

	private boolean activityActive;

	public void setActivityState(boolean hasFocus) {
		activityActive = hasFocus;
		Log.i(TAG, "setActivityState:" + hasFocus);
	}

	public boolean isActivityActive() {
		return activityActive;
	}
}
