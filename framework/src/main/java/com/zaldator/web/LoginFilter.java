package com.zaldator.web;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.LoginBean;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.web.rfws.WsFactory;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Makes the signed-in user of the session the user of each request (CawContext), and sends a
 * request of a session without one to the login page. The login page, the JSF resources and the
 * servlets and web sockets that the parts map answer without a sign-in. A call of the REST root
 * runs as the user of its session (an outside caller signs in at the login page first), or as the
 * user that this server's own calls name (WsFactory); without either it is refused as the sign-in
 * refuses an unknown user.
 */
@WebFilter(filterName = "LoginFilter", urlPatterns = "/*")
public class LoginFilter implements Filter {

    private static final String REST_ROOT = "/rfws/";
    private static final String[] OPEN_PATHS = {LoginBean.LOGIN_PAGE, "/javax.faces.resource/",
            "/test/exportDatadict", "/websocket/", "/rfws/cusrnp/action", "/nnlKeyServlet"};

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        LoginBean login = session == null ? null : (LoginBean) session.getAttribute(LoginBean.NAME);
        UserDto user = login == null ? null : login.getUser();
        // the customer portal's servlet under the REST root checks its caller's own token (rnbase.passPhrase)
        boolean rest = path(request).startsWith(REST_ROOT) && !isOpen(request);
        if (user == null && rest) {
            user = WsFactory.getCaller(request.getHeader(WsFactory.USER_HEADER), request.getHeader(WsFactory.KEY_HEADER));
            if (user == null) {
                refuse((HttpServletResponse) resp);
                return;
            }
        }
        if (user == null && !rest && !isOpen(request)) {
            ((HttpServletResponse) resp).sendRedirect(request.getContextPath() + LoginBean.LOGIN_PAGE);
            return;
        }
        CawContext.setUser(user);
        try {
            chain.doFilter(req, resp);
        } finally {
            CawContext.clearUser();
        }
    }

    /** The sign-in's answer to an unknown user, as the REST root answers an error. */
    private static void refuse(HttpServletResponse resp) throws IOException {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, "Wrong user code or password");
        String json = JSON.toJSONString(Collections.singletonList(msg));
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setHeader("error_id", String.valueOf(msg.getId()));
        resp.setHeader("error_info", json);
        resp.getWriter().write(json);
    }

    private static String path(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }

    private static boolean isOpen(HttpServletRequest request) {
        String path = path(request);
        for (String open : OPEN_PATHS) {
            if (path.startsWith(open)) {
                return true;
            }
        }
        return false;
    }
}
