package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Path;

/**
 * AC compute interests, interface for web phone
 *
 */
@Path("erp/ac/genrec")
public interface GenRecRestful {

}
