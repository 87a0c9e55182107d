package com.zaldator.web;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.LoginBean;

import java.io.IOException;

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
 * request of a session without one to the login page. The login page, the JSF resources, the REST
 * root and the servlets and web sockets that the parts map answer without a sign-in.
 */
@WebFilter(filterName = "LoginFilter", urlPatterns = "/*")
public class LoginFilter implements Filter {

    private static final String[] OPEN_PATHS = {LoginBean.LOGIN_PAGE, "/javax.faces.resource/", "/rfws/",
            "/test/exportDatadict", "/websocket/"};

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        LoginBean login = session == null ? null : (LoginBean) session.getAttribute(LoginBean.NAME);
        UserDto user = login == null ? null : login.getUser();
        if (user == null && !isOpen(request)) {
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

    private static boolean isOpen(HttpServletRequest request) {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        for (String open : OPEN_PATHS) {
            if (path.startsWith(open)) {
                return true;
            }
        }
        return false;
    }
}
