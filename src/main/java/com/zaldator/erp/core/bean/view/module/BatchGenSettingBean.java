/*
 * A view-scoped bean for a batch-generation screen: the user picks a business entity (beId) and a
 * target module, and the bean loads that module's batch-gen options. From them it builds source
 * and module listeners, option fields, and an editable grid (showTable) whose columns come from
 * configured show fields, required dictionary columns and saved UDF columns, arranged into three
 * column groups. On batchGen or batchGenAndSubmit, the selected pending rows are copied, checked
 * by the listeners and for required fields, and split into groups by header fields. The groups are
 * stored as a BatchGenStatus under the session key BatchGenData, and the target module frame is
 * opened. When this frame is activated again, the generated ids in that status are matched back to
 * grid rows through a key-field index. Option values and source filters can be saved to, and
 * reloaded from, coreGenSetting records through dialogs.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenModuleListener;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.interfaces.local.BatchGenLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenModule;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenShowField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenSource;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenStatus;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.BatchGenUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as coreBatchGenSetting with view scope, so the grid, the listener lists and the group
 * map persist across requests made from the same view.
 */
@ManagedBean(name = "coreBatchGenSetting")
@ViewScoped
public class BatchGenSettingBean extends ViewBean implements IMacBeanHelper {

  private static final long serialVersionUID = 1L;

  /**
   * Id of the coreGenSetting record last loaded or saved; resetModuleListenerList sets it back to
   * 0, and the save dialog receives it as dialogModuleId.
   */
  private long setId;
  /**
   * Selected business entity; init sets it from the default and falls back to the first option
   * when the default is not offered.
   */
  private long beId;
  private List<BtnSelectOption> beList;
  /**
   * module is the target module name; it is used as the frame to open and as the key in the status
   * maps. moduleBeanListener is the module option's bean listener name, which is handed to
   * BatchGenStatus.
   */
  private String module, moduleBeanListener;
  private List<MessComboOption> moduleList;
  /**
   * Frame right for the target module under beId, refreshed on each module reset; while it is
   * null, checkFieldStatus returns 0 and no field rights apply.
   */
  private FrameRight rightInfo;
  /**
   * defList collects column names added from configured show fields and dictionary columns;
   * selList collects the UDF columns. Both feed MacUtil.getColumnList when extra columns are
   * picked, as the skip list and the current selection.
   */
  private List<String> defList = ListLib.newList(), selList = ListLib.newList();
  /**
   * Grid data. It always starts with the five fields from initShowTable, and further fields are
   * added as columns are added. Row numbers in every loop below run from 1 to size().
   */
  private SqlTable showTable;
  /**
   * Source listeners for the current module, kept in module option order; the 1/2/3 getters split
   * this list across three display columns.
   */
  private List<BatchGenSourceListener> curListenerList;
  /**
   * Module listener for the current module; getKeyFieldList, separateRecored, getComboOption and
   * option processing all call it without a null check.
   */
  private BatchGenModuleListener curModuleListener;
  /**
   * Option fields for the current module; their values go into getOptionParam and into the saved
   * optionJson.
   */
  private List<BatchGenOptionField> curOptionList;
  private MacBeanDelegate beanDelegate;

  /**
   * Stores and returns per-beId, per-module UDF column lists as JSON arrays of {tableName,
   * columnName}; every use is guarded by a null check.
   */
  @EJB(name = "ce01_core/BatchGenEJB")
  BatchGenLocal udfEJB;

  @PostConstruct
  public void init() {
    // The beId option list is built first because the default beId is validated against it.
    beList = MacBeanUtil.createBeSelectList();
    beId = MacBeanUtil.getDefBeId();
    // Example: if the default beId is 5 and the options carry values 3 and 7, no match is found
    // and beId becomes 3; an empty list leaves the default in place.
    boolean match = false;
    for (BtnSelectOption comb : beList) {
      if (ConvertLib.toLong(comb.getValue()) == beId) {
        match = true;
        break;
      }
    }
    if (!match && beList != null && beList.size() > 0) {
      beId = ConvertLib.toLong(beList.get(0).getValue());
    }
    // The fixed grid fields must exist before any module columns are added to them.
    initShowTable();
    updateModuleList();
    // init grid group field map
    initGroupLastFieldsMap();
  }

  @Override
  protected void initialized() {
    super.initialized();

    // The delegate is created here rather than in init because it needs the initialized
    // controller.
    beanDelegate = new MacBeanDelegate(this);
    beanDelegate.init();

    // Fallback menu code, used when the controller is not a FrameController; it contains no
    // underscore, so it never selects a module.
    String menuCode = "batchGenSetting";
    if (controller instanceof FrameController) {
      ((FrameController) controller).setBeId(getBeId());
      menuCode = ((FrameController) controller).getMenuCode();
    }
    FacesUtil.getAssistant().addCallbackParam("beId", getBeId());

    controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
    controller.setVariable("enableMrp", MacUtil.getFlag("ce01_mrp"));
    controller.setVariable("isDualUnitEnabled", SFUtil.isFlagEnable("F")
        && MacUtil.isBePluginSettingEnabled(beId, "enableDualUnit"));

    // if create a batchGenSetting from function id, need to set the module name from menuCode
    String[] params = menuCode.split("\\_");
    // Example: a menu code of batchGenSetting_abc splits into two parts, so module becomes abc and
    // the module combo is locked to it. A code without an underscore leaves module as it is.
    if (params.length > 1) {
      module = params[params.length - 1];
      WebUtil.setDisabled(true, "moduleList");
    }

    // Runs after module may have been set from the menu code, so the listeners, options and grid
    // columns match that module.
    resetModuleListenerList();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    // On frame activation, a BatchGenStatus left in the session is applied once it has completed
    // or is no longer running; a status that is still running is left alone.
    if (command.equals("frame.actived")) {
      Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
      if (sessionMap.containsKey("BatchGenData")) {
        BatchGenStatus status = (BatchGenStatus) sessionMap.get("BatchGenData");
        if (status.isCompleted() || !status.isRunning()) {
          // ids and source records are parallel lists for the current module: the i-th id belongs
          // to the i-th row group that separateRecored produced.
          List<Long> ids = status.getIds().get(status.getCurModule());
          List<SqlTable> recoreds = status.getSourceData().get(status.getCurModule());

          // write the generated ids back to the selected rows
          if (ids != null && recoreds != null) {
            // The key fields are the module listener's key fields plus any the source listeners
            // add, in that order.
            List<String> keyFields = getKeyFieldList();
            // Indexes the grid rows by their key-field values joined with ^v^. For key fields
            // cusId and tranCode with values 12 and A1, the key is 12^v^A1^v^. The lookup key
            // built from each record row below must use the same fields and separator.
            TableStaticIndexAdapter disStaticIndex = new TableStaticIndexAdapter(getShowTable()) {
              @Override
              public String getIndexKey() {
                String indexKey = "";
                for (String fieldName : keyFields) {
                  indexKey += (src.getValueStr(srcRow, fieldName) + "^v^");
                }
                return indexKey;
              }
            };
            // The index is filled here; seekMultiple only finds rows indexed by this call.
            disStaticIndex.action();

            for (int i = 0; i < recoreds.size(); i++) {
              SqlTable recored = recoreds.get(i);
              // Groups that have no id at their position, or a null record, are skipped and keep
              // genData until the reset below.
              if (ids.size() > i && recored != null) {
                long tranId = ids.get(i);
                for (int rec = 1; rec <= recored.size(); rec++) {
                  String indexKey = "";
                  for (String fieldName : keyFields) {
                    indexKey += (recored.getValueStr(rec, fieldName) + "^v^");
                  }
                  Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
                  for (Integer index : tempIndex) {
                    // Only rows that are still selected and still marked pending receive the id.
                    // Clearing genData on them stops the same rows from being written again.
                    if (getShowTable().getBoolean(index, "tableSelectAll")
                        && getShowTable().getBoolean(index, "genData")) {
                      getShowTable().setValue(index, "tranId", tranId);
                      getShowTable().setValue(index, "genData", false);
                    }
                  }
                }
              }
            }
          }

          if (status.isCompleted() || !status.isRunning()) {
            // Removing the session entry makes sure the status is applied only once. The loop then
            // clears genData on every row, including pending rows that received no id, so they can
            // be selected again.
            sessionMap.remove("BatchGenData");
            // clear the check status
            for (int rec = 1; rec <= getShowTable().size(); rec++) {
              getShowTable().setValue(rec, "genData", false);
            }
          }

          // The grid is reloaded so the new tranId values and the cleared flags are shown.
          MacWebUtil.reloadEditTable("showTable");
        }
      }
    } else if (MacUtil.isIn(command, "batchGen", "batchGenAndSubmit")) {
      // Both generation commands need a target module, since module names the frame to open and
      // keys every status map.
      if (StringLib.isEmpty(module)) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.noModuleSelected"));
        return;
      }

      Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
      if (sessionMap.containsKey("BatchGenData")) {
        BatchGenStatus status = (BatchGenStatus) sessionMap.get("BatchGenData");
        // Only one run per session: a status that is still running blocks a new one. A finished
        // status is simply replaced at the put below.
        if (status.isRunning()) {
          MessageUtil.postMessage(CawGlobal.getMess("ce01_core.batchGenisRunning"));
          return;
        }
      }

      // The calling frame's key is passed into BatchGenStatus.
      String frameKey = ConvertLib.toString(FacesUtil.getRequestParamMap().get("curFrameKey"));

      // Holds copies of the chosen rows with the same fields as the grid.
      SqlTable tempTable = getShowTable().genEmptyTable();

      // Picks grid rows that are selected, not already pending and without a generated tranId, and
      // marks each one pending as it is copied. That side effect is why every early return below
      // clears genData on all rows, and why frame.actived can later find these rows by genData.
      ITableAppend supplyAppend = new TableAppendAuto(tempTable, getShowTable()) {
        @Override
        public boolean condition() {
          boolean status = getShowTable().getBoolean(incRow, "tableSelectAll")
              && !getShowTable().getBoolean(incRow, "genData")
              && getShowTable().getLong(incRow, "tranId") == 0L;
          if (status) {
            getShowTable().setValue(incRow, "genData", true);
          }
          return status;
        }
      };
      // With no chosen rows the copy stays empty and the user gets the no-selection message.
      supplyAppend.action();
      // assign select record
      if (tempTable.size() == 0) {
        MessageUtil.postMessage(CawGlobal.getMess("core.noSelectRecord"));
        return;
      }

      // let the source listeners validate the selected rows
      if (!validTableData(tempTable, vae.getComponent())) {
        // Validation failed, so the pending marks set by the append are cleared on every row and
        // the rows can be chosen again.
        for (int rec = 1; rec <= getShowTable().size(); rec++) {
          getShowTable().setValue(rec, "genData", false);
        }
        return;
      }

      // valid required list
      List<String> requiredList = getRequiredFieldList();
      // Each source listener may add to or change the required list before it is checked against
      // the grid.
      for (BatchGenSourceListener listener : curListenerList) {
        listener.beforeCheckRequired(tempTable, requiredList);
      }

      // validRequired checks the grid itself, not tempTable, for selected rows without a tranId.
      // On failure all pending marks are cleared, as above.
      if (!validRequired(requiredList, vae.getComponent())) {
        for (int rec = 1; rec <= getShowTable().size(); rec++) {
          getShowTable().setValue(rec, "genData", false);
        }
        return;
      }

      // separate recored to moduleName,List<SqlTable>
      for (BatchGenSourceListener listener : curListenerList) {
        // Listeners may adjust the copied rows before they are grouped into documents.
        listener.beforeSeparateRecored(tempTable);
      }
      // One SqlTable per distinct combination of header values; each table becomes one generated
      // document.
      List<SqlTable> data = separateRecored(tempTable);

      // The maps hold only the current module. The status is built with BatchGenUtil.maxRunCount
      // and the current option values nested under the module name.
      Map<String, List<SqlTable>> sourceData = new HashMap<>();
      sourceData.put(module, data);
      Map<String, String> listenerMap = new HashMap<>();
      listenerMap.put(module, moduleBeanListener);
      BatchGenStatus status = new BatchGenStatus(module, listenerMap, sourceData,
          frameKey, BatchGenUtil.maxRunCount, getOptionParam());
      // batchGenAndSubmit differs from batchGen only by this flag.
      status.setSubmit("batchGenAndSubmit".equals(command));
      // Stored under BatchGenData, the same key checked above and consumed by frame.actived.
      FacesUtil.getSessionMap(FacesUtil.getContext()).put("BatchGenData", status);

      Map<String, Object> params = new HashMap<>();
      params.put("beId", getBeId());
      params.put("batchGenModule", true);
      // Opens the target module's frame with this beId and the batchGenModule flag, then reloads
      // the grid so the pending marks are shown.
      WebUtil.openFrame(module, params);

      MacWebUtil.reloadEditTable("showTable");
    } else if (command.equals("chkRefreshStatus")) {
      // Reports refreshStatus to the client. It is RUNNING while a refresh is in progress and
      // becomes OK in afterActionPerformed.
      String chkLoadStatus = ConvertLib.toString(controller.getVariable("refreshStatus"));
      FacesUtil.getAssistant().addCallbackParam("chkStatus", chkLoadStatus);
    } else if (command.equals("chkStatusFinished")) {
      MacWebUtil.reloadEditTable("showTable");
    } else if (command.equals("refresh")) {
      // Marks the refresh as running, then empties the grid model and reloads it.
      controller.setVariable("refreshStatus", "RUNNING");
      EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
      if (eTable != null) {
        ((EditTableModel<SqlTable>) eTable.getModel()).clear();

        MacWebUtil.reloadEditTable("showTable");
      }
    } else if (command.equals("addModuleField")) {
      if (StringLib.isEmpty(module)) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.noModuleSelected"));
        return;
      }

