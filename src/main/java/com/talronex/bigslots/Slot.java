/*
 * Activity that, on creation, stores itself in a static field, loads the native library named
 * "game", and then places a main-looper MessageHandler and itself into the static fields of the
 * JNI bridge and the kit manager. All of this runs on every creation, so a recreated activity
 * replaces the earlier references.
 */
package com.talronex.bigslots;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.talronex.bigslots.googleplay.JavaJniLibs;
import com.talronex.bigslots.googleplay.MessageHandler;
import com.talronex.bigslots.googleplay.RenRenGamesKitManager;

/**
 * The engine's activity: loads the native game library and joins the Java bridge to it.
 */
public class Slot extends Activity {

	public static Slot actInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actInstance = this;
		// Loads libgame.so. Repeated calls in the same process do not load it again.
		System.loadLibrary("game");
		MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());
		messageHandler.setActivity(this);
		JavaJniLibs.messageHandler = messageHandler;
		JavaJniLibs.activity = this;
		RenRenGamesKitManager.instance().setActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
