/*
 * Keeps the project fields (pjId, voId, costpjId, pricepjId and their LevelNo values) of a
 * module's main record and its footer table consistent with each other and with the document date.
 * valueChange reacts to edits: a date change runs checkTableData(false), which gathers every
 * project and VO id in use. If any of them comes back dated after the document date, it stores the
 * ids in controller variables and asks the clearPjData question. dialogCallback runs
 * checkTableData(true) on a YES answer to clear those ids. lookupParameter narrows the matching
 * lookups, and the add-row listener registered in controllerInitialized fills new footer rows from
 * the main record.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;

/**
 * Reads the main record at row 1 of the main table, and reads footer rows by their row index.
 */
public class PjmAcListener extends BaseListener {

  /**
   * Holds the project base EJB fetched in initialzed.
   */
  PjmBaseLocal ejb;

  @Override
  public void beforeCreate(ModuleAction action) {
    super.beforeCreate(action);
  }

  /**
   * Hides the columns that PjmUtil reports as project-related, but only in the footer table and
   * only when project support is off for the business entity. Every other case goes to the base
   * class.
   */
  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (tableName.equals(getFTName())) {
      if (!PjmUtil.enablePjm(getBeId())) {
        if (PjmUtil.isPjmRelatedFields(columnName)) {
          return false;
        }
      }
    if(PjmUtil.enablePjm(getBeId())) {
      return super.footerCellVisible(tableName, columnName);
    }
    }
    return super.footerCellVisible(tableName, columnName);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();
    SqlTable main = getMainData();
    // Compares the full component id, which is the main table name plus the field name (for
    // example "_tDate" appended to the main table name).
    if ((getMTName() + "_tDate").equals(id)) {
      // Stores the date before the change under the controller variable oldTDate, then checks the
      // existing ids against the new date.
      controller.setVariable("oldTDate", (Date) vce.getOldValue());
      checkTableData(false);
    } else if (id.equals(getMTName() + "_pjId")) {
      // A new pjId invalidates the fields that depend on it, so those listed in
      // pjmFields_exculdePjId are cleared on row 1 before anything is refilled.
      SqlTableUtil.clearFields(getMainData(), 1, PjmStaticVar.pjmFields_exculdePjId);
      // Only for arTran, arIni and recReg, and only when AIId is still 0 or AIType is "cus", is
      // the customer taken from the selected project.
      if ((getModule().equals("arTran") || getModule().equals("arIni") || getModule().equals("recReg"))
          && (getMainData().getLong(1, "AIId") == 0 || "cus".equals(getMainData().getString(1, "AIType")))) {
        LookupField lc = (LookupField) component;
        JSONObject obj = (JSONObject) lc.getRequestData();
        // When the lookup data has no cusId, cusId stays null and the check that follows skips the
        // update.
        Long cusId = obj.get("cusId") == null ? null : Long.valueOf("" + obj.get("cusId"));
        // A cusId of 0 is still copied, and a negative one is ignored. Nothing happens if the main
        // table has no AIId field.
        if (cusId != null && cusId >= 0 && getMainData().isFieldExist("AIId")) {
          getMainData().setLong(1, "AIId", cusId);
          UIComponent c = WebUtil.findComponent(getMTName() + "_" + "AIId");
          // Fires a value change from 0 to the new cusId, so listeners tied to AIId react as if
          // the user had picked it.
          SHOWebUtil.triggerValueChangeEvent(controller, c, 0L, cusId);
          WebUtil.update(c);
        }
      }

      // Re-renders every project field on the main form, both the cleared ones and the pjId
      // itself.
      SHOWebUtil.update(getMTName(), PjmStaticVar.pjmFields);
    } else if (id.equals(getMTName() + "_costpjId")
        || id.equals(getMTName() + "_pricepjId")) {
      // The costpjId and pricepjId fields share this branch, and the flag picks which LevelNo
      // field gets the new id. For example, choosing pricepjId 57 sets pricepjIdLevelNo to 57.
      boolean isPricepjId = id
          .equals(getMTName() + "_pricepjId");
      main.setLong(1, isPricepjId ? "pricepjIdLevelNo" : "costpjIdLevelNo"
          , ConvertLib.toLong(vce.getNewValue()));
      WebUtil.update(
          new String[]{isPricepjId
              ? getMTName() + "_pricepjIdLevelNo"
              : getMTName() + "_costpjIdLevelNo"});
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // Footer cell edits are handled here, and rowIndex is the footer row being edited.
      if (id.equals(getFTName())) {
        SqlTable myTable = eTable.getLookupResult();
        SqlTable footer = getMainFooter();
        // A multi-select lookup on pjId can return several projects. The first lookup record fills
        // the edited row, and each further record gets a row of its own.
        if (columnName.equals("pjId")) {
          SqlTableUtil.clearFields(footer, PjmStaticVar.pjmFields, rowIndex);
          SqlTable lookupList = eTable.getLookupResult();
          for (Iterator lookupIt = lookupList.iterator(); lookupIt.hasNext(); ) {
            int rec_lookupList = (Integer) lookupIt.next();
            // Lookup records are numbered from 1. Selecting three projects therefore fills the
            // current row and adds two rows.
            if (rec_lookupList != 1) {
              boolean flag = getTableModel(getFTName())
                  .triggerTableEvent(eTable, TableAction.ActionType.addRow);
              // When the add-row event returns false, that lookup record is skipped and no row
              // receives it.
              if (!flag) {
                continue;
              }
              rowIndex = eTable.getNewIndex();
            }

            footer.setValue(rowIndex, "pjId", lookupList
                .getValue(rec_lookupList, "id"));
            // Lets the table model copy the lookup record's other columns into the same footer
            // row.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName()
                , rowIndex, lookupList, rec_lookupList);
          }
          eTable.fireTableRowUpdate(eTable.getCellRowid());
          // Returns at once, because a pjId edit needs no further work in this method.
          return ;
        } else if (columnName.equals("voId")) {
          // Takes the id from the first lookup record only.
          footer.setLong(rowIndex, "voId", myTable.getLong(1, "id"));
          eTable.fireTableRowUpdate(eTable.getCellRowid());
        } else if (eTable.getCellColumnName().equals("pricepjId")
            || eTable.getCellColumnName().equals("costpjId")) {
          // The column name decides the tree type: Price by default, and Cost when the column
          // starts with "costpj". type.getIdField() then names the footer field to fill.
          PjmStaticVar.TreeConfig.TreeType type = PjmStaticVar.TreeConfig.TreeType.Price;
          if (eTable.getCellColumnName().startsWith("costpj")) {
            type = PjmStaticVar.TreeConfig.TreeType.Cost;
          }
          if (SHOUtil.hasData(myTable)) {
            // Reads pjId and voId from the edited row before any rows are added, so every added
            // row gets the same project and VO.
            long pjId = footer.getLong(rowIndex, "pjId");
            long voId = footer.getLong(rowIndex, "voId");
            for (Iterator myIt = myTable.iterator(); myIt.hasNext(); ) {
              int rec_myTable = (Integer) myIt.next();
              boolean needAddRow = rec_myTable != 1;
              if (needAddRow) {
                boolean flag = getTableModel(getFTName())
                    .triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                  continue;
                }
                rowIndex = eTable.getNewIndex();
              }
              // The add-row listener has already filled a new row's pjId and voId from the main
              // record. Here they are overwritten with the edited row's values.
              if (needAddRow) {
                footer.setValue(rowIndex, "pjId", pjId);
                footer.setValue(rowIndex, "voId", voId);
              }
              footer.setValue(rowIndex, type.getIdField(), myTable.getValue(rec_myTable, "id"));
              footer.setValue(rowIndex, type.getIdField() + "LevelNo", myTable.getValue(rec_myTable,
                  "id"));
              getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName()
                  , rowIndex, myTable, rec_myTable);
            }
          } else {
            // When the lookup returned nothing, only the LevelNo field of the chosen type is
            // cleared.
            SqlTableUtil.clearFields(footer, rowIndex, new String[]{type.getIdField() + "LevelNo"});

          }
          eTable.fireTableRowUpdate(eTable.getCellRowid());
        }
      }
    }
  }

  /**
   * Handles both steps of the date check. With forceClear false it collects ids and asks the
   * question; with forceClear true it clears the ids saved by the earlier call.
   */
  private void checkTableData(boolean forceClear) {
    SqlTable main = getMainData();
    Date tDate = (Date) main.getValue(1, "tDate");
    // Starts with the main record's pjId, or 0 when the main table has no pjId field. Zeros are
    // filtered out before the lookup.
    List<Long> pjIds = ListLib.newList();
    pjIds.add((getMainData().isFieldExist("pjId")
        ? getMainData().getLong(1, "pjId")
        : 0L));
    List<Long> voIds = ListLib.newList();
    voIds.add(
        getMainData().isFieldExist("voId") ? getMainData().getLong(1, "voId") : 0L);
    // In clear mode the lists are replaced with the ids saved under the pjIds and voIds controller
    // variables by the asking step.
    if (forceClear) {
      pjIds = (List) controller.getVariable("pjIds");
      voIds = (List) controller.getVariable("voIds");

      // On the main record, the project fields are cleared only when its own pjId is in the saved
      // list, and voId only when its voId is.
      if (getMainData().isFieldExist("pjId") && SHOUtil.hasData(pjIds)
          && pjIds.contains(getMainData().getLong(1, "pjId"))) {
        SqlTableUtil.clearFields(main, PjmStaticVar.pjmFields);
      }
      if (getMainData().isFieldExist("voId") && SHOUtil.hasData(voIds)
          && voIds.contains(getMainData().getLong(1, "voId"))) {
        SqlTableUtil.clearFields(main, new String[]{"voId"});
      }
    }

    // Only the tables that PjmUtil lists for this module are scanned, and the main table is
    // skipped because it was handled above.
    PjmModuleDto module = PjmUtil.getPjModuleDto(getModule());
    if (module != null) {
      List<PjmTableDto> tables = module.getTableNames();
      if (SHOUtil.hasData(tables)) {
        for (PjmTableDto pjmTableDto : tables) {
          if (pjmTableDto.getTableName().equals(getMTName())) {
            continue;
          }
          SqlTable footer = getEntity().getData(pjmTableDto.getTableName());
          if (SHOUtil.hasData(footer)) {

            for (Iterator footerIt = footer.iterator(); footerIt.hasNext(); ) {
              int rec = (Integer) footerIt.next();
              if (footer.isFieldExist("pjId")) {
                // In clear mode, a row whose id is in the saved list is cleared. Any other id is
                // appended to the list.
                if (forceClear && pjIds.contains(footer.getLong(rec, "pjId"))) {
                  // The clear applies only to record rec, so other footer rows keep their values.
                  SqlTableUtil.clearFields(footer, PjmStaticVar.pjmFields, rec);
                } else {
                  pjIds.add(footer.getLong(rec, "pjId"));
                }
              }
              if (footer.isFieldExist("voId")) {
                if (forceClear && voIds.contains(footer.getLong(rec, "voId"))) {
                  SqlTableUtil.clearFields(footer, rec, new String[]{"voId"});
                } else {
                  voIds.add(footer.getLong(rec, "voId"));
                }
              }
            }
          }
        }
      }
    }
    if (!forceClear) {
      // Drops the zero ids and duplicates before the lookup. For example, ids 0, 5, 5 and 9 become
      // 5 and 9.
      pjIds = pjIds.stream().filter(val -> val != 0).distinct().collect(Collectors.toList());
      voIds = voIds.stream().filter(val -> val != 0).distinct().collect(Collectors.toList());

      // Fetches only the id and tDate of each project and each VO, for comparison with the
      // document date.
      SqlTable mainpjs = PjmEJBLib.getProjectBaseEJB().getMainProject(pjIds
          , Arrays.asList(new String[]{"tDate"}));
      SqlTable mainvos = PjmEJBLib.getProjectBaseEJB().getMainVO(voIds
          , Arrays.asList(new String[]{"tDate"}));

      // Removes every returned id whose tDate is on or before the document date. A project dated
      // two days after the document date stays in the list, and one dated the same day is removed.
      for (Iterator pjIt = mainpjs.iterator(); pjIt.hasNext(); ) {
        int rec = (Integer) pjIt.next();
        if (!((Date) mainpjs.getValue(rec, "tDate")).after(tDate)) {
          pjIds.remove(Long.valueOf(mainpjs.getLong(rec, "id")));
        }
      }
      for (Iterator voIt = mainvos.iterator(); voIt.hasNext(); ) {
        int rec = (Integer) voIt.next();
        if (!((Date) mainvos.getValue(rec, "tDate")).after(tDate)) {
          voIds.remove(Long.valueOf(mainvos.getLong(rec, "id")));
        }
      }
      // The question is asked only when at least one id is left. Saving the lists lets the YES
      // answer in dialogCallback clear exactly these ids.
      if (SHOUtil.hasData(pjIds) || SHOUtil.hasData(voIds)) {
        controller.setVariable("pjIds", (Serializable) pjIds);
        controller.setVariable("voIds", (Serializable) voIds);

        WebUtil.askif("clearPjData",
            CawGlobal.getMess("ce01_pjmac.clearUnmatchPjData") + " <br>"
                + CawGlobal.getMess("ce01_core.wannerContinue"),
            null);
      }
    }
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
  }

  /**
   * Adds extra search conditions to the lookup that is about to open, chosen by the id of the
   * component that opened it.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();
    SqlTable main = getMainData();
    // Offers only projects dated on or before the document date, which matches the rule
    // checkTableData enforces.
    if (compId.equals(getMTName() + "_pjId")) {
      appendConds.add(
          ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString(
              (Date) main.getValue(1, "tDate"))));

    } else if (compId.equals(getMTName() + "_voId")) {
      if (main.getLong(1, "pjId") != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("a.pjId", "=", main.getLong(1, "pjId") + ""));
      } else {
        // The condition 1 = 2 can never be true, so the lookup returns no rows until a pjId is
        // chosen on the main record.
        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
      }
      appendConds.add(
          ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString((Date) main
              .getValue(1, "tDate"))));

    } else if (compId.equals(getMTName() + "_costpjId")) {
      if (main.getLong(1, "pjId") != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("b.id", "=", main.getLong(1, "pjId") + ""));
      } else {
        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
      }
      appendConds.add(ErpQueryUtil.simpleCond("b.tDate", "<=", DateLib.dateToString(
          (Date) main.getValue(1, "tDate"))));
      // The virtual department filter applies only when TradeUtil allows it for this business
      // entity and a virDeptId is set.
      long virDeptId = main.getLong(1, "virDeptId");
      if (TradeUtil.useVirDeptSourceId(controller.getBeId()) && virDeptId != 0) {
        appendConds
            .add(ErpQueryUtil.simpleCond("b.virDeptId", "=", "" + virDeptId));
      }

    } else if (compId.equals(getMTName() + "_pricepjId")) {
      if (main.getLong(1, "pjId") != 0) {
        appendConds.add(ErpQueryUtil.simpleCond("a.hId", "=", main.getLong(1, "pjId") + ""));
      } else {
        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
      }
      appendConds.add(ErpQueryUtil.simpleCond("b.tDate", "<=", DateLib.dateToString(
          (Date) main.getValue(1, "tDate"))));
      long virDeptId = main.getLong(1, "virDeptId");
      if (TradeUtil.useVirDeptSourceId(controller.getBeId()) && virDeptId != 0) {
        appendConds
            .add(ErpQueryUtil.simpleCond("b.virDeptId", "=", "" + virDeptId));
      }
    } else if (getFTName().equals(compId)) {
      // In footer lookups the project filter uses the edited row's pjId, while the date and
      // virDeptId still come from the main record.
      SqlTable t = getMainFooter();
      int index = event.getLookupAction().getRowIndex();
      String prefix = "";
      // The lookup type decides the prefix used for the tDate and virDeptId conditions.
      if ("pjmfCostFooter".equals(event.getLookupAction().getLookupType())) {
        prefix = "pjmfCostFooter.hId.pjmfMulti.";
        if (t.getLong(index, "pjId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("a.hId", "=", t
              .getLong(index, "pjId") + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString(
            (Date) main.getValue(1, "tDate"))));
        long virDeptId = main.getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(
              ErpQueryUtil.simpleCond(prefix + "virDeptId", "=",
                  "" + virDeptId));
        }
      } else if ("pjmfPriceFooter".equals(event.getLookupAction().getLookupType())) {
        prefix = "pjmfPriceFooter.hId.pjmfMulti.";
        if (t.getLong(index, "pjId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("a.hId", "=", t
              .getLong(index, "pjId") + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString(
            (Date) main.getValue(1, "tDate"))));
        long virDeptId = main.getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(
              ErpQueryUtil.simpleCond(prefix + "virDeptId", "=",
                  "" + virDeptId));
        }
      } else if ("pjmvo".equals(event.getLookupAction().getLookupType())) {
        // Restricts VO lookups to the row's pjId without any date condition.
        if (t.getLong(index, "pjId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("pjId", "=", t
              .getLong(index, "pjId") + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
      } else if ("pjmf".equals(event.getLookupAction().getLookupType())) {
        appendConds.add(ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString(
            (Date) main.getValue(1, "tDate"))));
      }
    }
  }

  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);
    // The controller field must be set here, because getTableModel and getFTName read it.
    this.controller = (ModuleController) rootController;
    EditTableModel tableModel = getTableModel(getFTName());
    // No listener is registered when there is no table model for the footer name. This can happen
    // when getFTName returns "".
    if (tableModel != null) {
      tableModel.addListener(new TableActionListener() {
        public void afterAction(TableAction action) {
          // Compares action types by name and reacts only to addRow.
          if (action.getActionType().name().equals(TableAction.ActionType.addRow.name())) {
            int index = action.getEditTable().getNewIndex();
            SqlTable footer = PjmAcListener.this.getMainFooter();
            SqlTable main = PjmAcListener.this.getMainData();
            // A footer value that is 0 or negative counts as unset. It takes the main record's
            // value only when that value is non-zero.
            if (footer.getLong(index, "pjId") <= 0 && main.getLong(1, "pjId") != 0) {
              footer.setValue(index, "pjId", main.getLong(1, "pjId"));
            }
            if (footer.getLong(index, "voId") <= 0 && main.getLong(1, "voId") != 0) {
              footer.setValue(index, "voId", main.getLong(1, "voId"));
            }
            // The cost and price fields are copied only when both tables have them, and each
            // LevelNo is copied together with its id.
            if (footer.isFieldExist("costpjId")
                && footer.getLong(index, "costpjId") <= 0
                && main.isFieldExist("costpjId") && main.getLong(1, "costpjId") != 0) {
              footer.setValue(index, "costpjId", main.getLong(1, "costpjId"));
              footer.setValue(index, "costpjIdLevelNo",
                  main.getLong(1, "costpjIdLevelNo"));
            }

            if (footer.isFieldExist("pricepjId")
                && footer.getLong(index, "pricepjId") <= 0
                && main.isFieldExist("pricepjId") && main.getLong(1, "pricepjId") != 0) {
              footer.setValue(index, "pricepjId", main.getLong(1, "pricepjId"));
              footer.setValue(index, "pricepjIdLevelNo",
                  main.getLong(1, "pricepjIdLevelNo"));
            }

          }
        }
      });
    }
  }

  public SqlTable getMainFooter() {
    return controller.getEntity().getData(getFTName());
  }

  /**
   * recReg and payReg have fixed footer table names. Other modules use the mainFooterName
   * controller variable, and when that is empty the result is "".
   */
  public String getFTName() {
    if (controller.getModule().equals("recReg")) {
      return "recregdbt";
    } else if (controller.getModule().equals("payReg")) {
      return "payregdbt";
    } else if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(controller.getVariable("mainFooterName"));
    }
    return "";
  }

  @Override
  public void initialzed() {
    // Fetches the EJB before the base class finishes its own initialisation.
    ejb = PjmEJBLib.getProjectBaseEJB();
    super.initialzed();
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    // Only a YES on clearPjData clears data. Any other answer leaves the rows and the saved lists
    // as they are.
    if ("clearPjData".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus()
          == DialogObject.DialogStatus.YES) {
        checkTableData(true);
      }
    }
  }

  @Override
  public String tableGetLookupSearchType(String tableName, int rowIndex, String columnName) {
    return super.tableGetLookupSearchType(tableName, rowIndex, columnName);
  }

  @Override
  public void extendTableData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
    super.extendTableData(tableName, tarIndex, lookupResult, rowIndex);
  }

  @Override
  public void afterFooterDelete(String tableName) {
    super.afterFooterDelete(tableName);
  }

  /**
   * Returns "" when the controller has no entity yet.
   */
  public String getMTName() {
    if (controller.getEntity() == null) {
      return "";
    }
    return controller.getEntity().getMainTableName();
  }

  public long getBeId() {
    return controller.getBeId();
  }

  @Override
  public void prepareForData(ModuleAction action) {
    // Renders pjmPanel only when PjmUtil enables project support for the current business entity.
    WebUtil.setRendered(PjmUtil.enablePjm(getBeId()),new String[]{"pjmPanel"});
  }
}
