/*
 * Turns a WebMessage carrying a CheckMsg into HTML for a JSF view, reporting each entry as a
 * column label and a row number. renderMessage returns the summary, escaped unless flagged as
 * HTML. renderMessageDetail builds a two-column table from the CheckMsg JSON string, then adds
 * debug-only diagnostics when WebUtil.isDebug() is true.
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

public class CheckMsgRender implements MessageRender{

    private static final long serialVersionUID = 1L;

    @Override
    public String renderMessage(FacesContext context, WebMessage message) {
        StringBuilder sb = new StringBuilder();
        if (message.isHtmlMessage()) {
            sb.append(message.getSummary());
        } else {
            sb.append(WebUtil.encodeHtmlText(message.getSummary()));
        }

        return sb.toString();
    }

    @Override
    public String renderMessageDetail(FacesContext context, WebMessage message) {
        // Any message data that is not a CheckMsg or null fails this cast with ClassCastException.
        CheckMsg msg = (CheckMsg) message.getMessageData();
        if (msg == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        //html table
        JSONArray msgArray = JSON.parseArray(msg.getJsonStr());
        // A null parse result or an empty array skips the whole table, header included.
        if (msgArray != null && msgArray.size() > 0) {
            sb.append("<table id=\"rulesTable\" class=\"table form-inline\">");
            sb.append("<thead class=\"thead-inverse\">");
            sb.append("<tr>");
            sb.append("<th data-mess=\"column\" style=\"width: 100px;\">").append(WebUtil.encodeHtmlText(CawGlobal.getMess("core.column"))).append("</th>");
            sb.append("<th data-mess=\"row\" style=\"width: 30px;\">").append(WebUtil.encodeHtmlText(CawGlobal.getMess("import.rowNo"))).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");
            sb.append("<tbody>");
            for (int i = 0; i < msgArray.size(); i++) {
                JSONObject obj = msgArray.getJSONObject(i);
                String fieldMess = CawGlobal.getMess(obj.getString("fieldMess"));
                // fastjson's getIntValue yields 0 when row is absent, so such an entry shows row
                // 0. The int is appended unescaped because a number cannot carry markup.
                int row = obj.getIntValue("row");
                sb.append("<tr>");
                sb.append("<td>").append(WebUtil.encodeHtmlText(fieldMess)).append("</td>");
                sb.append("<td>").append(row).append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody>");
            sb.append("</table>");
            sb.append("<br>");
        }

        // In non-debug mode the method stops here, returning only the table or an empty string.
        if (!WebUtil.isDebug()) {
            return sb.toString();
        }

        //dev mode
        if (message.isDetailSet()) {
            sb.append(message.getDetail());
            // The break follows the detail only when the detail has text.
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
        // No detail URL is provided; the method always returns null.
        return null;
    }
}
