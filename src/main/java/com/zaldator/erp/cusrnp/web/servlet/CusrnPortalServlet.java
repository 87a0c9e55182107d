/*
 * Answers HTTP calls on /rfws/cusrnp/action that carry "uuid", "accessToken" and "action"
 * parameters. The access token is checked first through the rnbase portal EJB. The request is then
 * dispatched on the action name. "getNnlKey" needs a "queueId" parameter and a non-empty body,
 * which is parsed as JSON. It resolves a portal id from uuid and queueId, then asks the cusrn
 * portal EJB for a key. "checkNnlKey" needs an "nnlKey" parameter and asks the cusrn EJB to check
 * it. Both EJBs are looked up through JNDI on each call and kept in instance fields. Rejected
 * requests get a 400 JSON error, and any other action value passes the checks but writes nothing.
 */
package com.zaldator.erp.cusrnp.web.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnPortalLocal;
import com.zaldator.logging.CawLog;
import com.zaldator.rnbase.share.interfaces.local.RnbasePortalLocal;
import com.zaldator.rnbase.share.message.RnbaseError;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@WebServlet(name = "CusrnPortalServlet", urlPatterns = {"/rfws/cusrnp/action"})
public class CusrnPortalServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  // Reassigned on every token check and key request; service reads it after checkM18PassPhase to
  // tell a failed lookup from a rejected token.
  private RnbasePortalLocal rnbasePortalEJB = null;

  private CusrnPortalLocal cusrnPortalEJB = null;

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String uuid = request.getParameter("uuid");
    String m18token = request.getParameter("accessToken");
    String action = request.getParameter("action");

    if (StringLib.isEmpty(uuid) || StringLib.isEmpty(m18token) || StringLib.isEmpty(action)) {
      failed(response, "invalid_request", "Missing the required parameters");
      return;
    }

    if (!checkM18PassPhase(response, m18token)) {
      // a failed lookup has already answered
      if (this.rnbasePortalEJB != null) {
        // When the lookup succeeded, a false result means the token was rejected, so the
        // invalid-token code and its info text are returned.
        failed(response, RnbaseError.INVALIDTOKEN.name(), RnbaseError.INVALIDTOKEN.getInfo());
      }
      return;
    }

    if (action.equals("getNnlKey")) {
      String queueId = request.getParameter("queueId");
      // Reading the whole body here consumes the request reader, so it is available only once.
      String body = IOUtils.toString(request.getReader());
      if (StringLib.isEmpty(queueId) || StringLib.isEmpty(body)) {
        failed(response, "invalid_request", "Missing the required parameters");
        return;
      }
      // If parsing throws, the exception is only logged and this empty object is passed on in
      // place of the body.
      JSONObject bodyJSON = new JSONObject();
      if (!StringLib.isEmpty(body)) {
        try {
          bodyJSON = JSONObject.parseObject(body);
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }

      getPortalNnlKey(response, uuid, queueId, bodyJSON);
    } else if (action.equals("checkNnlKey")) {
      String nnlKey = request.getParameter("nnlKey");
      if (StringLib.isEmpty(nnlKey)) {
        failed(response, "invalid_request", "Missing the required parameters");
        return;
      }
      checkPortalNnlKey(response, nnlKey);
    }
  }

  // Writes a 400 reply of the form {"error": code, "error_description": text}. For example, a
  // missing uuid gives {"error":"invalid_request","error_description":"Missing the required
  // parameters"}. A write failure is only logged, so the client may get no body.
  private void failed(HttpServletResponse resp, String errCode, String errDesc) {
    try {
      PrintWriter out = resp.getWriter();
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      JSONObject obj = new JSONObject();
      obj.put("error", errCode);
      obj.put("error_description", errDesc);
      out.write(obj.toJSONString());
    } catch (IOException e) {
      CawLog.error(e);
    }
  }

  // Returns false either after the lookup fails, having already written a FAILED error, or when
  // the EJB rejects the token. A NamingException is only logged, and the null check below then
  // decides.
  private boolean checkM18PassPhase(HttpServletResponse resp, String m18token) {
    try {
      this.rnbasePortalEJB = JNDILocator.getInstance()
          .lookupEJB("mac_rnbase/rnbasePortalEJB",
              RnbasePortalLocal.class);
    } catch (NamingException e) {
      CawLog.error(e);
    }
    if (this.rnbasePortalEJB == null) {
      failed(resp, RnbaseError.FAILED.name(), RnbaseError.FAILED.getInfo());
      return false;
    }
    if (this.rnbasePortalEJB.checkM18PassPhase(m18token)) {
      return true;
    } else {
      return false;
    }
  }

  private void getPortalNnlKey(HttpServletResponse resp, String uuid, String queueId, JSONObject body) {
    try {
      this.rnbasePortalEJB = JNDILocator.getInstance()
          .lookupEJB("mac_rnbase/rnbasePortalEJB",
              RnbasePortalLocal.class);
      this.cusrnPortalEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_cusrnp/cusrnPortalEJB",
              CusrnPortalLocal.class);
    } catch (NamingException e) {
      CawLog.error(e);
    }
    if (this.rnbasePortalEJB == null || this.cusrnPortalEJB == null) {
      failed(resp, RnbaseError.FAILED.name(), RnbaseError.FAILED.getInfo());
      return;
    }

    // The portal id comes from the uuid and queue pair, and the parsed body goes with it to the
    // cusrn EJB.
    long portalId = this.rnbasePortalEJB.getPortalId(uuid, queueId);
    JSONObject result = this.cusrnPortalEJB.getPortalNnlKey(portalId, body);
    // The reply is sent as UTF-8 JSON with no-store and no-cache headers so the key is not kept by
    // caches.
    resp.setContentType("application/json;charset=UTF-8");
    resp.setCharacterEncoding("UTF-8");
    resp.setHeader("Cache-Control", "no-store");
    resp.setHeader("Pragma", "no-cache");
    try {
      PrintWriter out = resp.getWriter();
      out.write(result.toJSONString());
    } catch (IOException e) {
      CawLog.error(e);
    }
  }

  private void checkPortalNnlKey(HttpServletResponse resp, String nnlKey) {
    try {
      this.cusrnPortalEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_cusrnp/cusrnPortalEJB",
              CusrnPortalLocal.class);
    } catch (NamingException e) {
      CawLog.error(e);
    }
    if (this.cusrnPortalEJB == null) {
      failed(resp, RnbaseError.FAILED.name(), RnbaseError.FAILED.getInfo());
      return;
    }

    // The EJB's JSON result is written back as it is, with the same content type and no-cache
    // headers as getPortalNnlKey.
    JSONObject result = this.cusrnPortalEJB.checkPortalNnlKey(nnlKey);
    resp.setContentType("application/json;charset=UTF-8");
    resp.setCharacterEncoding("UTF-8");
    resp.setHeader("Cache-Control", "no-store");
    resp.setHeader("Pragma", "no-cache");
    try {
      PrintWriter out = resp.getWriter();
      out.write(result.toJSONString());
    } catch (IOException e) {
      CawLog.error(e);
    }
  }
}
