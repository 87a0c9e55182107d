/*
 * Declares an empty local interface that has no methods.
 */
package com.zaldator.erp.pexp.share.interfaces.local;

public interface PexpLocal {

}
