/*
 * Backs the purchase-invoice screen as a view-scoped JSF bean built on MacCalcModuleBean. It edits
 * a header row (row 1 of getMainData), the invoice lines "apt", charge and discount lines
 * "pidisc", deposit-application lines "pidepo" and remarks "remtap", answering lifecycle hooks,
 * lookups, validation, value changes and dialog callbacks. Source documents picked in a lookup
 * pass through assign_header and assign_footer into apt rows, then through per-row calc delegate
 * calls and calc_invamt. calc_invamt drives calc_adisc and calc_finalamt, which set the header amt
 * to ttlAmt + ttlCharge − ttlDisc − depoAmt. State that must survive between requests sits in
 * controller variables (old header values before a confirm dialog, lookup lists, the active row,
 * loaded source tables) and in the currentRowIndex and lookupData fields, so callbacks depend on
 * what earlier handlers stored; loadBatchGenData builds a whole invoice from one batch source
 * table.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgPurchaseInvoice")
@ViewScoped
public class PurchaseInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

  private static final long serialVersionUID = 1L;
  /**
   * Row index of the line being worked on. lookupParameter, valueChange and the tablelookup dialog
   * callback set it, and assign_depofooter writes its first lookup row at this index, so it has to
   * be set before that call.
   */
  private int currentRowIndex = 0;
  /**
   * Lookup result from the last refCode change or tablelookup dialog; set to null when the dialog
   * returned no result map.
   */
  private SqlTable lookupData = null;
  /**
   * True when the "ce01_ac" app is registered, as set in initialized; exposed through getEditable
   * and setEditable.
   */
  private boolean editable = false;
  /**
   * Account ids returned by MacBeanUtil.getAccountList when the "ce01_ac" app exists. The
   * pidisc_accDesc dialog callback hands them to assignAccount, starting at the row after
   * currentRowIndex, and keeps whatever list comes back.
   */
  List<Long> accList = new ArrayList<>();
  /**
   * Label text rebuilt by updateLabel from a message plus the domestic currency symbol, so it
   * follows a language or business-entity change.
   */
  private String depoAmtLabel = "";
  private String curDepoAmtLabel = "";
  /**
   * Source types whose lines may carry an editable reDelivery flag; footerCellEditable and
   * updateReDelivery read it through getReDeliveryType, and setReDeliveryType can swap the list.
   */
  String[] reDeliveryType = {"po", "asi", "qc", "an", "pret", "pi"};

  @Override
  protected void initialized() {
    // super runs first so the module data exists before labels and helpers are set up.
    super.initialized();
    updateLabel();
    // Both helpers are stored as controller variables, and their getters read them back from
    // there. Every later hook that calls getPayMethodHelper or getDepositApplicationHelper relies
    // on this step, and each helper is bound to its own table ("pihp", "pidepo") and the amount
    // decimals.
    PayMethodHelper paymethod = new PayMethodHelper(getModuleController(), "pihp", getAmtDecimal());
    controller.setVariable("payMethodHelper", paymethod);

    DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(),
          "pidepo", getAmtDecimal());
    controller.setVariable("DepositApplicationHelper", depoInfo);

    // Presence of the "ce01_ac" app decides editability here and also gates deposit-line checks
    // and clearing elsewhere in the bean.
    editable = AppManager.getApp("ce01_ac") != null;
    setVariable("assginVenLookupType", "approvedSalesVen");
    setVariable("eTableId_apt", "mainFooter");
    // Registers the batch-generation listener, whose hooks are called from afterCreated,
    // afterSaved and actionPerformed.
    initBatchGenListener();
  }

  public PayMethodHelper getPayMethodHelper() {
    // Returns the helper stored under "payMethodHelper" by initialized, cast back to its type.
    return (PayMethodHelper) getVariable("payMethodHelper");
  }

  public DepositApplicationHelper getDepositApplicationHelper() {
    return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
  }

  @Override
  public void afterCreated(ModuleAction action) {
    // A new invoice gets the same UI preparation as a read one; the batch listener runs last so it
    // sees prepared data.
    super.afterCreated(action);
    prepareData(action);
    batchGenListenerAfterCreated(action);
  }

  @Override
  public void afterSaved(ModuleAction action) {
    super.afterSaved(action);
    batchGenListenerAfterSaved(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // Preparation runs only when the action's status parameter is true (default false), so a
    // failed read leaves the screen untouched.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
      reloadOsDepoBalance();
      SqlTable mainData = getMainData();
      Date tDate = (Date) mainData.getObject(1, "tDate");
      Date cpDate = (Date) mainData.getObject(1, "cpDate");
      // Keeps the due date from falling before the invoice date, the same rule validateValue
      // enforces on edits: tDate 10th with cpDate 5th makes cpDate the 10th, while an equal or
      // later cpDate stays.
      if (cpDate.compareTo(tDate) < 0) {
        mainData.setValue(1, "cpDate", tDate);
      }

    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    // After a refresh, both the UI columns and the outstanding deposit balances are rebuilt, the
    // same as after a successful read.
    super.afterRefresh(action);
    prepareData(action);
    reloadOsDepoBalance();
  }

  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    // The reDeliveryId lookup type comes from the row's own reDeliveryType, so a row holding "po"
    // searches purchase orders and a row holding "asi" searches ASN documents.
    if ("apt".equals(tableName) && isIn(columnName, "reDeliveryId")) {
      return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
    }
    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }


  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    // On apt, reDelivery can be edited only when the row has a reDeliveryId, a sourceType in
    // getReDeliveryType, and a negative qty. For example sourceType "asi", reDeliveryId 12 and qty
    // -3 allow editing, while qty 3 does not; other apt columns fall through to super.
    if ("apt".equals(tableName)) {
      if (columnName.equals("reDelivery")) {
        if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
          return false;
        }
        if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"),
                getReDeliveryType())) {
          return getMainFooter().getDouble(rowIndex, "qty") < 0;
        }
        return false;
      }
    } else if ("pidepo".equals(tableName)) {
      // In pidepo, editing domDepoAmt is decided per business entity by MacUtil; every other
      // pidepo column is left to the deposit helper and never reaches super.
      if ("domDepoAmt".equals(columnName)) {
        return MacUtil.isAllowEditDomAmt(getBeId());
      }
      return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * Shared by afterCreated, afterRead and afterRefresh. It adds the display columns to pidepo
   * before the helpers prepare, sets the shown location and currency symbol, flags qc lines, and
   * publishes isDisable and isDomCur for the page; the script runs last, after all updates are
   * queued.
   */
  private void prepareData(ModuleAction action) {
    prepareUIData(action);
    showEarlyPayDisc();
    // The approved-location lookup display is set only when the header has a location; a zero
    // locId leaves it as it was.
    if (getMainData().getLong(1, "locId") != 0) {
      setLookupShow("approvedLoc", getDefaultLocDto());
    }
    setCurSym();
    setAsnFields();
    // chkload's result is stored for the page, and virDeptId is disabled only when it is true and
    // the entity uses virtual-department source ids.
    boolean isDisable = chkload();
    controller.setVariable("isDisable", isDisable);
    controller.setVariable("isDomCur",
          getMainData().getLong(1, "curId") == getDomCurId().longValue());

    WebUtil.update(getMTName() + "_rate");
    WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()),
            getMTName() + "_virDeptId");
    getPayMethodHelper().prepareData(action);
    getDepositApplicationHelper().prepareData(action);

    runJSScript();
  }

  /**
   * prepare ui before enter form
   */
  private void prepareUIData(ModuleAction action) {
    // Adds display-only columns to the deposit lines and fills the two message columns per row.
    // depoReceived, depoUsed, depoBal and invDate are filled later by reloadOsDepoBalance or
    // assign_depofooter; when there is no entity, getDepo returns null and nothing happens.
    SqlTable pidepo = getDepo();
    if (pidepo != null) {
      pidepo.addField(new SqlTableField("depoReceived", Double.class));
      pidepo.addField(new SqlTableField("depoUsed", Double.class));
      pidepo.addField(new SqlTableField("depoBal", Double.class));
      pidepo.addField(new SqlTableField("sTranTypeMess", String.class));
      pidepo.addField(new SqlTableField("refTypeMess", String.class));
      pidepo.addField(new SqlTableField("invDate", Date.class));
      for (int i = 1; i <= pidepo.size(); i++) {
        // sTranType values without a message map to an empty string in getSTranTypeMess.
        pidepo.setValue(i, "sTranTypeMess", getSTranTypeMess(pidepo.getString(i, "sTranType")));
        pidepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(pidepo.getString(i, "refType")));
      }
    }
  }


  @Override
  public SqlTable getADisc() {
    // Returns null while no entity is loaded, otherwise the "pidisc" table.
    if (getEntity() == null) {
      return null;
    } else {
      return getEntity().getData("pidisc");
    }
  }

  /**
   * Footer Will Call Default Row
   */
  @Override
  public void footerDefault(String tableName, int rowIndex) {
    // Defaults for a new row: an apt line inherits the header location, a pidisc line starts as a
    // "charge", and a pidepo line starts with apply false.
    super.footerDefault(tableName, rowIndex);
    SqlTable footer = getEntity().getData(tableName);
    if ("apt".equals(tableName)) {
      footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
    } else if ("pidisc".equals(tableName)) {
      footer.setString(rowIndex, "c_d", "charge");
    } else if ("pidepo".equals(tableName)) {
      footer.setValue(rowIndex, "apply", false);
    }
  }

  @Override
  public void afterFooterDelete(String tableName) {
    // After a delete, only the totals tied to that table are recomputed: lines rebuild ttlAmt,
    // pidisc rebuilds charges and discounts, and pidepo rebuilds depoAmt; each path ends in
    // calc_finalamt.
    super.afterFooterDelete(tableName);
    if ("apt".equals(tableName)) {
      calc_invamt();
    } else if ("pidisc".equals(tableName)) {
      calc_adisc();
    } else if ("pidepo".equals(tableName)) {
      calDepositAmt();
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();
    if (event.getLookupAction().getLookupType().equals("dcur")) {
      setlookupParameter(param, "dcur");
    } else if ("venContact".equals(event.getStSearch())) {
      // Contacts skip the generic expiry check; instead a contact shows if it is the default or
      // not expired, and only for the header's vendor.
      param.setCheckExpired(false);
      appendConds.add(ErpQueryUtil.simpleCond("#vent#.default = 1 or #vent#.expired = 0"));
      appendConds.add(
              ErpQueryUtil.simpleCond("vent.hId", "=", getMainData().getValueStr(1, "venId")));
    } else if ("mainFooter_proId_lookupType".equals(compId)) {
      // For product lookups over PO or ASN lines, only lines that do not need QC are offered.
      if (MacUtil.isIn(param.getStSearch(), "pofooter", "asifooter")) {
        appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
      }

    } else if ("mainFooter".equals(compId)) {
      int index = event.getLookupAction().getRowIndex();
      String columnName = event.getLookupAction().getFrom();
      String lookupType = event.getLookupAction().getLookupType();
      SqlTable apt = getMainFooter();
      // The row is remembered so later value-change and assign code writes into the same line.
      currentRowIndex = index;
      if (MacUtil.isIn(columnName, "poId", "asnId")) {
        // PO headers are filtered on venId and ASN headers on asnRefId; the source-type literal
        // goes into the outstanding subquery below.
        String venField = columnName.equals("poId") ? "venId" : "asnRefId";
        String chkSourceType = columnName.equals("poId") ? "po" : "asi";
        // Only source documents dated on or before the invoice date are offered, and the same rule
        // is applied in every source branch below.
        appendConds.add(
                ErpQueryUtil.simpleCond("tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        long venId = getMainData().getLong(1, "venId");
        if (venId != 0) {
          // When a vendor is set, the candidate vendor ids come from getGpCoData rather than the
          // single id.
          appendConds.add(ErpQueryUtil.simpleCond(venField, "in", getGpCoData(venId)));
        }
        long curId = getMainData().getLong(1, "curId");
        if (curId != 0) {
          appendConds.add(
                  ErpQueryUtil.simpleCond("curId", "=", curId + ""));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        // The virtual-department filter applies only when the entity uses virDept source ids and
        // the header has one.
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(
                  ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }

        String sourceType = getMainFooter().getValueStr(index, "sourceType");
        // The business-flow item for the row's sourceType drives the closed-document filter and
        // the outstanding subquery; a null item adds nothing further.
        BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        if (item != null) {
          String sourceModule = item.getModule();
          if (item.isCheckFlowType()) {
            TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
          }
          String chkTableName = item.getOutstrandingTable();
          if (!StringLib.isEmpty(chkTableName)) {
            DdTable ddTable = CawGlobal.getDDTable(chkTableName);
            if (ddTable != null) {
              // If the outstanding table has a "completed" column, only rows with completed = 0
              // count as outstanding.
              boolean chkStatus = ddTable.getColumn().containsKey("completed");

              // Worked case: table "pot", lookup type "x", source "po", sourceId 7 and a completed
              // column give " exists (select straight_join 1 from pot where #x#.id = pot.sourceId
              // and pot.sourceType = 'po'  and pot.completed = 0 and pot.hId = 7)".
              String outstrandingSQL = "";
              outstrandingSQL += " exists (select straight_join 1 from " + chkTableName;
              outstrandingSQL += " where #" + lookupType + "#.id = " + chkTableName + ".sourceId";
              outstrandingSQL += " and " + chkTableName + ".sourceType = '" + chkSourceType + "' ";
              outstrandingSQL +=
                      chkStatus ? (" and " + chkTableName + ".completed = 0") : (" ");
              long sourceId = getMainFooter().getLong(index, "sourceId");
              if (sourceId != 0) {
                outstrandingSQL += " and " + chkTableName + ".hId = " + sourceId;
              }

              // The helper's extra outstanding SQL is added only when the row asks for outstanding
              // quantity and the flow item supports it.
              boolean loadOutQty =
                      ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
              if (loadOutQty && item.isLoadOutstanding()) {
                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                if (outHelper != null) {
                  outstrandingSQL += " and " + outHelper.getOutStandingSql(getModule(), sourceModule,
                          chkTableName, getBeId(), (getMainData().getLong(1, "id")));
                }
              }

              outstrandingSQL += ")";
              appendConds.add(ErpQueryUtil
                      .simpleCond(outstrandingSQL));
            }
          }
        }
      } else if ("multipo".equals(lookupType) || "multian".equals(lookupType) ||
              "multipret".equals(lookupType) || "multiasi".equals(lookupType) ||
              "multiqc".equals(lookupType) || "multivqu".equals(lookupType) ||
              "multipi".equals(lookupType)) {
        // Header lookups for the multi-select source types. All are limited by invoice date;
        // quotations also need expDate on or after tDate and an active, unexpired vendor.
        appendConds.add(
                ErpQueryUtil.simpleCond("tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        if ("multivqu".equals(lookupType)) {
          appendConds.add(
                  ErpQueryUtil.simpleCond("expDate", ">=",
                          DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
          appendConds.add(ErpQueryUtil
                  .simpleCond(
                          "#multivqu.venId.ven#.status = 'Y' and #multivqu.venId.ven#.expired = 0"));
        }
        // Orders, AN, returns, quotations and invoices filter on venId and curId; ASN filters on
        // asnRefType "ven" and asnRefId; QC goes through a subquery on qct.
        if ("multipo".equals(lookupType) || "multian".equals(lookupType)
                || "multipret".equals(lookupType)
                || "multivqu".equals(lookupType) || "multipi".equals(lookupType)) {
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("venId", "in", getGpCoData(venId)));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds.add(
                    ErpQueryUtil.simpleCond("curId", "=", curId + ""));
          }
        } else if ("multiasi".equals(lookupType)) {
          appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "ven"));
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", venId + ""));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds.add(
                    ErpQueryUtil.simpleCond("curId", "=", curId + ""));
          }
        } else if ("multiqc".equals(lookupType)) {
          // With venId 5 and curId 2, the condition becomes " #multiqc#.id in (select x.hId from
          // qct x where x.asnRefType = 'ven'  and x.asnRefId = 5  and x.curId = 2 )"; a zero id
          // leaves its clause out.
          StringBuffer cond = new StringBuffer(
                  " #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'ven' ");
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            cond.append(" and x.asnRefId = " + venId + " ");
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            cond.append(" and x.curId = " + curId + " ");
          }
          cond.append(")");
          appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(
                  ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }
        // Returns and invoices load with negative quantities, so when negative quantities are not
        // allowed the always-false "1=2" empties the lookup.
        if ("multipret".equals(lookupType) || "multipi".equals(lookupType)) {
          if (!TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
            appendConds.add(ErpQueryUtil.simpleCond("1=2"));
          }
        }
        if ("multipi".equals(lookupType)) {
          // The invoice being edited is kept out of its own source list.
          appendConds.add(
                  ErpQueryUtil.simpleCond("#multipi#.id != " + getMainData().getLong(1, "id")));
        }
      } else if ("pofooter".equals(lookupType) || "anfooter".equals(lookupType)
              || "pretfooter".equals(
              lookupType) || "asifooter".equals(lookupType) ||
              "qcfooter".equals(lookupType) || "vqufooter".equals(lookupType) || "pifooter".equals(
              lookupType)) {
        // Line-level lookups reach header columns through this path prefix, so "tDate" becomes for
        // example "anfooter.hId.multian.tDate"; the PO prefix is the default.
        String prefix = "pofooter.hId.multipo.";
        if ("anfooter".equals(lookupType)) {
          prefix = "anfooter.hId.multian.";
        } else if ("pretfooter".equals(lookupType)) {
          prefix = "pretfooter.hId.multipret.";
        } else if ("asifooter".equals(lookupType)) {
          prefix = "asifooter.hId.multiasi.";
        } else if ("qcfooter".equals(lookupType)) {
          prefix = "qcfooter.hId.multiqc.";
        } else if ("vqufooter".equals(lookupType)) {
          prefix = "vqufooter.hId.multivqu.";
        } else if ("pifooter".equals(lookupType)) {
          prefix = "pifooter.hId.multipi.";
        }
        // Once a row already names a source header, only that header's lines are offered.
        if (getMainFooter().getLong(index, "sourceId") != 0) {
          appendConds.add(
                  ErpQueryUtil.simpleCond("hId", "=",
                          getMainFooter().getLong(index, "sourceId") + ""));
        }
        appendConds.add(
                ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        if ("vqufooter".equals(lookupType)) {
          appendConds.add(
                  ErpQueryUtil.simpleCond(prefix + "expDate", ">=",
                          DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
          appendConds.add((ErpQueryUtil
                  .simpleCond(
                          "#vqufooter.hId.multivqu.venId.ven#.status = 'Y' and #vqufooter.hId.multivqu" +
                                  ".venId.ven#.expired = 0")));
        }
        if ("pofooter".equals(lookupType) || "anfooter".equals(lookupType) ||
                "pretfooter".equals(lookupType) ||
                "vqufooter".equals(lookupType) || "pifooter".equals(lookupType)) {
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "in", getGpCoData(venId)));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds
                    .add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
          }
          // Only PO lines that do not need QC can go straight onto the invoice.
          if (lookupType.equals("pofooter")) {
            appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
          }
        } else if ("asifooter".equals(lookupType)) {
          // ASN lines are tied to a vendor through asnRefType/asnRefId rather than venId.
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "ven"));
          appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", venId + ""));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds
                    .add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
          }
        } else if ("qcfooter".equals(lookupType)) {
          appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "ven"));
          long venId = getMainData().getLong(1, "venId");
          if (venId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", venId + ""));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds.add(
                    ErpQueryUtil.simpleCond("curId", "=", curId + ""));
          }
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(
                  ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
        }
        if ("pofooter".equals(lookupType) || "anfooter".equals(lookupType)) {

        } else if ("pretfooter".equals(lookupType) || "pifooter".equals(lookupType)) {
          // Same negative-quantity rule as the header lookups: when it is off, return and invoice
          // lines are hidden.
          if (!TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
            appendConds.add(ErpQueryUtil.simpleCond("1=2"));
          }
        }
        if ("pifooter".equals(lookupType)) {
          // This invoice's own lines are excluded from the invoice-line lookup.
          appendConds
                  .add(ErpQueryUtil.simpleCond("#pifooter#.hId != " + getMainData().getLong(1, "id")));
        }
      } else if ("venDnNo".equals(columnName)) {
        // Vendor delivery numbers are searched in approved "loadan" documents dated up to tDate.
        // With a vendor set, both vendor and currency must match; without one, currency filters
        // only if set. Documents that already have "ant" lines are excluded.
        param.setBeId(getBeId());
        StringBuffer cond = new StringBuffer();
        cond.append("#loadan#.tDate <= '" + getMainData().getValueStr(1, "tDate") +
                "' and #loadan#.status ='" + ApvStatus.Approved.getValue() + "'");
        long venId = getMainData().getLong(1, "venId");
        if (venId != 0) {
          cond.append(" and #loadan#.venId = " + venId + " and #loadan#.curId = " +
                  getMainData().getLong(1, "curId"));
        } else {
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            cond.append(" and #loadan#.curId = " + curId);
          }
        }
        cond.append(" and not exists (select null from ant as s where s.hId = #loadan#.id)");
        appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
      } else if ("unitId".equals(columnName)) {
        // The unit lookup lists only the units of the row's product, and is unfiltered while the
        // row has no product.
        if (apt.getLong(index, "proId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", apt.getValueStr(index, "proId")));
        }
      } else if ("apt_proPretId".equals(columnName) || "apt_proPanId".equals(columnName)) {
        // These columns switch to dedicated searches with no display format, scoped to the
        // business entity.
        param.setStSearch("piloadanprsql");
        param.setBeId(getBeId());
        param.setFormat(null);
      } else if ("apt_panId".equals(columnName)) {
        param.setFormat(null);
        param.setStSearch("piloadannosql");
      }
    } else if ("discFooter".equals(compId)) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      // For account lookups, only accounts flagged isCorrAccAP are offered; on the accId column
      // the choice is further narrowed by the row's accDesc through loadAcctCondFromBjm.
      if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
        appendConds.add(ErpQueryUtil.simpleCond("account.isCorrAccAP", "=", "1"));
        setlookupParameter(param, "nGroupAcc");
        if (columnName.equals("pidisc_accId")) {
          loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(),
                  getBeId());
        }
      }
      else if ("bjm".equals(event.getLookupAction().getLookupType())) {
        // "bjm" lookups are narrowed by the row's chosen account.
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
      }
    } else if (compId.equals("pidepo")) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;
      // Deposit-source lookups are redirected to "apDepoApp". The current receipts are loaded,
      // filtered by access right, and stored as "lastDepoRecTable" so lookupData can fill the
      // display columns from the same rows.
      if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch("apDepoApp");
        event.getLookupAction().setLookupType("apDepoApp");
        param.getExtraFields().add("sorId");
        param.getExtraFields().add("sTranType");
        param.getExtraFields().add("sTranId");
        param.getExtraFields().add("sTranCode");
        param.getExtraFields().add("sTranDesc");
        SqlTable depoRecTable = load_depositReceipt();
        SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
        controller.setVariable("lastDepoRecTable", validDepoRecTable);
        // Builds a tuple list with single quotes doubled, for example "('po', 11, 'po', 0, 'L1'),
        // ('payReg', 12, 'x', 3, '')"; an empty list turns into "1 = 2" below, so no receipts
        // show.
        String idList = "";
        for (int i = 1; i <= validDepoRecTable.size(); i++) {
          idList += ("".equals(idList) ? "" : ", ") + "('"
                  + validDepoRecTable.getValueStr(i, "sTranType").replace("'", "''") + "', "
                  + validDepoRecTable.getLong(i, "sTranId") + ", '"
                  + validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', "
                  + validDepoRecTable.getLong(i, "sorId") + ", '"
                  + validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')";
        }
        // A receipt is offered only while calc_fin_outstand2 reports an outstanding amount above
        // zero for this invoice id as of tDate.
        appendConds.add(ErpQueryUtil.simpleCond(
                "calc_fin_outstand2('depo', 'pi', " + getMainData().getLong(1, "id")
                        + ",  #apDepoApp#.sTranType"
                        + ",  #apDepoApp#.sTranId" + ", #apDepoApp#.refType"
                        + ", #apDepoApp#.sorId"
                        + ", #apDepoApp#.lot" + ", '" +
                        getMainData().getValueStr(1, "tDate") + "') > 0"));
        appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", "ven"));
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        if (!"".equals(idList)) {
          appendConds.add(ErpQueryUtil.simpleCond(
                  "(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
        long venId = getMainData().getLong(1, "venId");

        if (venId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", getGpCoData(venId)));
        }

        appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
      } else if ("pidepo_sTranId".equals(columnName)) {
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch("loadApDepo");
      }
    }
  }


  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
    String lookupType = event.getLookupAction().getLookupType();
    if ("apDepoApp".equals(lookupType)) {
      if (getVariable("lastDepoRecTable") == null) {
        return;
      }
      SqlTable lastarDepoTable = (SqlTable) getVariable("lastDepoRecTable");
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastarDepoTable) {
        @Override
        public String getIndexKey() {
          return (src.getValueStr(srcRow, "sTranId") + "~^~"
                  + src.getValueStr(srcRow, "sorId") + "~^~"
                  + src.getValueStr(srcRow, "lot"));
        }
      };
      footerIndex.action();
      SqlTable myTable = (SqlTable) event.getSource();
      if ((myTable != null) && (myTable.size() > 0)) {
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sorCode", String.class));
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        myTable.addField(new SqlTableField("refType", String.class));
        myTable.addField(new SqlTableField("refTypeMess", String.class));
        // The number of AI columns comes from ErpStaticVar, the same count used when copying them
        // per row below.
        for (int k = 1; k <= (ErpStaticVar.AICode.numAICode).intValue(); k++) {
          myTable.addField(new SqlTableField("AI" + k, Long.class));
        }
        for (int i = 1; i <= myTable.size(); i++) {
          long sTranId = myTable.getLong(i, "sTranId");
          long sorId = myTable.getLong(i, "sorId");
          String lot = myTable.getString(i, "lot");
          int rowIndex = footerIndex.seek(sTranId + "~^~" + sorId + "~^~" + lot);
          if (rowIndex > 0) {
            myTable.setValue(i, "sTranTypeMess",
                    getSTranTypeMess(lastarDepoTable.getString(rowIndex, "sTranType")));
            myTable.setValue(i, "AIId", lastarDepoTable.getLong(rowIndex, "AIId"));
            myTable.setValue(i, "AICode",
                    getLookupDto("ven", lastarDepoTable.getLong(rowIndex, "AIId")).getCode());
            // An empty source-order code is shown as "-".
            if (StringLib.isEmpty(lastarDepoTable.getValueStr(rowIndex, "sorCode"))) {
              myTable.setValue(i, "sorCode", "-");
            } else {
              myTable.setValue(i, "sorCode", lastarDepoTable.getString(rowIndex, "sorCode"));
            }
            myTable.setValue(i, "curCode", lastarDepoTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "bal", lastarDepoTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastarDepoTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "rate", lastarDepoTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "curId", lastarDepoTable.getValue(rowIndex, "curId"));
            myTable.setValue(i, "AIType", lastarDepoTable.getValue(rowIndex, "AIType"));
            myTable.setValue(i, "refType", lastarDepoTable.getValue(rowIndex, "refType"));
            myTable.setValue(i, "refTypeMess",
                    MacBeanUtil.getModuleMess(lastarDepoTable.getString(rowIndex, "refType")));
            myTable.setValue(i, "virDeptId", lastarDepoTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastarDepoTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastarDepoTable.getValue(rowIndex, "virDeptDesc"));
            for (int k = 1; k <= (ErpStaticVar.AICode.numAICode).intValue(); k++) {
              myTable.setValue(i, "AI" + k, lastarDepoTable.getValue(rowIndex, "AI" + k));
            }
          }
        }
        MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
      }
    }
  }

  private SqlTable load_depositReceipt() {
    // Loads all open receipts for the vendor; the overload below takes an XML order list to reload
    // specific ones.
    return load_depositReceipt("");
  }

  /**
   * A non-empty orderList forces loadGpCo on. Receipts are asked for with user id 0, the header
   * vendor, invoice id and date for "pi". Only the first returned table is used, with
   * sTranTypeMess filled in; a null list or null first table gives null.
   */
  private SqlTable load_depositReceipt(String orderList) {
    long beId = getBeId();
    long uId = 0;
    long piId = getMainData().getLong(1, "id");
    Long AIId = getMainData().getLong(1, "venId");
    String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
    boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
    if (!orderList.equals("")) {
      loadGpCo = true;
    }
    List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, "(aiType) values (''ven'')",
            AIId, piId, tDate, orderList, "pi", loadGpCo);
    if (myTables != null) {
      SqlTable myResult = myTables.get(0);
      if ((myResult != null) && (myResult.size() > 0)) {
        for (int i = 1; i <= myResult.size(); i++) {
          myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
        }
      }
      if (myResult != null) {
        return myResult;
      }
    }
    return null;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();

    if (!super.validateValue(ve)) {
      return false;
    }
    if (!getPayMethodHelper().validateValue(ve)) {
      return false;
    }


    if (!getDepositApplicationHelper().validateValue(ve)) {
      return false;
    }
    Object value = ve.getNewValue();
    if ((getMTName() + "_rate").equals(component.getId())) {
      return ConvertLib.toDouble(value) > 0;
    }
    else if ((getMTName() + "_eDiscRate").equals(component.getId())) {
      return ConvertLib.toDouble(value) >= 0;
    }
    else if ((getMTName() + "_cpDate").equals(component.getId())) {
      boolean b = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
      if (!b) {
        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
        return false;
      }
    }
    else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String columnName = eTable.getCellColumnName();
      if ("apt".equals(eTable.getTableName())) {
        if ("disc".equals(columnName)) {
          // Line discount is a percentage from 0 to 100 inclusive: 100 passes, 100.5 and -1 fail.
          return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        }
        else if ("refCode".equals(columnName)) {
          // A typed ref code that finds no lookup row is rejected only under vendor ref-code
          // control.
          if ((StringLib.isNotEmpty(ve.getNewValue().toString()))) {
            if (MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
              return !isVenRefCtrl();
            }
          }
        } else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(),
                new String[]{"multipo", "multian", "multipret", "multiasi", "multiqc",
                        "multivqu", "multipi"}))
                || (columnName.equals("proId") &&
                isIn(getVarProIdLookupType(),
                        new String[]{"pofooter", "anfooter", "pretfooter", "asifooter", "qcfooter",
                        "vqufooter", "pifooter"}))) {
          // A multi-row source pick is rejected when rows mix flow types, vendors or currencies,
          // or virtual departments where those are used. For example two POs with curId 1 and 2
          // give two distinct curIds and the differentCurSO message.
          SqlTable porList = eTable.getLookupResult();
          if (porList != null && porList.size() > 0) {
            if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                    getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()),
                            "sourceType"), porList,
                    "flowTypeId")) {
              MacWebUtil
                  .addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
              return false;
            }
            if ((columnName.equals("sourceId")
                    && isIn(getVarSourceIdLookupType(),
                    new String[]{"multipo", "multian", "multipret", "multivqu", "multipi"})) ||
                    (columnName.equals("proId")
                            && isIn(getVarProIdLookupType(),
                            new String[]{"pofooter", "anfooter", "pretfooter", "vqufooter","pifooter"}))) {
              // Orders, AN, returns, quotations and invoices check vendors on venId through
              // multiGpCoData; ASN and QC use the asnRefType/asnRefId pair instead.
              if (TradeWebUtil.multiGpCoData(porList, "venId", loadGpCoData())) {
                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                return false;
              }
              SqlTable curList =
                      MacSqlTableLib.selectDistinctTable(porList, "curId");
              if (curList == null || curList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                return false;
              }
            }
            else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(),
                    new String[]{"multiasi"})) ||
                    (columnName.equals("proId") && isIn(getVarProIdLookupType(),
                            new String[]{"asifooter", "qcfooter"}))) {
              SqlTable cusList = MacSqlTableLib
                              .selectDistinctTable(porList, new String[]{"asnRefType",
                                      "asnRefId"});
              if (cusList == null || cusList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                return false;
              }
              SqlTable curList =
                      MacSqlTableLib.selectDistinctTable(porList, "curId");
              if (curList == null || curList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                return false;
              }
            }

            SqlTable virDeptList =
                    MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
            // The virtual-department check is applied only when the entity uses virDept source
            // ids.
            if (TradeUtil.useVirDeptSourceId(getBeId()) &&
                    (virDeptList == null || virDeptList.size() > 1)) {
              MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
              return false;
            }

          }
        }
      }
      else if ("pidepo".equals(eTable.getTableName())) {
        // With no vendor on the header, picking receipts from more than one AIId is rejected,
        // because assign_depofooter takes the header vendor from the first row.
        if (columnName.equals("sTranId") || columnName.equals("sorId")) {
          SqlTable tranList = eTable.getLookupResult();
          SqlTable venList = MacSqlTableLib
                          .selectDistinctTable(tranList, "AIId");
          if (getMainData().getLong(1, "venId") == 0) {
            if (venList == null || venList.size() > 1) {
              MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
              return false;
            }
          }
        }
      }
    }

    return super.validateValue(ve);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    batchGenListenerActionPerformed(vae);
    String command = vae.getActionCommand();
    if (command.startsWith("add_")) {
      // Commands have the form add_<a>_<b>; "add_heading_3" passes "heading" and "3" to addRemark
      // against remtap, so the command needs at least two underscores.
      String[] splits = command.split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remtap"), "remtap", splits[2],
              getBeId());
    } else if (("langChanged").equals(command)) {
      // A language change rebuilds the deposit labels and redraws the deposit table.
      updateLabel();
      WebUtil.update("pidepo");
    }

    getPayMethodHelper().actionPerformed(vae);
    getDepositApplicationHelper().actionPerformed(vae);
  }


  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);

    getPayMethodHelper().valueChange(vce);
    getDepositApplicationHelper().valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();
    if (id.equals("beSelect")) {
      updateLabel();
      WebUtil.update("pisodepo");
    } else if ((getMTName() + "_tDate").equals(component.getId())) {
      // Unless "askClearTranDate" is set, a new invoice date recomputes the due date from the
      // payment method, credit period and month-end day, then the rate and the hire-purchase due
      // dates.
      if (!ConvertLib.toBoolean(getVariable("askClearTranDate"))) {
        getMainData().setValue(1, "cpDate",
                MacBeanUtil
                        .credit_period((Date) getMainData().getValue(1, "tDate"),
                                getMainData().getString(1, "method"),
                                getMainData().getInteger(1, "cp"),
                                ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate")))
        );

        setRateField();
        getPayMethodHelper().change_hire_purchase_duedate();
        WebUtil.update(getMTName() + "_cpDate", getMTName() + "_rate");
        MacWebUtil.reloadEditTable("pihp");
      }
    } else if ((getMTName() + "_venId").equals(component.getId())) {
      // The old vendor is stored so a "No" in dialogCallback can restore it. A blacklisted vendor
      // asks first; otherwise existing lines or deposit lines trigger the clear-unmatched prompt,
      // and only an empty invoice takes the vendor directly.
      setVariable("oldVenId", ((Long) vce.getOldValue()).longValue());
      if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(),
              (Long) vce.getNewValue())) {
        StLookupDto dto = getLookupDto(component, vce.getNewValue());
        WebUtil.askif("blackStatus", null,
                CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven"))
                        .replace("%2",
                                dto.getCode()), "");
      } else if (hasTableData()
              || (AppManager.getApp("ce01_ac") != null && hasDepoFooterData())) {
        askClearUnmatchVenData("changeVen");
      } else {
        assign_valid_ven(false);
      }
    } else if ((getMTName() + "_curId").equals(component.getId())) {
      // isDomCur is refreshed at once, before any confirmation, and again in dialogCallback once
      // the answer is known.
      setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
      if (hasTableData() || (AppManager.getApp("ce01_ac") != null && hasDepoFooterData())) {
        askClearTableExceptPro("changeCur");
      } else {
        assign_cur();
      }
      controller.setVariable("isDomCur",
              getMainData().getLong(1, "curId") == getDomCurId().longValue());
      WebUtil.update(getMTName() + "_rate");
    } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
      // Only entities that use virtual-department source ids are asked about clearing; others
      // re-check the business flow and reload product prices straight away.
      setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
      if (TradeUtil.useVirDeptSourceId(getBeId()) &&
              (hasTableData() ||
                      (AppManager.getApp("ce01_ac") != null && hasDepoFooterData()))) {
        askClearTableExceptPro("changeVirDept");
      } else {
        checkBsFlow("virDeptId");
        reload_price_pro();
      }
    } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
      // Changing flow type with existing lines asks before clearing; otherwise only the line table
      // is redrawn.
      setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
      if (hasTableData() || (AppManager.getApp("ce01_ac") != null && hasDepoFooterData())) {
        askClearTableExceptPro("changeFlowType");
      } else {
        MacWebUtil.reloadEditTable("mainFooter");
      }
    } else if ((getMTName() + "_manId").equals(component.getId())) {
      MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long) vce.getNewValue(), true);
    } else if ((getMTName() + "_showEarlyPayDisc").equals(id)) {
      showEarlyPayDisc();
    } else if (id.startsWith(getMTName() + "_AI")) {
      // Only header AI fields reload the discount lines, since their lookups may depend on them.
      String fieldName = id.replace(getMTName() + "_", "");
      if (MacUtil.isAIField(fieldName)) {
        MacWebUtil.reloadEditTable("discFooter");
      }
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();

      // The row is resolved from the cell's row id and stored in currentRowIndex for later
      // handlers and dialogs.
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      currentRowIndex = rowIndex;
      SqlTable myTable = eTable.getLookupResult();
      if ("apt".equals(tableName)) {
        SqlTable apt = getEntity().getData(tableName);
        if ("proId".equals(columnName)) {
          // Source info is cleared before a new product is applied. Product-master picks go
          // through load_pro_code, source-line picks through assign_footer, and an empty pick only
          // recomputes the total.
          clearMainFooterInfo(rowIndex);
          SqlTable proList = eTable.getLookupResult();
          if (proList != null && proList.size() > 0) {
            if (getVarProIdLookupType().equals("purProWithAcc")) {
              load_pro_code(rowIndex, eTable, proList, true);
            } else if (getVarProIdLookupType().equals("pofooter") ||
                    getVarProIdLookupType().equals("anfooter") ||
                    getVarProIdLookupType().equals("pretfooter") ||
                    getVarProIdLookupType().equals("asifooter") ||
                    getVarProIdLookupType().equals("qcfooter") ||
                    getVarProIdLookupType().equals("vqufooter") ||
                    getVarProIdLookupType().equals("pifooter")) {
              assign_footer(rowIndex, eTable, proList);
            }
          } else {
            calc_invamt();
          }
        }
        else if ("sourceId".equals(columnName)) {
          SqlTable lookupList = eTable.getLookupResult();
          if (lookupList != null && lookupList.size() > 0) {
            String lookupType = getVarSourceIdLookupType();
            if (isIn(lookupType, new String[]{"multipo", "multian", "multipret", "multiasi",
                    "multiqc", "multivqu", "multipi"})) {
              // venEmpty is read before assign_header so assign_valid_ven runs only when the
              // vendor came from the source. bsFlowType is captured beforehand so askLoadingOption
              // knows whether the flow type stayed the same.
              boolean venEmpty = getMainData().getLong(1, "venId") == 0;
              long bsFlowType = getMainData().getLong(1, "flowTypeId");
              assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList,
                      lookupType);
              if (venEmpty) {
                assign_valid_ven(true);
              }
              clearMainFooterInfo(rowIndex);
              // The pick and row are stored as "<FTName>_sourceId_lookupList" and
              // "<FTName>_rowIndex" for the loading dialog that follows.
              setVariable(getFTName() + "_sourceId_lookupList", lookupList);
              setVariable(getFTName() + "_rowIndex", rowIndex);
              askLoadingOption(
                      getMainFooter().getValueStr(rowIndex, "sourceType"),
                      bsFlowType == getMainData().getLong(1, "flowTypeId"));
            }
          } else {
            // Clearing the source empties the source link, lot and source vendor, then recomputes
            // the total.
            clearMainFooterInfo(rowIndex);
            getMainFooter().setValue(rowIndex, "sourceLot", "");
            getMainFooter().setValue(rowIndex, "sourceCliId", 0);
            calc_invamt();
          }
        }
        else if (MacUtil.isIn(columnName, "poId", "asnId")) {
          // PO or ASN header picks follow the same pattern, stored under the column's own variable
          // name and finished by TradeWebUtil.handleLoadingProOption.
          SqlTable lookupList = eTable.getLookupResult();
          if (lookupList != null && lookupList.size() > 0) {
            long bsFlowType = getMainData().getLong(1, "flowTypeId");
            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList,
                    MacWebUtil.getLookupType(eTable, columnName));
            clearMainFooterInfo(rowIndex);
            setVariable(getFTName() + "_" + columnName + "_lookupList", lookupList);
            setVariable(getFTName() + "_rowIndex", rowIndex);
            TradeWebUtil.handleLoadingProOption(getModule(), getFTName(), getMainFooter()
                            .getValueStr(rowIndex, "sourceType"),
                    bsFlowType == getMainData().getLong(1, "flowTypeId"));
          } else {
            clearMainFooterInfo(rowIndex);
            getMainFooter().setValue(rowIndex, "sourceLot", "");
            getMainFooter().setValue(rowIndex, "sourceCliId", 0);
            calc_invamt();
          }
        }
        else if ("venDnNo".equals(columnName)) {

        }
        else if ("refCode".equals(columnName)) {
          // A product is auto-filled from a ref code only when the lookup returned rows, the row
          // has no product yet, the header has a vendor, and the first result names a product.
          lookupData = eTable.getLookupResult();
          currentRowIndex = rowIndex;
          if (MacSqlTableLib.isEmptyTable(lookupData)) {
            return;
          }
          if (getMainFooter().getLong(rowIndex, "proId") != 0) {
            return;
          }
          if (getMainData().getLong(1, "venId") == 0) {
            return;
          }
          if (lookupData.getLong(1, "proId") == 0) {
            return;
          }
          // The search depends on the row's source type. Product-master rows search by that
          // product id with product conditions; PO, AN, return, ASN and invoice rows load matching
          // source lines through load_footer.
          String lookupType = getSourceKeyLookupType(apt.getString(rowIndex, "sourceType"));
          if (lookupType.equals("purProWithAcc")) {
            List<FormatCond> appendConds = ListLib.newList();
            appendConds.add(ErpQueryUtil.simpleCond("trdgProWithAcc.id", "=",
                    lookupData.getValueStr(1, "proId")));
            appendConds.addAll(TradeUtil.getProductSearchCond(lookupType,
                    getMainData().getValueStr(1, "tDate")));
            SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType, null,
                    appendConds, null, null,
                    Boolean.TRUE, Boolean.FALSE);
            if (!MacSqlTableLib.isEmptyTable(proList)) {
              load_pro_code(rowIndex, eTable, proList, false);
            }
          } else if (lookupType.equals("pofooter") ||
                  lookupType.equals("anfooter") ||
                  lookupType.equals("pretfooter") ||
                  lookupType.equals("asifooter") || lookupType.equals("pifooter")) {
            SqlTable proList = load_footer(rowIndex, lookupType, lookupData);
            if (!MacSqlTableLib.isEmptyTable(proList)) {
              assign_footer(rowIndex, eTable, proList);
            }
          }

        }
        else if ("qty1".equals(columnName)) {
          // qty1 changes only refresh the re-delivery flag.
          updateReDelivery(vce, rowIndex);
        }
        else if ("qty".equals(columnName)) {
          // A quantity change reloads the product's price (not forced) for product rows,
          // recomputes the line, totals and hire-purchase amounts, and carton count. The
          // re-delivery flag is refreshed last, after the new qty is in place.
          if (apt.getLong(rowIndex, "proId") != 0) {
            reload_price_one_pro(false, apt, rowIndex);
          }
          getCalcDelegate().calc_a_mainfooter_qty(rowIndex);
          calc_invamt();
          getPayMethodHelper().recalc_hpamt();
          ProPackUtil.calc_ctn(rowIndex, apt);
          updateSummaryUI();
          updateReDelivery(vce, rowIndex);
        }
        else if ("unitId".equals(columnName)) {
          // A unit change forces a price reload only on product-master rows with both product and
          // unit; the old and new unit ids let the delegate convert the unit price.
          if ((apt.getLong(rowIndex, "proId") != 0) && (apt.getLong(rowIndex, "unitId") != 0)
              && ((apt.getValueStr(rowIndex, "sourceType")).equals("pro"))) {
            reload_price_one_pro(true, apt, rowIndex);
          }
          getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(),
                  (Long) vce.getOldValue());
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
          calc_invamt();
          updateSummaryUI();
          ProPackUtil.changeProUnit(apt, rowIndex, this);
        }
        else if ("qup".equals(columnName)) {
          // A quoted unit price fills up only while up is still 0; an existing up is left alone.
          if (apt.getDouble(rowIndex, "up") == 0) {
            apt.setDouble(rowIndex, "up", (Double) vce.getNewValue());
            getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            calc_invamt();
            getPayMethodHelper().recalc_hpamt();
          }
          updateSummaryUI();
        }
        else if ("up".equals(columnName)) {
          // Editing up derives qup from it first, then the line amount and totals.
          getCalcDelegate().efe_update_qup(rowIndex, apt);
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
          calc_invamt();
          getPayMethodHelper().recalc_hpamt();
          updateSummaryUI();
        }
        else if ("disc".equals(columnName)) {
          // The old discount is passed so the delegate can compute from the previous value.
          getCalcDelegate()
                  .calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
          calc_invamt();
          getPayMethodHelper().recalc_hpamt();
          updateSummaryUI();
        }
        else if ("amt".equals(columnName)) {
          // Editing amt recomputes the line from the amount, then totals, and qup last so it
          // matches the resulting up.
          getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
          calc_invamt();
          getPayMethodHelper().recalc_hpamt();
          getCalcDelegate().efe_update_qup(rowIndex, apt);
          updateSummaryUI();
        } else if ("length".equals(eTable.getCellColumnName()) ||
                "width".equals(eTable.getCellColumnName()) ||
                "height".equals(eTable.getCellColumnName())) {
          // Length, width or height changes recompute volume in the header's measure unit.
          ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, apt);
        } else if ("perCtn".equals(eTable.getCellColumnName())) {
          ProPackUtil.calc_ctn(rowIndex, apt);
        } else if ("packingUnitId".equals(columnName)) {
          ProPackUtil.changePackingUnit(apt, rowIndex, this);
        }
      } else if ("pidisc".equals(tableName)) {
        SqlTable pidisc = getEntity().getData(tableName);
        // Without the "ce01_ac" app the account is assigned directly. With it, getAccountList
        // returns a pending id list that the pidisc_accDesc dialog callback assigns later; an
        // empty pick clears aDesc, and totals are recomputed either way.
        if ("accId".equals(columnName)) {
          SqlTable accInfo = eTable.getLookupResult();
          if (accInfo != null && accInfo.size() > 0) {
            if (AppManager.getApp("ce01_ac") == null) {
              assignAccount(accInfo, eTable, rowIndex, "pidisc");
            } else {
              accList = MacBeanUtil.getAccountList(getTableModel("pidisc"), pidisc, "discFooter",
                      accInfo, eTable, rowIndex, "accId", "accDesc",
                      getBeId(), getMainData().getValueStr(1, "tDate"));
            }
          } else {
            pidisc.setValue(rowIndex, "aDesc", "");
          }
          calc_adisc();
        } else if ("accDesc".equals(columnName)) {
          // ".." copies accDesc from the row above (ignored on row 1), and "//" copies it from row
          // 1; the account is then resolved from the description limited to isCorrAccAP accounts.
          if (vce.getNewValue().equals("..")) {
            if (rowIndex > 1) {
              pidisc.setValue(rowIndex, "accDesc", pidisc.getValue(rowIndex - 1, "accDesc"));
            }
          } else if (vce.getNewValue().equals("//")) {
            pidisc.setValue(rowIndex, "accDesc", pidisc.getValue(1, "accDesc"));
          }
          List<FormatCond> bjmtConds = ListLib.newList();
          bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
          loadAccIdFromBjm(pidisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(),
                   bjmtConds, getBeId());
        } else if ("c_d".equals(columnName)) {
          calc_adisc();
          updateSummaryUI();
        } else if ("discRate".equals(columnName)) {
          getCalcDelegate().calc_a_adisc_discrate(rowIndex);
          calc_adisc();
          getPayMethodHelper().recalc_hpamt();
          eTable.fireTableRowUpdate(eTable.getCellRowid());
          updateSummaryUI();
        } else if ("amt".equals(columnName)) {
          getCalcDelegate().calc_a_adisc_amt(rowIndex);
          calc_adisc();
          getPayMethodHelper().recalc_hpamt();
          eTable.fireTableRowUpdate(eTable.getCellRowid());
          updateSummaryUI();
        }
      } else if ("pidepo".equals(id)) {
        // Deposit lines are filled only when the chosen id is nonzero, but depoAmt is recomputed
        // after every change in this table.
        SqlTable pidepo = getDepo();
        if ("sTranId".equals(columnName)) {
          if (pidepo.getLong(rowIndex, "sTranId") != 0) {
            assign_depofooter(eTable, myTable);
          }
        } else if ("sorId".equals(columnName)) {
          if (pidepo.getLong(rowIndex, "sorId") != 0) {
            assign_depofooter(eTable, myTable);
          }
        }
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        calDepositAmt();
      }
    }
  }

  /**
   * after call dialog Callback.
   */
  @Override
  public void dialogCallback(ViewActionEvent vae) {
    // Each confirm dialog either applies the pending header change or restores the value stored by
    // valueChange ("oldVenId", "oldCurId", "oldVirDeptId", "oldFlowTypeId"). Accepting the
    // blacklist warning then follows the same path as a normal vendor change.
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("blackStatus".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        if (hasTableData()
                || (AppManager.getApp("ce01_ac") != null && hasDepoFooterData())) {
          askClearUnmatchVenData("changeVen");
        } else {
          assign_valid_ven(false);
        }
      } else {
        getMainData().setLong(1, "venId", (Long) getVariable("oldVenId"));
        WebUtil.update(getMTName() + "_venId");
      }
    } else if ("changeVen".equals(dialog.getDialogName())) {
      // Accepting a vendor change drops lines that do not match the vendor and all deposit lines
      // before the new vendor is applied.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearUnmatchCliFooter();
        clearDepoFooter();
        assign_valid_ven(false);
      } else {
        getMainData().setLong(1, "venId", (Long) getVariable("oldVenId"));
        WebUtil.update(getMTName() + "_venId");
      }
    } else if ("changeCur".equals(dialog.getDialogName())) {
      // Accepting a currency change clears lines (clearFooter(false)) and deposits, then applies
      // the currency; isDomCur is recomputed whichever answer was given.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearFooter(false);
        clearDepoFooter();
        assign_cur();
      } else {
        getMainData().setLong(1, "curId",
                (Long) getVariable("oldCurId"));
        WebUtil.update(getMTName() + "_curId");
      }
      controller.setVariable("isDomCur",
              getMainData().getLong(1, "curId") == getDomCurId().longValue());
      WebUtil.update(getMTName() + "_rate");
    } else if ("changeVirDept".equals(dialog.getDialogName())) {
      // Accepting a virtual-department change clears lines and deposits, then re-checks the
      // business flow.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearFooter(false);
        clearDepoFooter();
        checkBsFlow("virDeptId");
      } else {
        getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
        WebUtil.update(getMTName() + "_virDeptId");
      }
    } else if ("changeFlowType".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        // Flow type 0, no source modules, or source modules containing "pro^v^" clear with
        // clearFooter(false); any other flow type uses clearFooter(). Deposits are cleared in
        // every accepted case.
        long flowTypeId = getMainData().getLong(1, "flowTypeId");
        if (flowTypeId == 0) {
          clearFooter(false);
        } else {
          String srcModules =
                  MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"),
                          getModule());
          if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
            clearFooter(false);
          } else {
            clearFooter();
          }
        }
        clearDepoFooter();
      } else {
        getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
        WebUtil.update(getMTName() + "_flowTypeId");
      }
    } else if ("tablelookup".equals(dialogName)) {
      // Generic table-lookup dialogs read "browseDataParam"; its "from" key names the cell and its
      // "rowIndex" becomes currentRowIndex before any branch runs.
      Map<String, Object> var = (Map<String, Object>) getModuleController()
                      .getVariable("browseDataParam");
      if (var != null && var.containsKey("from")) {
        currentRowIndex = Integer.parseInt(var.get("rowIndex").toString());
        Map<String, Object> result = (Map<String, Object>) dialog.getReturn()
                        .getResult();
        if (result == null) {
          lookupData = null;
        } else {
          lookupData = (SqlTable) result.get("data");
        }
        if (var.get("from").equals("pidisc_accDesc")) {
          // On OK the description is resolved; any account ids held in accList are then assigned
          // from the next row down, and the table is redrawn whatever the answer.
          if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            loadBjmFromDialog(dialog, getADisc(), "discFooter", currentRowIndex, "accDesc");
          }
          if ((accList != null) && !accList.isEmpty()) {
            SqlTable pidisc = getEntity().getData("pidisc");
            accList = MacBeanUtil
                            .assignAccount(pidisc, "discFooter", currentRowIndex + 1, accList,
                                    "accId", "accDesc", getBeId(),
                                    getMainData().getValueStr(1, "tDate"));
          }
          MacWebUtil.reloadEditTable("discFooter");
        }
        else if (var.get("from").equals("pidisc_accId")) {
          if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            // Each row the dialog filled is redrawn before a partial update of the discount table.
            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(),
                    "discFooter", currentRowIndex, "accId", "aDesc");
            EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");

            for (int i = 0, l = updatedRowIndexes.size(); i < l; i++) {
              eTable.fireTableRowUpdate(
                      eTable.getModel().getRowId(updatedRowIndexes.get(i)));
            }
            MacWebUtil.partialUpdateEditTable(eTable);

          }
        }
        else if (var.get("from").equals("pidepo_sTranId")) {
          if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            // assign_depofooter starts at currentRowIndex, which was set from the dialog
            // parameters just above.
            if ((lookupData != null) && (lookupData.size() > 0)) {
              EditTable eTable = (EditTable) WebUtil.findComponent("pidepo");
              assign_depofooter(eTable, lookupData);
              MacWebUtil.reloadEditTable("pidepo");
            }
          }
        }

      }
    }
    else if (dialog.getDialogName().startsWith("remtap_")) {
      // Remark dialogs load their result into remtap only on OK.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil
                .loadRemark(getEntity().getData("remtap"), dialog.getDialogName(), dialog.getReturn().getResult());
      }
    }
    else if (dialog.getDialogName().equals(getFTName() + "_proId_pofooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_anfooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_pretfooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_asifooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_qcfooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_vqufooter")
            || dialog.getDialogName().equals(getFTName() + "_proId_pifooter")
    ) {
      // On OK the chosen source lines go into the row stored as "<FTName>_rowIndex". The discount
      // and remark loading below runs whatever the close status, controlled only by the loading
      // flags and stored tables; return and invoice sources swap charges and discounts.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        Map<String, Object> result = (Map<String, Object>) dialog.getReturn().getResult();
        SqlTable lookupResult = (SqlTable) result.get("data");
        if ((lookupResult != null) && (lookupResult.size() > 0)) {
          EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
          assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
          MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
          MacWebUtil.partialUpdateEditTable(eTable);
        }
      }
      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) &&
              getVariable("discTable") != null) {
        assign_disc((SqlTable) getVariable("discTable"),
                isIn(dialog.getDialogName(),
                        getFTName() + "_proId_pretfooter", getFTName() + "_proId_pifooter"));
      }
      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) &&
              getVariable("remTable") != null &&
              getVariable("remTableName") != null) {
        assign_remarks((SqlTable) getVariable("remTable"),
                (String) getVariable("remTableName"));
        if (getVariable("poRemTable") != null) {
          assign_remarks((SqlTable) getVariable("poRemTable"), "rempo");
        }
      }

    }
  }

  /**
   * Converts the price's unit cost into the invoice currency: factor 1 when the currencies match,
   * else ucRate / rate. For example uc 100, ucRate 1, rate 7.8 gives up 12.82 at two decimals.
   * Pricing is skipped when the rate is 0; the line is then recomputed and descriptions copied.
   */
  public void efe_assign_pricedesc(int rowIndex, SqlTable price) {

    if (price != null && price.size() > 0) {
      SqlTable apt = getEntity().getData("apt");
      double rate = getMainData().getDouble(1, "rate");
      if (rate != 0) {
        apt.setValue(rowIndex, "up",
                        MathLib.round(price.getDouble(1, "uc") *
                                (price.getLong(1, "ucCurId") == getMainData().getLong(1, "curId") ?
                                        1 : (price.getDouble(1, "ucRate") / rate)),
                                getUpDecimal())
        );
        getCalcDelegate()
                .efe_update_qup(rowIndex, apt, true);

      }
      getCalcDelegate().calc_a_mainfooter_up(rowIndex);
      assign_desc_origin_field(rowIndex, price);
    }
  }

  /**
   * Copies only the two description fields from the first price row; a null or empty price table
   * changes nothing.
   */
  public void assign_desc_origin_field(int rowIndex, SqlTable price) {

    if (price != null && price.size() > 0) {
      SqlTable apt = getEntity().getData("apt");
      apt.setValue(rowIndex, "bDesc", price.getValue(1, "bDesc"));
      apt.setValue(rowIndex, "dDesc", price.getValue(1, "dDesc"));
    }
  }

  /**
   * Called from prepareData: every line sourced from "qc" is forced to load outstanding quantity.
   */
  public void setAsnFields() {
    SqlTable mainFooter = getMainFooter();
    for (Iterator<?> iterator = mainFooter.iterator(); iterator.hasNext();) {
      int rec = (Integer) iterator.next();
      String sourceType = mainFooter.getValueStr(rec, "sourceType");
      if (sourceType.equals("qc")) {
        mainFooter.setValue(rec, "loadOutQty", true);
      }
    }
  }

  public void assign_valid_ven(boolean fromSource) {
    // Vendor defaults, remarks and hire-purchase settings come from MacBeanUtil.assignVen; the
    // business flow is then re-checked against the new vendor.
    MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remtap"), "remtap", getMainData().getLong(1, "venId"),
                          getPayMethodHelper(), getEntity().getData("pihp"), "pihp", fromSource);
    checkBsFlow("venId");
    SqlTable apt = getMainFooter();
    // After a real vendor change, vendor ref codes no longer apply and are cleared on every row.
    if (getVariable("oldVenId") != null && ((Long) getVariable("oldVenId") > 0)) {
      for (int i = 1; i <= apt.size(); i++) {
        apt.setString(i, "refCode", "");
      }
      MacWebUtil.reloadEditTable("mainFooter");
    }
  }

  /**
   * Refreshes the header contact from the current vendor, the same call valueChange makes with a
   * chosen contact.
   */
  public void load_contact() {
    MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", getMainData().getLong(1, "venId"),
            false);
  }

  public void clear_apt() {
    // After clearing lines, hire-purchase amounts are recomputed from the emptied invoice.
    clearFooter();
    getPayMethodHelper().recalc_hpamt();
  }

  @Override
  public void clearFooter() {
    // A full clear also empties every lot row, while the two partial clears below keep lots whose
    // line survived.
    super.clearFooter();
    getEntity().getData("aptlot").clear();
  }

  @Override
  public void clearFooter(boolean delProSource) {
    super.clearFooter(delProSource);
    clearSubFooter();
  }

  @Override
  public void clearUnmatchCliFooter() {
    super.clearUnmatchCliFooter();
    clearSubFooter();
  }

  /**
   * Indexes the remaining lines by footerKey and deletes lot rows whose key is no longer found.
   * For example lines A and B with lot rows A and C leave only A.
   */
  public void clearSubFooter() {
    SqlTable apt = getMainFooter();
    SqlTable aptlot = getEntity().getData("aptlot");
    TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(apt) {
      @Override
      public String getIndexKey() {
        return this.src.getValueStr(srcRow, "footerKey");
      }
    };
    footerStaticIndex.action();
    TableDeleteAdapter delete = new TableDeleteAdapter(aptlot) {
      @Override
      public boolean condition() {
        return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
      }
    };
    delete.action();
  }

  /**
   * calculate amount
   */
  @Override
  public void calc_invamt() {
    // The default recalculates percentage-based discount lines when the total moves.
    calc_invamt(false);
  }

  /**
   * ttlAmt sums amt over lines that have a product; rows with proId 0 are ignored, so 100 (product
   * 5), 50 (no product) and 30 (product 6) give 130. A change over 1e-7 refreshes discount lines
   * through the delegate, or only re-sums them when notRecalcADISC is set.
   */
  public void calc_invamt(boolean notRecalcADISC) {
    double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
    double totalamt = 0;

    SqlTable apt = getMainFooter();

    for (int i = 1; i <= apt.size(); i++) {
      if (apt.getLong(i, "proId") != 0) {
        totalamt += apt.getDouble(i, "amt");
      }
    }
    getMainData().setDouble(1, "ttlAmt", totalamt);
    if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {
      if (!notRecalcADISC) {
        getCalcDelegate().calc_update_adisc();
        MacWebUtil.reloadEditTable("discFooter");
      } else {
        calc_adisc();
      }
    }
    calc_finalamt();
    updateSummaryUI();
  }

  private void calc_finalamt() {
    // Net amount rounded to amount decimals: ttlAmt 130, ttlCharge 10, ttlDisc 5, depoAmt 20 give
    // 115.
    double amt = getMainData().getDouble(1, "ttlAmt") + getMainData().getDouble(1, "ttlCharge") -
            getMainData().getDouble(1, "ttlDisc") - getMainData().getDouble(1, "depoAmt");

    getMainData().setDouble(1, "amt", MathLib.round(amt, getAmtDecimal()));
  }

  @Override
  public void calc_adisc() {
    double ttlCharge = 0;
    double ttlDiscount = 0;
    SqlTable pidisc = getADisc();

    for (int i = 1; i <= pidisc.size(); i++) {
      if (pidisc.getLong(i, "accId") != 0) {
        if ("discount".equals(pidisc.getString(i, "c_d"))) {
          ttlDiscount += pidisc.getDouble(i, "amt");
        } else {
          ttlCharge += pidisc.getDouble(i, "amt");
        }
      }
    }
    getMainData().setDouble(1, "ttlCharge", ttlCharge);
    getMainData().setDouble(1, "ttlDisc", ttlDiscount);
    calc_finalamt();
    updateSummaryUI();
  }

  public boolean isAnTiedPi() {
    // Always false here.
    return false;
  }

  private void showEarlyPayDisc() {
    // When early-payment discount is off, its rate is reset to 0 and the field becomes read-only,
    // so no stale rate stays behind.
    boolean showEarlyPay = getMainData().getBoolean(1, "showEarlyPayDisc");
    if (!showEarlyPay) {
      getMainData().setDouble(1, "eDiscRate", 0.0);
    }
    WebUtil.setReadonly(!showEarlyPay, getMTName() + "_eDiscRate");
    WebUtil.update(getMTName() + "_eDiscRate");
  }

  public void updateSummaryUI() {
    WebUtil.update("maintap_ttlAmt", "maintap_ttlDisc", "maintap_ttlCharge", "maintap_amt",
                   "maintap_depoAmt");
  }

  public void updateReDelivery(ValueChangeEvent vce, int rowIndex) {
    // Worked cases of the sign test: old 3, new -2 gives -6, so the flag is reworked; old 0, new
    // -2 gives 0, so nothing changes.
    double oldValue = ConvertLib.toDouble(vce.getOldValue());
    double newValue = ConvertLib.toDouble(vce.getNewValue());
    // only when the quantity changes sign
    if (MathLib.round(oldValue * newValue, 2) < 0) {
      // The flag turns on only for a row with a reDeliveryId, "isInventoryModule" set, a
      // sourceType in getReDeliveryType, a negative new quantity and the trading setting
      // reDeliveryPret; on any other sign change it is reset to false.
      boolean status = false;
      if (getMainFooter().getLong(rowIndex, "reDeliveryId") != 0 &&
              ConvertLib
                      .toBoolean(getVariable("isInventoryModule"))) {
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        if (MacUtil.isIn(sourceType, getReDeliveryType()) && newValue < 0) {
          status =
                  TradeUtil
                          .getTradingSettingData(getBeId()).getBoolean(1, "reDeliveryPret");
        }
      }
      getMainFooter().setValue(rowIndex, "reDelivery",
              status);
    }
  }

  public String[] getReDeliveryType() {
    return reDeliveryType;
  }

  public void setReDeliveryType(String[] reDeliveryType) {
    this.reDeliveryType = reDeliveryType;
  }

  @Override
  public void reload_price_one_pro(boolean reload, SqlTable apt, int rowIndex) {
    String upOrigin = getVariable("upOrigin").toString();
    String descOrigin = getVariable("descOrigin").toString();
    boolean loadUp = apt.getValueStr(rowIndex, "sourceType").equals("pro") &&
            (reload || !(upOrigin.equals("PRO")));
    boolean loadDesc = apt.getValueStr(rowIndex, "sourceType").equals("pro") &&
            (reload || !(descOrigin.equals("PRO")) && !(descOrigin.equals("VENREF")));
    if (loadUp || loadDesc) {
      SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"),
              MacPriceUtil.buildFooterTable(apt, rowIndex), upOrigin, descOrigin);
      if (priceList != null) {
        if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
          getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
          getCalcDelegate().efe_update_qup(rowIndex, apt, true);
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
        }
        if (loadDesc) {
          getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
        } else if (priceList.size() > 0) {
          ProPackUtil.assignPropack(apt, rowIndex, priceList, 1, this);
        }
      }
      if (priceList == null || priceList.size() == 0) {
        TradeBeanUtil.clearProPack(apt, rowIndex);
      }
    }
  }

  @Override
  public void reload_price_one_pro(boolean reload, SqlTable apt, int rowIndex, boolean loadUp,
                                   boolean loadDesc
  ) {
    String upOrigin = getVariable("upOrigin").toString();
    String descOrigin = getVariable("descOrigin").toString();
    if (reload || loadUp || loadDesc) {
      SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"),
              MacPriceUtil.buildFooterTable(apt, rowIndex), upOrigin, descOrigin);
      if (priceList != null) {
        if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
          getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
          getCalcDelegate().efe_update_qup(rowIndex, apt, true);
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
        }
        if (reload || loadDesc) {
          getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
        } else if (priceList.size() > 0) {
          ProPackUtil.assignPropack(apt, rowIndex, priceList, 1, this);
        }
      }
      if (priceList == null || priceList.size() == 0) {
        TradeBeanUtil.clearProPack(apt, rowIndex);
      }
    }
  }

  /**
   * The first product fills rowIndex and each further one adds a row through the table's addRow
   * event, skipping products whose add is refused. Lines start at qty 0 with the header location
   * unless the product's default location type is allowed; prices load only for flows that use
   * origin, and clearref fills ref codes afterwards.
   */
  public void load_pro_code(int rowIndex, EditTable eTable, SqlTable proList, boolean clearref) {
    long venId = getMainData().getLong(1, "venId");
    EditTableModel model = getTableModel("apt");
    SqlTable apt = getMainFooter();
    String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
    eTable.setCellRowid(model.getRowId(rowIndex));
    eTable.fireTableRowUpdate(eTable.getCellRowid());

    String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
    boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
    boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
    String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
    String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
    List<Integer> rowIndexs = ListLib.newList();
    int currentIndex = rowIndex;
    for (int i = 1; i <= proList.size(); i++) {
      if (i != 1) {
        boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
        if (!flag) {
          continue;
        }
        currentIndex = eTable.getNewIndex();
      }
      rowIndexs.add(currentIndex);

      apt.setValue(currentIndex, "sourceType", sourceType);
      apt.setValue(currentIndex, "loadOutQty", loadOutQty);
      apt.setValue(currentIndex, "proId", proList.getLong(i, "id"));
      apt.setValue(currentIndex, "unitId",
              proList.getLong(i, "trdgProWithAcc.id.price.id"));
      apt.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
      apt.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

      setLookupShow(true, getSourceKeyLookupType(sourceType), proList, i, "");
      setLookupShow(true, unitLookup, proList, i,
              "trdgProWithAcc.id.price.unitId.unit.");
      apt.setValue(currentIndex, "qty", 0);
      apt.setValue(currentIndex, "dualQty", 0);
      apt.setValue(currentIndex, "useLotno",
              proList.getValue(i, "trdgProWithAcc.id.proco.useLotno"));
      apt.setValue(currentIndex, "soleLotno",
              proList.getValue(i, "trdgProWithAcc.id.proco.soleLotno"));
      apt.setValue(currentIndex, "inventoryItem",
              proList.getValue(i, "trdgProWithAcc.id.proco.inventoryItem"));
      apt.setValue(currentIndex, "dualUnitNeed",
              proList.getValue(i, "trdgProWithAcc.id.proco.dualUnitNeed"));
      apt.setValue(currentIndex, "catchWeightNeed",
              proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightNeed"));
      apt.setValue(currentIndex, "catchWeightUnit",
              proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightUnit"));
      if (TradeUtil.checkUseLotnoExpDate(getBeId()) && apt.isFieldExist("lotnoExpDate")) {
        int expDay = (int) proList.getValueNum(i, "trdgProWithAcc.id.proco.expDay");
        String expDayUnit = proList.getValueStr(i, "trdgProWithAcc.id.proco.expDayUnit");
        // Without a shelf life the lot expiry is the maximum date; otherwise it is tDate plus
        // expDay in expDayUnit.
        if (expDay == 0) {
          apt.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
        } else {
          apt.setValue(currentIndex, "lotnoExpDate",
                  DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay,
                          expDayUnit));
        }
      }
      String locName = "trdgProWithAcc.id.proco.locId.loc.";
      apt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
      // The list is padded with commas so ids match whole: "1, 3" becomes ",1,3," and matches
      // location type 3 but not 13.
      if (proList.getLong(i, locName + "id") != 0 &&
              ("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i, locName + "locTypeId") + ",")) {
        apt.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
        setLookupShow(true, locIdLookup, proList, i, locName);
      }
      MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc",
        getFTName(), "bDesc", currentIndex, i, true);
      MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro",
        getFTName(), "dDesc", currentIndex, i, true);
      SqlTable proInfo = proList.genEmptyTable();
      SqlTableLib.copyRow(i, proList, proInfo);

      TradeBeanUtil.generateLOT(currentIndex, apt);
      MacUtil.genSubFooterkey(currentIndex, apt);
      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
              currentIndex, proList, i);
    }
    // Dual units are assigned once for all new rows, then one price call covers them all.
    MacBeanUtil.assignDualUnit(getBeId(), apt, rowIndexs);
    SqlTable priceList = null;
    if (useOrigin) {
      String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
      String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
      priceList = MacPriceUtil.multi_get_price(venId,
              MacPriceUtil.buildFooterTable(apt, rowIndexs), upOrigin, descOrigin);
    }
    for (int i : rowIndexs) {
      if (priceList != null) {
        // With a rate of 0 only descriptions are taken from the price list, never prices.
        if (getMainData().getDouble(1, "rate") != 0) {
          getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
        } else {
          getCalcDelegate().efe_mainfooter_desc(i, priceList);
        }
      }
      getCalcDelegate()
              .efe_update_qup(i, apt);
      getCalcDelegate().calc_a_mainfooter_up(i);
    }

    calc_invamt();

    if (clearref) {
      handlePurchaseRefcode(getBeId(), venId,
              (Date) getMainData().getValue(1, "tDate"),
              ConvertLib.toString(getVariable("descOrigin")), apt, rowIndexs);
    }
  }

  /**
   * Fills lines from picked source lines. The matching source header in "mainTable" (matched on
   * the first line's orderId) sets the invoice header, with QC also using the first line. Rows are
   * added as in load_pro_code, and prices come from the line or the price list depending on the
   * flow's origin flags.
   */
  public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
    if (lookupResult != null && lookupResult.size() > 0) {
      boolean venEmpty = getMainData().getLong(1, "venId") == 0;
      SqlTable mainTable = (SqlTable) getVariable("mainTable");
      SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
      int incRow = MacSqlTableLib
                      .seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
      String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
      boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
      assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
      if (sourceType.equals("qc")) {
        assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult), "");
      }
      if (venEmpty) {
        assign_valid_ven(true);
      }

      SqlTable apt = getMainFooter();
      EditTableModel tableModel = getTableModel("apt");
      eTable.setCellRowid(tableModel.getRowId(rowIndex));
      eTable.fireTableRowUpdate(eTable.getCellRowid());
      long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
      long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType,
              SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
      // The origin flags decide whether price and description come from the price list instead of
      // the source line.
      boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
      boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
      boolean nedRefCode = false;
      String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
      String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
      String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
      // returns and invoices load quantities with the opposite sign
      int c_d = (sourceType.equals("pret") || sourceType.equals("pi")) ? -1 : 1;
      List<Integer> rowIndexs = ListLib.newList();
      // Rows whose amounts were copied straight from the source are listed here so later
      // recalculation can skip them.
      List<Integer> skipCalcAmtList = ListLib.newList();
      int currentIndex = rowIndex;
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (i != 1) {
          boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          currentIndex = eTable.getNewIndex();
        }
        rowIndexs.add(currentIndex);

        apt.setValue(currentIndex, "sourceType", sourceType);
        apt.setValue(currentIndex, "loadOutQty", loadOutQty);
        apt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
        apt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
        apt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "venId"));
        assignSourceRelatedFields(apt, currentIndex, sourceType, lookupResult, i);
        if (lookupResult.isFieldExist("asnRefType") &&
                lookupResult.isFieldExist("asnRefId") && lookupResult.getLong(i, "asnRefId") != 0) {
          // Lookups whose line names an asnRefId (ASN/QC) take the vendor from it, replacing the
          // venId set just above (an order's line has the columns, with no reference).
          apt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "asnRefId"));
        }

        apt.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
        // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
        apt.setValue(currentIndex, "pproId", lookupResult.getValue(i, "st_id"));
        apt.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
        apt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
        apt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
        if (!nedRefCode && StringLib.isEmpty(apt.getValueStr(currentIndex, "refCode"))) {
          nedRefCode = true;
        }
        if(lookupResult.isFieldExist("venDnNo")){
          apt.setValue(currentIndex, "venDnNo", lookupResult.getValue(i, "venDnNo"));
        }
        // Quotation quantities are taken as they are; other sources use the outstanding quantity
        // times c_d, so a return with outQty 4 gives qty -4.
        if (sourceType.equals("vqu")) {
          apt.setValue(currentIndex, "qty",
                  lookupResult.getValue(i, "qty"));
          apt.setValue(currentIndex, "dualQty",
                  lookupResult.getValue(i, "dualQty"));
        } else {
          apt.setValue(currentIndex, "qty",
                  MathLib.round(c_d * lookupResult.getDouble(i,
                          "outQty"), getQtyDecimal()));
          apt.setValue(currentIndex, "dualQty",
                  MathLib.round(c_d * lookupResult.getDouble(i,
                          "outDualQty"), getQtyDecimal()));
        }
        if (!usePriceOrigin) {
          getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex,
                  lookupResult, i, false);

          // When the outstanding qty equals the source line's whole qty, up, disc and amt are
          // copied so the amount matches the source exactly. The first matching field in order pi,
          // po, an, pret, asi wins, and pi and pret amounts are negated by c_d; for example poQty
          // 10 with outQty 10 keeps poAmt.
          if (lookupResult.isFieldExist("piQty") &&
                  (MathLib.round(lookupResult.getDouble(i, "piQty"), getQtyDecimal()) ==
                          MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()))) {
            getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
            getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            getMainFooter()
                    .setValue(currentIndex, "amt",
                            MathLib.round(c_d * lookupResult.getDouble(i, "piAmt"), getAmtDecimal()));

            skipCalcAmtList.add(currentIndex);
          } else if (lookupResult.isFieldExist("poQty") &&
                  (MathLib.round(lookupResult.getDouble(i, "poQty"), getQtyDecimal()) ==
                          MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()))) {
            getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
            getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            getMainFooter().setValue(currentIndex, "amt",
                    lookupResult.getValue(i, "poAmt"));
            skipCalcAmtList.add(currentIndex);
          } else if (lookupResult.isFieldExist("anQty") &&
                  (MathLib.round(lookupResult.getDouble(i, "anQty"), getQtyDecimal()) ==
                          MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()))) {
            getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
            getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            getMainFooter().setValue(currentIndex, "amt",
                    lookupResult.getValue(i, "anAmt"));
            skipCalcAmtList.add(currentIndex);
          } else if (lookupResult.isFieldExist("pretQty") &&
                  (MathLib.round(lookupResult.getDouble(i, "pretQty"), getQtyDecimal()) ==
                          MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()))) {
            getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
            getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            getMainFooter()
                    .setValue(currentIndex, "amt",
                            MathLib.round(c_d * lookupResult.getDouble(i, "pretAmt"),
                                    getAmtDecimal()));
            skipCalcAmtList.add(currentIndex);
          }
          else if (lookupResult.isFieldExist("asiQty") &&
                  (MathLib.round(lookupResult.getDouble(i, "asiQty"), getQtyDecimal()) ==
                          MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())))
          {
            getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
            getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            getMainFooter().setValue(currentIndex, "amt",
                    lookupResult.getValue(i, "asiAmt"));
            skipCalcAmtList.add(currentIndex);
          }
        }

        // Location works as in load_pro_code: the header location unless the source line's
        // location type is in the allowed list.
        apt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
        if (lookupResult.getLong(i, "locId") != 0 &&
                ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
          apt.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
          setLookupShow(true, locIdLookup, lookupResult, i, "loc");
        }

        apt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
        apt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
        apt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
        if (lookupResult.isFieldExist("dualUnitNeed")) {
          apt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
        }
        if (lookupResult.isFieldExist("catchWeightNeed")) {
          apt.setValue(currentIndex, "catchWeightNeed",
                  lookupResult.getValue(i, "catchWeightNeed"));
        }
        if (lookupResult.isFieldExist("catchWeightUnit")) {
          apt.setValue(currentIndex, "catchWeightUnit",
                  lookupResult.getValue(i, "catchWeightUnit"));
        }
        if (TradeUtil.checkUseLotnoExpDate(getBeId()) && apt.isFieldExist("lotnoExpDate")) {
          int expDay = (int) lookupResult.getValueNum(i, "expDay");
          String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
          if (expDay == 0) {
            apt.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
          } else {
            apt.setValue(currentIndex, "lotnoExpDate",
                    DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay,
                            expDayUnit));
          }
        }
        setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
        setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
        TradeBeanUtil.generateLOT(currentIndex, apt);
        MacUtil.genSubFooterkey(currentIndex, apt);
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
                currentIndex, lookupResult, i);
        // Lot details are taken from "lotnoTable" by the source line's footerKey, with the same
        // sign.
        TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(),
                lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable, c_d);
        // A lot number with no lot id is marked as new.
        if (getMainFooter().getLong(currentIndex, "lotNoId") == 0 &&
                !(StringLib.isEmpty(getMainFooter().getValueStr(currentIndex, "lotno")))) {
          getMainFooter().setValue(currentIndex, "newLotno", 1);
        }
      }
      SqlTable priceList = null;
      if (usePriceOrigin || useDescOrigin) {
        String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
        // When only one origin is needed, the other is set equal to it so one price call serves:
        // usePriceOrigin true with useDescOrigin false makes descOrigin equal upOrigin.
        if (!usePriceOrigin) {
          upOrigin = descOrigin;
        } else if (!useDescOrigin) {
          descOrigin = upOrigin;
        }
        priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"),
                MacPriceUtil.buildFooterTable(apt, rowIndexs), upOrigin, descOrigin);
      }
      for (int i : rowIndexs) {
        if (priceList != null) {
          if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
            getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList, true);
          } else if (useDescOrigin) {
            getCalcDelegate().efe_mainfooter_desc(i, priceList);
          }
        }
        getCalcDelegate()
                .efe_update_qup(i, apt);

        // Copied amounts are kept unless the entity asks to recalculate up.
        if (skipCalcAmtList.contains(i) && !(TradeUtil.isRecalcUp(getBeId()))) {
          continue;
        }
        getCalcDelegate().calc_a_mainfooter_up(i);
        getCalcDelegate().calc_a_mainfooter_qty(i);
      }
      calc_invamt();
      if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"),
              getModule(), ConvertLib.toString(getVariable("srcModuleNames")), apt)) {
        eTable.fireTableDataChanged();
      }
      // Ref codes are looked up only if some loaded row came without one.
      if (nedRefCode) {
        handlePurchaseRefcode(getBeId(), getMainData().getLong(1, "venId"),
                (Date) getMainData().getValue(1, "tDate"),
                ConvertLib.toString(getVariable("descOrigin")), apt, rowIndexs);
      }
    }
  }

  /**
   * Sets a line's links (poId/poLot, asnId/asnLot, qcId, reDelivery*) from one lookup row. Later
   * blocks overwrite earlier ones: first by the line's sourceType, then the lookup's own source
   * columns, its reDelivery columns, explicit poId/poLot, and finally asnId/asnLot or refType. For
   * example an "an" line whose lookup row has sourceType "po", sourceId 9 ends with poId 9 and
   * reDeliveryId 9.
   */
  private void assignSourceRelatedFields(SqlTable apt, int currentIndex, String sourceType,
                                         SqlTable lookupResult, int i) {
    if (sourceType.equals("po")) {
      apt.setValue(currentIndex, "poId", lookupResult.getValue(i, "orderId"));
      apt.setValue(currentIndex, "poLot", lookupResult.getValue(i, "lot"));
      apt.setValue(currentIndex, "reDeliveryType", sourceType);
      apt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "orderId"));
      apt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "lot"));
    } else if (sourceType.equals("asi")) {
      apt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "orderId"));
      apt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "lot"));
    } else if (sourceType.equals("qc")) {
      apt.setValue(currentIndex, "qcId", lookupResult.getValue(i, "orderId"));
    } else if (sourceType.equals("pret")) {
      apt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
      apt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
      apt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
    }
    // AN and return lines also carry the QC document they came through.
    if (MacUtil.isIn(sourceType, "an", "pret")) {
      apt.setValue(currentIndex, "qcId", lookupResult.getValue(i, "qcId"));
    }

    if (lookupResult.isFieldExist("sourceType") &&
            lookupResult.isFieldExist("sourceId") &&
            lookupResult.isFieldExist("sourceLot")) {
      String fromSource = lookupResult.getValueStr(i, "sourceType");
      if (fromSource.equals("po")) {
        apt.setValue(currentIndex, "poId", lookupResult.getValue(i, "sourceId"));
        apt.setValue(currentIndex, "poLot", lookupResult.getValue(i, "sourceLot"));
        apt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
        apt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
        apt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
      } else if (fromSource.equals("asi")) {
        apt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
        apt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
      }
      if (lookupResult.isFieldExist("reDeliveryType") &&
              lookupResult.isFieldExist("reDeliveryId") &&
              lookupResult.isFieldExist("reDeliveryLot")) {
        String refSource = lookupResult.getValueStr(i, "reDeliveryType");
        if (refSource.equals("po")) {
          apt.setValue(currentIndex, "poId", lookupResult.getValue(i, "reDeliveryId"));
          apt.setValue(currentIndex, "poLot", lookupResult.getValue(i, "reDeliveryLot"));
          apt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
          apt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
          apt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
        }
      }
    }
    if (lookupResult.isFieldExist("poId") && lookupResult.isFieldExist("poLot")) {
      apt.setValue(currentIndex, "poId", lookupResult.getValue(i, "poId"));
      apt.setValue(currentIndex, "poLot", lookupResult.getValue(i, "poLot"));
    }

    if (lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
      apt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
      apt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
    } else if (lookupResult.isFieldExist("refType") &&
            lookupResult.isFieldExist("refId") &&
            lookupResult.isFieldExist("refLot")) {
      String refSource = lookupResult.getValueStr(i, "refType");
      if (refSource.equals("asi")) {
        apt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
        apt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
      } else if (refSource.equals("po")) {
        apt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
        apt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
        apt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
      }
    }
  }

  private void assign_disc(SqlTable discTable) {
    assign_disc(discTable, false);
  }

  /**
   * Appends source discount lines after the existing ones. The first goes into the last row if its
   * account is empty; others add rows, skipping refused adds. A positive rate gives amt = |ttlAmt|
   * × rate / 100 (ttlAmt -200 at 5% gives 10); returns swap charge and discount; a blank row is
   * added at the end.
   */
  private void assign_disc(SqlTable discTable, boolean isReturn) {
    SqlTable adisc = getADisc();
    EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
    if ((eTable != null) && (discTable != null) && (discTable.size() > 0)) {
      String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
      int rowIndex = adisc.size();
      Set<Long> accList = new HashSet<>();
      for (int i = 1; i <= discTable.size(); i++) {
        // In mode 2 a repeated account is kept only when it comes from the first row's order:
        // account 5 from orders 1 then 2 keeps only order 1's row.
        if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")).intValue() == 2) {
          if (!accList.contains(discTable.getLong(i, "id"))) {
            accList.add(discTable.getLong(i, "id"));
          } else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
            continue;
          }
        }

        if (i != 1 || rowIndex == 0 || adisc.getLong(rowIndex, "accId") != 0) {
          boolean flag = getTableModel("pidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          rowIndex = eTable.getNewIndex();
        }

        if (discTable.getLong(i, "id") != 0) {
          adisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
          setLookupShow(true, accIdLookup, discTable, i, "");
        }
        adisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
        adisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
        if (isReturn) {
          String c_d = discTable.getValueStr(i, "c_d").equals("charge") ? "discount" : "charge";
          adisc.setValue(rowIndex, "c_d", c_d);
        } else {
          adisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
        }
        adisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
        double discRate = discTable.getDouble(i, "discRate");
        if (discRate > 0) {
          adisc.setValue(rowIndex, "amt",
                  MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100,
                          getAmtDecimal()));
        } else {
          adisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
        }
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex,
                discTable, i);
      }
      getTableModel("pidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
      MacWebUtil.reloadEditTable("discFooter");
      calc_adisc();
    }
  }

  /**
   * Copies source remarks into remtap. A positive load type first orders the rows by serialNo;
   * type 2 merges every row's text with a space through setI18nField1vsN, and any other type takes
   * row 1. "remarks" is copied only when the source table has it.
   */
  private void assign_remarks(SqlTable remTable, String remName) {
    SqlTable rem = getEntity().getData("remtap");
    if ((remTable != null) && (remTable.size() > 0)) {
      int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
      if ((loadRemType > 0) && remTable.isFieldExist("serialNo")) {
        MacSqlTableLib.changeOrder(remTable, "serialNo");
      }
      boolean fromSource = remTable.isFieldExist("remarks");
      if (loadRemType == 2) {
        if (remTable.isFieldExist("heading")) {
          MacBeanUtil.setI18nField1vsN(rem, remTable, remName, "heading", "remtap",
                  "heading", 1, " ", true);
        }
        MacBeanUtil.setI18nField1vsN(rem, remTable, remName, "tradeTerm", "remtap",
                "tradeTerm", 1, " ", true);
        MacBeanUtil.setI18nField1vsN(rem, remTable, remName, "payTerm", "remtap",
                "payTerm", 1, " ", true);
        MacBeanUtil.setI18nField1vsN(rem, remTable, remName, "shipMark", "remtap",
                "shipMark", 1, " ", true);
        if (fromSource) {
          MacBeanUtil.setI18nField1vsN(rem, remTable, remName, "remarks", "remtap",
                  "remarks", 1, " ", true);
        }
      } else {
        rem.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
        rem.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
        rem.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));
        if (remTable.isFieldExist("heading")) {
          rem.setValue(1, "heading", remTable.getValue(1, "heading"));
          MacBeanUtil.setI18nTextFieldValue(rem, remTable, remName, "heading",
                  "remtap", "heading", 1, 1);
        }
        MacBeanUtil.setI18nTextFieldValue(rem, remTable, remName, "tradeTerm", "remtap",
                "tradeTerm", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(rem, remTable, remName, "payTerm", "remtap",
                "payTerm", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(rem, remTable, remName, "shipMark", "remtap",
                "shipMark", 1, 1);
        if (fromSource) {
          rem.setValue(1, "remarks", remTable.getValue(1, "remarks"));
          MacBeanUtil.setI18nTextFieldValue(rem, remTable, remName, "remarks", "remtap",
                  "remarks", 1, 1);
        }
      }
      WebUtil.update("remtap_heading", "remtap_tradeTerm", "remtap_payTerm",
              "remtap_shipMark", "remtap_remarks");
    }
  }

  @Override
  public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
    // Only po, an, pret, vqu, asi and qc sources load discounts. Ids are joined with a trailing
    // comma that is cut off (3 and 8 give "3,8"), the discount table is sourceType + "disc", and
    // only "pret" swaps charge and discount.
    if (isIn(sourceType, "po", "an", "pret", "vqu", "asi", "qc")
            && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
      String idList = "";
      for (int i = 1; i <= lookupSourceIdList.size(); i++) {
        idList += lookupSourceIdList.getLong(i, "id") + ",";
      }
      if (idList.length() > 0) {
        String discName = sourceType + "disc";
        SqlTable discTable = TradeQueryUtil
                .getDiscTable(discName, idList.substring(0, idList.length() - 1));
        assign_disc(discTable, isIn(sourceType, "pret"));
      }
    }
  }

  @Override
  public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
    // Same source types and id list as the discount loader; the remark table name comes from the
    // source module's "remTable" parameter.
    if (isIn(sourceType, "po", "an", "pret", "vqu", "asi", "qc")
            && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
      String idList = "";
      for (int i = 1; i <= lookupSourceIdList.size(); i++) {
        idList += lookupSourceIdList.getLong(i, "id") + ",";
      }
      if (idList.length() > 0) {
        Module module = CawGlobal.getModule(sourceType);
        String mainTableName = module.getMainTable();
        // get remarks
        String remName = module.getParam().get("remTable");
        SqlTable remTable = TradeQueryUtil
                .getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
        assign_remarks(remTable, remName);
      }
    }
  }

  public boolean getEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public String getDepoAmtLabel() {
    return depoAmtLabel;
  }

  public void setDepoAmtLabel(String depoAmtLabel) {
    this.depoAmtLabel = depoAmtLabel;
  }

  /**
   * Both labels take the domestic symbol, so updateLabel is rerun when the language or business
   * entity changes.
   */
  public void updateLabel() {
    String sym = getDomSym();
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" +
            CawGlobal.getMess("ce01_core.curExRate") + ")");
  }

  public String getDomSym() {
    // Returns an empty string when there is no domestic currency or the lookup finds no row.
    String curSym = "";
    if (getDomCurId().longValue() != 0) {
      SqlTable cur =
              ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }
    return curSym;
  }

  public SqlTable getDepo() {
    // Returns null while no entity is loaded, which callers such as calDepositAmt and
    // prepareUIData test for.
    if (getEntity() == null) {
      return null;
    } else {
      return getEntity().getData("pidepo");
    }
  }

  public String getSTranTypeMess(String sTranType) {
    // Maps a deposit source type to its display message; any type not listed gives an empty
    // string.
    if ("po".equals(sTranType)) {
      return CawGlobal.getMess("ce01_trdg.purchaseOrder");
    } else if ("payReg".equals(sTranType)) {
      return CawGlobal.getMess("ce01_ac.payReg");
    } else if ("dpIni".equals(sTranType)) {
      return CawGlobal.getMess("ce01_ac.dpIni");
    } else if ("apTran".equals(sTranType)) {
      return CawGlobal.getMess("ce01_ac.apTran");
    } else if ("apIni".equals(sTranType)) {
      return CawGlobal.getMess("ce01_ac.apIni");
    } else if ("pi".equals(sTranType)) {
      return CawGlobal.getMess("ce01_trdg.purchaseInvoice");
    }
    return "";
  }

  private double getRate(final long curId) {
    // Rate of a currency against domestic as of tDate: 0 for no currency, 1 for the domestic
    // currency, otherwise openRate, or 0 when no rate row exists.
    if (curId == 0) {
      return 0;
    }
    if (curId == getDomCurId().longValue()) {
      return 1;
    } else {
      SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
      if (rateInfo != null && rateInfo.size() > 0) {
        return rateInfo.getDouble(1, "openRate");
      }
    }
    return 0;
  }

  /**
   * Fills deposit lines from a receipt pick starting at currentRowIndex. An empty header virDept
   * or vendor is taken from the first receipt, and the vendor change goes through
   * assign_valid_ven. rate is today's rate for the receipt currency, depositRate the receipt's
   * own, and both applied amounts start at 0 for the user to enter.
   */
  public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {
    SqlTable pidepo = getDepo();
    int rowIndex = currentRowIndex;
    if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(getMTName() + "_virDeptId");
    }
    if (getMainData().getLong(1, "venId") == 0 && lookupResult.isFieldExist("AIId")) {
      getMainData().setValue(1, "venId", lookupResult.getValue(1, "AIId"));
      MacBeanUtil.setLookupShow(false, "approvedSalesVen", lookupResult, 1, "ven");
      assign_valid_ven(false);
      WebUtil.update(getMTName() + "_venId");
    }
    for (int i = 1; i <= lookupResult.size(); i++) {
      if (i != 1) {
        boolean flag = getTableModel("pidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        if (!flag) {
          continue;
        }
        rowIndex = eTable.getNewIndex();
      }

      String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
      String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
      pidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
      pidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
      pidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
      pidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
      setLookupShow(true, sorLookup, lookupResult, i, "sor");
      pidepo.setValue(rowIndex, "refType", lookupResult.getString(i, "refType"));
      pidepo.setValue(rowIndex, "refTypeMess", lookupResult.getString(i, "refTypeMess"));
      pidepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
      pidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
      pidepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
      pidepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
      pidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
      pidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
      pidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
      pidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
      for (int j = 1; j <= (ErpStaticVar.AICode.numAICode).intValue(); j++) {
        pidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
      }

      pidepo.setValue(rowIndex, "depoAmt", 0);
      pidepo.setValue(rowIndex, "domDepoAmt", 0);
      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
    }
  }

  /**
   * Sums applied deposits into the header depoAmt. Same-currency rows add depoAmt; others convert
   * domDepoAmt by the header rate, so 780 at rate 7.8 adds 100. Rows without sTranId or curId are
   * skipped, and a zero rate leaves depoAmt 0 before the net amount is recomputed.
   */
  public void calDepositAmt() {
    SqlTable pidepo = getDepo();
    double rate = getMainData().getDouble(1, "rate");
    long curId = getMainData().getLong(1, "curId");
    double ttlDepoAppliedAmt = 0.0;
    if (pidepo != null && pidepo.size() > 0 && rate != 0) {
      for (int i = 1; i <= pidepo.size(); i++) {
        if (pidepo.getLong(i, "sTranId") != 0 && pidepo.getLong(i, "curId") != 0) {
          if (pidepo.getLong(i, "curId") == curId) {
            ttlDepoAppliedAmt += pidepo.getDouble(i, "depoAmt");
          } else {
            ttlDepoAppliedAmt += MathLib.round(pidepo.getDouble(i, "domDepoAmt") / rate, getAmtDecimal());
          }
        }
      }
    }
    getMainData().setValue(1, "depoAmt", ttlDepoAppliedAmt);
    calc_finalamt();
    updateSummaryUI();
  }

  /**
   * Reloads balances for existing deposit lines. The lines' five key columns are sent as XML, and
   * each line is matched back on the same five keys; unmatched lines keep their old values.
   */
  public void reloadOsDepoBalance() {
    SqlTable pidepo = getDepo();
    EditTable eTable = (EditTable) WebUtil.findComponent("pidepo");
    if (pidepo != null && pidepo.size() > 0) {
      String orderList = MacXMLUtil.buildXmlString(pidepo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
              new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
      SqlTable orderInfo = load_depositReceipt(orderList);
      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= pidepo.size(); i++) {
          if (pidepo.getLong(i, "sTranId") != 0) {
            int rec = MacSqlTableLib.seek(orderInfo,
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, pidepo, i);
            if (rec != -1) {
              String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
              String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");
              pidepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              pidepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              pidepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
              pidepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  /**
   * True when any deposit row has a nonzero or non-empty value in any of the table's ";"-separated
   * primary-key columns. A missing table component gives false, and value types other than Long,
   * Double and String are ignored.
   */
  public boolean hasDepoFooterData() {
    boolean flag = false;
    EditTable eTable = (EditTable) WebUtil.findComponent("pidepo");
    if (eTable == null) {
      return false;
    }
    SqlTable pidepo = getEntity().getData("pidepo");
    String primaryKey = eTable.getPrimarykey();
    String[] primaryKeyList = primaryKey.split(";");
    if (pidepo != null && pidepo.size() > 0) {
      Object myField = null;
      for (int rec = 1, l = pidepo.size(); rec <= l; rec++) {
        myField = null;
        for (int i = 0; i < primaryKeyList.length; i++) {
          myField = pidepo.getValue(rec, primaryKeyList[i]);
          if (myField instanceof Long) {
            if (pidepo.getLong(rec, primaryKeyList[i]) != 0) {
              flag = true;
              break;
            }
          } else if (myField instanceof Double) {
            if (pidepo.getDouble(rec, primaryKeyList[i]) != 0) {
              flag = true;
              break;
            }
          } else if (myField instanceof String) {
            if (!"".equals(pidepo.getString(rec, primaryKeyList[i]))) {
              flag = true;
              break;
            }
          }
        }
      }
    }
    return flag;
  }

  public void clearDepoFooter() {
    // Without the "ce01_ac" app there are no deposit lines, so nothing is cleared. Otherwise one
    // blank row is left for input and depoAmt is recomputed.
    if (AppManager.getApp("ce01_ac") == null) {
      return;
    }
    EditTable eTable = (EditTable) WebUtil.findComponent("pidepo");
    eTable.getModel().clear();
    eTable.getModel().triggerTableEvent(eTable, TableAction.ActionType.addRow);
    MacWebUtil.reloadEditTable("pidepo");
    calDepositAmt();
  }

  public String getCurDepoAmtLabel() {
    return curDepoAmtLabel;
  }

  public void setCurDepoAmtLabel(String curDepoAmtLabel) {
    this.curDepoAmtLabel = curDepoAmtLabel;
  }

  @Override
  public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
    // After the inherited header copy, ASN-type sources with an asnRefId fill an empty vendor.
    super.assign_header(sourceType, lookupList, lookupType);
    long venId = getMainData().getLong(1, "venId");
    if (venId == 0 && lookupList.isFieldExist("asnRefId")) {
      getMainData().setValue(1, "venId", lookupList.getValue(1, "asnRefId"));
    }
    WebUtil.update(getMTName() + "_venId");
  }

  @Override
  public void clearMainFooterInfo(int rowIndex) {
    // Besides the inherited clearing, the re-delivery, PO and ASN links of the row are reset.
    super.clearMainFooterInfo(rowIndex);
    getMainFooter().setValue(rowIndex, "reDelivery", false);
    getMainFooter().setValue(rowIndex, "reDeliveryType", "");
    getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
    getMainFooter().setValue(rowIndex, "reDeliveryLot", "");
    getMainFooter().setValue(rowIndex, "poId", 0);
    getMainFooter().setValue(rowIndex, "poLot", "");
    getMainFooter().setValue(rowIndex, "asnId", 0);
    getMainFooter().setValue(rowIndex, "asnLot", "");
  }

  @Override
  public String getAsnType() {
    return "asi";
  }

  @Override
  public String getSourceAddSql(String chkTableName) {
    String addSql = "";
    if (MacUtil.isIn(chkTableName, "pot", "asit")) {
      addSql += " and " + chkTableName + ".qcRequired = 0";
    }
    return addSql;
  }


  /**
   * Builds the invoice from a batch table. Row 1 fills header fields (tranCode, tranDate and
   * doctypeId map to code, tDate and jlTypeId); each distinct po, an or pi source adds header,
   * remark and discount data, and later sources overwrite earlier ones. Its lines are then indexed
   * for the line copy below.
   */
  public void loadBatchGenData(SqlTable sourceTable, JSONObject extraParam) {
    for (String fieldName : sourceTable.getFieldsName()) {
      if (fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
        getMainData().setValue(1, "code", sourceTable.getValue(1, "tranCode"));
      } else if (fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
        getMainData().setValue(1, "tDate", sourceTable.getValue(1, "tranDate"));
      } else if (fieldName.equals("doctypeId") && getMainData().isFieldExist("jlTypeId")) {
        getMainData().setValue(1, "jlTypeId", sourceTable.getValue(1, "doctypeId"));
      }
      // Same-name columns are also copied, after the renamed ones, so a batch column with a
      // header's own name overrides.
      if (getMainData().isFieldExist(fieldName)) {
        getMainData().setValue(1, fieldName, sourceTable.getValue(1, fieldName));
      }
    }

    SqlTable footerInfo = null;
    SqlTable distSourceTable =
            MacSqlTableLib.selectDistinctTable(sourceTable, new String[]{"sourceType", "sourceId"});
    for (Iterator<?> iterator = distSourceTable.iterator(); iterator.hasNext();) {
      int i = (Integer) iterator.next();
      String sourceType = distSourceTable.getString(i, "sourceType");
      long sourceId = distSourceTable.getLong(i, "sourceId");
      if ("po".equals(sourceType)) {
        if (sourceId != 0) {
          SqlEntity poEntity = MacBeanUtil.readModuleEntity("po", sourceId);
          if (poEntity != null) {
            SqlTable mainso = poEntity.getData("mainpo");
            getMainData().setValue(1, "manId", mainso.getValue(1, "manId"));
            getMainData().setValue(1, "position", mainso.getValue(1, "position"));
            getMainData().setValue(1, "weightUnit", mainso.getValue(1, "weightUnit"));
            getMainData().setValue(1, "measUnit", mainso.getValue(1, "measUnit"));
            SqlTable pot = poEntity.getData("pot");
            if (footerInfo == null) {
              footerInfo = pot;
            } else {
              SqlTableLib.append(footerInfo, pot);
            }
            SqlTable remtap = getEntity().getData("remtap");
            SqlTable rempo = poEntity.getData("rempo");
            for (String fieldName : rempo.getFieldsName()) {
              // Key and bookkeeping columns are never copied from the source's remarks.
              if (remtap.isFieldExist(fieldName) && !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module")) {
                remtap.setValue(1, fieldName, rempo.getValue(1, fieldName));
              }
            }
            SqlTable podisc = poEntity.getData("podisc");
            SqlTableLib.append(getEntity().getData("pidisc"), podisc);
          }
        }
      }  else if ("an".equals(sourceType)) {
          if (sourceId != 0) {
              SqlEntity anEntity = MacBeanUtil.readModuleEntity("an", sourceId);
              if (anEntity != null) {
                  SqlTable mainan = anEntity.getData("mainan");
                  getMainData().setValue(1, "manId", mainan.getValue(1, "manId"));
                  getMainData().setValue(1, "position", mainan.getValue(1, "position"));
                  getMainData().setValue(1, "weightUnit", mainan.getValue(1, "weightUnit"));
                  getMainData().setValue(1, "measUnit", mainan.getValue(1, "measUnit"));
                  SqlTable ant = anEntity.getData("ant");
                  if (footerInfo == null) {
                      footerInfo = ant;
                  } else {
                      SqlTableLib.append(footerInfo, ant);
                  }
                  SqlTable remtap = getEntity().getData("remtap");
                  SqlTable reman = anEntity.getData("reman");
                  for (String fieldName : reman.getFieldsName()) {
                      if (remtap.isFieldExist(fieldName) && !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module")) {
                          remtap.setValue(1, fieldName, reman.getValue(1, fieldName));
                      }
                  }
                  SqlTable andisc = anEntity.getData("andisc");
                  SqlTableLib.append(getEntity().getData("pidisc"), andisc);
              }
          }
      } else if ("pi".equals(sourceType)) {
        if (sourceId != 0) {
          SqlEntity sourceEntity = MacBeanUtil.readModuleEntity("pi", sourceId);
          if (sourceEntity != null) {
            SqlTable mainpi = sourceEntity.getData("mainpi");
            getMainData().setValue(1, "manId", mainpi.getValue(1, "manId"));
            getMainData().setValue(1, "position", mainpi.getValue(1, "position"));
            getMainData().setValue(1, "weightUnit", mainpi.getValue(1, "weightUnit"));
            getMainData().setValue(1, "measUnit", mainpi.getValue(1, "measUnit"));
            SqlTable apt = sourceEntity.getData("apt");
            if (footerInfo == null) {
              footerInfo = apt;
            } else {
              SqlTableLib.append(footerInfo, apt);
            }
            SqlTable remtap = getEntity().getData("remtap");
            SqlTable sourceRem = sourceEntity.getData("remtap");
            for (String fieldName : sourceRem.getFieldsName()) {
              if (remtap.isFieldExist(fieldName) && !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module")) {
                remtap.setValue(1, fieldName, sourceRem.getValue(1, fieldName));
              }
            }
            SqlTable sourceDisc = sourceEntity.getData("pidisc");
            SqlTableLib.append(getEntity().getData("pidisc"), sourceDisc);
          }
        }
      }
    }
    ITableStaticIndex myIndex = new TableStaticIndexAdapter(footerInfo) {
      @Override
      public String getIndexKey() {
        // Source lines are keyed by header id, product and lot, which the new lines look up
        // through sourceId, proId and sourceLot.
        return this.src.getLong(srcRow, "hId") + "^v^" + this.src.getLong(srcRow, "proId") + "^v^" + this.src.getString(srcRow, "lot");
      }
    };
    myIndex.action();
    long curId = getMainData().getLong(1, "curId");
    MacWebUtil.setCurSym(curId);
    // The rate field is disabled when the invoice currency is the domestic one.
    WebUtil.setDisabled(curId == MacUtil.getDomCurId(getBeId()).longValue(), "maintap_rate");

    setVariable("srcModuleNames",
            MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));
    long venId = getMainData().getLong(1, "venId");
    List<FormatCond> conds = ListLib.newList();
    conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
    // Hire-purchase settings come from the vendor's account; an installNo of 0 becomes 1.
    SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);
    if (venInfo != null && venInfo.size() > 0) {
      String acc = "salesVen.id.venacc.";
      getMainData().setValue(1, "hpSetting", venInfo.getValue(1, acc + "hpSetting"));
      getMainData().setValue(1, "dayOfMonth", venInfo.getValue(1, acc + "dayOfMonth"));
      getMainData().setValue(1, "aInvMonth", venInfo.getValue(1, acc + "aInvMonth"));
      getMainData().setValue(1, "installNo",
              venInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : venInfo.getValueNum(1, acc + "installNo"));
    }
    MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", venId, false);
    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
    int currentIndex = 0;
    List<Integer> rowIndexs = ListLib.newList();
    // One line per batch row, added through the table's addRow event when the component exists
    // (skipping refused adds) or straight onto the data otherwise. Batch values win; source-line
    // columns fill only what the batch did not name and what is outside the excluded list.
    for (int rec = 1; rec <= sourceTable.size(); rec++) {
      if (eTable != null) {
        boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
        if (!flag) {
          continue;
        }
        currentIndex = eTable.getNewIndex();
      }else {
        currentIndex = getMainFooter().addRow();
      }
      rowIndexs.add(currentIndex);
      String[] sourceFieldNames = new String[sourceTable.getFieldsName().size()];
      int sourceFieldCount = 0;
      for (String fieldName : sourceTable.getFieldsName()) {
        if (getMainFooter().isFieldExist(fieldName)) {
          getMainFooter().setValue(currentIndex, fieldName, sourceTable.getValue(rec, fieldName));
        }
        sourceFieldNames[sourceFieldCount] = fieldName;
        sourceFieldCount++;
      }

      // Batch lines are always treated as lot-tracked inventory items.
      getMainFooter().setValue(currentIndex, "useLotno", 1);
      getMainFooter().setValue(currentIndex, "inventoryItem", 1);
      int footerInfoIndex = myIndex.seek(getMainFooter().getLong(currentIndex, "sourceId") + "^v^" +
              getMainFooter().getLong(currentIndex, "proId") + "^v^" +
              getMainFooter().getString(currentIndex, "sourceLot"));
      if (footerInfoIndex > 0) {
        for (String fieldName : footerInfo.getFieldsName()) {
          if (getMainFooter().isFieldExist(fieldName) && !MacUtil.isIn(fieldName, sourceFieldNames) &&
                  !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module", "sourceType", "sourceId",
                          "sourceLot", "proId", "lot", "unitId", "footerKey", "lotNoId", "newLotno", "sourceCliId")) {
            getMainFooter().setValue(currentIndex, fieldName, footerInfo.getValue(footerInfoIndex, fieldName));
          }
        }
        // the source line's price in the row's unit, as the line's unit change converts it
        getCalcDelegate().calc_up_byUnit(currentIndex, getMainFooter().getLong(currentIndex, "unitId"), footerInfo.getLong(footerInfoIndex, "unitId"));
      }
      // the source line's product, by which the source's references (fkCheck) find this line, as the sales invoice's batch sets it
      getMainFooter().setValue(currentIndex, "pproId", getMainFooter().getValue(currentIndex, "proId"));
      TradeUtil.generateLot(getModule(), getBeId(), currentIndex, getMainFooter(), null, "lot", "proId");
      MacUtil.genSubFooterkey(currentIndex, getMainFooter());
      // The entered quantity and unit also become the qty1, unit1 and unit2 values.
      getMainFooter().setValue(currentIndex, "qty1", getMainFooter().getValue(currentIndex, "qty"));
      getMainFooter().setValue(currentIndex, "unit1Id", getMainFooter().getValue(currentIndex, "unitId"));
      getMainFooter().setValue(currentIndex, "unit2Id", getMainFooter().getValue(currentIndex, "unitId"));

      // Assign lotno
      if (TradeUtil.checkUseLotnoTable(getBeId(), getModule())) {
        SqlTable myLotnoTable_temp = null;
        // A per-row JSON lot table is parsed with fastjson and re-keyed to the new line. Only rows
        // with a lot number or newLotno 1, and a nonzero qty, are appended to the table named by
        // "mainLotnoName".
        if (!sourceTable.getString(rec, "lotnoTableStr").isEmpty()) {
          myLotnoTable_temp = JSON.parseObject(sourceTable.getString(rec, "lotnoTableStr"),
                  SqlTable.class);
        }
        SqlTable myLotnoTable = myLotnoTable_temp;
        if (myLotnoTable != null) {
          for (int i = 1; i <= myLotnoTable.size(); i++) {
            myLotnoTable.setValue(i, "footerKey", getMainFooter().getValue(currentIndex, "footerKey"));
          }
          SqlTable lotnoTable = getModuleController().getEntity()
                  .getData(ConvertLib.toString(getVariable("mainLotnoName")));
          if (lotnoTable != null) {
            ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable, myLotnoTable) {
              @Override
              public boolean condition() {
                return ((!StringLib.isEmpty(myLotnoTable.getValueStr(incRow, "lotno"))) ||
                        (myLotnoTable.getInteger(incRow, "newLotno") == 1))
                        && myLotnoTable.getDouble(incRow, "qty") != 0;
              }
            };
            lotnoTempAppend.action();
            // the row's lots cut to the quantity typed in the batch, as the line's quantity change does
            getCalcDelegate().calc_a_mainfooter_lotnoOutQty(currentIndex);
          }
        }
      }

      if (sourceTable.isFieldExist("sourceTableDataStr") &&
              !sourceTable.getValueStr(rec, "sourceTableDataStr").isEmpty()) {
        SqlTable sourceTableData = MacJSONUtil
                .jsonToObject(sourceTable.getValueStr(rec, "sourceTableDataStr"), SqlTable.class);
        if (sourceTableData != null && sourceTableData.size() > 0) {
          assignSourceRelatedFields(getMainFooter(), currentIndex,
                  getMainFooter().getValueStr(currentIndex, "sourceType"), sourceTableData, 1);
        }
      }
    }

    String sumProQty = "";
    if (extraParam.containsKey("sumProQty")) {
      sumProQty = ConvertLib.toString(extraParam.get("sumProQty"));
      if (sumProQty.equals("--")) {
        sumProQty = "";
      }
    }

    if (eTable != null) {
      eTable.setPartialUpdate(false);
    }

    // Price and description origins from extraParam override the stored ones and are saved back as
    // variables for later pricing.
    String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
    if (extraParam.containsKey("upOrigin") &&
            !StringLib.isEmpty(extraParam.getString("upOrigin"))) {
      upOrigin = extraParam.getString("upOrigin");
      setVariable("upOrigin", upOrigin);
    }
    String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
    if (extraParam.containsKey("descOrigin") &&
            !StringLib.isEmpty(extraParam.getString("descOrigin"))) {
      descOrigin = extraParam.getString("descOrigin");
      setVariable("descOrigin", descOrigin);
    }

    // Quantities are summed per product before pricing, so the price lookup sees the total across
    // rows instead of each row on its own.
    SqlTable priceQty = getSumQtyTable(MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs));
    SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"),
            priceQty, upOrigin, descOrigin);
    SqlTable refCode = TradeQueryUtil.getLastPurchaseRefCode(getBeId(), getMainData().getLong(1, "venId"),
            (Date) getMainData().getValue(1, "tDate"),
            ConvertLib.toString(getVariable("descOrigin")), getMainFooter(),
            rowIndexs);
    ITableStaticIndex refCodeStaticIndex = new TableStaticIndexAdapter(refCode) {
      @Override
      public String getIndexKey() {
        return this.src.getValueStr(this.srcRow, "proId");
      }
    };
    refCodeStaticIndex.action();
    for (int i : rowIndexs) {
      // Empty ref codes take the vendor's last purchase code for the product, or stay empty when
      // none is found.
      if (StringLib.isEmpty(getMainFooter().getValueStr(i, "refCode"))) {
        int index = refCodeStaticIndex.seek(getMainFooter().getValueStr(i, "proId"));
        if (index > 0) {
          getMainFooter().setValue(i, "refCode", refCode.getValue(index, "refCode"));
        } else {
          getMainFooter().setValue(i, "refCode", "");
        }
      }
      // Only product-master lines are priced; with a zero rate only descriptions are applied.
      if (getMainFooter().getString(i, "sourceType").equals("pro") && priceList != null) {
        if (getMainData().getDouble(1, "rate") != 0) {
          getCalcDelegate()
                  .efe_mainfooter_up(true, i, priceList, true);
        } else {
          getCalcDelegate().efe_mainfooter_desc(i, priceList);
        }
      }
      getCalcDelegate().calc_a_mainfooter_up(i);
    }
    getCalcDelegate().calc_invamt();

    // Registered batch decorators are told after all lines are priced and totals recomputed.
    getController().notifyDecorator(BatchGenDataDecorator.class,
            (decorator, params) -> (decorator)
                    .afterLoadData((SqlTable) params[0]),
            new Object[]{sourceTable});
  }

  /**
   * Replaces each row's qty with its product's total across all rows, in the row's own unit. For
   * example product 5 with 2 units at ratio 12/1 and 6 base units totals 30, so the rows become
   * 2.5 and 30. Rows without a ratio use 1/1; the table is changed in place, and null is returned
   * as is.
   */
  public SqlTable getSumQtyTable(SqlTable table) {
    if (table != null) {
      SqlTable myPrice = ErpQueryUtil.getProRatioList(table, getBeId());
      TableStaticIndexAdapter myPriceIndex = MacUtil.getStaticIndex(myPrice, new String[]{"proId", "priceId"});
      HashMap<Long, Double> sumQty = new HashMap<Long, Double>();
      // first pass: total quantity per product in base unit
      for (int i = 1; i <= table.size(); i++) {
        long proId = table.getLong(i, "proId");
        double qty = 0;
        if (sumQty.containsKey(proId)) {
          qty = sumQty.get(proId).doubleValue();
        }
        int priceRec =
                myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[]{"proId", "unitId"}));
        int ratio_n = 1;
        int ratio_d = 1;
        if (priceRec > 0) {
          ratio_n = myPrice.getInteger(priceRec, "ratioN");
          ratio_d = myPrice.getInteger(priceRec, "ratioD");
        }
        qty += MathLib.round(table.getValueNum(i, "qty") * ratio_n / ratio_d,
                TradeUtil.getQtyDecimal(getBeId()));
        sumQty.put(proId, qty);
      }
      // second pass: convert the total back to each row's unit
      for (int i = 1; i <= table.size(); i++) {
        long proId = table.getLong(i, "proId");
        double qty = 0;
        if (sumQty.containsKey(proId)) {
          qty = sumQty.get(proId).doubleValue();
        }
        int priceRec =
                myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[]{"proId", "unitId"}));
        int ratio_n = 1;
        int ratio_d = 1;
        if (priceRec > 0) {
          ratio_n = myPrice.getInteger(priceRec, "ratioN");
          ratio_d = myPrice.getInteger(priceRec, "ratioD");
        }
        qty = MathLib.round(qty * ratio_d / ratio_n, TradeUtil.getQtyDecimal(getBeId()));
        table.setValue(i, "qty", qty);
      }
    }
    return table;
  }

}
