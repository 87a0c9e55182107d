/*
 * Drives a customer record screen's edit table of linked prospects ("crmcuslinkprospect") and its
 * copy-to-prospect button. After a create, read or refresh it adds a pName column and fills it
 * with each row's prospect description, which it gets by querying approved prospects for the ids
 * in the table. A language change or an edit to the table fills the column again. The valueChange
 * flag is set by any value change and cleared on read and refresh, and copyToProspect asks the
 * user to save first while it is set. Validation rejects a non-zero prospect id that another row
 * already holds.
 */
package com.zaldator.erp.crm.bean.view.listener;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.crm.share.interfaces.local.CrmProspectLocal;
import com.zaldator.erp.crm.share.lib.CrmEJBLib;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.ModuleUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class CrmCusListener extends MacModuleRecordViewListener {

    /**
     * Set to true by valueChange for every component, cleared in afterRead and afterRefresh but
     * not in afterCreated, and passed to copyToProspect to decide whether copying may start.
     */
    private boolean valueChange = false /* 表示当前标记 是否改变过值 */;

    /**
     * Returns true in every case, so this listener never blocks an action.
     */
    public boolean beforeAction(ModuleAction action) {
        return true;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Cleared so that copyToProspect is allowed again once freshly loaded data is shown.
        valueChange = false; //初始化
        prepareData(action);
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        valueChange = false; //初始化
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        prepareUIData(action);

    }

    private void prepareUIData(ModuleAction action) {
        /* 把prospect的Desc同步过来 */
        SqlTable crmcuslinkprospect = getEntity().getData("crmcuslinkprospect");
        if (crmcuslinkprospect != null) {
            // The pName column must exist before assignProspectName and valueChange call setValue
            // on it; it is added whenever the table is present after a create, read or refresh.
            crmcuslinkprospect.addField(new SqlTableField("pName", String.class));
            assignProspectName();
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("langChanged".equals(command)) {
            // Descriptions are read through getI18nValueStr, so they are fetched again to show
            // them in the new language.
            assignProspectName();
        } else if ("btn_copyToProspect".equals(command)) { // copyToProspect
            try {
                ModuleUtil.removeEditTableBlankRow();
                copyToProspect(getEntity(), valueChange, getModuleController());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        /* 检查 prospect 是否重复 */
        if (ve.getComponent().getId().equals("crmcuslinkprospect")) {
            EditTable eTable = (EditTable) ve.getComponent();
            // Only the prospectId column is checked, and an empty value skips the check.
            if (eTable.getCellColumnName().equals("prospectId") && !ve.getNewValue().toString().isEmpty()) {
                int index = MacWebUtil.getEditTableRowIndex(eTable);
                // An id of 0 skips the duplicate check, so several rows may hold 0 without an
                // error.
                if (Long.parseLong(ve.getNewValue().toString()) == 0) {

                } else if (MacWebUtil.validateDuplicate(getEntity().getData("crmcuslinkprospect"), eTable.getCellColumnName(), index, ve.getNewValue())) {  //检查有没有重复
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_crm.prospect");
                    // Returning false without calling super stops the value here, after the
                    // duplicate message is attached to the component.
                    return false; // 检查重複
                }
            }
        }
        return super.validateValue(ve);
    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        // Any change on any component counts, not only changes in the prospect table.
        valueChange = true;

        if ("crmcuslinkprospect".equals(compId)) {
            EditTable eTable = (EditTable) vce.getComponent();

            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // The lookup result may be null or empty when the change was typed rather than picked,
            // and assign_prospectFooter then writes nothing.
            SqlTable myTable = eTable.getLookupResult();
            assign_prospectFooter(eTable, myTable, rowIndex);
            // Called after the footer assignment so that ids written by the lookup, including
            // those in added rows, also get their names.
            assignProspectName();
            String newValue = vce.getNewValue().toString();
            if (!"prospectId".equals(eTable.getCellColumnName()) || (!newValue.isEmpty() && Long.parseLong(newValue) != 0)) {
            } else {
                // Clears the shown name when the prospect id is set to 0 or cleared, because
                // assignProspectName only writes names for ids it finds.
                getEntity().getData("crmcuslinkprospect").setValue(rowIndex, "pName", "");
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
    }
    /**如果切换了语言. 需要让prospect的Name重新更新. **/
    //修改 crmcuslinkprospect的desc. 只更新content , 这时候重新刷新editTable, 可以重新渲染language.
    public void assignProspectName() {
        SqlTable crmcuslinkprospect = getEntity().getData("crmcuslinkprospect");
        if (crmcuslinkprospect != null && crmcuslinkprospect.size() > 0) {
            // Builds a comma-separated id list from the 1-based rows and skips zero ids; rows with
            // ids 5, 0 and 9 give "5, 9".
            String prospectIdList = "";
            for (int i = 1; i <= crmcuslinkprospect.size(); i++) {
                long prospectId = crmcuslinkprospect.getLong(i, "prospectId");
                if (prospectId != 0) {
                    prospectIdList += (StringLib.isEmpty(prospectIdList) ? "" : ", ") + prospectId;
                }
            }
            List<FormatCond> appendConds = new ArrayList<FormatCond>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "in", prospectIdList));
            SqlTable prospectInfo = ErpQueryUtil.searchWsData("approvedCrmProspect", null, appendConds);
            if (prospectInfo != null && prospectInfo.size() > 0) {
                // Indexes the query result by its id as a string, so the lookup below turns each
                // row's long id into a string the same way, for example 9 becomes "9".
                TableStaticIndexAdapter pIndex = new TableStaticIndexAdapter(prospectInfo) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                pIndex.action();
                for (int i = 1; i <= crmcuslinkprospect.size(); i++) {
                    int index = pIndex.seek(crmcuslinkprospect.getLong(i, "prospectId") + "");
                    // Only a positive index counts as a match; rows with no matching approved
                    // prospect keep their current pName.
                    if (index > 0) {
                        crmcuslinkprospect.setValue(i, "pName", MacBeanUtil.getI18nValueStr("prospect", prospectInfo, index, "desc"));
                    }

                }
                // Reloads the edit table so the new names are rendered; this happens only when the
                // query returned rows.
                MacWebUtil.reloadEditTable("crmcuslinkprospect");
            }
        }
    }

    private void assign_prospectFooter(EditTable eTable, SqlTable myTable, int rowIndex) {
        // A lookup may return several records: the first fills the edited row, and each further
        // one gets a newly added row.
        if (myTable != null && myTable.size() > 0) {
            // Example: a lookup returns three records while row 4 is edited; record 1 goes to row
            // 4, and records 2 and 3 each go to a row added through addRow.
            for (int i = 1; i <= myTable.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("crmcuslinkprospect").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    // If adding a row fails, that record is dropped and the loop goes on with the
                    // next record.
                    if (!flag) { // add row action fail
                        continue;
                    }
                    rowIndex = eTable.getNewIndex();
                }
                // rowIndex keeps the last added row, so every later record writes to its own new
                // row.
                getEntity().getData("crmcuslinkprospect").setValue(rowIndex, "prospectId", myTable.getInteger(i, "id"));
            }
        }
    }

    public static void copyToProspect(SqlEntity entity, boolean valueChange, ModuleController moduleController) throws JSONException {
        // Copying needs a saved record, which means a non-zero main id, and no change since the
        // last read or refresh.
        if (entity.getMainData().getLong(1, "id") != 0 && !valueChange) {
            CawDialog dialog = new CawDialog("/view/erp/crm/dialog/CusToProspect.faces", "CusToProspect");

            JSONObject paramObject = new JSONObject();
            // 默认不输入prospect Code
            String prospectCode = "";
            // 默认不自动生成prospect Code
            boolean isGenCode = false;
            // 默认不复制负责人 员工
            boolean isCopyDataGuard = false;

            // The dialog gets this same JSONObject, and the callback serializes it when OK is
            // pressed, so whatever it holds at that time is what gets sent.
            paramObject.put("prospectCode", prospectCode);
            paramObject.put("isGenCode", isGenCode);
            paramObject.put("isCopyDataGuard", isCopyDataGuard);

            dialog.addParam("entity", entity); // 把entity对象 传进弹出框
            dialog.addParam("paramObject", paramObject);

            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = 1L;

                public void processAction(CawDialog dialog) {
                    // Any close status other than OK leaves the data untouched and does not reload
                    // it.
                    if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                        /* 转成JSON */
                        String cusJson = MacJSONUtil.objectToJson(entity);
                        CrmProspectLocal crmCusEJB = CrmEJBLib.getCrmProspectEJB();
                        /* 开始copy 到 Prospect */
                        CheckMsg msg = crmCusEJB.wsCopyToProspect(cusJson, paramObject.toJSONString());
                        // A returned CheckMsg is shown as a failure; a null result is reported as
                        // success.
                        if (msg != null) {
                            List<CheckMsg> msgs = ListLib.newList();
                            msgs.add(msg);
                            WebUtil.showMessageInfo(false, msgs, CawGlobal.getMess("ce01_crm.copySuccess"), CawGlobal.getMess("ce01_core.copySettingFail"));
                        } else {
                            WebUtil.showMessageInfo(true, null, CawGlobal.getMess("ce01_crm.copySuccess"), CawGlobal.getMess("ce01_core.copySettingFail"));
                        }
                        // 刷新界面值,
                        moduleController.readRecord(moduleController.getEntity().getMainData().getLong(1, "id"));
                    }
                }
            });

            WebUtil.showDialog(dialog);
        } else {
            // Shown both for a record that was never saved and for one changed since its last
            // read.
            WebUtil.showMessage(CawGlobal.getMess("ce01_crm.saveBeforeCopyToProspect"));
        }
    }
}
