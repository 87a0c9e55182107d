package com.zaldator.core.ejb.bean.general.wf;

import com.zaldator.core.share.localinterface.general.WfLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.logging.CawLog;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stand-in for the workflow (approval) engine that records are submitted to; the engine is not
 * part of this program and cannot be had here. It submits nothing and answers that no workflow is configured, so the
 * callers log or show that the record was not submitted.
 */
@Stateless(name = "WfEJB")
@Local(WfLocal.class)
public class WfEJB implements WfLocal {

    @Override
    public Response submitRecord(String tranType, long tranId, String comment, String nextUsers, String jsonParam) {
        String desc = "No workflow engine is configured: " + tranType + " " + tranId + " was not submitted";
        CawLog.info(desc);
        return CheckMsgLib.createErrorResp(CawError.FAILED, desc);
    }
}
