/*
 * Splash screen that shows a rotated image from assets and, after 2000 ms, starts the Slot
 * activity and creates the static handler. When preloadFinish is called, it posts to Slot's UI
 * thread, which sends LOADING_FINISH to that handler; the handler then hides and finishes the
 * splash through the static instance. getHandler returns null until the delayed runnable has run.
 */
package com.talronex.bigslots;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class PreLoadActivity extends Activity {
	
	public static PreLoadActivity instance = null;
	//handler
	private static MainHandler mainHandler = null;
	public static final int LOADING_FINISH = 0x1001;
	public static final MainHandler getHandler() {return mainHandler;}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		addLoadingLayout();
		new Handler().postDelayed(	new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(PreLoadActivity.this, Slot.class);
				startActivity(intent);
				// The handler is created inside a runnable posted from onCreate, so it is bound to
				// the main thread's looper.
				mainHandler = new MainHandler();
			}
			}, 2000);
	}
	
	private void addLoadingLayout(){
		LinearLayout llLogoLayoutRoot = new LinearLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		addContentView(llLogoLayoutRoot, layoutParams);
		llLogoLayoutRoot.setBackgroundColor(Color.parseColor("#292929"));
		llLogoLayoutRoot.setGravity(Gravity.CENTER);
		llLogoLayoutRoot.setOrientation(LinearLayout.VERTICAL);
		LinearLayout imagelayout = new LinearLayout(this);
		try {
			// If the asset cannot be opened, the exception is printed and the layout is still
			// added, just without a background.
			InputStream in = this.getAssets().open("Default.png");
			Drawable d = Drawable.createFromStream(in, null);
			in.close();
			imagelayout.setBackgroundDrawable(d);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		llLogoLayoutRoot.addView(imagelayout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imagelayout.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The view is rotated by 270 degrees and its width and height are swapped to match. On a
		// 1080x1920 display, it is laid out 1920 wide by 1080 tall, then turned upright to fill
		// the portrait screen.
		imagelayout.setRotation(270);
		lp.height = dm.widthPixels;
		lp.width = dm.heightPixels;
		imagelayout.setLayoutParams(lp);
	}
	
	static class MainHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other message code is ignored.
			if (msg.what == LOADING_FINISH)
			{
				// Guards against the static instance never having been set.
				if (PreLoadActivity.instance != null)
				{
					PreLoadActivity.instance.setVisible(false);
					PreLoadActivity.instance.finish();
				}
			}
		}
	}

	public static void preloadFinish()
	{
		Slot.actInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getHandler().sendEmptyMessage(LOADING_FINISH);
			}
			});
	}

}
