package com.bribero.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries old org.apache.http classes that Robolectric's sandbox would take in
 * preference to httpclient 4.5; this runner leaves org.apache.http to the normal class path.
 * The doNotAcquireClass line gives the configuration a sandbox of its own.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {
	public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
