/*
 * Reserves the erp/opAudit JAX-RS root path without declaring any endpoints.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Path;

@Path("erp/opAudit")
public interface OpAuditRestful {

}
