package com.zaldator.core.share.restful;

import javax.ws.rs.core.Response;

/** The local view of the program's Template bean, looked up by JNDILocator. */
public interface TemplateRestful {

    Response getTemplate(long templateId);
}
