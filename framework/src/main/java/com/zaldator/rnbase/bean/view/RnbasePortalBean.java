package com.zaldator.rnbase.bean.view;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * The screen of a registration portal: a module screen for portals of one type of one app. Activating a saved portal
 * (activatePortalAction) opens an entry of its login queue (module rnportalQList): a new uuid, the portal's business
 * entity and type, and the portal's login fields, through which the outside system logs the portal's users in.
 */
public class RnbasePortalBean extends ModuleBean {

    private static final long serialVersionUID = 1L;

    private String portalType;
    private String appName;

    public String getPortalType() {
        return portalType;
    }

    public void setPortalType(String portalType) {
        this.portalType = portalType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Sets the defaults of a new footer row; none here. */
    public void footerDefault(String tableName, int rowIndex) {
    }

    @Override
    public void actionPerformed(ViewActionEvent event) {
        super.actionPerformed(event);
        long id = getMainData().getLong(1, "id");
        if ("activatePortalAction".equals(event.getActionCommand()) && id > 0) {
            HttpResponse response = WsFactory.createWS("entity/create/rnportalQList", WsType.post).sendRequest();
            SqlEntity queue = WsFactory.isResponseOK(response) ? WsFactory.resolveResponseAsEntity(response) : null;
            if (queue == null) {
                return;
            }
            SqlTable main = queue.getMainData();
            main.setValue(1, "hId", id);
            main.setValue(1, "uuid", UUID.randomUUID().toString());
            main.setValue(1, "beId", getMainData().getLong(1, "beId"));
            main.setValue(1, "portalStatus", "3"); // active, as the portal user checkers seek it
            main.setValue(1, "type", portalType);
            SqlTable fields = queue.getData("rnptloginqlist");
            SqlTable login = getEntity().getData("rnptlogin");
            for (int row = 1; row <= login.size(); row++) {
                fields.setValue(fields.addRow(), "field", login.getString(row, "field"));
            }
            RestfulWs ws = WsFactory.createWS("entity/save/rnportalQList", WsType.put);
            ws.addQueryParam("entity", JSON.toJSONString(queue));
            ws.addQueryParam("param", "{}");
            response = ws.sendRequest();
            if (WsFactory.isResponseOK(response)) {
                getController().readRecord(id);
            } else {
                List<CheckMsg> msgs = WsFactory.getErrorInfo(response, WsFactory.getErrorId(response));
                if (msgs != null && !msgs.isEmpty()) {
                    ActionMessage message = MessageUtil.createMessage(msgs.get(0));
                    MessageUtil.postMessage(message);
                }
            }
        }
    }
}
