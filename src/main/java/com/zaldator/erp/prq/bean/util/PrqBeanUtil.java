/*
 * Static helpers behind a material-planning view that reaches its tables and UI state through an
 * IMRPViewBeanHelper delegate. They build the SqlTable shapes held by the view's edit tables and
 * fill their display columns from quantity-type and availability-source data. They also answer the
 * view's button, row-select, validation and value-change events. Each side panel is driven by a
 * pair of delegate variables: a "show…Index" row number (0 for none) and a
 * "show…Filter/Sort/SourceTable" flag. Opening a panel loads a row's filter or sort JSON, and
 * Apply writes it back into that same row. Other helpers build lookup conditions, load products,
 * pull stock and availability quantities from the stock EJB and sum them per availability type,
 * using the cached "erp_availSource" and "erp_qtyType" tables.
 */
package com.zaldator.erp.prq.bean.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.bean.view.IMRPViewBeanHelper;
import com.zaldator.erp.prq.share.entity.PrqSortItem;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.naming.NamingException;

/**
 * Holds no state of its own: every table read or changed here belongs to the delegate, to the
 * CawCache entries or to the caller.
 */
public class PrqBeanUtil {

  /**
   * Columns of the product list. When i18n is on for the product's desc or dDesc, one extra column
   * is added per active i18n language: a language key k gives "proDesc_k" or "proDDesc_k".
   * loadProTableData and the mrpProTable branch of valueChange fill these columns from the
   * "desc_k"/"dDesc_k" keys of each product's i18nField JSON.
   */
  public static SqlTable constructProTable() {
    SqlTable mrpProTable = new SqlTable();
    mrpProTable.addField(new SqlTableField("proId", Long.class));
    mrpProTable.addField(new SqlTableField("proDesc", String.class));
    mrpProTable.addField(new SqlTableField("proDDesc", String.class));

    //I18n
    if (MessLib.isUseI18n("pro", "desc")) {
      // Expired languages and languages not flagged as i18n are skipped. The fill code uses the
      // same test, so the set of columns created always matches the set of columns written.
      for (MyMessLang lang : WebUtil.getMessLang().values()) {
        if (!lang.isExpired() && lang.isI18nLang()) {
          mrpProTable.addField(new SqlTableField("proDesc_" + lang.getKey(), String.class));
        }
      }
    }
    if (MessLib.isUseI18n("pro", "dDesc")) {
      for (MyMessLang lang : WebUtil.getMessLang().values()) {
        if (!lang.isExpired() && lang.isI18nLang()) {
          mrpProTable.addField(new SqlTableField("proDDesc_" + lang.getKey(), String.class));
        }
      }
    }

    return mrpProTable;
  }

  /**
   * Shortage rows are added by appendShortageTable. typeMess and descMess hold message keys rather
   * than text, and qtyTypeId/qtyTypeDesc are copied from the demand or supply row.
   */
  public static SqlTable constructShortageTable() {
    SqlTable mrpShortageQtyTable = new SqlTable();
    mrpShortageQtyTable.addField(new SqlTableField("typeMess", String.class));
    mrpShortageQtyTable.addField(new SqlTableField("descMess", String.class));
    mrpShortageQtyTable.addField(new SqlTableField("qtyTypeId", Long.class));
    mrpShortageQtyTable.addField(new SqlTableField("qtyTypeDesc", String.class));

    return mrpShortageQtyTable;
  }

  /**
   * One row per availability source of the qty type picked in the demand or supply grid, filled by
   * appendCacheSetting. condFormula holds the source's filter JSON, which the condBtn event turns
   * into a FilterGroupDto. condBtn holds the button label produced by getCondFormulaDesc.
   */
  public static SqlTable constructSourceTable() {
    SqlTable mrpSourceTable = new SqlTable();
    mrpSourceTable.addField(new SqlTableField("qtyTypeId", Long.class));
    mrpSourceTable.addField(new SqlTableField("module", String.class));
    mrpSourceTable.addField(new SqlTableField("footerTableName", String.class));
    mrpSourceTable.addField(new SqlTableField("availEffType", String.class));
    mrpSourceTable.addField(new SqlTableField("condFormula", String.class));
    mrpSourceTable.addField(new SqlTableField("condBtn", String.class));

    return mrpSourceTable;
  }

  /**
   * Editing rows for the priority sort panel. btn_sort_apply splits sortKey on its dot into table
   * and field names, and sortOrder is kept as text.
   */
  public static SqlTable constructSortTable() {
    SqlTable mrpSortTable = new SqlTable();
    mrpSortTable.addField(new SqlTableField("sortKey", String.class));
    mrpSortTable.addField(new SqlTableField("sortOrder", String.class));

    return mrpSortTable;
  }

  /**
   * The columns follow the data-dictionary table "prqmrpdemandqty", so a DD change reshapes this
   * table with no code change. qtyTypeDesc is a display-only column filled by appendQtyDesc,
   * updateQtyTypeDesc and valueChange.
   */
  public static SqlTable constructQtyTable() {
    SqlTable mrpQtyTable = new SqlTable();

    DdTable dTable = CawGlobal.getDDTable("prqmrpdemandqty");
    for (DdColumn column : dTable.getColumn().values()) {
      mrpQtyTable.addField(new SqlTableField(column.getName(), column.getJavaType()));
    }
    mrpQtyTable.addField(new SqlTableField("qtyTypeDesc", String.class));

    return mrpQtyTable;
  }

  /**
   * DD columns of "prqmrpdemandetdadj" plus display-only columns. moduleName, moduleMess,
   * tableName and tableMess come from the matching prqAvailSource row (appendAjdDesc,
   * valueChange). adjFilterBtn holds the label of the row's adjFilter.
   */
  public static SqlTable constructAdjTable() {
    SqlTable mrpAdjTable = new SqlTable();

    DdTable dTable = CawGlobal.getDDTable("prqmrpdemandetdadj");
    for (DdColumn column : dTable.getColumn().values()) {
      mrpAdjTable.addField(new SqlTableField(column.getName(), column.getJavaType()));
    }
    mrpAdjTable.addField(new SqlTableField("qtyTypeDesc", String.class));
    mrpAdjTable.addField(new SqlTableField("moduleName", String.class));
    mrpAdjTable.addField(new SqlTableField("moduleMess", String.class));
    mrpAdjTable.addField(new SqlTableField("tableName", String.class));
    mrpAdjTable.addField(new SqlTableField("tableMess", String.class));

    mrpAdjTable.addField(new SqlTableField("adjFilterBtn", String.class));

    return mrpAdjTable;
  }

  /**
   * Same layout as the adjustment table, built on the "prqmrppriority" DD table. condBtn is the
   * label of the row's priorityFilter JSON, which btn_apply rewrites.
   */
  public static SqlTable constructPriorityTable() {
    SqlTable mrpPriorityTable = new SqlTable();

    DdTable dTable = CawGlobal.getDDTable("prqmrppriority");
    for (DdColumn column : dTable.getColumn().values()) {
      mrpPriorityTable.addField(new SqlTableField(column.getName(), column.getJavaType()));
    }
    mrpPriorityTable.addField(new SqlTableField("qtyTypeDesc", String.class));
    mrpPriorityTable.addField(new SqlTableField("moduleName", String.class));
    mrpPriorityTable.addField(new SqlTableField("moduleMess", String.class));
    mrpPriorityTable.addField(new SqlTableField("tableName", String.class));
    mrpPriorityTable.addField(new SqlTableField("tableMess", String.class));

    mrpPriorityTable.addField(new SqlTableField("condBtn", String.class));

    return mrpPriorityTable;
  }

  /**
   * Only the DD columns are used. Each row pairs a module with its moduleFilter JSON;
   * getTranFilterMap and resetModuleList read these rows.
   */
  public static SqlTable constructModuleFilterTable() {
    SqlTable mrpFilterTable = new SqlTable();

    DdTable dTable = CawGlobal.getDDTable("prqmrptranfilter");
    for (DdColumn column : dTable.getColumn().values()) {
      mrpFilterTable.addField(new SqlTableField(column.getName(), column.getJavaType()));
    }

    return mrpFilterTable;
  }

  /**
   * Fixed result columns plus, per active i18n language k, "bDesc_k" and/or "dDesc_k". These extra
   * columns are the only i18n keys that restoreI18nField copies across from a source row's i18n
   * JSON.
   */
  public static SqlTable initResultTable() {
    SqlTable myTable = new SqlTable();
    myTable.addField(new SqlTableField("genType", String.class));
    myTable.addField(new SqlTableField("genId", Long.class));
    myTable.addField(new SqlTableField("selected", Boolean.class));
    myTable.addField(new SqlTableField("proId", Long.class));
    myTable.addField(new SqlTableField("proAttrib", String.class));
    myTable.addField(new SqlTableField("proUnit", Long.class));
    myTable.addField(new SqlTableField("qtyTypeId", Long.class));
    myTable.addField(new SqlTableField("qtySourceId", Long.class));
    myTable.addField(new SqlTableField("tranType", String.class));
    myTable.addField(new SqlTableField("tranId", Long.class));
    myTable.addField(new SqlTableField("tranDate", Date.class));
    myTable.addField(new SqlTableField("lot", String.class));
    myTable.addField(new SqlTableField("pproId", Long.class));
    myTable.addField(new SqlTableField("sTranType", String.class));
    myTable.addField(new SqlTableField("sTranId", Long.class));
    myTable.addField(new SqlTableField("sLot", String.class));
    myTable.addField(new SqlTableField("sdDate", Date.class));
    myTable.addField(new SqlTableField("dDate", Date.class));
    myTable.addField(new SqlTableField("qty", Double.class));
    myTable.addField(new SqlTableField("demandQty", Double.class));
    myTable.addField(new SqlTableField("supplyQty", Double.class));
    myTable.addField(new SqlTableField("ratioN", Integer.class));
    myTable.addField(new SqlTableField("ratioD", Integer.class));
    myTable.addField(new SqlTableField("pUnitId", Long.class));
    myTable.addField(new SqlTableField("bUnitId", Long.class));
    myTable.addField(new SqlTableField("bDesc", String.class));
    myTable.addField(new SqlTableField("dDesc", String.class));
    myTable.addField(new SqlTableField("subBomStatus", String.class));

    // Both flags are read once, before the loop. A single pass over the languages then adds the b
    // and d columns side by side for each language.
    boolean useBI18n = MessLib.isUseI18n("pro", "desc");
    boolean useDI18n = MessLib.isUseI18n("pro", "dDesc");
    for (MyMessLang lang : WebUtil.getMessLang().values()) {
      if (!lang.isExpired() && lang.isI18nLang()) {
        if (useBI18n) {
          myTable.addField(new SqlTableField("bDesc_" + lang.getKey(), String.class));
        }
        if (useDI18n) {
          myTable.addField(new SqlTableField("dDesc_" + lang.getKey(), String.class));
        }
      }
    }

    return myTable;
  }

