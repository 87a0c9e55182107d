/*
 * A dialog bean that lists the records tied to one source transaction and opens a selected one in
 * the "viewJl" frame. On initialization it reads sTranId and beId from the dialog parameters and
 * builds an empty three-column table. When sTranId is nonzero, it fills that table from a REST GET
 * call.
 */
package com.zaldator.erp.pexp.bean.view.dialog;

import com.zaldator.CawContext;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;

@ManagedBean(name = "pexpViewJl")
@ViewScoped
public class viewJlBean extends ViewBean {

    private static final long serialVersionUID = 1L;
    public SqlTable table;

    public Long sTranId , beId;

    public DialogController getController() {
        return (DialogController) controller;
    }

    public void initialized() {
        // Both parameters must be present, because toString is called on them directly, and they
        // must parse as longs, or initialization throws before the table exists.
        sTranId = Long.parseLong(getController().getParam("sTranId").toString());
        beId = Long.parseLong(getController().getParam("beId").toString());
        // The table must exist before refresh runs, because refresh appends rows through
        // getTable(). With sTranId 0 the dialog shows an empty table.
        initTable();
        if(sTranId != 0){
            refresh();
        }
    }

    private void initTable() {
        table = new SqlTable();
        table.addField(new SqlTableField("jlId", Long.class));
        table.addField(new SqlTableField("tDate", Date.class));
        table.addField(new SqlTableField("code", String.class));
    }

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();
        if ("open".equals(actionCommand)) {
            int rowIndex = ((EditTable)vae.getComponent()).getCellRow();
            // The row index comes from the cell the user clicked. Rows whose jlId is zero or
            // negative open nothing.
            Long jlId = table.getLong(rowIndex,"jlId");
            if(jlId > 0){
                Map<String, Object> paras = new HashMap<>();
                paras.put("id",jlId );
                WebUtil.openFrame("viewJl", paras);
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }


    private void refresh(){
        Long uId = CawContext.getUser().getUid();
        // The URL segments are ordered beId, user id, sTranId; for example 5, 7 and 42 give
        // "erp/pexp/prepaid/getJlList/5/7/42".
        StringBuffer path = new StringBuffer("erp/pexp/prepaid/getJlList/"+ beId +"/" +uId +"/"+sTranId );
        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
        HttpResponse response = ws.sendRequest();
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            // This local table hides the field. The parsed rows are copied into the field through
            // getTable(), so a failed or empty response leaves the field as it was.
            SqlTable table = MacJSONUtil.jsonToObject(info, SqlTable.class);
            if (table != null && table.size() > 0) {
                // SqlTable rows are 1-based, so the loop runs from 1 through size() inclusive.
                for (int rec = 1 ; rec <= table.size() ; rec ++){
                    SqlTableLib.copyRow(rec , table , getTable());
                }

            }
        }

    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }
}
