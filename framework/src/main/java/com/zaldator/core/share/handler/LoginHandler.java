package com.zaldator.core.share.handler;

import com.zaldator.UserDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.CawLoginData;

import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * A part's hooks around the sign-in: checkLoginInfoBeforeLogin before the password check (a
 * message that does not pass refuses the sign-in), afterLogin and doAfterLogin once the user is
 * signed in. The program finds the parts' handlers through META-INF/services.
 */
public interface LoginHandler {

    void afterLogin(UserDto user);

    /** After afterLogin, with what the server knows of the sign-in (the address it comes from). */
    default void doAfterLogin(UserDto user, CawLoginData data) {
    }

    String afterNnlKeyExpired(String nnlKey);

    Set<Cookie> afterNnlKeyLogin(String nnlKey);

    CheckMsg checkLoginInfoBeforeLogin(String userName, CawLoginData data);

    String afterNnlKeyLogout(String userKey);
}
