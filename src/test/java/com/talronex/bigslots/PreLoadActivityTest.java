/*
 * Checks the splash screen's timing on Robolectric's paused main looper. After 1.9 seconds nothing
 * has started, and after another 0.1 seconds Slot is started. The splash then stays open until the
 * static preloadFinish call has run and the looper is idled.
 */
package com.talronex.bigslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.DeviceRunner;

@RunWith(DeviceRunner.class)
public class PreLoadActivityTest {

	@Test
	public void splashHandsOverToSlotAfterTwoSecondsAndPreloadFinishClosesIt() {
		PreLoadActivity splash = Robolectric.buildActivity(PreLoadActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());

		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Slot.class.getName(), next.getComponent().getClassName());

		// Building Slot from the started intent completes the handover, and the splash must still
		// be open after it.
		Robolectric.buildActivity(Slot.class, next).setup();
		assertFalse(splash.isFinishing());
		PreLoadActivity.preloadFinish();
		// Idles the looper so any work that preloadFinish posted runs before the finishing check.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}
}
