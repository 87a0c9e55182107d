package com.zaldator.web.servlet;

import com.zaldator.core.share.lib.CawLib;
import com.zaldator.web.WebUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The files that a print wrote for this session (the folder "fileDir" that the print service answered and
 * MacPrintUtil keeps in the session), as the frame's PDF viewer and download open them:
 * "printFile?dir=...&name=...", or with no name (or "all") the folder's one file, or a list of its files; "download=true"
 * sends a file as an attachment.
 */
@WebServlet(name = "PrintFileServlet", urlPatterns = {"/printFile"})
public class PrintFileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String dirName = request.getParameter("dir");
        String name = request.getParameter("name");
        if (dirName == null || !dirName.matches("[A-Za-z0-9]+") || request.getSession(false) == null
                || request.getSession(false).getAttribute(dirName) == null
                || (name != null && (name.contains("/") || name.contains("\\") || name.startsWith(".")))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        File dir = new File(CawLib.getPath_Jboss(), "ir" + File.separator + "reportPdf" + File.separator + dirName);
        File[] files = dir.listFiles(File::isFile);
        if (name != null && name.startsWith("all.") && !new File(dir, name).isFile()) {
            name = null; // the entry "all" (MacPrintUtil's direct print) is the folder's files
        }
        if (name == null && files != null && files.length == 1) {
            name = files[0].getName();
        }
        if (name == null) {
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("<!DOCTYPE html><html><body><ul>");
            for (File file : files == null ? new File[0] : files) {
                String encoded = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name());
                out.println("<li><a href=\"printFile?dir=" + dirName + "&amp;name=" + encoded + "\">"
                        + WebUtil.encodeHtmlText(file.getName()) + "</a></li>");
            }
            out.println("</ul></body></html>");
            return;
        }
        File file = new File(dir, name);
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        response.setContentType(name.endsWith(".pdf") ? "application/pdf" : type == null ? "application/octet-stream" : type);
        response.setHeader("Content-Disposition", (Boolean.parseBoolean(request.getParameter("download")) ? "attachment" : "inline")
                + "; filename=\"" + file.getName().replace("\"", "") + "\"");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
