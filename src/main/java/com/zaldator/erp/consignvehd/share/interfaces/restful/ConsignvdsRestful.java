/*
 * Binds the shared REST path constant to an interface with no resource methods.
 */
package com.zaldator.erp.consignvehd.share.interfaces.restful;

import com.zaldator.erp.consignvehd.share.ConsignvehdStaticVar;

import javax.ws.rs.Path;

@Path(ConsignvehdStaticVar.ConsignvehdRESTFUL.consignvds)
public interface ConsignvdsRestful {

}
