package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Path;

/**
 * interface for ajax request for ReRate method
 *
 */
@Path("erp/ac/reRate")
public interface ReRateRestful {

}
