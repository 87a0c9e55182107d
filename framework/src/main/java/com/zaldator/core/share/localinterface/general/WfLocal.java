package com.zaldator.core.share.localinterface.general;

import javax.ws.rs.core.Response;

/** The local view of the program's Wf bean, looked up by JNDILocator. */
public interface WfLocal {

    Response submitRecord(String arg0, long arg1, String arg2, String arg3, String arg4);
}
