/*
 * A view-scoped JSF bean for a bank rule module, whose main record pairs a bank (bankId) with an
 * account (accId) and whose detail table "acbankrulet" holds the matching conditions. On
 * initialization it builds two field-choice trees from the data dictionary. After each create,
 * refresh or successful read it adds two button columns to the detail table. Changing the bank or
 * the account fills in the other from acbankt and may ask to open an existing rule for the same
 * pair. The answer comes back through dialogCallback, which uses variables stored earlier. Edits
 * to detail rows keep the match options consistent, enable cells by source field type, and open a
 * formula editor whose variables come from the row's fields.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.BankRuleUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ViewScoped
@ManagedBean(name = "acBankRule")
public class BankRuleBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  /**
   * Choice tree for a rule's source field, built from the "acbanktrant" dictionary table. Its
   * first node, "^v^" with the label "--" and an empty value, gives a blank choice.
   */
  private TreeComboData srcFieldTree = new TreeComboData();
  /**
   * Choice tree for a rule's target field, built in the same way from the "t" dictionary table.
   */
  private TreeComboData tarFieldTree = new TreeComboData();

  public BankRuleBean() {
  }

  public TreeComboData getSrcFieldTree() {
    return srcFieldTree;
  }

  public void setSrcFieldTree(TreeComboData srcFieldTree) {
    this.srcFieldTree = srcFieldTree;
  }

  public TreeComboData getTarFieldTree() {
    return tarFieldTree;
  }

  public void setTarFieldTree(TreeComboData tarFieldTree) {
    this.tarFieldTree = tarFieldTree;
  }

  @Override
  protected void initialized() {
    super.initialized();
    // The trees are built only here, once per view, so dictionary changes show up only in a new
    // view.
    updateTreeField();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // When the status parameter is absent it counts as false, and the button columns are not
    // added.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  private void prepareData(ModuleAction action) {
    prepareUIData(action);
  }

  private SqlTable getBankRulet() {
    return getEntity().getData("acbankrulet");
  }

  /**
   * Adds the String columns dateFormulaBtn and numFormulaBtn to the detail data. Their names come
   * back as action commands in actionPerformed, and footerCellEditable enables them by source
   * field type.
   */
  private void prepareUIData(ModuleAction action) {
    SqlTable acbankrulet = getBankRulet();
    acbankrulet.addField(new SqlTableField("dateFormulaBtn", String.class));
    acbankrulet.addField(new SqlTableField("numFormulaBtn", String.class));
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
    // Runs on every save, so any code already in the main row is replaced by the generated one.
    genCode();
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    String compId = event.getComponentId();
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    // Limits the account lookup to accounts that appear in non-expired acbankt rows. These rows
    // are narrowed to the current coaSetId when the module is BE-separate, and to the chosen bank
    // when one is set. For example, bankId 5 appends " and x.hId = 5" before the closing
    // parenthesis.
    if (compId.equals(getMTName() + "_accId")) {
      StringBuffer cond = new StringBuffer(" #account#.id in (select x.accId from acbankt x where x.expired = 0");
      if (MacUtil.isBESeparate(getModule())) {
        cond.append(" and x.coaSetId = " + getCoaSetId());
      }
      long bankId = getMainData().getLong(1, "bankId");
      if (bankId > 0) {
        cond.append(" and x.hId = " + bankId);
      }
      cond.append(")");
      appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
    } else if (compId.equals(getMTName() + "_bankId")) {
      StringBuffer cond = new StringBuffer(" #acBank#.id in (select x.hId from acbankt x where x.expired = 0");
      if (MacUtil.isBESeparate(getModule())) {
        cond.append(" and x.coaSetId = " + getCoaSetId());
      }
      long accId = getMainData().getLong(1, "accId");
      if (accId > 0) {
        cond.append(" and x.accId = " + accId);
      }
      cond.append(")");
      appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    Object value = ve.getNewValue();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();
      // A group cell must convert to an integer above zero, so 0 or a negative value is rejected.
      // The base validation is not run for this cell.
      if ("acbankrulet".equals(eTable.getTableName()) && "group".equals(columnName)) {
        return ConvertLib.toInteger(value) > 0;
      }
    }
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String compId = component.getId();
    // On a bank change with no account yet, the account is taken from the first non-expired
    // acbankt row of that bank flagged `default` = 1, within the current coaSetId when the module
    // is BE-separate.
    if (component.getId().equals(getMTName() + "_bankId")) {
      long bankId = getMainData().getLong(1, "bankId");
      long accId = getMainData().getLong(1, "accId");
      if (bankId > 0 && accId <= 0) {
        String cond = "hId = " + bankId + " and `default` = 1 and expired = 0";
        if (MacUtil.isBESeparate(getModule())) {
          cond = cond + " and coaSetId = " + getCoaSetId();
        }
        SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
        if (banAcc != null && banAcc.size() > 0) {
          getMainData().setValue(1, "accId", banAcc.getValue(1, "accId"));
        }
      }
      WebUtil.update(new String[] { getMTName() + "_accId" });

      // Chooses what to restore if the user declines to open an existing rule. Normally bankId
      // goes back to its old value, so a change from 3 to 7 with account 12 restores 3. If the
      // account was empty, accId is reset to that value instead; accId was read before the
      // auto-fill, so this undoes it.
      String resetField = "bankId";
      long resetId = ConvertLib.toLong(vce.getOldValue());
      if (accId <= 0) {
        resetField = "accId";
        resetId = accId;
      }
      setVariable("resetField", resetField);
      setVariable("resetId", resetId);
      // The dialog appears only when both ids are set and a matching rule exists; otherwise the
      // stored reset values go unused.
      askOpenRecord();
    } else if (component.getId().equals(getMTName() + "_accId")) {
      long bankId = getMainData().getLong(1, "bankId");
      long accId = getMainData().getLong(1, "accId");
      // On an account change with no bank yet, the bank comes from the hId of the first
      // non-expired acbankt row for that account. No default flag is required here.
      if (accId > 0 && bankId <= 0) {
        String cond = "accId = " + accId + " and expired = 0 ";
        if (MacUtil.isBESeparate(getModule())) {
          cond = cond + " and coaSetId = " + getCoaSetId();
        }
        SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
        if (banAcc != null && banAcc.size() > 0) {
          getMainData().setValue(1, "bankId", banAcc.getValue(1, "hId"));
        }
      }
      WebUtil.update(new String[] { getMTName() + "_bankId" });

      // Mirrors the bank case: restore the old account, or clear an auto-filled bank when no bank
      // had been set.
      String resetField = "accId";
      long resetId = ConvertLib.toLong(vce.getOldValue());
      if (bankId <= 0) {
        resetField = "bankId";
        resetId = bankId;
      }
      setVariable("resetField", resetField);
      setVariable("resetId", resetId);
      askOpenRecord();
    } else if (compId.equals("acbankrulet")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable acbankrulet = getBankRulet();
      // A new source field resets every condition column of the row. The table is then reloaded so
      // that cell editability follows the new field type.
      if (MacUtil.isIn(columnName, new String[] { "srcField" })) {
        resetCondFields(acbankrulet, rowIndex);
        MacWebUtil.reloadEditTable("acbankrulet");
      } else if (MacUtil.isIn(columnName, new String[] { "exactMatch", "substring",
          "startWith" })) {
        // Ticking one of exactMatch, substring and startWith clears the other two. Unticking
        // changes nothing else, so a row may end with none of them set.
        if (acbankrulet.getBoolean(rowIndex, columnName)) {
          if (!columnName.equals("exactMatch")) {
            acbankrulet.setValue(rowIndex, "exactMatch", false);
          }
          if (!columnName.equals("substring")) {
            acbankrulet.setValue(rowIndex, "substring", false);
          }
          if (!columnName.equals("startWith")) {
            acbankrulet.setValue(rowIndex, "startWith", false);
          }
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String action = vae.getActionCommand();
    // Language changes are ignored. A button click in an acbankrulet row opens the editor for that
    // row's dateFormula or numFormula column.
    if (!"langChanged".equals(action)) {
      if (vae.getComponent().getId().equals("acbankrulet") && vae.getComponent() instanceof EditTable) {
        String command = vae.getActionCommand();
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        if ("dateFormulaBtn".equals(command)) {
          editFormula(rowIndex, "dateFormula");
        } else if ("numFormulaBtn".equals(command)) {
          editFormula(rowIndex, "numFormula");
        }
      }
    }
  }

  /**
   * Empty override that does not call super, so nothing runs after a detail row is deleted.
   */
  @Override
  public void afterFooterDelete(String tableName) {
  }

  @Override
  public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
    super.afterFooterDupRow(tableName, orgIndex, tarIndex);
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    // Match options are editable only for string source fields, date tolerance columns only for
    // date fields, and number tolerance columns only for number fields. Every other column and
    // table stays editable.
    if (tableName.equals("acbankrulet")) {
      SqlTable acbankrulet = getBankRulet();
      if (MacUtil.isIn(columnName, new String[] { "caseSensitive" , "exactMatch", "substring", "startWith" })) {
        return BankRuleUtil.getFieldType(acbankrulet.getValueStr(rowIndex, "srcField"))
            .equals(BankRuleUtil.BankRuleFieldType.string.getValue());
      } else if (MacUtil.isIn(columnName, new String[] { "dateDiffAllow", "dateFormulaBtn", "dateDiff" })) {
        return BankRuleUtil.getFieldType(acbankrulet.getValueStr(rowIndex, "srcField"))
            .equals(BankRuleUtil.BankRuleFieldType.date.getValue());
      } else if (MacUtil.isIn(columnName, new String[] { "numDiffAllow", "numFormulaBtn", "numDiff" })) {
        return BankRuleUtil.getFieldType(acbankrulet.getValueStr(rowIndex, "srcField"))
            .equals(BankRuleUtil.BankRuleFieldType.number.getValue());
      }
    }
    return true;
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    if ("acbankrulet".equals(tableName)) {
    }
  }

  /**
   * Each tree is replaced rather than appended to, so calling this again cannot duplicate nodes.
   */
  private void updateTreeField() {
    srcFieldTree = new TreeComboData();
    srcFieldTree.addNode(new TreeComboNode("^v^", "", "--", ""));
    genTreeField(srcFieldTree, CawGlobal.getDDTable("acbanktrant"), ".");

    tarFieldTree = new TreeComboData();
    tarFieldTree.addNode(new TreeComboNode("^v^", "", "--", ""));
    genTreeField(tarFieldTree, CawGlobal.getDDTable("t"), ".");
  }

  private void genTreeField(TreeComboData fieldTree, DdTable ddTable, String separate) {
    // With "." the column nodes become children of the table node; with "_" they sit at the top
    // level. Every call here passes ".".
    String pKey = separate.equals("_") ? "" : ddTable.getName();
    fieldTree.addNode(new TreeComboNode(ddTable.getName(), "", CawGlobal.getMess(ddTable.getMess()), null));

    for (DdColumn col : ddTable.getColumn().values()) {
      // Skips system and built-in columns and the listed bookkeeping columns, which are not
      // offered as rule fields.
      if (col.isSys() || col.isBuildin() || isIn(col.getName(), new String[] { "id", "hId", "beId", "rev", "iRev",
          "expired", "reconciled", "reconDate", "reverse", "postStatus", "multiFlowId", "toAccId" }))
        continue;
      boolean isLookupField = false;
      CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
      // Columns whose default pattern is a lookup get a "_code" suffix, for example
      // "acbanktrant.x_code" for a lookup column x.
      if (pattern != null && (Object) pattern instanceof LookupPattern) {
        isLookupField = true;
      }
      String fKey = ddTable.getName() + separate + col.getName() + (isLookupField ? "_code" : "");
      fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(col.getMess()), fKey));

      // An amt column adds the pseudo-fields debit and credit, for example "acbanktrant.debit".
      // getTreeComboData treats these two names specially because no dictionary column backs them.
      if (col.getName().equals("amt")) {
        fKey = ddTable.getName() + separate + "debit";
        fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess("ce01_core.debit"), fKey));
        fKey = ddTable.getName() + separate + "credit";
        fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess("ce01_core.credit"), fKey));
      }
    }
  }

  /**
   * A string source field starts as an exact match; any other type starts with every match option
   * off. Date and number tolerances are cleared to false, "" and 0.
   */
  public void resetCondFields(SqlTable acbankrulet, int rowIndex) {
    acbankrulet.setValue(rowIndex, "caseSensitive", false);
    if (BankRuleUtil.getFieldType(acbankrulet.getValueStr(rowIndex, "srcField"))
        .equals(BankRuleUtil.BankRuleFieldType.string.getValue())) {
      acbankrulet.setValue(rowIndex, "exactMatch", true);
    } else {
      acbankrulet.setValue(rowIndex, "exactMatch", false);
    }
    acbankrulet.setValue(rowIndex, "substring", false);
    acbankrulet.setValue(rowIndex, "startWith", false);
    acbankrulet.setValue(rowIndex, "dateDiffAllow", false);
    acbankrulet.setValue(rowIndex, "dateFormula", "");
    acbankrulet.setValue(rowIndex, "dateDiff", 0);
    acbankrulet.setValue(rowIndex, "numDiffAllow", false);
    acbankrulet.setValue(rowIndex, "numFormula", "");
    acbankrulet.setValue(rowIndex, "numDiff", 0);
  }

  /**
   * Opens the formula editor on the row's current formula with a NUMBER return type. The offered
   * variables come from the row's source and target fields. The intersection cast makes the
   * callback lambda implement Serializable.
   */
  public void editFormula(int rowIndex, String formulaField) {
    SqlTable acbankrulet = getBankRulet();
    String formula = acbankrulet.getValueStr(rowIndex, formulaField);
    TreeComboData data = getTreeComboData(rowIndex);
    List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());
    FormulaUtil.openEditor(formula, userDatas, true, null,
        FormulaReturnType.NUMBER.getValue(), false, (DialogCallback & Serializable)(d -> {
      // Only an OK close writes back: the "formula" string from the result JSON goes into the
      // captured row and column, and the table is reloaded. Any other close leaves the formula as
      // it was.
      if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
        JSONObject ob = (JSONObject) d.getReturn().getResult();
        acbankrulet.setValue(rowIndex, formulaField, ob.getString("formula"));
        MacWebUtil.reloadEditTable("acbankrulet");
      }
    }));
  }

  /**
   * Builds the variable list offered in the formula editor from the row's source and target
   * fields. Both are stored as "table.field". For example, "acbanktrant.debit" gives a table node
   * "acbanktrant" and a variable "@D_acbanktrant_debit", the name under which BankRuleUtil's
   * formula (FormulaLib) reads the value. An empty or dot-less value adds nothing.
   */
  private TreeComboData getTreeComboData(int rowIndex) {
    TreeComboData data = new TreeComboData();

    SqlTable acbankrulet = getBankRulet();
    String srcField = acbankrulet.getValueStr(rowIndex, "srcField");
    String tarField = acbankrulet.getValueStr(rowIndex, "tarField");

    String tableName = "";
    String fieldName = "";
    // A value without a dot, such as "acbanktrant", splits into one part and adds no nodes.
    String[] tableField = srcField.split("\\.");
    if (tableField != null && tableField.length >= 2) {
      tableName = tableField[0];
      fieldName = tableField[1];
    }
    if (!tableName.isEmpty() && !fieldName.isEmpty()) {
      DdTable ddTable = CawGlobal.getDDTable(tableName);
      if (ddTable != null) {
        data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), tableName));
        String keyValue = tableName + "_" + fieldName;
        if (MacUtil.isIn(fieldName, new String[] { "debit", "credit" })) {
          String messCode = fieldName.equals("debit") ? "ce01_core.debit" : "ce01_core.credit";
          data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(messCode), "@D_" + keyValue));
        } else {
          // The suffix is stripped only for the dictionary lookup. keyValue keeps it, so
          // "t.x_code" looks up column x but yields the variable "@D_t_x_code".
          if (fieldName.endsWith("_code")) {
            fieldName = fieldName.replace("_code", "");
          }
          DdColumn col = ddTable.getColumn().get(fieldName);
          if (col != null) {
            data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(col.getMess()), "@D_" + keyValue));
          }
        }
      }
    }

    // Repeats the source-field steps for the target field, adding its nodes to the same tree.
    tableName = "";
    fieldName = "";
    tableField = tarField.split("\\.");
    if (tableField != null && tableField.length >= 2) {
      tableName = tableField[0];
      fieldName = tableField[1];
    }
    if (!tableName.isEmpty() && !fieldName.isEmpty()) {
      DdTable ddTable = CawGlobal.getDDTable(tableName);
      if (ddTable != null) {
        data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), tableName));
        String keyValue = tableName + "_" + fieldName;
        if (MacUtil.isIn(fieldName, new String[] { "debit", "credit" })) {
          String messCode = fieldName.equals("debit") ? "ce01_core.debit" : "ce01_core.credit";
          data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(messCode), "@D_" + keyValue));
        } else {
          if (fieldName.endsWith("_code")) {
            fieldName = fieldName.replace("_code", "");
          }
          DdColumn col = ddTable.getColumn().get(fieldName);
          if (col != null) {
            data.addNode(new TreeComboNode(keyValue, "", CawGlobal.getMess(col.getMess()), "@D_" + keyValue));
          }
        }
      }
    }
    return data;
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    // Handles the answer to the prompt from askOpenRecord. YES reads the rule whose id was stored
    // in openRecordId and refreshes the main view. Any other answer writes resetId into resetField
    // and refreshes that one field, for example restoring bankId 3 after a declined change to 7.
    if ("askOpenRecord".equals(dialogName)) {
      DialogObject.DialogStatus status = dialog.getCloseStatus();
      if ("YES".equals(status.name())) {
        long openRecordId = ConvertLib.toLong(getVariable("openRecordId"));
        getModuleController().readRecord(openRecordId);
        WebUtil.update(new String[] { "mainView" });
      } else {
        String resetField = ConvertLib.toString(getVariable("resetField"));
        long resetId = ConvertLib.toLong(getVariable("resetId"));
        getMainData().setValue(1, resetField, resetId);
        WebUtil.update(new String[] { getMTName() + "_" + resetField });
      }
    }
  }

  /**
   * Looks for the first acbankrule with the same bankId and accId. If one exists, its id is stored
   * for dialogCallback and the user is asked with its code followed by the askOpenExistRecord
   * message.
   */
  private void askOpenRecord() {
    long bankId = getMainData().getLong(1, "bankId");
    long accId = getMainData().getLong(1, "accId");
    if (bankId > 0 && accId > 0) {
      String cond = "bankId = " + bankId + " and accId = " + accId;
      SqlTable acbankrule = ErpQueryUtil.searchDataByCond("acbankrule", cond, 1);
      if (acbankrule != null && acbankrule.size() > 0) {
        String code = acbankrule.getValueStr(1, "code");
        setVariable("openRecordId", acbankrule.getLong(1, "id"));
        WebUtil.askif("askOpenRecord", null, code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
      }
    }
  }

  /**
   * The code comes from FinanceUtil.genBankRuleCode applied to the main data and is written to row
   * 1, the single main row.
   */
  private void genCode() {
    SqlTable bankrule = getMainData();
    String code = FinanceUtil.genBankRuleCode(bankrule);
    getMainData().setValue(1, "code", code);
  }
}
