package com.zaldator.web.servlet;

import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Whether the background work of a key (a screen's longReqKey) is finished, as the frame asks before it
 * posts the command that takes the work's result: {"finished": true|false}.
 */
@WebServlet(name = "LongRequestServlet", urlPatterns = {"/longRequest"})
public class LongRequestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LongRequestCache cache = LongRequestLib.getCache(request.getParameter("key"));
        response.setContentType("application/json");
        response.getWriter().print("{\"finished\":" + (cache != null && cache.isFinished()) + "}");
    }
}
