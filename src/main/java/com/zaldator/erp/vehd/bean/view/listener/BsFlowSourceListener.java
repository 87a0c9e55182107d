/*
 * Ties a footer's vehDelivery column to its isInventory column and to a plugin setting of the
 * business entity. Once the controller is ready, an inner table listener is attached that sends
 * the table's editable, visible and after-action callbacks back to this class. Whenever
 * isInventory is unticked, the row's vehDelivery is cleared, whether by a single cell edit or by a
 * select-all toggle. After every create, read and refresh, the plugin flag is published as the
 * view variable enableVehd.
 */
package com.zaldator.erp.vehd.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vehd.bean.query.VdsBeanUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class BsFlowSourceListener extends MacModuleRecordViewListener implements Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public void controllerInitialized(ViewController rootController) {
    // The controller must be stored before getTableModel runs. If no model is registered under the
    // footer name, no listener is attached and none of the cell rules below take effect.
    controller = (ModuleController) rootController;
    EditTableModel tableModel = getTableModel(getFTName());
    if (tableModel != null) {
      tableModel.addListener(new BsFlowSourceActionListener());
    }
  }

  /**
   * Acts only on edits in the EditTable whose id is bsflowsource. The edited row id is turned into
   * a row index through that table's model.
   */
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();

      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if ("bsflowsource".equals(component.getId())) {
        if ("isInventory".equals(columnName)) {
          SqlTable footer = getMainFooter();
          // Unticking isInventory clears vehDelivery on the same row, so a non-inventory row never
          // keeps a delivery flag.
          if (!footer.getBoolean(rowIndex, "isInventory")) {
            footer.setBoolean(rowIndex, "vehDelivery", false);
          }
        } else if ("vehDelivery".equals(columnName)) {
          SqlTable footer = getMainFooter();
          if (!footer.getBoolean(rowIndex, "vehDelivery")) {
          }
        }
      }
    }
  }

  public boolean isEnableVehd() {
    // The setting is read for the current business entity on each call, so no value is cached
    // between calls.
    return MacUtil.isBePluginSettingEnabled(getBeId(), "vehDelivery");
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

    // Both conditions must hold. For example, a row whose module is a VDS trade but whose
    // isInventory is false stays read-only for vehDelivery.
    if ("vehDelivery".equals(columnName)) {
      return VdsBeanUtil.isVdsTrade(getMainFooter().getString(rowIndex, "module"))
          && getMainFooter().getBoolean(rowIndex, "isInventory");
    }
    // allowNegaQty is locked only on rows whose module is exactly vds. Every other column not
    // handled above stays editable.
    if ("allowNegaQty".equals(columnName) && getMainFooter().getString(rowIndex, "module")
        .equals("vds")) {
      return false;
    }
    return true;
  }

  @Override
  public boolean footerCellVisible(String tableName, String columnName) {

    // The vehDelivery column is hidden completely when the plugin setting is off.
    if ("vehDelivery".equals(columnName)) {
      return isEnableVehd();
    }
    return true;
  }

  @Override
  public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
    // The base class handles the action first. The footer is then adjusted only on
    // selectAllChange, and the column comes from the table's current cell.
    super.afterFooterAction(tableName, actionType);
    UIComponent comp = WebUtil.findComponent(tableName);
    if (comp != null && comp instanceof EditTable) {
      EditTable eTable = (EditTable) comp;
      String columnName = eTable.getCellColumnName();

      if (actionType.equals(TableAction.ActionType.selectAllChange)) {
        if ("isInventory".equals(columnName)) {
          SqlTable data = getMainFooter();
          // SqlTable rows are indexed from 1, so the loop runs from 1 to size inclusive.
          for (int i = 1; i <= data.size(); i++) {
            if (!data.getBoolean(i, columnName)) {
              data.setBoolean(i, "vehDelivery", false);
            }
          }
        } else if ("vehDelivery".equals(columnName)) {
          SqlTable data = getMainFooter();
          for (int i = 1; i <= data.size(); i++) {
            if (!data.getBoolean(i, columnName)) {
            }
          }
        }

        // Refreshes the table so the cleared vehDelivery values show on screen.
        eTable.fireTableDataChanged();
      }
    }
  }

  /**
   * Forwards each table callback to the outer listener's footer methods. It is serializable
   * because the table model holds it.
   */
  class BsFlowSourceActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
      return footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean isCellVisible(String tableName, String columnName) {
      return footerCellVisible(tableName, columnName);
    }

    @Override
    public void afterAction(TableAction action) {
      afterFooterAction(action.getEditTable().getTableName(), action.getActionType());
    }
  }

  @Override
  public void afterCreated(ModuleAction action) {
    setVariable("enableVehd", isEnableVehd());
  }

  @Override
  public void afterRead(ModuleAction action) {
    setVariable("enableVehd", isEnableVehd());
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    setVariable("enableVehd", isEnableVehd());
  }
}
