/*
 * Backs a multi-step MRP setup screen as a view-scoped JSF bean. It keeps some tables of its own:
 * product, shortage, demand and supply source, and temporary quantity tables. It reads the others
 * (demand/supply quantity, priority, adjustment and transfer-filter rows) from the module entity
 * by table name. The create, read and refresh hooks all go through prepareData, which adds display
 * columns, restores the product filter from JSON, returns the wizard to step1 and asks PrqBeanUtil
 * to refill descriptions, buttons and the module list. Editing a priority order opens a dialog;
 * valueChange stores the row and old value as view variables, and dialogCallback reads them back
 * to apply or undo the change.
 */
package com.zaldator.erp.prq.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.bean.util.PrqBeanUtil;
import com.zaldator.erp.prq.bean.view.IMRPViewBeanHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.wizard.Wizard;
import com.zaldator.ui.component.wizard.WizardChangeEvent;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Pages refer to this bean as prqMrp, and its state lasts as long as the view.
 */
@ManagedBean(name = "prqMrp")
@ViewScoped
public class PrqMrpBean extends MacModuleBean implements IMRPViewBeanHelper {
  private static final long serialVersionUID = -5870434776701312442L;

  /**
   * Product filter tree combined in AND mode; beforeSaveAction stores it as JSON in the main row's
   * proFilter column and prepareData rebuilds it from there.
   */
  private FilterGroupDto proFilterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
  //others
  private SqlTable mrpProTable;
  /**
   * Built once in init; footer add and delete are refused for the table names mrpprotable,
   * mrpshortageqty, prqmrpproresult and prqmrpbomresult.
   */
  private SqlTable mrpShortageQtyTable;

  /**
   * Demand and supply source tables come from two separate calls to the same construct helper.
   */
  private SqlTable mrpDemandSourceTable;
  private SqlTable mrpSupplySourceTable;
  /**
   * Exposed only through a getter; nothing in this class replaces it after init.
   */
  private SqlTable tempDemandQtyTable;

  //init value
  private List<MessComboOption> moduleList = PrqBeanUtil.initModuleList();
  /**
   * moduleList is rebuilt by resetModuleList whenever quantity types, the reorder flag, deleted
   * rows or wizard step6 change it, while allModuleList keeps its initial value.
   */
  private List<MessComboOption> allModuleList = PrqBeanUtil.initAllModuleList();

  /**
   * Filter group and field pairs for demand, supply, priority, ETD and quantity adjustment and
   * transfer filtering; within this class they are reached only through their getters and setters.
   */
  private FilterGroupDto mrpDemandFilterData = new FilterGroupDto();
  private FilterFieldData mrpDemandFilterFields = new FilterFieldData();

  private FilterGroupDto mrpSupplyFilterData = new FilterGroupDto();
  private FilterFieldData mrpSupplyFilterFields = new FilterFieldData();

  private FilterGroupDto mrpPriorityFilterData = new FilterGroupDto();
  private FilterFieldData mrpPriorityFilterFields = new FilterFieldData();

  private FilterGroupDto mrpETDAdjFilterData = new FilterGroupDto();
  private FilterFieldData mrpETDAdjFilterFields = new FilterFieldData();

  private FilterGroupDto mrpQtyAdjFilterData = new FilterGroupDto();
  private FilterFieldData mrpQtyAdjFilterFields = new FilterFieldData();

  private FilterGroupDto mrpTranFilterData = new FilterGroupDto();
  private FilterFieldData mrpTranFilterFields = new FilterFieldData();

  /**
   * Runs after construction and before the module lifecycle hooks; prepareData calls
   * mrpProTable.clear(), so these tables must exist before the first create, read or refresh.
   */
  @PostConstruct
  public void init() {
    mrpProTable = PrqBeanUtil.constructProTable();
    mrpShortageQtyTable = PrqBeanUtil.constructShortageTable();
    mrpDemandSourceTable = PrqBeanUtil.constructSourceTable();
    mrpSupplySourceTable = PrqBeanUtil.constructSourceTable();
    tempDemandQtyTable = PrqBeanUtil.constructQtyTable();
  }

