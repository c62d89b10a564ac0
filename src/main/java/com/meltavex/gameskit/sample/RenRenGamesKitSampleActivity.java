/*
 * Screen that drives a shared HTTP reporting service. On creation it registers itself as the
 * service's network callback and reports an activate event, then wires three buttons: one reads
 * device and app values from the util class and shows them, one sets fixed parameters on the
 * service and opens the test screen, and one reports a login event. Request outcomes arrive
 * through onSuccess and onFailure, which write to the same text view. Window focus changes are
 * forwarded to the application object.
 */
package com.meltavex.gameskit.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltavex.gameskit.renren.RenRenGamesKitHttpRequestItem;
import com.meltavex.gameskit.renren.RenRenGamesKitHttpService;
import com.meltavex.gameskit.renren.RenRenGamesKitNetworkCallback;
import com.meltavex.gameskit.renren.RenRenGamesKitUtil;
import com.talronex.bigslots.R;

public class RenRenGamesKitSampleActivity extends Activity implements RenRenGamesKitNetworkCallback
{
	/**
	 * Static, so every instance shares it; it is assigned in onCreate, which runs before any focus
	 * change reads it.
	 */
	private static RenRenGamesKitSampleApplication sharedApplication; 
	/**
	 * Static, and set in onCreate before any click handler can use it; the click handlers and
	 * onDestroy all read this field.
	 */
	private static RenRenGamesKitHttpService httpService;
	private TextView theTextView;  
    private static final String TAG = "RenRenGamesKitSample";
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_facebook_friendpickerfragment);
        Log.i(TAG,"onCreate");
        this.theTextView = findViewById(R.dimen.com_facebook_usersettingsfragment_profile_picture_height);
        sharedApplication = (RenRenGamesKitSampleApplication)getApplication();
        //attach current activity
        httpService = RenRenGamesKitHttpService.getSharedInstance(this);
        // Registered before the activate report below, so that report's outcome has a receiver.
        httpService.setNetworkCallback(this);
        //test activate
        httpService.reportActivateEvent("testgameid", "0000000000", "testdomain", "com.renre.testappid", "1.0");
        Button getParamButton = findViewById(com.facebook.android.R.dimen.com_facebook_picker_place_image_size);
        getParamButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each value is read fresh on every click, so repeated clicks show the current
				// state rather than a cached snapshot.
				final String connecttype  = RenRenGamesKitUtil.getConnectInfo(RenRenGamesKitSampleActivity.this);
				final String detaildevicetype = RenRenGamesKitUtil.getDetailDeviceType();
				final String jailbroken  = RenRenGamesKitUtil.isJailBroken();
				final String appid   = RenRenGamesKitUtil.getAppID(RenRenGamesKitSampleActivity.this);
				final String appversion  = RenRenGamesKitUtil.getAppVersion(RenRenGamesKitSampleActivity.this);
				final String devicetype = RenRenGamesKitUtil.getDeviceType();
				final String deviceversion  = RenRenGamesKitUtil.getDeviceVersion();
				final String uuid   = RenRenGamesKitUtil.getUUID(RenRenGamesKitSampleActivity.this);
				final String uuid2  = RenRenGamesKitUtil.getUUID2(RenRenGamesKitSampleActivity.this);
				final String imei    = RenRenGamesKitUtil.getIMEI(RenRenGamesKitSampleActivity.this);
				final String mac     = RenRenGamesKitUtil.getMac(RenRenGamesKitSampleActivity.this);
				final String apptype = RenRenGamesKitUtil.getAppType();
				final String sdkversion  = RenRenGamesKitUtil.getSDKVersion();
				final String fvalue  = RenRenGamesKitUtil.getF(RenRenGamesKitSampleActivity.this);
				final String domain = RenRenGamesKitUtil.getDomain(RenRenGamesKitSampleActivity.this);
				final String gameid  = RenRenGamesKitUtil.getGameID(RenRenGamesKitSampleActivity.this);
				
				// One "key:value" line per field, joined with newlines and with none after the
				// last, e.g. "connecttype:X\n...\ngameid:Y".
				String finalValue = "connecttype:" + connecttype + "\n" +
					    "detaildevicetype:" + detaildevicetype  + "\n" +
					    "jailbroken:" + jailbroken + "\n" +
					    "appid:" + appid  + "\n" + 
					    "appversion:" + appversion + "\n" +
					    "devicetype:" + devicetype + "\n" +
					    "deviceversion:" + deviceversion + "\n" +
					    "uuid:" + uuid + "\n" +
					    "uuid2:" + uuid2 + "\n" + 
					    "imei:" + imei + "\n" + 
					    "mac:" + mac + "\n" +
					    "apptype:" + apptype + "\n" + 
					    "sdkversion:" + sdkversion + "\n" + 
					    "fvalue:" + fvalue + "\n" + 
					    "domain:" + domain + "\n" + 
					    "gameid:" + gameid ;
				
				Log.i(TAG,finalValue);       
				RenRenGamesKitSampleActivity.this.theTextView.setText(finalValue);
				return ;
			}
        	
        });
        Button setParamButton = findViewById(com.facebook.android.R.dimen.com_facebook_picker_divider_width);
        setParamButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// All eight service parameters are set before the test screen is started.
				httpService.setAppID("com.meltavex.testappid");
				httpService.setDomain("testdomain");
				httpService.setF("0000000000");
				httpService.setGameID("testgameid");
				httpService.setPlatformID("testplatformid");
				httpService.setRoleID("testroleid");
				httpService.setUserID("testuserid");
				httpService.setVersionID("1.0");
				//start test activity
				Intent intent = new Intent(RenRenGamesKitSampleActivity.this, com.meltavex.gameskit.sample.RenRenGamesKitTestActivity.class);
		        startActivity(intent);
			}
        });
        Button loginButton = findViewById(R.dimen.com_facebook_usersettingsfragment_profile_picture_width);
        loginButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//debug code
				httpService.reportLoginEvent("testuserid", "testroleid", "testgameid", "testplatformid");
			}
        });
   }
    
    
	/**
	 * Builds the message from the request's type and success message, then puts the URL on its own
	 * line. setText is called directly, so this relies on the service invoking the callback on the
	 * main thread.
	 */
	@Override
	public void onSuccess(RenRenGamesKitHttpRequestItem request) {
		String resString = "onSuccess with type:" + request.getTheType() + " msg:" + request.getSuccessMsg() + "\n" +
				request.getTheURL();
		Log.i(TAG,resString);
		theTextView.setText(resString);
	}


	@Override
	public void onFailure(RenRenGamesKitHttpRequestItem request) {
		// The failure's stack trace is printed first; unlike onSuccess, the shown text carries
		// only the type and URL, not an error message.
		request.getFailError().printStackTrace();
		String resString = "onFailure with type:" + request.getTheType() + "\n" + request.getTheURL();
		Log.w(TAG,resString);
		theTextView.setText(resString);
	}


	/**
	 * Reports this receiver as valid unconditionally.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
		// The shared service outlives this screen; it must not keep delivering to it.
		httpService.setNetworkCallback(null);
	}

	
	/**
	 * Every focus gain and loss is passed to the application as the activity state.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		Log.i(TAG,"onWindowFocusChanged:" + hasFocus);
		sharedApplication.setActivityState(hasFocus);
	}
}
