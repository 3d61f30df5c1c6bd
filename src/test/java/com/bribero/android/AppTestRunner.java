/*
 * Runs each test in a Robolectric sandbox that talks to one shared stub server over loopback.
 */
package com.bribero.android;

import com.bribero.android.server.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test and of the start command. It starts the server stand-in once, on a free
 * loopback port, and points api.url and maps.url at it before any application is created; the
 * sandbox shares this class and the server with the tests.
 * android-all also carries old org.apache.http classes that the sandbox would take in preference to
 * httpclient 4.5, so org.apache.http is left to the normal class path too.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/**
	 * Static initialization runs once per JVM, before any test creates the application. If the
	 * server fails to start, the class fails to initialize and no test runs.
	 */
	public static final StubServer SERVER = startServer();

	private static StubServer startServer() {
		try {
			StubServer server = StubServer.start();
			// System properties are JVM-wide, so the sandboxed application reads these same URLs.
			System.setProperty("api.url", server.url());
			System.setProperty("maps.url", server.url());
			return server;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Each excluded class is loaded by the normal loader, so the tests and the sandboxed code
		// share one copy of it and one SERVER instance.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.doNotAcquirePackage("com.bribero.android.server.")
				.doNotAcquireClass(AppTestRunner.class.getName())
				.build();
	}
}
