/*
 * Drives a view for editing one multi-flow record. The record holds business entities
 * (acmultiflowbe), flow transactions (acmultiflowtrans) that pair a source and target entity and
 * module, and per-transaction field defaults (acmultiflowfield) and account mappings
 * (acmultiflowfieldmap), linked to their transaction by footerKey. The mapping of one transaction
 * is edited in the working tables beTable, fieldTable and fieldMap. prepareMapData copies a
 * transaction's rows into them, the confirm button writes them back through saveMapData, and
 * delMapData drops the stored rows when the transaction changes or is deleted. moduleMap, built
 * once from the flow cache keys, limits target module choices. A save is refused while any
 * transaction lacks a confirmed mapping.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlow;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowField;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowMapping;
import com.zaldator.erp.ac.share.util.AcMultiFlowUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped, so the working tables, moduleMap and remLookupMap below live for the whole page
 * view and are only reset by prepareData and prepareMapData.
 */
@ManagedBean(name = "acMultiFlow")
@ViewScoped
public class AcMultiFlowBean extends MacModuleBean {

  private static final long serialVersionUID = -6681370020292562229L;

  /**
   * Tree of target fields for the field-name picker, rebuilt by updateTreeField; its root is a
   * "--" node keyed "^v^" with an empty value.
   */
  private TreeComboData fieldTree = new TreeComboData();
  /**
   * Holds at most one row: the transaction open in the field tab, with rowIndex pointing back into
   * acmultiflowtrans; empty means nothing is open and the field tab is disabled.
   */
  private SqlTable beTable;
  /**
   * Working copy of the acmultiflowfield rows of the open transaction, plus one trailing blank row
   * for new entries.
   */
  private SqlTable fieldTable;
  /**
   * Working copy of the acmultiflowfieldmap account pairs of the open transaction, plus one
   * trailing blank row; the description columns are display text filled on lookup.
   */
  private SqlTable fieldMap;

  /**
   * Source module to its distinct target modules, in cache key order; the first target is the
   * default when a source module is picked.
   */
  private HashMap<String, List<String>> moduleMap;
  /**
   * Field name to a lookup type, used for defValue when the target column has no lookup pattern;
   * loaded in prepareData.
   */
  private Map<String, String> remLookupMap;

  /**
   * Defines the columns of the three working tables and builds moduleMap from the keys of the
   * ac_acMultiFlow cache.
   */
  @Override
  protected void initialized() {
    super.initialized();

    beTable = new SqlTable();
    beTable.addField(new SqlTableField("rowIndex", Integer.class));
    beTable.addField(new SqlTableField("srcBeId", Long.class));
    beTable.addField(new SqlTableField("tarBeId", Long.class));
    beTable.addField(new SqlTableField("srcModule", String.class));
    beTable.addField(new SqlTableField("tarModule", String.class));

    fieldTable = new SqlTable();
    fieldTable.addField(new SqlTableField("fieldName", String.class));
    fieldTable.addField(new SqlTableField("defValue", String.class));
    fieldTable.addField(new SqlTableField("defFormula", String.class));
    fieldTable.addField(new SqlTableField("remLookupType", String.class));

    fieldMap = new SqlTable();
    fieldMap.addField(new SqlTableField("srcAccId", Long.class));
    fieldMap.addField(new SqlTableField("srcAccDesc", String.class));
    fieldMap.addField(new SqlTableField("tarAccId", Long.class));
    fieldMap.addField(new SqlTableField("tarAccDesc", String.class));

    moduleMap = new HashMap<String, List<String>>();
    // Each cache key must have the form "src^v^tar"; the regex escapes the carets, so "x^v^y"
    // gives source x and target y, and a key without the separator would throw on index 1.
    List<String> flowList = CawCache.getCache("ac_acMultiFlow").getKeys();
    for (String key : flowList) {
      String srcModule = key.split("\\^v\\^")[0];
      String tarModule = key.split("\\^v\\^")[1];
      List<String> tarModuleList = new ArrayList<String>();
      // Reuses the list already stored for this source, so all targets of one source collect in a
      // single list.
      if (moduleMap.containsKey(srcModule)) {
        tarModuleList = moduleMap.get(srcModule);
      }
      // A target seen before for the same source is skipped, so each combo option appears once.
      if (tarModuleList.contains(tarModule)) {
        continue;
      }
      tarModuleList.add(tarModule);
      moduleMap.put(srcModule, tarModuleList);
    }

  }

