/*
 * Binds an empty interface to erp/trdgac/sigenrec, declaring no resource methods.
 */
package com.zaldator.erp.trdgac.share.interfaces.restful;

import com.zaldator.erp.trdgac.share.StockAddInStaticVar;

import javax.ws.rs.Path;

@Path(StockAddInStaticVar.StockAddInRESTFUL.sigenrec)
public interface SiGenRecRestful {

}