      // Candidate tables are the main table, the remTable parameter and the generated footer
      // table, each listed once and only when it is named.
      Module curModule = CawGlobal.getModule(module);
      String mainTableName = curModule.getMainTable();
      String remTableName = CawGlobal.getModule(module).getParam().get("remTable");
      String footerTableName = BatchGenUtil.getModuleOption(module).getGenFooterName();
      List<String> tableList = ListLib.newList();
      tableList.add(mainTableName);
      if (!StringLib.isEmpty(remTableName) && !tableList.contains(remTableName)) {
        tableList.add(remTableName);
      }
      if (!StringLib.isEmpty(footerTableName) && !tableList.contains(footerTableName)) {
        tableList.add(footerTableName);
      }
      // code and tDate are left out, together with every column already added by default
      // (defList).
      List<String> skipColList = ListLib.newList();
      skipColList.add("code");
      skipColList.add("tDate");
      skipColList.addAll(getDefaultCol());

      // Each table gets its own skip list of columns that cannot be batch generated.
      Map<String, List<String>> skipTableMap = new HashMap<>();
      for (String tableName : tableList) {
        genSkipTableColMap(tableName, skipTableMap);
      }
      // The currently selected UDF columns are passed in as well.
      SqlTable searchTable =
          MacUtil.getColumnList(false, tableList, skipColList, skipTableMap, getSelectedColList());

      if (searchTable != null && searchTable.size() > 0) {
        // The dialog is shown only when at least one column is available; otherwise nothing
        // happens.
        SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable);

