package com.zaldator.core.share.restful;

import javax.ws.rs.core.Response;

/** The local view of the program's CawJrPrint bean, looked up by JNDILocator. */
public interface CawJrPrintRestful {

    Response printPdf(String providerCode, String reportCode, String reportDto, boolean preview);
}
