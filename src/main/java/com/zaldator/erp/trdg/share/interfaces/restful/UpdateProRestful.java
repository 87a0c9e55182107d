/*
 * Declares an empty interface with no endpoints and no JAX-RS path.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

public interface UpdateProRestful {

}
