/*
 * Binds the erp/root/common JAX-RS path but declares no endpoints.
 */
package com.zaldator.erp.root.share.interfaces.restful;

import com.zaldator.erp.root.share.RootStaticVar;

import javax.ws.rs.Path;

@Path(RootStaticVar.RootRESTFUL.common)
public interface CommonRestful {

}