  /**
   * A newly created record also gets its working tables, flags and display columns reset.
   */
  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }


  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  /**
   * A refresh reloads the entity data, so the helper columns and descriptions must be rebuilt.
   */
  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Resets the working tables, decides whether the flow is already in use, adds helper columns to
   * the loaded tables and fills their values. Called after create, after a read with a true
   * status, and after refresh.
   */
  public void prepareData(ModuleAction action) {
    // Called with -1, so the working tables are cleared and the field tab is disabled before the
    // new data is shown.
    prepareMapData(-1);

    // Defaults to false, so a record without a saved id (id not above zero) is never treated as
    // used, and neither is one whose EJB lookup returns null.
    setVariable("flowUsed", false);
    if (getMainData().getLong(1, "id") > 0) {
      final AcMultiFlowLocal ejb = AcEJBLib.getAcMultiFlowEJB();
      if (ejb != null) {
        // When the EJB reports the flow as used, the shared ToolbarStatus variable disables the
        // delete button; beforeSaveAction also reads flowUsed.
        boolean used = ejb.chkFLowUsed(getMainData().getLong(1,"id"));
        setVariable("flowUsed", used);
        if (used) {
          ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
          ts.getDelete().setDisable(true);
        }
      }
    }

    SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
    SqlTable acFieldmap = getEntity().getData("acmultiflowfieldmap");
    // Adds the helper columns the rest of the bean reads and writes: the confirmed flag and button
    // label on each transaction, and the source and target account descriptions on each mapping
    // row.
    acTransTable.addField(new SqlTableField("fieldMapping", Boolean.class));
    acTransTable.addField(new SqlTableField("fieldMappingBtn", String.class));
    acFieldmap.addField(new SqlTableField("srcAccDesc", String.class));
    acFieldmap.addField(new SqlTableField("tarAccDesc", String.class));
    // Each transaction's flag and label come from whether any stored field or mapping row carries
    // its footerKey.
    for (int i = 1; i <= acTransTable.size(); i++) {
      updateFieldMappingBtnLabel(acTransTable, i);
    }

    // Seeded with -1 so the list is never empty; mapping rows (5,7) and (8,9) give "-1,5,7,8,9",
    // and one find_in_set query loads every account needed.
    StringBuffer accIds = new StringBuffer("-1");
    for (int i = 1; i <= acFieldmap.size(); i++) {
      accIds.append("," + acFieldmap.getLong(i, "srcAccId"));
      accIds.append("," + acFieldmap.getLong(i, "tarAccId"));
    }
    SqlTable accTable = ErpQueryUtil
        .searchDataByCond("chacc", "find_in_set(id,'" + accIds.toString() + "')");
    // seek returns the matching account row, or a value not above zero when none matches; in that
    // case the description stays unset.
    for (int i = 1; i <= acFieldmap.size(); i++) {
      int accIndex = MacSqlTableLib
          .seek(accTable, new String[]{"id"}, acFieldmap, new String[]{"srcAccId"}, i);
      if (accIndex > 0) {
        acFieldmap.setValue(i, "srcAccDesc",
            MacBeanUtil.getI18nValueStr("chacc", accTable, accIndex, "desc"));
      }
      accIndex = MacSqlTableLib
          .seek(accTable, new String[]{"id"}, acFieldmap, new String[]{"tarAccId"}, i);
      if (accIndex > 0) {
        acFieldmap.setValue(i, "tarAccDesc",
            MacBeanUtil.getI18nValueStr("chacc", accTable, accIndex, "desc"));
      }
    }

    setVariable("sf", SFUtil.isFlagEnable("x"));
    // Cleared so that leaving a tab raises no save prompt until the field tab has been clicked
    // again.
    setVariable("lastClickTabId", "");

    // Loaded after prepareMapData(-1) ran above; that run cleared fieldTable, so there was nothing
    // for it to tag with the older map.
    remLookupMap = AcMultiFlowUtil.getRemLookupMap();
  }

  /**
   * Blocks the save in two cases. The first is a saved flow that has become used since the page
   * was prepared. The second is a transaction whose mapping was never confirmed.
   */
  @Override
  protected boolean beforeSaveAction(ModuleAction action) {
    // The EJB is asked again only while flowUsed is false; a usage found now posts a refresh-page
    // error and cancels the save.
    if (getMainData().getLong(1, "id") > 0 && !ConvertLib.toBoolean(getVariable("flowUsed"))) {
      final AcMultiFlowLocal ejb = AcEJBLib.getAcMultiFlowEJB();
      if (ejb != null) {
        boolean used = ejb.chkFLowUsed(getMainData().getLong(1,"id"));
        if (used) {
          MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.refreshPage"), false,
              true);
          return false;
        }
      }
    }

    SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
    // The first transaction whose fieldMapping flag is false stops the save with one error; an
    // empty transaction table passes.
    for (int i = 1; i <= acTransTable.size(); i++) {
      if (!acTransTable.getBoolean(i, "fieldMapping")) {
        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.jlMultiFLowInfo4"), false,
            true);
        return false;
      }
    }

    return super.beforeSaveAction(action);
  }


  /**
   * Adds search conditions to lookups, chosen by the grid and column that opened them.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = ConvertLib.toString(event.getComponentId());
    if (compId.equals("acmultiflowbe")) {
      SqlTable acBeTable = getEntity().getData("acmultiflowbe");
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      if (columnName.equals("flowBeId")) {
        // Lists the entities already used in the other rows, so the same entity cannot be picked
        // twice; the current row's own value stays selectable. The -1 seed keeps the "not in" list
        // valid when there are no other rows.
        StringBuffer beIds = new StringBuffer("-1");
        for (int i = 1; i <= acBeTable.size(); i++) {
          if (i != index) {
            beIds.append("," + acBeTable.getLong(i, "flowBeId"));
          }
        }
        param.getAppendConds().add(ErpQueryUtil.simpleCond("id", " not in", beIds.toString()));
        // Only offers entities whose befile row has enableAcMultiFlow set to 1.
        param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
      }
    } else if (compId.equals("acmultiflowtrans")) {
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      if (isIn(columnName, new String[]{"srcBeId", "tarBeId"})) {
        SqlTable acBeTable = getEntity().getData("acmultiflowbe");
        // Limits source and target entities to those listed in acmultiflowbe. The entity picked on
        // the other side of the same row is excluded, so source and target always differ; an unset
        // side gives the condition id != 0.
        StringBuffer beIds = new StringBuffer("-1");
        for (int i = 1; i <= acBeTable.size(); i++) {
          beIds.append("," + acBeTable.getLong(i, "flowBeId"));
        }
        param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "in", beIds.toString()));
        if (columnName.equals("srcBeId")) {
          param.getAppendConds()
              .add(ErpQueryUtil.simpleCond("id", "!=", acTransTable.getLong(index, "tarBeId") + ""));
        } else {
          param.getAppendConds()
              .add(ErpQueryUtil.simpleCond("id", "!=", acTransTable.getLong(index, "srcBeId") + ""));
        }
      }
    } else if (compId.equals("fieldTable")) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      if (columnName.equals("defValue")) {
        // The default value lookup depends on the target field. maint.doctypeId switches to the
        // multiFlowDoctype lookup and keeps ac doctypes with a required detail. t.accId keeps
        // accounts of the target entity's chart set. Any field ending in aiVirDeptId keeps rows
        // with isBu = 1.
        String fieldName = fieldTable.getString(index, "fieldName");
        if (fieldName.equals("maint.doctypeId")) {
          String lookupType = "multiFlowDoctype";
          event.getLookupAction().setLookupType(lookupType);
          param.setStSearch(lookupType);
          param.setFormat(null);
          param.getAppendConds().add(ErpQueryUtil.simpleCond("exists (select 1 from doctypet where doctypet.hId = a.id and doctypet.module = 'ac' and doctypet.required = 1)"));
        } else if (fieldName.equals("t.accId")) {
          param.getAppendConds().add(ErpQueryUtil
              .simpleCond("coaSetId", "=", MacUtil.getCoaSetId(beTable.getLong(1, "tarBeId")) + ""));
        } else if (fieldName.endsWith("aiVirDeptId")) {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("isBu", "=", "1"));
        }
        // fieldTable has rows only after prepareMapData filled beTable, so row 1 exists here;
        // every default value lookup is scoped to the target entity.
        param.setBeId(beTable.getLong(1, "tarBeId"));
        event.getLookupAction().setBeId(beTable.getLong(1, "tarBeId"));
      }
    } else if (compId.equals("fieldMap")) {
      String columnName = event.getLookupAction().getFrom();
      // An account lookup uses the chart set of the source or target entity, matching the column.
      // An arTran or apTran module on that side also requires the AR or AP corresponding-account
      // flag.
      if (isIn(columnName, new String[]{"srcAccId", "tarAccId"})) {
        boolean isSrcAcc = columnName.equals("srcAccId");
        String beIdStr = isSrcAcc ? "srcBeId" : "tarBeId";
        param.getAppendConds().add(ErpQueryUtil
            .simpleCond("coaSetId", "=", MacUtil.getCoaSetId(beTable.getLong(1, beIdStr)) + ""));

        String moduleStr = isSrcAcc ? "srcModule" : "tarModule";
        if (beTable.getValueStr(1, moduleStr).equals("arTran")) {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAR", "=", "1"));
        } else if (beTable.getValueStr(1, moduleStr).equals("apTran")) {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAP", "=", "1"));
        }
      }
    }
  }

  /**
   * Rejects a duplicate transaction key in acmultiflowtrans, and a target field name that appears
   * twice in the working field table.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    String id = ConvertLib.toString(component.getId());
    if (id.equals("acmultiflowtrans")) {
      EditTable eTable = (EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // The new value is converted to both a number and a text, because the edited column decides
      // which one is used.
      long beId = ConvertLib.toLong(ve.getNewValue());
      String module = ConvertLib.toString(ve.getNewValue());
      // Checks the key srcBeId + tarBeId + srcModule + tarModule for duplicates against the other
      // rows. Rows that are only partly filled (a zero id or an empty module) are not checked.
      if ((isIn(columnName, new String[]{"srcBeId", "tarBeId"}) && beId > 0) || (isIn(columnName,
          new String[]{"srcModule", "tarModule"}) && !StringLib.isEmpty(module))) {
        SqlTable trans = getEntity().getData("acmultiflowtrans");
        // The new value is used for the edited column and the stored values for the others.
        // Example: row 3 holds source 10 and modules A and B, and its target is changed to 12; if
        // row 1 holds 10, 12, A, B, the error is posted and the value rejected.
        long srcBeId = columnName.equals("srcBeId") ? beId : trans.getLong(rowIndex, "srcBeId");
        long tarBeId = columnName.equals("tarBeId") ? beId : trans.getLong(rowIndex, "tarBeId");
        String srcModule = columnName.equals("srcModule") ? module : trans.getString(rowIndex, "srcModule");
        String tarModule = columnName.equals("tarModule") ? module : trans.getString(rowIndex, "tarModule");
        for (int i = 1; i <= trans.size(); i++) {
          if (i != rowIndex && trans.getLong(i, "srcBeId") == srcBeId && trans.getLong(i, "tarBeId") == tarBeId
              && trans.getString(i, "srcModule").equals(srcModule)
              && trans.getString(i, "tarModule").equals(tarModule)) {
            String mess = CawGlobal.getMess("ce01_core.srcBeId") + " + " + CawGlobal.getMess("ce01_core.srcFlowModule")
                + " + " + CawGlobal.getMess("ce01_core.tarBeId") + " + "
                + CawGlobal.getMess("ce01_core.tarFlowModule");
            MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR,
                CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", mess));
            return false;
          }
        }
      }
    } else if (id.equals("fieldTable")) {
      EditTable eTable = (EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // Names must be unique among the working rows; empty names pass, so the blank entry row
      // never clashes.
      if (columnName.equals("fieldName")) {
        String newValue = ConvertLib.toString(ve.getNewValue());
        if (!StringLib.isEmpty(newValue)) {
          for (int i = 1; i <= fieldTable.size(); i++) {
            if (i != rowIndex && fieldTable.getValueStr(i, "fieldName").equals(newValue)) {
              MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%",CawGlobal.getMess("ce01_core.tarFieldName")));
              return false;
            }
          }
        }
      }
    }

    return super.validateValue(ve);
  }

  /**
   * Reacts to edits: BE changes prune transactions, module changes drop the stored mapping,
   * default value and formula exclude each other, and account changes refresh descriptions.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    String compId = ConvertLib.toString(vce.getComponent().getId());

    if (compId.equals("acmultiflowbe")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable acBeTable = getEntity().getData("acmultiflowbe");
      if (columnName.equals("flowBeId")) {
        // The previous entity's transactions and their mapping rows are removed first; an old
        // value of zero removes nothing.
        long deleteTableBeId = ConvertLib.toLong(vce.getOldValue());
        // remove the flow transactions of the replaced BE
        removeFlowtransWithSameBe(deleteTableBeId);
        // A multi-select lookup fills the edited row with the first result and adds one row for
        // each further result. Picking 3 entities on row 2 fills row 2 and two new rows; a result
        // whose add-row event is refused is skipped.
        SqlTable lookupData = eTable.getLookupResult();
        if (lookupData != null && lookupData.size() > 0) {
          for (int i = 1; i <= lookupData.size(); i++) {
            if (i != 1) {
              boolean flag = getTableModel("acmultiflowbe").triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              rowIndex = eTable.getNewIndex();
            }
            acBeTable.setValue(rowIndex, "flowBeId", lookupData.getValue(i, "id"));
            // Copies the other lookup columns of result i into the row as well.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupData, i);
          }
        }
      }
    } else if (compId.equals("acmultiflowtrans")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");

      if (isIn(columnName, new String[]{"srcModule", "tarModule"})) {
        if (columnName.equals("srcModule")) {
          String srcModule = acTransTable.getValueStr(rowIndex, "srcModule");
          if (!StringLib.isEmpty(srcModule)) {
            // The default target is the first one listed for the source, so the source module must
            // be the source of some cache key; clearing the source also clears the target.
            acTransTable.setValue(rowIndex, "tarModule", moduleMap.get(srcModule).get(0));
          } else {
            acTransTable.setValue(rowIndex, "tarModule", "");
          }
        }

        // Any module change invalidates the row's stored field and account rows. They are deleted
        // by footerKey, and the label falls back to unconfirmed because existMapData now finds
        // nothing.
        String footerKey = acTransTable.getValueStr(rowIndex, "footerKey");
        delMapData(rowIndex, footerKey);
        updateFieldMappingBtnLabel(acTransTable, rowIndex);
      }

    } else if (compId.equals("fieldTable")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if (columnName.equals("defValue")) {
        // Setting a default value clears the formula, while a confirmed formula dialog clears
        // defValue, so a row keeps at most one of the two.
        fieldTable.setValue(rowIndex, "defFormula", "");
      }

    } else if (compId.equals("fieldMap")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if (isIn(columnName, new String[]{"srcAccId", "tarAccId"})) {
        String descStr = columnName.equals("srcAccId") ? "srcAccDesc" : "tarAccDesc";
        // A positive account id loads its localized description; zero clears the description.
        if ((Long) vce.getNewValue() > 0) {
          SqlTable accTable = ErpQueryUtil
              .searchDataByCond("chacc", "id = " + (Long) vce.getNewValue() + "");
          if (accTable != null && accTable.size() > 0) {
            fieldMap.setValue(rowIndex, descStr, MacBeanUtil.getI18nValueStr("chacc", accTable, 1, "desc"));
          }
        } else {
          fieldMap.setValue(rowIndex, descStr, "");
        }
      }
    }
  }

  /**
   * Handles the confirm and cancel buttons, the mapping and formula buttons in the grids, language
   * changes, and tab switches.
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String compId = ConvertLib.toString(vae.getComponent().getId());
    if (compId.equals("confirmBtn")) {

      List<MsgLocator> locators = ListLib.newList();

      // Every row with a field name must have a default value or a formula; all failing rows are
      // collected, so the one message points at each of them.
      for (int i = 1; i <= fieldTable.size(); i++) {
        if (!StringLib.isEmpty(fieldTable.getString(i, "fieldName")) && StringLib
            .isEmpty(fieldTable.getString(i, "defValue")) && StringLib
            .isEmpty(fieldTable.getString(i, "defFormula"))) {
          MsgLocator locator = new MsgLocator("fieldTable", "fieldName", i);
          locator.setTableMess("fieldMapping");
          locator.setColMess("ce01_core.tarFieldName");
          locators.add(locator);
        }
      }

      // Any failing row aborts the confirm and leaves the working tables as they are, so the user
      // can correct them.
      if (locators.size() > 0) {

        CheckMsg msg = new CheckMsg();
        msg.setType(MsgType.Error);
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.emptyDefValueFormula"));
        msg.setLocators(locators);

        WebMessage amsg = MessageUtil.createMessage(msg);
        amsg.setAutoClose(false);
        MessageUtil.postMessage(amsg);

        return;
      }

      // After writing back, the working state is cleared and the tab memory is reset, so leaving
      // the tab raises no prompt.
      saveMapData();
      prepareMapData(-1);
      setVariable("lastClickTabId", "");
    } else if (compId.equals("cancelBtn")) {
      // Cancel drops the working edits by clearing the tables; the stored rows stay unchanged.
      prepareMapData(-1);
      setVariable("lastClickTabId", "");
    } else if (compId.equals("acmultiflowtrans")) {
      EditTable eTable = (EditTable) vae.getComponent();
      String columnName = eTable.getActionCommand();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if (columnName.equals("fieldMappingBtn")) {
        // Clicking the button of the transaction already open closes the editor; clicking another
        // row loads that row, and unconfirmed edits of the previous row are lost.
        if (beTable.size() > 0 && rowIndex == beTable.getInteger(1, "rowIndex")) {
          prepareMapData(-1);
        } else {
          prepareMapData(rowIndex);
        }
      }

    } else if (compId.equals("fieldTable")) {
      EditTable eTable = (EditTable) vae.getComponent();
      String columnName = eTable.getActionCommand();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if (columnName.equals("defFormulaBtn")) {
        showFormulaDialog(compId, rowIndex);
      }
    } else if (vae.getActionCommand().equals("langChanged")) {
      // Relabels the mapping buttons and rebuilds the field tree in the new language, without
      // adding default fields again.
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
      for (int i = 1; i <= acTransTable.size(); i++) {
        updateFieldMappingBtnLabel(acTransTable, i);
      }

      updateTreeField(false);
      disableFieldTab();
    } else if ("tabAction".equals(vae.getActionCommand())) {
      // The target tab id comes from the request parameter "id". Leaving the field tab for another
      // tab shows a yes/no dialog, and the current tab is then recorded.
      String tabId = FacesUtil.getContext().getExternalContext().getRequestParameterMap().get("id");

      String lastClickTabId = ConvertLib.toString(getVariable("lastClickTabId"));
      if (lastClickTabId.equals("fieldTab") && !lastClickTabId.equals(tabId)) {
        CawDialog dialog = new CawDialog(CawDialog.DialogType.message, CawGlobal.getMess("ce01_ac.confirmedSaveField"));
        dialog.setDialogName("confirmedSaveField");
        dialog.setOption("title", "");
        dialog.setTarget(null);
        dialog.setWithResponse(true);
        dialog.setCallback(null);
        dialog.setOption("ftype", "askif");
        // The labels are swapped: the button that reports YES shows the "no" text, and
        // dialogCallback reacts to YES by going back to the field tab.
        dialog.setOption("yesLabel", CawGlobal.getMess("no"));
        dialog.setOption("noLabel", CawGlobal.getMess("yes"));
        WebUtil.showDialog(dialog);
      }

      setVariable("lastClickTabId", tabId);
    }
  }


  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    if ("confirmedSaveField".equals(dialog.getDialogName())
        && dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
      StringBuilder sb = new StringBuilder();
      sb.append(
          "$(\"[data-tab='fieldTab']\").one('shown.bs.tab.', function(){$('.confirmBtn').focus();}).tab('show');");
      FacesAssistant.getCurrentInstance().execute(sb.toString());
      setVariable("lastClickTabId", "fieldTab");
    }

  }

  /**
   * A new transaction row starts unconfirmed and gets its own sub footer key from
   * MacUtil.genSubFooterkey; that key links its field and mapping rows. The values are set before
   * the base defaults run.
   */
  @Override
  public void footerDefault(String tableName, int rowIndex) {
    if (tableName.equals("acmultiflowtrans")) {
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
      acTransTable.setValue(rowIndex, "fieldMapping", false);
      acTransTable.setValue(rowIndex, "fieldMappingBtn",
          CawGlobal.getMess("ce01_ac.unconfirmMapping"));
      MacUtil.genSubFooterkey(rowIndex, acTransTable);
    }
    super.footerDefault(tableName, rowIndex);
  }

  /**
   * The mapping button is usable only when both modules are set. defValue needs a field name plus
   * either a lookup pattern on the target column or a remLookupType, so plain fields get values
   * only through a formula.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("acmultiflowtrans")) {
      SqlTable trans = getEntity().getData("acmultiflowtrans");
      if (columnName.equals("fieldMappingBtn")) {
        return !StringLib.isEmpty(trans.getValueStr(rowIndex, "srcModule")) && !StringLib
            .isEmpty(trans.getValueStr(rowIndex, "tarModule"));
      }
    } else if (tableName.equals("fieldTable")) {
      if (columnName.equals("defValue")) {
        if (StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName"))) {
          return false;
        }
        // Field names are "table.column"; a name without a dot would throw at index 1.
        String mapTable = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
        String mapField = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
        String remLookupType = fieldTable.getValueStr(rowIndex, "remLookupType");
        CawPattern pattern = WebUtil.getPattern(mapTable, mapField);
        if (pattern != null && (Object) pattern instanceof LookupPattern) {
          return true;
        } else{
          if (!remLookupType.isEmpty()) {
            return true;
          } else {
            return false;
          }
        }
      } else if (isIn(columnName, new String[]{"defFormulaBtn"})) {
          return !StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName"));
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * Follows the same rule as footerCellEditable: the lookup pattern's code, else remLookupType,
   * else an empty text meaning no lookup.
   */
  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("fieldTable") && columnName.equals("defValue")) {
      if (StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName"))) {
        return "";
      }
      String mapTable = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
      String mapField = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
      String remLookupType = fieldTable.getValueStr(rowIndex, "remLookupType");
      CawPattern pattern = WebUtil.getPattern(mapTable, mapField);
      if (pattern != null && (Object) pattern instanceof LookupPattern) {
        return pattern.getCode();
      } else {
        if (!remLookupType.isEmpty()) {
          return remLookupType;
        }
        return "";
      }
    }

    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }

  /**
   * The target module combo offers a blank "--" entry plus the targets listed for the row's source
   * module, each labelled with its module message. With no source module the base options are
   * used.
   */
  @Override
  public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("acmultiflowtrans") && columnName.equals("tarModule")) {
      String srcModule = getEntity().getData(tableName).getValueStr(rowIndex, "srcModule");

      if (!StringLib.isEmpty(srcModule)) {
        List<OptionItem> tarModuleList = new ArrayList<OptionItem>();
        ComboOption item = new ComboOption();
        item.setValue("");
        item.setLabel("--");
        ((List) tarModuleList).add(item);

        for (String tarModule : moduleMap.get(srcModule)) {
          item = new ComboOption();
          item.setValue(tarModule);
          item.setValueExpression("label",
              new MessAttributeDecorator(CawGlobal.getModule(tarModule).getMess()));
          ((List) tarModuleList).add(item);
        }
        return tarModuleList;
      }
    }
    return super.getFooterComboOption(tableName, rowIndex, columnName);
  }

  /**
   * Stores the row index and footerKey, or the entity id, in view variables, because
   * afterFooterDelete gets only the table name once the row is gone.
   */
  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    if (isIn(tableName, new String[]{"acmultiflowtrans"})) {
      setVariable("deleteRowIndex", rowIndex);
      setVariable("deleteFooterKey", getEntity().getData(tableName).getValueStr(rowIndex, "footerKey"));
    } else if (isIn(tableName, new String[]{"acmultiflowbe"})) {
      setVariable("deleteTableBeId", getEntity().getData(tableName).getLong(rowIndex,"flowBeId"));
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  /**
   * Uses the values saved by beforeFooterDelete to drop the deleted transaction's mapping rows, or
   * the transactions of the deleted entity.
   */
  @Override
  public void afterFooterDelete(String tableName) {
    if (tableName.equals("acmultiflowtrans")) {
      delMapData(ConvertLib.toInteger(getVariable("deleteRowIndex")), ConvertLib.toString(getVariable("deleteFooterKey")));
    } else if (tableName.equals("acmultiflowbe")) {
      long deleteTableBeId = ConvertLib.toLong(getVariable("deleteTableBeId"));
      // remove the flow transactions of the deleted BE
      removeFlowtransWithSameBe(deleteTableBeId);
    }
    super.afterFooterDelete(tableName);
  }

  /**
   * True when any stored field row, or failing that any mapping row, carries the transaction's
   * footerKey; this decides its confirmed flag.
   */
  public boolean existMapData(int rowIndex) {
    SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
    SqlTable acFieldTable = getEntity().getData("acmultiflowfield");
    SqlTable acFieldMap = getEntity().getData("acmultiflowfieldmap");

    String footerKey = acTransTable.getValueStr(rowIndex, "footerKey");
    for (int i = 1; i <= acFieldTable.size(); i++) {
      if (acFieldTable.getValueStr(i, "footerKey").equals(footerKey)) {
        return true;
      }
    }

    for (int i = 1; i <= acFieldMap.size(); i++) {
      if (acFieldMap.getValueStr(i, "footerKey").equals(footerKey)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Replaces the stored rows of the open transaction with the working ones: first every row with
   * its footerKey is deleted, then the qualifying working rows are appended. Does nothing when no
   * transaction is open.
   */
  public void saveMapData() {
    if (beTable.size() == 0) {
      return;
    }

    SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
    SqlTable acFieldTable = getEntity().getData("acmultiflowfield");
    SqlTable acFieldMap = getEntity().getData("acmultiflowfieldmap");
    int rowIndex = beTable.getInteger(1, "rowIndex");
    String footerKey = acTransTable.getValueStr(rowIndex, "footerKey");

    // srcRow is the row of the delete adapter under test; a row is deleted when its footerKey
    // matches the open transaction.
    ITableDelete delete = new TableDeleteAdapter(acFieldTable) {
      @Override
      public boolean condition() {
        return acFieldTable.getValueStr(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();

    delete = new TableDeleteAdapter(acFieldMap) {
      @Override
      public boolean condition() {
        return acFieldMap.getValueStr(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();

    // Only rows with a name plus a value or formula are copied, so the blank entry row is skipped;
    // manualAppend stamps each copied row with the transaction's footerKey.
    ITableAppend append = new TableAppendAuto(acFieldTable, fieldTable) {
      @Override
      public boolean condition() {
        return !StringLib.isEmpty(fieldTable.getString(incRow, "fieldName")) && (
            !StringLib.isEmpty(fieldTable.getString(incRow, "defValue")) || !StringLib
                .isEmpty(fieldTable.getString(incRow, "defFormula")));
      }

      @Override
      public void manualAppend() {
        acFieldTable.setValue(srcRow, "footerKey", footerKey);
      }
    };
    append.action();

    // An account pair is copied only when both accounts are set (above zero).
    append = new TableAppendAuto(acFieldMap, fieldMap) {
      @Override
      public boolean condition() {
        return fieldMap.getLong(incRow, "srcAccId") > 0 && fieldMap.getLong(incRow, "tarAccId") > 0;
      }

      @Override
      public void manualAppend() {
        acFieldMap.setValue(srcRow, "footerKey", footerKey);
      }
    };
    append.action();

    // If every working row was filtered out, the label stays unconfirmed and beforeSaveAction
    // refuses the save.
    updateFieldMappingBtnLabel(acTransTable, rowIndex);

    MacWebUtil.reloadEditTable("acmultiflowtrans");
  }

  /**
   * Removes the stored field and mapping rows with the given footerKey. If the affected
   * transaction is the one open, the working tables are cleared as well.
   */
  public void delMapData(int deleteRowIndex, String deleteFooterKey) {
    SqlTable acFieldTable = getEntity().getData("acmultiflowfield");
    SqlTable acFieldMap = getEntity().getData("acmultiflowfieldmap");

    ITableDelete delete = new TableDeleteAdapter(acFieldTable) {
      @Override
      public boolean condition() {
        return acFieldTable.getValueStr(srcRow, "footerKey").equals(deleteFooterKey);
      }
    };
    delete.action();

    delete = new TableDeleteAdapter(acFieldMap) {
      @Override
      public boolean condition() {
        return acFieldMap.getValueStr(srcRow, "footerKey").equals(deleteFooterKey);
      }
    };
    delete.action();

    if (beTable.size() > 0 && deleteRowIndex == beTable.getInteger(1, "rowIndex")) {
      prepareMapData(-1);
    }

  }

  /**
   * Clears the working tables and, for a positive rowIndex, loads that transaction's entity ids,
   * modules, field rows and account pairs into them; -1 only clears. The field tab state is
   * refreshed in both cases.
   */
  public void prepareMapData(int rowIndex) {
    setVariable("allowMod", true);
    beTable.clear();
    fieldTable.clear();
    fieldMap.clear();

    if (rowIndex > 0) {
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
      SqlTable acFieldTable = getEntity().getData("acmultiflowfield");
      SqlTable acFieldMap = getEntity().getData("acmultiflowfieldmap");
      String footerKey = acTransTable.getValueStr(rowIndex, "footerKey");

      beTable.addRow();
      beTable.setValue(1, "rowIndex", rowIndex);
      beTable.setValue(1, "srcBeId", acTransTable.getLong(rowIndex, "srcBeId"));
      beTable.setValue(1, "tarBeId", acTransTable.getLong(rowIndex, "tarBeId"));
      beTable.setValue(1, "srcModule", acTransTable.getString(rowIndex, "srcModule"));
      beTable.setValue(1, "tarModule", acTransTable.getString(rowIndex, "tarModule"));

      // Copies every stored field row whose footerKey matches into the working table; account
      // pairs follow the same way.
      ITableAppend append = new TableAppendAuto(fieldTable, acFieldTable) {
        @Override
        public boolean condition() {
          return acFieldTable.getValueStr(incRow, "footerKey").equals(footerKey);
        }
      };
      append.action();

      append = new TableAppendAuto(fieldMap, acFieldMap) {
        @Override
        public boolean condition() {
          return acFieldMap.getValueStr(incRow, "footerKey").equals(footerKey);
        }
      };
      append.action();

      // default fields are only filled in when no field mapping exists yet
      updateTreeField(fieldTable.size() == 0);

      // Adds a blank row after the loaded entries, so the user always has a line to type into.
      fieldTable.addRow();
      fieldMap.addRow();

      // Shows the AR note only for an arTran target and the AP note only for an apTran target.
      WebUtil.setRendered(acTransTable.getString(rowIndex, "tarModule").equals("arTran"), new String[]{"multiFLowStep4Info3"});
      WebUtil.setRendered(acTransTable.getString(rowIndex, "tarModule").equals("apTran"), new String[]{"multiFLowStep4Info4"});
    }
    // The tab is enabled when beTable has a row and disabled otherwise; lookup types are reapplied
    // to the new rows before the tab is re-rendered.
    disableFieldTab();
    refreshFieldTableRemLookupType();
    WebUtil.update(new String[]{"fieldTab"});
  }

  /**
   * Rebuilds the field tree from the cached flow setting of the open transaction's module pair. It
   * stops after the root node when nothing is open or no setting is cached.
   */
  public void updateTreeField(boolean addDefField) {
    fieldTree = new TreeComboData();
    fieldTree.addNode(new TreeComboNode("^v^", "", "--", ""));

    if (beTable.size() == 0) {
      return;
    }

    // The key has the same "src^v^tar" form as the cache keys read in initialized.
    String key = beTable.getString(1, "srcModule") + "^v^" + beTable.getString(1, "tarModule");
    AcMultiFlow setting = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", key);

    if (setting == null) {
      return;
    }
    // The target table columns of each mapping are nested under their table node, keyed
    // "table.column".
    for (AcMultiFlowMapping mapping : setting.getMappingList()) {
      genTreeField(fieldTree, CawGlobal.getDDTable(mapping.getTarTableName()), ".", mapping.getSkipTarFields());
    }

    // Each configured field is added. A field without a formula gets one from the first mapping
    // whose target table prefixes its name: with target t and source s, "t.accId" becomes
    // "@D_s_accId". With no such mapping the formula stays empty.
    if (addDefField) {
      for (AcMultiFlowField field : setting.getFieldList()) {
        int curRow = fieldTable.addRow();
        fieldTable.setValue(curRow, "fieldName", field.getFieldName());
        if (StringLib.isEmpty(field.getDefFormula())) {
          for (AcMultiFlowMapping mapping : setting.getMappingList()) {
            if (field.getFieldName().startsWith(mapping.getTarTableName() + ".")) {
              String formula = "@D_"
                  + field.getFieldName().replace(mapping.getTarTableName() + ".", mapping.getSrcTableName() + "_");
              fieldTable.setValue(curRow, "defFormula", formula);
              break;
            }
          }
        } else {
          fieldTable.setValue(curRow, "defFormula", field.getDefFormula().trim());
        }
      }
    }
  }

  public void genTreeField(TreeComboData fieldTree, DdTable ddTable, String separate, String skipFields) {
    // With "_" as separator the fields become top-level variables (for formulas); with "." they
    // are nested under their table node. A formula variable is "@D_" + its key, the name under
    // which the flow's formula (MultiFactoryUtil, FormulaLib) reads the value.
    String pKey = separate.equals("_") ? "" : ddTable.getName();
    // The table node always sits at the root and shows the table's message.
    fieldTree.addNode(new TreeComboNode(ddTable.getName(), "", CawGlobal.getMess(ddTable.getMess()), null));
    columns:
    for (DdColumn col : ddTable.getColumn().values()) {
      // System columns, built-in columns and the listed bookkeeping columns are never offered.
      if (col.isSys() || col.isBuildin() || isIn(col.getName(),
          new String[]{"id", "hId", "beId", "rev", "iRev", "expired", "multiFlowFlowId", "multiFlowSrcBeId",
              "multiFlowSrcModule", "multiFlowSrcId", "completed", "completedDate"})) {
        continue;
      }
      if (!StringLib.isEmpty(skipFields)) {
        // skipFields is a comma-separated list of column names to leave out; an empty list skips
        // nothing.
        for (String skipField : skipFields.split("\\,")) {
          if (col.getName().equals(skipField)) {
            continue columns;
          }
        }
      }

      // For table t and column c, "." gives key "t.c" under t with value "t.c", while "_" gives
      // key "t_c" at the root with value "@D_t_c".
      String fKey = ddTable.getName() + separate + col.getName();
      fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(col.getMess()), separate.equals("_") ? "@D_" + fKey : fKey));
    }
  }

  /**
   * Opens the formula editor for one field row. Returns silently when the row has no name, or the
   * name is not a column of its data dictionary table.
   */
  public void showFormulaDialog(String compId, int rowIndex) {
    if (StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName"))) {
      return;
    }
    String tableName = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
    String fieldName = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
    String formula = fieldTable.getValueStr(rowIndex, "defFormula");

    DdTable ddTable = CawGlobal.getDDTable(tableName);
    if (ddTable == null || !ddTable.getColumn().containsKey(fieldName)) {
      return;
    }

    // The result type follows the column type: int, bigint, int_unsigned and numeric map to
    // number, bit to boolean, date and datetime to their own types, and any other type to string.
    String type = ddTable.getColumn().get(fieldName).getType();
    String retType = "";
    switch (type) {
      case "int":
      case "bigint":
      case "int_unsigned":
      case "numeric":
        retType = FormulaReturnType.NUMBER.getValue();
        break;
      case "bit":
        retType = FormulaReturnType.BOOLEAN.getValue();
        break;
      case "date":
        retType = FormulaReturnType.DATE.getValue();
        break;
      case "datetime":
        retType = FormulaReturnType.DATETIME.getValue();
        break;
      default:
        retType = FormulaReturnType.STRING.getValue();
        break;
    }

    // The variables come from the source table of the first mapping whose target table matches,
    // keyed with "_" so each reads as "@D_source_column". A setting must be cached for the module
    // pair.
    TreeComboData fieldTree = new TreeComboData();
    String key = beTable.getString(1, "srcModule") + "^v^" + beTable.getString(1, "tarModule");
    AcMultiFlow setting = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", key);
    for (AcMultiFlowMapping mapping : setting.getMappingList()) {
      if (tableName.equals(mapping.getTarTableName())) {
        genTreeField(fieldTree, CawGlobal.getDDTable(mapping.getSrcTableName()),
            "_", mapping.getSkipSrcFields()); // source table name
        break;
      }
    }
    List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(fieldTree.getNode());
    // The intersection cast makes the lambda serializable, so it can be kept with the view state.
    // On OK it stores the formula, clears defValue and redraws just that row.
    FormulaUtil.openEditor(formula, userDatas, true, null, retType, true, (DialogCallback & Serializable) d -> {
      if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
        JSONObject ob = (JSONObject) d.getReturn().getResult();
        fieldTable.setValue(rowIndex, "defFormula", ob.getString("formula"));
        fieldTable.setValue(rowIndex, "defValue", "");

        EditTable eTable = (EditTable) WebUtil.findComponent(compId);
        if (eTable != null) {
          eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
          MacWebUtil.partialUpdateEditTable(eTable);
        }
      }
    });
  }

  /**
   * Marks the transaction confirmed, with the matching label, when any stored field or mapping row
   * has its footerKey; otherwise marks it unconfirmed.
   */
  public void updateFieldMappingBtnLabel(SqlTable acTransTable, int rowIndex) {
    if (existMapData(rowIndex)) {
      acTransTable.setValue(rowIndex, "fieldMapping", true);
      acTransTable.setValue(rowIndex, "fieldMappingBtn", CawGlobal.getMess("ce01_ac.confirmMapping"));
    } else {
      acTransTable.setValue(rowIndex, "fieldMapping", false);
      acTransTable.setValue(rowIndex, "fieldMappingBtn", CawGlobal.getMess("ce01_ac.unconfirmMapping"));
    }
  }

  /**
   * Runs client script on the tab with data-mess fieldMapping. With a transaction open it enables
   * and clicks that tab; otherwise it disables it and clicks the main ce01_ac.acmultiflow tab.
   */
  public void disableFieldTab() {
    if (beTable.size() > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("$(\"li[data-mess='fieldMapping']\").removeClass(\"disabled\");");
      sb.append("$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").removeClass(\"disabled\");");
      sb.append(
          "$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
      FacesAssistant.getCurrentInstance().execute(sb.toString());
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("$(\"li[data-mess='fieldMapping']\").addClass(\"disabled\");");
      sb.append("$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").addClass(\"disabled\");");
      sb.append(
          "$(\"li[data-mess='ce01_ac.acmultiflow']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
      FacesAssistant.getCurrentInstance().execute(sb.toString());
    }
  }

  public TreeComboData getFieldTree() {
    return fieldTree;
  }

  public void setFieldTree(TreeComboData fieldTree) {
    this.fieldTree = fieldTree;
  }

  public SqlTable getBeTable() {
    return beTable;
  }

  public void setBeTable(SqlTable beTable) {
    this.beTable = beTable;
  }

  public SqlTable getFieldTable() {
    return fieldTable;
  }

  public void setFieldTable(SqlTable fieldTable) {
    this.fieldTable = fieldTable;
  }

  public SqlTable getFieldMap() {
    return fieldMap;
  }

  public void setFieldMap(SqlTable fieldMap) {
    this.fieldMap = fieldMap;
  }

  /**
   * Summary: Remove the Flow Transaction with the same BeId
   *
   * @param deleteTableBeId BeId of BE to be removed
   */
  public void removeFlowtransWithSameBe(long deleteTableBeId) {
    // Zero means the cell held no entity, so there is nothing to remove.
    if (deleteTableBeId != 0) {
      SqlTable acTransTable = getEntity().getData("acmultiflowtrans");
      ITableDelete delete = new TableDeleteAdapter(acTransTable) {
        @Override
        public boolean condition() {
          // A transaction using the entity on either side goes; its field and mapping rows are
          // dropped first, while its footerKey can still be read.
          if (acTransTable.getLong(srcRow, "srcBeId") == deleteTableBeId || acTransTable
              .getLong(srcRow, "tarBeId") == deleteTableBeId) {
            delMapData(srcRow, acTransTable.getValueStr(srcRow, "footerKey"));
            return true;
          }
          return false;
        }
      };
      delete.action();
      // Redraws the transaction grid, because rows were removed from its data behind it.
      MacWebUtil.reloadEditTable("acmultiflowtrans");
    }
  }

  /**
   * Summary: For special remLookupType in AcMultiFlowUtil.getRemLookupMap()
   */
  public void refreshFieldTableRemLookupType() {
    // The fieldTable iterator yields row indexes. Only rows whose name is in the map get a new
    // remLookupType; other rows keep their current value.
    if (remLookupMap != null && remLookupMap.size() > 0) {
      for (Iterator iterator = fieldTable.iterator(); iterator.hasNext();) {
        int i = (Integer) iterator.next();
        String fieldName = fieldTable.getValueStr(i, "fieldName");
        if (!fieldName.isEmpty() && remLookupMap.containsKey(fieldName)) {
          fieldTable.setValue(i, "remLookupType", remLookupMap.get(fieldName));
        }
      }
    }
  }
}
