package com.zaldator.core.share.handler;

import com.zaldator.UserDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;

import java.util.Set;

import javax.servlet.http.Cookie;

public interface LoginHandler {

    void afterLogin(UserDto arg0);

    String afterNnlKeyExpired(String arg0);

    Set<Cookie> afterNnlKeyLogin(String arg0);

    CheckMsg checkLoginInfoBeforeLogin(String arg0, CawLoginData arg1);

    String afterNnlKeyLogout(String arg0);
}
