/*
 * Drives an editing screen where each row of the jlmultiflowtrans detail pairs a source and a
 * target beId, and the field rows for that pair live in jlmultiflowfield, tied to it by the trans
 * row's footerKey. Field mappings are edited for one trans row at a time, in the view-held
 * fieldTable, while beTable's single row records which trans row and pair is open. prepareMapData
 * loads or clears that state, saveMapData replaces the linked jlmultiflowfield rows with the
 * filled fieldTable rows, and delMapData drops them when a pair changes or a row is deleted. Each
 * trans row carries a transient fieldMapping flag and button label recomputed from
 * jlmultiflowfield, and saving is refused while any flag is false. A flowUsed variable, read from
 * the EJB for saved records, disables deletion and makes save recheck usage.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "jlMultiFlow")
@ViewScoped
public class JlMultiFlowBean extends MacModuleBean {

  private static final long serialVersionUID = -6681370020292562229L;

  /**
   * Fields offered from the "maint", "t" and "remt" tables of module "jl", keyed as "table.column"
   * like fieldTable's fieldName; rebuilt by updateTreeField.
   */
  private TreeComboData fieldTree = new TreeComboData();
  /**
   * Holds zero or one row: row 1, when present, names the open trans row (its 1-based rowIndex)
   * and its pair. Its size is the "mapping open" test used by actionPerformed, delMapData,
   * afterFooterDelete and disableFieldTab.
   */
  private SqlTable beTable;
  /**
   * Scratch copy of the open row's mappings; edits reach jlmultiflowfield only through saveMapData
   * on confirmBtn, and cancelBtn or opening another row discards them.
   */
  private SqlTable fieldTable;

  @Override
  protected void initialized() {
    // Only the schemas are built here; rows are added by prepareMapData.
    super.initialized();
    beTable = new SqlTable();
    beTable.addField(new SqlTableField("rowIndex", Integer.class));
    beTable.addField(new SqlTableField("srcBeId", Long.class));
    beTable.addField(new SqlTableField("tarBeId", Long.class));
    fieldTable = new SqlTable();
    fieldTable.addField(new SqlTableField("fieldName", String.class));
    fieldTable.addField(new SqlTableField("defValue", String.class));
    fieldTable.addField(new SqlTableField("defFormula", String.class));
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    // With a request parameter such as multiFlowId=12 the record 12 is read and the method returns
    // without calling prepareData; a missing, non-numeric-to-zero or non-positive id falls through
    // to prepareData.
    final Map<String, String> requestParam = FacesUtil.getRequestParamMap();
    if (requestParam != null && requestParam.containsKey("multiFlowId")
            && ConvertLib.toLong(requestParam.get("multiFlowId")) > 0) {
      getModuleController().readRecord(ConvertLib.toLong(requestParam.get("multiFlowId")));
      return;
    }
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // The screen is prepared after a read only when the action's status parameter is true; it
    // defaults to false.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false))
      prepareData(action);
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Closes any open mapping first, so beTable is empty and the field tab ends disabled, then
   * resets flowUsed and asks the EJB about usage only for a saved record (main row 1 id > 0). It
   * then adds the transient fieldMapping and fieldMappingBtn columns to the trans table and fills
   * them for every row from jlmultiflowfield.
   */
  public void prepareData(ModuleAction action){
    updateTreeField();
    prepareMapData(-1);
    setVariable("flowUsed", false);
    if(getMainData().getLong(1, "id") > 0){
      JlMultiFlowLocal ejb = AcEJBLib.getJlMultiFlowEJB();
      if(ejb != null){
        boolean used = ejb.chkFLowUsed(getMainData().getLong(1, "id"));
        setVariable("flowUsed", used);
        // A used flow keeps flowUsed true, which also makes beforeSaveAction skip its own recheck;
        // the delete button is disabled through the ToolbarStatus held as a controller variable.
        if(used){
          ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
          ts.getDelete().setDisable(true);
        }
      }
    }
    // The two added columns carry no stored data; the loop below derives them per row, rows
    // numbered from 1.
    SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
    jlTransTable.addField(new SqlTableField("fieldMapping", Boolean.class));
    jlTransTable.addField(new SqlTableField("fieldMappingBtn", String.class));
    for(int i = 1; i <= jlTransTable.size(); i++){
      updateFieldMappingBtnLabel(jlTransTable, i);
    }

    setVariable("sf", SFUtil.isFlagEnable("x"));
  }

  @Override
  protected boolean beforeSaveAction(final ModuleAction action){
    if(getMainData().getLong(1, "id") > 0 && !ConvertLib.toBoolean(getVariable("flowUsed"))){
      JlMultiFlowLocal ejb = AcEJBLib.getJlMultiFlowEJB();
      if(ejb != null){
        boolean used = ejb.chkFLowUsed(getMainData().getLong(1, "id"));
        if(used){
          MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.refreshPage"), false, true);
          return false;
        }
      }
    }
    SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
    for(int i = 1; i <= jlTransTable.size(); i++){
      if(!jlTransTable.getBoolean(i, "fieldMapping")){
        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.jlMultiFLowInfo4"), false, true);
        return false;
      }
    }
    return super.beforeSaveAction(action);
  }

  @Override
  public void lookupParameter(final LookupDecorateEvent event) {
    super.lookupParameter(event);

    final StParameter param = (StParameter) event.getSource();
    final String compId = ConvertLib.toString(event.getComponentId());

    // For the pair columns the lookup lists only entities whose befile row has enableAcMultiFlow =
    // 1 and excludes the id on the other side of the same row, so source and target differ. For
    // example, looking up srcBeId on a row whose tarBeId is 5 adds the condition id != 5.
    if(compId.equals("jlmultiflowtrans")){
      SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      if(isIn(columnName, "srcBeId", "tarBeId")){
        param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));

        if(columnName.equals("srcBeId")){
          param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", jlTransTable.getLong(index, "tarBeId") + ""));
        }else{
          param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", jlTransTable.getLong(index, "srcBeId") + ""));
        }
      }
    }else if(compId.equals("fieldTable")){
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      // Default values are looked up in the target entity: beTable row 1 supplies tarBeId, and it
      // exists whenever fieldTable has rows, since both are filled together by prepareMapData.
      if(columnName.equals("defValue")){
        String fieldName = fieldTable.getString(index, "fieldName");
        // A document-type default switches to the "multiFlowDoctype" search, drops the format, and
        // lists only types with a required doctypet row for module 'jl'.
        if(fieldName.equals("maint.doctypeId")){
          String lookupType = "multiFlowDoctype";
          event.getLookupAction().setLookupType(lookupType);
          param.setStSearch(lookupType);
          param.setFormat(null);
          param.getAppendConds().add(ErpQueryUtil.simpleCond("exists (select 1 from doctypet where doctypet.hId = a.id and doctypet.module = 'jl' and doctypet.required = 1)"));
        }else if(fieldName.equals("t.accId")){
          param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=",
                  MacUtil.getCoaSetId(beTable.getLong(1, "tarBeId")) + ""));
        }
        param.setBeId(beTable.getLong(1, "tarBeId"));
        event.getLookupAction().setBeId(beTable.getLong(1, "tarBeId"));
      }
    }
  }

  @Override
  public boolean validateValue(final ValidateEvent ve) {
    final UIComponent component = ve.getComponent();
    final String id = ConvertLib.toString(component.getId());

    if(id.equals("jlmultiflowtrans")){
      EditTable eTable = (EditTable) ve.getComponent();
      final String columnName = eTable.getCellColumnName();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // Builds the pair the row would hold after the edit, taking the new value for the edited
      // column and the stored value for the other, and rejects it if any other row already has it.
      // For example, with row 1 = (3, 7) and row 2 = (3, 0), setting row 2's tarBeId to 7 gives
      // (3, 7), posts duplicated_key and returns false. Values of 0 or less skip the check.
      if(isIn(columnName, "srcBeId", "tarBeId")){
        final long newValue = ConvertLib.toLong(ve.getNewValue());
        if(newValue > 0){
          final SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
          long srcBeId = columnName.equals("srcBeId") ? newValue : jlTransTable.getLong(rowIndex, "srcBeId");
          long tarBeId = columnName.equals("tarBeId") ? newValue : jlTransTable.getLong(rowIndex, "tarBeId");
          for(int i = 1; i <= jlTransTable.size(); i++){
            if(i != rowIndex){
              if(jlTransTable.getLong(i, "srcBeId") == srcBeId && jlTransTable.getLong(i, "tarBeId") == tarBeId){
                MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR
                        , CawGlobal.getMess("ce01_core.duplicated_key")
                                .replace("%dupMess%", CawGlobal.getMess("ce01_core.srcBeId")
                                        + " + "
                                        + CawGlobal.getMess("ce01_core.tarBeId")));
                return false;
              }
            }
          }
        }
      }
    }else if(id.equals("fieldTable")){
      EditTable eTable = (EditTable) ve.getComponent();
      final String columnName = eTable.getCellColumnName();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // A target field may appear only once among the other rows; an empty name is not checked.
      if(columnName.equals("fieldName")){
        final String newValue = ConvertLib.toString(ve.getNewValue());
        if(!StringLib.isEmpty(newValue)){
          for(int i = 1; i <= fieldTable.size(); i++){
            if(i != rowIndex && fieldTable.getValueStr(i, "fieldName").equals(newValue)){
              MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR
                      , CawGlobal.getMess("ce01_core.duplicated_key")
                              .replace("%dupMess%", CawGlobal.getMess("ce01_core.tarFieldName")));
              return false;
            }
          }
        }
      }
    }

    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    final String compId = ConvertLib.toString(vce.getComponent().getId());

    if(compId.equals("jlmultiflowtrans")){
      EditTable eTable = (EditTable) vce.getComponent();
      final String columnName = eTable.getCellColumnName();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // Changing either side of a pair discards the row's saved mappings by its footerKey and
      // recomputes its flag and label, which then read unmapped; if this row was open, delMapData
      // also closes it.
      if(isIn(columnName, "srcBeId", "tarBeId")){
        SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
        String footerKey = jlTransTable.getValueStr(rowIndex, "footerKey");
        delMapData(rowIndex, footerKey);
        updateFieldMappingBtnLabel(jlTransTable, rowIndex);
      }
    }else if(compId.equals("fieldTable")){
      EditTable eTable = (EditTable) vce.getComponent();
      final String columnName = eTable.getCellColumnName();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // A typed default value and a formula are kept exclusive: setting defValue clears
      // defFormula, and the formula dialog clears defValue in turn.
      if(columnName.equals("defValue")){
        fieldTable.setValue(rowIndex, "defFormula", "");
      }
    }
  }

  @Override
  public void actionPerformed(final ViewActionEvent vae) {
    super.actionPerformed(vae);

    final String compId = ConvertLib.toString(vae.getComponent().getId());

    // Confirm stores fieldTable into jlmultiflowfield before closing; cancel only closes, so
    // fieldTable edits are lost.
    if (compId.equals("confirmBtn")) {
      saveMapData();
      prepareMapData(-1);
    } else if (compId.equals("cancelBtn")) {
      prepareMapData(-1);
    } else if (compId.equals("jlmultiflowtrans")) {
      EditTable eTable = (EditTable) vae.getComponent();
      final String columnName = eTable.getActionCommand();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // The mapping button toggles: clicking the open row closes it, clicking any other row opens
      // that row and drops unsaved edits of the previous one.
      if(columnName.equals("fieldMappingBtn")){
        if(beTable.size() > 0 && rowIndex == beTable.getInteger(1, "rowIndex")){
          prepareMapData(-1);
        }else{
          prepareMapData(rowIndex);
        }
      }
    } else if(compId.equals("fieldTable")){
      EditTable eTable = (EditTable) vae.getComponent();
      final String columnName = eTable.getActionCommand();
      final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      if(columnName.equals("defFormulaBtn")){
        showFormulaDialog(compId, rowIndex);
      }
    } else if (vae.getActionCommand().equals("langChanged")) {
      SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
      for(int i = 1; i <= jlTransTable.size(); i++) {
        updateFieldMappingBtnLabel(jlTransTable, i);
      }
      updateTreeField();
      disableFieldTab();
    }
  }

  @Override
  public void dialogCallback(final ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    // A new trans row starts unmapped and gets its own footerKey from genSubFooterkey, which is
    // the key its jlmultiflowfield rows will carry.
    if(tableName.equals("jlmultiflowtrans")){
      SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
      jlTransTable.setValue(rowIndex, "fieldMapping", false);
      jlTransTable.setValue(rowIndex, "fieldMappingBtn", CawGlobal.getMess("ce01_ac.unconfirmMapping"));
      MacUtil.genSubFooterkey(rowIndex, jlTransTable);
    }
    super.footerDefault(tableName, rowIndex);
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if(tableName.equals("jlmultiflowtrans")){
      SqlTable trans = getEntity().getData("jlmultiflowtrans");
      // Mapping can be opened only once both sides of the pair are set.
      if (columnName.equals("fieldMappingBtn")){
        return trans.getLong(rowIndex, "srcBeId") > 0 && trans.getLong(rowIndex, "tarBeId") > 0;
      }
    }else if(tableName.equals("fieldTable")){
      // fieldName is split at "." into table and column, e.g. "t.accId" gives "t" and "accId";
      // defValue is editable only when that column has a LookupPattern, so other fields take their
      // default through a formula.
      if(columnName.equals("defValue")){
        if(StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName")))
          return false;
        String mapTable = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
        String mapField = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
        CawPattern pattern = WebUtil.getPattern(mapTable, mapField);
        if(pattern != null && pattern instanceof LookupPattern)
          return true;
        return false;
      }else if(isIn(columnName, "defFormulaBtn")){
        return !StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName"));
      }
    }

    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    // Mirrors the defValue rule of footerCellEditable: the LookupPattern's code for lookup
    // columns, otherwise "".
    if(tableName.equals("fieldTable") && columnName.equals("defValue")){
      if(StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName")))
        return "";
      String mapTable = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
      String mapField = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
      CawPattern pattern = WebUtil.getPattern(mapTable, mapField);
      if(pattern != null && pattern instanceof LookupPattern)
        return pattern.getCode();
      return "";
    }else{
      return super.getFooterLookupType(tableName, rowIndex, columnName);
    }
  }

  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    // The row index and footerKey are kept in view variables because afterFooterDelete receives
    // only the table name, after the row is gone.
    if(isIn(tableName, "jlmultiflowtrans")){
      setVariable("deleteRowIndex", rowIndex);
      setVariable("deleteFooterKey", getEntity().getData(tableName).getValueStr(rowIndex, "footerKey"));
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  @Override
  public void afterFooterDelete(String tableName) {
    if(tableName.equals("jlmultiflowtrans")){
      // If the open row lies after the deleted one it shifts up: an open row 4 with row 2 deleted
      // becomes row 3. Deleting the open row itself lets delMapData close it, leaving beTable
      // empty so no shift happens.
      delMapData(ConvertLib.toInteger(getVariable("deleteRowIndex")), ConvertLib.toString(getVariable("deleteFooterKey")));
      if(beTable.size() > 0 && ConvertLib.toInteger(getVariable("deleteRowIndex")) < beTable.getInteger(1, "rowIndex")){
        beTable.setValue(1, "rowIndex", beTable.getInteger(1, "rowIndex") - 1);
      }
    }
    super.afterFooterDelete(tableName);
  }

  /**
   * 當前欄位映射是否已配置
   * @param rowIndex row index
   * @return true if field mapping rows exist for the row's footer key
   */
  public boolean existMapData(final int rowIndex){
    SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
    SqlTable jlFieldTable = getEntity().getData("jlmultiflowfield");
    // The trans row's footerKey is the only link to its field rows; the scan stops at the first
    // match.
    String footerKey = jlTransTable.getValueStr(rowIndex, "footerKey");
    for(int i = 1; i <= jlFieldTable.size(); i++){
      if(jlFieldTable.getValueStr(i, "footerKey").equals(footerKey)){
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing when no mapping is open. Otherwise deletes every jlmultiflowfield row with the
   * open row's footerKey before appending, so repeated confirms replace rather than duplicate.
   * Only fieldTable rows with a fieldName and a defValue or defFormula are copied, which drops the
   * trailing blank row; if none qualify, the row is left unmapped and save will be refused.
   */
  public void saveMapData(){
    if(beTable.size() == 0)
      return;

    SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
    SqlTable jlFieldTable = getEntity().getData("jlmultiflowfield");
    final int rowIndex = beTable.getInteger(1, "rowIndex");
    final String footerKey = jlTransTable.getValueStr(rowIndex, "footerKey");

    ITableDelete delete = new TableDeleteAdapter(jlFieldTable){
      @Override
      public boolean condition(){
        return jlFieldTable.getValueStr(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();

    ITableAppend append = new TableAppendAuto(jlFieldTable, fieldTable){
      @Override
      public boolean condition(){
        return !StringLib.isEmpty(JlMultiFlowBean.this.fieldTable.getString(incRow, "fieldName"))
                && (!StringLib.isEmpty(JlMultiFlowBean.this.fieldTable.getString(incRow, "defValue"))
                  || !StringLib.isEmpty(JlMultiFlowBean.this.fieldTable.getString(incRow, "defFormula")));
      }

      // Each copied row is stamped with the open row's footerKey, which fieldTable itself does not
      // hold.
      @Override
      public void manualAppend(){
        jlFieldTable.setValue(srcRow, "footerKey", footerKey);
      }
    };
    append.action();

    updateFieldMappingBtnLabel(jlTransTable, rowIndex);
    MacWebUtil.reloadEditTable("jlmultiflowtrans");
  }

  /**
   * Removes every field row with the given footerKey and closes the mapping panel when that row is
   * the open one.
   */
  public void delMapData(final int deleteRowIndex, final String deleteFooterKey){
    SqlTable jlFieldTable = getEntity().getData("jlmultiflowfield");
    ITableDelete delete = new TableDeleteAdapter(jlFieldTable){
      @Override
      public boolean condition(){
        return jlFieldTable.getValueStr(srcRow, "footerKey").equals(deleteFooterKey);
      }
    };
    delete.action();

    if(beTable.size() > 0 && deleteRowIndex == beTable.getInteger(1, "rowIndex")){
      prepareMapData(-1);
    }
  }

  /**
   * Always resets allowMod and empties both scratch tables, so -1 means "close". A positive index
   * opens that trans row: its allowMod and pair are copied to beTable row 1 and its field rows to
   * fieldTable.
   */
  public void prepareMapData(final int rowIndex){
    setVariable("allowMod", false);
    beTable.clear();
    fieldTable.clear();
    if(rowIndex > 0){
      SqlTable jlTransTable = getEntity().getData("jlmultiflowtrans");
      SqlTable jlFieldTable = getEntity().getData("jlmultiflowfield");
      String footerKey = jlTransTable.getValueStr(rowIndex, "footerKey");
      setVariable("allowMod", jlTransTable.getBoolean(rowIndex, "allowMod"));
      beTable.addRow();
      beTable.setValue(1, "rowIndex", rowIndex);
      beTable.setValue(1, "srcBeId", jlTransTable.getLong(rowIndex, "srcBeId"));
      beTable.setValue(1, "tarBeId", jlTransTable.getLong(rowIndex, "tarBeId"));

      ITableAppend append = new TableAppendAuto(fieldTable, jlFieldTable){
        @Override
        public boolean condition(){
          return jlFieldTable.getValueStr(incRow, "footerKey").equals(footerKey);
        }
      };
      append.action();

      // A row with no saved mappings is seeded with 19 fields, each defaulting to the same field
      // read through a formula variable, e.g. "t.amt" gets "@D_t_amt". The seed is only stored on
      // confirm.
      if(fieldTable.size() == 0){
          String[] fieldNames = new String[]{"maint.code", "maint.tDate",
                  "maint.slmId", "maint.bankSlipNo", "maint.staffId", "maint.cnDeptId",
                  "maint.virDeptId", "t.accDesc", "t.curId", "t.amt", "t.payee",
                  "t.chequeDate", "t.chequeNo", "t.refNo", "t.slmId", "t.bankSlipNo", "t.tDate",
                  "t.virDeptId", "remt.remarks"};
          for(int k = 0; k < fieldNames.length; k++){
            int curRow = fieldTable.addRow();
            fieldTable.setValue(curRow, "fieldName", fieldNames[k]);
            fieldTable.setValue(curRow, "defFormula", "@D_" + fieldNames[k].replace(".", "_"));
          }
      }
      // One blank row is always appended for entering another field.
      fieldTable.addRow();
    }
    disableFieldTab();
    WebUtil.update("fieldTab");
  }

  /**
   * Starts with a placeholder entry labelled "--"; if module "jl" is missing the tree holds only
   * that entry.
   */
  public void updateTreeField(){
    fieldTree = new TreeComboData();
    fieldTree.addNode(new TreeComboNode("^v^", "", "--", ""));

    Module module = CawGlobal.getModule("jl");
    if (module == null)
      return;

    for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
      if (!isIn(entry.getKey(), "maint", "t", "remt"))
        continue;
      // The "." separator makes node keys match fieldName values such as "t.amt".
      genTreeField(fieldTree, CawGlobal.getDDTable(entry.getKey()), ".");
    }
  }

  /**
   * Adds one node for the table and one per eligible column; system, built-in and the listed
   * bookkeeping columns are skipped.
   */
  public void genTreeField(TreeComboData fieldTree, DdTable ddTable, final String separate) {
    // With "." the column nodes sit under their table node and keys look like "t.amt"; with "_"
    // they are top-level and keys look like "t_amt", and the formula editor puts in "@D_t_amt", the
    // name under which the flow's formula (MultiFactoryUtil, FormulaLib) reads the value.
    String pKey = separate.equals("_") ? "" : ddTable.getName();
    fieldTree.addNode(new TreeComboNode(ddTable.getName(), "", CawGlobal.getMess(ddTable.getMess()), null));
    for (final DdColumn col : ddTable.getColumn().values()) {
      if (col.isSys() || col.isBuildin()
              || isIn(col.getName(), "id", "hId", "beId", "rev", "iRev", "expired", "multiFlowFlowId",
                "multiFlowSrcBeId", "multiFlowSrcModule", "multiFlowSrcId", "accdfId", "postStatus",
                "reverse", "yearEndVoucher", "yearEndVoucherFromPeriod", "yearEndVoucherToPeriod", "voucherType",
                "interVoucherType", "multiFlowId", "fromInterCoId", "toInterCoId", "toDate", "toBeId",
                "reconciled", "reconDate", "adjustment", "isMainAccPrdExtra",
                "isAdj", "monthlyPeriodId", "weeklyPeriodId", "rate", "c_d", "domAmt"))
        continue;
      // Only columns flagged for data import or export are offered.
      if( (col.isDataImport() || col.isDataExport())) {
        String fKey = ddTable.getName() + separate + col.getName();
        fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(col.getMess()), separate.equals("_") ? "@D_" + fKey : fKey));
      }
    }
  }

  /**
   * Nothing opens when fieldName is empty or its column is not in the data dictionary. The
   * column's type picks the formula's return type: int, bigint, int_unsigned and numeric give
   * NUMBER, bit BOOLEAN, date DATE, datetime DATETIME, anything else STRING. Variables come from
   * the same table only, built into a local tree with "_" so the view's fieldTree is left
   * unchanged.
   */
  public void showFormulaDialog(String compId, final int rowIndex){
    if(StringLib.isEmpty(fieldTable.getValueStr(rowIndex, "fieldName")))
      return;
    String tableName = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[0];
    String fieldName = fieldTable.getValueStr(rowIndex, "fieldName").split("\\.")[1];
    String formula = fieldTable.getValueStr(rowIndex, "defFormula");
    DdTable ddTable = CawGlobal.getDDTable(tableName);

    if (ddTable != null && ddTable.getColumn().containsKey(fieldName)) {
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
      final TreeComboData fieldTree = new TreeComboData();
      genTreeField(fieldTree, ddTable, "_");
      List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(fieldTree.getNode());
      FormulaUtil.openEditor(formula, userDatas, true, null, retType, true,
              (DialogCallback & Serializable) d -> {
                if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                  final JSONObject ob = (JSONObject) d.getReturn().getResult();
                  fieldTable.setValue(rowIndex, "defFormula", ob.getString("formula"));
                  fieldTable.setValue(rowIndex, "defValue", "");
                  EditTable eTable = (EditTable) WebUtil.findComponent(compId);
                  if(eTable != null){
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                    MacWebUtil.partialUpdateEditTable(eTable);
                  }
                }
              });
    }
  }

  public void updateFieldMappingBtnLabel(SqlTable jlTransTable, int rowIndex){
    // The flag set here is what beforeSaveAction checks; the label tells the user the same state.
    if(existMapData(rowIndex)){
      jlTransTable.setValue(rowIndex, "fieldMapping", true);
      jlTransTable.setValue(rowIndex, "fieldMappingBtn", CawGlobal.getMess("ce01_ac.confirmMapping"));
    }else{
      jlTransTable.setValue(rowIndex, "fieldMapping", false);
      jlTransTable.setValue(rowIndex, "fieldMappingBtn", CawGlobal.getMess("ce01_ac.unconfirmMapping"));
    }
  }

  /**
   * Sends jQuery to the client in the current response: with a mapping open, the fieldMapping tab
   * and its link are enabled and shown through Bootstrap's tab click; otherwise they are disabled
   * and the ce01_ac.jlmultiflow tab is shown.
   */
  public void disableFieldTab(){
    if(beTable.size() > 0){
      StringBuilder sb = new StringBuilder();
      sb.append("$(\"li[data-mess='fieldMapping']\").removeClass(\"disabled\");");
      sb.append("$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").removeClass(\"disabled\");");
      sb.append("$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
      FacesAssistant.getCurrentInstance().execute(sb.toString());
    }else{
      StringBuilder sb = new StringBuilder();
      sb.append("$(\"li[data-mess='fieldMapping']\").addClass(\"disabled\");");
      sb.append("$(\"li[data-mess='fieldMapping']\").children(\"a.nav-link\").addClass(\"disabled\");");
      sb.append("$(\"li[data-mess='ce01_ac.jlmultiflow']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
      FacesAssistant.getCurrentInstance().execute(sb.toString());
    }
  }

  /**
   * updateTreeField assigns a new tree rather than changing this one, so a reference taken earlier
   * goes stale.
   */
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
}
