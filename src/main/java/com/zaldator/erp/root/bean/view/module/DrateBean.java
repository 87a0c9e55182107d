/*
 * Backs a module screen for a record pairing curId with domCurId, whose dated rate rows live in
 * the child table curt. Before each save the record's code is rebuilt from both ids' cur lookup
 * codes. The same code is used to find an existing record when either id changes. Edits to curt
 * keep start dates unique and fill open rates from the close rate of the latest earlier row.
 * Controller variables (clearDRate, flag, curId, domCurId) carry state between calls in the view,
 * and the create, read and refresh hooks all rebuild the endDateDisplay column.
 */
package com.zaldator.erp.root.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;

/**
 * Registered as rootDrate, one instance per view.
 */
@ManagedBean(name = "rootDrate")
@ViewScoped
public class DrateBean extends ModuleBean {

   private static final long serialVersionUID = 1L;

   @Override
   public void afterCreated(ModuleAction action) {
      super.afterCreated(action);
      prepareData();
   }

   @Override
   public void afterRead(ModuleAction action) {
      super.afterRead(action);
      prepareData();
   }

   @Override
   public void afterRefresh(ModuleAction action) {
      // After a refresh the display column is rebuilt as after a read.
      super.afterRead(action);
      prepareData();

   }

   /**
    * Resets clearDRate to false and adds endDateDisplay to curt: the end date as text in the
    * global date format, or an empty string when the row has no start date.
    */
   public void prepareData() {
      controller.setVariable("clearDRate", false);
      SqlTable curt = getEntity().getData("curt");
      if (curt != null) {
         curt.addField(new SqlTableField("endDateDisplay", String.class));
         if (curt.size() > 0) {
            // curt rows are numbered from 1 to size.
            for (int i = 1; i <= curt.size(); i++) {

               Date curStartDate = (Date) curt.getObject(i, "startDate");
               Date curEndDate = (Date) curt.getObject(i, "endDate");
               if (DateLib.isEmptyDate(curStartDate)) {
                  curt.setValue(i, "endDateDisplay", "");
               } else {
                  curt.setValue(i, "endDateDisplay", DateFormatLib.date2Str(curEndDate, CawGlobal.getGlobalOption().getDateFormat()));
               }
            }
         }
      }
   }

   @Override
   protected boolean beforeSaveAction(ModuleAction action) {
      // The code is always regenerated from the two ids before saving, so any value typed into
      // code is replaced.
      getMainData().setValue(1, "code", genDrateCode());
      return super.beforeSaveAction(action);
   }

   @Override
   public void beforeSave(ModuleAction action) {
      super.beforeSave(action);
   }

   @Override
   public void afterSaved(ModuleAction action) {
      super.afterSaved(action);
   }

   @Override
   protected boolean beforeSaveAsTemplateAction(ModuleAction action) {
      // The ids are remembered only while flag is unset, so a second call before the restore
      // cannot overwrite them with the zeros set below.
      if (controller.getVariable("flag") == null || !(Boolean) controller.getVariable("flag")) {
         controller.setVariable("curId", getMainData().getLong(1, "curId"));
         controller.setVariable("domCurId", getMainData().getLong(1, "domCurId"));
         controller.setVariable("flag", true);
      }
      // The template is saved with both ids cleared; afterSaveAsTemplateAction must follow to put
      // them back.
      getMainData().setLong(1, "curId", 0L);
      getMainData().setLong(1, "domCurId", 0L);
      return true;
   }

   protected void afterSaveAsTemplateAction(ModuleAction action) {
      getMainData().setValue(1, "curId", controller.getVariable("curId"));
      getMainData().setValue(1, "domCurId", controller.getVariable("domCurId"));
      WebUtil.update(new String[]{"drate_curId", "drate_domCurId"});
      // Resetting flag lets the next template save remember fresh ids.
      controller.setVariable("flag", false);
   }

