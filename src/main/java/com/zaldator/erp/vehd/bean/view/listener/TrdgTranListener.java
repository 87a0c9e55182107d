/*
 * Adds delivery tracking to a trade transaction view. After create, read or refresh, it publishes
 * the enableVehd and enablePartial flags and adds an isDelivered Boolean field to both the main
 * data and the footer. For a saved record it also asks the VDS service which footer rows are
 * delivered and marks them. Header changes to deliveryRequire are copied to footer rows that are
 * not yet delivered, and new or lookup-filled footer rows inherit the header value. The controller
 * set in controllerInitialized must exist before any other method runs.
 */
package com.zaldator.erp.vehd.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vehd.bean.query.VdsBeanUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public class TrdgTranListener implements ModuleViewListener, Serializable {

  private static final long serialVersionUID = 1L;

  ModuleController controller;

  @Override
  public void controllerInitialized(ViewController rootController) {
    controller = (ModuleController) rootController;
    EditTableModel tableModel = getTableModel(getFTName());
    if (tableModel != null) {
      tableModel.addListener(new BsFlowSourceActionListener());
    }
  }

  @Override
  public void afterCreated(ModuleAction action) {
    initBsVehdModule();
  }

  @Override
  public void afterRead(ModuleAction action) {
    initBsVehdModule();
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    initBsVehdModule();
  }

  /**
   * Runs after each create, read and refresh. The isDelivered field is added before it is read or
   * written, so later lookups on that column find it.
   */
  private void initBsVehdModule() {
    controller.setVariable("enableVehd", isEnableVehd());
    controller.setVariable("enablePartial", isEnablePartial());

    SqlTable mainData = getMainData();
    SqlTable footer = getMainFooter();

    mainData.addField(new SqlTableField("isDelivered", Boolean.class));
    footer.addField(new SqlTableField("isDelivered", Boolean.class));

    // An id of 0 marks an unsaved record, which has no delivery history, so the service is not
    // called.
    if (getMainData().getLong(1, "id") != 0) {

      long beId = controller.getBeId();
      // uId stays 0 when the context has no logged-in user.
      long uId = 0;

      UserDto user = CawContext.getUser();
      if (user != null) {
        uId = user.getUid();
      }

      // In partial mode each footer row is marked on its own. Otherwise the whole document is
      // marked when any delivery row exists.
      if (isEnablePartial()) {
        SqlTable result = VdsBeanUtil.getDeliveryFooter(beId, uId, controller.getModule(),
            getMainData().getLong(1, "id"), getFTName());

        if (result != null && result.size() > 0) {
          for (int i = 1; i <= footer.size(); i++) {
            // seek compares footer row i's id with the ids in the result and returns -1 when there
            // is no match. For example, footer row 3 with id 42 is marked when the result contains
            // a row with id 42.
            int rec = MacSqlTableLib.seek(result, new String[]{"id"}, footer, new String[]{"id"},
                i);
            if (rec != -1) {
              footer.setValue(i, "isDelivered", true);
            }
          }
        }

      } else {
        SqlTable result = VdsBeanUtil.getDeliveryFooter(beId, uId, controller.getModule(),
            getMainData().getLong(1, "id"), getFTName());

        if (result != null && result.size() > 0) {
          mainData.setValue(1, "isDelivered", true);
        }
      }
    }

  }

  public boolean isBeEnableVehd() {
    return MacUtil.isBePluginSettingEnabled(controller.getBeId(), "vehDelivery");
  }

  public boolean isEnablePartial() {
    return true;
  }

  public boolean isEnableVehd() {
    // Returns true only when the trade module setting's vehDelivery and the business entity plugin
    // setting are both on. A missing or empty setting gives false.
    SqlTable viewSetting = TradeUtil.getTradeModuleSetting(controller.getBeId(), controller.getModule());
    if (viewSetting != null && viewSetting.size() > 0) {
      return viewSetting.getBoolean(1, "vehDelivery") && isBeEnableVehd();
    }
    return false;
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    String MTName = controller.getEntity().getMainTableName();
    // Reacts only to the header field whose component id is the main table name followed by
    // _deliveryRequire.
    if ((MTName + "_deliveryRequire").equals(component.getId())) {
      SqlTable mainData = getMainData();
      SqlTable footer = getMainFooter();

      for (int i = 1; i <= footer.size(); i++) {
        // In partial mode, rows already delivered keep their own deliveryRequire value.
        if (!isEnablePartial() || !footer.getBoolean(i, "isDelivered")) {
          footer.setValue(i, "deliveryRequire", mainData.getBoolean(1, "deliveryRequire"));
        }
      }
      // Reloads the footer table so the copied values show on screen.
      MacWebUtil.reloadEditTable("mainFooter");
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
  }

  /**
   * Table models are kept in the controller variable cawTableModel, keyed by table name. Returns
   * null when that map is missing or has no entry for the name.
   */
  public EditTableModel getTableModel(String tableName) {
    Map<String, EditTableModel> map = (Map<String, EditTableModel>) controller
        .getVariable("cawTableModel");
    if (map == null) {
      return null;
    }
    return map.get(tableName);
  }

  /**
   * Returns an empty string when the mainFooterName variable is unset or empty.
   */
  public String getFTName() {
    if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(controller.getVariable("mainFooterName"));
    }
    return "";
  }

  public SqlTable getMainData() {
    return controller.getEntity().getMainData();
  }

  public SqlTable getMainFooter() {
    return controller.getEntity().getData(getFTName());
  }

  class BsFlowSourceActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult,
        int rowIndex) {
      // A footer row filled from a lookup takes the header's deliveryRequire value.
      if (tableName.equals(getFTName())) {
        getMainFooter().setValue(tarIndex, "deliveryRequire", getMainData().getBoolean(1, "deliveryRequire"));
      }
    }

    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
      if (tableName.equals(getFTName()) && "deliveryRequire".equals(columnName)) {
        // In partial mode, a delivered row cannot change its deliveryRequire.
        return isEnablePartial() && !getMainFooter().getBoolean(rowIndex, "isDelivered");
      }
      return true;
    }

    @Override
    public boolean isCellVisible(String tableName, String columnName) {

      return true;
    }

    @Override
    public void afterAction(TableAction action) {
      EditTable table = action.getEditTable();
      // Only added rows are handled, and getNewIndex gives the index of the new row.
      if (TableAction.ActionType.addRow.equals(action.getActionType())
          || TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
        footerDefault(table.getTableName(), table.getNewIndex());
      }
    }

    public void footerDefault(String tableName, int rowIndex) {
      if (tableName.equals(getFTName())) {
        // Copies the raw header value with getValue, not a converted Boolean.
        getMainFooter().setValue(rowIndex, "deliveryRequire", getMainData().getValue(1, "deliveryRequire"));
      }
    }
  }
}
