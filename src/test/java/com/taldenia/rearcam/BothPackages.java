package com.taldenia.rearcam;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** A test that runs once for each of the two packages, named by pkg. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class BothPackages {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> packages() {
		return Phone.PACKAGES;
	}

	protected final String pkg;

	protected BothPackages(String pkg) {
		this.pkg = pkg;
	}
}