  /**
   * Stores the priority sort table and the production flag as view variables; footerDefault later
   * fetches mrpPrioritySortTable by this name.
   */
  @Override
  protected void initialized() {
    super.initialized();
    setVariable("mrpPrioritySortTable", PrqBeanUtil.constructSortTable());
    setVariable("prodFlag", MacUtil.getFlag("ce01_pdcore"));
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);

    SqlTable prqmrp = getEntity().getMainData();

    if (TradeUtil.isAllowNs(getBeId())) {
      prqmrp.setValue(1, "fillAvail", true);
    }
    PrqBeanUtil.appendDefaultQtyTable(getBeId(), this);
    prqmrp.setValue(1, "etdAsAt", DateLib.getMaxDate());
    prqmrp.setValue(1, "etaAsAt", DateLib.getMaxDate());

    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // Prepares data only when the action carries a true status; a missing status counts as false
    // and leaves the tables untouched.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Resets every editing aid for the current record. The order is fixed: columns are added first,
   * the filter is restored, the wizard is rewound, and the descriptions, edit buttons, variables
   * and module list are rebuilt last.
   */
  private void prepareData(ModuleAction action)
  {
    // Cleared so that product rows from the previously shown record do not carry over.
    mrpProTable.clear();

    SqlTable mrpDemandTable = getEntity().getData("prqmrpdemandqty");
    // Adds extra string columns for descriptions, module and table names and messages, and button
    // cells to the entity tables so they can hold values that are not part of the record itself.
    mrpDemandTable.addField(new SqlTableField("qtyTypeDesc", String.class));

    SqlTable mrpSupplyTable = getEntity().getData("prqmrpsupplyqty");
    mrpSupplyTable.addField(new SqlTableField("qtyTypeDesc", String.class));

    SqlTable mrpPriorityTable = getEntity().getData("prqmrppriority");
    mrpPriorityTable.addField(new SqlTableField("qtyTypeDesc", String.class));
    mrpPriorityTable.addField(new SqlTableField("moduleName", String.class));
    mrpPriorityTable.addField(new SqlTableField("moduleMess", String.class));
    mrpPriorityTable.addField(new SqlTableField("tableName", String.class));
    mrpPriorityTable.addField(new SqlTableField("tableMess", String.class));
    mrpPriorityTable.addField(new SqlTableField("condBtn", String.class));

    SqlTable mrpDemandETDAdjTable = getEntity().getData("prqmrpdemandetdadj");
    mrpDemandETDAdjTable.addField(new SqlTableField("qtyTypeDesc", String.class));
    mrpDemandETDAdjTable.addField(new SqlTableField("moduleName", String.class));
    mrpDemandETDAdjTable.addField(new SqlTableField("moduleMess", String.class));
    mrpDemandETDAdjTable.addField(new SqlTableField("tableName", String.class));
    mrpDemandETDAdjTable.addField(new SqlTableField("tableMess", String.class));
    mrpDemandETDAdjTable.addField(new SqlTableField("adjFilterBtn", String.class));

    SqlTable mrpDemandQtyAdjTable = getEntity().getData("prqmrpdemandqtyadj");
    mrpDemandQtyAdjTable.addField(new SqlTableField("qtyTypeDesc", String.class));
    mrpDemandQtyAdjTable.addField(new SqlTableField("moduleName", String.class));
    mrpDemandQtyAdjTable.addField(new SqlTableField("moduleMess", String.class));
    mrpDemandQtyAdjTable.addField(new SqlTableField("tableName", String.class));
    mrpDemandQtyAdjTable.addField(new SqlTableField("tableMess", String.class));
    mrpDemandQtyAdjTable.addField(new SqlTableField("adjFilterBtn", String.class));

    // An empty proFilter gives a fresh empty AND group; otherwise the JSON written by
    // beforeSaveAction is turned back into a FilterGroupDto.
    if (StringLib.isEmpty(getMainData().getValueStr(1, "proFilter"))) {
      FilterGroupDto dto = new FilterGroupDto(FilterGroupDto.FilterMode.and);
      setProFilterData(dto);
    } else {
      setProFilterData(MacJSONUtil.jsonToObject(getMainData().getValueStr(1, "proFilter"), FilterGroupDto.class));
    }

    // findComponent can return null when the guide wizard is not in the current component tree, so
    // the step is reset only when it is found.
    Wizard comp = (Wizard) WebUtil.findComponent("guide");
    if (comp != null) {
      comp.setActiveStep("step1");
    }

    PrqBeanUtil.appendQtyDesc(this);
    PrqBeanUtil.appendAjdDesc(this);
    PrqBeanUtil.updateEditBtn(this);

    PrqBeanUtil.resetMrpVar(this);
    moduleList = PrqBeanUtil.resetModuleList(this);
  }

