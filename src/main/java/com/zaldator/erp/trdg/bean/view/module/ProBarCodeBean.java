/*
 * Backs a view-scoped page that links a product to bar codes. It keeps lot-number switches as view
 * variables: resetProInfo sets useLotno, useLotnoLot and lotnoLookupType from business-entity and
 * product settings, and prepareForData sets qtyDecimal. These variables shape the lookup
 * conditions on the detail table "mainFooter", the parameters of the generation dialog, and how
 * returned rows are filled. The btn_genByExStock command opens that dialog, and dialogCallback
 * handles its result by writing generated bar code strings into detail rows. A product change
 * recomputes the switches and, if a product was already set, clears the detail rows.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgProBarCode")
@ViewScoped
public class ProBarCodeBean extends MacModuleBean {
  private static final long serialVersionUID = 1L;

  @Override
  protected boolean beforeSaveAction(ModuleAction action) {
    // The product's code, looked up by proId, is written into the main "code" field on every save,
    // so the code always follows the chosen product.
    getMainData().setValue(1, "code",
        StLookupLib.getDto("pro", getMainData().getLong(1, "proId")).getCode());
    return super.beforeSaveAction(action);
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    // A new record starts with proId 0, so unit lookups return nothing until a product is picked.
    getMainData().setValue(1, "proId", 0);
  }

  @Override
  protected void prepareForData() {
    // The barCode field is added after the parent loads the data, so resetProInfo has a column to
    // fill.
    super.prepareForData();
    // 添加字段，用于显示追踪码
    getMainData().addField(new SqlTableField("barCode", String.class));
    // 获取款品信息
    resetProInfo(getMainData().getLong(1, "proId"));
    // 设置数据精度
    setVariable("qtyDecimal", TradeUtil.getQtyStkDecimal(getBeId()));
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    // Extra conditions apply only to lookups opened from the detail table.
    if ("mainFooter".equals(event.getComponentId())) {
      // 计量单位
      if (event.getLookupAction().getFrom().equals("barCodeUnitId")) {
        // 限制与款品有关联关系的计量单位
        long proId = getMainData().getLong(1, "proId");
        if (proId == 0) {
          // The condition 1 = 2 never matches, so with no product the unit lookup is empty.
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        } else {
          // This allows only units that have a price row for this product. proId is a long, so the
          // text built here holds only digits.
          appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from price where #unit#.id = price.unitId and price.hId = " + proId + ")"));
        }
      } else if (MacUtil.isIn(event.getStSearch(), "lotcost", "lotcostDup")) {
        // 现有批号
        long proId = getMainData().getLong(1, "proId");
        // Products kept separately per business entity are limited to the current beId.
        if (MacUtil.isBESeparate("pro") ) {
          appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        }
        appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
        appendConds.add(ErpQueryUtil.simpleCond("proId", "=", proId + ""));
        // The lot search gets the module, the current record id, today's date and location 0 as
        // parameters.
        param.addParam("tranType", this.getModule());
        param.addParam("tranId", getMainData().getValueStr(1, "id"));
        param.addParam("asAt", ConvertLib.toString(DateLib.getCurDate()));
        param.addParam("locId", 0);
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    // Remark dialogs are named with the prefix remprobarcode_, and their result is loaded into the
    // remark data only when the dialog closes with OK.
    if (dialog.getDialogName().startsWith("remprobarcode_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil.loadRemark(this.getEntity().getData("remprobarcode"), dialog.getDialogName(), dialog.getReturn().getResult());
      }
    }else if (dialog.getDialogName().equals("btn_genByExStock")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        JSONObject retObj = (JSONObject) dialog.getReturn().getResult();
        if (retObj != null) {
          EditTable eTable = (EditTable) com.zaldator.web.WebUtil.findComponent("mainFooter");
          if (eTable == null) {
            return;
          }
          // A rowIndex of 0 means no target row has been chosen yet.
          int rowIndex = 0;
          String lotnoFrom = retObj.getString("lotnoFrom");
          String lotnoTo = retObj.getString("lotnoTo");
          String lotnoLotFrom = retObj.getString("lotnoLotFrom");
          String lotnoLotTo = retObj.getString("lotnoLotTo");
          long unitId = retObj.getLongValue("unitId");
          // 数量字段，如果数量是整数则格式化后不带任何小数点
          double inputQty = retObj.getDoubleValue("qty");
          // Any whole quantity is reformatted with 0 decimals. Other values keep Java's double
          // text, so 2.5 becomes "2.5".
          String qty = inputQty + "";
          int qtyDecimal = TradeUtil.getQtyStkDecimal(getBeId());
          if (inputQty == com.zaldator.core.share.lib.MathLib.round(inputQty, 0)) {
            qtyDecimal = 0;
            qty = MacUtil.jmisNumericToString(inputQty, qtyDecimal);
          }
          long proId = getMainData().getLong(1, "proId");
          if (!com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotno"))) {
            // When lot numbers are off, only one row is filled. The loop keeps overwriting
            // rowIndex, so the last row with an empty barCode wins, and rowIndex stays 0 if no row
            // is empty.
            for (int rec = 1; rec <= getMainFooter().size(); rec++) {
              if (com.zaldator.core.share.lib.StringLib.isEmpty(getMainFooter().getValueStr(rec, "barCode"))) {
                // 获取空的明细行
                rowIndex = rec;
              }
            }
            // Example: proId 12, qty "5" and unit code PCS give "12-5PCS".
            String barCode = proId + "";
            barCode += "-" + qty;
            barCode += StLookupLib.getDto("unit", unitId).getCode();
            getMainFooter().setValue(rowIndex, "barCode", barCode);
            getMainFooter().setValue(rowIndex, "barCodeQty", qty);
            getMainFooter().setValue(rowIndex, "barCodeUnitId", unitId);
            // 更新预览部分
            String rowId = eTable.getModel().getRowId(rowIndex);
            eTable.fireTableRowUpdate(rowId);
            eTable.setCellRowid(rowId);
            // Filling the last row makes the table add a fresh empty row.
            if (rowIndex == getMainFooter().size()) {
              eTable.setTriggerAddRow(true);
            }
            MacWebUtil.partialUpdateEditTable(eTable);
          } else {
            // Stock lots for the product are fetched within the lot and lot-area ranges returned
            // by the dialog.
            SqlTable lotnoTable = TrdgEJBLib.getStockEJB().getBarCodeStock(getBeId(), proId, lotnoFrom, lotnoTo, lotnoLotFrom, lotnoLotTo);
            if (lotnoTable != null && lotnoTable.size() > 0) {
              // 明细已有数据
              List<String> keyList = new ArrayList<>();
              // Filled rows add their lot keys to keyList so those lots are not added again. The
              // first empty row becomes the target and has its preview refreshed.
              for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                if (!com.zaldator.core.share.lib.StringLib.isEmpty(getMainFooter().getValueStr(rec, "barCode"))) {
                  // 记录现有批号、区号
                  String lotno = getMainFooter().getValueStr(rec, "lotno");
                  String lotnoLot = getMainFooter().getValueStr(rec, "lotnoLot");
                  // The key joins lotno and lotnoLot with "^v^". Row "A1" with an empty area gives
                  // "A1^v^".
                  String key = lotno + "^v^" + lotnoLot;
                  if (!keyList.contains(key)) {
                    keyList.add(key);
                  }
                } else if (rowIndex == 0){
                  rowIndex = rec;
                  // 更新预览部分
                  String rowId = eTable.getModel().getRowId(rowIndex);
                  eTable.fireTableRowUpdate(rowId);
                  eTable.setCellRowid(rowId);
                  if (rowIndex == getMainFooter().size()) {
                    eTable.setTriggerAddRow(true);
                  }
                }
              }
              for (int rec = 1; rec <= lotnoTable.size(); rec++) {
                String lotno = lotnoTable.getValueStr(rec, "lotno");
                String lotnoLot = lotnoTable.getValueStr(rec, "lotnoLot");
                // The lot area is blanked when it is not used, so keys match rows saved without an
                // area.
                if (!com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotnoLot"))) {
                  lotnoLot = "";
                }
                String key = lotno + "^v^" + lotnoLot;
                if (!keyList.contains(key)) {
                  // With no free row, an addRow event is fired on the probarcodet model. If it
                  // fails, rowIndex stays 0 and this lot is skipped.
                  if (rowIndex == 0) {
                    boolean flag = getTableModel("probarcodet").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag) {
                      rowIndex = eTable.getNewIndex();
                    }
                  }
                  if (rowIndex > 0) {
                    getMainFooter().setValue(rowIndex, "lotno", lotno);
                    if (com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotnoLot"))) {
                      getMainFooter().setValue(rowIndex, "lotnoLot", lotnoLot);
                    }
                    getMainFooter().setValue(rowIndex, "barCodeQty", qty);
                    getMainFooter().setValue(rowIndex, "barCodeUnitId", unitId);
                    // Example: proId 12, lotno A1, area L2, qty "5" and unit PCS give
                    // "12-A1-L2-5PCS". Empty lot parts are left out.
                    String barCode = proId + "";
                    if (com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotno"))) {
                      if (!com.zaldator.core.share.lib.StringLib.isEmpty(lotno)) {
                        barCode += "-" + lotno;
                      }
                      if (com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotnoLot")) && !com.zaldator.core.share.lib.StringLib.isEmpty(lotnoLot)) {
                        barCode += "-" + lotnoLot;
                      }
                    }
                    barCode += "-" + qty;
                    barCode += StLookupLib.getDto("unit", unitId).getCode();
                    getMainFooter().setValue(rowIndex, "barCode", barCode);
                    // Resetting rowIndex forces a new row for the next lot, because the empty row
                    // found earlier is used only once.
                    rowIndex = 0;
                  }
                }
              }
              // All filled rows are sent to the page in a single partial update after the loop.
              MacWebUtil.partialUpdateEditTable(eTable);
            }
          }
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    // Commands of the form add_<a>_<b> add a remark. The command needs at least two underscores,
    // or splits[2] throws.
    if (command.startsWith("add_")) {
      String[] splits = command.split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remprobarcode"),
          "remprobarcode", splits[2], getBeId());
    } else if (command.equals("btn_genByExStock")) {
      // The dialog's name equals the command, which is how dialogCallback recognises its return.
      CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/genBarCodeByExStock.faces", command);
      // 传递款品ID
      dialog.addParam("proId", getMainData().getLong(1, "proId"));
      // 传递业务参数
      dialog.addParam("useLotno", com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotno")));
      dialog.addParam("useLotnoLot", com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotnoLot")));
      dialog.addParam("qtyDecimal", com.zaldator.core.share.lib.ConvertLib.toInteger(getVariable("qtyDecimal")));
      com.zaldator.web.WebUtil.showDialog(dialog);
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    // Only the main proId field triggers a product refresh.
    if ((getMTName() + "_proId").equals(component.getId())) {
      // 更新款品相关信息
      resetProInfo(com.zaldator.core.share.lib.ConvertLib.toLong(vce.getNewValue()));
      // The detail rows are cleared only when a nonzero product is replaced, not when one is first
      // chosen.
      if (com.zaldator.core.share.lib.ConvertLib.toLong(vce.getOldValue()) != 0) {
        EditTableModel tableModel = getTableModel("probarcodet");
        EditTable eTable = (EditTable) com.zaldator.web.WebUtil.findComponent("mainFooter");
        if (tableModel != null && eTable != null) {
          tableModel.clear();
          tableModel.setAppendData(true);
        }
      }
      WebUtil.update("mainprobarcode_barCode", "mainFooter", "btn_genByExStock");
    } else if (component.getId().equals("mainFooter")) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = eTable.getModel();
      // This converts the edited cell's row id into the data row index used by probarcodet.
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      SqlTable probarcode = getEntity().getData("probarcodet");
      // Picking a lot copies its lotno, and its lotnoLot when areas are used, from the first
      // lookup result. With no result, only lotnoLot is cleared.
      if (columnName.equals("lotno")) {
        SqlTable searchList = eTable.getLookupResult();
        if (searchList != null && searchList.size() > 0) {
          probarcode.setValue(rowIndex, "lotno", searchList.getValue(1, "lotno"));
          if (com.zaldator.core.share.lib.ConvertLib.toBoolean(getVariable("useLotnoLot"))) {
            probarcode.setValue(rowIndex, "lotnoLot", searchList.getValue(1, "lotnoLot"));
          } else {
            probarcode.setValue(rowIndex, "lotnoLot", "");
          }
        } else {
          probarcode.setValue(rowIndex, "lotnoLot", "");
        }
      }
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    String id = ve.getComponent().getId();
    if (MacUtil.isIn(id, "mainprobarcode_proId")) {
      if (com.zaldator.core.share.lib.ConvertLib.toLong(ve.getNewValue()) != 0) {
        // 获取选中的款品
        String code = ((StLookupDto) ((LookupField) (Object) ve.getComponent()).getSubmittedDto()).getCode();
        if (!com.zaldator.core.share.lib.StringLib.isEmpty(code)) {
          // 对比新款品与旧款品代号是否相同
          if (MacWebUtil.isSameCode(ve, code, getModuleController())) {
            return false;
          }
        }
      }
    }
    return super.validateValue(ve);
  }

  /**
   * Both switches start true. Business-entity settings and then product settings can only turn
   * them off, never back on. Turning useLotno off always turns useLotnoLot off too.
   */
  private void resetProInfo(long proId){
    boolean useLotno = true;
    boolean useLotnoLot = true;
    // Business-entity checks are skipped when beId is 0.
    if (getBeId() != 0) {
      if (TradeUtil.checkSoleLotno(getBeId())) {
        useLotnoLot = false;
      }
      if (!TradeUtil.getUseLotno(Long.valueOf(getBeId()))) {
        useLotno = false;
        useLotnoLot = false;
      }
    }
    if (proId != 0) {
      List<FormatCond> appendConds = new ArrayList<>();
      List<String> extraFieldList = new ArrayList<>();
      appendConds.add(ErpQueryUtil.simpleCond("id", "=", proId + ""));
      extraFieldList.add("barCode");
      extraFieldList.add("pro.id.proco.useLotno");
      extraFieldList.add("pro.id.proco.soleLotno");
      // The product row is searched with its bar code and its useLotno and soleLotno settings as
      // extra fields.
      SqlTable proInfo = ErpQueryUtil.searchWsData(Long.valueOf(getBeId()), "pro", extraFieldList, appendConds, false);
      if (proInfo != null && proInfo.size() > 0) {
        getMainData().setValue(1, "barCode", proInfo.getValue(1, "barCode"));
        // 获取款品档案业务参数
        if (proInfo.getBoolean(1, "pro.id.proco.soleLotno")) {
          useLotnoLot = false;
        }
        if (! proInfo.getBoolean(1, "pro.id.proco.useLotno")) {
          useLotno = false;
          useLotnoLot = false;
        }
      }
    }
    setVariable("useLotno", useLotno);
    setVariable("useLotnoLot", useLotnoLot);
    // When lot areas are in use, lot lookups use the "lotcostDup" search, otherwise "lotcost".
    setVariable("lotnoLookupType", useLotnoLot ? "lotcostDup" : "lotcost");
  }
}
