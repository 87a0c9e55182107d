/*
 * Shows the rows of a duplicate-barcode check, carried as a CheckMsg whose JSON string is a
 * SqlTable. The constructor loads the table from an EL lambda argument or, failing that, a request
 * parameter. If the bean runs as a dialog, initialized() may replace it from the dialog
 * parameters. It then adds a readable module name to each row. An "open" action on a table row
 * opens that row's module frame for the record it refers to.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreBarCodeDupDialog")
@ViewScoped
public class BarCodeDupBean extends ViewBean {

    private static final long serialVersionUID = 7945411281354920925L;

    private SqlTable barCodeDup = new SqlTable();

    public SqlTable getBarCodeDup() {
        return barCodeDup;
    }

    public void setBarCodeDup(SqlTable barCodeDup) {
        this.barCodeDup = barCodeDup;
    }

    public BarCodeDupBean() {
        // Sources are tried in order: first the EL lambda argument holding a CheckMsg object, then
        // the request parameter holding CheckMsg JSON.
        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        if (message instanceof CheckMsg) {
            barCodeDup = MacJSONUtil.jsonToObject(((CheckMsg) message).getJsonStr(), SqlTable.class);
        }
        // The request parameter is consulted only when no lambda argument exists. A non-null
        // argument that is not a CheckMsg leaves the empty default table.
        if (message == null) {
            if (FacesUtil.getRequestParamMap().containsKey("message")) {
                message = FacesUtil.getRequestParamMap().get("message");
                CheckMsg msg = MacJSONUtil.jsonToObject(ConvertLib.toString(message), CheckMsg.class);
                if (!(msg == null)) {
                    barCodeDup = MacJSONUtil.jsonToObject(msg.getJsonStr(), SqlTable.class);
                }
            }
        }
    }

    @Override
    public void initialized() {
        // In dialog mode, a "message" parameter that parses to a CheckMsg overrides whatever the
        // constructor loaded.
        if (controller instanceof DialogController) {
            DialogController dc = (DialogController) controller;
            if (dc.getParams().containsKey("message")) {
                Object message = dc.getParams().get("message");
                CheckMsg msg = MacJSONUtil.jsonToObject(ConvertLib.toString(message), CheckMsg.class);
                if (!(msg == null)) {
                    barCodeDup = MacJSONUtil.jsonToObject(msg.getJsonStr(), SqlTable.class);
                }
            }
        }
        // The display column is added only when the table has rows and a "module" column.
        if (!(barCodeDup == null) && barCodeDup.size() > 0) {
            if (barCodeDup.isFieldExist("module")) {
                barCodeDup.addField(new SqlTableField("moduleMess", String.class));
                // SqlTable rows are addressed from 1 to size() inclusive. When a row's module is
                // not found, its moduleMess value stays unset.
                for (int rec = 1; rec <= barCodeDup.size(); rec++) {
                    Module module = CawGlobal.getModule(barCodeDup.getValueStr(rec, "module"));
                    if (!(module == null)) {
                        barCodeDup.setValue(rec, "moduleMess", CawGlobal.getMess(module.getMess()));
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The row index comes from the clicked cell of the edit table, and the same index is
            // used to read the row below.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getComponent().getId().equals("barCodeDup")) {
                if ("open".equals(eTable.getActionCommand())) {
                    Map<String, Object> param = new HashMap<String, Object>();
                    // The row's "moduleId" is passed as the "id" parameter. Its "module" value
                    // names the frame to open.
                    param.put("id", barCodeDup.getLong(rowIndex, "moduleId"));
                    WebUtil.openFrame(barCodeDup.getValueStr(rowIndex, "module"), param);
                }
            }
        }
    }
}
