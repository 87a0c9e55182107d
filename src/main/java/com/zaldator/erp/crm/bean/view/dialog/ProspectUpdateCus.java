/*
 * Runs the dialog in which the user chooses which prospect fields to push to linked customers, and
 * to which of those customers. `initialized` takes the table name, the `prospectlinkcus` table and
 * the `selectedFields` list from the dialog parameters. It adds a boolean "selected" column, wraps
 * the table for the view and sets eight checkbox variables to false. `valueChange` keeps
 * `selectedFields` in step with those checkboxes. Confirm needs at least one field and one
 * selected linked customer before it closes with OK; the choices stay in `selectedFields` and in
 * the table's "selected" column.
 */
package com.zaldator.erp.crm.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "prospectUpdateCus")
@ViewScoped
public class ProspectUpdateCus extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    /**
     * Not set by `initialized`; only the accessor pair touches it.
     */
    private SqlEntity entity;
    private ArrayList<String> selectedFields;
    private SqlTable prospectlinkcus;
    private String tableName;
    private TableData linkCusTable;

    @SuppressWarnings("unchecked")
    protected void initialized() {
        tableName = (String) getController().getParam("tableName");
        prospectlinkcus = (SqlTable) getController().getParam("prospectlinkcus");
        // The "selected" column is added before the table is wrapped, so the view has a column to
        // tick; confirm reads it from `prospectlinkcus`, not from `linkCusTable`.
        prospectlinkcus.addField(new SqlTableField("selected", Boolean.class));
        linkCusTable = new TableData(prospectlinkcus);
        linkCusTable.deleteEmptyRow("cusId");
        selectedFields = (ArrayList<String>) getController().getParam("selectedFields");
        // All eight flags start false so checkboxes begin unticked and `valueChange` finds
        // non-null values; `selectedFields` itself is left as received.
        getController().setVariable("name", false);
        getController().setVariable("tel", false);
        getController().setVariable("fax", false);
        getController().setVariable("website", false);
        getController().setVariable("staff", false);
        getController().setVariable("bnature", false);
        getController().setVariable("email", false);
        getController().setVariable("address", false);
    }

    private DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        String componentId = vce.getComponent().getId();
        // Each checkbox id equals the field name it stands for: true adds the name and anything
        // else removes it. `ArrayList.add` does not check for an existing entry, and `remove`
        // drops only the first occurrence.
        if (componentId.equals("name") && getController().getVariable("name") != null) {
            if (getController().getVariable("name").toString().equals("true")) {
                selectedFields.add("name");
            } else {
                selectedFields.remove("name");
            }
        } else if (componentId.equals("tel") && getController().getVariable("tel") != null) {
            if (getController().getVariable("tel").toString().equals("true")) {
                selectedFields.add("tel");
            } else {
                selectedFields.remove("tel");
            }
        } else if (componentId.equals("fax") && getController().getVariable("fax") != null) {
            if (getController().getVariable("fax").toString().equals("true")) {
                selectedFields.add("fax");
            } else {
                selectedFields.remove("fax");
            }
        } else if (componentId.equals("website") && getController().getVariable("website") != null) {
            if (getController().getVariable("website").toString().equals("true")) {
                selectedFields.add("website");
            } else {
                selectedFields.remove("website");
            }
        } else if (componentId.equals("staff") && getController().getVariable("staff") != null) {
            if (getController().getVariable("staff").toString().equals("true")) {
                selectedFields.add("staff");
            } else {
                selectedFields.remove("staff");
            }
        } else if (componentId.equals("address") && getController().getVariable("address") != null) {
            if (getController().getVariable("address").toString().equals("true")) {
                selectedFields.add("address");
            } else {
                selectedFields.remove("address");
            }
        } else if (componentId.equals("email") && getController().getVariable("email") != null) {
            if (getController().getVariable("email").toString().equals("true")) {
                selectedFields.add("email");
            } else {
                selectedFields.remove("email");
            }
        } else if (componentId.equals("bnature") && getController().getVariable("bnature") != null) {
            if (getController().getVariable("bnature").toString().equals("true")) {
                selectedFields.add("bnature");
            } else {
                selectedFields.remove("bnature");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            boolean isPass = true;
            // At least one field must be chosen; its message takes priority over the
            // linked-customer one.
            if (selectedFields.isEmpty()) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_crm.chooseOneFieldAtLeast"));
                isPass = false;
            }
            boolean isLinkCusSelected = false;
            // Rows are 1-based, and the scan keeps going after the first ticked row, which does
            // not change the result.
            for (int i=1; i<=prospectlinkcus.size();i++) {
                if(prospectlinkcus.getBoolean(i, "selected")) {
                    isLinkCusSelected = true;
                }
            }
            // The linked-customer message appears only when the field check passed, so just one
            // message is shown at a time.
            if (!isLinkCusSelected) {
                if (isPass) {
                    WebUtil.showMessage(CawGlobal.getMess("ce01_crm.chooseOneLinkCusAtLeast"));
                }
                isPass = false;
            }
            // The choices are already in the shared list and table, so the dialog closes with a
            // null return value.
            if (isPass) {
                ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
            }
            return;
        }

        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    public SqlEntity getEntity() {
        return entity;
    }

    public void setEntity(SqlEntity entity) {
        this.entity = entity;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public TableData getLinkCusTable() {
        return linkCusTable;
    }

    public void setLinkCusTable(TableData linkCusTable) {
        this.linkCusTable = linkCusTable;
    }

    /**
     * Closing is never vetoed.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

}
