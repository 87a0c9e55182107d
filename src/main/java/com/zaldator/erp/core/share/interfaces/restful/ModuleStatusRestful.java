/*
 * Declares no members and carries no JAX-RS path annotation.
 */
package com.zaldator.erp.core.share.interfaces.restful;

public interface ModuleStatusRestful {

}
