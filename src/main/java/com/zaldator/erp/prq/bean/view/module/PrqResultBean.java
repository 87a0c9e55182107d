/*
 * Module bean for the PRQ result screen, which shows demand rows in the prqdemandt footer with an
 * expandable list of matching supply rows. After a create, a refresh, or a read with a true
 * status, prepareData resets the supply view and records each row's completed flag in
 * orgCompleted. actionPerformed handles stock-level viewing, toggling supply details for a demand
 * row by matching a composite key, and browsing the transactions generated for a row. The footer
 * hooks block adding rows to both tables and deleting supply rows, take lookup types from paired
 * type columns, and lock completed once it was set.
 */
package com.zaldator.erp.prq.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.bean.util.PrqBeanUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.TradeModuleBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.MessComboOption;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "prqResult")
@ViewScoped
public class PrqResultBean extends TradeModuleBean {

  private static final long serialVersionUID = 1L;

  private List<MessComboOption> allModuleList = PrqBeanUtil.initAllModuleList();
  /**
   * Holds the prqsupplyt rows that match the selected demand row and is rebuilt empty in
   * prepareData.
   */
  SqlTable showSupplyTable;

  public SqlTable getShowSupplyTable() {
    return showSupplyTable;
  }

  public void setShowSupplyTable(SqlTable showSupplyTable) {
    this.showSupplyTable = showSupplyTable;
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // The status defaults to false when it is absent, so such a read leaves the previous supply
    // view untouched.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  private void prepareData(ModuleAction action) {
    // genEmptyTable gives the supply view the same columns as prqsupplyt, with no rows.
    showSupplyTable = getEntity().getData("prqsupplyt").genEmptyTable();
    this.setVariable("showSupplyResultIndex", 0);
    this.setVariable("showSupplyResultTable", false);
    // orgCompleted keeps the completed value as it was loaded, which footerCellEditable relies on
    // to lock rows that were already completed.
    getEntity().getData("prqdemandt").addDupCol("completed", "orgCompleted");
  }

