/*
 * Builds the HTML that a JSF view shows for a WebMessage whose data is a CheckMsg. renderMessage
 * returns the summary. renderMessageDetail parses the CheckMsg JSON string into a three-column
 * table of localized table, column and attribute-type labels. Only when WebUtil.isDebug() is true
 * does it then add the message detail, info, trace and exception text.
 */
package com.zaldator.erp.core.bean.view.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.MessageRender;

import javax.faces.context.FacesContext;

public class AttrMsgRender implements MessageRender{

    private static final long serialVersionUID = 1L;

    @Override
    public String renderMessage(FacesContext context, WebMessage message) {
        StringBuilder sb = new StringBuilder();
        // A summary flagged as HTML is emitted unchanged; any other summary is escaped with
        // WebUtil.encodeHtmlText before it is appended.
        if (message.isHtmlMessage()) {
            sb.append(message.getSummary());
        } else {
            sb.append(WebUtil.encodeHtmlText(message.getSummary()));
        }

        return sb.toString();
    }

    @Override
    public String renderMessageDetail(FacesContext context, WebMessage message) {
        // The cast expects the message data to be a CheckMsg or null; data of any other type
        // throws ClassCastException here.
        CheckMsg msg = (CheckMsg) message.getMessageData();
        if (msg == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        //html table
        JSONArray msgArray = JSON.parseArray(msg.getJsonStr());
        // Each array element is read as an object whose tableMess, fieldMess and relMess values
        // are message keys; a null parse result or an empty array emits no table, not even the
        // header.
        if (msgArray != null && msgArray.size() > 0) {
            sb.append("<table id=\"rulesTable\" class=\"table form-inline\">");
            sb.append("<thead class=\"thead-inverse\">");
            sb.append("<tr>");
            sb.append("<th data-mess=\"table\" style=\"width: 80px;\">").append(WebUtil.encodeHtmlText(CawGlobal.getMess("core.table"))).append("</th>");
            sb.append("<th data-mess=\"column\" style=\"width: 80px;\">").append(WebUtil.encodeHtmlText(CawGlobal.getMess("core.column"))).append("</th>");
            sb.append("<th data-mess=\"supAttType\" style=\"width: 80px;\">").append(WebUtil.encodeHtmlText(CawGlobal.getMess("ce01_core.supAttType"))).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");
            sb.append("<tbody>");
            for (int i = 0; i < msgArray.size(); i++) {
                JSONObject obj = msgArray.getJSONObject(i);
                // Every key is resolved through CawGlobal.getMess before escaping, so each cell
                // shows localized text rather than the raw key.
                String tableMess = CawGlobal.getMess(obj.getString("tableMess"));
                String fieldMess = CawGlobal.getMess(obj.getString("fieldMess"));
                String relMess = CawGlobal.getMess(obj.getString("relMess"));
                sb.append("<tr>");
                sb.append("<td>").append(WebUtil.encodeHtmlText(tableMess)).append("</td>");
                sb.append("<td>").append(WebUtil.encodeHtmlText(fieldMess)).append("</td>");
                sb.append("<td>").append(WebUtil.encodeHtmlText(relMess)).append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody>");
            sb.append("</table>");
            sb.append("<br>");
        }

        // Outside debug mode only the table is returned, or an empty string when there was no
        // table, so none of the diagnostic text below reaches the page.
        if (!WebUtil.isDebug()) {
            return sb.toString();
        }

        //dev mode
        if (message.isDetailSet()) {
            sb.append(message.getDetail());
            if(!StringLib.isEmpty(message.getDetail())) {
                sb.append("<br>");
            }
        }

        if (!FacesUtil.isEmpty(msg.getInfo())) { //info
            sb.append("<b>Info</b>: <br>").append(msg.getInfo()).append("<br>");
        }

        //trace
        sb.append("<b>Trace</b>: <br>").append(msg.getTrace()).append("<br>");

        //exception
        if (!FacesUtil.isEmpty(msg.getException())) {
            sb.append("exception: <br>").append(msg.getException()).append("<br>");
        }

        return sb.toString();
    }

    @Override
    public String getDetailUrl(FacesContext context, WebMessage message) {
        // Returns null, so these messages supply no detail URL.
        return null;
    }
}
