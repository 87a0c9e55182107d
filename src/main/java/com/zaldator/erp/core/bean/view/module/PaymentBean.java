/*
 * Backs the payment view and keeps its "paymentaccount" detail table, where each row pairs a chart
 * of account set (coaSetId) with an account (accId), in step with the readable descriptions of
 * both. After each create, read or refresh, prepareData adds two description columns and
 * updateDesc fills them with one batch search per referenced table. When the user edits a row,
 * valueChange rewrites the dependent columns. lookupParameter narrows the account lookup to the
 * row's set and requests the set fields that valueChange copies from it. Duplicated rows start
 * with both choices cleared.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "corePayment")
@ViewScoped
public class PaymentBean extends MacModuleBean implements Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public void initialized() {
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
    prepareData(action);
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * The loaded table has no coaSetDesc or accDesc columns, so they must be added before updateDesc
   * writes into them.
   */
  private void prepareData(ModuleAction action) {
    SqlTable paymentaccount = this.getEntity().getData("paymentaccount");
    paymentaccount.addField(new SqlTableField("coaSetDesc", String.class));
    paymentaccount.addField(new SqlTableField("accDesc", String.class));
    updateDesc();
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    boolean result = super.validateValue(ve);

    return result;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    String compId = vce.getComponent().getId();

    if (compId.equals("paymentaccount")) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable paymentaccount = this.getEntity().getData("paymentaccount");

      // A new set clears the account and its description, since the old account may not belong to
      // that set.
      if (eTable.getCellColumnName().equals("coaSetId")) {
        SqlTable lookupData = eTable.getLookupResult();
        if (lookupData != null && lookupData.size() > 0) {
          // A lookup can return several sets; assignCoaSet puts the first into this row and adds
          // rows for the rest.
          assignCoaSet(lookupData, eTable, rowIndex);
        } else {
          paymentaccount.setValue(rowIndex, "coaSetDesc", "");
        }
        paymentaccount.setValue(rowIndex, "accId", "");
        paymentaccount.setValue(rowIndex, "accDesc", "");
      } else if (eTable.getCellColumnName().equals("accId")) {
        SqlTable lookupData = eTable.getLookupResult();
        if (lookupData != null && lookupData.size() > 0) {
          // Lookup results are 1-based, so row 1 is the chosen account.
          paymentaccount.setValue(rowIndex, "accDesc", MacBeanUtil.getI18nValueStr("chacc", lookupData, 1, "desc"));
          //update coa Set desc in payment account table too if added by account
          if (paymentaccount.getLong(rowIndex, "coaSetId") == 0) {
            String prefix = "account.coaSetId.coaSet.";
            paymentaccount.setValue(rowIndex, "coaSetId", lookupData.getValue(1, prefix + "id"));
            // With i18n on for the coaset description, the translated value sits in the column
            // with the "__lang" suffix.
            String descName = prefix + "desc" + (MessLib.isUseI18n("coaset", "desc") ? "__lang" : "");
            paymentaccount.setValue(rowIndex, "coaSetDesc", lookupData.getValue(1, descName));
            this.setLookupShow(true, "coaSet", lookupData, 1, prefix);
          }
        } else {
          paymentaccount.setValue(rowIndex, "accDesc", "");
        }
      }
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {

    StParameter param = (StParameter) event.getSource();
    // get append parameter ...
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();

    if ("paymentaccount".equals(compId)) {
      String columnName = event.getLookupAction().getFrom();
      if ("accId".equals(columnName)) {
        // limit the account lookup to the row's chart of account set
        int index = event.getLookupAction().getRowIndex();
        // Read from the row that opened the lookup, not the current cell row.
        long coaSetId = this.getEntity().getData("paymentaccount").getLong(index, "coaSetId");
        // the account's chart, which valueChange takes over when the row has none yet
        for (String field : new String[]{"id", "code", "desc"}) {
          param.addExtraField("account.coaSetId.coaSet." + field);
        }
        // Zero means no set chosen, so the account lookup stays unrestricted.
        if (coaSetId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
        }
      }
    }
  }

  /**
   * Clears the chart of account set and account of a duplicated payment account row.
   */
  @Override
  public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
    super.afterFooterDupRow(tableName, orgIndex, tarIndex);
    if (tableName.equals("paymentaccount")) {
      SqlTable paymentaccount = this.getEntity().getData(tableName);
      // Ids go back to 0, so lookupParameter treats the copy as having no set and valueChange can
      // fill it again.
      paymentaccount.setValue(tarIndex, "coaSetId", 0);
      paymentaccount.setValue(tarIndex, "coaSetDesc", "");
      paymentaccount.setValue(tarIndex, "accId", 0);
      paymentaccount.setValue(tarIndex, "accDesc", "");
    }
  }

  /**
   * Fills coaSetDesc and accDesc for every row with two searches in total, not one per row. Ids
   * are collected row by row, zeros and duplicates included. Each result is indexed by its id as a
   * string and then sought with the row's id read the same way. For example, a row with coaSetId 7
   * finds the coaSet row whose id is "7", say row 3, and copies that row's description. Rows whose
   * id is not found keep their current description.
   */
  private void updateDesc() {
    SqlTable paymentaccount = this.getEntity().getData("paymentaccount");

    if (paymentaccount != null && paymentaccount.size() > 0) {
      List<Long> coaSetList = new ArrayList<Long>();
      List<Long> accList = new ArrayList<Long>();

      for (int i = 1; i <= paymentaccount.size(); i++) {
        coaSetList.add(paymentaccount.getLong(i, "coaSetId"));
        accList.add(paymentaccount.getLong(i, "accId"));
      }

      // coaSet
      SqlTable coaSet = ErpQueryUtil.searchData("coaSet", coaSetList);
      TableStaticIndexAdapter coaSetStaticIndex = new TableStaticIndexAdapter(coaSet) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "id");
        }
      };

      // The index must be built by action() before any seek.
      coaSetStaticIndex.action();

      int paymentaccountIndex = 0;
      for (int i = 1; i <= paymentaccount.size(); i++) {
        paymentaccountIndex = coaSetStaticIndex.seek(paymentaccount.getValueStr(i, "coaSetId"));
        // A result of 0 or less means no match.
        if (paymentaccountIndex > 0) {
          paymentaccount.setValue(i, "coaSetDesc", MacBeanUtil.getI18nValueStr("coaset", coaSet, paymentaccountIndex, "desc"));
        }
      }

      // acc
      SqlTable acc = ErpQueryUtil.searchData("account", accList);
      TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(acc) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "id");
        }
      };

      accStaticIndex.action();

      paymentaccountIndex = 0;
      for (int i = 1; i <= paymentaccount.size(); i++) {
        paymentaccountIndex = accStaticIndex.seek(paymentaccount.getValueStr(i, "accId"));
        if (paymentaccountIndex > 0) {
          paymentaccount.setValue(i, "accDesc", MacBeanUtil.getI18nValueStr("chacc", acc, paymentaccountIndex, "desc"));
        }
      }
    }
  }

  /**
   * Writes each lookup row into the table. The first goes into rowIndex, and each further one goes
   * into a row added through the table model's addRow event. If adding fails, that lookup row is
   * skipped. For example, three sets picked on row 4 fill row 4 and two new rows.
   */
  public void assignCoaSet(SqlTable lookupResult, EditTable eTable, int rowIndex) {
    SqlTable paymentaccount = this.getEntity().getData("paymentaccount");
    if (lookupResult != null && lookupResult.size() > 0) {
      for (int i = 1; i <= lookupResult.size(); i++) {
        // each further lookup row goes into a newly added table row
        if (i != 1) {
          boolean flag = getTableModel("paymentaccount").triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          // After the add, the edit table reports the new row's index, which becomes the target.
          rowIndex = eTable.getNewIndex();
        }

        paymentaccount.setValue(rowIndex, "coaSetId", lookupResult.getValue(i, "id"));
        paymentaccount.setValue(rowIndex, "coaSetDesc", MacBeanUtil.getI18nValueStr("coaset", lookupResult, i, "desc"));
        // Hands the same lookup row to the table model so it can apply its own lookup assignments
        // to the target row.
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
      }
    }
  }
}