  /**
   * Serialises the current product filter into the main row before saving; returning true lets the
   * save continue.
   */
  protected boolean beforeSaveAction(ModuleAction action) {
    getMainData().setValue(1, "proFilter", MacJSONUtil.objectToJson(getProFilterData()));
    return true;
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);

    StParameter param = (StParameter)event.getSource();
    String compId = event.getComponentId();
    // For a qtyTypeId lookup in the demand or supply grid, the skip condition gets both tables, a
    // flag telling whether the lookup came from the demand grid, and the edited row index.
    if (isIn(compId, new String[]{"mrpDemandQtyTable", "mrpSupplyQtyTable"}))
    {
      int index = event.getLookupAction().getRowIndex();
      if ("qtyTypeId".equals(event.getLookupAction().getFrom()))
      {
        PrqBeanUtil.appendSkipCond(getBeId(), getEntity().getData("prqmrpdemandqty"),
          getEntity().getData("prqmrpsupplyqty"), param, compId.equals("mrpDemandQtyTable"), index);
      }
    }
    else if (isIn(compId, new String[]{"mrpDemandQtyAdjTable", "mrpDemandETDAdjTable"}))
    {
      if ("qtySourceId".equals(event.getLookupAction().getFrom()))
      {
        SqlTable curTable = compId.equals("mrpDemandQtyAdjTable") ? getMrpDemandQtyAdjTable() : getMrpDemandETDAdjTable();
        PrqBeanUtil.appendAdjCond(getBeId(), getEntity().getData("prqmrpdemandqty"), param, curTable);
      }
    }
    else if (isIn(compId, new String[]{"mrpPriorityTable"}))
    {
      if ("qtySourceId".equals(event.getLookupAction().getFrom())) {
        PrqBeanUtil.appendAdjCond(getBeId(), getEntity().getData("prqmrpdemandqty"), param, getMrpPriorityTable());
      }
    }
  }

  /**
   * PrqBeanUtil checks first; if it returns false, the base class validation is skipped and the
   * value is rejected.
   */
  public boolean validateValue(ValidateEvent ve) {
    if (!PrqBeanUtil.validateValue(ve, this)) {
      return false;
    }
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // The base class and PrqBeanUtil handle the change first, then the component-specific rules
    // below run.
    super.valueChange(vce);
    PrqBeanUtil.valueChange(vce, this);

    String compId = vce.getComponent().getId();
    if (MacUtil.isIn(compId, new String[]{"mrpDemandQtyTable", "mrpSupplyQtyTable"})) {
      EditTable eTable = (EditTable)vce.getComponent();
      String columnName = eTable.getCellColumnName();
      // Changing a quantity type can change which modules apply, so the module list is rebuilt.
      if ("qtyTypeId".equals(columnName))
      {
        moduleList = PrqBeanUtil.resetModuleList(this);
        appendShortageTable();
      }
    }
    else if (compId.equals("prqmrp_considerReorder")) {
      // When reorder is switched on, the demand quantity table is reset in reorder mode, the
      // demand view variables return to index 0 with the source table and filter hidden, and
      // fillAvail and considerSlevel are forced off. Switching it off resets the table in normal
      // mode.
      if (ConvertLib.toBoolean(vce.getNewValue()).booleanValue()) {
        PrqBeanUtil.resetDemandQtyTable(true, this, getTableModel("prqmrpdemandqty"));
        moduleList = PrqBeanUtil.resetModuleList(this);
        appendShortageTable();

        setVariable("showDemandQtyIndex", Integer.valueOf(0));
        setVariable("showDemandSourceTable", Boolean.valueOf(false));
        setVariable("showDemandIndex", Integer.valueOf(0));
        setVariable("showDemandFilter", Boolean.valueOf(false));
        getMainData().setValue(1, "fillAvail", Boolean.valueOf(false));
        getMainData().setValue(1, "considerSlevel", Boolean.valueOf(false));
      } else {
        PrqBeanUtil.resetDemandQtyTable(false, this, getTableModel("prqmrpdemandqty"));
        moduleList = PrqBeanUtil.resetModuleList(this);
        appendShortageTable();
      }
      // The two checkboxes are read-only exactly while considerReorder is true; the algorithm
      // panel and both checkboxes are re-rendered in either case.
      WebUtil.setReadonly(ConvertLib.toBoolean(vce.getNewValue()).booleanValue(), new String[]{"prqmrp_fillAvail", "prqmrp_considerSlevel"});
      WebUtil.update(new String[]{"mrpDemandQtyAlg", "prqmrp_fillAvail", "prqmrp_considerSlevel" });
    }
    else if (MacUtil.isIn(compId, new String[]{"mrpPriorityTable"})) {
      EditTable eTable = (EditTable)vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      // The row and the previous priority are saved as view variables because dialogCallback reads
      // them back once the priority insert dialog closes.
      if ("priorityOrder".equals(columnName)) {
        setVariable("rowIndex", Integer.valueOf(rowIndex));
        setVariable("oldPriority", ConvertLib.toInteger(vce.getOldValue()));
        MacBeanUtil.showPriorityInsertDialog(getMrpPriorityTable(), rowIndex, new String[]{"priorityOrder"}, "moduleMess");
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    PrqBeanUtil.actionPerformed(vae, this);
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);

    CawDialog dialog = (CawDialog)vae.getSource();
    String dialogName = dialog.getDialogName();

    // On OK, the dialog's action value decides how orderPriorityInsert reorders the priorities
    // around the edited row. Any other close restores the old priority. The grid is reloaded in
    // both cases.
    if ("priorityInsert".equals(dialogName)) {
      int rowIndex = ConvertLib.toInteger(getController().getVariable("rowIndex")).intValue();
      int oldPriority = ConvertLib.toInteger(getController().getVariable("oldPriority")).intValue();
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
        String action = ConvertLib.toString(retMap.get("action"));
        MacBeanUtil.orderPriorityInsert(getMrpPriorityTable(), rowIndex, new String[]{"priorityOrder"}, action);
      } else {
        getMrpPriorityTable().setValue(rowIndex, "priorityOrder", oldPriority);
      }
      MacWebUtil.reloadEditTable("mrpPriorityTable");
    }
  }

  private void appendShortageTable() {
  }

  /**
   * Only a visit to step6 rebuilds the module list.
   */
  public void wizardChanged(WizardChangeEvent event)
  {
    if (event.getVisitStep().equals("step6"))
      moduleList = PrqBeanUtil.resetModuleList(this);
  }

  /**
   * A new priority row gets one more than the largest priorityOrder among the other rows, or 1 if
   * there are none. Example: rows 1 to 3 hold 1, 3, 2 and row 4 is new. The running value goes
   * from 1 to 2, then to 4, then stays 4, so row 4 gets 4. New sort rows default to asc.
   */
  public void footerDefault(String tableName, int rowIndex)
  {
    if (tableName.equals("prqmrppriority")) {
      int maxOrder = 1;
      for (int rec = 1; rec <= getMrpPriorityTable().size(); rec++) {
        if ((rec != rowIndex) && (maxOrder <= getMrpPriorityTable().getInteger(rec, "priorityOrder")))
        {
          maxOrder = getMrpPriorityTable().getInteger(rec, "priorityOrder") + 1; }
      }
      getMrpPriorityTable().setValue(rowIndex, "priorityOrder", Integer.valueOf(maxOrder));
    } else if (tableName.equals("prqmrpprioritysort")) {
      ((SqlTable)getVariable("mrpPrioritySortTable")).setValue(rowIndex, "sortOrder", "asc");
    }
  }

  /**
   * A detailBtn cell is editable only when the row has a nonzero qtyTypeId. Priority buttons need
   * a moduleName, the transfer-filter condBtn needs a module, adjustment buttons need a nonzero
   * qtySourceId, and a BOM row's selected cell follows checkProStatus.
   */
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName)
  {
    if (isIn(tableName, new String[] { "prqmrpdemandqty", "prqmrpsupplyqty" }) && "detailBtn".equals(columnName))
      return getEntity().getData(tableName).getLong(rowIndex, "qtyTypeId") != 0L;
    if (tableName.equals("prqmrppriority") && isIn(columnName, new String[] { "condBtn", "orderBtn" }))
      return !StringLib.isEmpty(getEntity().getData(tableName).getValueStr(rowIndex, "moduleName"));
    if (tableName.equals("prqmrptranfilter") && "condBtn".equals(columnName))
      return !StringLib.isEmpty(getMrpTranFilterTable().getValueStr(rowIndex, "module"));
    if (isIn(tableName, new String[] { "prqmrpdemandetdadj", "prqmrpdemandqtyadj" }) && isIn(columnName, new String[] { "adjFilterBtn", "adjFormulaBtn" }))
      return getEntity().getData(tableName).getLong(rowIndex, "qtySourceId") != 0L;
    if (tableName.equals("prqmrpbomresult") && columnName.equals("selected")) {
      return checkProStatus(rowIndex);
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * The product, shortage and result grids are read-only lists, so adding rows through the footer
   * is refused.
   */
  public boolean beforeFooterAddRow(String tableName, int rowIndex)
  {
    if (isIn(tableName, new String[] { "mrpprotable", "mrpshortageqty", "prqmrpproresult", "prqmrpbomresult"})) {
      return false;
    }
    return super.beforeFooterAddRow(tableName, rowIndex);
  }

  /**
   * Deleting through the footer is refused for the same read-only grids.
   */
  public boolean beforeFooterDelete(String tableName, int rowIndex)
  {
    if (isIn(tableName, new String[] { "mrpprotable", "mrpshortageqty", "prqmrpproresult", "prqmrpbomresult"})) {
      return false;
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  public void afterFooterDelete(String tableName)
  {
    super.afterFooterDelete(tableName);
    // Removing a demand or supply row can remove a quantity type, so the module list is rebuilt.
    if (isIn(tableName, new String[] { "prqmrpdemandqty", "prqmrpsupplyqty" })) {
      moduleList = PrqBeanUtil.resetModuleList(this);
      appendShortageTable();
    }
  }

  public void afterFooterAction(TableAction action)
  {
    super.afterFooterAction(action);
    EditTable table = action.getEditTable();
    TableAction.ActionType actionType = action.getActionType();
    // Select-all on the product result grid is copied to the BOM result grid. Selecting marks only
    // rows whose curEff is true, while deselecting clears every row. For example, with select
    // true, a row with curEff false keeps its old value.
    if ((table != null) && 
      (actionType.equals(TableAction.ActionType.selectAllChange)) && 
      (table.getTableName().equals("prqmrpproresult"))) {
      SqlTable bomTable = (SqlTable)getVariable("mrpBomResultTable");
      if (bomTable != null) {
        boolean select = ConvertLib.toBoolean(action.getRequestMap().get("selectAllChange"));
        for (int rec = 1; rec <= bomTable.size(); rec++) {
          if ((!select) || (bomTable.getBoolean(rec, "curEff"))) {
            bomTable.setValue(rec, "selected", Boolean.valueOf(select));
          }
        }
        MacWebUtil.reloadEditTable("mrpBomResultTable");
      }
    }
  }

  /**
   * A BOM row's selected cell is editable only when the first product result row with the same
   * proId is selected. It returns false when either result table is missing, when bomIndex is past
   * the end, or when no product row matches.
   */
  public boolean checkProStatus(int bomIndex)
  {
    boolean status = false;
    SqlTable bomTable = (SqlTable)getVariable("mrpBomResultTable");
    SqlTable proTable = (SqlTable)getVariable("mrpProResultTable");
    if ((bomTable != null) && (proTable != null) && (bomTable.size() >= bomIndex)) {
      long proId = bomTable.getLong(bomIndex, "proId");
      for (int rec = 1; rec <= proTable.size(); rec++)
        if (proId == proTable.getLong(rec, "proId")) {
          status = proTable.getBoolean(rec, "selected");
          break;
        }
    }
    return status;
  }

  public com.zaldator.core.share.data.SqlTable getMrpProTable()
  {
    return this.mrpProTable;
  }
  public void setMrpProTable(SqlTable mrpProTable) {
    this.mrpProTable = mrpProTable;
  }

  public SqlTable getMrpShortageQtyTable() {
    return this.mrpShortageQtyTable;
  }
  public void setMrpShortageQtyTable(SqlTable mrpShortageQtyTable) {
    this.mrpShortageQtyTable = mrpShortageQtyTable;
  }

  public com.zaldator.core.share.data.SqlTable getMrpDemandSourceTable()
  {
    return this.mrpDemandSourceTable;
  }
  public void setMrpDemandSourceTable(SqlTable mrpDemandSourceTable) {
    this.mrpDemandSourceTable = mrpDemandSourceTable;
  }

  public SqlTable getMrpSupplySourceTable() {
    return this.mrpSupplySourceTable;
  }
  public void setMrpSupplySourceTable(SqlTable mrpSupplySourceTable) {
    this.mrpSupplySourceTable = mrpSupplySourceTable;
  }

  /**
   * Read from the entity by table name on each call, so it follows the entity's current data and
   * is not cached in a field.
   */
  public com.zaldator.core.share.data.SqlTable getMrpPriorityTable()
  {
    return getEntity().getData("prqmrppriority");
  }
  public com.zaldator.core.share.data.SqlTable getMrpDemandQtyTable() {
    return getEntity().getData("prqmrpdemandqty");
  }
  public SqlTable getTempDemandQtyTable() {
    return this.tempDemandQtyTable;
  }
  public SqlTable getMrpSupplyQtyTable() {
    return getEntity().getData("prqmrpsupplyqty");
  }

  public com.zaldator.core.share.data.SqlTable getMrpDemandETDAdjTable() {
    return getEntity().getData("prqmrpdemandetdadj");
  }

  public com.zaldator.core.share.data.SqlTable getMrpDemandQtyAdjTable() {
    return getEntity().getData("prqmrpdemandqtyadj");
  }

  public com.zaldator.core.share.data.SqlTable getMrpTranFilterTable() {
    return getEntity().getData("prqmrptranfilter");
  }

  public FilterGroupDto getProFilterData() {
    return this.proFilterData;
  }

  public void setProFilterData(FilterGroupDto proFilterData) {
    this.proFilterData = proFilterData;
  }

  public FilterGroupDto getMrpDemandFilterData() {
    return this.mrpDemandFilterData;
  }

  public void setMrpDemandFilterData(FilterGroupDto mrpDemandFilterData) {
    this.mrpDemandFilterData = mrpDemandFilterData;
  }

  public FilterFieldData getMrpDemandFilterFields() {
    return this.mrpDemandFilterFields;
  }

  public void setMrpDemandFilterFields(FilterFieldData mrpDemandFilterFields) {
    this.mrpDemandFilterFields = mrpDemandFilterFields;
  }

  public FilterGroupDto getMrpSupplyFilterData() {
    return this.mrpSupplyFilterData;
  }

  public void setMrpSupplyFilterData(FilterGroupDto mrpSupplyFilterData) {
    this.mrpSupplyFilterData = mrpSupplyFilterData;
  }

  public FilterFieldData getMrpSupplyFilterFields() {
    return this.mrpSupplyFilterFields;
  }

  public void setMrpSupplyFilterFields(FilterFieldData mrpSupplyFilterFields) {
    this.mrpSupplyFilterFields = mrpSupplyFilterFields;
  }

  public FilterGroupDto getMrpPriorityFilterData() {
    return this.mrpPriorityFilterData;
  }

  public void setMrpPriorityFilterData(FilterGroupDto mrpPriorityFilterData) {
    this.mrpPriorityFilterData = mrpPriorityFilterData;
  }

  public FilterFieldData getMrpPriorityFilterFields() {
    return this.mrpPriorityFilterFields;
  }

  public void setMrpPriorityFilterFields(FilterFieldData mrpPriorityFilterFields) {
    this.mrpPriorityFilterFields = mrpPriorityFilterFields;
  }

  public FilterGroupDto getMrpETDAdjFilterData() {
    return this.mrpETDAdjFilterData;
  }

  public void setMrpETDAdjFilterData(FilterGroupDto mrpETDAdjFilterData) {
    this.mrpETDAdjFilterData = mrpETDAdjFilterData;
  }

  public FilterFieldData getMrpETDAdjFilterFields() {
    return this.mrpETDAdjFilterFields;
  }

  public void setMrpETDAdjFilterFields(FilterFieldData mrpETDAdjFilterFields) {
    this.mrpETDAdjFilterFields = mrpETDAdjFilterFields;
  }

  public FilterGroupDto getMrpQtyAdjFilterData() {
    return this.mrpQtyAdjFilterData;
  }

  public void setMrpQtyAdjFilterData(FilterGroupDto mrpQtyAdjFilterData) {
    this.mrpQtyAdjFilterData = mrpQtyAdjFilterData;
  }

  public FilterFieldData getMrpQtyAdjFilterFields() {
    return this.mrpQtyAdjFilterFields;
  }

  public void setMrpQtyAdjFilterFields(FilterFieldData mrpQtyAdjFilterFields) {
    this.mrpQtyAdjFilterFields = mrpQtyAdjFilterFields;
  }

  public FilterGroupDto getMrpTranFilterData() {
    return this.mrpTranFilterData;
  }

  public void setMrpTranFilterData(FilterGroupDto mrpTranFilterData) {
    this.mrpTranFilterData = mrpTranFilterData;
  }

  public FilterFieldData getMrpTranFilterFields() {
    return this.mrpTranFilterFields;
  }

  public void setMrpTranFilterFields(FilterFieldData mrpTranFilterFields) {
    this.mrpTranFilterFields = mrpTranFilterFields;
  }

  /**
   * Built by PrqBeanUtil on each call and not stored in this bean.
   */
  public FilterFieldData getProFilterFields() {
    return PrqBeanUtil.getProFilterFields();
  }

  public List<MessComboOption> getModuleList() {
    return this.moduleList;
  }

  public List<MessComboOption> getAllModuleList() {
    return this.allModuleList;
  }

  /**
   * The tree combo data is rebuilt from this bean's state on every call.
   */
  public TreeComboData getTreeComboData() {
    return PrqBeanUtil.getTreeComboData(this);
  }
}
