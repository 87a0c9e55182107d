/*
 * Backs the attribute-set screen as a view-scoped JSF bean: the main record picks an application
 * module, the "attsett" footer lists attribute types with a priority, and the "attsetfieldgen"
 * footer holds generation rules per target field. prepareData runs after create, refresh and a
 * read whose status is true; it fills type descriptions, resets the rule editor and builds the
 * field tree in items that entity-field rules pick from. The rules of one attsetfieldgen row are
 * edited in the in-memory rules list, loaded from that row's genRule JSON and written back by
 * assignRules through the curRuleRowIndex and lastRuleRowIndex view variables. Saving an existing
 * record can stop on a conflict dialog; a YES answer sets skipAttTypeDelChecking and presses the
 * save button again, and afterSaved clears the flags.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.attset.AttributeSetRule;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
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
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the "coreAttSet" managed bean; footer rows and the main record are addressed with
 * 1-based row indexes, so loops run from 1 to size() inclusive.
 */
@SuppressWarnings("Duplicates")
@ManagedBean(name = "coreAttSet")
@ViewScoped
public class AttributeSetBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  /**
   * When true, beforeSaveAction skips the conflict check; in this class it is only ever set back
   * to false, by resetSaveFlag.
   */
  private boolean skipAllChecking = false;

  /**
   * Set by dialogCallback when the user answers YES to the conflict dialog so the repeated save
   * passes the check; cleared on NO, CANCEL and after a save completes.
   */
  private boolean skipAttTypeDelChecking = false;

  /**
   * Module name from the main record, replaced when the appModule input changes; it seeds a new
   * rule's text and is the module getMyItems builds the tree from.
   */
  private String appModule;

  /**
   * Rules of the attsetfieldgen row currently open in the editor; they only reach the table when
   * assignRules serializes them into that row's genRule.
   */
  private List<AttributeSetRule> rules = new ArrayList<>();
  /**
   * Field tree for the current module, null until a module is chosen and set back to null when the
   * module is cleared.
   */
  private TreeComboData items = null;

  public AttributeSetBean() {
  }

  @Override
  protected void initialized() {
    super.initialized();
  }

  /**
   * A new attsett row gets one more than the highest existing priority; a new attsetfieldgen row
   * preselects the first column offered by getModuleColumnFields, or stays unset when that list is
   * empty.
   */
  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
    SqlTable footer = getEntity().getData(tableName);
    if ("attsett".equals(tableName)) {
      footer.setValue(rowIndex, "priority", nextPriority());
    } else if ("attsetfieldgen".equals(tableName)) {
      List<OptionItem> moduleColOptions = getModuleColumnFields();
      if (moduleColOptions != null && moduleColOptions.size() > 0) {
        footer.setValue(rowIndex, "tarField", moduleColOptions.get(0).getValue());
      }
    }
  }

  /**
   * After the table moves a row, the priority values of the row under the current cell and its
   * neighbour are swapped; with priorities 1, 2, 3 a downRow on row 2 leaves row 2 at 3 and row 3
   * at 2.
   */
  @Override
  public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
    System.out.println(actionType);
    if ("attsett".equals(tableName)) {
      if (actionType == TableAction.ActionType.downRow) {
        SqlTable attsett = getEntity().getData(tableName);
        EditTable eTable = (EditTable) WebUtil.findComponent("attsett");
        EditTableModel tableModel = eTable.getModel();
        int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
        // A row below is required; on the last row rowIndex + 1 <= size() fails and nothing
        // changes.
        if (rowIndex > 0 && rowIndex <= attsett.size() && rowIndex + 1 <= attsett.size()) {
          int oriPriority = attsett.getInteger(rowIndex, "priority");
          int newPriority = attsett.getInteger(rowIndex + 1, "priority");
          attsett.setValue(rowIndex, "priority", newPriority);
          attsett.setValue(rowIndex + 1, "priority", oriPriority);
        }
      } else if (actionType == TableAction.ActionType.upRow) {
        SqlTable attsett = getEntity().getData(tableName);
        EditTable eTable = (EditTable) WebUtil.findComponent("attsett");
        EditTableModel tableModel = eTable.getModel();
        int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
        // rowIndex - 1 > 0 needs row 2 or later, so the first row has no row above to swap with.
        if (rowIndex > 0 && rowIndex - 1 > 0 && rowIndex <= attsett.size()) {
          int oriPriority = attsett.getInteger(rowIndex, "priority");
          int newPriority = attsett.getInteger(rowIndex - 1, "priority");
          attsett.setValue(rowIndex, "priority", newPriority);
          attsett.setValue(rowIndex - 1, "priority", oriPriority);
        }
      }
    }
  }

  /**
   * The tarField combo of attsetfieldgen offers the same column list that footerDefault takes its
   * default from.
   */
  @Override
  public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("attsetfieldgen") && columnName.equals("tarField")) {
      return getModuleColumnFields();
    }
    return super.getFooterComboOption(tableName, rowIndex, columnName);
  }

  /**
   * Highlights the attsetfieldgen row whose rules are loaded in the editor; curRuleRowIndex 0
   * matches no row because indexes start at 1.
   */
  @Override
  public String getFooterRowStyleClass(String tableName, int rowIndex) {
    if (tableName.equals("attsetfieldgen")
        && ConvertLib.toInteger(getVariable("curRuleRowIndex")) == rowIndex) {
      return MacWebUtil.getTableStyleClass("edit");
    }
    return super.getFooterRowStyleClass(tableName, rowIndex);
  }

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

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Rebuilds view state after the entity is loaded: descriptions, editor indexes, the field tree
   * and which inputs are locked.
   */
  private void prepareData(ModuleAction action) {
    appModule = "";
    SqlTable attsett = getEntity().getData("attsett");
    // Once the record has an id, its attribute type input is disabled.
    WebUtil
        .setDisabled(getMainData().getLong(1, "id") != 0, new String[]{getMTName() + "_" + "attTypeId"});
    if (attsett != null) {
      // attTypeDesc is added as an extra column for display and filled per row through the
      // row-index overload of getAttTypeDesc.
      attsett.addField(new SqlTableField("attTypeDesc", String.class));
      if (attsett.size() > 0) {
        for (int i = 1; i <= attsett.size(); i++) {
          String attTypeDesc = getAttTypeDesc(i);
          attsett.setString(i, "attTypeDesc", attTypeDesc);
        }
      }
    }

    MacSqlTableLib.changeOrder(attsett, "priority");

    appModule = getMainData().getString(1, "appModule");

    // Both editor indexes return to 0, so no attsetfieldgen row counts as open and assignRules
    // writes nothing until settingsButton opens one.
    setVariable("curRuleRowIndex", 0);
    setVariable("lastRuleRowIndex", 0);

    if (!StringLib.isEmpty(appModule)) {
      items = getMyItems(appModule);
    }

    MacWebUtil.reloadEditTable("attsett");

    // The appModule input is disabled for records whose id is above 0.
    long id = getMainData().getLong(1, "id");
    setVariable("disableAppModule", false);
    if (id > 0) {
      setVariable("disableAppModule", true);
    }

    WebUtil.update(new String[]{"attset_appModule"});
  }

  /**
   * Before any save the rules in the editor are written back to the row they came from, so unsaved
   * edits in the rule panel end up in that row's genRule.
   */
  @Override
  protected boolean beforeSaveAction(ModuleAction action) {
    setVariable("lastRuleRowIndex", ConvertLib.toInteger(getVariable("curRuleRowIndex")));
    assignRules();

    long curAttSetId = getMainData().getLong(1, "id");
    // The conflict check only applies to a plain save of a record that already has an id, and only
    // while neither skip flag is set.
    if (!skipAllChecking && action.getActionType().equals(ModuleAction.ActionType.save)
        && curAttSetId != 0
        && !skipAttTypeDelChecking) {
      SqlTable conflictTable = UdfAttributeUtil
          .getRemoveAttSetConflictTable(getMainData().getLong(1, "id"), getEntity());
      if (conflictTable != null && conflictTable.size() > 0) {
        CawDialog dialog = CawDialog
            .createDialog("/view/erp/core/dialog/attSetConflictDialog.faces",
                "attSetConflictDialog");
        dialog.addParam("conflictTable", conflictTable);
        WebUtil.showDialog(dialog);
        // Returning false stops the save while the dialog is shown; dialogCallback may start it
        // again.
        return false;
      }
    }
    return super.beforeSaveAction(action);
  }

  /**
   * Clears both skip flags so the next save runs the conflict check again.
   */
  private void resetSaveFlag() {
    skipAllChecking = false;
    skipAttTypeDelChecking = false;
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
  }

  @Override
  public void afterSaved(ModuleAction action) {
    super.afterSaved(action);
    resetSaveFlag();
  }

  /**
   * Narrows the attribute type lookup in attsett to types that have an atttypet row for the
   * current module with required = 1.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();
    if ("attsett".equals(compId)) {
      String lookupType = event.getLookupAction().getLookupType();
      if ("attType".equals(lookupType)) {
        String curModuleName = getMainData().getString(1, "appModule");
        if (StringLib.isEmpty(curModuleName)) {
          // The always-false condition makes the lookup return no rows until a module is chosen.
          appendConds.add(ErpQueryUtil.simpleCond("1=2"));
        } else {
          // escape single quotes so the module name stays a plain SQL literal
          appendConds.add(MacUtil.simpleCond("exists (" +
              "SELECT * FROM  atttypet kk WHERE #attType#.id = kk.hId " +
              "and kk.appModule = '" + curModuleName.replace("'", "''") + "' AND kk.required = 1 ) "
          ));
        }
      }
    }

  }

  /**
   * Refuses an attribute type already present in attsett, posting the same-type message and
   * returning false instead of the parent result.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      if ("attsett".equals(tableName) && "attTypeId".equals(columnName)) {
        long attTypeId = ConvertLib.toLong(ve.getNewValue());
        if (isAttTypeExists(attTypeId)) {
          MessageUtil.clearMessage();
          MessageUtil
              .postMessage(CawGlobal.getMess("ce01_core.attSetSameAttType"), false, true);
          return false;
        }
      }
    }
    return super.validateValue(ve);
  }

  /**
   * Linear scan of attsett for the id; a zero id is never reported as present, so clearing a cell
   * passes this check.
   */
  private boolean isAttTypeExists(long curId) {
    if (curId == 0) {
      return false;
    }

    SqlTable attsett = getEntity().getData("attsett");
    if (attsett != null && attsett.size() > 0) {
      for (int i = 1; i <= attsett.size(); i++) {
        if (attsett.getLong(i, "attTypeId") == curId) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Three cases are handled: a new attribute type in attsett, a change of the main appModule
   * input, and a change of a rule's type combo in the rule panel.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String compId = component.getId();
    if ("attsett".equals(compId)) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      String columnName = eTable.getCellColumnName();
      SqlTable attsett = getEntity().getData("attsett");
      if ("attTypeId".equals(columnName)) {
        // A lookup may return several rows: the first fills the row being edited, each further one
        // goes into a newly added row.
        SqlTable lookupData = eTable.getLookupResult();
        if (lookupData != null && lookupData.size() > 0) {
          for (int i = 1; i <= lookupData.size(); i++) {
            long attTypeId = lookupData.getLong(i, "id");
            String attTypeDesc = getAttTypeDesc(attTypeId);
            // Extra lookup rows are dropped when their type is already in attsett or when the
            // addRow event returns false; otherwise rowIndex moves to the new row so the setValue
            // calls and assignedLookupData, given lookup row i, target it.
            if (i > 1) {
              if (isAttTypeExists(attTypeId)) {
                continue;
              }
              boolean flag = getTableModel("attsett")
                  .triggerTableEvent(eTable, TableAction.ActionType.addRow);
              if (!flag) {
                continue;
              }
              rowIndex = eTable.getNewIndex();
            }
            attsett.setValue(rowIndex, "attTypeId", attTypeId);
            attsett.setValue(rowIndex, "attTypeDesc", attTypeDesc);
            getTableModel(eTable.getTableName())
                .assignedLookupData(eTable.getTableName(), rowIndex, lookupData, i);
          }
        }
        // Clearing the type also blanks the description and the required flag on the current row.
        if (ConvertLib.toLong(vce.getNewValue()) == 0) {
          attsett.setValue(rowIndex, "attTypeDesc", "");
          attsett.setValue(rowIndex, "required", false);
        }
      }
    } else if ((getMTName() + "_" + "appModule").equals(compId)) {
      // A module change empties attsetfieldgen, resets both editor indexes to 0 and redraws the
      // rule panel, since its target fields came from the old module.
      appModule = vce.getNewValue().toString();
      EditTable eTable = (EditTable) WebUtil.findComponent("attsetfieldgen");
      if (eTable != null) {
        getTableModel("attsetfieldgen").clear();
        setVariable("curRuleRowIndex", 0);
        setVariable("lastRuleRowIndex", 0);
        WebUtil.update(new String[]{"fpRule"});
      }

      if (!StringLib.isEmpty(appModule)) {
        items = getMyItems(appModule);
      } else {
        items = null;
      }

      SqlTable attsett = getEntity().getData("attsett");

      /**
       * Consider if appModule changed, maybe some of the attsett is not suitable for that, so
       * delete those are not suitable
       */
      if (StringLib.isEmpty(appModule)) {
        if (attsett != null) {
          attsett.clear();
        }
      } else if (attsett != null && attsett.size() > 0) {
        // Asks coreSearchAttType for types whose footer belongs to the new module and is required,
        // the same filter the attType lookup applies.
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.appModule", "=",
            appModule + ""));
        appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
        SqlTable attTypes = MacEJBLib.getMacSearchEJB()
            .searchData(0L, "coreSearchAttType", null, appCond);
        if (attTypes != null && attTypes.size() > 0) {
          // Keys each result row by its id text so every attsett row can be checked with seek; a
          // non-positive seek result is treated as not found.
          TableStaticIndexAdapter attTypesIndex = new TableStaticIndexAdapter(attTypes) {
            @Override
            public String getIndexKey() {
              return src.getValueStr(srcRow, "id");
            }
          };
          attTypesIndex.action();

          for (int i = 1; i <= attsett.size(); i++) {
            long attTypeId = attsett.getLong(i, "attTypeId");
            if (attTypeId > 0) {
              int rowIndex = attTypesIndex.seek(attTypeId + "");
              if (rowIndex <= 0) {
                // A row whose type is not allowed for the new module is deleted and i-- keeps the
                // loop on the same index, because later rows shift up; rows with type 0 are kept.
                attsett.deleteRow(i);
                i--;
              }
            }
          }
        } else {
          // When the new module has no allowed types, every attsett row is removed.
          if (attsett != null) {
            attsett.clear();
          }
        }
      }
      MacWebUtil.reloadEditTable("attsett");
      MacWebUtil.reloadEditTable("attsetfieldgen");

    } else if (vce.getComponent() instanceof InputCombo && "type".equals(vce.getComponent()
        .getId())) {
      // The rule is the iteration variable that holds the changed combo; switching type resets its
      // text to a default for that type.
      AttributeSetRule rule = (AttributeSetRule) FacesUtil.getInteratorVar(vce.getComponent());
      if (rule != null) {

        // The date cases cut the formatted current date at its dashes: year is the text before the
        // first '-', month the text between the first and last '-', day the text after the last
        // '-'.
        String dateStr = DateFormatLib.getDateFormat(DateLib.getCurDate());

        switch (rule.getType()) {
          case "year_gcDate":
            rule.setRuleStr(dateStr.substring(0, dateStr.indexOf("-")));
            break;
          case "month_gcDate":
            rule.setRuleStr(dateStr.substring(dateStr.indexOf("-") + 1, dateStr.lastIndexOf("-")));
            break;
          case "day_gcDate":
            rule.setRuleStr(dateStr.substring(dateStr.lastIndexOf("-") + 1, dateStr.length()));
            break;
          case "entityField":
            TreeComboData data = getItems();
            // An entity-field rule defaults to the first tree node. If no module is loaded the
            // tree is absent or empty and the rule string is null.
            if (data != null && data.getNode().size() > 0) {
              String value = (String) ((TreeComboNode) data.getNode().get(0)).getValue();
              rule.setRuleStr(value);
            } else {
              rule.setRuleStr(null);
            }
            break;
          // A serial number rule gets the core.Number message as text and "0" as its fill.
          case "serialNo":
            rule.setRuleStr(CawGlobal.getMess("core.Number"));
            rule.setReplenish("0");
            break;
          // A line break carries no text, length or case setting.
          case "lineBreak":
            rule.setRuleStr("");
            rule.setLength(0);
            rule.setUperLower(0);
            break;
          default:
            rule.setRuleStr("");
            break;
        }

      }
      WebUtil.update(new String[]{"fpRule"});
    }

  }

  /**
   * Handles the editor commands: settingsButton on an attsetfieldgen row, adding and deleting a
   * rule, the preview, and reordering of rules.
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String actionCommand = vae.getActionCommand();
    if (vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = eTable.getCellRow();
      if ("settingsButton".equals(actionCommand)) {
        // The previously open row is saved first: its index becomes lastRuleRowIndex and
        // assignRules writes the current rules into its genRule before the list is replaced.
        int lastRuleRowIndex = ConvertLib.toInteger(getVariable("curRuleRowIndex"));
        setVariable("lastRuleRowIndex", lastRuleRowIndex);
        assignRules();
        rules.clear();
        SqlTable attsetfieldgen = getEntity().getData("attsetfieldgen");
        String settings = attsetfieldgen.getString(rowIndex, "genRule");
        if (!StringLib.isEmpty(settings)) {
          // The clicked row's genRule JSON becomes the new rules list.
          rules = JSON.parseArray(settings, AttributeSetRule.class);
        } else {
          // A row without rules starts with one rule holding the module's message text with a
          // length equal to that text; if the module is not found the list stays empty.
          AttributeSetRule rule = new AttributeSetRule();
          Module module = CawGlobal.getModule(appModule);
          if (module != null) {
            String moduleMess = CawGlobal.getMess(module.getMess());
            rule.setRuleStr(moduleMess);
            rule.setLength(moduleMess.length());
            rules.add(rule);
          }
        }
        // The old and the new row are both redrawn so getFooterRowStyleClass moves the edit style
        // to the newly opened row.
        if (lastRuleRowIndex != 0 && lastRuleRowIndex != rowIndex) {
          eTable.fireTableRowUpdate(eTable.getModel().getRowId(lastRuleRowIndex));
        }
        setVariable("curRuleRowIndex", rowIndex);
        eTable.fireTableRowUpdate(eTable.getCellRowid());
        WebUtil.update(new String[]{"fpRule"});
      }
    } else if ("deleteRule".equals(actionCommand) || "addRule".equals(actionCommand)) {
      AttributeSetRule rule = (AttributeSetRule) FacesUtil.getInteratorVar(vae.getComponent());
      if (rule != null) {
        boolean update = true;
        if ("deleteRule".equals(actionCommand)) {
          // The last remaining rule cannot be deleted; with one rule left the click changes
          // nothing and the panel is not redrawn.
          if (rules.size() > 1) {
            rules.remove(rule);
          } else {
            update = false;
          }
        } else {
          // addRule appends ClassLib.copyObject of the clicked rule to the end of the list, so it
          // starts with that rule's settings.
          rules.add(ClassLib.copyObject(rule));
        }
        if (update) {
          WebUtil.update(new String[]{"fpRule"});
        }
      }
    } else if ("rulePreview".equals(actionCommand)) {
      // Puts the HTML preview of the current rules into the #preValue element by running a jQuery
      // script in the page.
      FacesAssistant.getCurrentInstance()
          .execute("$('#preValue').html(\"" + getPreviewCode(rules, true) + "\")");

    } else if ("orderRulesTable".equals(actionCommand)) {
      // orgIndex and newIndex are 0-based list positions from the request and both must lie inside
      // the list; with rules A, B, C, orgIndex 0 and newIndex 2 remove A to give B, C and then
      // insert it at 2, giving B, C, A.
      String reqOrgIndex = FacesUtil.getRequestParamMap().get("orgIndex");
      String reqNewIndex = FacesUtil.getRequestParamMap().get("newIndex");
      if (!StringLib.isEmpty(reqOrgIndex) && !StringLib.isEmpty(reqNewIndex)) {
        int orgIndex = ConvertLib.toInteger(reqOrgIndex);
        int newIndex = ConvertLib.toInteger(reqNewIndex);
        if (orgIndex >= 0 && orgIndex < rules.size() && newIndex >= 0 && newIndex < rules.size()) {
          AttributeSetRule data = rules.remove(orgIndex);
          if (data != null) {
            rules.add(newIndex, data);
          }
          WebUtil.update(new String[]{"fpRule"});
        }
      }
    }
  }

  /**
   * Reacts to the conflict dialog opened by beforeSaveAction.
   */
  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("attSetConflictDialog".equals(dialogName)) {
      // NO and CANCEL leave the check active and end without saving.
      if (DialogObject.DialogStatus.NO.equals(dialog.getCloseStatus())) {
        skipAttTypeDelChecking = false;
        return;
      } else if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
        skipAttTypeDelChecking = true;
      } else if (DialogObject.DialogStatus.CANCEL.equals(dialog.getCloseStatus())) {
        skipAttTypeDelChecking = false;
        return;
      }
      // For YES, and for any other close status, a script clicks the first save button in the
      // page, which runs beforeSaveAction again; with skipAttTypeDelChecking set the check is
      // passed.
      FacesAssistant.getCurrentInstance()
          .execute("if( $(\"button[data-action='save']\").length>0 ){ "
              + "$(\"button[data-action='save']\")[0].click() }");
    }
  }

  /**
   * Returns one more than the highest priority in attsett; priorities 3, 7 and 5 give 8, and an
   * empty or missing table gives 1.
   */
  private int nextPriority() {
    int priority = 1;
    SqlTable attsett = getEntity().getData("attsett");
    if (attsett != null && attsett.size() > 0) {
      for (int i = 1; i <= attsett.size(); i++) {
        int curPriority = attsett.getInteger(i, "priority");
        if (curPriority >= priority) {
          priority = curPriority + 1;
        }
      }
    }
    return priority;
  }

  /**
   * Overload picked by argument type: an int is a row of attsett whose attTypeId is then resolved,
   * while the long overload below takes the type id itself.
   */
  private String getAttTypeDesc(int rowIndex) {
    SqlTable attsett = getEntity().getData("attsett");
    long curId = attsett.getLong(rowIndex, "attTypeId");
    return getAttTypeDesc(curId);
  }

  /**
   * Reads the description through the attTypeDesc lookup; an id the lookup does not know gives an
   * empty string.
   */
  private String getAttTypeDesc(long attTypeId) {
    StLookupDto dto = getLookupDto("attTypeDesc", attTypeId);
    if (dto != null) {
      return dto.getDesc();
    }
    return "";
  }

  /**
   * Offers the varchar columns with a text default pattern from each module table whose cpnType is
   * empty, skipping columns marked skipLookup; values take the form table.column and labels show
   * the column message with the table message in parentheses. An unknown module yields an empty
   * list.
   */
  public List<OptionItem> getModuleColumnFields() {
    String moduleName = getMainData().getString(1, "appModule");
    List<OptionItem> colList = new ArrayList<>();
    Module module = CawGlobal.getModule(moduleName);
    if (module != null) {
      for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
        MdTable mdTable = entry.getValue();
        if (!mdTable.getCpnType().isEmpty()) {
          continue;
        }

        DdTable ddTable = CawGlobal.getDDTable(entry.getKey());
        String tableMess = CawGlobal.getMess(ddTable.getMess());
        for (DdColumn col : ddTable.getColumn().values()) {
          if (col.isSkipLookup()) {
            continue;
          }
          CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
          if (col.getType().equals("varchar") && pattern instanceof TextPattern) {
            ComboOption option = new ComboOption();
            option.setLabel(CawGlobal.getMess(col.getMess()) + " (" + tableMess + ")");
            option.setValue(entry.getKey() + "." + col.getName());
            option.setType("option");
            colList.add(option);
          }
        }
      }
    }
    return colList;
  }

  public String getAppModule() {
    return appModule;
  }

  public void setAppModule(String appModule) {
    this.appModule = appModule;
  }

  public List<AttributeSetRule> getRules() {
    return rules;
  }

  public void setRules(List<AttributeSetRule> rules) {
    this.rules = rules;
  }

  /**
   * One option per attsett row with a type chosen, valued by the type's code and labelled
   * description(code); rows with type 0 are left out.
   */
  public List<ComboOption> getComboOption() {
    List<ComboOption> comboOpt = new ArrayList<>();
    SqlTable mainFooter = getEntity().getData("attsett");
    if (mainFooter != null && mainFooter.size() > 0) {
      for (int i = 1; i <= mainFooter.size(); i++) {
        if (mainFooter.getLong(i, "attTypeId") != 0) {
          StLookupDto attTypeDto = StLookupLib.getDto("attTypeDesc", mainFooter.getLong(i,
              "attTypeId"));
          ComboOption option = new ComboOption();
          option.setLabel("" + attTypeDto.getDesc() + "(" + attTypeDto.getCode() + ")");
          option.setValue(attTypeDto.getCode());
          option.setType("option");
          comboOpt.add(option);
        }
      }
    }
    return comboOpt;
  }

  /**
   * Builds the tree for entity-field rules from the module tables whose cpnType is empty. Columns
   * of the main table are top-level nodes keyed by the bare column name; every other table gets a
   * parent node keyed by its name, with children keyed table.column.
   */
  private TreeComboData getMyItems(String moduleName) {
    TreeComboData data = new TreeComboData();
    Module module = CawGlobal.getModule(moduleName);
    if (module != null) {
      for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
        MdTable mdTable = entry.getValue();
        if (!mdTable.getCpnType().isEmpty()) {
          continue;
        }
        String pKey = "";
        String tableName = entry.getKey();
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        if (!tableName.equals(module.getMainTable())) {
          pKey = tableName;
          data.addNode(new TreeComboNode(pKey, "", CawGlobal.getMess(ddTable.getMess()), null));
        }
        for (DdColumn col : ddTable.getColumn().values()) {
          if (col.isSkipLookup()) {
            continue;
          }
          String keyValue = null;
          if (tableName.equals(module.getMainTable())) {
            keyValue = col.getName();
          } else {
            keyValue = tableName + "." + col.getName();
          }
          data.addNode(new TreeComboNode(keyValue, pKey, CawGlobal.getMess(col.getMess()),
              keyValue));

          CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
          // Lookup-pattern columns add two more nodes whose keys end in .c and .d and whose labels
          // append the core.code and core.desc messages; a main-table lookup column cust gives
          // cust, cust.c and cust.d.
          if (pattern instanceof LookupPattern) {
            data.addNode(new TreeComboNode(keyValue + ".c", pKey,
                CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"),
                keyValue + ".c"));
            data.addNode(new TreeComboNode(keyValue + ".d", pKey,
                CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"),
                keyValue + ".d"));
          }

        }

      }
    }
    return data;
  }

  public TreeComboData getItems() {
    return items;
  }

  public void setItems(TreeComboData items) {
    this.items = items;
  }

  /**
   * Serializes the whole rules list as JSON into genRule of row lastRuleRowIndex; nothing is
   * written while that index is 0, so callers set it first.
   */
  private void assignRules() {
    int lastRowIndex = ConvertLib.toInteger(getVariable("lastRuleRowIndex"));
    if (lastRowIndex > 0) {
      String rulesString = JSON.toJSONString(rules);
      SqlTable attsetfieldgen = getEntity().getData("attsetfieldgen");
      attsetfieldgen.setString(lastRowIndex, "genRule", rulesString);
    }
  }

  /**
   * Renders each rule as a sample value, cuts the fill to its first character, applies case (1
   * upper, -1 lower), pads or trims with fillupGenStr and, when html is true, colours date parts
   * blue, serial numbers brown and escapes literal text. A null or empty list gives an empty
   * string.
   */
  private String getPreviewCode(List<AttributeSetRule> rules, boolean html) {
    if (rules == null || rules.isEmpty()) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    Date now = DateLib.getCurDate();
    for (AttributeSetRule rule : rules) {
      String value = "";
      int ruleLength = rule.getLength();
      boolean brown = false, blue = false, applyHtml = false, purple = false;
      String fillupStr = rule.getReplenish();
      String itcDir = rule.getItcDir();

      switch (rule.getType()) {

        case "year_gcDate":
          value = DateLib.dateValue(now, DatePart.Year);
          if (html) {
            blue = true;
          }
          break;
        case "month_gcDate":
          value = DateLib.dateValue(now, DatePart.Month);
          if (html) {
            blue = true;
          }
          break;

        case "day_gcDate":
          value = DateLib.dateValue(now, DatePart.Day_Month);
          if (html) {
            blue = true;
          }
          break;

        // A serial number previews as "1" and drops the rule's direction, so the default branch of
        // fillupGenStr pads it on the left; length 4 with fill 0 gives 0001.
        case "serialNo":
          value = "1";
          if (html) {
            brown = true;
          }
          itcDir = "";
          break;

        case "specialStr":
          value = rule.getRuleStr();
          if (html) {
            applyHtml = true;
          }
          break;

        case "entityField":
          value = "***";
          break;
        // The line break is given length 4, the length of "<br>", so fillupGenStr adds no fill.
        case "lineBreak":
          value = "<br>";
          ruleLength = 4;
          break;
        // Unknown types show only fill: an empty value padded with "?" to the rule length, so
        // length 3 previews as ???.
        default:
          value = "";
          fillupStr = "?";
          break;
      }

      if (fillupStr.length() > 1) {
        fillupStr = fillupStr.substring(0, 1);
      }

      if (rule.getUperLower() == 1) {
        fillupStr = fillupStr.toUpperCase();
        value = value.toUpperCase();
      } else if (rule.getUperLower() == -1) {
        fillupStr = fillupStr.toLowerCase();
        value = value.toLowerCase();
      }

      value = fillupGenStr(value, ruleLength, fillupStr, itcDir);

      // Colouring comes after padding, so the markup does not count towards the length.
      if (brown) {
        value = "<b style='color: brown;'>" + value + "</b>";
      }

      if (blue) {
        value = "<b style='color: blue;'>" + value + "</b>";
      }

      if (applyHtml) {
        value = StringLib.applyHTML(value);
      }

      if (purple) {
        value = "<b style='color: purple;'>" + value + "</b>";
      }

      sb.append(value);
    }

    return sb.toString();
  }

  /**
   * Pads or trims value to length with fillupStr according to itcDir, which must not be null
   * because a switch on a null String throws.
   */
  public String fillupGenStr(String value, int length, String fillupStr, String itcDir) {
    StringBuilder preview = new StringBuilder();
    switch (itcDir) {
      // "right" puts the fill before the value and, when the value is at least length long, keeps
      // its last length characters: "7" with length 3 and fill 0 gives 007, "12345" gives 345.
      case "right":
        if (length > value.length()) {
          for (int j = 0; j < (length - value.length()); j++) {
            preview.append(fillupStr);
          }
          preview.append(value);
        } else {
          preview.append(value.substring((value.length() - length), value.length()));
        }
        break;
      // "left" puts the fill after the value and otherwise keeps the first length characters:
      // "12345" with length 3 gives 123.
      case "left":
        if (length > value.length()) {
          preview.append(value);
          for (int j = 0; j < (length - value.length()); j++) {
            preview.append(fillupStr);
          }
        } else {
          preview.append(value.substring(0, length));
        }
        break;
      // Any other direction fills on the left like "right" but never shortens the value.
      default:
        if (length > value.length()) {
          for (int j = 0; j < (length - value.length()); j++) {
            preview.append(fillupStr);
          }
        }
        preview.append(value);
        break;
    }
    return preview.toString();
  }

}
