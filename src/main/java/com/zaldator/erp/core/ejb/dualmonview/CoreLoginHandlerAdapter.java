/*
 * Login hook implementation whose only action is in doAfterLogin; the other callbacks do nothing
 * and return null or an empty string.
 */
package com.zaldator.erp.core.ejb.dualmonview;

import com.zaldator.UserDto;
import com.zaldator.core.share.handler.LoginHandler;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;
import com.zaldator.core.share.websocket.WebSocketUtil;
import com.zaldator.erp.core.share.ErpXmlCache;

import java.util.Set;

import javax.servlet.http.Cookie;

public class CoreLoginHandlerAdapter implements LoginHandler {

    public CheckMsg checkLoginInfoBeforeLogin(String userName, CawLoginData data) {
        return null;
    }

    public void afterLogin(UserDto user) {
    }

    public void doAfterLogin(UserDto user, CawLoginData data) {
        String curIp = data.getIp();
        // When the login IP is registered under erp_dualMonView, every dualMonView websocket whose
        // key equals that IP is sent sessionExpired.
        if (ErpXmlCache.getInstance().isCacheKeyExists("erp_dualMonView", curIp)) {
            WebSocketUtil.sendText("/websocket/dualMonView", "sessionExpired",
                    socketKey -> curIp.equals(socketKey));
        }
    }

    public String afterNnlKeyExpired(String nnlKey) {
        return "";
    }

    public Set<Cookie> afterNnlKeyLogin(String nnlKey) {
        return null;
    }

    public String afterNnlKeyLogout(String userKey) {
        return "";
    }
}
