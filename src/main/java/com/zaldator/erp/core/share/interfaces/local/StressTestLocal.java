/*
 * Declares an empty interface that has no methods to implement.
 */
package com.zaldator.erp.core.share.interfaces.local;

public interface StressTestLocal {
}
