/*
 * Carries a failure out of a JAX-RS call in one of two forms: a CheckResult, or an ICawMsg with a
 * status, an error id and text. Each constructor fills one form. The String constructor wraps its
 * text in an ICawMsg with status 400 and id 200000.
 */
package com.melvovio.restful;

import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class CommonRestfulException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    private String info;

    private ICawMsg cawMsg;

    private CheckResult checkResult;

    public CommonRestfulException(final CheckResult checkResult) {
        super();

        checkResult.getShowInfos();

        // Only checkResult is set by this constructor, so cawMsg stays null and the mapper takes
        // its CheckResult branch.
        setCheckResult(checkResult);
    }

    public CommonRestfulException(final String info) {
        super();
        this.info = info;
        final ICawMsg msg = new ICawMsg() {
            @Override
            public int getErrorId() {
                return 200000;
            }

            @Override
            public String getInfo() {
                // Returns the info parameter captured from the constructor.
                return info;
            }

            public String getMess() {
                return null;
            }

            public String getMsgKey() {
                return null;
            }

            @Override
            public Response.Status getStatus() {
                return Response.Status.BAD_REQUEST;
            }
        };

        this.cawMsg = msg;
    }

    public CommonRestfulException(final ICawMsg error) {
        super();
        // Reads error at once, so a null argument throws NullPointerException here.
        this.info = error.getInfo();

        this.cawMsg = error;
    }

    public ICawMsg getCawMsg() {
        return cawMsg;
    }

    public void setCawMsg(final ICawMsg cawMsg) {
        this.cawMsg = cawMsg;
    }

    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(final CheckResult checkResult) {
        this.checkResult = checkResult;
    }
}
