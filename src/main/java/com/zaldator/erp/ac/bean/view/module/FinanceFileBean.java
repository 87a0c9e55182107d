/*
 * Backs the finance settings view, which holds one settings record per business entity plus a
 * "finfooter" table with a row per eligible module. initialized builds the eligible module list
 * once. afterCreated, afterRead and afterRefresh then call prepareData, which fills a row for each
 * listed module and moves rows for unlisted modules into financefooterNotInMenuData so the grid
 * shows only listed ones. beforeSave puts those held rows back and stamps the business entity id
 * on every row. valueChange keeps the reverse-code and account-description flags consistent, and
 * lookupParameter narrows account lookups to the current chart of accounts set.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.MessComboOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acFinanceFile")
@ViewScoped
public class FinanceFileBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;
  /**
   * Module choices per footer table, keyed by table name. Only "finfooter" is filled, by
   * initialized, and that list decides both which rows prepareData keeps and what
   * getFinanceFooterModuleList returns.
   */
  private Map<String, List<MessComboOption>> moduleOptions = new HashMap<>();
  // footer rows whose module is not in the menu list; held aside and restored before save
  private SqlTable financefooterNotInMenuData = new SqlTable();

  @Override
  protected void initialized() {
    super.initialized();
    moduleOptions.clear();
    // A menu code is listed only when all of these hold: its nav menu and module exist, the module
    // uses approval and business entities, and the menu grants both SAVE and SAVE_NEW. The
    // module's noNeedCheckEmptyFooter param must also not be true, and it must have a non-empty
    // mainFooter param while matching the ce01_ac app module. Every other path returns false.
    moduleOptions.put("finfooter", MacBeanUtil.createModuleList(new MenuFilter() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isMenuIncluded(String code) {
        if (CawGlobal.getNavMenu(code) == null) {
          return false;
        }
        MenuItemConfig menu = CawGlobal.getNavMenu(code);
        if (menu == null) {
          return false;
        }
        String moduleName = menu.getModule();
        Module module = CawGlobal.getModule(moduleName);
        if (!(module != null && module.isUseApv() && module.isUseBe()
            && menu.withFunc(ModuleFuncRight.SAVE) && menu.withFunc(ModuleFuncRight.SAVE_NEW))) {
          return false;
        }
        if (module != null && ConvertLib
            .toBoolean(module.getParam().get("noNeedCheckEmptyFooter"))) {
          return false;
        }
        if (module != null && module.getParam().containsKey("mainFooter")) {
          if (!MacUtil.matchAppModule(moduleName, "ce01_ac")) {
            return false;
          }
          return !StringLib
              .isEmpty(module.getParam().get("mainFooter").toString());
        }
        return false;
      }
    }));
  }

  @Override
  public void afterCreated(ModuleAction action) {
    // One finance file is kept per business entity: if one already exists, creating opens that
    // record instead of a new one, and this branch does not call prepareData itself.
    SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
    if (financeFile != null) {
      Long id = financeFile.getLong(1, "id");
      getModuleController().readRecord(id);
      WebUtil.update(new String[] {"mainView"});
    } else {
      super.afterCreated(action);
      prepareData(action);
    }
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // prepareData runs only when the read reports a true status, which defaults to false, so an
    // unsuccessful read leaves the footer untouched.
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
    SqlTable financeFooter = this.getEntity().getData("finfooter");
    // moduleMess is a display column holding each module's label for the grid.
    financeFooter.addField(new SqlTableField("moduleMess", String.class));

    // Indexes footer rows by module code so each listed module is found with one seek instead of a
    // scan.
    TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(financeFooter) {

      @Override
      public String getIndexKey() {
        return src.getString(srcRow, "module");
      }
    };
    footerIndex.action();

    for (ComboOption moduleOption : (List<ComboOption>) (List) getFinanceFooterModuleList()) {
      String module = moduleOption.getValue().toString();
      int rowIndex = footerIndex.seek(module);
      // seek gives a row number below 1 when the module has no row yet. A new row starts with
      // emptyFooter 0 and gets its sub-footer key from MacUtil.genSubFooterkey.
      if (rowIndex < 1) {
        rowIndex = financeFooter.addRow();
        financeFooter.setValue(rowIndex, "module", module);
        financeFooter.setValue(rowIndex, "emptyFooter", 0);
        MacUtil.genSubFooterkey(rowIndex, financeFooter);
      }
      // Falls back to the raw module code as the label when the module is not registered.
      if (CawGlobal.getModule(module) != null) {
        financeFooter.setValue(rowIndex, "moduleMess", CawGlobal.getModule(module).getMess());
      } else {
        financeFooter.setValue(rowIndex, "moduleMess", module);
      }
    }
    // Rows whose module is absent from the list are moved aside so the grid shows only listed
    // modules.
    financefooterNotInMenuData = financeFooter.genEmptyTable();
    for (int rec = 1; rec <= financeFooter.size(); rec++) {
      boolean exists = false;
      for (ComboOption option : (List<ComboOption>) (List) getFinanceFooterModuleList()) {
        if (financeFooter.getValueStr(rec, "module")
            .equals(ConvertLib.toString(option.getValue()))) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        SqlTableLib.copyRow(rec, financeFooter, financefooterNotInMenuData);
        financeFooter.deleteRow(rec);
        // deleteRow shifts later rows up, so rec steps back to recheck the same index. For
        // example, with rows 1 to 3 and row 2 unlisted, row 3 becomes row 2 and is checked next.
        rec--;
      }
    }

    // The suffix field is editable only when reverseCodeRule is "suffix"; valueChange keeps this
    // in step after edits.
    WebUtil.setDisabled(!"suffix".equals(this.getMainData().getString(1, "reverseCodeRule")),
        new String[] {"financefile_reverseCodeSuffix"});

    MacBeanUtil.customizedBeSelect(this.getModule(), getBeId());
    this.setVariable("enabledBudget", SFUtil.isFlagEnable("l"));
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
    SqlTable trdgfooter = this.getEntity().getData("finfooter");
    // Held rows are appended back and the holder is cleared, so a second save without a new
    // prepareData does not add them twice.
    if (financefooterNotInMenuData != null && financefooterNotInMenuData.size() > 0) {
      for (int rec = 1; rec <= financefooterNotInMenuData.size(); rec++) {
        SqlTableLib.copyRow(rec, financefooterNotInMenuData, trdgfooter);
      }
      financefooterNotInMenuData.clear();
    }
    // the rows belong to the file's business entity, as FinanceFileObjectHandler keeps them
    for (int rec = 1; rec <= trdgfooter.size(); rec++) {
      trdgfooter.setValue(rec, "beId", this.getMainData().getLong(1, "beId"));
    }
  }

  /**
   * This override and those further down only call the inherited versions, so validation, action,
   * dialog and footer grid handling are those of MacModuleBean.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();
    if (id.equals("financefile_reverseCodeRule")) {
      String reverseOption = this.getMainData().getString(1, "reverseCodeRule");
      // Switching to "generate" clears any suffix already typed, since the field is disabled for
      // every rule other than "suffix".
      if ("generate".equals(reverseOption)) {
        this.getMainData().setString(1, "reverseCodeSuffix", "");
      }
      WebUtil.setDisabled(!"suffix".equals(reverseOption),
          new String[] {"financefile_reverseCodeSuffix"});
      WebUtil.update(new String[] {"financefile_reverseCodeSuffix"});
    } else if (MacUtil.isIn(id, new String[] {super.getMTName() + "_useAccDescToBDesc"})) {
      WebUtil.update(new String[] {"general"});

    } else if (MacUtil
        .isIn(id, new String[] {super.getMTName() + "_useAccDescToBDescEmpty"})) {
      // At least one of useAccDescToBDescEmpty and useAccDescToBDescNotEmpty stays true: clearing
      // one while the other is off turns the other back on and refreshes its component.
      if (!this.getMainData().getBoolean(1, "useAccDescToBDescEmpty")
          && !this.getMainData().getBoolean(1, "useAccDescToBDescNotEmpty")) {
        this.getMainData().setValue(1, "useAccDescToBDescNotEmpty", true);
        WebUtil.update(new String[] {super.getMTName() + "_useAccDescToBDescNotEmpty"});
      }

    } else if (MacUtil
        .isIn(id, new String[] {super.getMTName() + "_useAccDescToBDescNotEmpty"})) {
      // Mirror of the branch above, for when the NotEmpty checkbox is the one cleared.
      if (!this.getMainData().getBoolean(1, "useAccDescToBDescEmpty")
          && !this.getMainData().getBoolean(1, "useAccDescToBDescNotEmpty")) {
        this.getMainData().setValue(1, "useAccDescToBDescEmpty", true);
        WebUtil.update(new String[] {super.getMTName() + "_useAccDescToBDescEmpty"});
      }
      } else if (MacUtil.isIn(id, new String[] {super.getMTName() + "_useAdjExAcc"})) {
        WebUtil.update(new String[] {"general"});
      }
  }
  
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    // The parameter's condition list may be null, so an empty list is attached before any
    // condition is added.
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }
    // nCtrlChacc lookups list only accounts in this file's chart of accounts set.
    if ("nCtrlChacc".equals(event.getLookupAction().getLookupType())) {
      param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId",
          "=", getCoaSetId() + ""));
    }
    // The other debit and credit account pickers offer only bank or cash accounts from the current
    // chart of accounts set, with profitLoss and adjExAcc both 0.
    if (MacUtil.isIn(event.getComponentId(), new String[] {"financefile_otherDrAccId", "financefile_otherCrAccId"}) ) {
    	
    	param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId",
    			"=", getCoaSetId() + ""));
    	
    	param.getAppendConds().add(ErpQueryUtil.simpleCond("(bankAcc = 1 or cashAcc = 1)"));
    	
    	param.getAppendConds().add(ErpQueryUtil.simpleCond("profitLoss",
    			"=", "0"));
    	
    	param.getAppendConds().add(ErpQueryUtil.simpleCond("adjExAcc",
    			"=", "0"));
    }

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
  }

  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  @Override
  public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
    return super.getFooterComboOption(tableName, rowIndex, columnName);
  }

  /**
   * Returns the list built in initialized, or null if that has not run yet.
   */
  public List<MessComboOption> getFinanceFooterModuleList() {
    return this.moduleOptions.get("finfooter");

  }
}
