/*
 * Lets the QC and "aso" document screens fill their footer lines from customer consignment orders.
 * Lookup filters for the source-document and product columns are built from header row 1 (date,
 * virtual department, customer, currency, product). Picked rows are checked for a single flow type
 * and virtual department, and for "aso" also a single customer and currency. Accepted rows go to
 * whichever module bean is current. Per-footer-table state, such as lookup types, the picked row
 * index and load flags, lives in view variables keyed by getFTName(). A source pick assigns the
 * header, clears the row, stores the list and row index, then runs the loading option; the product
 * dialog callback later reads that stored row index.
 */
package com.zaldator.erp.consign.bean.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.IQcDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.module.AdvancedShipOutBean;
import com.zaldator.erp.trdg.bean.view.module.QcBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Passes itself to TradeWebUtil.askLoadingOption as the callback, so the loading-option, decimal
 * and source-lookup-type methods below are driven from there.
 */
public class QcExtensionListener extends MacModuleRecordViewListener implements LoadingOption,
    ITradingHelper, IQcDecorator {

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    // Adds conditions only for lookups raised from the mainFooter table; header values always come
    // from row 1 of the main data, since rows are 1-based.
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();

    if (compId.equals("mainFooter")) {
      int index = event.getLookupAction().getRowIndex();
      String lookupType = event.getLookupAction().getLookupType();

      if ("consignMultico".equals(lookupType)) {
        // Only consignments dated on or before this document's date are offered.
        appendConds.add(
            ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

        long virDeptId = getMainData().getLong(1, "virDeptId");
        // The virtual department filter applies only when the business entity uses virtual
        // department source ids and the header has one; 0 means none is set.
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }

        // only lookup customer consignment
        String asnRefType = getMainData().getValueStr(1, "asnRefType");
        if (asnRefType.equals("cus")) {
          long asnRefId = getMainData().getLong(1, "asnRefId");
          if (asnRefId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("cusId", "=", asnRefId + ""));
          }

          if (getModule().equals("aso")) {
            long curId = getMainData().getLong(1, "curId");
            if (curId != 0) {
              appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
            }
          } else {
            // The product is read from the header here, not from the footer row.
            long proId = getMainData().getLong(1, "proId"); // for qc
            // return only orders with qcRequired
            StringBuilder sb = new StringBuilder();
            // The subquery keeps only headers that have at least one qcRequired line, narrowed to
            // the header product when one is set. For proId 42 it reads " exists (select 1 from
            // consigncot where #consignMultico#.id = consigncot.hId and consigncot.qcRequired = 1
            // and consigncot.proId = 42 )".
            sb.append(" exists (select 1 from consigncot");
            sb.append(" where #" + lookupType + "#.id = consigncot.hId");
            sb.append(" and consigncot.qcRequired = 1");
            if (proId != 0) {
              sb.append(" and consigncot.proId = " + proId);
            }
            sb.append(" )");
            appendConds.add(ErpQueryUtil.simpleCond(sb.toString()));
          }
        } else {
          // "1 = 2" is never true, so when the header does not reference a customer the lookup
          // returns no rows.
          appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
        }
      } else if ("consignCofooter".equals(lookupType)) {
        // Product lookups share their filter with auto-loading through addProIdLookupCond.
        addProIdLookupCond(appendConds, lookupType, index);
      }
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    // Extra checks run only for picks from the asit table's sourceId column under consignMultico
    // or its proId column under consignCofooter. Every other case, and any pick that passes, falls
    // through to the superclass check.
    if (ve.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();

      if ("asit".equals(eTable.getTableName())
          && (
          (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] {"consignMultico"})) ||
              (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] {"consignCofooter"}))
      )) {
        SqlTable porList = eTable.getLookupResult();

        if (porList != null && porList.size() > 0) {
          // Rejects a selection whose flowTypeId values clash under the row's sourceType.
          if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(
              eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
            MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_core.multipleDoctypeWarning"});
            return false;
          }

          // to check same vir dept id
          SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
          if (TradeUtil.useVirDeptSourceId(getBeId())
              && (virDeptList == null || virDeptList.size() > 1)) {
            MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_core.differentVirDept"});
            return false;
          }

          if (getModule().equals("aso")) {
            if (
                (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] {"consignMultico"})) ||
                    (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] {"consignCofooter"}))
            ) {
              // to check same customer
              SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, "cusId");
              // For "aso" every picked row must share one customer and one currency. Picks with
              // cusId 3, 3, 8 give 2 distinct rows and fail.
              if (cusList == null || cusList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_trdg.multipleCusWarning"});
                return false;
              }

              // to check same currency
              SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
              if (curList == null || curList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_trdg.differentCurSO"});
                return false;
              }
            }
          }
        }
      }
    }
    return super.validateValue(ve);
  }

  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    // Only the mainFooter table is handled; the cell's row id is turned into a row index for the
    // SqlTable calls.
    if (component.getId().equals("mainFooter")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if ("proId".equals(eTable.getCellColumnName())) {
        SqlTable proList = eTable.getLookupResult();

        if (proList != null && proList.size() > 0) {
          // Product picks made through consignCofooter are copied into the row at once, with no
          // loading-option step.
          if (MacUtil.isIn(getVarProIdLookupType(), new String[] {"consignCofooter"})) {
            assign_footer(rowIndex, eTable, proList);
          }
        }
      } else if ("sourceId".equals(columnName)) {
        SqlTable lookupList = eTable.getLookupResult();
        if (lookupList != null && lookupList.size() > 0) {
          String lookupType = getVarSourceIdLookupType();

          if (MacUtil.isIn(lookupType, new String[] {"consignMultico"})) {
            // flowTypeId is read before assign_header, which can change the header. The flag
            // passed on is true when the value is the same after the header is assigned.
            long bsFlowType = getMainData().getLong(1, "flowTypeId");
            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
            // The row is cleared after the header is assigned, so product data from an earlier
            // source does not stay in the row.
            clearMainFooterInfo(rowIndex);
            // The list and row index are kept in view variables for the loading-option handlers
            // and for dialogCallback, which reads the row index back.
            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
            setVariable(getFTName() + "_rowIndex", rowIndex);

            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));

          }
        }

      }
    }
  }

  public void dialogCallback(ViewActionEvent vae) {
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();

    // Only the product-lookup dialog for this footer table is handled; the footer is assigned only
    // when the dialog closes with OK and returns rows.
    if (MacUtil.isIn(dialogName, new String[] {getFTName() + "_proId_consignCofooter"})) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
        SqlTable lookupResult = (SqlTable) retMap.get("data");

        if (lookupResult != null && lookupResult.size() > 0) {
          EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
          // The stored row index picks the target row. runUdfUpdate then reacts to the new proId
          // and partialUpdateEditTable redraws the table.
          assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
          MacWebUtil.runUdfUpdate(eTable, "proId", getController());
          MacWebUtil.partialUpdateEditTable(eTable);
        }
      }

      // Discount and remarks are applied whenever this dialog closes, even if it was not OK, as
      // long as the load flag is set and the stored table exists.
      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
        assign_disc((SqlTable) getVariable("discTable"));
      }

      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))
          && getVariable("remTable") != null && getVariable("remTableName") != null) {
        assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
      }
    }
  }

  /**
   * Hands the picked source documents to the current module bean: QcBean for "qc",
   * AdvancedShipOutBean for "aso". Nothing happens for other modules or when no bean instance is
   * found.
   */
  public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
    if (getModule().equals("qc")) {
      QcBean curBean = (QcBean) MacBeanUtil.getCurrentBeanInstance("trdgQcBean");
      if (curBean != null) {
        curBean.assign_header(sourceType, lookupList, lookupType);
      }
    } else if (getModule().equals("aso")) {
      AdvancedShipOutBean curBean = (AdvancedShipOutBean) MacBeanUtil
          .getCurrentBeanInstance("trdgAdvancedShipOut");
      if (curBean != null) {
        curBean.assign_header(sourceType, lookupList, lookupType);
      }
    }
  }

  /**
   * Same dispatch for footer rows; the QC bean takes an extra false argument that the ship-out
   * bean has no slot for.
   */
  public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
    if (getModule().equals("qc")) {
      QcBean curBean = (QcBean) MacBeanUtil.getCurrentBeanInstance(("trdgQcBean"));
      if (curBean != null) {
        curBean.assign_footer(rowIndex, eTable, lookupResult, false);
      }
    } else if (getModule().equals("aso")) {
      AdvancedShipOutBean curBean = (AdvancedShipOutBean) MacBeanUtil
          .getCurrentBeanInstance("trdgAdvancedShipOut");
      if (curBean != null) {
        curBean.assign_footer(rowIndex, eTable, lookupResult);
      }
    }
  }

  /**
   * Remarks and discounts (next method) exist only on the ship-out bean, so QC ignores them.
   */
  public void assign_remarks(SqlTable remTable, String remName) {
    if (getModule().equals("aso")) {
      AdvancedShipOutBean curBean = (AdvancedShipOutBean) MacBeanUtil
          .getCurrentBeanInstance("trdgAdvancedShipOut");
      if (curBean != null) {
        curBean.assign_remarks(remTable, remName);
      }
    }
  }

  public void assign_disc(SqlTable disc) {
    if (getModule().equals("aso")) {
      AdvancedShipOutBean curBean = (AdvancedShipOutBean) MacBeanUtil
          .getCurrentBeanInstance("trdgAdvancedShipOut");
      if (curBean != null) {
        curBean.assign_disc(disc);
      }
    }
  }

  public String getVarProIdLookupType() {
    // Reads the lookup type recorded for the current footer table's proId column; the sourceId
    // variant below works the same way.
    return ConvertLib.toString(getVariable(getFTName() + "_proId_lookupType"));
  }

  public String getVarSourceIdLookupType() {
    return ConvertLib.toString(getVariable(getFTName() + "_sourceId_lookupType"));
  }

  public void clearMainFooterInfo(int rowIndex) {
    clearMainFooterInfo(getMainFooter(), null, rowIndex);
  }

  /**
   * mLotno may be null, as the one-argument overload passes. After the shared clearing, pproId is
   * also reset to 0.
   */
  public void clearMainFooterInfo(SqlTable mFooter, SqlTable mLotno, int rowIndex) {
    TradeBeanUtil.clearMainFooterInfo(mFooter, mLotno, rowIndex);
    mFooter.setValue(rowIndex, "pproId", 0);
  }

  public void askLoadingOption(String sourceType, boolean changedFlowType) {
    // Shows the loading-option dialog, with this listener as its callback, when the module and
    // source type need it; otherwise applies the loading choice directly.
    if (needAskLoadingOption(sourceType)) {
      TradeWebUtil.askLoadingOption(this, getModule(), getFTName(), sourceType, changedFlowType);
    } else {
      TradeWebUtil.handleLoadingProOption(getModule(), getFTName(), sourceType, changedFlowType);
    }
  }

  public boolean needAskLoadingOption(String sourceType) {
    return TradeBeanUtil.needAskLoadingOption(getModule(), sourceType);
  }

  public int getUpDecimal() {
    // Unit price, unit cost and quantity decimals come from the business entity settings; quantity
    // also depends on the module.
    return TradeUtil.getUpDecimal(getBeId());
  }

  public int getUcDecimal() {
    return TradeUtil.getUcDecimal(getBeId());
  }

  @Override
  public int getQtyDecimal() {
    return TradeUtil.getQtyDecimal(getBeId(), getModule());
  }

  public String getSourceKeyLookupType(String sourceType) {
    return BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
  }

  public String getSourceTranLookupType(String sourceType) {
    return BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
  }

  public void additionOption(CawDialog dialog) {

  }

  public void handleLoadingDisc(String sourceType, SqlTable lookupList) {
  }

  public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
    // Remarks are loaded only for "aso" documents sourced from "consignCo".
    if (getModule().equals("aso") && sourceType.equals("consignCo")) {
      if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
        String idList = "";

        // Rows are 1-based. Ids 10 and 12 build "10,12,", and the trailing comma is cut before the
        // remarks query.
        for (int i = 1; i <= lookupSourceIdList.size(); i++) {
          idList += lookupSourceIdList.getLong(i, "id") + ",";
        }

        if (idList.length() > 0) {
          String mainTableName = "consignmainco";
          String remName = "consignremco";
          // Remarks are read from the consignment header and remark tables for those ids, then
          // handed to the ship-out bean.
          SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));

          assign_remarks(remTable, remName);
        }
      }
    }
  }

  public void updateMainFooterBySourceId(EditTable eTable, boolean changedFlowType) {

  }

  public void addAutoLoadFooterCond(List<FormatCond> appendConds, String field, int rowIndex, JSONObject params) {
    // Auto-loading uses the same product filter as the manual lookup; params is not used.
    if ("consignCofooter".equals(field)) {
      addProIdLookupCond(appendConds, field, rowIndex);
    }
  }

  public void autoLoadAssignFooter(int rowIndex, EditTable eTable, SqlTable lookupTable,
      String field, JSONObject params) {
    // Auto-loaded rows are written through the same module dispatch as manual product picks.
    if (MacUtil.isIn(field, new String[] {"consignCofooter"})) {
      assign_footer(rowIndex, eTable, lookupTable);
    }
  }

  public void addProIdLookupCond(List<FormatCond> appendConds, String field, int rowIndex) {
    // Header-level fields are reached through this path from each footer line to its consignment
    // header. qcRequired, hId and proId are on the line itself and take no prefix.
    String prefix = "consignCofooter.hId.consignMultico.";
    appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

    long virDeptId = getMainData().getLong(1, "virDeptId");
    if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
      appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
    }

    String asnRefType = getMainData().getValueStr(1, "asnRefType");
    long asnRefId = getMainData().getLong(1, "asnRefId");
    // A non-customer reference adds the never-true "1 = 2" further down, so no lines are found;
    // the customer filter is skipped when asnRefId is 0.
    if (asnRefType.equals("cus")) {
      if (asnRefId != 0) {
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "=", asnRefId + ""));
      }

      if (getModule().equals("aso")) {
        long curId = getMainData().getLong(1, "curId");
        if (curId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
        }
      } else {
        // For QC, only lines flagged as needing QC are offered.
        appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "1"));
      }
    } else {
      appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
    }

    // When the footer row already names a source document, only that document's lines are offered.
    long sourceId = getMainFooter().getLong(rowIndex, "sourceId");
    if (sourceId != 0) {
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=", sourceId + ""));
    }

    // The header product, when set, limits the lines to that product.
    long proId = getMainData().getLong(1, "proId");
    if (proId != 0) {
      appendConds.add(ErpQueryUtil.simpleCond("proId", "=", proId + ""));
    }
  }
}