  /**
   * Copies a source row's localized descriptions into one row of demandTable. It parses the JSON
   * in MessLib.i18nField and writes each key that starts with "bDesc_" or "dDesc_" under the same
   * name, but only while i18n is on for that kind. Nothing happens when the source has no i18n
   * column or the value is empty.
   */
  public static void restoreI18nField(SqlTable demandTable, final int index, SqlTable sourceTable,
      final int rec) {
    if (sourceTable.isFieldExist(MessLib.i18nField)) {

      boolean useBI18n = MessLib.isUseI18n("pro", "desc");
      boolean useDI18n = MessLib.isUseI18n("pro", "dDesc");

      JSONObject i18nJObj = null;
      String i18nFieldStr = sourceTable.getString(rec, MessLib.i18nField);
      if (!StringLib.isEmpty(i18nFieldStr)) {
        try {
          i18nJObj = JSONObject.parseObject(i18nFieldStr);
          if (i18nJObj != null) {
            // Example: with desc i18n on and dDesc i18n off,
            // {"bDesc_k":"x","dDesc_k":"y","other":1} writes only bDesc_k = "x".
            for (Map.Entry<String, Object> i18nSingleItem : i18nJObj.entrySet()) {
              String fieldName = i18nSingleItem.getKey();
              Object fieldValue = i18nSingleItem.getValue();
              if (useBI18n && fieldName.startsWith("bDesc_")) {
                demandTable.setValue(index, fieldName, fieldValue);
              }
              if (useDI18n && fieldName.startsWith("dDesc_")) {
                demandTable.setValue(index, fieldName, fieldValue);
              }
            }
          }
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }
    }
  }

  /**
   * Same as the three-argument form with no i18n restore.
   */
  public static void appendTableData(SqlTable targetTable, SqlTable sourceTable) {
    appendTableData(targetTable, sourceTable, false);
  }

  /**
   * Adds one target row per source row (rows are numbered from 1) and copies only the fields that
   * exist by name in both tables. Source-only fields are dropped, and target-only fields keep
   * whatever addRow gave them. resetDemandQtyTable uses this to stash and restore the demand grid.
   */
  public static void appendTableData(SqlTable targetTable, SqlTable sourceTable,
      boolean restoreI18n) {
    for (int rec = 1; rec <= sourceTable.size(); rec++) {
      int index = targetTable.addRow();
      for (String fieldName : sourceTable.getFieldsName()) {
        if (targetTable.isFieldExist(fieldName)) {
          targetTable.setValue(index, fieldName, sourceTable.getValue(rec, fieldName));
        }
      }
      if (restoreI18n) {
        restoreI18nField(targetTable, index, sourceTable, rec);
      }
    }
  }

  /**
   * Closes the listed side panels. Each row index goes back to 0, meaning no row, and each
   * visibility flag goes to false. These are the same variables that actionPerformed toggles.
   */
  public static void resetMrpVar(IMRPViewBeanHelper delegate) {
    //Variable
    delegate.setVariable("showPriorityIndex", 0);
    delegate.setVariable("showPriorityFilter", false);
    delegate.setVariable("showPrioritySort", false);
    delegate.setVariable("showDemandQtyIndex", 0);
    delegate.setVariable("showDemandSourceTable", false);
    delegate.setVariable("showDemandIndex", 0);
    delegate.setVariable("showDemandFilter", false);
    delegate.setVariable("showSupplyQtyIndex", 0);
    delegate.setVariable("showSupplySourceTable", false);
    delegate.setVariable("showSupplyIndex", 0);
    delegate.setVariable("showSupplyFilter", false);
    delegate.setVariable("showETDAdjIndex", 0);
    delegate.setVariable("showETDAdjFilter", false);
    delegate.setVariable("showQtyAdjIndex", 0);
    delegate.setVariable("showQtyAdjFilter", false);
    delegate.setVariable("showSupplyResultIndex", 0);
    delegate.setVariable("showSupplyResultTable", false);
  }

  /**
   * Refreshes the module and table display columns of the ETD adjustment, qty adjustment and
   * priority tables from a fresh "prqAvailSource" search. It returns before querying when all
   * three tables are empty. Rows whose qtySourceId is not found keep the display values they
   * already had.
   */
  public static void appendAjdDesc(IMRPViewBeanHelper delegate) {
    SqlTable mrpETDAdjTable = delegate.getMrpDemandETDAdjTable();
    SqlTable mrpQtyAdjTable = delegate.getMrpDemandQtyAdjTable();
    SqlTable mrpPriorityTable = delegate.getMrpPriorityTable();

    if (mrpETDAdjTable.size() == 0 && mrpQtyAdjTable.size() == 0 && mrpPriorityTable.size() == 0) {
      return;
    }

    SqlTable sourceTable = ErpQueryUtil.searchData("prqAvailSource");
    if (sourceTable != null && sourceTable.size() > 0) {
      // Maps a source id to its row number so each table row is matched in one lookup instead of a
      // scan. If an id appeared twice, the later row would win.
      Map<Long, Integer> sourceMap = new HashMap<>();
      for (int rec = 1; rec <= sourceTable.size(); rec++) {
        sourceMap.put(sourceTable.getLong(rec, "id"), rec);
      }

      for (int rec = 1; rec <= mrpETDAdjTable.size(); rec++) {
        long qtySourceId = mrpETDAdjTable.getLong(rec, "qtySourceId");
        if (sourceMap.containsKey(qtySourceId)) {
          int i = sourceMap.get(qtySourceId);
          mrpETDAdjTable.setValue(rec, "moduleName", sourceTable.getValue(i, "module"));
          mrpETDAdjTable.setValue(rec, "moduleMess", sourceTable.getValue(i, "moduleMess"));
          mrpETDAdjTable.setValue(rec, "tableName", sourceTable.getValue(i, "table"));
          mrpETDAdjTable.setValue(rec, "tableMess", sourceTable.getValue(i, "tableMess"));
        }
      }

      for (int rec = 1; rec <= mrpQtyAdjTable.size(); rec++) {
        long qtySourceId = mrpQtyAdjTable.getLong(rec, "qtySourceId");
        if (sourceMap.containsKey(qtySourceId)) {
          int i = sourceMap.get(qtySourceId);
          mrpQtyAdjTable.setValue(rec, "moduleName", sourceTable.getValue(i, "module"));
          mrpQtyAdjTable.setValue(rec, "moduleMess", sourceTable.getValue(i, "moduleMess"));
          mrpQtyAdjTable.setValue(rec, "tableName", sourceTable.getValue(i, "table"));
          mrpQtyAdjTable.setValue(rec, "tableMess", sourceTable.getValue(i, "tableMess"));
        }
      }

      for (int rec = 1; rec <= mrpPriorityTable.size(); rec++) {
        long qtySourceId = mrpPriorityTable.getLong(rec, "qtySourceId");
        if (sourceMap.containsKey(qtySourceId)) {
          int i = sourceMap.get(qtySourceId);
          mrpPriorityTable.setValue(rec, "moduleName", sourceTable.getValue(i, "module"));
          mrpPriorityTable.setValue(rec, "moduleMess", sourceTable.getValue(i, "moduleMess"));
          mrpPriorityTable.setValue(rec, "tableName", sourceTable.getValue(i, "table"));
          mrpPriorityTable.setValue(rec, "tableMess", sourceTable.getValue(i, "tableMess"));
        }
      }
    }
  }

  /**
   * A beId of 0 skips the business-entity check, so only unknown qty types are removed.
   */
  public static void appendQtyDesc(IMRPViewBeanHelper delegate) {
    appendQtyDesc(delegate, 0L);
  }

  /**
   * Cleans and labels the demand and supply qty grids from a "prqQtyType" search that also returns
   * isStandard and beList. Rows whose qtyTypeId is not in the result are deleted. When beId is
   * non-zero, a non-standard type is kept only if beId is one of the comma-separated tokens in its
   * beList. Each surviving row gets qtyTypeDesc.
   */
  public static void appendQtyDesc(IMRPViewBeanHelper delegate, long beId) {
    SqlTable mrpDemandTable = delegate.getMrpDemandQtyTable();
    SqlTable mrpSupplyTable = delegate.getMrpSupplyQtyTable();
    if (mrpDemandTable.size() == 0 && mrpSupplyTable.size() == 0) {
      return;
    }

    List<String> extraList = new ArrayList<>();
    extraList.add("isStandard");
    extraList.add("beList");
    SqlTable qtyTable = ErpQueryUtil.searchWsData("prqQtyType", extraList, null);

    if (qtyTable != null && qtyTable.size() > 0) {
      String descField = "desc";
      // Uses the plain "desc" column when the search returns it, and falls back to "desc__lang"
      // only when "desc" is absent and "desc__lang" is present.
      if (!qtyTable.isFieldExist(descField) && qtyTable.isFieldExist("desc__lang")) {
        descField = "desc__lang";
      }

      if (!StringLib.isEmpty(descField)) {
        // Qty type id to row number in qtyTable. Because rows start at 1, a lookup result of 0
        // below means "not found".
        Map<Long, Integer> qtyMap = new HashMap<>();
        for (int rec = 1; rec <= qtyTable.size(); rec++) {
          qtyMap.put(qtyTable.getLong(rec, "id"), rec);
        }

        // Walks backwards so that deleting a row cannot shift the rows still waiting to be
        // visited.
        for (int rec = mrpDemandTable.size(); rec > 0; rec--) {
          int index = 0;
          long qtyTypeId = mrpDemandTable.getLong(rec, "qtyTypeId");
          if (qtyMap.containsKey(qtyTypeId)) {
            index = qtyMap.get(qtyTypeId);
          }
          if (index == 0) {
            mrpDemandTable.deleteRow(rec);
          } else {
            if (beId != 0L && !qtyTable.getBoolean(index, "isStandard")) {
              boolean removeFlag = true;
              // Example: beId 12 with beList "3,12" keeps the row. "3,120" or "3, 12" removes it,
              // because each token must equal "12" exactly and split does not trim.
              String[] beList = qtyTable.getValueStr(index, "beList").split(",");
              for (String be : beList) {
                if (ConvertLib.toString(beId).equals(be)) {
                  removeFlag = false;
                  break;
                }
              }
              if (removeFlag) {
                mrpDemandTable.deleteRow(rec);
                continue;
              }
            }
            mrpDemandTable.setValue(rec, "qtyTypeDesc", qtyTable.getValueStr(index, descField));
          }
        }
        // Same filtering and labelling as the demand loop, applied to the supply grid.
        for (int rec = mrpSupplyTable.size(); rec > 0; rec--) {
          int index = 0;
          long qtyTypeId = mrpSupplyTable.getLong(rec, "qtyTypeId");
          if (qtyMap.containsKey(qtyTypeId)) {
            index = qtyMap.get(qtyTypeId);
          }
          if (index == 0) {
            mrpSupplyTable.deleteRow(rec);
          } else {
            if (beId != 0L && !qtyTable.getBoolean(index, "isStandard")) {
              boolean removeFlag = true;
              String[] beList = qtyTable.getValueStr(index, "beList").split(",");
              for (String be : beList) {
                if (ConvertLib.toString(beId).equals(be)) {
                  removeFlag = false;
                  break;
                }
              }
              if (removeFlag) {
                mrpSupplyTable.deleteRow(rec);
                continue;
              }
            }
            mrpSupplyTable.setValue(rec, "qtyTypeDesc", qtyTable.getValueStr(index, descField));
          }
        }
      }
    }
  }

  /**
   * Rebuilds the shortage grid. The "mrpshortageqty" model is cleared first, then one row is
   * appended per demand row with a non-zero qty type, followed by one per supply row. Demand rows
   * are labelled with the demand/increase message keys and supply rows with supply/decrease. When
   * the model does not exist nothing is changed.
   */
  public static void appendShortageTable(IMRPViewBeanHelper delegate) {
    SqlTable mrpDemandTable = delegate.getMrpDemandQtyTable();
    SqlTable mrpSupplyTable = delegate.getMrpSupplyQtyTable();

    EditTableModel model = delegate.getTableModel("mrpshortageqty");
    if (model == null) {
      return;
    }
    model.clear();

    SqlTable mrpShortageTable = delegate.getMrpShortageQtyTable();
    for (int rec = 1; rec <= mrpDemandTable.size(); rec++) {
      if (mrpDemandTable.getLong(rec, "qtyTypeId") != 0L) {
        int index = mrpShortageTable.addRow();
        mrpShortageTable.setValue(index, "typeMess", "ce01_prq.demand");
        mrpShortageTable.setValue(index, "descMess", "ce01_trdg.increase");
        mrpShortageTable.setValue(index, "qtyTypeId", mrpDemandTable.getValue(rec, "qtyTypeId"));
        mrpShortageTable.setValue(index, "qtyTypeDesc", mrpDemandTable.getValue(rec, "qtyTypeDesc"));
      }
    }
    for (int rec = 1; rec <= mrpSupplyTable.size(); rec++) {
      if (mrpSupplyTable.getLong(rec, "qtyTypeId") != 0L) {
        int index = mrpShortageTable.addRow();
        mrpShortageTable.setValue(index, "typeMess", "ce01_prq.supply");
        mrpShortageTable.setValue(index, "descMess", "ce01_trdg.decrease");
        mrpShortageTable.setValue(index, "qtyTypeId", mrpSupplyTable.getValue(rec, "qtyTypeId"));
        mrpShortageTable.setValue(index, "qtyTypeDesc", mrpSupplyTable.getValue(rec, "qtyTypeDesc"));
      }
    }
  }

  /**
   * Module combo options for the full list. Six fixed entries are inserted at indexes 0 to 5 ahead
   * of the modules from MacBeanUtil.createModuleList: the blank "--" entry, then the
   * pseudo-modules mrp_reorder, mrp_rol, mrp_stk, mrp_avail and pro. The insert order matters,
   * because each add targets a fixed index.
   */
  public static List<MessComboOption> initAllModuleList() {
    List<MessComboOption> moduleList = MacBeanUtil.createModuleList();

    MessComboOption option = new MessComboOption();
    option.setLabel("--");
    option.setValue("");
    option.setType("option");
    moduleList.add(0, option);

    option = new MessComboOption();
    option.setLabel("ce01_core.minBQty");
    option.setValue("mrp_reorder");
    option.setType("option");
    moduleList.add(1, option);

    option = new MessComboOption();
    option.setLabel("ce01_core.rol");
    option.setValue("mrp_rol");
    option.setType("option");
    moduleList.add(2, option);

    option = new MessComboOption();
    option.setLabel("ce01_trdg.stock");
    option.setValue("mrp_stk");
    option.setType("option");
    moduleList.add(3, option);

    option = new MessComboOption();
    option.setLabel("ce01_prq.fillAvail");
    option.setValue("mrp_avail");
    option.setType("option");
    moduleList.add(4, option);

    option = new MessComboOption();
    option.setLabel("ce01_core.pro");
    option.setValue("pro");
    option.setType("option");
    moduleList.add(5, option);

    return moduleList;
  }

  /**
   * A combo list that holds only the blank "--" option.
   */
  public static List<MessComboOption> initModuleList() {
    List<MessComboOption> moduleList = new ArrayList<>();
    MessComboOption option = new MessComboOption();
    option.setLabel("--");
    option.setValue("");
    option.setType("option");
    moduleList.add(0, option);

    return moduleList;
  }

  /**
   * Builds the module combo for the transaction filter grid from the demand qty types. Every
   * cached availability source whose qtyTypeId matches a demand row and whose availEffType is
   * "inc" contributes its module once. Unknown modules and modules flagged prqSkipModule are left
   * out. The blank option is prepended last, so it ends up first. Filter rows naming a module that
   * is no longer offered are then deleted.
   */
  public static List<MessComboOption> resetModuleList(IMRPViewBeanHelper delegate) {
    List<MessComboOption> messList = new ArrayList<>();
    List<String> moduleList = new ArrayList<>();

    SqlTable availSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
    SqlTable demandQtyTable = delegate.getMrpDemandQtyTable();
    for (int rec = 1; rec <= demandQtyTable.size(); rec++) {
      long qtyTypeId = demandQtyTable.getLong(rec, "qtyTypeId");
      if (qtyTypeId != 0L) {
        for (int index = 1; index <= availSource.size(); index++) {
          if (qtyTypeId == availSource.getLong(index, "qtyTypeId") && availSource.getValueStr(index,
              "availEffType").equals("inc")) {
            String moduleName = availSource.getValueStr(index, "module");
            if (!moduleList.contains(moduleName)) {
              Module module = CawGlobal.getModule(moduleName);
              // A module stays in unless its "prqSkipModule" parameter exists and converts to
              // true; a missing parameter counts as "do not skip".
              if (module != null && (!module.getParam().containsKey("prqSkipModule")
                  || !ConvertLib.toBoolean(module.getParam().get("prqSkipModule")))) {
                moduleList.add(moduleName);
                MessComboOption option = new MessComboOption();
                option.setLabel(module.getMess());
                option.setValue(moduleName);
                option.setType("option");
                messList.add(option);
              }
            }
          }
        }
      }
    }

    MessComboOption option = new MessComboOption();
    option.setLabel("--");
    option.setValue("");
    option.setType("option");
    messList.add(0, option);

    //Update Module Filter
    SqlTable tranFilterTable = delegate.getMrpTranFilterTable();
    // Deletes from the bottom up so the row numbers still to be checked do not move. Rows with an
    // empty module are kept.
    for (int rec = tranFilterTable.size(); rec > 0; rec--) {
      String moduleName = tranFilterTable.getValueStr(rec, "module");
      if (!StringLib.isEmpty(moduleName) && !moduleList.contains(moduleName)) {
        tranFilterTable.deleteRow(rec);
      }
    }
    WebUtil.update("mrpTranFilterTable");

    return messList;
  }

  /**
   * Adds lookup conditions that stop a qty type from being picked twice. It lists the non-zero
   * qtyTypeIds of both grids, except the row being edited (isDemand says which grid index belongs
   * to). The list always ends in "0", so the IN list is never empty. Example: demand ids 5 and 7,
   * supply id 9, editing demand row 2 (id 7) gives "id not in (5,9,0)".
   */
  public static void appendSkipCond(long beId, SqlTable DemandTable, SqlTable SupplyTable,
      StParameter param, boolean isDemand, int index) {
    StringBuilder sb = new StringBuilder();

    for (int rec = 1; rec <= DemandTable.size(); rec++) {
      if (isDemand && index == rec) {
        continue;
      }
      long qtyTypeId = DemandTable.getLong(rec, "qtyTypeId");
      if (qtyTypeId != 0L) {
        sb.append(qtyTypeId + ",");
      }
    }

    for (int rec = 1; rec <= SupplyTable.size(); rec++) {
      if (!isDemand && index == rec) {
        continue;
      }
      long qtyTypeId = SupplyTable.getLong(rec, "qtyTypeId");
      if (qtyTypeId != 0L) {
        sb.append(qtyTypeId + ",");
      }
    }

    sb.append("0");

    // With a business entity, only standard types or types whose beList contains beId are offered;
    // find_in_set matches a value inside a comma-separated string.
    if (beId != 0L) {
      param.getAppendConds().add(
          ErpQueryUtil.simpleCond("(isStandard = 1 or find_in_set(" + beId + ", beList))"));
    }
    param.getAppendConds()
        .add(ErpQueryUtil.simpleCond("id not in (" + sb.toString() + ")"));
  }

  /**
   * Limits the availability-source lookup of the adjustment grids to "inc" sources of the demand
   * grid's qty types whose module is not skipped. The id list starts with "0" and each id is
   * preceded by a comma, so it is always valid. Example: one demand qty type with sources 11 (inc)
   * and 12 (dec) gives "in (0,11)".
   */
  public static void appendAdjCond(long beId, SqlTable DemandTable, StParameter param,
      SqlTable curTable) {
    if (beId != 0L) {
      param.getAppendConds().add(ErpQueryUtil.simpleCond(
          "(#prqAvailSource.qtyTypeId.qtyType#.isStandard = 1 or find_in_set(" + beId
              + ", #prqAvailSource.qtyTypeId.qtyType#.beList))"));
    }

    StringBuilder sb = new StringBuilder();
    sb.append("0");

    for (int rec = 1; rec <= DemandTable.size(); rec++) {
      long qtyTypeId = DemandTable.getLong(rec, "qtyTypeId");

      SqlTable availSource = getAvailQtySourceTable(qtyTypeId);

      // Covers both a missing cache (null) and a qty type with no sources (an empty copy).
      if (availSource == null || availSource.size() == 0) {
        continue;
      }

      for (int index = 1; index <= availSource.size(); index++) {
        String availEffType = availSource.getValueStr(index, "availEffType");
        if (availEffType.equals("inc")) {
          String moduleName = availSource.getValueStr(index, "module");
          Module module = CawGlobal.getModule(moduleName);
          if (module != null && (!module.getParam().containsKey("prqSkipModule")
              || !ConvertLib.toBoolean(module.getParam().get("prqSkipModule")))) {
            sb.append(",");
            sb.append(availSource.getValueStr(index, "id"));
          }
        }
      }
    }

    param.getAppendConds().add(ErpQueryUtil.simpleCond("#prqAvailSource#.id in (" + sb.toString() + ")"));
  }

  /**
   * Returns the cached availability sources for one qty type as a new table with the cache's
   * columns. The table may be empty when nothing matches. null is returned only when the cache is
   * missing or empty.
   */
  public static SqlTable getAvailQtySourceTable(long qtyTypeId) {
    SqlTable availSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);

    if (availSource != null && availSource.size() > 0) {
      SqlTable tempSource = availSource.genEmptyTable();
      for (int index = 1; index <= availSource.size(); index++) {
        if (qtyTypeId == availSource.getLong(index, "qtyTypeId")) {
          SqlTableLib.copyRow(index, availSource, tempSource);
        }
      }
      return tempSource;
    }

    return null;
  }

