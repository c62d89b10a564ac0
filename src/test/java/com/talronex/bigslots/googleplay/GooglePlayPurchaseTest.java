/*
 * Runs a purchase from the static JavaJniLibs.purchaseProduct call through GooglePlayV3Activity to
 * the result the engine prints. setUp captures System.out into a buffer, and restoreOut puts it
 * back. BillingStandIn is reset and installed before Slot is built and decides whether the next
 * buy flow comes back paid. OpenApiServer holds the orders that verification checks.
 */
package com.talronex.bigslots.googleplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talronex.bigslots.Slot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import me.beldavia.sdk.gpv3.GooglePlayV3Activity;
import standin.BillingStandIn;
import standin.DeviceRunner;
import standin.server.OpenApiServer;

/**
 * The engine buys through JavaJniLibs.purchaseProduct; the outcome comes back to the engine
 * stand-in, which prints it.
 */
@RunWith(DeviceRunner.class)
public class GooglePlayPurchaseTest {

	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private Slot slot;

	@Before
	public void setUp() {
		BillingStandIn.reset();
		BillingStandIn.install(RuntimeEnvironment.getApplication());
		System.setOut(new PrintStream(engine, true));
		slot = Robolectric.buildActivity(Slot.class).setup().get();
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/** The engine asks to buy; returns the billing screen once its buy flow has started. */
	private GooglePlayV3Activity buy(String sku) {
		// The buy flow starts asynchronously. The helper first waits for Slot to start the billing
		// screen and builds it from that intent. It then waits until the screen has launched its
		// intent sender, the point at which finishBuyFlow can complete it.
		JavaJniLibs.purchaseProduct(sku, "engine-payload");
		assertTrue(DeviceRunner.await(() -> shadowOf(slot).peekNextStartedActivity() != null));
		Intent next = shadowOf(slot).getNextStartedActivity();
		GooglePlayV3Activity billing = Robolectric.buildActivity(GooglePlayV3Activity.class, next).setup().get();
		assertTrue(DeviceRunner.await(() -> shadowOf(billing).getLastIntentSenderRequest() != null));
		return billing;
	}

	private boolean engineSaid(String text) {
		return DeviceRunner.await(() -> engine.toString().contains(text));
	}

	@Test
	public void unpaidPurchaseEndsCanceled() {
		GooglePlayV3Activity billing = buy("coins_100");
		assertTrue(BillingStandIn.finishBuyFlow(billing));
		assertTrue(DeviceRunner.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("\u652f\u4ed8\u53d6\u6d88")));
		// An unpaid flow ends with a cancel toast and no line with the engine: native prefix, so
		// no result reached the engine.
		assertTrue(engine.toString(), !engine.toString().contains("engine: native"));
	}

	@Test
	public void paidPurchaseReachesTheEngine() {
		BillingStandIn.markNextPurchasePaid();
		GooglePlayV3Activity billing = buy("coins_200");
		assertTrue(BillingStandIn.finishBuyFlow(billing));
		assertTrue(engine.toString(), engineSaid("engine: nativeBeldaviaPurchaseCompleted(OA"));
		assertTrue(engine.toString(), engine.toString().contains(", coins_200)"));
		assertTrue(DeviceRunner.await(billing::isFinishing));
	}

	@Test
	public void refusedVerifyReachesTheEngineAs410() {
		BillingStandIn.markNextPurchasePaid();
		GooglePlayV3Activity billing = buy("coins_300");
		// Clearing the orders after the buy has started makes verification refuse the paid
		// purchase. The engine then receives an error carrying 410.
		OpenApiServer.clearOrders();
		assertTrue(BillingStandIn.finishBuyFlow(billing));
		assertTrue(engine.toString(), engineSaid(", coins_300, 410)"));
		assertTrue(engine.toString().contains("engine: nativeBeldaviaPurchaseError(OA"));
	}
}