        MacWebUtil.showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {
          private static final long serialVersionUID = 318984761600660737L;

          @Override
          public void processAction(CawDialog dialog) {
            // Runs only when the column dialog closes with OK.
            if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {

              EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
              if (eTable != null) {
                boolean updateEditTable = false;
                // Columns chosen earlier are first flagged sysColumn and selList is emptied.
                // Columns chosen again are reset to non-system by addTableColumn below, so only
                // deselected ones stay flagged, which excludes them from getRequiredFieldList.
                if (selList.size() > 0) {
                  for (String selField : selList) {
                    if (eTable.getColumnKey().contains(selField)) {
                      Option column = eTable.getColumn(selField);
                      if (column != null) {
                        column.addAttribute("sysColumn", true);
                        updateEditTable = true;
                      }
                    }
                  }

                  selList.clear();
                }

                // The dialog result is JSON that maps each table name to its chosen column names.
                @SuppressWarnings("unchecked")
                Map<String, List<String>> fieldMap =
                    (Map<String, List<String>>) MacJSONUtil
                        .jsonToObject(ConvertLib.toString(dialog.getReturn().getResult()), Map.class);

                if (fieldMap != null && fieldMap.size() > 0) {
                  String mainTableName = ConvertLib.toString(CawGlobal.getModule(module)
                      .getMainTable());
                  String remTableName = ConvertLib.toString(CawGlobal.getModule(module).getParam()
                      .get("remTable"));
                  // UDF saveParam;
                  JSONArray udfArray = new JSONArray();

                  // Every chosen column is recorded for saving, whether or not it ends up added to
                  // the grid.
                  for (String tableName : fieldMap.keySet()) {
                    List<String> fieldList = fieldMap.get(tableName);
                    for (String columnName : fieldList) {
                      JSONObject udfObj = new JSONObject();
                      udfObj.put("tableName", tableName);
                      udfObj.put("columnName", columnName);
                      udfArray.add(udfObj);

                      boolean isMain = false;
                      // Columns of the main table or the remTable go into the header group and are
                      // chained after lastField; all others go into the footer group.
                      if (tableName.equals(remTableName) || tableName.equals(mainTableName)) {
                        isMain = true;
                      }
                      DdTable dTable = CawGlobal.getDDTable(tableName);
                      if (dTable != null) {
                        DdColumn ddColumn = MacUtil.getDdColumn(dTable, columnName);
                        // Passing true as isUDF lets optional columns through, which are otherwise
                        // limited to required ones.
                        if (ddColumn != null && addTableColumn(eTable, ddColumn, isMain, lastField, true)) {
                          selList.add(ddColumn.getName());
                          // Only header columns move lastField, so the next header UDF column is
                          // placed after this one.
                          if (isMain) {
                            lastField = columnName;
                          }
                        }
                      }
                    }
                  }
                  // The full chosen list is handed to saveUDFColumn for this beId and module, and
                  // the grid is re-rendered.
                  if (udfArray.size() > 0) {
                    if (udfEJB != null) {
                      udfEJB.saveUDFColumn(beId, module, udfArray);
                    }
                    WebUtil.update(eTable);
                  }
                } else if (updateEditTable) {
                  WebUtil.update(eTable);
                }
              }
            }
          }
        });
      }
    } else if (command.equals("langChanged")) {
      // The entity option list is rebuilt only when dept desc uses i18n, since only then do the
      // labels depend on the language.
      if (MessLib.isUseI18n("dept", "desc")) {
        beList = MacBeanUtil.createBeSelectList();
      }
    } else if (command.equals("saveSetting")) {
      if (StringLib.isEmpty(module)) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.noModuleSelected"));
        return;
      }
      // Options are saved as fieldName to value. Sources are saved as listener name to {filter,
      // stSearch, searchDto}, which is the shape dialogCallback reads back.
      JSONObject option = new JSONObject();
      for (BatchGenOptionField optionField : curOptionList) {
        option.put(optionField.getFieldName(), optionField.getFieldValue());
      }
      JSONObject source = new JSONObject();
      for (BatchGenSourceListener item : curListenerList) {
        JSONObject obj = new JSONObject();
        obj.put("filter", item.getFilter());
        obj.put("stSearch", item.getStSearch());
        obj.put("searchDto", MacJSONUtil.objectToJson(item.getFilterData()));
        source.put(item.getName(), obj);
      }

      CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
      dialog.addParam("dialogModule", "coreGenSetting");
      dialog.addParam("dialogModuleId", setId);
      dialog.addParam("beId", getBeId());
      dialog.addParam("sourceMenu", "coreGenSetting");
      dialog.addParam("moduleName", module);
      dialog.addParam("sourceJSON", source.toJSONString());
      dialog.addParam("optionJSON", option.toJSONString());
      dialog.setCallback(new DialogCallback() {
        private static final long serialVersionUID = 318984761600660737L;

        @Override
        public void processAction(CawDialog dialog) {
          if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
            // The saved record id returned by the dialog becomes setId, so the next save passes it
            // as dialogModuleId.
            setId = ConvertLib.toLong(dialog.getReturn().getResult());
          }
        }
      });
      WebUtil.showDialog(dialog);
    } else if (command.equals("viewSetting")) {
      if (StringLib.isEmpty(module)) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.noModuleSelected"));
        return;
      }
      // Opens a browse of coreGenSetting records; the pick comes back through dialogCallback, and
      // lookupParameter limits the browse to this module.
      MacWebUtil.browseData("coreGenSetting", false, "coreGenSetting");
    }
  }

  public void afterActionPerformed(ViewActionEvent vae) {
    // Runs after the action has been handled. Setting refreshStatus to OK lets chkRefreshStatus
    // tell the client that the refresh has finished.
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    if (command.equals("refresh")) {
      controller.setVariable("refreshStatus", "OK");
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    // Handles a record picked from the coreGenSetting browse: it loads the record, restores the
    // option values and source filters, and re-renders the option and step 2 panels.
    if ("coreGenSetting".equals(dialogName)
        && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
      JSONObject obj = (JSONObject) dialog.getReturn().getResult();
      if (obj != null && obj.containsKey("id")) {
        this.setId = ConvertLib.toLong(obj.get("id"));

        SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting", setId);
        if (entity != null) {
          String optionStr = entity.getMainData().getValueStr(1, "optionJson");
          if (!StringLib.isEmpty(optionStr)) {
            JSONObject options =
                MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
            for (BatchGenOptionField optionField : curOptionList) {
              // Option fields missing from the saved JSON keep their current values.
              if (options.containsKey(optionField.getFieldName())) {
                optionField.setFieldValue(options.get(optionField.getFieldName()));
              }
            }
          }

          String sourceStr = entity.getMainData().getValueStr(1, "sourceJson");
          if (!StringLib.isEmpty(sourceStr)) {
            JSONObject sources =
                MacJSONUtil.jsonToObject(sourceStr, JSONObject.class);
            for (BatchGenSourceListener item : curListenerList) {
              if (sources.containsKey(item.getName())) {
                JSONObject source = sources.getJSONObject(item.getName());
                // A saved filter is restored only when its stSearch equals the listener's current
                // one, so a filter saved for a different search is not applied.
                if (source != null && source.getString("stSearch").equals(item.getStSearch())) {
                  item.setFilter(ConvertLib.toBoolean(source.get("filter")));
                  item.setFilterData(MacJSONUtil.jsonToObject(source
                      .getString("searchDto"), FilterGroupDto.class));
                }
              }
            }
          }
        }
        WebUtil.update("optionPanel", "step2Panel");
      }
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);

    UIComponent component = vce.getComponent();
    String id = component.getId();
    // The local beId holds the new value and shadows the field; the calls below that use getBeId()
    // read the field. The new entity is pushed to the controller, the page script, the view data
    // and the callback, then saved as the default. After that the module list and listeners are
    // rebuilt and the grid is cleared.
    if (id.equals("beList")) {
      long beId = ConvertLib.toLong(vce.getNewValue());

      if (controller instanceof FrameController) {
        ((FrameController) controller).setBeId(beId);
      }
      FacesAssistant.getCurrentInstance().execute("window.beId = " + beId + ";");
      WebUtil.getViewData().setBeId(beId);
      FacesUtil.getAssistant().addCallbackParam("beId", beId);
      WebUtil.update("@form", vce.getComponent());

      controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
      MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
      updateModuleList();
      resetModuleListenerList();

      EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
      if (eTable != null) {
        ((EditTableModel<SqlTable>) eTable.getModel()).clear();
        MacWebUtil.reloadEditTable("showTable");
      }

    } else if (id.equals("moduleList")) {

      // A new target module rebuilds the listeners, options and grid columns.
      resetModuleListenerList();

    } else if (id.startsWith("includeSource")) {

      // Toggling a source checkbox re-renders the source filter panel.
      WebUtil.update("sourcefilterPanel", vce.getComponent());

    } else if (id.equals("showTable")) {

      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();

      @SuppressWarnings("unchecked")
      EditTableModel<SqlTable> tableModel = (EditTableModel<SqlTable>) eTable.getModel();
      // The edited cell's row id is converted to the 1-based SqlTable row used by the calls below.
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      // Choosing a currency refreshes the row's rate; clearing it (0) sets the rate to 0.
      if ("curId".equals(columnName)) {
        long curId = ConvertLib.toLong(vce.getNewValue());
        String rateFieldName = "rate";

        if (curId != 0L) {
          assignRate(curId, rowIndex);
        } else {

          getShowTable().setValue(rowIndex, rateFieldName, 0);
        }
      } else if (columnName.equals("staffId")) {

        // A new staff member sets the row's cnDeptId to that staff member's department id, when
        // staff info is found.
        SqlTable staffInfo =
            ErpQueryUtil.searchData("staffInfo",
                ConvertLib.toLong(vce.getNewValue()));
        if (staffInfo != null && staffInfo.size() > 0) {

          String deptName = "staffInfo.dept.dept.";
          getShowTable().setValue(rowIndex, "cnDeptId",
              staffInfo.getLong(1, deptName + "id"));
        }
      } else if (columnName.equals("cusId")) {

        // A new customer sets the row's currency from the customer's account and then its rate.
        // This happens only when both curId and rate are grid fields and a customer is set.
        long cusId = ConvertLib.toLong(vce.getNewValue());

        if (getShowTable().isFieldExist("curId")
            && getShowTable().isFieldExist("rate") && cusId != 0L) {
          SqlTable cusInfo =
              ErpQueryUtil.searchData("salesCus", cusId);
          if (cusInfo != null && cusInfo.size() > 0) {

            long curId =
                cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");

            getShowTable().setValue(rowIndex, "curId", curId);

            assignRate(curId, rowIndex);
          }
        }
      } else if (columnName.equals("venId")) {

        // Same as the customer case, but reads the currency from the vendor's account.
        long venId = ConvertLib.toLong(vce.getNewValue());

        if (getShowTable().isFieldExist("curId")
            && getShowTable().isFieldExist("rate") && venId != 0L) {
          SqlTable cusInfo =
              ErpQueryUtil.searchData("salesVen", venId);
          if (cusInfo != null && cusInfo.size() > 0) {

            long curId =
                cusInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");

            getShowTable().setValue(rowIndex, "curId", curId);

            assignRate(curId, rowIndex);
          }
        }
      }

    }
  }

  private void assignRate(long curId, int rowIndex) {
    // Example: the domestic currency gets rate 1. Any other currency gets the openRate from rate
    // info converting it to the domestic currency at the row's tranDate. When no rate row is
    // found, the rate is 0.
    if (curId == MacUtil.getDomCurId(getBeId())) {
      getShowTable().setValue(rowIndex, "rate", 1);
    } else {
      SqlTable rateInfo =
          ErpQueryUtil.getRateInfo(curId, MacUtil.getDomCurId(getBeId()),
              getShowTable().getValueStr(rowIndex, "tranDate"));
      if (rateInfo != null && rateInfo.size() > 0) {
        getShowTable().setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
      } else {
        getShowTable().setValue(rowIndex, "rate", 0);
      }
    }
  }

  @Override
  public void afterFooterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
    // When curId is duplicated from row orgIndex to tarIndex, the rate is copied with it, so the
    // target row does not keep a rate for another currency.
    if (tableName.equals(getTableName()) && columnName.equals("curId")) {

      getShowTable().setValue(tarIndex, "rate",
          getShowTable().getValue(orgIndex, "rate"));
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();

    // Lookups that check the business entity are filtered to the selected beId.
    if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
      param.setBeId(getBeId());
    }

    String compId = ConvertLib.toString(event.getComponentId());
    if (compId.equals("showTable")) {

      int rowIndex = event.getLookupAction().getRowIndex();
      // Business-flow type lookups get the condition from applyBsFlowCond, with the row's
      // sourceType as source module and the current module as target.
      if (event.getLookupAction().getLookupType().equals("bsFLowType")
          || event.getLookupAction().getLookupType().equals("approvedBsFLowType")) {
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond(applyBsFlowCond(getShowTable(), rowIndex,
                getShowTable().getValueStr(rowIndex, "sourceType"), getModule())));

      } else if (event.getLookupAction().getLookupType().equals("doctype")
          || event.getLookupAction().getLookupType().equals("approvedDoctype")) {
        // Document type lookups are scoped to the target module's menu.
        param.setMenu(getModule());
      } else if (event.getLookupAction().getLookupType().equals("proUnit")) {

        // Unit lookups are limited to the row's product, unexpired units, and units whose
        // effective range covers the row's tranDate.
        long proId = getShowTable().getLong(rowIndex, "proId");
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proUnit.hId", "=", proId + ""));
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

        String tDate = getShowTable().getValueStr(rowIndex, "tranDate");
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));

      } else if (event.getLookupAction().getLookupType().equals("proDualUnit")) {

        // Dual-unit lookups are limited to the row's product and to unexpired entries, with no
        // date range.
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proDualUnit.hId", "=",
                getShowTable().getLong(rowIndex, "proId") + ""));
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("proDualUnit.expired", "=", "0"));
      }
    } else if (param.getStSearch().equals("coreGenSetting")) {
      // With no module chosen, the saved-setting search gets the condition 1=2, which matches no
      // row. Otherwise it is limited to this module's coreGenSetting records, with access and
      // expiry checks on.
      if (StringLib.isEmpty(module)) {
        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
      } else {
        param.setCheckAccess(true);
        param.setCheckExpired(true);
        param.getAppendConds().add(ErpQueryUtil.simpleCond("moduleName", "=", module));
        param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=", "coreGenSetting"));
      }
    }
  }

  public List<String> getDefaultCol() {
    return defList;
  }

  public List<String> getSelectedColList() {
    return selList;
  }

  public void genSkipTableColMap(String tableName, Map<String, List<String>> skipTableColMap) {
    // Collects, per table, the columns to leave out of the column picker. A table missing from the
    // dictionary still gets an entry, with an empty list.
    List<String> skipList = ListLib.newList();
    DdTable ddTable = CawGlobal.getDDTable(tableName);
    if (ddTable != null) {
      for (Map.Entry<String, DdColumn> entry : ddTable.getColumn().entrySet()) {
        String columnName = entry.getKey();
        DdColumn ddColumn = entry.getValue();
        // skip columns that cannot be batch updated or are flagged to skip batch generation
        if (!ddColumn.isBatchUpdate() || ddColumn.isBuildin() || ddColumn.isSys()
            || ddColumn.isSkipLookup()) {
          skipList.add(columnName);
        } else if (ConvertLib.toBoolean(ddColumn.getParam("skipBatchGen"))) {
          skipList.add(columnName);
        }
      }
    }

    skipTableColMap.put(tableName, skipList);
  }

  public String applyBsFlowCond(SqlTable main, int rowIndex, String sourceModule, String targetModule) {
    // Builds a SQL fragment that uses the #bsFLowType# placeholder. A flow type qualifies when one
    // of its bsflow rows links the modules, its entity check passes, and, for each of tranDate,
    // cusId, venId, doctypeId, staffId, cnDeptId and virDeptId that exists in the table, the
    // matching chk flag is 0 or the row's value is in the list. Example: cusId 12 adds "and
    // (#bsFLowType#.chkCus = 0 or find_in_set(12, #bsFLowType#.cusList))".
    String moduleCond =
        "bsflow.tarModuleName = '" + escapeSqlValue(targetModule) + "' and bsflow.srcModuleName"
            + " = '" + escapeSqlValue(sourceModule) + "'";
    // For product sources the module condition becomes either side equal to the target, instead of
    // the source-and-target pair.
    if (sourceModule.equals("pro")) {
      moduleCond =
          "bsflow.tarModuleName = '" + escapeSqlValue(targetModule) + "' or bsflow.srcModuleName"
              + " = '" + escapeSqlValue(targetModule) + "'";
    }
    // Only the two module names are quoted strings and so escaped. The ids are longs read through
    // getLong, and the date goes through DateLib. The tranDate value is cast to Date, so that
    // field must hold a Date.
    String condStr =
        " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (" + moduleCond
            + ")))" + " and (#bsFLowType#.chkBe = 0 or find_in_set(" + getBeId()
            + ", #bsFLowType#.beList))"
            + (main.isFieldExist("tranDate") ? " and #bsFLowType#.effDate <= '"
                + DateLib
                    .dateToString((Date) main.getValue(rowIndex, "tranDate"))
                + "'" : "")
            + (main.isFieldExist("cusId") ? " and (#bsFLowType#.chkCus = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "cusId") + ", #bsFLowType#.cusList))"
                : "")
            + (main.isFieldExist("venId") ? " and (#bsFLowType#.chkVen = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "venId") + ", #bsFLowType#.venList))"
                : "")
            + (main.isFieldExist("doctypeId") ? " and (#bsFLowType#.chkDocType = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "doctypeId")
                + ", #bsFLowType#.docTypeList))" : "")
            + (main.isFieldExist("staffId") ? " and (#bsFLowType#.chkStaff = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "staffId")
                + ", #bsFLowType#.staffList))" : "")
            + (main.isFieldExist("cnDeptId") ? " and (#bsFLowType#.chkDept = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "cnDeptId")
                + ", #bsFLowType#.deptList))" : "")
            + (main.isFieldExist("virDeptId") ? " and (#bsFLowType#.chkVirDept = 0"
                + " or find_in_set(" + main.getLong(rowIndex, "virDeptId")
                + ", #bsFLowType#.virDeptList))" : "");

    return condStr;
  }

  // escape a value placed inside a quoted SQL string literal
  private String escapeSqlValue(String value) {
    if (value == null) {
      return null;
    }
    // Doubles backslashes and single quotes for use inside a quoted literal; for example O'Neil
    // becomes O''Neil. A null value is returned as null.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  public void updateModuleList() {
    // The module menu filter keeps a menu only when it exists, its module supports batch
    // generation, and the user has both visit and save rights on it for the current beId.
    final UserRightInfo urInfo = UserLib.getRight(CawContext.getUser().getUid());
    moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isMenuIncluded(String code) {
        if (CawGlobal.getNavMenu(code) == null) {
          return false;
        }
        String moduleName = CawGlobal.getNavMenu(code).getModule();
        if (urInfo != null && BatchGenUtil.isModuleSupport(moduleName)) {

          // beId is read when the filter runs, so a rebuild after an entity change checks rights
          // under the new entity.
          FrameRight frameRight = urInfo.getFrameRight(code, beId);
          return frameRight.isVisit() && frameRight.isSave();
        }
        return false;
      }
    }, true, false);
    // A blank "--" entry with an empty value is put first; choosing it leaves module empty, which
    // the commands treat as no module selected.
    MessComboOption option = new MessComboOption();
    option.setMessCode("--");
    option.setValue("");
    option.setType("option");
    moduleList.add(0, option);
  }

  /**
   * Name of the column after which the next header column is placed. It is reset to tranDate for
   * each module and advanced as main-table columns are added.
   */
  String lastField = "";

  /**
   * Rebuilds everything that depends on the chosen module: it clears the setting id, the listeners
   * and the options, resets the grid columns and groups, and recreates the data table. Then it
   * loads listeners, options and columns from the module's batch-gen option, restores saved UDF
   * columns, and orders the groups. With no module, only the reset part runs.
   */
  public void resetModuleListenerList() {
    this.setId = 0L;
    curListenerList = new ArrayList<>();
    curOptionList = new ArrayList<>();
    curModuleListener = null;
    lastField = "tranDate";

    moduleBeanListener = "";

    // reset table columns and group
    EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
    if (eTable != null) {
      // resetTableColumn reads the field list of the current showTable, so it must run before
      // initShowTable replaces the table.
      resetTableColumn(eTable);
      initGroupLastFieldsMap(eTable);
      // After the groups are cleared, the three fixed columns are re-added to the header group in
      // this order, each chained after the one before, so they lead the header group.
      addColumnGroup(eTable, eTable.getColumn("tranId"), true);
      addColumnGroup(eTable, eTable.getColumn("tranCode"), true);
      addColumnGroup(eTable, eTable.getColumn("tranDate"), true);
    }

    // The data table goes back to the five fixed fields; the columns added below add their fields
    // again.
    initShowTable();

    controller.setVariable("genModuleName", module);

    if (!StringLib.isEmpty(module)) {
      rightInfo = WebUtil.getFrameRight(module, beId);

      BatchGenModule moduleOption = BatchGenUtil.getModuleOption(module);
      if (moduleOption != null) {
        this.moduleBeanListener = moduleOption.getBeanListener();

        // For each source, a listener already registered on the controller is reused; otherwise
        // its class is loaded, initialized and registered. A listener is switched off through
        // setFilter(false) when the user cannot visit its source module or the listener reports
        // itself disabled.
        for (BatchGenSource source : moduleOption.getSourceList()) {
          ViewListener[] sourceListeners = controller.getViewListener(source.getViewListener());
          if (sourceListeners != null && sourceListeners.length != 0) {
            if (!isSourceEnabled(source.getModuleName())
                || !((BatchGenSourceListener) sourceListeners[0]).isSourceEnabled()) {
              ((BatchGenSourceListener) sourceListeners[0]).setFilter(false);
            }
            curListenerList.add((BatchGenSourceListener) sourceListeners[0]);
            continue;
          }

          try {
            // A class that is not a BatchGenSourceListener is skipped without a log; a load or
            // creation failure only logs its message, and the source is left out.
            Class<?> clazz = ServerUtil.loadClass(source.getViewListener(), this);
            if (BatchGenSourceListener.class.isAssignableFrom(clazz)) {
              BatchGenSourceListener listener = (BatchGenSourceListener) clazz.newInstance();
              listener.controllerInitialized(controller);
              if (!isSourceEnabled(source.getModuleName()) || !listener.isSourceEnabled()) {
                listener.setFilter(false);
              }
              controller.addViewListener(listener);
              curListenerList.add(listener);
            }
          } catch (Exception e) {
            CawLog.error(e.getMessage());
          }
        }

        // The module listener is found or loaded the same way; on failure it stays null.
        ViewListener[] moduleListeners = controller.getViewListener(moduleOption.getViewListener());
        if (moduleListeners != null && moduleListeners.length != 0) {
          curModuleListener = (BatchGenModuleListener) moduleListeners[0];
        } else {
          try {
            Class<?> clazz = ServerUtil.loadClass(moduleOption.getViewListener(), this);
            if (BatchGenModuleListener.class.isAssignableFrom(clazz)) {
              BatchGenModuleListener listener = (BatchGenModuleListener) clazz.newInstance();
              listener.controllerInitialized(controller);
              controller.addViewListener(listener);
              curModuleListener = listener;
            }
          } catch (Exception e) {
            CawLog.error(e.getMessage());
          }

        }

        // copy option from moduleOption
        curOptionList = (List<BatchGenOptionField>) ClassLib.copyObject(moduleOption.getOptionList());
        // Each option field is handed to the module listener, which must have been found or loaded
        // above for this loop to run.
        for (BatchGenOptionField field : curOptionList) {
          curModuleListener.processOptionField(field);
        }

        // add the configured show fields, then the dictionary columns
        defList.clear();
        // Both column lists are rebuilt for the new module.
        selList.clear();
        List<BatchGenShowField> fields = moduleOption.getFieldList();
        for (BatchGenShowField field : fields) {
          // Expired show fields add no column; every other one is added as a configured
          // (optionField) column and recorded in defList.
          if (!field.isExpired()) {
            addTableColumn(eTable, field);
            defList.add(field.getFieldName());
          }
        }

        // Adds the required dictionary columns of the main table and the generated footer table,
        // after the configured ones, so those keep their settings.
        addDitadictColumn(eTable, moduleOption.getGenFooterName());

        // Saved UDF columns are restored with the same header/footer and lastField rules as the
        // column picker dialog.
        if (udfEJB != null) {
          JSONArray udfArray = udfEJB.getUDFColumn(beId, module);
          if (udfArray != null && udfArray.size() > 0) {
            String mainTableName = ConvertLib.toString(CawGlobal.getModule(module).getMainTable());
            String remTableName = ConvertLib.toString(CawGlobal.getModule(module).getParam().get("remTable"));

              for (int index = 0; index < udfArray.size(); index++) {
                  JSONObject obj = udfArray.getJSONObject(index);
                  String tableName = obj.getString("tableName");
                  String columnName = obj.getString("columnName");
                  boolean isMain = false;
                  if (tableName.equals(remTableName) || tableName.equals(mainTableName)) {
                      isMain = true;
                  }
                  DdTable dTable = CawGlobal.getDDTable(tableName);
                  if (dTable != null) {
                      DdColumn ddColumn = MacUtil.getDdColumn(dTable, columnName);
                      if (ddColumn != null && addTableColumn(eTable, ddColumn, isMain, lastField, true)) {
                          selList.add(ddColumn.getName());
                          if (isMain) {
                              lastField = columnName;
                          }
                      }
                  }
              }
          }
        }

        // sort Column group to srcHeaderGroup, tarHeaderGroup, tarFooterGroup
        sortFieldGroup(eTable);
      }
    }
    // The grid data is published to the page, and the three step panels are re-rendered.
    controller.setVariable("genShowTable", showTable);
    WebUtil.update("step2Panel", "step3Panel", "step1Panel");
  }

  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    // tranId cells look up records of the target module and sourceId cells look up the row's
    // sourceType. Any other column, another table, or no module gives an empty lookup type.
    if (!StringLib.isEmpty(module) && tableName.equals(getTableName())) {
      if (columnName.equals("tranId")) {
        return module;
      }
      if (columnName.equals("sourceId")) {
        return getShowTable().getValueStr(rowIndex, "sourceType");
      }
    }
    return "";
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

    // Checks are made in order. Any field-right level above 0 blocks editing. tranCode is blocked
    // when the module's code setting is system-assigned only. tableSelectAll is editable only on
    // rows without a tranId that are not pending. rate is editable only for foreign currency.
    // staffId follows MacUtil.isEditStaff. Every other cell, in any table, is editable exactly
    // when a module is chosen.
    if (!StringLib.isEmpty(module) && tableName.equals(getTableName())) {

      if (checkFieldStatus(columnName) != 0) {
        return false;
      }

      if (columnName.equals("tranCode")) {
        // check ce01_core.gencodesetting
        GenCodeSetting gcs = ModuleUtil.getGenCodeSetting(module);
        if (gcs != null && gcs.isSysAssignOnly()) {
          return false;
        }
        return true;
      } else if (columnName.equals("tableSelectAll")) {
        return getShowTable().getLong(rowIndex, "tranId") == 0L
            && !getShowTable().getBoolean(rowIndex, "genData");

      } else if (columnName.equals("rate")) {
        return MacUtil.getDomCurId(getBeId()) != getShowTable().getLong(rowIndex,
            "curId");

      } else if (columnName.equals("staffId")) {

        return MacUtil.isEditStaff();
      }
    }
    return !StringLib.isEmpty(module);
  }

  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (!StringLib.isEmpty(module) && tableName.equals(getTableName())) {
      // A hidden field's column is not shown; the lower field-right levels only lock it (a censored one masked).
      if(checkFieldStatus(columnName) >= FieldRight.hidden.getLevel()) {
        return false;
      }

    }
    // Without a module, or for another table, every column stays visible.
    return true;
  }

  @Override
  public boolean footerCellCensored(String tableName, int rowIndex, String columnName) {
    // Only the exact censored level masks a cell; higher levels hide the column and lower ones
    // only lock it.
    return !StringLib.isEmpty(module) && tableName.equals(getTableName())
        && checkFieldStatus(columnName) == FieldRight.censored.getLevel();
  }

  @Override
  public boolean beforeFooterBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
    // A batch-set flow type is accepted when it is 0, when the row's source module resolves to
    // pro, or when one of the flow's settings links that source module to the current module.
    // Otherwise the update is refused. Every other column is accepted.
    if ("flowTypeId".equals(col.getColName())) {
      long newFlowId = ConvertLib.toLong(col.getColValue());
      if (newFlowId != 0L) {
        String sourceType = getShowTable().getValueStr(rowIndex, "sourceType");
        String sourceModule = BsFlowCoreUtil.getBsFlowModule(module, sourceType);
        if ("pro".equals(sourceModule)) {
          return true;
        }
        SqlTable setting = BsFlowCoreUtil.getBsFlowSetting(newFlowId);
        if (setting != null && setting.size() > 0) {
          for (Iterator<?> iterator = setting.iterator(); iterator.hasNext();) {
            // The setting table's iterator yields 1-based row numbers as Integers.
            int rec = (Integer) iterator.next();
            if (setting.getValueStr(rec, "srcModuleName").equals(sourceModule)
                && setting.getValueStr(rec, "tarModuleName").equals(module)) {
              return true;
            }
          }
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the user's field-right level for columnName: the footer table's where a right is set on it there, else the
   * main table's (a line's copy of a header field, such as venId, takes the header's right); 0 when there is no
   * module, no rights, or no entry. Both dictionary tables must exist.
   */
  public int checkFieldStatus(String columnName) {

    int status = 0;

    if (!StringLib.isEmpty(module) && rightInfo != null) {

      BatchGenModule moduleOption = BatchGenUtil.getModuleOption(module);
      String mainName = CawGlobal.getModule(module).getMainTable();
      String footerName = moduleOption.getGenFooterName();

      Map<String, FieldRight> frMap = null;

      DdTable md = CawGlobal.getDDTable(mainName);
      DdTable fd = CawGlobal.getDDTable(footerName);

      if (fd.getColumn().containsKey(columnName)
          && rightInfo.getFieldRights().getOrDefault(footerName, Map.of()).containsKey(columnName)) {
        frMap = rightInfo.getFieldRights().get(footerName);
      } else if (md.getColumn().containsKey(columnName)) {
        frMap = rightInfo.getFieldRights().get(mainName);
      }

      if (frMap != null && frMap.containsKey(columnName)) {
        FieldRight fr = frMap.get(columnName);
        if (fr != null) {
          status = fr.getLevel();
        }
      }
    }
    return status;
  }

  public void resetTableColumn(EditTable eTable) {
    // Marks every non-fixed grid column as a system column and clears its optionField flag. This
    // keeps columns from the previous module out of getRequiredFieldList and lets addTableColumn
    // set their attributes again when they are reused.
    if (eTable != null) {
      List<String> fieldsName = showTable.getFieldsName();
      for (int i = 0; i < fieldsName.size(); i++) {
        String colname = fieldsName.get(i);
        if (MacUtil.isIn(colname, "tableSelectAll", "tranId",
            "tranCode", "tranDate")) {
          continue;
        }
        if (eTable.getColumn(colname) != null) {
          Option column = eTable.getColumn(colname);
          column.addAttribute("sysColumn", true);
          column.addAttribute("optionField", false);
        }
      }
    }
  }

  public void addDitadictColumn(EditTable eTable, String mainFooter) {
    // Adds the required columns of the main table to the header group, chained through lastField,
    // and those of the footer table to the footer group. Each column addTableColumn accepts is
    // recorded in defList.
    if (eTable != null && !StringLib.isEmpty(module)) {
      Module ddModule = CawGlobal.getModule(module);
      if (ddModule != null) {
        String mainTable = ddModule.getMainTable();
        DdTable ddTable = CawGlobal.getDDTable(mainTable);
        if (ddTable != null) {
          for (DdColumn ddColumn : ddTable.getColumn().values()) {
            if (addTableColumn(eTable, ddColumn, true, lastField, false)) {
              lastField = ddColumn.getName();
              defList.add(ddColumn.getName());
            }
          }
        }
        ddTable = CawGlobal.getDDTable(mainFooter);
        if (ddTable != null) {
          for (DdColumn ddColumn : ddTable.getColumn().values()) {
            if (addTableColumn(eTable, ddColumn, false, "", false)) {
              defList.add(ddColumn.getName());
            }
          }
        }
      }
    }
  }

  public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, boolean isMain, String lastField, boolean isUDF) {
    // Accepts required columns, or any column when isUDF is set, but never code, tDate or lot. It
    // returns true for an accepted column even when no table or module is present, and in that
    // case adds nothing.
    if (ddColumn != null && (ddColumn.isRequired() || isUDF)
            && !MacUtil.isIn(ddColumn.getName(), "code", "tDate", "lot")) {
      if (eTable != null && !StringLib.isEmpty(module)) {
        String key = ddColumn.getName();
        boolean addColumn = false;
        // The data field is created only once; its type comes from the dictionary column.
        if (!showTable.isFieldExist(key)) {
          showTable.addField(new SqlTableField(key, ddColumn.getJavaType()));
          addColumn = true;
        }

        Option column = new Option("tableColumn");
        // An existing grid column is reused and not added again.
        if (eTable.getColumnKey().contains(key)) {
          column = eTable.getColumn(key);
          addColumn = false;
        }

        // Attributes are written for new columns and for existing ones not set up from a
        // configured show field, so configured settings such as editable or hidden are not
        // overwritten.
        if (addColumn || !ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {

          // edit tpye pattern
          String editType = "";
          // Date, lookup, options and number patterns map to their editors, and the html pattern
          // maps to memo. A bit column always becomes a checkbox, and anything left unmatched
          // becomes text.
          CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
          if (pattern != null) {
            if (pattern instanceof DatePattern) {
              editType = "cawDate";
            } else if (pattern instanceof LookupPattern) {
              editType = "cawLookup";
            } else if (pattern instanceof OptionsPattern) {
              editType = "cawCombo";
            } else if (pattern instanceof NumberPattern) {
              editType = "cawNum";
            } else if ("html".equals(pattern.getCode())) {
              editType = "cawMemo";
            }
          }
          if (ddColumn.getType().equals("bit")) {
            editType = "cawCheckbox";
          }
          if (StringLib.isEmpty(editType)) {
            editType = "cawText";
          }

          column.addAttribute("columnName", key);
          column.addAttribute("label", ddColumn.getMess());
          column.addAttribute("edittype", editType);
          column.addAttribute("pattern", ddColumn.getDefPattern());
          column.addAttribute("width", 100);
          if (isMain && !StringLib.isEmpty(lastField)) {
            column.addAttribute("afterColumn", lastField);
          }
          column.addAttribute("editable", true);
          // && binds before ||. Example: venId is duplicable as a header column but not as a
          // footer column, cDate only as a footer column, and every UDF column always.
          column.addAttribute("dupCol",
              isUDF || MacUtil.isIn(key, getDupCol()) && isMain || MacUtil.isIn(key, "cDate") && !isMain);
          column.addAttribute("required", ddColumn.isRequired());
        }

        // Accepted columns are always made non-system, so they count again in
        // getRequiredFieldList.
        column.addAttribute("sysColumn", false);

        // auto to group fields group
        addColumnGroup(eTable, column, isMain);

        // Only newly created columns are appended to the grid; group membership was already set by
        // addColumnGroup.
        if (addColumn) {
          eTable.addOption(column);
        }
      }

      return true;
    }
    return false;
  }

  public String[] getDupCol() {
      // Header columns whose value may be duplicated to other rows; curId duplication also copies
      // the rate through afterFooterDupCol.
      return new String[]{
            "staffId",
            "venId",
            "flowTypeId",
            "curId",
    };
  }

  public void processI18nField(String key, String i18nDependency) {

    boolean useI18n = false;
    if (!StringLib.isEmpty(i18nDependency)) {
      String[] chkFields = i18nDependency.split("\\.");
      if (chkFields.length == 2) {
        useI18n = WebUtil.isUseI18n(chkFields[0], chkFields[1]);
      }
    }
    if (useI18n) {
      SqlTableField orgField = showTable.getField(key);
      if (orgField != null) {
        for (MyMessLang lang : WebUtil.getMessLang().values()) {
          if (lang.isExpired() || !lang.isI18nLang()) {
            continue;
          }
          if (!showTable.isFieldExist(key + "_" + lang.getKey())) {
            SqlTableField cloneField = ClassLib.copyObject(orgField);
            cloneField.setName(key + "_" + lang.getKey());
            showTable.addField(cloneField);
          }
        }
      }
    }

  }

  public void addTableColumn(EditTable eTable, BatchGenShowField field) {
    // Adds a column set up from a configured show field and marks it optionField, so the
    // dictionary overload leaves its attributes alone.
    if (eTable != null && !StringLib.isEmpty(module)) {

      String key = field.getFieldName();
      // check SqlTable field exist
      if (!showTable.isFieldExist(key)) {
        // The data type comes from fieldClass, case-insensitive (long gives Long). When fieldClass
        // is empty it comes from the edit type; anything unmatched stays String.
        Class<?> classz = String.class;
        if (!StringLib.isEmpty(field.getFieldClass())) {
          switch (field.getFieldClass().toUpperCase()) {
          case "LONG":
            classz = Long.class;
            break;
          case "DATE":
            classz = Date.class;
            break;
          case "DOUBLE":
            classz = Double.class;
            break;
          case "BOOLEAN":
            classz = Boolean.class;
            break;
          case "INT":
            classz = Integer.class;
            break;
          default:
            break;
          }
        } else {
          switch (field.getEditType()) {
          case "cawDate":
            classz = Date.class;
            break;
          case "cawLookup":
            classz = Long.class;
            break;
          case "cawNum":
            classz = Double.class;
            break;
          case "cawCheckbox":
            classz = Boolean.class;
            break;
          default:
            break;
          }
        }
        showTable.addField(new SqlTableField(key, classz));
      }

      boolean addColumn = true;
      Option column = new Option("tableColumn");
      if (eTable.getColumnKey().contains(key)) {
        column = eTable.getColumn(key);
        addColumn = false;
      }

      column.addAttribute("columnName", key);
      column.addAttribute("optionField", true);
      column.addAttribute("label", field.getFieldMess());
      String editType = field.getEditType();
      column.addAttribute("edittype", editType);
      column.addAttribute("pattern", field.getPattern());
      column.addAttribute("width", 100);
      if (!StringLib.isEmpty(field.getShowAfter())) {
        column.addAttribute("afterColumn", field.getShowAfter());
      }
      // i18nDependency
      if (MacUtil.isIn(editType, "cawText", "cawMemo")
          && !StringLib.isEmpty(field.getFieldDependency())) {
        column.addAttribute("i18nDependency", field.getFieldDependency());
        processI18nField(key, field.getFieldDependency());
      }
      boolean editable = false;
      // With a var. condition, editable takes the controller variable's value directly. With any
      // other text, editable is the negation of that text as a boolean, so "false" makes the
      // column editable. With no condition, the column is not editable.
      if (!StringLib.isEmpty(field.getReadonlyCond())) {
        if (field.getReadonlyCond().startsWith("var.")) {
          editable =
              ConvertLib.toBoolean(controller.getVariable(
                  field.getReadonlyCond().substring(4)));
        } else {
          editable = !ConvertLib.toBoolean(field.getReadonlyCond());
        }
      }
      // Memo columns use the readonly attribute; all others use editable.
      if (field.getEditType().equals("cawMemo")) {
        column.addAttribute("readonly", !editable);
      } else {
        column.addAttribute("editable", editable);
      }

      // Batch update and duplication are enabled only when the column is editable and the field
      // allows batch update.
      if (editable && field.isBatchUpdate()) {
        column.addAttribute("dupCol", true);
        column.addAttribute("batchUpdate", true);
      } else {
        column.addAttribute("dupCol", false);
        column.addAttribute("batchUpdate", false);
      }
      boolean hidden = false;
      // Only var. conditions can hide a column; hidden when the variable is false. A literal show
      // condition has no effect here.
      if (!StringLib.isEmpty(field.getShowCond()) && field.getShowCond().startsWith("var.")) {
        hidden =
            !ConvertLib.toBoolean(controller.getVariable(field.getShowCond().substring(4)));
      }
      column.addAttribute("hidden", hidden);

      boolean required = false;
      if (!StringLib.isEmpty(field.getRequiredCond())) {
        if (field.getRequiredCond().startsWith("var.")) {
          required =
              ConvertLib.toBoolean(controller.getVariable(field.getRequiredCond().substring(4)));
        } else {
          required = ConvertLib.toBoolean(field.getRequiredCond());
        }
      }
      // The column is marked with markedRequired, not required, so getRequiredFieldList, which
      // reads required, does not pick these columns up.
      column.addAttribute("markedRequired", required);

      column.addAttribute("sysColumn", false);

      // auto to group fields group
      addColumnGroup(eTable, column, field);

      if (addColumn) {
        eTable.addOption(column);
      }
    }
  }

  public List<String> getKeyFieldList() {
    // The module listener's key fields come first, or an empty list if it returns null. Each
    // source listener is shown the list so far, and any new fields it returns are appended once
    // each.
    List<String> moduleKeys = getCurModuleListener().getKeyFields();
    if (moduleKeys == null) {
      moduleKeys = new ArrayList<String>();
    }
    for (BatchGenSourceListener listener : curListenerList) {
      List<String> addFields = listener.getKeyFieldList(moduleKeys);
      if (addFields != null) {
        for (String addField : addFields) {
          if (!moduleKeys.contains(addField)) {
            moduleKeys.add(addField);
          }
        }
      }
    }
    return moduleKeys;
  }

  public boolean validTableData(SqlTable tempTable, UIComponent component) {
    // Every listener is asked and each message it returns is posted, sticky and closable. The
    // result is false if any message does not pass; later listeners still run, so all messages
    // appear.
    boolean valid = true;
    for (BatchGenSourceListener listener : curListenerList) {
      CheckMsg msg = listener.validTableData(tempTable);
      if (msg != null) {
        WebMessage message = MessageUtil.createMessage(msg);
        message.setAutoClose(false);
        message.setClosable(true);
        MessageUtil.postMessage(component, message);
        if (valid && !msg.isPass()) {
          valid = false;
        }
      }
    }
    return valid;
  }

  public List<String> getRequiredFieldList() {
    // Collects the columns marked required that are not system columns, then appends, once each,
    // the fields the source listeners add.
    List<String> fieldList = new ArrayList<String>();
    // add fields from table option.
    EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
    if (eTable != null) {
      for (Option column : eTable.getColumnOption().values()) {
        if (ConvertLib.toBoolean(column.getAttributeValue("required"))
            && !ConvertLib.toBoolean(column.getAttributeValue("sysColumn"))) {
          fieldList.add(ConvertLib.toString(column.getAttributeValue("columnName")));
        }
      }
    }

    for (BatchGenSourceListener listener : curListenerList) {
      List<String> addFields = listener.getRequiredList(fieldList);
      if (addFields != null) {
        for (String addField : addFields) {
          if (!fieldList.contains(addField)) {
            fieldList.add(addField);
          }
        }
      }
    }
    return fieldList;
  }

  public boolean validRequired(List<String> fieldList, UIComponent component) {
    // Checks the selected rows without a tranId, whatever their pending mark, and collects each
    // empty required cell as a locator plus a JSON entry with table, field, label and row. If any
    // are found, it posts them in one sticky message and returns false. tranCode is skipped
    // whenever the module has any code-generation setting.
    boolean valid = true;
    CheckMsg msg = CheckMsgLib.createMsg(CoreError.REQUIRED_FIELD, "module.required");
    boolean skipTranCode = false;

    GenCodeSetting gcs = ModuleUtil.getGenCodeSetting(module);
    if (gcs != null) {
      skipTranCode = true;
    }

    JSONArray msgArray = new JSONArray();
    EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
    for (int rec = 1; rec <= getShowTable().size(); rec++) {
      boolean status = getShowTable().getBoolean(rec, "tableSelectAll")
          && getShowTable().getLong(rec, "tranId") == 0L;
      if (status) {
        for (String fieldName : fieldList) {
          if (skipTranCode && fieldName.equals("tranCode")) {
            continue;
          }
          if (!MacUtil.isFieldEmpty(getShowTable(), rec, fieldName)) {
            continue;
          }

          MsgLocator locator = new MsgLocator(getTableName(), fieldName);
          locator.setRow(rec);
          msg.getLocators().add(locator);

          // The label is mess-label, then label, then the field name when the column cannot be
          // found.
          String fieldMess = fieldName;
          if (eTable != null) {
            Option colOption = eTable.getColumn(fieldName);
            if (colOption != null) {
              fieldMess =
                  ConvertLib.toString(colOption.getAttributeValue("mess-label",
                      colOption.getAttributeValue("label")));
            }
          }

          JSONObject obj = new JSONObject();
          obj.put("tableName", getTableName());
          obj.put("fieldName", fieldName);
          obj.put("fieldMess", fieldMess);
          obj.put("row", rec);
          msgArray.add(obj);

          valid = false;
        }
      }
    }
    if (!valid) {

      msg.setJsonStr(msgArray.toJSONString());
      WebMessage message = MessageUtil.createMessage(msg);
      message.setAutoClose(false);
      message.setClosable(true);

      MessageUtil.postMessage(component, message);
    }
    return valid;
  }

  public List<SqlTable> separateRecored(SqlTable tempTable) {
    // Groups the copied rows into one table per distinct combination of grouping fields. Example:
    // with cusId as the only grouping field and rows with cusId 1, 1 and 2, the result is two
    // tables of 2 and 1 rows.
    List<SqlTable> recoreds = new ArrayList<SqlTable>();

    // group rows by the header fields, leaving out the footer fields.
    BatchGenModule moduleOption = BatchGenUtil.getModuleOption(module);
    List<String> footerFields = new ArrayList<String>();
    if (moduleOption != null) {
      for (BatchGenShowField field : moduleOption.getFieldList()) {
        if (field.isFooterField()) {
          footerFields.add(field.getFieldName());
        }
      }
    }
    List<String> fieldList = getCurModuleListener().getSeparateFields();
    DdTable ddTable = CawGlobal.getDDTable(CawGlobal.getModule(module).getMainTable());
    // Besides the listener's separate fields, a copied field groups rows when its dictionary name
    // is a main-table column and not a configured footer field. tranCode and tranDate are checked
    // under their dictionary names code and tDate.
    for (String fieldName : tempTable.getFieldsName()) {
      String key = fieldName;
      if (fieldName.equals("tranCode")) {
        key = "code";
      } else if (fieldName.equals("tranDate")) {
        key = "tDate";
      }
      if (footerFields.contains(key)) {
        continue;
      }

      if (ddTable.getColumn().containsKey(key)) {
        fieldList.add(fieldName);
      }
    }

    // The index key uses the same ^v^-joined format as the lookup built from each distinct row
    // below, so each distinct row finds exactly its matching rows.
    TableStaticIndexAdapter disStaticIndex = new TableStaticIndexAdapter(tempTable) {
      @Override
      public String getIndexKey() {
        String indexKey = "";
        for (String fieldName : fieldList) {
          indexKey += (src.getValueStr(srcRow, fieldName) + "^v^");
        }
        return indexKey;
      }
    };
    disStaticIndex.action();

    SqlTable disTable =
        MacSqlTableLib.selectDistinctTable(tempTable, fieldList.toArray(new String[] {}));
    for (int rec = 1; rec <= disTable.size(); rec++) {
      SqlTable recored = tempTable.genEmptyTable();

      String indexKey = "";
      for (String fieldName : fieldList) {
        indexKey += (disTable.getValueStr(rec, fieldName) + "^v^");
      }
      Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
      for (Integer i : tempIndex) {
        SqlTableLib.copyRow(i, tempTable, recored);
      }
      recoreds.add(recored);
    }
    return recoreds;
  }

  public void initShowTable() {
    // The five fixed fields: the selection check, the pending mark, the generated id, and the
    // generated code and date.
    showTable = new SqlTable();
    showTable.addField(new SqlTableField("tableSelectAll", Boolean.class));
    showTable.addField(new SqlTableField("genData", Boolean.class));
    showTable.addField(new SqlTableField("tranId", Long.class));
    showTable.addField(new SqlTableField("tranCode", String.class));
    showTable.addField(new SqlTableField("tranDate", Date.class));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Map<String, EditTableModel> getEditTableModels() {

    // Grid models are read from the controller's cawTableModel variable; the result is null when
    // the variable is not set.
    Serializable tableModels = controller.getVariable("cawTableModel");
    if (tableModels == null) {
      return null;
    }
    return (Map<String, EditTableModel>) tableModels;
  }

  public long getBeId() {
    return beId;
  }

  public void setBeId(long beId) {
    this.beId = beId;
  }

  public List<BtnSelectOption> getBeList() {
    return beList;
  }

  public void setBeList(List<BtnSelectOption> beList) {
    this.beList = beList;
  }

  public String getTableName() {
    // Example: module abc gives the table name abcFooter. Table callbacks compare against this
    // name, and the required-field locators use it.
    return module + "Footer";
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public List<MessComboOption> getModuleList() {
    return moduleList;
  }

  public void setModuleList(List<MessComboOption> moduleList) {
    this.moduleList = moduleList;
  }

  public SqlTable getShowTable() {
    return showTable;
  }

  public void setShowTable(SqlTable showTable) {
    this.showTable = showTable;
  }

  public List<BatchGenSourceListener> getCurListenerList() {
    return curListenerList;
  }

  public BatchGenModuleListener getCurModuleListener() {
    return curModuleListener;
  }

  public void setCurModuleListener(BatchGenModuleListener curModuleListener) {
    this.curModuleListener = curModuleListener;
  }

  /**
   * Listeners at positions 0, 3, 6 and so on. With five listeners the three getters return
   * positions [0,3], [1,4] and [2].
   */
  public List<BatchGenSourceListener> getCurListenerList1() {
    List<BatchGenSourceListener> list = new ArrayList<BatchGenSourceListener>();
    int rec = 0;
    for (BatchGenSourceListener listener : curListenerList) {
      if (rec % 3 == 0) {
        list.add(listener);
      }
      rec++;
    }
    return list;
  }

  /**
   * Listeners at positions 1, 4, 7 and so on.
   */
  public List<BatchGenSourceListener> getCurListenerList2() {
    List<BatchGenSourceListener> list = new ArrayList<BatchGenSourceListener>();
    int rec = 0;
    for (BatchGenSourceListener listener : curListenerList) {
      if (rec % 3 == 1) {
        list.add(listener);
      }
      rec++;
    }
    return list;
  }

  /**
   * Listeners at positions 2, 5, 8 and so on.
   */
  public List<BatchGenSourceListener> getCurListenerList3() {
    List<BatchGenSourceListener> list = new ArrayList<BatchGenSourceListener>();
    int rec = 0;
    for (BatchGenSourceListener listener : curListenerList) {
      if (rec % 3 == 2) {
        list.add(listener);
      }
      rec++;
    }
    return list;
  }

  /**
   * Option fields at positions 0, 3, 6 and so on, split the same way as the listeners.
   */
  public List<BatchGenOptionField> getCurOptionList1() {
    List<BatchGenOptionField> list = new ArrayList<BatchGenOptionField>();
    int rec = 0;
    for (BatchGenOptionField optionField : curOptionList) {
      if (rec % 3 == 0) {
        list.add(optionField);
      }
      rec++;
    }
    return list;
  }

  /**
   * Option fields at positions 1, 4, 7 and so on.
   */
  public List<BatchGenOptionField> getCurOptionList2() {
    List<BatchGenOptionField> list = new ArrayList<BatchGenOptionField>();
    int rec = 0;
    for (BatchGenOptionField optionField : curOptionList) {
      if (rec % 3 == 1) {
        list.add(optionField);
      }
      rec++;
    }
    return list;
  }

  /**
   * Option fields at positions 2, 5, 8 and so on.
   */
  public List<BatchGenOptionField> getCurOptionList3() {
    List<BatchGenOptionField> list = new ArrayList<BatchGenOptionField>();
    int rec = 0;
    for (BatchGenOptionField optionField : curOptionList) {
      if (rec % 3 == 2) {
        list.add(optionField);
      }
      rec++;
    }
    return list;
  }

  public boolean showOptionPanel() {
    // The option panel needs a chosen module and at least one option field.
    return !StringLib.isEmpty(module) && curOptionList.size() > 0;
  }

  public boolean isOptionShow(BatchGenOptionField field, String editType) {
    // A field is shown for an editor type only when its edit type equals that type. A var. show
    // condition can hide it when the variable is false; any other show condition is ignored.
    boolean show = true;
    if (!StringLib.isEmpty(field.getShowCond())) {
      if (field.getShowCond().startsWith("var.")) {
        show =
            ConvertLib.toBoolean(controller.getVariable(field.getShowCond().substring(4)));
      }
    }
    if (show) {
      show = field.getEditType().equals(editType);
    }
    return show;
  }

  public boolean isOptionRequired(BatchGenOptionField field) {
    // Only var. conditions can make an option required; literal conditions leave it optional.
    boolean required = false;
    if (!StringLib.isEmpty(field.getRequiredCond())) {
      if (field.getRequiredCond().startsWith("var.")) {
        required = ConvertLib.toBoolean(controller.getVariable(field.getRequiredCond().substring(4)));
      }
    }
    return required;
  }

  public JSONObject getOptionParam() {
    // Example: options x=1 and y=true for module abc give {"abc":{"x":1,"y":true}}.
    JSONObject param = new JSONObject();
    JSONObject moduleParam = new JSONObject();
    for (BatchGenOptionField optionField : curOptionList) {
      moduleParam.put(optionField.getFieldName(), optionField.getFieldValue());
    }
    param.put(module, moduleParam);
    return param;
  }

  public List<ComboOption> getComboOption(BatchGenOptionField field) {
    // Never returns null; a null from the module listener becomes an empty list.
    List<ComboOption> optionList = curModuleListener.getComboOption(field);
    if (optionList == null) {
      optionList = new ArrayList<ComboOption>();
    }
    return optionList;
  }

  public String getStatus() {
    // The panel is collapsed until a module is chosen.
    String status = "collapsed";
    if (!StringLib.isEmpty(getModule())) {
      status = "normal";
    }
    return status;
  }

  // map for groupName with last columnName.

  private Map<String, String> groupLastFieldMap = new LinkedHashMap<>();

  public void addColumnGroup(EditTable eTable, Option column, BatchGenShowField field) {
    // Show fields grouped as source go to the source group. A field in the main or remTable
    // dictionary that is not a footer field goes to the target header group. Everything else goes
    // to the target footer group.
    Module ddModule = CawGlobal.getModule(module);
    DdTable mainDdt = null;
    DdTable remDdt = null;
    if (ddModule != null) {
      mainDdt = CawGlobal.getDDTable(ddModule.getMainTable());
      remDdt = CawGlobal.getDDTable(ConvertLib.toString(ddModule.getParam().get("remTable")));
    }
    String fieldName = field.getFieldName();
    String groupName = "";
    if (field.getFieldGroup().equals("source")) {
      groupName = "srcHeaderGroup";
    } else if ((mainDdt != null && mainDdt.getColumn().containsKey(fieldName)
        || remDdt != null && remDdt.getColumn().containsKey(fieldName)) && !field.isFooterField()) {
      groupName = "tarHeaderGroup";
    } else {
      groupName = "tarFooterGroup";
    }
    // check move column to last field of group.
    addGroup(eTable, column, groupName);

  }

  public void addColumnGroup(EditTable eTable, Option column, boolean isMain) {
    String groupName = "";
    if (isMain) {
      groupName = "tarHeaderGroup";
    } else {
      groupName = "tarFooterGroup";
    }
    addGroup(eTable, column, groupName);
  }

  public void addGroup(EditTable eTable, Option column, String groupName) {
    // Searches group slots 1 to 3 for the named group and creates and adds it when it is absent.
    // The three known ids get their message labels; any other id is used as its own label.
    if (groupName == null || column == null) {
      return;
    }

    Option group = null;
    for (int groupIndex = 1; groupIndex <= 3; groupIndex++) {
      group = eTable.getColumnGroup(groupIndex);
      if (group != null && groupName.equals(ConvertLib.toString(group.getAttribute("id")))) {
        break;
      }
      group = null;
    }
    if (group == null) {
      group = new Option("columnGroup");

      if (groupName.equals("srcHeaderGroup")) {
        group.addAttribute("id", "srcHeaderGroup");
        group.addAttribute("label", "ce01_core.srcModuleGroup");
      } else if (groupName.equals("tarHeaderGroup")) {
        group.addAttribute("id", "tarHeaderGroup");
        group.addAttribute("label", "ce01_core.tarModuleHeader");
      } else if (groupName.equals("tarFooterGroup")) {
        group.addAttribute("id", "tarFooterGroup");
        group.addAttribute("label", "ce01_core.tarModuleFooter");
      } else {
        group.addAttribute("id", groupName);
        group.addAttribute("label", groupName);
      }
      eTable.addOption(group);
    }

    // Example: if the header group's last column is tranDate, adding cusId sets its afterColumn to
    // tranDate and makes cusId the new last column. Any afterColumn set earlier on the column is
    // replaced here.
    group.add("editTable.columns", column);
    column.addAttribute("columnGroup",
        group.getAttributeValue("mess-label", group.getAttributeValue("label")));
    column.addAttribute("afterColumn", getGroupLastField(groupName));
    setGroupLastField(groupName, ConvertLib.toString(column.getAttribute("columnName")));

  }

  public void sortFieldGroup(EditTable eTable) {
    // Slot order becomes source, target header, target footer. A group with any other id gets key
    // 0, and groups under the same key overwrite each other, so these are not put back.
    Map<Integer, Option> groupMap = new HashMap<>();
    for (int groupIndex = 1; groupIndex <= 3; groupIndex++) {
      int key = 0;
      Option group = eTable.getColumnGroup(groupIndex);
      if (group != null) {
        if (ConvertLib.toString(group.getAttribute("id")).equals("srcHeaderGroup")) {
          key = 1;
        } else if (ConvertLib.toString(group.getAttribute("id")).equals("tarHeaderGroup")) {
          key = 2;
        } else if (ConvertLib.toString(group.getAttribute("id")).equals("tarFooterGroup")) {
          key = 3;
        }
        groupMap.put(key, ClassLib.copyObject(group));
      }
    }

    // The groups are captured above before clearing, because the clear empties the live groups'
    // column lists and removes them from the table.
    clearFieldGroup(eTable);

    for (int groupIndex = 1; groupIndex <= 3; groupIndex++) {
      if (groupMap.containsKey(groupIndex)) {
        eTable.addOption(groupMap.get(groupIndex));
      }
    }

  }

  public void clearFieldGroup(EditTable eTable) {
    // Empties each group's column list, then ends columnGroup options while slot 1 still holds
    // one; the cap of 100 rounds keeps the loop from running forever.
    for (int groupIndex = 1; groupIndex <= 3; groupIndex++) {
      Option group = eTable.getColumnGroup(groupIndex);
      if (group != null && group.get("editTable.columns") != null) {
        @SuppressWarnings("unchecked")
        List<String> columns = (List<String>) group.get("editTable.columns");
        columns.clear();
      }
    }

    for (int loop = 100; eTable.getColumnGroup(1) != null && loop > 0; loop--) {
      eTable.endOption("columnGroup");
    }
  }

  public void initGroupLastFieldsMap() {
    initGroupLastFieldsMap(null);
  }

  public void initGroupLastFieldsMap(EditTable eTable) {
    // Default anchors: source columns follow tableSelectAll, header columns follow tranDate, and
    // footer columns have no anchor. A given table also has its groups cleared.
    groupLastFieldMap.put("srcHeaderGroup", "tableSelectAll");
    groupLastFieldMap.put("tarHeaderGroup", "tranDate");
    groupLastFieldMap.put("tarFooterGroup", "");

    if (eTable != null) {
      clearFieldGroup(eTable);
    }
  }

  public void setGroupLastField(String groupName, String columnName) {
    groupLastFieldMap.put(groupName, columnName);
  }

  public String getGroupLastField(String groupName) {
    return ConvertLib.toString(groupLastFieldMap.get(groupName));
  }

  public boolean isSourceEnabled(String sourceModule) {
    // An empty source module is treated as enabled; otherwise the user needs visit rights on it
    // under the current beId.
    if (!StringLib.isEmpty(sourceModule)) {
      FrameRight sourceRightInfo = WebUtil.getFrameRight(sourceModule, beId);
      return sourceRightInfo.isVisit();
    }
    return true;
  }

  public boolean isSave() {
    // Reports the new-record save right on the target module; it is true when no module is chosen.
    if (!StringLib.isEmpty(module)) {
      FrameRight sourceRightInfo = WebUtil.getFrameRight(module, beId);
      return sourceRightInfo.isSave_new();
    }
    return true;
  }
}
