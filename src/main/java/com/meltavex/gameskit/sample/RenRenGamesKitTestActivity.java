/*
 * Secondary screen opened from the sample screen. It shows a layout whose back button closes it
 * through onBackPressed, and it forwards every window focus change to the application's
 * activity-state setter, as the sample screen does.
 */
package com.meltavex.gameskit.sample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talronex.bigslots.R;

public class RenRenGamesKitTestActivity extends Activity
{
	/**
	 * Assigned in onCreate before any focus callback can read it.
	 */
	private static RenRenGamesKitSampleApplication sharedApplication; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.com_facebook_login_activity_layout);
	    sharedApplication = (RenRenGamesKitSampleApplication)getApplication();
	    Button backButton = findViewById(R.dimen.com_facebook_loginview_padding_right);
	    backButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		onBackPressed();
	    	}
	    });
	 }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		Log.i("RenRenGamesKitTestActivity","onWindowFocusChanged:" + hasFocus);
		sharedApplication.setActivityState(hasFocus);
	}
}
