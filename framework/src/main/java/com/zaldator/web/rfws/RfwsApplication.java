package com.zaldator.web.rfws;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The program's REST root: the EJBs that implement the parts' @Path interfaces answer under it, and
 * WsFactory calls it.
 */
@ApplicationPath("rfws")
public class RfwsApplication extends Application {
}
