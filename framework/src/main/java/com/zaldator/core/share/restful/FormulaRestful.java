package com.zaldator.core.share.restful;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/** Formulas worked out at the REST root, as VatUtil calls them ("formula/exec"). */
@Path("formula")
public interface FormulaRestful {

    /** The value of the formula of the body (a FormulaDto in JSON), as JSON; a failed formula answers with its error. */
    @POST
    @Path("exec")
    Response wsExec(String dto);
}
