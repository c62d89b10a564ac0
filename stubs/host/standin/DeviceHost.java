// Part of the device stand-in (the Robolectric host for tests and runs); not app code.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltavex.gameskit.sample.RenRenGamesKitSampleActivity;
import com.talronex.bigslots.PreLoadActivity;
import com.talronex.bigslots.R;
import com.talronex.bigslots.Slot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app on the Robolectric host as a device would, and prints what is on screen.
 * Not a test: README's start commands run it with -Dtest=DeviceHost#launcher or #sample.
 */
@RunWith(DeviceRunner.class)
public class DeviceHost {

	@Test
	public void launcher() {
		Activity splash = Robolectric.buildActivity(PreLoadActivity.class).setup().get();
		show(splash);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		System.out.println("after 2 s the splash starts " + next.getComponent().getClassName());
		show(Robolectric.buildActivity(Slot.class, next).setup().get());
	}

	@Test
	public void sample() {
		Activity sample = Robolectric.buildActivity(RenRenGamesKitSampleActivity.class).setup().get();
		final TextView text = sample.findViewById(R.dimen.com_facebook_usersettingsfragment_profile_picture_height);
		DeviceRunner.await(() -> text.getText().toString().startsWith("on"));
		show(sample);
	}

	static void show(Activity activity) {
		System.out.println("screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view.getBackground() != null) {
			line += " background " + view.getBackground().getClass().getSimpleName();
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
