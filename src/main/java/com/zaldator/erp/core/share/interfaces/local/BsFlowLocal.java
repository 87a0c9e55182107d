/*
 * Empty local interface: it declares no methods and serves as a type.
 */
package com.zaldator.erp.core.share.interfaces.local;

public interface BsFlowLocal {
}
