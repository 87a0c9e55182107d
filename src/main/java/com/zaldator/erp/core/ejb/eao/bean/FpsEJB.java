package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.core.share.interfaces.local.FpsLocal;
import com.zaldator.erp.core.share.interfaces.restful.FpsRestful;
import com.zaldator.logging.CawLog;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stand-in for the FPS (Faster Payment System) service: the FPS application (ce01_fps), its
 * payment settings and the bank's notifications are not part of this program. No business entity
 * has an FPS setting, so no FPS content or QR code is made and the bank's notifications are
 * answered that FPS is not configured.
 */
@Stateless(name = "ce01_fps/FpsEJB")
@Local({FpsLocal.class, FpsRestful.class})
public class FpsEJB implements FpsLocal, FpsRestful {

    private static final String NOT_CONFIGURED = "FPS is not configured";

    /** No content: there is no FPS setting to pay to. */
    @Override
    public String genFPSContent(String identity, long beId, long uId) {
        return "";
    }

    /** No QR code: there is no FPS setting to pay to. */
    @Override
    public String genFPSQrCode(String identity, SqlTable pmData, double amount, SqlTable billData) {
        return "";
    }

    @Override
    public boolean checkFpsOffSettingUsed(long beId) {
        return false;
    }

    @Override
    public void initPmInfo(long beId) {
        CawLog.info(NOT_CONFIGURED + ": no payment method of business entity " + beId + " to set up");
    }

    @Override
    public Response wsOffNotifyReceive(JSONObject jsonObject) {
        return CheckMsgLib.createErrorResp(CawError.FAILED, NOT_CONFIGURED);
    }

    @Override
    public Response wsCheckNotify(JSONObject jsonObject) {
        return CheckMsgLib.createErrorResp(CawError.FAILED, NOT_CONFIGURED);
    }
}
