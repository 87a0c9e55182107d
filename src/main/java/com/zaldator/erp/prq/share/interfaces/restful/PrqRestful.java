package com.zaldator.erp.prq.share.interfaces.restful;

import com.zaldator.erp.prq.share.PrqStaticVar;

import javax.ws.rs.Path;

/**
 * PrqRestful Interface.
 */
@Path(PrqStaticVar.PrqRESTFUL.prq)
public interface PrqRestful {

}
