/*
 * Shows a dialog where the user picks origins and trade modules, then hands the chosen rows back
 * to the caller. On initialization it reads beId and a JSON originSetting parameter and copies
 * those rows into a freshly built originSetting table. It builds moduleList by joining the sales,
 * purchase and stock transaction settings, falling back to preset module lists when a setting is
 * null. A shared table listener and valueChange tie each row's two flags to its "choose" column:
 * the flags can be edited only while the row is chosen, and they are cleared when it is unchosen.
 * On "apply", unchosen rows are deleted from both tables, and the tables are returned through
 * closeDialog.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgBatchPriceDescNApv")
@ViewScoped
public class BatchPriceDescNApv extends ViewBean {

  private static final long serialVersionUID = 2116602550692558479L;

  /**
   * Columns come from initTableStru, and the table is rebuilt on every initialized call. Rows are
   * filled from the caller's originSetting parameter.
   */
  private SqlTable originSetting;

  /**
   * Holds rows in sales, purchase, stock order, plus the choose, moduleMess and two update flag
   * columns added after the join.
   */
  private SqlTable moduleList;

  /**
   * Read from the dialog's "beId" parameter and passed to each TradeUtil setting lookup.
   */
  private long beId = 0;

  public SqlTable getModuleList() {
    return moduleList;
  }

  public void setModuleList(SqlTable moduleList) {
    this.moduleList = moduleList;
  }

  public SqlTable getOriginSetting() {
    return originSetting;
  }

  public void setOriginSetting(SqlTable originSetting) {
    this.originSetting = originSetting;
  }

  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public void initialized() {
    super.initialized();
    beId = ConvertLib.toLong(getController().getParam("beId"));

    // The caller sends this parameter as a JSON string. A null or empty result is skipped by the
    // check below, which leaves originSetting with no rows.
    SqlTable originSettingData = MacJSONUtil.jsonToObject(ConvertLib.toString(
        getController().getParam("originSetting")), SqlTable.class);

    // Must run before copying, because copyRow writes into originSetting and this call replaces
    // any earlier table with an empty one.
    initTableStru();
    if (originSettingData != null && originSettingData.size() > 0) {
      // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive and copies every row
      // at the same position.
      for (int rec = 1; rec <= originSettingData.size(); rec++) {
        SqlTableLib.copyRow(rec, originSettingData, originSetting);
      }
    }

    SqlTable salesTran = TradeUtil.getSalesTranSetting(beId);
    // When there is no stored setting, a two-column id/module table is built from the preset sales
    // modules.
    if (salesTran == null) {
      salesTran = new SqlTable();
      salesTran.addField(new SqlTableField("id", Long.class));
      salesTran.addField(new SqlTableField("module", String.class));
      for (String module : MacUtil.getPreSettingModule("tradeType", "sales").keySet()) {
        salesTran.addRow();
        // After addRow, size() is the index of the new row, so it gives both the target row and
        // the id. For example, the third preset module goes into row 3 with id 3.
        salesTran.setValue(salesTran.size(), "id", salesTran.size());
        salesTran.setValue(salesTran.size(), "module", module);
      }
    }

    SqlTable purchaseTran = TradeUtil.getPurchaseTranSetting(beId);
    // Same fallback for purchase modules, with ids starting again at 1 in this table.
    if (purchaseTran == null) {
      purchaseTran = new SqlTable();
      purchaseTran.addField(new SqlTableField("id", Long.class));
      purchaseTran.addField(new SqlTableField("module", String.class));
      for (String module : MacUtil.getPreSettingModule("tradeType", "purchase").keySet()) {
        purchaseTran.addRow();
        purchaseTran.setValue(purchaseTran.size(), "id", purchaseTran.size());
        purchaseTran.setValue(purchaseTran.size(), "module", module);
      }
    }

    SqlTable stkTran = TradeUtil.getStockTranSetting(beId);
    // Same fallback for stock modules.
    if (stkTran == null) {
      stkTran = new SqlTable();
      stkTran.addField(new SqlTableField("id", Long.class));
      stkTran.addField(new SqlTableField("module", String.class));
      for (String module : MacUtil.getPreSettingModule("tradeType", "stock").keySet()) {
        stkTran.addRow();
        stkTran.setValue(stkTran.size(), "id", stkTran.size());
        stkTran.setValue(stkTran.size(), "module", module);
      }
    }

    // The structure is taken from salesTran, so the purchase and stock rows are appended into
    // sales' columns, in that order.
    moduleList = salesTran.genEmptyTable();
    SqlTableLib.append(moduleList, salesTran);
    SqlTableLib.append(moduleList, purchaseTran);
    SqlTableLib.append(moduleList, stkTran);
    // These columns are added after the join, so no source table needs them. The dialog fills them
    // in.
    moduleList.addField(new SqlTableField("choose", boolean.class));
    moduleList.addField(new SqlTableField("moduleMess", String.class));
    moduleList.addField(new SqlTableField("updatePriceOrigin", boolean.class));
    moduleList.addField(new SqlTableField("updateDescOrigin", boolean.class));

    for (int rec = 1; rec <= moduleList.size(); rec++) {
      Module module = CawGlobal.getModule(moduleList.getValueStr(rec, "module"));
      // moduleMess is set only for modules that CawGlobal resolves. Other rows keep the column
      // unset.
      if (module != null) {
        moduleList.setValue(rec, "moduleMess", module.getMess());
      }
    }

    // Each table model gets its own listener instance. Both instances read the outer bean's
    // tables.
    getTableModel("originSetting").addListener(new ActionListener());
    getTableModel("moduleList").addListener(new ActionListener());
  }

  /**
   * Serializable because it is held by a view-scoped bean's table models. Its methods read and
   * write the enclosing bean's tables.
   */
  class ActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
      // For either table, the two flag columns are editable only while that row's choose is true.
      // Every other column and table returns true.
      if (tableName.equals("originSetting")) {
        if (columnName.equals("priceNonApproved") || columnName.equals("descNonApproved")) {
          return originSetting.getBoolean(rowIndex, "choose");
        }
      } else if (tableName.equals("moduleList")) {
        if (columnName.equals("updatePriceOrigin") || columnName.equals("updateDescOrigin")) {
          return moduleList.getBoolean(rowIndex, "choose");
        }
      }
      return true;
    }

    @Override
    public void afterAction(TableAction action) {
      EditTable table = action.getEditTable();
      // Reacts only to the select-all toggle on these two tables. Single-cell changes are handled
      // in valueChange.
      if (!MacUtil.isIn(table.getTableName(), new String[]{"originSetting", "moduleList"})
          || !action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
        return;
      }
      UIComponent comp = WebUtil.findComponent(table.getTableName());
      // Refreshes the on-page table found by its name. Then every row whose choose is false gets
      // both flags set to that value, which clears them.
      if (comp != null && comp instanceof EditTable) {
        ((EditTable) comp).fireTableDataChanged();
        if (table.getTableName().equals("originSetting")) {
          for (int rec = 1; rec <= originSetting.size(); rec++) {
            if (!originSetting.getBoolean(rec, "choose")) {
              originSetting.setValue(rec, "priceNonApproved", originSetting.getBoolean(rec, "choose"));
              originSetting.setValue(rec, "descNonApproved", originSetting.getBoolean(rec, "choose"));
            }
          }
        } else {
          for (int rec = 1; rec <= moduleList.size(); rec++) {
            if (!moduleList.getBoolean(rec, "choose")) {
              moduleList.setValue(rec, "updatePriceOrigin", moduleList.getBoolean(rec, "choose"));
              moduleList.setValue(rec, "updateDescOrigin", moduleList.getBoolean(rec, "choose"));
            }
          }
        }
      }
    }
  }

  /**
   * Defines the column layout that the copied origin rows and the listeners rely on.
   */
  public void initTableStru() {
    originSetting = new SqlTable();
    originSetting.addField(new SqlTableField("choose", Boolean.class));
    originSetting.addField(new SqlTableField("origin", String.class));
    originSetting.addField(new SqlTableField("originMess", String.class));
    originSetting.addField(new SqlTableField("originMessCode", String.class));
    originSetting.addField(new SqlTableField("priceNonApproved", Boolean.class));
    originSetting.addField(new SqlTableField("descNonApproved", Boolean.class));
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    // A TableDeleteAdapter removes each row where condition() is true, with srcRow as the row
    // being tested. Only chosen rows are kept, and the bean's own tables are changed in place
    // before being returned.
    if ("apply".equals(actionCommand)) {
      Map<String, Object> obj = new HashMap<>();
      ITableDelete delete = new TableDeleteAdapter(originSetting) {
        @Override
        public boolean condition() {
          return !originSetting.getBoolean(srcRow, "choose");
        }
      };
      delete.action();
      obj.put("originSetting", originSetting);

      delete = new TableDeleteAdapter(moduleList) {
        @Override
        public boolean condition() {
          return !moduleList.getBoolean(srcRow, "choose");
        }
      };
      delete.action();
      obj.put("moduleList", moduleList);

      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
      return;
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // Handles single-cell edits. When a row's choose turns false, its two flags are forced to
    // false, matching what afterAction does for select-all.
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      // The edited cell gives a row id, and the model turns it into the 1-based row index that the
      // table uses.
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if ("originSetting".equals(tableName)) {
        if (columnName.equals("choose") && !ConvertLib.toBoolean(vce.getNewValue())) {
          originSetting.setBoolean(rowIndex, "priceNonApproved", false);
          originSetting.setBoolean(rowIndex, "descNonApproved", false);
        }
      } else if ("moduleList".equals(tableName)) {
        if (columnName.equals("choose") && !ConvertLib.toBoolean(vce.getNewValue())) {
          moduleList.setBoolean(rowIndex, "updatePriceOrigin", false);
          moduleList.setBoolean(rowIndex, "updateDescOrigin", false);
        }
      }
    }
  }

}
