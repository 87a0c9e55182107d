/*
 * Asserts that a boolean supplier, evaluated exactly once, yields true.
 */
package com.zaldator.sho.test;

import java.util.function.Supplier;

import org.junit.Assert;

public class TestUtil {
	public static void assertTrueWithSuppiler(Supplier<Boolean> s) {
		boolean result=s.get();
		Assert.assertTrue(result);
	}
}
