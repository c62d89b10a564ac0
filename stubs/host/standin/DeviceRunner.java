// Part of the device stand-in (the Robolectric host for tests and runs); not app code.
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.server.OpenApiServer;
import standin.server.ReportServer;

/**
 * Plays the device for tests and runs: Robolectric as the Android host, with the open API and
 * report stand-in servers up. Apache HttpClient and the servers stay outside the sandbox, so the
 * app gets HttpClient 4.5 rather than android-all's old copy, and tests see the servers' state.
 */
public class DeviceRunner extends RobolectricTestRunner {

	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		OpenApiServer.start();
		ReportServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquireClass("org.apache.http.params.HttpParams")
				.doNotAcquirePackage("standin.server")
				.build();
	}

	/**
	 * Runs the main looper, as the device's main thread would, until done holds or 10 s pass;
	 * background work (HTTP, AsyncTask) goes on meanwhile. Returns whether done holds.
	 */
	public static boolean await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return done.getAsBoolean();
	}
}