  public String getFTName() {
    return "prqdemandt";
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    if (command.equals("viewLocLvl") && vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      TradeWebUtil.view_location_stock_level(rowIndex, new String[]{getFTName(), "pro", "proId", "unitId"});
    } else if (MacUtil.isIn(command, new String[]{"supplyDetailBtn"})) {
      // Only the main footer's button opens supply details; the same command from any other
      // component does nothing.
      if (vae.getComponent().getId().equals("mainFooter")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        boolean showSupplyResultTable = ConvertLib.toBoolean(this.getVariable("showSupplyResultTable"));
        int oldIndex = ConvertLib.toInteger(this.getVariable("showSupplyResultIndex"));
        // Clicking the same row again while its details are shown hides them; every other case
        // rebuilds the list. Example: with row 3 open, clicking row 3 hides it, while clicking row
        // 5 rebuilds the list for row 5.
        if (showSupplyResultTable && rowIndex == oldIndex) {
          this.setVariable("showSupplyResultIndex", 0);
          this.setVariable("showSupplyResultTable", false);
        } else {
          // The view is cleared first so rows from an earlier selection do not remain.
          getTableModel("showSupplyTable").clear();
          // The key joins six columns with ^v^, and a supply row matches only if all six string
          // values are equal. For example, qtyTypeId 1, tranType PO, tranId 42, proId 7, an empty
          // lot and pproId 0 give 1^v^PO^v^42^v^7^v^^v^0.
          String demandKey = getMainFooter().getValueStr(rowIndex, "qtyTypeId") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "tranType") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "tranId") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "proId") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "lot") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "pproId");

          SqlTable supplyTable = this.getEntity().getData("prqsupplyt");

          // condition is evaluated for each prqsupplyt row at incRow, and the matching rows are
          // appended to the supply view.
          ITableAppend supplyAppend = new TableAppendAuto(this.getShowSupplyTable(), supplyTable) {
            public boolean condition() {
              String supplyKey = supplyTable.getValueStr(incRow, "qtyTypeId") + "^v^"
                  + supplyTable.getValueStr(incRow, "tranType") + "^v^"
                  + supplyTable.getValueStr(incRow, "tranId") + "^v^"
                  + supplyTable.getValueStr(incRow, "proId") + "^v^"
                  + supplyTable.getValueStr(incRow, "lot") + "^v^"
                  + supplyTable.getValueStr(incRow, "pproId");
              return supplyKey.equals(demandKey);
            }
          };
          supplyAppend.action();
          this.setVariable("showSupplyResultIndex", rowIndex);
          this.setVariable("showSupplyResultTable", true);

        }
        // Runs on both branches so that showing and hiding both reach the page.
        WebUtil.update("mrpSupplyPanel");

      }
    } else if (command.equals("tranListBtn")) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable gent = this.getEntity().getData("prqdemandgent");
      // An empty copy of prqdemandgent's columns collects the matched rows for the browse dialog.
      SqlTable tempGent = gent.genEmptyTable();

      // This key omits qtyTypeId, so generated rows match on transaction, product, lot and parent
      // product across every quantity type.
      String demandKey =
          getMainFooter().getValueStr(rowIndex, "tranType") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "tranId") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "proId") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "lot") + "^v^"
              + getMainFooter().getValueStr(rowIndex, "pproId");

      ITableAppend supplyAppend = new TableAppendAuto(tempGent, gent) {
        public boolean condition() {
          String supplyKey =
              gent.getValueStr(incRow, "tranType") + "^v^"
                  + gent.getValueStr(incRow, "tranId") + "^v^"
                  + gent.getValueStr(incRow, "proId") + "^v^"
                  + gent.getValueStr(incRow, "lot") + "^v^"
                  + gent.getValueStr(incRow, "pproId");
          return supplyKey.equals(demandKey);
        }
      };
      supplyAppend.action();

      BrowserData browse = new BrowserData();
      browse.setBrowseData(tempGent);
      browse.setTitle(CawGlobal.getMess("ce01_prq.batchGenTranList"));
      List<BrowseItem> browseItems = ListLib.newList();

      browseItems.add(new BrowseItem("genType", "cawCombo",
          "ce01_prq.genType", "bsflow_allModule"));

      BrowseItem item = new BrowseItem("genId", "cawLookup",
              "ce01_prq.genId", "erp_import_id");
      // genId's lookup type is taken from each row's genType value.
      item.setLookupField("genType");
      browseItems.add(item);
      browseItems.add(new BrowseItem("qty", "cawNum",
          "ce01_core.qty", "n_number15_8"));
      browseItems.add(new BrowseItem("unitId", "cawLookup",
          "ce01_core.unit", "proUnit"));

      browse.setBrowseItems(browseItems);
      MacWebUtil.showBrowseDialog(getModule(), browse);




    }

  }

  @Override
  public boolean beforeFooterAddRow(String tableName, int rowIndex) {
    // Rows cannot be added from the footer to either the demand table or the supply view.
    if(isIn(tableName,"prqdemandt","showSupplyTable")){
      return false;
    }
    return super.beforeFooterAddRow(tableName, rowIndex);
  }

  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    // Supply view rows cannot be deleted, while demand-table deletes fall through to the default
    // behaviour.
    if(isIn(tableName,"showSupplyTable")){
      return false;
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    if(isIn(tableName,"prqdemandt")){
      // Each id column takes its lookup type from its paired type column in the same row: genId
      // uses genType, and tranId uses tranType.
      if(columnName.equals("genId")){
        return getEntity().getData("prqdemandt").getValueStr(rowIndex, "genType");
      }else if(columnName.equals("tranId")){
        return getEntity().getData("prqdemandt").getValueStr(rowIndex, "tranType");
      }
    }else if(isIn(tableName,"showSupplyTable")){
      if(columnName.equals("tranId")){
        return getShowSupplyTable().getValueStr(rowIndex, "tranType");
      }else if(columnName.equals("sTranId")){
        return getShowSupplyTable().getValueStr(rowIndex, "sTranType");
      }
    }
    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if(isIn(tableName,"prqdemandt") && columnName.equals("completed")){
      // completed is editable only if it was false when loaded, so a row that came in completed
      // stays locked.
      return !getEntity().getData("prqdemandt").getBoolean(rowIndex, "orgCompleted");
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }



  public List<MessComboOption> getAllModuleList() {
    return allModuleList;
  }
}