   @Override
   public boolean validateValue(ValidateEvent ve) {
      Object value = ve.getNewValue();
      String id = ve.getComponent().getId();
      // In curt only startDate edits are checked. A non-empty date equal to another row's start
      // date is rejected with an error on that cell. The edited row itself is skipped, and empty
      // dates may repeat.
      if (ve.getComponent().getId().equals("curt")) {
         EditTable eTable = (EditTable) ve.getComponent();
         int index = getEditTableRowIndex(eTable);

         if (eTable.getCellColumnName().equals("startDate")) {
            if (!ve.getNewValue().equals(DateLib.getEmptyTime())) {
               SqlTable curt = getEntity().getData("curt");
               for (int i = 1; i <= curt.size(); i++) {

                  if (i != index && curt.getValue(i, "startDate").equals(ve.getNewValue())) {
                     String content = CawGlobal.getMess("ce01_root.dupOpenDate");
                     CheckMsg msg = new CheckMsg();
                     msg.setType(MsgType.Error);
                     msg.setInfo(content);
                     msg.setInfo_desc(content);
                     msg.setTrace(ClassLib.getCallerClass());
                     MsgLocator loc = new MsgLocator();
                     loc.setTableName(eTable.getTableName());
                     loc.setColName(eTable.getCellColumnName());
                     loc.setRow(eTable.getCellRow());
                     msg.getLocators().add(loc);
                     WebMessage message = MessageUtil.createMessage(msg);
                     message.setAutoClose(true);
                     message.setClosable(true);
                     message.setDelayClose(6000); //notice stay for 6 seconds;
                     MessageUtil.postMessage(eTable, message);
                     return false;
                  }
               }
            }
         }
      } else if ("curId".equals(id) || "domCurId".equals(id)) {
         // The pair is checked as it will be after this change: the stored values, with the edited
         // field replaced by its new value.
         long curId = getMainData().getLong(1, "curId");
         long domCurId = getMainData().getLong(1, "domCurId");
         if ("curId".equals(id)) curId = ConvertLib.toLong(value);
         else domCurId = ConvertLib.toLong(value);
         //check the drate exist
         if (curId != 0 && domCurId != 0 && isSameCode(ve, curId, domCurId)) {
            // When both ids are set and a record with the resulting code already exists, the value
            // is rejected; isSameCode has already prompted the user.
            return false;
         }
      }
      return super.validateValue(ve);
   }

   @Override
   public void valueChange(ValueChangeEvent vce) {
      super.valueChange(vce);
      // Equal nonzero ids turn curt into one row with all rates 1 and a fixed start date.
      // Otherwise, on a saved record while clearDRate is false, a new record is started.
      if (vce.getComponent().getId().equals("curId") || vce.getComponent().getId().equals("domCurId")) {
         if (isReadOnly()) {
            //same currency on both sides: a single row with rate 1
            getTableModel("curt").clear();
            SqlTable curt = getEntity().getData("curt");
            curt.addRow();
            curt.setValue(1, "openRate", 1);
            curt.setValue(1, "closeRate", 1);
            curt.setValue(1, "avgRate", 1);
            curt.setValue(1, "startDate", DateLib.createDateWithFormat("19800101", "yyyyMMdd"));
            getTableModel("curt").setAppendData(true);
            // Only the fpDRate panel is redrawn.
            WebUtil.update(new String[]{"fpDRate"});
         } else if (getMainData().getLong(1, "id") != 0 && !ConvertLib.toBoolean(controller.getVariable("clearDRate"))) {
            //existing record: start a new one keeping the chosen currencies
            long curId = getMainData().getLong(1, "curId");
            // Both ids are read before createRecord starts the new record, then written back onto
            // it.
            long domCurId = getMainData().getLong(1, "domCurId");
            this.getModuleController().createRecord();
            getMainData().setValue(1, "curId", curId);
            getMainData().setValue(1, "domCurId", domCurId);
            WebUtil.update(new String[]{"drateForm"});
         }
      } else if (vce.getComponent().getId().equals("curt")) {
         EditTable eTable = (EditTable) vce.getComponent();
         String columnName = eTable.getCellColumnName();
         int rowIndex = getEditTableRowIndex(eTable);
         // update the open rate
         SqlTable curt = getEntity().getData("curt");
         // A new start date takes its open rate from the latest earlier row, then rows without a
         // start date are refreshed. A close rate edit only refreshes those rows, because their
         // opening is the latest close rate.
         if ("startDate".equals(columnName)) {
            Date curdate = (Date) curt.getValue(rowIndex, "startDate");
            curt.setValue(rowIndex, "openRate", getOpening(curdate));
            setDefaultOpening(eTable);
         } else if ("closeRate".equals(columnName)) {
            setDefaultOpening(eTable);
         }
      }
   }

