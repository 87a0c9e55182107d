/*
 * Serves an image file over HTTP GET. It looks up the image EJB through JNDI and asks it for the
 * file of the "code" parameter, or its thumbnail when "thumbnail" is "true". It then streams the
 * file's bytes with a content type guessed from the file name, or answers 404 when no file comes
 * back.
 */
package com.zaldator.web.servlet;

import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.util.JNDILocator;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The program's images by their code ("imageServlet?code=...&thumbnail=true"), as the phone screens link them. */
@WebServlet(name = "ImageServlet", urlPatterns = {"/imageServlet"})
public class ImageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File file;
        try {
            // Boolean.parseBoolean gives false for a missing parameter or any value but "true"
            // (ignoring case), so "yes" asks for the full image.
            file = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class)
                    .getImage(request.getParameter("code"), Boolean.parseBoolean(request.getParameter("thumbnail")));
        } catch (NamingException e) {
            // A failed JNDI lookup surfaces as a ServletException, which the container reports as
            // a server error.
            throw new ServletException(e);
        }
        if (file == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // guessContentTypeFromName returns null for an unknown extension, so generic binary is
        // sent instead.
        response.setContentType(type == null ? "application/octet-stream" : type);
        // Headers must be set before Files.copy writes the body, since output commits the
        // response.
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
