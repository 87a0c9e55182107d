/*
 * Declares an empty local interface, a type with no methods.
 */
package com.zaldator.erp.trdgac.share.interfaces.local;

public interface MerpPhoneLocal {

}