   /**
    * Rows with an empty start date get the close rate of the row with the latest start date (1.0
    * if none), and each such row is redrawn through its row id.
    */
   public void setDefaultOpening(EditTable eTable) {
      SqlTable footer = getEntity().getData("curt");
      double opening = getOpening(DateLib.getEmptyTime());
      for (int i = 1; i <= footer.size(); i++) {
         if (DateLib.isEmptyDate((Date) footer.getValue(i, "startDate"))) {
            footer.setValue(i, "openRate", opening);
            eTable.fireTableRowUpdate(getTableModel("curt").getRowId(i));
         }
      }
   }

   /**
    * Returns the close rate of the row with the latest start date strictly before date, or 1.0 if
    * none; an empty date means the maximum date. E.g. rows starting on days 10 and 20 with close
    * rates 1.1 and 1.2: day 15 gives 1.1, day 25 gives 1.2, day 5 gives 1.0.
    */
   public double getOpening(Date date) {
      double opening = 1.0;
      if (DateLib.isEmptyDate(date)) date = DateLib.getMaxDate();
      SqlTable footer = getEntity().getData("curt");
      // Starting from the empty time means rows whose start date is empty are never chosen, as
      // they are not later than it.
      Date lastdate = DateLib.getEmptyTime();
      for (int i = 1; i <= footer.size(); i++) {
         //take the close rate of the latest start date before the given date
         Date curdate = (Date) footer.getValue(i, "startDate");
         if (curdate != null) {
            // Row order does not matter: each later start date before the limit replaces the
            // earlier pick.
            if ((DateLib.dateDiff(lastdate, curdate, "day") > 0) && (DateLib.dateDiff(date, curdate, "day") < 0)) {
               lastdate = curdate;
               opening = footer.getDouble(i, "closeRate");
            }
         }
      }
      return opening;
   }

   /**
    * Maps the edited cell's row id to its row number through the model getTableModel returns for
    * the table name.
    */
   private int getEditTableRowIndex(EditTable eTable) {
      return  getTableModel(eTable.getTableName()).getRowIndex(eTable.getCellRowid());
   }

   private long getBeId() {
      return getModuleController().getBeId();
   }

   /**
    * Returns true only when the server finds a record with the code built from the two ids for
    * this module, menu and business entity; the frame script is then called with the prompt. A
    * failed call or an empty code returns false and lets the value through.
    */
   private boolean isSameCode(ValidateEvent ve, long curId, long domCurId) {
      String value = genDrateCode(curId, domCurId);
      String moduleName = getModuleController().getModule();
      if (!StringLib.isEmpty(value)) {
         RestfulWs ws = WsFactory.createWS("entity/getIdByCode/" + moduleName, WsType.get);
         ws.addQueryParam("menuCode", getModuleController().getMenuCode());
         ws.addQueryParam("code", value);
         ws.addQueryParam("beId", ConvertLib.toString(Long.valueOf(getModuleController().getBeId())));

         HttpResponse response = ws.sendRequest();
         if (!WsFactory.isResponseOK(response)) {
            return false;
         }
         String resultStr = WsLib.resolveResponse(response);
         JSONObject result = JSON.parseObject(resultStr);
         long recordId = ConvertLib.toLong(result.getString("id"));
         if (recordId != 0) {
            // the record exists, ask the user
            String message = "";
            // With access, the record id goes to the page so the user can open it; without access,
            // -1 is sent with a message saying so.
            if (result.getBoolean("withRight")) {
               message = value + " " + WebUtil.encodeMess(new String[]{"askOpenExistRecord"}) + "?";
            } else {
               message = value + " " + WebUtil.encodeMess(new String[]{"existRecordNoRight"});
               recordId = -1L;
            }
            String primaryFieldId = ve.getComponent().getClientId();
            FacesAssistant.getCurrentInstance()
               .execute("if(myFrame) {myFrame.afterCheckExistRecord("+recordId+",'"+primaryFieldId+"','"+ WebUtil.encodeJsText(message) +"');}");
            return true;
         }
      }
      return false;
   }

   private String genDrateCode() {
      return genDrateCode(getMainData().getLong(1, "curId"), getMainData().getLong(1, "domCurId"));
   }

   private String genDrateCode(long curId, long domcurId) {
      // Both ids are looked up as cur and their codes combined by RootUtil.getDrateCode.
      return RootUtil.getDrateCode(StLookupLib.getDto("cur", curId).getCode(), StLookupLib.getDto("cur", domcurId).getCode());
   }


   /**
    * True when both ids are equal and set; valueChange then gives curt a single row.
    */
   public boolean isReadOnly() {
      return getMainData().getValue(1, "curId").equals(getMainData().getValue(1, "domCurId"))
         && getMainData().getLong(1, "curId") != 0;
   }

}
