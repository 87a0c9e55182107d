package com.zaldator.core.share.handler;

import com.zaldator.UserDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;

import java.util.Set;

import javax.servlet.http.Cookie;

public interface LoginHandler {

    void afterLogin(UserDto user);

    String afterNnlKeyExpired(String nnlKey);

    Set<Cookie> afterNnlKeyLogin(String nnlKey);

    CheckMsg checkLoginInfoBeforeLogin(String userName, CawLoginData data);

    String afterNnlKeyLogout(String userKey);
}
