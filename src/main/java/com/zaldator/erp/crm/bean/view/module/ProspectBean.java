/*
 * Backs the prospect module form, reacting to lifecycle hooks, cell edits, lookups, toolbar
 * commands and dialog closes for a prospect record and its child tables prospectlinkcus,
 * prospectship and cust. Creating, refreshing and successfully reading a record set the current
 * currency symbol and fill a display-only customer name column on prospectlinkcus with one batched
 * customer query. Every value change sets the valueChange flag; reads and refreshes clear it, and
 * the copy and update commands check it, so they only run on a saved record with no pending edits.
 * Ship and cust edits clear another row's default flag when one is ticked, and generate
 * three-digit key codes.
 */
package com.zaldator.erp.crm.bean.view.module;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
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

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "crmProspect")
@ViewScoped
public class ProspectBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * UI component items exposed to the page through getItems and setItems.
     */
    List<UICompItem> items = new ArrayList<>();

    @Override
    protected void initialized() {
        super.initialized();
    }

    /**
     * Set to true by every valueChange event and reset to false after any read or refresh. While
     * it is true, copyToCus and updateCus show a save-first message instead of opening their
     * dialogs.
     */
    private boolean valueChange = false;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A freshly created record also needs its currency symbol and the customer name column
        // prepared.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Re-prepares data only when the action's status parameter is true; if the parameter is
        // absent it counts as false and the UI data is left as it was.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
        valueChange = false;
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        valueChange = false;
    }

    private void prepareData(ModuleAction action) {

        SqlTable prospect = getEntity().getMainData();
        // The currency comes from row 1 of the main table. A zero curId resets the symbol to 0 so
        // it does not keep the previous record's currency.
        if (prospect.getLong(1, "curId") != 0) {
            MacWebUtil.setCurSym(prospect.getLong(1, "curId"));
        } else {
            MacWebUtil.setCurSym(0L);
        }
        prepareUIData(action);
    }

    private void prepareUIData(ModuleAction action) {
        SqlTable prospectlinkcus = getEntity().getData("prospectlinkcus");
        if (prospectlinkcus != null) {
            // cName is added as a String column so assignCusName has a place to write each row's
            // customer description.
            prospectlinkcus.addField(new SqlTableField("cName", String.class));
            assignCusName();
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Rejects a customer id already used in another prospectlinkcus row, and a ship code
        // already used in another prospectship row; every other value goes to the superclass
        // validation.
        if (ve.getComponent().getId().equals("prospectlinkcus")) {

            EditTable eTable = (EditTable) ve.getComponent();
            if (eTable.getCellColumnName().equals("cusId") && !ve.getNewValue().toString().isEmpty()) {
                int index = MacWebUtil.getEditTableRowIndex(eTable);

                // Zero means no customer, so several rows may hold 0 without counting as
                // duplicates.
                if (Long.parseLong(ve.getNewValue().toString()) != 0) {
                    if (MacWebUtil.validateDuplicate(getEntity().getData("prospectlinkcus"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.cus");
                        // Returning false rejects the cell value and skips the superclass
                        // validation.
                        return false;
                    }
                }
            }
        }

        else if (ve.getComponent().getId().equals("prospectship")) {

            EditTable eTable = (EditTable) ve.getComponent();
            if (eTable.getCellColumnName().equals("shipCode") && !StringLib.isEmpty(ve.getNewValue().toString())) {
                int index = MacWebUtil.getEditTableRowIndex(eTable);
                if (MacWebUtil.validateDuplicate(getEntity().getData("prospectship"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.shipCode");
                    return false;

                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        super.lookupParameter(event);
        // In the ship table, a lookup started from the staffId column only offers staff whose
        // expired flag is false. The condition is appended after the superclass has filled in the
        // parameter.
        if ("prospectship".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            if (columnName.equals("staffId")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("expired", "=", "false"));
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // After a language switch the names are fetched again, so cName shows the customer
        // descriptions in the new language.
        if ("langChanged".equals(command)) {
            assignCusName();
        } else if ("btn_copyToCus".equals(command)) {
            try {
                // The current valueChange flag is passed so that unsaved edits block the copy.
                copyToCus(getEntity(), valueChange, getModuleController());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("btn_updateCus".equals(command)) {
            try {
                updateCus(getEntity(), valueChange);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // The flag is set before dispatching on the component, so any edit at all marks the record
        // as changed.
        valueChange = true;
        String compId = vce.getComponent().getId();

        // Changing the main staff opens a yes/no dialog named changeStaffId whose text includes
        // the new staff's description; the answer is handled in dialogCallback.
        if ("prospect_staffId".equals(compId)) {
            //Update sales person in cus ship
            WebUtil.askif("changeStaffId", null,
                    CawGlobal.getMess("ce01_core.updateStaffIdOfCusShip") + " " + this.getLookupDto("staff",
                            ConvertLib.toLong(vce.getNewValue())).getDesc(), "");
        } else if ("prospectship".equals(compId)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable prospectship = getEntity().getData("prospectship");
            // For a non-key column, ticking default unticks another default row, and a row with a
            // blank shipCode gets the next free three-digit code.
            if (!eTable.getCellColumnName().equals("shipCode")) { // shipCode is the key

                if (eTable.getCellColumnName().equals("default")) {
                    updateEditTableDefault(rowIndex, "prospectship", Boolean.valueOf(vce.getNewValue().toString()), false);
                }

                if (prospectship != null && prospectship.size() > 0) {
                    assignKeyCode(prospectship, rowIndex, "shipCode");
                }

            } else {
                // Entering a ship code looks up prospectShip by that code and copies the four
                // address lines, phone parts, fax and email from the first match into the edited
                // row, including the translated address texts, then redraws the grid. If nothing
                // matches, the row stays as typed.
                if (prospectship != null && prospectship.size() > 0) {
                    List<FormatCond> appendConds = ListLib.newList();
                    appendConds.add(ErpQueryUtil.simpleCond("shipCode", "=", vce.getNewValue().toString()));
                    SqlTable shipInfo = ErpQueryUtil.searchWsData("prospectShip", null, appendConds);
                    if (shipInfo != null && shipInfo.size() > 0) {
                        prospectship.setValue(rowIndex, "shipAd1", shipInfo.getValue(1, "shipAd1"));
                        prospectship.setValue(rowIndex, "shipAd2", shipInfo.getValue(1, "shipAd2"));
                        prospectship.setValue(rowIndex, "shipAd3", shipInfo.getValue(1, "shipAd3"));
                        prospectship.setValue(rowIndex, "shipAd4", shipInfo.getValue(1, "shipAd4"));
                        prospectship.setValue(rowIndex, "telCountry", shipInfo.getValue(1, "telCountry"));
                        prospectship.setValue(rowIndex, "telArea", shipInfo.getValue(1, "telArea"));
                        prospectship.setValue(rowIndex, "tel", shipInfo.getValue(1, "tel"));
                        prospectship.setValue(rowIndex, "fax", shipInfo.getValue(1, "fax"));
                        prospectship.setValue(rowIndex, "email", shipInfo.getValue(1, "email"));

                        MacBeanUtil.setI18nTextFieldValue(prospectship, shipInfo, "prospectship", "prospectship", "shipAd1",
                                rowIndex, 1);
                        MacBeanUtil.setI18nTextFieldValue(prospectship, shipInfo, "prospectship", "prospectship", "shipAd2",
                                rowIndex, 1);
                        MacBeanUtil.setI18nTextFieldValue(prospectship, shipInfo, "prospectship", "prospectship", "shipAd3",
                                rowIndex, 1);
                        MacBeanUtil.setI18nTextFieldValue(prospectship, shipInfo, "prospectship", "prospectship", "shipAd4",
                                rowIndex, 1);
                        MacWebUtil.reloadEditTable("prospectship");
                    }
                }
            }
            // A table with exactly one row always has that row as its default.
            if (prospectship != null && prospectship.size() == 1) {
                prospectship.setValue(1, "default", true);
            }
        } else if ("cust".equals(compId)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            SqlTable cust = getEntity().getData("cust");

            // Same rule as the ship table, with code as the key column that gets generated when
            // blank.
            if (!eTable.getCellColumnName().equals("code")) { // cus code is the key

                if (eTable.getCellColumnName().equals("default")) {
                    updateEditTableDefault(rowIndex, "cust", Boolean.valueOf(vce.getNewValue().toString()), false);
                }

                if (cust != null && cust.size() > 0) {
                    assignKeyCode(cust, rowIndex, "code");
                }
            }
            if (cust != null && cust.size() == 1) {
                cust.setValue(1, "default", true);
            }
        }else if ("prospectlinkcus".equals(compId)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // A lookup can return several customers. assign_cusFooter writes the first into the
            // edited row and adds new rows for the rest, and then the names are refreshed for
            // every row.
            SqlTable myTable = eTable.getLookupResult();
            assign_cusFooter(eTable, myTable, rowIndex);
            assignCusName();
            // assignCusName only writes names for ids it finds, so a customer id that is cleared
            // to empty or 0 needs its displayed name blanked here.
            if("cusId".equals(eTable.getCellColumnName())
                    && (StringLib.isEmpty(vce.getNewValue().toString()) || Long.parseLong(vce.getNewValue().toString()) == 0)) {
            	getEntity().getData("prospectlinkcus").setValue(rowIndex, "cName", "");
            }
        }

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("changeStaffId".equals(dialog.getDialogName())) {
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            // On YES, every prospectship row takes the main record's staffId and the grid is
            // redrawn. Focus goes back to staffId whatever the answer.
            if ("YES".equals(status.name())) {
                SqlTable cusship = getEntity().getData("prospectship");
                for (int i = 1; i <= cusship.size(); i++) {
                    cusship.setValue(i, "staffId", getMainData().getValue(1, "staffId"));
                }
                MacWebUtil.reloadEditTable("prospectship");
            }
            WebUtil.focusComponent("staffId");
        }
    }

    /**
     * Leaves an existing key untouched. Otherwise it tries 001, 002, … in order: count is
     * formatted and left-padded with '0' to three characters until validateDuplicate no longer
     * finds it in the column. For example, if other rows hold 001 and 002, the row gets 003.
     */
    private void assignKeyCode(SqlTable myTable, int rowIndex, String kyeField) {
        if (!StringLib.isEmpty(myTable.getString(rowIndex, kyeField))) {
            return;
        }
        int count = 1;
        boolean isRep = false;
        String keyValue = "";
        while (keyValue.equals("")) {
            String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
            isRep = MacWebUtil.validateDuplicate(myTable, kyeField, rowIndex, tempstr);
            if (isRep != true) {
                keyValue = tempstr;
            } else {
                count++;
            }
        }

        myTable.setValue(rowIndex, kyeField, keyValue);
    }

    /**
     * Finds the first row other than rowIndex whose default flag is set. A rowIndex of 0 or less
     * is treated as row 1.
     */
    private void updateEditTableDefault(int rowIndex, String tableName, boolean value, boolean needDefault) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        SqlTable cusship = getEntity().getData(tableName);
        if (rowIndex <= 0) {
            rowIndex = 1;
        }

        boolean match = false;
        int orgIndex = 0;
        for (int i = 1; i <= cusship.size(); i++) {
            if (i != rowIndex && cusship.getBoolean(i, "default")) {
                match = true;
                orgIndex = i;
                break;
            }
        }

        // Ticking default on a row clears it on the other default row found, and fires a row
        // update so the grid redraws that row. For example, if row 2 is the default and row 3 is
        // ticked, row 2 is unticked. When needDefault is true and the row is being unticked with
        // no other default, the row is forced back to default. Every call in this class passes
        // false.
        if (match && value) {
            cusship.setBoolean(orgIndex, "default", false);
            eTable.fireTableRowUpdate(getTableModel(tableName).getRowId(orgIndex));
        } else if (needDefault && (!match) && (!value)) {
            cusship.setBoolean(rowIndex, "default", true);
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        SqlTable footer = getEntity().getData(tableName);
        if ("prospectship".equals(tableName)) {
            footer.setValue(rowIndex, "staffId", getMainData().getValue(1, "staffId"));
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

        // In cust and prospectship, default and expired exclude each other. An expired row cannot
        // have its default edited, and a default row cannot have expired edited. All other cells
        // stay editable.
        if (isIn(tableName, new String[]{"cust", "prospectship"})) {
            if (columnName.equals("default")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");

            } else if (columnName.equals("expired")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
            }
        }
        return true;
    }

    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        if (isIn(tableName, new String[]{"cust", "prospectship"})) {
            // A duplicated row never carries over the default flag, so copying the default row
            // does not create a second default.
            getEntity().getData(tableName).setBoolean(tarIndex, "default", false);
        }
    }

    public List<UICompItem> getItems() {
        return items;
    }

    public void setItems(List<UICompItem> items) {
        this.items = items;
    }

    /**
     * Collects the non-zero cusIds into one comma list, for example rows holding 12, 0 and 7 give
     * "12, 7". It fetches those customers with a single "in" query, then matches each row's cusId
     * to a result id with seek and writes the translated description into cName. Rows with no
     * match keep their previous cName. The grid is reloaded afterwards.
     */
    public void assignCusName() {
        SqlTable prospectlinkcus = getEntity().getData("prospectlinkcus");
        if (prospectlinkcus != null && prospectlinkcus.size()>0) {
            String cusIdList = "";
            for(int i = 1; i <= prospectlinkcus.size(); i++) {
            	if(prospectlinkcus.getLong(i, "cusId") != 0) {
            		cusIdList += ("".equals(cusIdList) ? "" : ", ") + prospectlinkcus.getLong(i, "cusId");
            	}
            }

            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "in", cusIdList));
            SqlTable cusInfo = ErpQueryUtil.searchWsData("cus", null, appendConds);
            
            int rec;
            for (int i = 1; i <= prospectlinkcus.size(); i++) {
            	rec = MacSqlTableLib.seek(cusInfo, new String[] {"id"}, prospectlinkcus, new String[] {"cusId"}, i);
            	if(rec != -1) {
            		prospectlinkcus.setValue(i, "cName", MacBeanUtil.getI18nValueStr("cus", cusInfo, rec, "desc"));
            	}
            }
            MacWebUtil.reloadEditTable("prospectlinkcus");
        }
    }
    
    /**
     * Row 1 of the lookup result goes into the edited row. Each further result first triggers an
     * addRow on the table model and is written into the new row at getNewIndex. If the add is
     * refused, that result is skipped. For example, editing row 4 with three customers chosen
     * fills row 4 and two appended rows.
     */
    private void assign_cusFooter(EditTable eTable, SqlTable myTable, int rowIndex) {
        if (myTable != null && myTable.size()>0) {
            for (int i = 1; i <= myTable.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("prospectlinkcus").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    rowIndex = eTable.getNewIndex();
                }
                getEntity().getData("prospectlinkcus").setValue(rowIndex, "cusId", myTable.getInteger(i, "id"));
            }
        }
    }
    
    /**
     * Works only for a saved record (id not 0) with no pending edits, and shows a save-first
     * message otherwise. It opens the prospectToCus dialog with the entity and a parameter object.
     * When the dialog closes with OK, it sends the entity as JSON to wsCopyToCus, reports a
     * returned CheckMsg as a failure or null as success, then re-reads the record by id.
     */
    public static void copyToCus(SqlEntity entity, boolean valueChange, ModuleController moduleController) throws JSONException {
      if (entity.getMainData().getLong(1, "id") != 0 && !valueChange) {
        CawDialog dialog = new CawDialog("/view/erp/crm/dialog/prospectToCus.faces", "prospectToCus");

        JSONObject paramObject = new JSONObject();

        String cusCode = "";
        boolean isGenCode = false;
        boolean isCopyDataGuard = false;
      
        // Initial settings are an empty customer code, isGenCode false and isCopyDataGuard false.
        // The same JSONObject goes to the dialog and is serialized in the callback, so anything
        // the dialog puts into it reaches wsCopyToCus.
        paramObject.put("cusCode", cusCode);
        paramObject.put("isGenCode", isGenCode);
        paramObject.put("isCopyDataGuard", isCopyDataGuard);

        dialog.addParam("entity", entity);
        dialog.addParam("paramObject", paramObject);
        dialog.setCallback(new DialogCallback() {

          private static final long serialVersionUID = 1L;

          @Override
          public void processAction(CawDialog dialog) {
            if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
              String prospectJson = MacJSONUtil.objectToJson(entity);
              CrmProspectLocal crmProspectEJB = CrmEJBLib.getCrmProspectEJB();
              CheckMsg msg = crmProspectEJB.wsCopyToCus(prospectJson, paramObject.toJSONString());
              if (msg != null) {
                List<CheckMsg> msgs = ListLib.newList();
                msgs.add(msg);
                WebUtil.showMessageInfo(false, msgs, CawGlobal.getMess("ce01_crm.copySuccess"),
                    CawGlobal.getMess("ce01_core.copySettingFail"));
              } else {
                WebUtil.showMessageInfo(true, null, CawGlobal.getMess("ce01_crm.copySuccess"),
                    CawGlobal.getMess("ce01_core.copySettingFail"));
              }
              // The record is re-read only after an OK close, so the form shows the record as
              // stored after the copy.
              moduleController.readRecord(moduleController.getEntity().getMainData().getLong(1, "id"));
            }
          }
        });
        WebUtil.showDialog(dialog);
      } else {
        WebUtil.showMessage(CawGlobal.getMess("ce01_crm.saveBeforeCopy"));
      }
    }
    
    /**
     * Uses the same saved, unedited guard as copyToCus, and also needs at least one linked
     * customer row. When the prospectUpdateCus dialog closes with OK, it sends the prospect JSON,
     * the linked table as data JSON, and the selected field names to wsUpdateCus. A non-empty
     * message list is shown as a failure.
     */
    public static void updateCus(SqlEntity entity, boolean valueChange) throws JSONException {
      if (entity.getMainData().getLong(1, "id") != 0 && !valueChange) {
        if (entity.getData("prospectlinkcus").size() == 0) {
          WebUtil.showMessage(CawGlobal.getMess("ce01_crm.addBeforeUpdate"));
          return;
        }
        CawDialog dialog = new CawDialog("/view/erp/crm/dialog/prospectUpdateCus.faces", "prospectUpdateCus");

        SqlTable prospectlinkcus = entity.getData("prospectlinkcus");
        // The dialog and the callback share this one list, so field names the dialog adds are the
        // ones sent to the update.
        ArrayList<String> selectedFields = new ArrayList<>();

        dialog.addParam("entity", entity);
        dialog.addParam("prospectlinkcus", prospectlinkcus);
        dialog.addParam("tableName", "prospectlinkcus");
        dialog.addParam("selectedFields", selectedFields);
        dialog.setCallback(new DialogCallback() {

          private static final long serialVersionUID = 1L;

          @Override
          public void processAction(CawDialog dialog) {
            if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
              String prospectJson = MacJSONUtil.objectToJson(entity);
              CrmProspectLocal crmProspectEJB = CrmEJBLib.getCrmProspectEJB();

              // ArrayList.toString gives a bracketed list: with tel and fax selected, the server
              // receives "[tel, fax]".
              List<CheckMsg> msgs = crmProspectEJB.wsUpdateCus(prospectJson, SqlTableLib.genDataJson(prospectlinkcus).toJSONString(), selectedFields.toString());

              if (msgs != null && msgs.size() > 0) {
                WebUtil.showMessageInfo(false, msgs, CawGlobal.getMess("ce01_crm.copySuccess"),
                    CawGlobal.getMess("ce01_core.copySettingFail"));
              } else {
                WebUtil.showMessageInfo(true, null, CawGlobal.getMess("ce01_crm.copySuccess"),
                    CawGlobal.getMess("ce01_core.copySettingFail"));
              }
            }
          }
        });

        WebUtil.showDialog(dialog);
      } else {
        WebUtil.showMessage(CawGlobal.getMess("ce01_crm.saveBeforeUpdate"));
      }

    }
}
