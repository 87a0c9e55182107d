/*
 * Builds the HTTP response for a CommonRestfulException. A CheckResult, when present, is turned
 * into the response by CheckMsgLib. Otherwise the ICawMsg gives the status, and its id and text go
 * into the error_id and error_info headers and the error log.
 */
package com.melvovio.restful;

import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.logging.CawLog;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CommonRestfulExceptionMapper implements ExceptionMapper<CommonRestfulException> {

    @Override
    public Response toResponse(final CommonRestfulException e) {
        // A CheckResult wins even if a message was also set with setCawMsg.
        if (e.getCheckResult() != null) {
            return CheckMsgLib.createCheckResultRespBuilder(e.getCheckResult()).build();
        } else {
            // Here checkResult is null, so a null cawMsg throws NullPointerException.
            final Response.ResponseBuilder builder = Response.status(e.getCawMsg().getStatus());
            builder.type(MediaType.APPLICATION_JSON);
            builder.header("error_id", e.getCawMsg().getErrorId());
            builder.header("error_info", e.getCawMsg().getInfo());
            CawLog.error(e.getCawMsg().getErrorId());
            CawLog.error(e.getCawMsg().getInfo());
            return builder.build();
        }
    }
}
