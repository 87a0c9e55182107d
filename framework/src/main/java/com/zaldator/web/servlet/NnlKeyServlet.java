package com.zaldator.web.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.lib.PasswordLib;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Issues a login key for the parameters userCode and password (a posted form, as the portals send them for their users,
 * or the query of a get): a user whose password it is (PasswordLib, as the sign-in checks it) and who may log in gets a new
 * key of table nnlkey, answered as {"key": ...}; otherwise {"errorInfo": ...}, naming the user ID when the code or
 * password is wrong.
 */
@WebServlet(name = "NnlKeyServlet", urlPatterns = {"/nnlKeyServlet"})
public class NnlKeyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject result = new JSONObject();
        try (Connection connection = CawDs.getConnection()) {
            long userId = 0;
            boolean locked = false;
            try (PreparedStatement statement = connection.prepareStatement("select id, password, forbitLogin from user where code = ?")) {
                statement.setString(1, String.valueOf(request.getParameter("userCode")));
                try (ResultSet rows = statement.executeQuery()) {
                    String password = request.getParameter("password");
                    if (rows.next() && password != null && PasswordLib.matches(password, rows.getString(2))) {
                        userId = rows.getLong(1);
                        locked = rows.getBoolean(3);
                    }
                }
            }
            if (userId == 0) {
                result.put("errorInfo", "Wrong user ID or password");
            } else if (locked) {
                result.put("errorInfo", "The user is locked");
            } else {
                String key = UUID.randomUUID().toString().replace("-", "");
                try (PreparedStatement statement = connection.prepareStatement("insert into nnlkey (nnlkey, userId, createDate) values (?, ?, ?)")) {
                    statement.setString(1, key);
                    statement.setLong(2, userId);
                    statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    statement.executeUpdate();
                }
                result.put("key", key);
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toJSONString());
    }

    /** The same for a posted form, which keeps the password out of the address. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
