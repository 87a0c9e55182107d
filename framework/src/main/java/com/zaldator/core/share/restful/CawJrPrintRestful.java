package com.zaldator.core.share.restful;

import javax.ws.rs.core.Response;

public class CawJrPrintRestful {

    public Response printPdf(String arg0, String arg1, String arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }
}
