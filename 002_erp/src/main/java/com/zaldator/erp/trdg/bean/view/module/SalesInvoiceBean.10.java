package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener{


  /**
   * Appends one sidepo row per lookup result row (lookup rows are 1-based, 1..size) and fills it
   * from that row; an empty lookup result adds no filled rows.
   */
  public void assign_depofooter(SqlTable lookupResult, EditTable eTable) {
    final SqlTable sidepo = getEntity().getData("sidepo");
    int rowIndex = sidepo.size();
    for (int i = 1; i <= lookupResult.size(); i++) {
      boolean flag =
          getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
      // When the addRow event is refused, that lookup row is skipped and the loop goes on with the
      // next one.
      if (flag) {
        rowIndex = eTable.getNewIndex();


        sidepo.setValue(rowIndex, "apply", true);
        sidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
        String sTranLookup = "recRegInfo";
        String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
        sidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
        sidepo.setValue(rowIndex, "refType", lookupResult.getString(i, "refType"));
        sidepo.setValue(rowIndex, "refTypeMess", MacBeanUtil.getModuleMess(lookupResult.getString(i, "refType")));
        sidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

        // Both calls' return values are discarded; they are run only for their effect on the
        // lookup DTO state.
        MacUtil.containsDtoKey(sTranLookup, lookupResult.getLong(i, "sTranId"));
        StLookupLib.getDto(sTranLookup, lookupResult.getLong(i, "sTranId"));
        sidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));

        MacUtil.containsDtoKey(sorLookup, lookupResult.getLong(i, "sorId"));
        StLookupLib.getDto(sorLookup, lookupResult.getLong(i, "sorId"));
        sidepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));

        sidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
        sidepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
        // rate is the current rate for the currency, while depositRate keeps the rate stored on
        // the deposit, so the two domestic amounts below can differ.
        sidepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
        sidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
        sidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
        sidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
        sidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

        for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
          sidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
        }
        // the deposit applied is capped by both the invoice amount and the deposit balance
        if (getMainData().getDouble(1, "amt") > sidepo.getDouble(rowIndex, "depoBal")) {
          sidepo.setValue(rowIndex, "depoAmt",
                  sidepo.getDouble(rowIndex, "depoBal"));
        } else if (getMainData().getDouble(1, "amt") > 0) {
          sidepo.setValue(rowIndex, "depoAmt", getMainData().getDouble(1, "amt"));
        } else {
          sidepo.setValue(rowIndex, "depoAmt", 0);
        }
        // Example: depoAmt 300 at depositRate 7.8 gives domDepoAmt 2340, rounded to
        // getAmtDecimal() places.
        sidepo.setValue(rowIndex, "domDepoAmt", MathLib.round((double) sidepo.getValue(rowIndex, "depoAmt")
                * sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
        sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round((double) sidepo.getValue(rowIndex, "depoAmt")
                * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
        // Runs after the explicit setValue calls, so any column it also assigns takes the lookup
        // value.
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
        eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
      }
    }
    // Adds one more row after the loop, even when the lookup result is empty.
    getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
    MacWebUtil.reloadEditTable("sidepo");
  }

}
