package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Path;

/**
 * interface for ajax request for sum query
 *
 *
 */
@Path("erp/ac/genpay")
public interface GenPayRestful {

}
