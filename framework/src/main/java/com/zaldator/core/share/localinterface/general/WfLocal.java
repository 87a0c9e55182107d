package com.zaldator.core.share.localinterface.general;

import javax.ws.rs.core.Response;

public class WfLocal {

    public Response submitRecord(String arg0, long arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }
}
