/*
 * View-scoped JSF bean for a bank module whose footer table "acbankt" holds accounts, each tied to
 * a chart-of-accounts set (coaSetId). After a create, a refresh or a read that reports success, it
 * adds a display column "accDesc" and refills it from accId. Account lookups are limited to bank
 * or cash accounts of the row's coaSetId. Picking several accounts fills the current row and
 * appends one row per extra pick, then warns about repeated accounts. Only one row may be default,
 * and a default row cannot be expired.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acBank")
@ViewScoped
public class BankBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  @Override
  protected void initialized() {
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // prepareData runs only when the read action reports status true, so a failed read leaves the
    // table as it was.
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
    prepareUIData(action);

  }

  private void prepareUIData(ModuleAction action) {
    SqlTable acbankt = getEntity().getData("acbankt");
    // The description column is added here so that refreshFooterDesc has a field to fill from each
    // row's accId.
    acbankt.addField(new SqlTableField("accDesc", String.class));

    refreshFooterDesc();
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);

  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    String compId = event.getComponentId();
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    if ("acbankt".equals(compId)) {
      int index = event.getLookupAction().getRowIndex();
      SqlTable acbankt = getEntity().getData("acbankt");
      String columnName = event.getLookupAction().getFrom();
      if ("accId".equals(columnName)) {
        // Concatenating with "" turns the id into its decimal text (12 becomes "12"), so the
        // lookup lists only accounts of this row's set.
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", acbankt.getLong(index, "coaSetId") + ""));
        // Of those, only accounts flagged as bank or cash accounts are offered.
        appendConds.add(ErpQueryUtil.simpleCond("#account#.bankAcc = 1 or #account#.cashAcc = 1"));
      }
    }
  }


  @Override
  public boolean validateValue(ValidateEvent ve) {
    if (ve.getComponent().getId().equals("acbankt")) {
      EditTable eTable = (EditTable) ve.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable acbankt = getEntity().getData("acbankt");
      // only one row may be marked as default: clear the previous one
      if(isIn(eTable.getCellColumnName(), new String[]{"default"})) {
        // Only ticking the box clears the other rows; unticking it changes nothing else.
        if(ConvertLib.toBoolean(ve.getNewValue())) {
          // Rows are numbered from 1 to size inclusive; the break stops at the first other default
          // found, since at most one can exist.
          for (int i = 1; i <= acbankt.size(); i++) {
            if(acbankt.getBoolean(i, eTable.getCellColumnName()) && i != rowIndex) {
              acbankt.setBoolean(i, eTable.getCellColumnName(), false);
              eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
              break;
            }
          }
        }
      }
    }

    // The superclass validation still runs and decides the result.
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    if (component.getId().equals("acbankt")) {
      EditTable eTable = (EditTable) vce.getComponent();
      final String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable myTable = eTable.getLookupResult();
      SqlTable acbankt = getEntity().getData("acbankt");
      if (MacUtil.isIn(columnName, new String[]{"accId"})) {
        if (myTable != null && myTable.size() > 0) {
          load_acc(eTable, myTable, rowIndex);
        } else {
          // An empty lookup result blanks the description so it does not keep the text of the
          // previous account.
          acbankt.setString(rowIndex, "accDesc", "");
        }
      } else if (MacUtil.isIn(columnName, new String[]{"default"})) {
        if(acbankt.getBoolean(rowIndex, "default")) {
          // A default row is forced to not expired; footerCellEditable then locks that cell for as
          // long as the row stays default.
          acbankt.setValue(rowIndex, "expired", false);
          MacWebUtil.reloadEditTable("acbankt");
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String action = vae.getActionCommand();
    if ("langChanged".equals(action)) {
      // Descriptions are filled again so they follow the newly chosen language.
      refreshFooterDesc();
    }
  }

  @Override
  public void afterFooterDelete(String tableName) {

  }

  @Override
  public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
    super.afterFooterDupRow(tableName, orgIndex, tarIndex);
  }

  /**
   * Writes each lookup result row into acbankt starting at rowIndex, then checks the touched rows
   * for duplicates and redraws the table.
   */
  public void load_acc(EditTable eTable, SqlTable myTable, int rowIndex) {
    final String tableName = eTable.getTableName();
    SqlTable acbankt = getEntity().getData("acbankt");
    eTable.setCellRowid(getTableModel(tableName).getRowId(rowIndex));
    eTable.fireTableRowUpdate(eTable.getCellRowid());
    // The coaSetId of the starting row is copied to every row added below it.
    long coaSetId = acbankt.getLong(rowIndex, "coaSetId");
    int beginIndex = rowIndex;
    if (myTable != null && myTable.size() > 0) {
      // the first selected account fills the current row, each further one gets a new row
      for (int i = 1; i <= myTable.size(); i++) {
        if (i != 1) {
          boolean flag = getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
          // If adding a row is refused, rowIndex is not advanced and this pick is skipped; the
          // next pick tries to add a row again. With three picks on row 4 and no refusals, rows 4,
          // 5 and 6 are filled.
          if (!flag) {
            continue;
          }
          rowIndex++;
        }
        acbankt.setValue(rowIndex, "coaSetId", coaSetId);
        acbankt.setValue(rowIndex, "accId", myTable.getLong(i, "id"));
        acbankt.setValue(rowIndex, "accDesc", MacBeanUtil.getI18nValueStr("chacc", myTable, i, "desc"));
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, myTable, i);
      }
    }
    // Only the rows written here are checked, each against the whole table.
    check_dup_acc(eTable, beginIndex, rowIndex);
    MacWebUtil.reloadEditTable("acbankt");
  }

  public void refreshFooterDesc() {
    MacBeanUtil
        .refreshFooterDesc(getEntity().getData("acbankt"), "accId", "accDesc", "nGroupAcc");
    MacWebUtil.reloadEditTable("acbankt");
  }

  public void check_dup_acc(EditTable eTable, int beginIndex, int endIndex) {
    SqlTable acbankt = getEntity().getData("acbankt");
    for (int rowIndex = beginIndex; rowIndex <= endIndex; rowIndex++) {
      long coaSetId = acbankt.getLong(rowIndex, "coaSetId");
      long accId = acbankt.getLong(rowIndex, "accId");
      for (int i = 1; i <= acbankt.size(); i++) {
        // accId must be positive, so rows without an account (accId 0) are never reported as
        // duplicates of each other.
        if ((i != rowIndex && coaSetId == acbankt.getLong(i, "coaSetId")) && accId > 0
            && (accId == acbankt.getLong(i, "accId"))) {
          MacWebUtil.addValidateMessage(eTable, new String[]{"ce01_ac.dupBankRow"});
          // One message per duplicated row is enough, so the inner scan stops at the first match.
          break;
        }
      }
    }
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if(tableName.equals("acbankt")) {
      if(columnName.equals("coaSetId")) {
        // When isBESeparate holds, coaSetId is locked because footerDefault fills it.
        return !MacUtil.isBESeparate(getModule());
      } else if(columnName.equals("expired")) {
        // Expired is editable only on rows that are not the default.
        return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
      }
    }
    return true;
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    if ("acbankt".equals(tableName) && MacUtil.isBESeparate(getModule())) {
      // New rows get the coaSetId that MacUtil derives from getBeId().
      getEntity().getData("acbankt").setValue(rowIndex, "coaSetId", MacUtil.getCoaSetId(getBeId()));
    }
  }
}
