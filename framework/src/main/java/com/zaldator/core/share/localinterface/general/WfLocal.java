package com.zaldator.core.share.localinterface.general;

import javax.ws.rs.core.Response;

/** The local view of the program's Wf bean, looked up by JNDILocator. */
public interface WfLocal {

    Response submitRecord(String tranType, long tranId, String comment, String nextUsers, String jsonParam);
}
