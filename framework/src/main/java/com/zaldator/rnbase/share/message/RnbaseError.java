package com.zaldator.rnbase.share.message;

import com.zaldator.core.share.message.ICawMsg;
import com.zaldator.core.share.server.CawGlobal;

/**
 * The errors of the registration portals, each with the message code of its text.
 */
public enum RnbaseError implements ICawMsg {
    INVALIDTOKEN("mac_rnbase.error.invalidToken"), FAILED("mac_rnbase.error.failed"),
    DUPUSERIDENTITY("mac_rnbase.error.dupUserIdentity");

    private String mess;

    RnbaseError(String mess) {
        this.mess = mess;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    /** The error's text in the user's language. */
    public String getInfo() {
        return CawGlobal.getMess(mess);
    }
}
