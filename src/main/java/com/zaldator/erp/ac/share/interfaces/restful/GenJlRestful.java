package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Path;

/**
 * interface for ajax request for acc date change,
 *
 *
 */
@Path("erp/ac/genjl")
public interface GenJlRestful {

}
