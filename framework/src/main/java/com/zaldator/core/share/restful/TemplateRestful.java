package com.zaldator.core.share.restful;

import javax.ws.rs.core.Response;

public class TemplateRestful {

    public Response getTemplate(long arg0) {
        throw new UnsupportedOperationException();
    }
}