  /**
   * Like getAvailQtySourceTable, but matches on the source's own id and stops at the first hit, so
   * the result has at most one row.
   */
  public static SqlTable getAvailSourceTable(long qtySourceId) {
    SqlTable availSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);

    if (availSource != null && availSource.size() > 0) {
      SqlTable tempSource = availSource.genEmptyTable();
      for (int index = 1; index <= availSource.size(); index++) {
        if (qtySourceId == availSource.getLong(index, "id")) {
          SqlTableLib.copyRow(index, availSource, tempSource);
          break;
        }
      }
      return tempSource;
    }

    return null;
  }

  /**
   * Dispatches view actions by command string; commands shared by several grids are told apart by
   * the component id. A row button toggles its panel: clicking the row the panel already shows
   * closes it, and any other row loads that row's data and opens the panel for it. Apply writes
   * the panel's data into the row saved in the index variable, redraws that row, then closes the
   * panel. Cancel only closes.
   */
  public static void actionPerformed(ViewActionEvent vae, IMRPViewBeanHelper delegate) {
    final String command = vae.getActionCommand();
    final String compId = vae.getComponent().getId();

    // After a language switch, filter-button labels and qty-type descriptions are rebuilt in the
    // new language.
    if (command.equals("langChanged")) {
      updateEditBtn(delegate);
      updateQtyTypeDesc(delegate);
    } else if (command.equals("loadProBtn")) {
      loadProTableData(delegate);
    } else if (command.equals("clearProBtn")) {
      delegate.getTableModel("mrpprotable").clear();
      MacWebUtil.reloadEditTable("mrpProTable");
    } else if (command.equals("btn_apply")) {
      // The row being edited comes from the index saved when the panel opened; a value of 0 means
      // no row, and then nothing is written back.
      int oldIndex = ConvertLib.toInteger(delegate.getVariable("showPriorityIndex"));
      if (oldIndex > 0) {
        delegate.getMrpPriorityTable().setValue(oldIndex, "priorityFilter",
            MacJSONUtil.objectToJson(delegate.getMrpPriorityFilterData()));
        // The label is recomputed from the JSON just stored, so the button shows the "filter" or
        // "included all" message according to the new content.
        delegate.getMrpPriorityTable().setValue(oldIndex, "condBtn", getCondFormulaDesc(
            delegate.getMrpPriorityTable().getValueStr(oldIndex, "priorityFilter")));
      }

      EditTable eTable = (EditTable) WebUtil.findComponent("mrpPriorityTable");
      if (eTable != null) {
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(oldIndex));
        MacWebUtil.partialUpdateEditTable(eTable);
      }

      delegate.setVariable("showPriorityIndex", 0);
      delegate.setVariable("showPriorityFilter", false);

      WebUtil.update("mrpPriorityFilterPanel");
    } else if (command.equals("btn_cancel")) {
      delegate.setVariable("showPriorityIndex", 0);
      delegate.setVariable("showPriorityFilter", false);

      WebUtil.update("mrpPriorityFilterPanel");
    } else if (command.equals("btn_sort_apply")) {
      // Converts the sort panel's rows into PrqSortItem entries and stores them as JSON in the
      // priority row. A key must split into exactly two parts on a literal dot (the regex escapes
      // it), so "tbl.fld" gives table "tbl" and field "fld". Blank keys and keys of any other
      // shape are skipped. An empty list is still stored.
      int oldIndex = ConvertLib.toInteger(delegate.getVariable("showPriorityIndex"));
      if (oldIndex > 0) {
        List<PrqSortItem> sortList = new ArrayList<>();
        SqlTable sortTable = (SqlTable) delegate.getVariable("mrpPrioritySortTable");
        if (sortTable != null && sortTable.size() > 0) {
          for (int rec = 1; rec <= sortTable.size(); rec++) {
            String sortKey = sortTable.getValueStr(rec, "sortKey");
            if (!StringLib.isEmpty(sortKey)) {
              String[] sort = sortKey.split("\\.");
              if (sort.length == 2) {
                PrqSortItem item = new PrqSortItem();
                item.setTableName(sort[0]);
                item.setFieldName(sort[1]);
                item.setSortType(sortTable.getValueStr(rec, "sortOrder"));
                sortList.add(item);
              }
            }
          }
        }
        delegate.getMrpPriorityTable()
            .setValue(oldIndex, "prioritySort", MacJSONUtil.objectToJson(sortList));
      }

      delegate.setVariable("showPriorityIndex", 0);
      delegate.setVariable("showPrioritySort", false);

      WebUtil.update("mrpPrioritySortPanel");
    } else if (command.equals("btn_sort_cancel")) {
      delegate.setVariable("showPriorityIndex", 0);
      delegate.setVariable("showPrioritySort", false);

      WebUtil.update("mrpPrioritySortPanel");
    } else if (command.equals("btn_etd_apply")) {
      // Same apply sequence as btn_apply, for the ETD adjustment grid's adjFilter and
      // adjFilterBtn.
      int oldIndex = ConvertLib.toInteger(delegate.getVariable("showETDAdjIndex"));
      if (oldIndex > 0) {
        delegate.getMrpDemandETDAdjTable().setValue(oldIndex, "adjFilter",
            MacJSONUtil.objectToJson(delegate.getMrpETDAdjFilterData()));
        delegate.getMrpDemandETDAdjTable()
            .setValue(oldIndex, "adjFilterBtn", getCondFormulaDesc(
                delegate.getMrpDemandETDAdjTable().getValueStr(oldIndex, "adjFilter")));
      }

      EditTable eTable = (EditTable) WebUtil.findComponent("mrpDemandETDAdjTable");
      if (eTable != null) {
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(oldIndex));
        MacWebUtil.partialUpdateEditTable(eTable);
      }

      delegate.setVariable("showETDAdjIndex", 0);
      delegate.setVariable("showETDAdjFilter", false);

      WebUtil.update("mrpETDAdjFilterPanel");
    } else if (command.equals("btn_etd_cancel")) {
      delegate.setVariable("showETDAdjIndex", 0);
      delegate.setVariable("showETDAdjFilter", false);

      WebUtil.update("mrpETDAdjFilterPanel");
    } else if (command.equals("btn_qty_apply")) {
      // Same apply sequence for the qty adjustment grid.
      int oldIndex = ConvertLib.toInteger(delegate.getVariable("showQtyAdjIndex"));
      if (oldIndex > 0) {
        delegate.getMrpDemandQtyAdjTable().setValue(oldIndex, "adjFilter",
            MacJSONUtil.objectToJson(delegate.getMrpQtyAdjFilterData()));
        delegate.getMrpDemandQtyAdjTable()
            .setValue(oldIndex, "adjFilterBtn", getCondFormulaDesc(
                delegate.getMrpDemandQtyAdjTable().getValueStr(oldIndex, "adjFilter")));
      }

      EditTable eTable = (EditTable) WebUtil.findComponent("mrpDemandQtyAdjTable");
      if (eTable != null) {
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(oldIndex));
        MacWebUtil.partialUpdateEditTable(eTable);
      }

      delegate.setVariable("showQtyAdjIndex", 0);
      delegate.setVariable("showQtyAdjFilter", false);

      WebUtil.update("mrpQtyAdjFilterPanel");
    } else if (command.equals("btn_qty_cancel")) {
      delegate.setVariable("showQtyAdjIndex", 0);
      delegate.setVariable("showQtyAdjFilter", false);

      WebUtil.update("mrpQtyAdjFilterPanel");
    } else if (command.equals("btn_tran_apply")) {
      // Same apply sequence for the transaction filter grid; here the JSON goes to moduleFilter
      // and the label to condBtn.
      int oldIndex = ConvertLib.toInteger(delegate.getVariable("showTranIndex"));
      if (oldIndex > 0) {
        delegate.getMrpTranFilterTable().setValue(oldIndex, "moduleFilter",
            MacJSONUtil.objectToJson(delegate.getMrpTranFilterData()));
        delegate.getMrpTranFilterTable().setValue(oldIndex, "condBtn", getCondFormulaDesc(
            delegate.getMrpTranFilterTable().getValueStr(oldIndex, "moduleFilter")));
      }

      EditTable eTable = (EditTable) WebUtil.findComponent("mrpTranFilterTable");
      if (eTable != null) {
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(oldIndex));
        MacWebUtil.partialUpdateEditTable(eTable);
      }

      delegate.setVariable("showTranIndex", 0);
      delegate.setVariable("showTranFilter", false);

      WebUtil.update("mrpTranFilterPanel");
    } else if (command.equals("btn_tran_cancel")) {
      delegate.setVariable("showTranIndex", 0);
      delegate.setVariable("showTranFilter", false);

      WebUtil.update("mrpTranFilterPanel");
    } else if (command.equals("detailBtn")) {
      // Toggles the availability-source sub-grid under the demand or supply qty row that was
      // clicked. Opening reloads the sources of that row's qty type through appendCacheSetting. In
      // both cases the source filter panel closes, because its saved row number pointed into the
      // table that was just reloaded or hidden.
      if (delegate.isIn(compId, "mrpDemandQtyTable", "mrpSupplyQtyTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        SqlTable myTable = (compId.equals("mrpDemandQtyTable")) ? delegate.getMrpDemandQtyTable()
            : delegate.getMrpSupplyQtyTable();
        long qtyTypeId = myTable.getLong(rowIndex, "qtyTypeId");
        if (compId.equals("mrpDemandQtyTable")) {
          boolean showDemand = ConvertLib.toBoolean(delegate.getVariable("showDemandSourceTable"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showDemandQtyIndex"));
          if (showDemand && rowIndex == oldIndex) {
            delegate.setVariable("showDemandQtyIndex", 0);
            delegate.setVariable("showDemandSourceTable", false);
          } else {
            appendCacheSetting((EditTable) WebUtil.findComponent("mrpDemandSourceTable"), qtyTypeId,
                delegate);
            delegate.setVariable("showDemandQtyIndex", rowIndex);
            delegate.setVariable("showDemandSourceTable", true);
          }
          delegate.setVariable("showDemandIndex", 0);
          delegate.setVariable("showDemandFilter", false);

          WebUtil.update("mrpDemandAvailPabel");
        } else if (compId.equals("mrpSupplyQtyTable")) {
          boolean showDemand = ConvertLib.toBoolean(delegate.getVariable("showSupplySourceTable"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showSupplyQtyIndex"));
          if (showDemand && rowIndex == oldIndex) {
            delegate.setVariable("showSupplyQtyIndex", 0);
            delegate.setVariable("showSupplySourceTable", false);
          } else {
            appendCacheSetting((EditTable) WebUtil.findComponent("mrpSupplySourceTable"), qtyTypeId,
                delegate);
            delegate.setVariable("showSupplyQtyIndex", rowIndex);
            delegate.setVariable("showSupplySourceTable", true);
          }
          delegate.setVariable("showSupplyIndex", 0);
          delegate.setVariable("showSupplyFilter", false);

          WebUtil.update("mrpSupplyAvailPabel");
        }
      }
    } else if (command.equals("orderBtn")) {
      // Opens or closes the sort panel for a priority row. When the row has stored sort JSON, the
      // sort grid is rebuilt from it before the panel opens.
      if (delegate.isIn(compId, "mrpPriorityTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        boolean showPrioritySort = ConvertLib
            .toBoolean(delegate.getVariable("showPrioritySort"));
        int oldIndex = ConvertLib.toInteger(delegate.getVariable("showPriorityIndex"));
        if (showPrioritySort && rowIndex == oldIndex) {
          delegate.setVariable("showPriorityIndex", 0);
          delegate.setVariable("showPrioritySort", false);
        } else {
          SqlTable sortTable = (SqlTable) delegate.getVariable("mrpPrioritySortTable");
          String prioritySort = delegate.getMrpPriorityTable().getValueStr(rowIndex, "prioritySort");
          if (!StringLib.isEmpty(prioritySort) && sortTable != null) {
            sortTable.clear();
            List<PrqSortItem> sortList = MacJSONUtil.jsonToList(prioritySort, PrqSortItem.class);

            for (PrqSortItem item : sortList) {
              int i = sortTable.addRow();
              sortTable.setValue(i, "sortKey", item.getKey());
              sortTable.setValue(i, "sortOrder", item.getSortType());
            }
          }
          delegate.setVariable("showPriorityIndex", rowIndex);
          // The filter and sort panels share showPriorityIndex, so opening the sort panel closes
          // the filter panel; both panels are then redrawn.
          delegate.setVariable("showPriorityFilter", false);

          delegate.setVariable("showPrioritySort", true);
        }
        WebUtil.update("mrpPriorityFilterPanel", "mrpPrioritySortPanel");
      }
    } else if (command.equals("condBtn")) {
      // Opens or closes the filter panel for a row. The source grids take their fields from the
      // module's main table and footer DD columns (getAvailFilterField). The priority grid uses
      // the search named by the module parameter "prqFilter_" + table, and the transaction grid
      // uses the module name as the search name.
      if (delegate.isIn(compId, "mrpDemandSourceTable", "mrpSupplySourceTable", "mrpPriorityTable",
          "mrpTranFilterTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        if (compId.equals("mrpDemandSourceTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showDemandFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showDemandIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showDemandIndex", 0);
            delegate.setVariable("showDemandFilter", false);
          } else {
            delegate.setMrpDemandFilterFields(getAvailFilterField(
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "module"),
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "footerTableName")));

            delegate.setMrpDemandFilterData(getModuleFilterDto(
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "condFormula")));
            delegate.setVariable("showDemandIndex", rowIndex);
            delegate.setVariable("showDemandFilter", true);
          }
          WebUtil.update("mrpDemandFilterPanel");
        } else if (compId.equals("mrpSupplySourceTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showSupplyFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showSupplyIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showSupplyIndex", 0);
            delegate.setVariable("showSupplyFilter", false);
          } else {
            delegate.setMrpSupplyFilterFields(getAvailFilterField(
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "module"),
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "footerTableName")));
            delegate.setMrpSupplyFilterData(getModuleFilterDto(
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "condFormula")));
            delegate.setVariable("showSupplyIndex", rowIndex);
            delegate.setVariable("showSupplyFilter", true);
          }

          WebUtil.update("mrpSupplyFilterPanel");
        } else if (compId.equals("mrpPriorityTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showPriorityFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showPriorityIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showPriorityIndex", 0);
            delegate.setVariable("showPriorityFilter", false);
          } else {
            delegate.setMrpPriorityFilterFields(getModuleFilterField(
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpPriorityFilterData(getModuleFilterDto(
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "priorityFilter")));
            delegate.setVariable("showPriorityIndex", rowIndex);
            delegate.setVariable("showPriorityFilter", true);

            // Opening the priority filter hides the sort panel, which uses the same row index.
            delegate.setVariable("showPrioritySort", false);
          }

          WebUtil.update("mrpPriorityFilterPanel", "mrpPrioritySortPanel");
        } else if (compId.equals("mrpTranFilterTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showTranFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showTranIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showTranIndex", 0);
            delegate.setVariable("showTranFilter", false);
          } else {
            delegate.setMrpTranFilterFields(getModuleFilterField(
                delegate.getMrpTranFilterTable().getValueStr(rowIndex, "module")));
            delegate.setMrpTranFilterData(getModuleFilterDto(
                delegate.getMrpTranFilterTable().getValueStr(rowIndex, "moduleFilter")));
            delegate.setVariable("showTranIndex", rowIndex);
            delegate.setVariable("showTranFilter", true);
          }

          WebUtil.update("mrpTranFilterPanel");
        }
      }
    } else if (command.equals("adjFilterBtn")) {
      // Opens or closes the adjustment filter panel, with fields taken from the search configured
      // for the row's module and table.
      if (delegate.isIn(compId, "mrpDemandETDAdjTable", "mrpDemandQtyAdjTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        if (compId.equals("mrpDemandETDAdjTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showETDAdjFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showETDAdjIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showETDAdjIndex", 0);
            delegate.setVariable("showETDAdjFilter", false);
          } else {
            delegate.setMrpETDAdjFilterFields(getModuleFilterField(
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpETDAdjFilterData(getModuleFilterDto(
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "adjFilter")));
            delegate.setVariable("showETDAdjIndex", rowIndex);
            delegate.setVariable("showETDAdjFilter", true);
          }
          WebUtil.update("mrpETDAdjFilterPanel");
        } else if (compId.equals("mrpDemandQtyAdjTable")) {
          boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showQtyAdjFilter"));
          int oldIndex = ConvertLib.toInteger(delegate.getVariable("showQtyAdjIndex"));
          if (showFilter && rowIndex == oldIndex) {
            delegate.setVariable("showQtyAdjIndex", 0);
            delegate.setVariable("showQtyAdjFilter", false);
          } else {
            delegate.setMrpQtyAdjFilterFields(getModuleFilterField(
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpQtyAdjFilterData(getModuleFilterDto(
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "adjFilter")));
            delegate.setVariable("showQtyAdjIndex", rowIndex);
            delegate.setVariable("showQtyAdjFilter", true);
          }
          WebUtil.update("mrpQtyAdjFilterPanel");
        }
      }
    } else if (command.equals("adjFormulaBtn")) {
      // Opens the formula editor on the row's adjFormula. The variables come from a tree of the
      // row's module main table and table columns, and the editor is asked for a DATE result in
      // both grids. The callback writes the edited formula back to the row captured at click time
      // and redraws that row.
      if (delegate.isIn(compId, "mrpDemandETDAdjTable", "mrpDemandQtyAdjTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

        String adjFormula = "";
        String moduleName = "";
        String tableName = "";

        if (compId.equals("mrpDemandETDAdjTable")) {
          adjFormula = delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "adjFormula");
          moduleName = delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "moduleName");
          tableName = delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "tableName");
        } else if (compId.equals("mrpDemandQtyAdjTable")) {
          adjFormula = delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "adjFormula");
          moduleName = delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "moduleName");
          tableName = delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "tableName");
        }

        TreeComboData data = getTreeComboData(moduleName, tableName);

        List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());

        FormulaUtil.openEditor(adjFormula, userDatas, true, null, FormulaReturnType.DATE.getValue(),
            false, (DialogCallback & Serializable) d -> {
              if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject ob = (JSONObject) d.getReturn().getResult();
                if (compId.equals("mrpDemandETDAdjTable")) {
                  delegate.getMrpDemandETDAdjTable()
                      .setValue(rowIndex, "adjFormula", ob.getString("formula"));
                } else if (compId.equals("mrpDemandQtyAdjTable")) {
                  delegate.getMrpDemandQtyAdjTable()
                      .setValue(rowIndex, "adjFormula", ob.getString("formula"));
                }

                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable(eTable);
              }
            });
      }
    } else if (command.equals("rowSelectEvent")) {
      // When a grid's panel is already open, selecting another row moves the panel to that row
      // without toggling it; when the panel is closed, nothing happens. For the priority grid an
      // open filter panel takes precedence over an open sort panel.
      if (delegate.isIn(compId, "mrpDemandSourceTable", "mrpSupplySourceTable", "mrpPriorityTable",
          "mrpDemandETDAdjTable", "mrpDemandQtyAdjTable", "mrpTranFilterTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        if (compId.equals("mrpDemandSourceTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showDemandFilter"))) {
            delegate.setMrpDemandFilterFields(getAvailFilterField(
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "module"),
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "footerTableName")));
            delegate.setMrpDemandFilterData(getModuleFilterDto(
                delegate.getMrpDemandSourceTable().getValueStr(rowIndex, "condFormula")));
            delegate.setVariable("showDemandIndex", rowIndex);

            WebUtil.update("mrpDemandFilterPanel");
          }
        } else if (compId.equals("mrpSupplySourceTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showSupplyFilter"))) {
            delegate.setMrpSupplyFilterFields(getAvailFilterField(
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "module"),
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "footerTableName")));
            delegate.setMrpSupplyFilterData(getModuleFilterDto(
                delegate.getMrpSupplySourceTable().getValueStr(rowIndex, "condFormula")));
            delegate.setVariable("showSupplyIndex", rowIndex);

            WebUtil.update("mrpSupplyFilterPanel");
          }
        } else if (compId.equals("mrpPriorityTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showPriorityFilter"))) {
            delegate.setMrpPriorityFilterFields(getModuleFilterField(
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpPriorityFilterData(getModuleFilterDto(
                delegate.getMrpPriorityTable().getValueStr(rowIndex, "priorityFilter")));
            delegate.setVariable("showPriorityIndex", rowIndex);

            WebUtil.update("mrpPriorityFilterPanel");
          } else if (ConvertLib.toBoolean(delegate.getVariable("showPrioritySort"))) {
            SqlTable sortTable = (SqlTable) delegate.getVariable("mrpPrioritySortTable");
            String prioritySort = delegate.getMrpPriorityTable()
                .getValueStr(rowIndex, "prioritySort");
            if (!StringLib.isEmpty(prioritySort) && sortTable != null) {
              sortTable.clear();
              List<PrqSortItem> sortList = MacJSONUtil
                  .jsonToList(prioritySort, PrqSortItem.class);

              for (PrqSortItem item : sortList) {
                int i = sortTable.addRow();
                sortTable.setValue(i, "sortKey", item.getKey());
                sortTable.setValue(i, "sortOrder", item.getSortType());
              }
            }

            delegate.setVariable("showPriorityIndex", rowIndex);

            WebUtil.update("mrpPrioritySortPanel");
          }
        } else if (compId.equals("mrpDemandETDAdjTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showETDAdjFilter"))) {
            delegate.setMrpETDAdjFilterFields(getModuleFilterField(
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpETDAdjFilterData(getModuleFilterDto(
                delegate.getMrpDemandETDAdjTable().getValueStr(rowIndex, "adjFilter")));
            delegate.setVariable("showETDAdjIndex", rowIndex);

            WebUtil.update("mrpETDAdjFilterPanel");
          }
        } else if (compId.equals("mrpDemandQtyAdjTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showQtyAdjFilter"))) {
            delegate.setMrpQtyAdjFilterFields(getModuleFilterField(
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "moduleName"),
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "tableName")));
            delegate.setMrpQtyAdjFilterData(getModuleFilterDto(
                delegate.getMrpDemandQtyAdjTable().getValueStr(rowIndex, "adjFilter")));
            delegate.setVariable("showQtyAdjIndex", rowIndex);

            WebUtil.update("mrpQtyAdjFilterPanel");
          }
        } else if (compId.equals("mrpTranFilterTable")) {
          if (ConvertLib.toBoolean(delegate.getVariable("showTranFilter"))) {
            delegate.setMrpTranFilterFields(getModuleFilterField(
                delegate.getMrpTranFilterTable().getValueStr(rowIndex, "module")));
            delegate.setMrpTranFilterData(getModuleFilterDto(
                delegate.getMrpTranFilterTable().getValueStr(rowIndex, "moduleFilter")));
            delegate.setVariable("showTranIndex", rowIndex);

            WebUtil.update("mrpTranFilterPanel");
          }
        }
      }
    }
  }

  /**
   * Returns false, rejecting the edit, when a sort key is already used by another row of the sort
   * grid, so each "table.field" appears at most once. Comparing against rowIndex allows a row to
   * keep its own value. Every other edit is accepted.
   */
  public static boolean validateValue(ValidateEvent ve, IMRPViewBeanHelper delegate) {
    UIComponent component = ve.getComponent();
    String id = component.getId();
    if (MacUtil.isIn(id, "mrpPriorityTable", "mrpPrioritySortTable")) {
      EditTable eTable = (EditTable) ve.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if (id.equals("mrpPriorityTable")) {
        if (columnName.equals("priorityOrder")) {

        }
      } else if (id.equals("mrpPrioritySortTable")) {
        if (columnName.equals("sortKey")) {
          String newValue = ConvertLib.toString(ve.getNewValue());
          if (!StringLib.isEmpty(newValue)) {
            SqlTable chkTable = (SqlTable) delegate.getVariable("mrpPrioritySortTable");
            if (chkTable != null && chkTable.size() > 0) {
              for (int rec = 1; rec <= chkTable.size(); rec++) {
                if (rec != rowIndex && newValue.equals(chkTable.getValueStr(rec, "sortKey"))) {
                  return false;
                }
              }
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Handles lookups that return several picks. The first pick fills the edited row; each further
   * pick asks the grid to add a row and fills the new index. A pick is skipped when the grid
   * refuses the add. Example: choosing three qty types on row 4 fills row 4 and two new rows.
   */
  public static void valueChange(ValueChangeEvent vce, IMRPViewBeanHelper delegate) {
    UIComponent component = vce.getComponent();

    if (MacUtil.isIn(component.getId(), "mrpDemandQtyTable", "mrpSupplyQtyTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if ("qtyTypeId".equals(columnName)) {
        SqlTable qtyTable = (component.getId().equals("mrpDemandQtyTable")) ? delegate
            .getMrpDemandQtyTable() : delegate.getMrpSupplyQtyTable();

        SqlTable qtyList = eTable.getLookupResult();
        if (qtyList != null && qtyList.size() > 0) {
          int currentIndex = rowIndex;
          for (int i = 1; i <= qtyList.size(); i++) {
            if (i == 1) {
              //Do nothing
            } else {
              boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              currentIndex = eTable.getNewIndex();
            }
            MacBeanUtil.setLookupShow(true, "qtyType", qtyList, i);
            qtyTable.setValue(currentIndex, "qtyTypeId", qtyList.getValue(i, "id"));
            qtyTable.setValue(currentIndex, "qtyTypeDesc", qtyList.getValue(i, "st_desc"));
          }
        } else {
          // A cleared lookup also clears the description shown beside it.
          qtyTable.setValue(rowIndex, "qtyTypeDesc", "");
        }

        // A changed qty type makes the open source sub-grid out of date, so it is closed.
        if (component.getId().equals("mrpDemandQtyTable")) {
          delegate.setVariable("showDemandQtyIndex", 0);
          delegate.setVariable("showDemandSourceTable", false);

          WebUtil.update("mrpDemandAvailPabel");
        } else {
          delegate.setVariable("showSupplyQtyIndex", 0);
          delegate.setVariable("showSupplySourceTable", false);

          WebUtil.update("mrpSupplyAvailPabel");
        }
      }
    } else if (component.getId().equals("mrpPriorityTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if ("priorityOrder".equals(columnName)) {
      } else if ("qtySourceId".equals(columnName)) {
        // Choosing an availability source copies its display columns. It also resets the row's
        // filter and sort, because they referred to fields of the previous source's module.
        SqlTable adjTable = delegate.getMrpPriorityTable();
        SqlTable qtyList = eTable.getLookupResult();
        if (qtyList != null && qtyList.size() > 0) {
          int currentIndex = rowIndex;
          for (int i = 1; i <= qtyList.size(); i++) {
            if (i == 1) {
              //Do nothing
            } else {
              boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              currentIndex = eTable.getNewIndex();
            }
            MacBeanUtil.setLookupShow(true, "prqAvailSource", qtyList, i);
            adjTable.setValue(currentIndex, "qtySourceId", qtyList.getValue(i, "id"));
            adjTable.setValue(currentIndex, "qtyTypeDesc", qtyList.getValue(i, "st_desc"));
            adjTable.setValue(currentIndex, "moduleName", qtyList.getValue(i, "module"));
            adjTable.setValue(currentIndex, "moduleMess", qtyList.getValue(i, "moduleMess"));
            adjTable.setValue(currentIndex, "tableName", qtyList.getValue(i, "table"));
            adjTable.setValue(currentIndex, "tableMess", qtyList.getValue(i, "tableMess"));
            adjTable.setValue(currentIndex, "priorityFilter", "");
            adjTable.setValue(currentIndex, "prioritySort", "");
            adjTable.setValue(currentIndex, "condBtn", getCondFormulaDesc(""));
          }
        } else {
          adjTable.setValue(rowIndex, "qtyTypeDesc", "");
          adjTable.setValue(rowIndex, "moduleName", "");
          adjTable.setValue(rowIndex, "moduleMess", "");
          adjTable.setValue(rowIndex, "tableName", "");
          adjTable.setValue(rowIndex, "tableMess", "");
          adjTable.setValue(rowIndex, "priorityFilter", "");
          adjTable.setValue(rowIndex, "prioritySort", "");
          adjTable.setValue(rowIndex, "condBtn", getCondFormulaDesc(""));
        }

        //Reset Filter Table
        boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showPriorityFilter"));
        if (showFilter) {
          delegate.setVariable("showPriorityIndex", 0);
          delegate.setVariable("showPriorityFilter", false);

          WebUtil.update("mrpPriorityFilterPanel");
        }
      }
    } else if (component.getId().equals("mrpTranFilterTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      // A new module invalidates the stored filter, so the filter is cleared and the label is
      // recomputed from the empty value (the "included all" message). If the panel is open on this
      // row, it reloads the new module's fields.
      if ("module".equals(columnName)) {
        delegate.getMrpTranFilterTable().setValue(rowIndex, "moduleFilter", "");
        delegate.getMrpTranFilterTable().setValue(rowIndex, "condBtn",
            getCondFormulaDesc(
                delegate.getMrpTranFilterTable().getValueStr(rowIndex, "moduleFilter")));

        boolean showFilter = ConvertLib.toBoolean(delegate.getVariable("showTranFilter"));
        int oldIndex = ConvertLib.toInteger(delegate.getVariable("showTranIndex"));

        if (showFilter && oldIndex == rowIndex) {
          delegate.setMrpTranFilterFields(getModuleFilterField(
              delegate.getMrpTranFilterTable().getValueStr(rowIndex, "module")));
          delegate.setMrpTranFilterData(getModuleFilterDto(
              delegate.getMrpTranFilterTable().getValueStr(rowIndex, "moduleFilter")));

          WebUtil.update("mrpTranFilterPanel");
        }
      }
    } else if (MacUtil.isIn(component.getId(), "mrpDemandQtyAdjTable", "mrpDemandETDAdjTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      // Fills display columns from each picked availability source. ETD rows also get a default
      // formula: the source table's due-date field minus the product lead time, in days. Example:
      // table "t" with no dDateFieldName gives dateAdd(@D_t_dDate, -@D_t_proId_proco_leadTime,
      // "d"). These names follow the "@D_" + key form that addTreeData builds for the formula
      // editor.
      if ("qtySourceId".equals(columnName)) {
        SqlTable adjTable = (component.getId().equals("mrpDemandQtyAdjTable")) ? delegate
            .getMrpDemandQtyAdjTable() : delegate.getMrpDemandETDAdjTable();

        SqlTable qtyList = eTable.getLookupResult();
        if (qtyList != null && qtyList.size() > 0) {
          int currentIndex = rowIndex;
          for (int i = 1; i <= qtyList.size(); i++) {
            if (i == 1) {
              //Do nothing
            } else {
              boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              currentIndex = eTable.getNewIndex();
            }
            MacBeanUtil.setLookupShow(true, "prqAvailSource", qtyList, i);
            adjTable.setValue(currentIndex, "qtySourceId", qtyList.getValue(i, "id"));
            adjTable.setValue(currentIndex, "qtyTypeDesc", qtyList.getValue(i, "st_desc"));
            adjTable.setValue(currentIndex, "moduleName", qtyList.getValue(i, "module"));
            adjTable.setValue(currentIndex, "moduleMess", qtyList.getValue(i, "moduleMess"));
            adjTable.setValue(currentIndex, "tableName", qtyList.getValue(i, "table"));
            adjTable.setValue(currentIndex, "tableMess", qtyList.getValue(i, "tableMess"));
            adjTable.setValue(currentIndex, "adjFilterBtn", getCondFormulaDesc(""));

            if (component.getId().equals("mrpDemandETDAdjTable")) {
              String dDateFieldName = qtyList.getValueStr(i, "dDateFieldName");
              if (StringLib.isEmpty(dDateFieldName)) {
                dDateFieldName = "dDate";
              }
              adjTable.setValue(currentIndex, "adjFormula",
                  "dateAdd(@D_" + qtyList.getValue(i, "table") + "_" + dDateFieldName
                      + ", -@D_" + qtyList.getValue(i, "table") + "_proId_proco_leadTime, \"d\")");
            }
          }

        } else {
          // An empty lookup clears every field the pick would have set, including the formula and
          // filter.
          adjTable.setValue(rowIndex, "qtyTypeDesc", "");
          adjTable.setValue(rowIndex, "moduleName", "");
          adjTable.setValue(rowIndex, "moduleMess", "");
          adjTable.setValue(rowIndex, "tableName", "");
          adjTable.setValue(rowIndex, "tableMess", "");
          adjTable.setValue(rowIndex, "adjFilter", "");
          adjTable.setValue(rowIndex, "adjFilterBtn", getCondFormulaDesc(""));
          adjTable.setValue(rowIndex, "adjFormula", "");
        }
      }
    } else if (MacUtil.isIn(component.getId(), "mrpProTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = delegate.getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      SqlTable mrpProTable = delegate.getMrpProTable();

      // Product lookups can add several rows the same way as the qty lookups. Each row gets the
      // ids, descriptions and, when i18n is on, the localized columns read from the product's
      // i18nField JSON ("desc_k" becomes "proDesc_k").
      if ("proId".equals(columnName)) {
        mrpProTable.setValue(rowIndex, "proDesc", "");

        SqlTable proList = eTable.getLookupResult();
        if (proList != null && proList.size() != 0) {
          boolean useBI18n = MessLib.isUseI18n("pro", "desc");
          boolean useDI18n = MessLib.isUseI18n("pro", "dDesc");
          for (int i = 1; i <= proList.size(); i++) {
            if (i == 1) {
              //Do nothing
            } else {
              boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              rowIndex = eTable.getNewIndex();
            }

            mrpProTable.setValue(rowIndex, "proId", proList.getValue(i, "id"));
            mrpProTable.setValue(rowIndex, "proDesc", proList.getValue(i, "desc"));
            mrpProTable.setValue(rowIndex, "proDDesc", proList.getValue(i, "dDesc"));


            //I18n
            if (useBI18n || useDI18n) {
              JSONObject i18nObject = JSONObject.parseObject(proList.getString(i, "i18nField"));
              for (MyMessLang lang : WebUtil.getMessLang().values()) {
                if (!lang.isExpired() && lang.isI18nLang()) {
                  if (useBI18n) {
                    String key1 = "desc_" + lang.getKey();
                    String key2 = "proDesc_" + lang.getKey();

                    if (i18nObject.containsKey(key1)) {
                      mrpProTable.setValue(rowIndex, key2, i18nObject.get(key1));
                    }
                  }
                  if (useDI18n) {
                    String key1 = "dDesc_" + lang.getKey();
                    String key2 = "proDDesc_" + lang.getKey();

                    if (i18nObject.containsKey(key1)) {
                      mrpProTable.setValue(rowIndex, key2, i18nObject.get(key1));
                    }
                  }
                }
              }
            }
          }

          // The list has been filled by hand, so the reloadPro flag is cleared.
          delegate.setVariable("reloadPro", false);
        }
      }
    }
  }

  /**
   * Makes room for a priority order. Every other row whose non-zero priorityOrder is at least the
   * given order moves up by one, and the method returns whether any row moved. Example: orders 1,
   * 2, 3 with order 2 on row 3 give 1, 3, 3 → the rows holding 2 and (row≠3) 3 shift, rows with 0
   * stay unordered.
   */
  private static boolean reOrderPriorityTable(SqlTable myTable, int rowIndex, int order) {
    boolean reOrder = false;
    if (myTable != null && myTable.size() > 0) {
      for (int rec = 1; rec <= myTable.size(); rec++) {
        if (rec != rowIndex && myTable.getInteger(rec, "priorityOrder") != 0 && myTable
            .getInteger(rec, "priorityOrder") >= order) {
          myTable.setValue(rec, "priorityOrder", myTable.getInteger(rec, "priorityOrder") + 1);
          reOrder = true;
        }
      }
    }
    return reOrder;
  }

  /**
   * Reloads the product grid from scratch.
   */
  public static void loadProTableData(IMRPViewBeanHelper delegate) {
    loadProTableData(true, delegate);
  }

  /**
   * Queries "pro" for the delegate's business entity with the user's product filter plus fixed
   * conditions: status Y, not an inventory item, not expired. One product row is appended per
   * result. With clearModel false, rows are added to the existing grid and the edit table is not
   * reloaded, so the caller must refresh it.
   */
  public static void loadProTableData(boolean clearModel, IMRPViewBeanHelper delegate) {
    if (clearModel) {
      delegate.getTableModel("mrpprotable").clear();
    }

    // Check if enable I18n
    boolean useBI18n = MessLib.isUseI18n("pro", "desc");
    boolean useDI18n = MessLib.isUseI18n("pro", "dDesc");

    List<String> fields = ListLib.newList();
    fields.add("desc");
    fields.add("dDesc");
    // i18nField is requested only when a localized column exists to receive it.
    if (useBI18n || useDI18n) {
      fields.add("i18nField");
    }

    List<FormatCond> conds = StLookupLib.filter2Cond(delegate.getProFilterData());
    conds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
    conds.add(ErpQueryUtil.simpleCond("inventoryItem", "!=", "1"));
    conds.add(ErpQueryUtil.simpleCond("expired", "!=", "1"));

    SqlTable myTable = ErpQueryUtil.searchWsData(delegate.getBeId(), "pro", fields, conds);

    if (myTable != null && myTable.size() != 0) {
      SqlTable proTable = delegate.getMrpProTable();
      for (int rec = 1; rec <= myTable.size(); rec++) {
        MacBeanUtil.setLookupShow(true, "pro", myTable, rec);
        int index = proTable.addRow();
        proTable.setValue(index, "proId", myTable.getValue(rec, "id"));
        proTable.setValue(index, "proDesc", myTable.getValue(rec, "desc"));
        proTable.setValue(index, "proDDesc", myTable.getValue(rec, "dDesc"));


        //I18n
        if (useBI18n || useDI18n) {
          JSONObject i18nObject = JSONObject.parseObject(myTable.getString(rec, "i18nField"));
          // A missing i18n value becomes an empty object, so such a product simply gets no
          // localized columns.
          if (i18nObject == null) {
            i18nObject = new JSONObject();
          }
          for (MyMessLang lang : WebUtil.getMessLang().values()) {
            if (!lang.isExpired() && lang.isI18nLang()) {
              if (useBI18n) {
                String key1 = "desc_" + lang.getKey();
                String key2 = "proDesc_" + lang.getKey();

                if (i18nObject.containsKey(key1)) {
                  proTable.setValue(index, key2, i18nObject.get(key1));
                }
              }
              if (useDI18n) {
                String key1 = "dDesc_" + lang.getKey();
                String key2 = "proDDesc_" + lang.getKey();

                if (i18nObject.containsKey(key1)) {
                  proTable.setValue(index, key2, i18nObject.get(key1));
                }
              }
            }
          }
        }
      }
    }

    if (clearModel) {
      MacWebUtil.reloadEditTable("mrpProTable");
    }
  }

  /**
   * Clears the source grid, then appends one row per cached availability source of the given qty
   * type, with its condition label and lookup display data. The table name "mrpdemandsource"
   * selects the demand source table; any other name selects the supply one.
   */
  private static void appendCacheSetting(EditTable eTable, long qtyTypeId,
      IMRPViewBeanHelper delegate) {
    delegate.getTableModel(eTable.getTableName()).clear();

    SqlTable availSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
    if (availSource != null && availSource.size() > 0) {
      SqlTable myTable =
          (eTable.getTableName().equals("mrpdemandsource")) ? delegate.getMrpDemandSourceTable()
              : delegate.getMrpSupplySourceTable();
      for (int rec = 1; rec <= availSource.size(); rec++) {
        if (qtyTypeId == availSource.getLong(rec, "qtyTypeId")) {
          int currentIndex = myTable.addRow();
          myTable.setValue(currentIndex, "qtyTypeId", availSource.getValue(rec, "qtyTypeId"));
          myTable.setValue(currentIndex, "module", availSource.getValue(rec, "module"));
          myTable.setValue(currentIndex, "footerTableName", availSource.getValue(rec, "footerTableName"));
          myTable.setValue(currentIndex, "availEffType", availSource.getValue(rec, "availEffType"));
          myTable.setValue(currentIndex, "condFormula", availSource.getValue(rec, "condFormula"));
          myTable.setValue(currentIndex, "condBtn",
              getCondFormulaDesc(availSource.getValueStr(rec, "condFormula")));
          delegate.getTableModel(eTable.getTableName())
              .assignedLookupData(eTable.getTableName(), currentIndex, availSource, rec);
        }
      }
    }
  }

  /**
   * Relabels the qty grids and adjustment grids from the cached qty types, using
   * MacUtil.getI18nValueStr on "desc" for localized text. Adjustment rows hold a source id, so
   * they reach the qty type through getAvailSourceTable. Nothing changes when the cache is empty.
   */
  public static void updateQtyTypeDesc(IMRPViewBeanHelper delegate) {
    SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);

    if (cacheQtyType != null && cacheQtyType.size() > 0) {
      Map<Long, Integer> qtyMap = new HashMap<>();
      for (int rec = 1; rec <= cacheQtyType.size(); rec++) {
        qtyMap.put(cacheQtyType.getLong(rec, "id"), rec);
      }

      updateQtyTypeDesc(delegate.getMrpDemandQtyTable(), cacheQtyType, qtyMap);
      updateQtyTypeDesc(delegate.getMrpSupplyQtyTable(), cacheQtyType, qtyMap);

      updateQtySourceDesc(delegate.getMrpDemandETDAdjTable(), cacheQtyType, qtyMap);
      updateQtySourceDesc(delegate.getMrpDemandQtyAdjTable(), cacheQtyType, qtyMap);
    }
  }

  /**
   * Rows whose qty type is not in the cache keep their old description.
   */
  public static void updateQtyTypeDesc(SqlTable updateTable, SqlTable qtyType,
      Map<Long, Integer> qtyMap) {
    for (int rec = 1; rec <= updateTable.size(); rec++) {
      Long qtyTypeId = updateTable.getLong(rec, "qtyTypeId");
      if (qtyMap.containsKey(qtyTypeId)) {
        updateTable
            .setValue(rec, "qtyTypeDesc", MacUtil
                .getI18nValueStr(qtyType, "qtytype", qtyMap.get(qtyTypeId), "desc"));
      }
    }
  }

  /**
   * Each row scans the whole availability-source cache to find its single source, and rows with no
   * source are left unchanged.
   */
  public static void updateQtySourceDesc(SqlTable updateTable, SqlTable qtyType,
      Map<Long, Integer> qtyMap) {
    for (int rec = 1; rec <= updateTable.size(); rec++) {
      Long qtySourceId = updateTable.getLong(rec, "qtySourceId");

      SqlTable availSource = getAvailSourceTable(qtySourceId);
      if (availSource != null && availSource.size() > 0) {
        Long qtyTypeId = availSource.getLong(1, "qtyTypeId");
        if (qtyMap.containsKey(qtyTypeId)) {
          updateTable
              .setValue(rec, "qtyTypeDesc", MacUtil
                  .getI18nValueStr(qtyType, "qtytype", qtyMap.get(qtyTypeId), "desc"));
        }
      }
    }
  }

  /**
   * Recomputes the filter-button labels of the priority and both adjustment grids, for example
   * after a language change.
   */
  public static void updateEditBtn(IMRPViewBeanHelper delegate) {
    updateEditBtn(delegate.getMrpPriorityTable(), "priorityFilter", "condBtn");
    updateEditBtn(delegate.getMrpDemandETDAdjTable(), "adjFilter", "adjFilterBtn");
    updateEditBtn(delegate.getMrpDemandQtyAdjTable(), "adjFilter", "adjFilterBtn");
  }

  private static void updateEditBtn(SqlTable showTable, String fieldName, String btnName) {
    for (int rec = 1; rec <= showTable.size(); rec++) {
      updateEditBtn(showTable, rec, fieldName, btnName);
    }
  }

  private static void updateEditBtn(SqlTable showTable, int rec, String fieldName, String btnName) {
    showTable
        .setValue(rec, btnName, getCondFormulaDesc(showTable.getValueStr(rec, fieldName)));
  }

  private static boolean hasCond(String condFormula) {
    return !MacUtil.isEmptyFilter(condFormula);
  }

  /**
   * The message key depends only on whether MacUtil.isEmptyFilter treats the JSON as empty, so ""
   * always gives the "included all" label.
   */
  public static String getCondFormulaDesc(String condFormula) {
    boolean hasCondFormula = hasCond(condFormula);
    return CawGlobal.getMess(hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll");
  }

  /**
   * An empty filter yields a new blank FilterGroupDto instead of parsing, so the panel starts with
   * no conditions.
   */
  public static FilterGroupDto getModuleFilterDto(String condFormula) {
    FilterGroupDto dto = new FilterGroupDto();
    if (!MacUtil.isEmptyFilter(condFormula)) {
      dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
    }
    return dto;
  }

  public static FilterFieldData getProFilterFields() {
    return getFilterFields("pro");
  }

  /**
   * The module name is used directly as the search definition name.
   */
  public static FilterFieldData getModuleFilterField(String moduleName) {
    return getFilterFields(moduleName);
  }

  /**
   * The search definition comes from the module parameter "prqFilter_" + tableName. An unknown
   * module or a missing parameter gives an empty field list.
   */
  private static FilterFieldData getModuleFilterField(String moduleName, String tableName) {
    Module module = CawGlobal.getModule(moduleName);
    if (module != null && module.getParam().containsKey("prqFilter_" + tableName)) {
      return getFilterFields(module.getParam().get("prqFilter_" + tableName));
    }
    return new FilterFieldData();
  }

  /**
   * Turns a search definition's condition fields into filter-panel entries: folders become groups,
   * and other fields become fields whose pattern goes through resetPattern. A blank or unknown
   * search name gives an empty list.
   */
  public static FilterFieldData getFilterFields(String stSearch) {
    FilterFieldData fieldInfo = new FilterFieldData();
    if (!StringLib.isEmpty(stSearch)) {
      SearchFormatSrc formatData = StLookupLib.getFormatSrc(stSearch);
      if (formatData != null) {
        List<SearchField> fields = formatData.getCondFields();
        if (fields != null && !fields.isEmpty()) {
          for (SearchField field : fields) {
            if (field.isFolder()) {
              fieldInfo.addField(FilterField
                  .createGroup(field.getKey(), field.getParentKey(), field.getMess()));
            } else {
              fieldInfo.addField(FilterField
                  .createField(field.getKey(), field.getParentKey(), field.getMess(),
                      resetPattern(field.getPattern())));
            }
          }
        }
      }
    }

    return fieldInfo;
  }

  /**
   * Builds filter fields straight from the DD. It adds a group for the module's main table, then
   * one field per column keyed "table.column", then the same for the footer table. Housekeeping
   * columns such as itemNo and sysJson are skipped, and the footer also skips stockUc. The footer
   * is added whenever its name is given, even if the module is unknown.
   */
  private static FilterFieldData getAvailFilterField(String moduleName, String tableName) {
    FilterFieldData fields = new FilterFieldData();

    if (!StringLib.isEmpty(moduleName)) {
      Module module = CawGlobal.getModule(moduleName);
      if (module != null) {
        DdTable table = CawGlobal.getDDTable(module.getMainTable());
        if (table != null) {
          fields.addField(FilterField
              .createGroup(module.getMainTable(), module.getMainTable(), table.getMess()));
          for (String fieldName : table.getColumn().keySet()) {
            if (MacUtil.isIn(fieldName, "length", "itemNo", "footerKey", "ce01MenuCode",
                "ce01Module", "sysJson", "useAccess")) {
              continue;
            }
            DdColumn field = table.getColumn().get(fieldName);
            fields.addField(FilterField.createField(module.getMainTable() + "." + fieldName,
                module.getMainTable(), field.getMess(), resetPattern(field.getDefPattern())));
          }
        }
      }

      if (!StringLib.isEmpty(tableName)) {
        DdTable mainFooter = CawGlobal.getDDTable(tableName);
        if (mainFooter != null) {
          fields
              .addField(FilterField.createGroup(tableName, tableName, mainFooter.getMess()));
          for (String fieldName : mainFooter.getColumn().keySet()) {
            if (MacUtil.isIn(fieldName, "length", "itemNo", "footerKey", "ce01MenuCode",
                "ce01Module", "sysJson", "useAccess", "stockUc")) {
              continue;
            }
            DdColumn field = mainFooter.getColumn().get(fieldName);
            fields.addField(FilterField
                .createField(tableName + "." + fieldName, tableName, field.getMess(),
                    resetPattern(field.getDefPattern())));
          }
        }
      }
    }

    return fields;
  }

  /**
   * For lookup patterns whose search has an access module, the filter uses the module name in
   * place of the pattern, except when the access field is "hId". Every other pattern is returned
   * unchanged.
   */
  private static String resetPattern(String inPattern) {
    String retPattern = inPattern;

    CawPattern pattern = CawGlobal.getPattern(inPattern);
    if (pattern instanceof LookupPattern) {
      StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(inPattern);
      if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule()) && !stSearch
          .getAccessField().equals("hId")) {
        retPattern = stSearch.getAccessModule();
      }
    }

    return retPattern;
  }

  /**
   * Resets both qty grids to defaults. The demand grid gets the cached qty types with one fixed
   * set of codes and the supply grid another; types with other codes are ignored. appendQtyDesc
   * then drops types not allowed for beId and sets descriptions. This must happen before
   * appendShortageTable copies the rows, or the shortage grid would list the dropped types.
   */
  public static void appendDefaultQtyTable(long beId, IMRPViewBeanHelper delegate) {
    EditTableModel demandModel = delegate.getTableModel("prqmrpdemandqty");
    if (demandModel != null) {
      demandModel.clear();
      demandModel.setAppendData(true);
    }

    EditTableModel supperModel = delegate.getTableModel("prqmrpsupplyqty");
    if (supperModel != null) {
      supperModel.clear();
      supperModel.setAppendData(true);
    }

    SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);

    for (int rec = 1; rec <= cacheQtyType.size(); rec++) {
      String code = cacheQtyType.getValueStr(rec, "code");
      if (MacUtil.isIn(code, "ETD_SO", "CSN", "ETD_CO", "QC_SO&CSN", "RESV_SJB", "RESV_MJB")) {
        int index = delegate.getMrpDemandQtyTable().addRow();
        delegate.getMrpDemandQtyTable().setValue(index, "qtyTypeId", cacheQtyType.getValue(rec, "id"));
      } else if (MacUtil
          .isIn(code, "ETA_PO", "VSN", "STK", "PRCOM", "QC_PO&VSN", "ETA_SJB", "SSN", "QC_SJB&SSN",
              "ETA_MJB", "PDN", "QC_PJB&PDN")) {
        int index = delegate.getMrpSupplyQtyTable().addRow();
        delegate.getMrpSupplyQtyTable().setValue(index, "qtyTypeId", cacheQtyType.getValue(rec, "id"));
      }
    }

    appendQtyDesc(delegate, beId);
    appendShortageTable(delegate);
  }

  /**
   * Calls the stock EJB's jviewLvl with comma-separated product ids in batches of 200. The first
   * batch's table list is kept, and later batches are appended table by table in the same
   * position. Example: 450 products give ceil(2.25) = 3 calls, for rows 1–200, 201–400 and
   * 401–450. The result is null when the EJB is not found or there are no products.
   */
  private static List<SqlTable> loadAvailData(long beId, SqlTable proTable,
      Date etdAs) {
    List<SqlTable> results = null;

    long uId = 0;
    // With no logged-in user, the call is made with user id 0.
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    StockLocal stockEJB = getStockEJB();
    if (stockEJB != null) {
      double proSize = 200.0;
      int count = ConvertLib.toInteger(MathLib.ceil(proTable.size() / proSize));

      for (int i = 0; i < count; i++) {
        int minRec = ConvertLib.toInteger(i * proSize + 1);
        int MaxRec = ConvertLib.toInteger((i + 1) * proSize);
        String proList = "";
        for (int rec = minRec; rec <= MaxRec; rec++) {
          // The last batch is usually short, so the loop stops at the table's end instead of
          // reading past it.
          if (proTable.size() < rec) {
            break;
          }
          long proId = proTable.getLong(rec, "proId");
          if (!StringLib.isEmpty(proList)) {
            proList += ",";
          }
          proList += proId;
        }

        String asAt = DateLib.dateToString(etdAs);
        List<SqlTable> tempResults = stockEJB
            .jviewLvl(uId, asAt, beId + "", proList, "", "", 1);

        if (results == null) {
          results = tempResults;
        } else if (tempResults != null) {
          for (int j = 0; j < tempResults.size(); j++) {
            SqlTableLib.append(results.get(j), tempResults.get(j));
          }
        }
      }
    }

    return results;
  }

  /**
   * Adds quantity columns to each demand row. "qtyType_<id>" comes from the availability rows and
   * from stock totals per location group. "availType_<id>" is then a signed sum of those columns
   * for each requested availability type, following the availability formula configuration. The
   * first returned table is read as stock and the second as availability. Nothing is done without
   * a proId column or rows.
   */
  public static void appendAvailTableData(long beId, List<Long> availList, SqlTable demandTable,
      IMRPViewBeanHelper delegate) {
    if (!demandTable.isFieldExist("proId") || demandTable.size() <= 0) {
      return;
    }
    SqlTable proTable = new SqlTable();
    proTable.addField(new SqlTableField("proId", Long.class));

    // Maps a product id to every demand row that has it while building a product table without
    // duplicates, so each product is queried once. Example: rows 1 and 3 with product 50 give 50 →
    // [1, 3] and one row in proTable.
    Map<Long, List<Integer>> proMap = new HashMap<>();

    // Iterating the SqlTable yields row numbers, the same numbers used with getLong and setValue.
    for (int rec : demandTable) {
      long proId = demandTable.getLong(rec, "proId");

      List<Integer> recList = new ArrayList<>();
      if (proMap.containsKey(proId)) {
        recList = proMap.get(proId);
      } else {
        int i = proTable.addRow();
        proTable.setValue(i, "proId", proId);
      }
      recList.add(rec);
      proMap.put(proId, recList);
    }

    Date etdAsAt = (Date) delegate.getController().getVariable("etdAsAt");
    List<SqlTable> myTables = loadAvailData(beId, proTable, etdAsAt);
    if (myTables != null && myTables.size() >= 2) {
      SqlTable stock = myTables.get(0);
      SqlTable avail = myTables.get(1);

      // A stock row's qty is added to every qty type whose location list contains the row's
      // location, rounded to the business entity's quantity decimals at each addition. Every qty
      // type gets an entry, even when it is 0.0, so its column is always written later.
      Map<Long, List<String>> locQtyTypeMap = TradeBeanUtil.getLocQtyTypeMap(beId);
      Map<Long, Map<Long, Double>> stockQtyMap = new HashMap<>();
      for (int rec = 1; rec <= stock.size(); rec++) {
        long proId = stock.getLong(rec, "proId");
        String locId = stock.getValueStr(rec, "locId");

        Map<Long, Double> qtyTypeMap = new HashMap<>();
        if (stockQtyMap.containsKey(proId)) {
          qtyTypeMap = stockQtyMap.get(proId);
        }
        for (Long qtyTypeId : locQtyTypeMap.keySet()) {
          double ttlQty = 0.0;
          if (qtyTypeMap.containsKey(qtyTypeId)) {
            ttlQty = qtyTypeMap.get(qtyTypeId);
          }
          if (locQtyTypeMap.get(qtyTypeId).contains(locId)) {
            ttlQty = MathLib.round(ttlQty + stock.getValueNum(rec, "qty"),
                TradeUtil.getCalcQtyDecimal(beId));
          }
          qtyTypeMap.put(qtyTypeId, ttlQty);
        }
        stockQtyMap.put(proId, qtyTypeMap);
      }

      // Availability quantities are written first. The stock loop below runs afterwards, so any
      // qtyType column written by both ends up with the stock total.
      for (int rec = 1; rec <= avail.size(); rec++) {
        long proId = avail.getLong(rec, "proId");
        long qtyTypeId = avail.getLong(rec, "qtyTypeId");

        if (proMap.containsKey(proId)) {
          List<Integer> recList = proMap.get(proId);
          for (Integer i : recList) {
            demandTable.setValue(i, "qtyType_" + qtyTypeId, avail.getValueNum(rec, "qty"));
          }
        }
      }

      for (Long proId : stockQtyMap.keySet()) {
        if (proMap.containsKey(proId)) {
          List<Integer> recList = proMap.get(proId);
          Map<Long, Double> qtyTypeMap = stockQtyMap.get(proId);
          for (Integer i : recList) {
            for (Long qtyTypeId : qtyTypeMap.keySet()) {
              demandTable.setValue(i, "qtyType_" + qtyTypeId, qtyTypeMap.get(qtyTypeId));
            }
          }
        }
      }

      StockLocal stockEJB = TrdgEJBLib.getStockEJB();

      Map<Long, List<Long>> proFilterMap = new HashMap<>();
      Map<Long, Map<Long, String>> formulaMap = new HashMap<>();
      // Each requested availability type starts with an empty formula, so configuration rows for
      // other types are ignored. A product list is stored only when the EJB returns one.
      for (long availId : availList) {
        Map<Long, String> availFormula = new HashMap<>();
        formulaMap.put(availId, availFormula);
        if (stockEJB != null) {
          List<Long> proList = stockEJB.getAvailProList(beId, availId);
          if (proList != null) {
            proFilterMap.put(availId, proList);
          }
        }
      }

      SqlTable formulaTable = TradeUtil.getAvailFormulaConfTable(beId);
      if (formulaTable != null && formulaTable.size() > 0) {
        for (int rec = 1; rec <= formulaTable.size(); rec++) {
          long availTypeId = formulaTable.getLong(rec, "availTypeId");
          if (formulaMap.containsKey(availTypeId)) {
            Map<Long, String> formula = formulaMap.get(availTypeId);
            formula.put(formulaTable.getLong(rec, "qtyTypeId"),
                formulaTable.getValueStr(rec, "availEffType"));
            formulaMap.put(availTypeId, formula);
          }
        }

        // For each row and availability type, each configured qty type's column counts +1 times
        // for "inc" and −1 times for "dec". Any other effect, or a product outside the type's
        // product list, counts 0; a type with no list accepts all products. Example: inc qtyType_1
        // = 10 and dec qtyType_2 = 4 give availType = 6.
        for (int rec = 1; rec <= demandTable.size(); rec++) {
          long proId = demandTable.getLong(rec, "proId");
          for (Long availTypeId : formulaMap.keySet()) {
            double curQty = 0.0;

            Map<Long, String> formula = formulaMap.get(availTypeId);
            for (Long qtyTypeId : formula.keySet()) {
              int sign = 0;

              if (!proFilterMap.containsKey(availTypeId) || proFilterMap.get(availTypeId)
                  .contains(proId)) {
                if (formula.get(qtyTypeId).equals("inc")) {
                  sign = 1;
                } else if (formula.get(qtyTypeId).equals("dec")) {
                  sign = -1;
                }
              }

              curQty = MathLib.round(
                  curQty + sign * (demandTable.getDouble(rec, "qtyType_" + qtyTypeId)),
                  TradeUtil.getCalcQtyDecimal(beId));
            }

            demandTable.setValue(rec, "availType_" + availTypeId, curQty);
          }
        }
      }

    }
  }

  /**
   * Looks the stock EJB up through JNDI. A NamingException is printed and turned into null, which
   * loadAvailData treats as "no data".
   */
  public static StockLocal getStockEJB() {
    try {
      return JNDILocator.getInstance()
          .lookupEJB("ce01_trdg/StockEJB", StockLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  private static TreeComboData getTreeComboData(String moduleName, String footerName) {
    TreeComboData data = new TreeComboData();
    Module module = CawGlobal.getModule(moduleName);
    if (module != null) {
      DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
      DdTable tdTable = null;
      data.addNode(
          new TreeComboNode(module.getMainTable(), "", CawGlobal.getMess(ddTable.getMess()),
              module.getMainTable()));
      if (!footerName.equals(module.getMainTable())) {
        tdTable = CawGlobal.getDDTable(footerName);
        data.addNode(new TreeComboNode(footerName, "", CawGlobal.getMess(tdTable.getMess()),
            footerName));
      }

      addTreeData(data, ddTable, module.getMainTable());
      if (tdTable != null) {
        addTreeData(data, tdTable, footerName);
      }
    }
    return data;
  }

  /**
   * Starts the tree with second-level expansion switched on.
   */
  private static void addTreeData(TreeComboData data, DdTable ddTable, String tableName) {
    addTreeData(data, ddTable, tableName, true);
  }

  /**
   * Lookup columns expand one level into the referenced module's main table, and product lookups
   * also get the proco table; at the second level a lookup only adds "_c" (code) and "_d" (desc)
   * nodes, so recursion stops there. A field's value, which the formula editor puts in, is
   * "@D_" + its key: the adjustment formulas (PrqUtil, FormulaLib) read the line's data so.
   */
  private static void addTreeData(TreeComboData data, DdTable ddTable, String tableName,
      boolean showSecLevel) {
    for (DdColumn col : ddTable.getColumn().values()) {
      // Columns marked skip-access or built-in never become variables.
      if (col.isSkipAccess() || col.isBuildin()) {
        continue;
      }
      // Underscores are removed from column names so that "_" in a key only separates path parts.
      // Example: column "a_b" of table "t" gives key "t_ab" and value "@D_t_ab".
      String colName = col.getName().replace("_", "");
      String keyValue = null;
      if (StringLib.isEmpty(tableName)) {
        keyValue = colName;
      } else {
        keyValue = tableName + "_" + colName;
      }
      data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(col.getMess()), "@D_" + keyValue));

      CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
      // Lookups with the "erp_import_id" pattern are never expanded, at either level.
      if (pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
        if (showSecLevel) {
          StSearchInfo stSearch = CawGlobal.getSearchInfo(col.getDefPattern());
          if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
            Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
            if (chkModule != null) {
              String mainTableName = chkModule.getMainTable();
              DdTable reftable = CawGlobal.getDDTable(mainTableName);
              if (reftable != null) {
                data.addNode(
                    new TreeComboNode(keyValue + "_" + mainTableName, "", CawGlobal.getMess(
                        reftable.getMess()), keyValue + "_" + mainTableName));
                addTreeData(data, reftable, keyValue + "_" + mainTableName, false);
              }

              if (mainTableName.equals("pro")) {
                mainTableName = "proco";
                reftable = CawGlobal.getDDTable(mainTableName);
                if (reftable != null) {
                  data.addNode(
                      new TreeComboNode(keyValue + "_" + mainTableName, "", CawGlobal.getMess(
                          reftable.getMess()), keyValue + "_" + mainTableName));
                  addTreeData(data, reftable, keyValue + "_" + mainTableName, false);
                }
              }
            }
          }
        } else {
          data.addNode(new TreeComboNode(keyValue + "_c", "", CawGlobal.getMess(col.getMess()) + "."
              + CawGlobal.getMess("core.code"), "@D_" + keyValue + "_c"));
          data.addNode(new TreeComboNode(keyValue + "_d", "", CawGlobal.getMess(col.getMess()) + "."
              + CawGlobal.getMess("core.desc"), "@D_" + keyValue + "_d"));
        }
      }
    }
  }

  /**
   * Maps each module to the transaction ids matching its filter rows, using one search per
   * filtered row and no duplicate ids. A row with an empty filter puts [0] for its module and
   * replaces any earlier list. Example: rows (m, filter → 5, 6) then (m, empty) give m → [0],
   * while the reverse order gives m → [0, 5, 6].
   */
  public static HashMap<String, List<Long>> getTranFilterMap(long beId, SqlTable filterTable) {
    HashMap<String, List<Long>> tranMap = new HashMap<>();
    for (int rec = 1; rec <= filterTable.size(); rec++) {
      String module = filterTable.getValueStr(rec, "module");
      if (!StringLib.isEmpty(module)) {
        String moduleFilter = filterTable.getValueStr(rec, "moduleFilter");

        List<Long> tranList = new ArrayList<>();
        if (!MacUtil.isEmptyFilter(moduleFilter)) {
          if (tranMap.containsKey(module)) {
            tranList = tranMap.get(module);
          }

          List<FormatCond> conds = StLookupLib.filter2Cond(
              MacJSONUtil.jsonToObject(moduleFilter, FilterGroupDto.class));

          SqlTable myTable = ErpQueryUtil.searchWsData(beId, module, null, conds);
          if (myTable != null && myTable.size() != 0) {
            for (int i = 1; i <= myTable.size(); i++) {
              long tranId = myTable.getLong(i, "id");
              if (!tranList.contains(tranId)) {
                tranList.add(tranId);
              }
            }
          }
        } else {
          tranList.add(0L);
        }

        tranMap.put(module, tranList);
      }
    }
    return tranMap;
  }

  /**
   * Options for the sort-key combo. The first option is a "--" node keyed "^v^" with an empty
   * value. When the sort panel is open, the priority row's main table and table follow, each with
   * its sortable columns keyed "table.column", the same shape btn_sort_apply splits.
   */
  public static TreeComboData getTreeComboData(IMRPViewBeanHelper delegate) {
    TreeComboData data = new TreeComboData();
    data.addNode(new TreeComboNode("^v^", "", "--", ""));

    boolean showPrioritySort = ConvertLib
        .toBoolean(delegate.getVariable("showPrioritySort"));
    if (showPrioritySort) {
      int showPriorityIndex = ConvertLib.toInteger(delegate.getVariable("showPriorityIndex"));
      SqlTable mrpPriorityTable = delegate.getMrpPriorityTable();

      // Guards against a saved index beyond the table's end, for example after rows were deleted.
      if (mrpPriorityTable != null && mrpPriorityTable.size() >= showPriorityIndex) {
        String moduleName = mrpPriorityTable.getValueStr(showPriorityIndex, "moduleName");
        String tableName = mrpPriorityTable.getValueStr(showPriorityIndex, "tableName");
        if (!StringLib.isEmpty(moduleName) && !StringLib.isEmpty(tableName)) {
          Module module = CawGlobal.getModule(moduleName);
          if (module != null) {
            DdTable mTable = CawGlobal.getDDTable(module.getMainTable());
            if (mTable != null) {
              addTreeNode(data, module.getMainTable(), mTable);
            }

            if (!module.getMainTable().equals(tableName)) {
              DdTable fTable = CawGlobal.getDDTable(tableName);
              if (fTable != null) {
                addTreeNode(data, tableName, fTable);
              }
            }
          }
        }
      }
    }

    return data;
  }

  /**
   * Adds a group node for the table, then one child node per column of a numeric, bit or date type
   * that is not built-in or system. Each child uses "table.column" as both key and value.
   */
  private static void addTreeNode(TreeComboData data, String tableName, DdTable ddTable) {
    data.addNode(
        new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
    for (DdColumn col : ddTable.getColumn().values()) {
      if (!col.isBuildin() && !col.isSys() && MacUtil.isIn(col.getType(), "int", "numeric",
          "decimal", "bit", "date", "datetime")) {
        String key = tableName + "." + col.getName();
        data.addNode(new TreeComboNode(key, tableName, CawGlobal.getMess(col.getMess()), key));
      }
    }
  }

  /**
   * Works on a copy, so the delegate's priority table is untouched. Each row's itemNo becomes its
   * row number padded by StringLib.padl to six characters with spaces.
   */
  public static SqlTable preparePriorityTable(SqlTable priorityTable) {
    SqlTable myTable = ClassLib.copyObject(priorityTable);
    for (int rec = 1; rec <= myTable.size(); rec++) {
      myTable.setValue(rec, "itemNo", StringLib.padl(rec + "", 6, ' '));
    }

    return myTable;
  }

  /**
   * Stashes or restores the demand grid. With clear true, the current rows are copied into the
   * temp table, replacing its contents, and the model is then cleared. With clear false, the model
   * is cleared first and the stashed rows are then copied back into the demand table.
   */
  public static void resetDemandQtyTable(boolean clear, IMRPViewBeanHelper delegate,
      EditTableModel tableModel) {
    if (clear) {
      delegate.getTempDemandQtyTable().clear();
      appendTableData(delegate.getTempDemandQtyTable(), delegate.getMrpDemandQtyTable());
      tableModel.clear();
    } else {
      tableModel.clear();
      appendTableData(delegate.getMrpDemandQtyTable(), delegate.getTempDemandQtyTable());
    }
  }

  /**
   * Keeps one row per proId through MacSqlTableLib.selectDistinctTable. A null or empty table, or
   * one without a proId column, is returned as it is.
   */
  public static SqlTable reGenProTable(SqlTable proTable) {
    if (proTable == null || proTable.size() == 0) {
      return proTable;
    }

    if (!proTable.isFieldExist("proId")) {
      return proTable;
    }

    return MacSqlTableLib.selectDistinctTable(proTable, "proId");
  }
}
