/*
 * Drives the batch-generation screen for module "pi": a footer grid bound to "piFooter" (read
 * through getShowTable) and an in-memory lot-number store. controllerInitialized calls initVat,
 * which publishes view flags, builds the empty lot tables, and hooks a batch-update listener that
 * keeps cpDate in step with tranDate, method, cp and monthEndDate. Edits to the option panels copy
 * their values into footer rows, and the "refresh" action fills defaults for every row. The
 * "lotNoTable" action records the row in editFooterIndex and passes that row's lots to the lot
 * editor. The OK callback replaces the row's lots in genLotnoTable, matched by footerKey, and
 * stores them as JSON in the row. validateValue and lookupParameter read editFooterIndex to reach
 * that row.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.module.BatchGenSettingBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Module-specific listener for "pi". Most handlers act only when getBeanModule() equals
 * getSupportModule(), or when the event comes from the named components "showTable", "lotnoTable",
 * "beList" or the option fields.
 */
public class GenPiListener extends GenModuleListener {
  private static final long serialVersionUID = 1L;

  /**
   * Holds the lot rows of all footer rows together, each tagged with its footer row's footerKey.
   * initLotnoTableStru replaces it, so every initVat call, including a beList change, discards the
   * lots already chosen.
   */
  protected SqlTable genLotnoTable;
  /**
   * Rows shown by the "lotnoTable" grid. It has the same columns as genLotnoTable and is published
   * as the view variable "showLotnoTable". Row indexes taken from the lotnoTable model are used
   * directly against it.
   */
  protected SqlTable showLotnoTable;

  /**
   * Row in piFooter whose lot editor was opened last. initVat resets it to 0. validateValue and
   * lookupParameter read tranCode, tranDate, virDeptId, sourceType and sourceId from this row
   * while lot rows are being edited.
   */
  private int editFooterIndex;

  /**
   * The module key is used in the TradeUtil setting checks and compared with getBeanModule() to
   * decide whether the handlers apply.
   */
  @Override
  public String getSupportModule() {
    return "pi";
  }

  /**
   * Asks TradeUtil whether this module counts as an inventory module for the current business
   * entity; initVat uses the answer for the "useLotno" flag.
   */
  public boolean isInventoryModule() {
    return TradeUtil.checkInventoryModule(getBeId(), getSupportModule());
  }

  /**
   * super runs first so the controller is set before initVat writes variables. If no "showTable"
   * component is found, no batch-update listener is attached, and batch edits then do not
   * recompute cpDate.
   */
  @Override
  public void controllerInitialized(ViewController controller) {
    super.controllerInitialized(controller);
    initVat();
    EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
    if (eTable != null) {
      eTable.getModel().addListener(new ActionListener());
    }
  }

  /**
   * Publishes every lot and visibility flag the view reads and rebuilds both lot tables. It runs
   * at start-up and again whenever the business entity list changes.
   */
  public void initVat() {
    editFooterIndex = 0; // 初始化

    controller.setVariable("isInventoryModule", isInventoryModule());
    // Lots are used only when the business entity enables them and the module is an inventory
    // module or has its own lot setting.
    controller.setVariable("useLotno",
        TradeUtil.getUseLotno(getBeId())
            && (isInventoryModule() || TradeUtil.getUseLotno(getSupportModule())));
    controller.setVariable("useLotnoTable", TradeUtil.checkUseLotnoTable(getBeId(), getSupportModule()));
    controller.setVariable("isShowLotnoTable", false);
    controller.setVariable("showLotnowpos", TradeUtil.getShowLotnowpos(getBeId(), getSupportModule()));
    controller.setVariable("showLotnownz", TradeUtil.getShowLotnownz(getBeId(), getSupportModule()));

    // Publishes one variable per lot attribute, named lotnoAttr1Lookup, lotnoAttr2Lookup and so
    // on, up to TradeStaticVar.numLotnoAttr.
    for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
      controller.setVariable("lotnoAttr" + i + "Lookup", getAttrLookup(i));
    }

    // Per-code visibility is only looked up once a business entity is chosen, meaning beId is
    // non-zero. The same flag is published twice, once for the body and once for the footer.
    if (getBeId() != 0) {
      Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
      for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
        Integer aiCode = entry.getKey();
        Boolean show = entry.getValue();
        controller.setVariable("aiCode_" + aiCode + "_visible", show);
        controller.setVariable("aiCode_" + aiCode + "_visible_footer", show);
      }
    }
    // Order matters here: initLotnoTableStru creates new table objects, so "genLotnoTable" must be
    // published after it. Publishing first would expose the previous table or null.
    setDefaSource();
    initLotnoTableStru();
    controller.setVariable("genLotnoTable", genLotnoTable);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    // A typed lot number that matched no lookup row is checked against the edited footer row's code
    // and the dialog's lot rows. When the lookup returned matches, the value passes through to the
    // parent check.
    if (component.getId().equals("lotnoTable")) {
      EditTable eTable = (EditTable) component;
      String columnName = eTable.getCellColumnName();
      if (columnName.equals("lotno")) {
        SqlTable proList = eTable.getLookupResult();
        // The row index comes from the lot grid's model and addresses showLotnoTable. The footer
        // code is read from editFooterIndex, the footer row whose lot editor is open.
        int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
        if (proList == null
            || proList.size() == 0) {
          return TradeBeanUtil.validLotnoInput(component, getBeId(), getShowTable().getValueStr(editFooterIndex, "tranCode"),
              showLotnoTable, rowIndex,
              ConvertLib.toString(ve.getNewValue()));
        }
      }
    }
    // All other components, columns, and lot values the lookup matched fall through to the parent
    // check.
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // The parent handler runs before any of the branches below.
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();
    if (id.equals("beList")) {
      // A new business entity re-reads every flag and empties both lot tables. The setting bean's
      // module listeners are reset only if that bean is present in the current scope.
      initVat();

      if (getCurrentBatchGenSettingBean() != null) {
        getCurrentBatchGenSettingBean().resetModuleListenerList();
      }
    } else if (component.getId().equals("lookupField3")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
        if (optionField.getEditType().equals("lookupField")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {
              for (int i = 1; i <= getShowTable().size(); i++) {
                if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                  getShowTable().setValue(i, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("lookupField2")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
        if (optionField.getEditType().equals("lookupField")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {
              for (int i = 1; i <= getShowTable().size(); i++) {
                if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                  getShowTable().setValue(i, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("lookupField1")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
        if (optionField.getEditType().equals("lookupField")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {
              for (int i = 1; i <= getShowTable().size(); i++) {
                if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                  getShowTable().setValue(i, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("inputDate3")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
        if (optionField.getEditType().equals("inputDate")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {
              for (int i = 1; i <= getShowTable().size(); i++) {
                getShowTable().setValue(i, optionField.getFieldName(), DateLib
                    .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                calcCpDate(i);
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("inputDate2")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
        if (optionField.getEditType().equals("inputDate")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {
              for (int i = 1; i <= getShowTable().size(); i++) {
                getShowTable().setValue(i, optionField.getFieldName(), DateLib
                    .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                calcCpDate(i);
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("inputDate1")) {
      for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
        if (optionField.getEditType().equals("inputDate")) {
          if (getShowTable().isFieldExist(optionField.getFieldName())) {
            if (optionField.getFieldValue() != null) {

              for (int i = 1; i <= getShowTable().size(); i++) {
                getShowTable().setValue(i, optionField.getFieldName(), DateLib
                    .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                calcCpDate(i);
              }
            }
          }
        }
      }
      WebUtil.update(new String[]{"tablePanel"});
    } else if (component.getId().equals("showTable")) {
      EditTable eTable = (EditTable) component;
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = eTable.getModel();
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if (columnName.equals("lotno")) {
        SqlTable proList = eTable.getLookupResult();
        if (proList != null && proList.size() > 0) {
          // newLotno is read before the first lookup row is copied into the footer row. If it is 0
          // (existing lot), lotNoId becomes that row's st_id. If it is 1 (new lot), lotNoId is set
          // to 0. Any other flag leaves lotNoId untouched here.
          int newLotNo = getShowTable().getInteger(rowIndex, "newLotno");
          TradeBeanUtil.assignedLotnoFieldValue(getShowTable(), rowIndex, proList, 1);
          if (newLotNo == 0) {
            getShowTable().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
          } else if (newLotNo == 1) {
            getShowTable().setValue(rowIndex, "lotNoId", 0);
          }
        } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
          TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
        } else {
          if (getShowTable().getInteger(rowIndex, "newLotno") == 0) {
            getShowTable().setValue(rowIndex, "lotNoId", 0);
          }
        }
      } else if (columnName.equals("locId")) {
        // Lots are tied to a location, so they are discarded only when an earlier non-zero
        // location is replaced; the first location pick keeps them. Every genLotnoTable row with
        // this footer row's footerKey is deleted.
        if (ConvertLib.toLong(vce.getOldValue()) != 0) {
          TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
          SqlTable mLotno = getLotnoTable();
          if (mLotno != null && mLotno.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(mLotno) {
              // Evaluated once per lot row, with srcRow as the lot row being tested and rowIndex
              // captured from the enclosing edit.
              public boolean condition() {
                return mLotno.getValueStr(srcRow, "footerKey")
                    .equals(getShowTable().getValueStr(rowIndex, "footerKey"));
              }
            };
            delete.action();
          }
        }
      } else if (columnName.equals("method")) {
        // Methods "cod" and "hp" carry cp 0, which footerCellEditable also locks. cpDate is then
        // recomputed from the new method.
        String value = vce.getNewValue().toString();
        boolean is_no_cp = value.equals("cod") || value.equals("hp");
        if (is_no_cp) {
          getShowTable().setValue(rowIndex, "cp", 0);
        }
        calcCpDate(rowIndex);
      } else if (columnName.equals("cp")) {
        calcCpDate(rowIndex);
      } else if (columnName.equals("monthEndDate")) {
        calcCpDate(rowIndex);
      } else if (columnName.equals("tranDate")) {
        calcCpDate(rowIndex);
      }

    } else if (component.getId().equals("lotnoTable")) {
      EditTable eTable = (EditTable) component;
      String columnName = eTable.getCellColumnName();
      // The row index is resolved through the lot table's own model, and the values are read and
      // written in showLotnoTable.
      EditTableModel tableModel = eTable.getModel();
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      // Same three lot-number cases as the footer grid, applied to the dialog's own rows in
      // showLotnoTable.
      if (columnName.equals("lotno")) {
        SqlTable proList = eTable.getLookupResult();
        if (proList != null && proList.size() > 0) {
          int newLotNo = showLotnoTable.getInteger(rowIndex, "newLotno");
          TradeBeanUtil.assignedLotnoFieldValue(showLotnoTable, rowIndex, proList, 1);
          if (newLotNo == 0) {
            showLotnoTable.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
          } else if (newLotNo == 1) {
            showLotnoTable.setValue(rowIndex, "lotNoId", 0);
          }
        } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
          TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
        } else {
          if (showLotnoTable.getInteger(rowIndex, "newLotno") == 0) {
            showLotnoTable.setValue(rowIndex, "lotNoId", 0);
          }
        }
      } else if (columnName.equals("locId")) {
        // In the lot grid a location change only clears that row's lot data; there are no nested
        // lot rows to delete.
        if (ConvertLib.toLong(vce.getOldValue()) != 0) {
          TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    // Every command is ignored unless this listener's module is the bean's current module.
    if (getBeanModule().equals(getSupportModule())) {
      if (command.equals("refresh")) {
        // The dialog rows are emptied even when there is nothing to refresh; an empty footer stops
        // after that.
        getShowLotnoTable().clear();

        if (getShowTable().size() == 0) {
          return;
        }
        MacSqlTableLib.changeOrder(getShowTable(), new String[]{"venId", "sourceId"});

        // The staff default is the user's default staff, replaced by any non-null staffId lookup
        // in option lists 1, 2 and 3 in that order, so the last one found wins. Example: list 1
        // has 5 and list 3 has 9, giving 9.
        long staffId = MacUtil.getDefStaffId();
        for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
          if (optionField.getEditType().equals("lookupField")) {
            if (optionField.getFieldName().equals("staffId")) {
              if (optionField.getFieldValue() != null) {
                staffId = Long.valueOf(optionField.getFieldValue() + "");
              }
            }
          }
        }
        for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
          if (optionField.getEditType().equals("lookupField")) {
            if (optionField.getFieldName().equals("staffId")) {
              if (optionField.getFieldValue() != null) {
                staffId = Long.valueOf(optionField.getFieldValue() + "");
              }
            }
          }
        }
        for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
          if (optionField.getEditType().equals("lookupField")) {
            if (optionField.getFieldName().equals("staffId")) {
              if (optionField.getFieldValue() != null) {
                staffId = Long.valueOf(optionField.getFieldValue() + "");
              }
            }
          }
        }
        // The department is taken from the chosen staff's record only when the footer has a
        // cnDeptId column. It stays 0 when no staff record is found.
        long cnDeptId = 0;
        if (getShowTable().isFieldExist("cnDeptId")) {
          SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
          if (staffInfo != null && staffInfo.size() > 0) {
            cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
          }
        }

        SqlTable proInfo = TradeUtil.getProInfo(getShowTable(), getBeId());

        // Maps each product id to its row in proInfo; a repeated proId keeps its last row.
        Map<Long, Integer> proMap = new HashMap<Long, Integer>();
        if (proInfo != null && proInfo.size() > 0) {
          for (int rec = 1; rec <= proInfo.size(); rec++) {
            Long proId = proInfo.getLong(rec, "proId");
            proMap.put(proId, rec);
          }
        }
        for (int rec = 1; rec <= getShowTable().size(); rec++) {
          // 获取日期字段值;

          Date tranDate = (Date) getShowTable().getValue(rec, "tranDate");

          // An empty row date starts as today; any non-null tranDate date option then replaces it,
          // with list 3 taking precedence over 2 and 1.
          if (DateLib.isEmptyDate(tranDate)) {
            tranDate = DateLib.getCurDate();
          }

          for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
            if (optionField.getEditType().equals("inputDate")) {
              if (optionField.getFieldName().equals("tranDate")) {
                if (optionField.getFieldValue() != null) {
                  tranDate = DateLib
                      .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                }
              }
            }
          }
          for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
            if (optionField.getEditType().equals("inputDate")) {
              if (optionField.getFieldName().equals("tranDate")) {
                if (optionField.getFieldValue() != null) {
                  tranDate = DateLib
                      .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                }
              }
            }
          }
          for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
            if (optionField.getEditType().equals("inputDate")) {
              if (optionField.getFieldName().equals("tranDate")) {
                if (optionField.getFieldValue() != null) {
                  tranDate = DateLib
                      .createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                }
              }
            }
          }
          // Covers a parse that yields null or an empty date, so later comparisons always have a
          // real date.
          if (tranDate == null || DateLib.isEmptyDate(tranDate)) {
            tranDate = DateLib.getCurDate();
          }
          getShowTable().setValue(rec, "tranDate", tranDate);
          // Lookup options fill fields that are 0 or negative. Lists run 1, 2, 3, and a later list
          // sees the value an earlier one wrote, so the first list with a value wins. Example:
          // list 1 venId 3 and list 2 venId 4 give an empty row 3.
          for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
            if (optionField.getEditType().equals("lookupField")) {
              if (getShowTable().isFieldExist(optionField.getFieldName())
                  && getShowTable().getLong(rec, optionField.getFieldName()) <= 0) {
                if (optionField.getFieldValue() != null) {
                  getShowTable().setValue(rec, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
          for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
            if (optionField.getEditType().equals("lookupField")) {
              if (getShowTable().isFieldExist(optionField.getFieldName())
                  && getShowTable().getLong(rec, optionField.getFieldName()) <= 0) {
                if (optionField.getFieldValue() != null) {
                  getShowTable().setValue(rec, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
          for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
            if (optionField.getEditType().equals("lookupField")) {
              if (getShowTable().isFieldExist(optionField.getFieldName())
                  && getShowTable().getLong(rec, optionField.getFieldName()) <= 0) {
                if (optionField.getFieldValue() != null) {
                  getShowTable().setValue(rec, optionField.getFieldName(),
                      Long.valueOf(optionField.getFieldValue() + ""));
                }
              }
            }
          }
          // A missing source date is derived by getSourceDate and stored. tranDate is never left
          // before it: with tranDate the 1st and sourceDate the 5th, both the row and the local
          // tranDate become the 5th.
          if (getShowTable().isFieldExist("sourceDate")) {
            Date sourceDate = DateLib.getEmptyTime();
            if (DateLib.isEmptyDate((Date) getShowTable().getValue(rec, "sourceDate"))) {
              sourceDate = getSourceDate(getShowTable(), rec);
            } else {
              sourceDate = (Date) getShowTable().getValue(rec, "sourceDate");
            }
            getShowTable().setValue(rec, "sourceDate", sourceDate);
            if (!DateLib.isEmptyDate(sourceDate)) {
              if (tranDate.before(sourceDate)) {
                getShowTable().setValue(rec, "tranDate", sourceDate);
                tranDate = sourceDate;
              }
            }
          }
          // cpDate is raised to tranDate when it is missing or earlier. calcCpDate below then
          // recomputes it from tranDate, method, cp and monthEndDate.
          Date dDate = (Date) getShowTable().getValue(rec, "cpDate");
          if (dDate == null || dDate.before(tranDate)) {
            getShowTable().setValue(rec, "cpDate", tranDate);
          }

          // Rows with no payment method default to "cod".
          if (getShowTable().getValueStr(rec, "method").isEmpty()) {
            getShowTable().setValue(rec, "method", "cod");
          }
          calcCpDate(rec);
          String method = getShowTable().getValueStr(rec, "method");
          // Rows with method cod or hp get cp 0, matching footerCellEditable, which locks cp and
          // cpDate for these methods.
          boolean is_no_cp = method.equals("cod") || method.equals("hp");
          if (is_no_cp) {
            getShowTable().setValue(rec, "cp", 0);
          }
          // Staff is written only when the column exists, a staff was chosen, and the row has
          // none. cnDeptId may be written as 0 when no department was found.
          if (getShowTable().isFieldExist("staffId") && staffId != 0
              && getShowTable().getLong(rec, "staffId") == 0) {
            getShowTable().setValue(rec, "staffId", staffId);
          }
          if (getShowTable().isFieldExist("cnDeptId")) {
            if (getShowTable().getLong(rec, "cnDeptId") == 0) {
              getShowTable().setValue(rec, "cnDeptId", cnDeptId);
            }
          }
          long proId = getShowTable().getLong(rec, "proId");
          if (proMap.containsKey(proId)) {

          }
        }

      } else if (("lotNoTable").equals(command)) {
        // Only the footer grid bound to piFooter opens the lot editor.
        if (vae.getComponent() instanceof EditTable) {
          EditTable eTable = (EditTable) vae.getComponent();
          if (eTable.getTableName().equals(getTableName())) {
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // Stored so that lot validation and lookups while the editor is open use this footer
            // row.
            editFooterIndex = rowIndex;
            String footerKey = getShowTable().getValueStr(rowIndex, "footerKey");

            // The editor gets a filtered copy holding only this row's lots. genLotnoTable itself
            // changes only in dialogCallback, when the editor closes with OK.
            SqlTable lotnoTable = getLotnoTable().genEmptyTable();
            ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, getLotnoTable()) {

              public boolean condition() {
                // incRow is the candidate row in genLotnoTable; rows match on footerKey text.
                return getLotnoTable().getValueStr(incRow, "footerKey")
                    .equals(footerKey);
              }

            };
            lotnoAppend.action();

            long alocId = 0;
            // A second location is sent only for moving modules whose footer has an alocId column;
            // otherwise 0 is passed.
            if (TradeUtil.isMovingModule(getSupportModule())
                && getShowTable().isFieldExist("alocId")) {
              alocId = getShowTable().getLong(rowIndex, "alocId");
            }

            // Sends the row's product, location, unit, quantity and source details together with
            // this row's lot copy and the two stock-display flags.
            TradeWebUtil.edit_lotno_table("mainFooter",
                getTableName(),
                getLTName(),
                getBeId(),
                getSupportModule(),
                getShowTable().getValueStr(rowIndex, "tranCode"),
                getShowTable().getValueStr(rowIndex, "tranDate"),
                    rowIndex,
                    footerKey,
                    getShowTable().getLong(rowIndex, "proId"),
                    getShowTable().getLong(rowIndex, "locId"),
                    alocId,
                    getShowTable().getLong(rowIndex, "unitId"),
                    getShowTable().getDouble(rowIndex, "qty"),
                    lotnoTable,
                    getShowTable().getBoolean(rowIndex, "soleLotno"),
                getShowTable().getValueStr(rowIndex, "sourceType"),
                getShowTable().getLong(rowIndex, "sourceId"),
                getShowTable().getLong(rowIndex, "tranId"), ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos")),
                ConvertLib.toBoolean(getViewController().getVariable("showLotnownz")),
                getLTDialogJSONParam());

          }
        }
      }
    }

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    // The parent callback runs first. Results are used only for the "lotNoTable" dialog closed
    // with OK and returned for this listener's lot table name.
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();

    if ("lotNoTable".equals(dialogName)
        && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
      // The result map carries compId, footerName, lotnoName, data (the edited lot rows), rowIndex
      // and footerKey.
      Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();

      String compId = ConvertLib.toString(retMap.get("compId"));
      String footerName = ConvertLib.toString(retMap.get("footerName"));
      String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));
      if(!lotnoName.equals(getLTName())){
    	  return;
      }
      final SqlTable footerTable = getShowTable();
      final SqlTable lotnoTable = getLotnoTable();

      if (StringLib.isEmpty(compId) || lotnoTable == null
          || footerTable == null) {
        return;
      }
      final SqlTable lookupResult = (SqlTable) retMap.get("data");
      final int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
      final String footerKey = ConvertLib.toString(retMap.get("footerKey"));

			// Replace semantics: every stored lot row of this footer row is removed before the
			// returned rows are added back.
			ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
				
				@Override
				public boolean condition() {
					return lotnoTable.getValueStr(srcRow, "footerKey")
							.equals(footerKey);
				}
			};
      delete.action();

      // Keeps returned rows that have a lot number or are marked as new lots, and whose quantity
      // is non-zero. Example: rows (lotno "A", qty 5), (empty lotno, newLotno 0, qty 2) and (lotno
      // "B", qty 0) keep only "A".
      ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {

        public boolean condition() {
          return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno"))
              || lookupResult.getInteger(incRow, "newLotno") == 1)
              && lookupResult.getDouble(incRow, "qty") != 0;
        }

      };
      lotnoAppend.action();

      // The same filter fills an empty table with the same columns. Its JSON goes into the footer
      // row's lotnoTableStr, so the row holds only its own lots.
      SqlTable lotnoTable_temp = lotnoTable.genEmptyTable();
      ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable_temp, lookupResult) {

        public boolean condition() {
    	  return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno"))
              || lookupResult.getInteger(incRow, "newLotno") == 1)
            && lookupResult.getDouble(incRow, "qty") != 0;
        }

      };
      lotnoTempAppend.action();

      String lotnoTableStr = SqlTableLib.sqlTable2jsonStr(lotnoTable_temp);

      footerTable.setValue(rowIndex, "lotnoTableStr", lotnoTableStr);

      // Repaints the edited footer row, using the row id from the model registered under
      // footerName.
      UIComponent comp = WebUtil.findComponent(compId);
      if (comp != null) {
        ((EditTable) comp)
            .fireTableRowUpdate(getTableModel(footerName)
                .getRowId(rowIndex));
        MacWebUtil.partialUpdateEditTable((EditTable) comp);
      }
    }

  }

  @Override
  public void afterFooterDelete(String tableName) {
    // After a piFooter row is deleted, lot rows carrying the deleted row's key are removed. The
    // key is read from the view variable "<tableName>_footerKey", for example
    // "piFooter_footerKey".
    super.afterFooterDelete(tableName);
    if (tableName.equals(getTableName())) {
      if (!getTableName().equals(getLTName())) {
        if ((getLotnoTable() != null) && (getViewController().getVariable(tableName + "_footerKey") != null)) {
          final String myfooterkey = ConvertLib.toString(getViewController().getVariable(tableName + "_footerKey"));
          TableDeleteAdapter delete = new TableDeleteAdapter(getLotnoTable()) {
            @Override
            public boolean condition() {
              // The comparison is called on the stored key, so lot rows with an empty footerKey
              // are simply not matched.
              return myfooterkey.equals(getLotnoTable().getString(srcRow, "footerKey"));
            }
          };
          delete.action();
        }
      }
    }

  }


  @Override
  public void footerDefault(String tableName, int rowIndex) {
    // New rows in the lot grid are seeded from the footer row the editor was opened for, passed
    // through lotno* view variables. Expiry starts at the maximum date and each date attribute at
    // the empty time.
    super.footerDefault(tableName, rowIndex);
    if (!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
      showLotnoTable.setValue(rowIndex, "proId",
              ConvertLib.toLong(getViewController().getVariable("lotnoProId")));
      showLotnoTable.setValue(rowIndex, "locId",
              ConvertLib.toLong(getViewController().getVariable("lotnoLocId")));
      showLotnoTable.setValue(rowIndex, "unitId",
              ConvertLib.toLong(getViewController().getVariable("lotnoUnitId")));
      showLotnoTable.setValue(rowIndex, "footerKey",
              ConvertLib.toString(getViewController().getVariable("lotnoFooterKey")));
      showLotnoTable.setValue(rowIndex, "soleLotno",
              ConvertLib.toBoolean(getViewController().getVariable("lotnoSoleLotno")));
      showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
      for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
        showLotnoTable.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
      }
    }
  }

  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (getBeanModule().equals(getSupportModule())
        && MacUtil.isIn(columnName, new String[]{"qty", "unitId"})) {
    }
    // In piFooter the lot editor button is editable only when the row has a product and lot tables
    // are enabled, and lotno is always editable. Other lot-control fields fall through to the
    // final true.
    if (!StringLib.isEmpty(getTableName()) && tableName.equals(getTableName())) {
      if (TradeBeanUtil.isLotnoControlField(columnName)) {
        if (columnName.equals("lotNoTable")) {
          return (getShowTable().getLong(rowIndex, "proId") != 0)
              && TradeUtil.checkUseLotnoTable(getBeId(), getSupportModule());
        } else if (MacUtil.isIn(columnName, new String[]{"lotno"})) {
          return true;
        }
      } else {
        // venId is editable for product-sourced rows, or when group companies are enabled and
        // loaded by default. curId is editable only for product-sourced rows.
        if (MacUtil.isIn(columnName, new String[]{"venId"})) {
        	return getShowTable().getValueStr(rowIndex, "sourceType").equals("pro")
        			|| (MacUtil.isEnabledGroupCo(getBeId()) && MacUtil.isDefaultLoadGroupCo(getBeId()));
        }else if (MacUtil.isIn(columnName, new String[]{"curId"})) {
        	return getShowTable().getValueStr(rowIndex, "sourceType").equals("pro");
        }else if (MacUtil.isIn(columnName, new String[]{"monthEndDate"})) {
        	String method = getShowTable().getString(rowIndex, "method");
            return "monthlyPlusCp".equals(method) || "monthlyWithCp".equals(method);
        }else if (MacUtil.isIn(columnName, new String[]{"cpDate", "cp"})) {
        	String method = getShowTable().getString(rowIndex, "method");
            boolean is_no_cp = method.equals("cod") || method.equals("hp");
        	return !is_no_cp;
        }
      }
    } else if (!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
      // In the lot grid, lot details can be typed only for rows marked as new lots (newLotno 1).
      // Existing lots keep the details stored with them.
      if (MacUtil.isIn(columnName, new String[]{"newLotno"})) {
        return true;
      } else if (MacUtil.isIn(columnName, new String[]{"lotnoLot", "lotnoExpDate"})
      || TradeBeanUtil.isLotnoAttrField(columnName)) {
        return showLotnoTable.getInteger(rowIndex, "newLotno") == 1;
      }
    }
    // Every column not matched above is editable.
    return true;
  }

  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (!StringLib.isEmpty(getTableName()) && tableName.equals(getTableName())) {
      // footerKey and lotnoTableStr are internal link fields and are never shown.
      if (MacUtil.isIn(columnName, new String[]{"footerKey", "lotnoTableStr"})) {
        return false;
      } else if (TradeBeanUtil.isLotnoControlField(columnName)) {
        if (getShowTable() != null
            && TradeUtil.getUseLotno(getBeId())) {
          // With lot tables enabled, only the editor button and lotnoOutQty columns show, because
          // lots live in the dialog. Otherwise the lot columns show inline, each per its setting.
          // The setting name replaces "lotno" with "use", so "lotnoTextAttr1" is checked as
          // "useTextAttr1".
          if (TradeUtil.checkUseLotnoTable(getBeId(), getSupportModule())) {
            if (MacUtil.isIn(columnName, new String[]{"lotNoTable", "lotnoOutQty"})) {
              return true;
            }
          } else {
            if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno", "lotNoId"})) {
              return true;
            } else if (columnName.equals("lotnoLot")) {
              return TradeUtil.checkUseLotnoLot(getBeId());
            } else if (columnName.equals("lotnoExpDate")) {
              return TradeUtil.checkUseLotnoExpDate(getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
              return TradeUtil.checkUseLotnoAttr(
                  getBeId(), columnName.replace("lotno", "use"));
            }
          }

          // Any remaining lot-control column, or every lot column when the entity does not use
          // lots, is hidden.
          return false;
        } else {
          return false;
        }

      }
    } else if (!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
      // The lot grid always shows newLotno and lotno; lot, expiry and attribute columns follow the
      // entity's settings, and other columns show.
      if (MacUtil.isIn(columnName, new String[]{"newLotno","lotno"})) {
        return true;
      } else if (columnName.equals("lotnoLot")) {
        return TradeUtil.checkUseLotnoLot(getBeId());
      } else if (columnName.equals("lotnoExpDate")) {
        return TradeUtil.checkUseLotnoExpDate(getBeId());
      } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
        return TradeUtil.checkUseLotnoAttr(
                getBeId(), columnName.replace("lotno", "use"));
      } else {
    	  return true;
      }
    }
    // Other piFooter columns and other tables use the parent rule.
    return super.footerCellVisible(tableName, columnName);
  }

  public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
    // Quantity precision comes from trading settings for this module; every other case returns -1.
    if (getBeanModule().equals(getSupportModule())) {
      if (MacUtil.isIn(columnName, new String[]{"qty"})) {
        return TradeUtil.getQtyDecimal(getBeId(), getBeanModule());
      } else if (MacUtil.isIn(columnName, new String[]{"dualQty"})) {
        return TradeUtil.getDualQtyDecimal(getBeId(), getBeanModule());
      }
    }
    return -1;
  }

  /**
   * Adds filter conditions to lookups started from this screen. index is the row the lookup was
   * started from, in the grid named by the component id.
   */
  public void lookupParameter(LookupDecorateEvent event) {
    if (getBeanModule().equals(getSupportModule())) {
      StParameter param = (StParameter) event.getSource();
      String compId = ConvertLib.toString(event.getComponentId());
      List<FormatCond> appendConds = param.getAppendConds();
      int index = event.getLookupAction().getRowIndex();
      // Lot lookups are limited to the business entity and exclude system transactions.
      if (event.getStSearch().equals("lotcost")) {
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=",
            "system"));
        if (event.getComponentId().equals("showTable")) {
          // The lot must be for the row's product. When the soleLotno attribute is off and the row
          // is not sole-lot, the search switches to "lotcostDup" and the preset format is dropped.
          appendConds
              .add(ErpQueryUtil.simpleCond("proId", "=", getShowTable().getValueStr(index, "proId")));
          if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno")
              && !getShowTable().getBoolean(index, "soleLotno")) {
            event.getLookupAction().setLookupType("lotcostDup");
            param.setStSearch("lotcostDup");
            param.setFormat(null);
          }

          // The virtual-department value comes from the row being looked up.
          if( TradeUtil.useVirDeptLotno(getBeId()) 
          		&& getShowTable().isFieldExist("virDeptId")) {
          	appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType "
          			+ "and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+ getShowTable().getLong(index, "virDeptId")+")"));
          }

          // Keeps only lots whose calc_locstklvl result is non-zero. The footer grid passes
          // location 0. Example with beId 3 and proId 42: "calc_locstklvl(3, 'pi', 0,
          // '<tranDate>', 0, 42,  #lotcost#.id) != 0".
          if (ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))) {

            FormatCond cond = new FormatCond();
            String str = "calc_locstklvl(" + getBeId() + ", '"
                + getSupportModule() + "', "
                + 0 + ", '"
                + getShowTable().getValueStr(index, "tranDate") + "', "
                + 0 + ", "
                + getShowTable().getValueStr(index, "proId") + ", "
                + " #lotcost#.id" + ") != 0";
            cond.setCondString(str);
            appendConds.add(cond);

          }
        } else if (event.getComponentId().equals("lotnoTable")) {
          // In the lot grid, product and location come from the dialog row. tranDate and virDeptId
          // come from the footer row at editFooterIndex.
          appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showLotnoTable.getValueStr(index, "proId")));
          if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno")
              && !showLotnoTable.getBoolean(index, "soleLotno")) {
            event.getLookupAction().setLookupType("lotcostDup");
            param.setStSearch("lotcostDup");
            param.setFormat(null);
          }

          if( TradeUtil.useVirDeptLotno(getBeId()) 
          		&& getShowTable().isFieldExist("virDeptId")) {
          	appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType "
          			+ "and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+ getShowTable().getLong(editFooterIndex, "virDeptId")+")"));
          }

          if (ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))) {

            FormatCond cond = new FormatCond();
            String str = "calc_locstklvl(" + getBeId() + ", '"
                + getSupportModule() + "', "
                + 0 + ", '"
                + getShowTable().getValueStr(editFooterIndex, "tranDate") + "', "
                + showLotnoTable.getValueStr(index, "locId") + ", "
                + showLotnoTable.getValueStr(index, "proId") + ", "
                + " #lotcost#.id" + ") != 0";
            cond.setCondString(str);
            appendConds.add(cond);

          }
        }
      } else if (event.getStSearch().equals("approvedDoctype") && compId.startsWith("lookupField")) {
        // Document-type lookups in the option fields are limited to types that have a doctypet row
        // for this module with required = 1.
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id "
            + "and doctypet.module = '" + getSupportModule() + "' and doctypet.required = 1)"));
      } else if (!compId.equals("showTable")) {
        // Lot grid lookups other than the unit lookup get the same lot filters as above. The
        // stSearch name is not checked on this path.
        if (compId.equals("lotnoTable")
            && !(event.getLookupAction().getFrom().equals("unitId")
            && event.getLookupAction().getLookupType().equals("proUnit"))) {
          appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showLotnoTable.getValueStr(index, "proId")));
          if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno")
              && !showLotnoTable.getBoolean(index, "soleLotno")) {
            event.getLookupAction().setLookupType("lotcostDup");
            param.setStSearch("lotcostDup");
            param.setFormat(null);
          }

          if( TradeUtil.useVirDeptLotno(getBeId()) 
          		&& this.getShowTable().isFieldExist("virDeptId")) {
          	appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType "
          			+ "and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+ getShowTable().getLong(editFooterIndex, "virDeptId")+")"));
          }

          if (ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))) {

            FormatCond cond = new FormatCond();
            String str = "calc_locstklvl(" + getBeId() + ", '"
                + getSupportModule() + "', "
                + 0 + ", '"
                + getShowTable().getValueStr(editFooterIndex, "tranDate") + "', "
                + showLotnoTable.getValueStr(index, "locId") + ", "
                + showLotnoTable.getValueStr(index, "proId") + ", "
                + " #lotcost#.id" + ") != 0";
            cond.setCondString(str);
            appendConds.add(cond);

          }
        } else if (event.getLookupAction().getFrom()
            .equals("unitId")
            && event.getLookupAction()
            .getLookupType().equals("proUnit")
            && event.getComponentId()
            .equals("lotnoTable")) {

          // Unit lookups from the lot grid list units of the product in the "lotnoProId" view
          // variable that are not expired and are in effect on a date.
          appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId",
              "=",
              ConvertLib
                  .toLong(getViewController().getVariable("lotnoProId")) + ""));

          appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

          String tDate = getShowTable().getValueStr(editFooterIndex, "tranDate");
          String sourceType = getShowTable().getValueStr(editFooterIndex, "sourceType");
          // Product-sourced rows use the footer row's tranDate. Other sources use the source
          // document's tDate when the flow module's main table has that column, read by id =
          // sourceId; without it, tranDate is used.
          if (sourceType.equals("pro")) {
            appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate",
                "<=",
                tDate));
            appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate",
                ">=",
                tDate));
          } else {
            String moduleName = BsFlowUtil.getBsFlowModule(getSupportModule(), sourceType);

            if (!moduleName.isEmpty()) {
              String mainTableName = CawGlobal.getModule(moduleName).getMainTable();

              if (CawGlobal.getDDTable(mainTableName) != null
                  && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
                appendConds.add(ErpQueryUtil.simpleCond("("
                    + "select tDate from " + mainTableName
                    + " where id = " + getShowTable().getLong(editFooterIndex, "sourceId")
                    + ") between #proUnit#.effDate and #proUnit#.endDate"));
              } else {
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate",
                    "<=",
                    tDate));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate",
                    ">=",
                    tDate));
              }
            } else {
              appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate",
                  "<=",
                  tDate));
              appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate",
                  ">=",
                  tDate));
            }
          }
        }
      }
    }
  }

  /**
   * Sets the starting value of an option field: upOrigin and descOrigin come from the module
   * origin setting, sumProQty starts as "--", tranDate as today formatted, and staffId as the
   * default staff. Other fields are left unchanged.
   */
  public void processOptionField(BatchGenOptionField field) {
    if (field.getFieldName().equals("upOrigin")) {
      field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), true));
    } else if (field.getFieldName().equals("descOrigin")) {
      field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), false));
    } else if (field.getFieldName().equals("sumProQty")) {
      field.setFieldValue("--");
    } else if (field.getFieldName().equals("tranDate")) {
      field.setFieldValue(MacUtil.formatDate(new Date()));
    } else if (field.getFieldName().equals("staffId")) {
      field.setFieldValue(MacUtil.getDefStaffId());
    }
  }

  /**
   * Returns null for fields without their own options, and for sumProQty when its pattern is not
   * found. sumProQty options are built from the pattern items with translated labels.
   */
  public List<ComboOption> getComboOption(BatchGenOptionField field) {
    List<ComboOption> optionList = null;
    if (field.getFieldName().equals("upOrigin")) {
      optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), true);
    } else if (field.getFieldName().equals("descOrigin")) {
      optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), false);
    } else if (field.getFieldName().equals("sumProQty")) {
      OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(field.getPattern());
      if (comboPattern != null) {
        optionList = new ArrayList<>();
        for (OptionItem item : comboPattern.getItems()) {
          ComboOption option = new ComboOption();
          option.setLabel(CawGlobal.getMess(item.getLabel()));
          option.setValue(item.getValue());
          option.setType("option");
          optionList.add(option);
        }
      }
    }
    return optionList;
  }

  /**
   * Returns "" when trading settings, the moduleorigin table or a row for the module is missing.
   * The first matching row gives defaultPrice when isPrice is true, otherwise defaultDesc.
   */
  private Object getOriginValue(long beId, String module, boolean isPrice) {
    Object origin = "";
    Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
    if (setting == null || !setting.containsKey("moduleorigin")) {
      return origin;
    }
    SqlTable moduleOrigin = setting.get("moduleorigin");
    for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
      if (moduleOrigin.getString(moduleRow, "module").equals(module)) {
        origin = moduleOrigin.getString(moduleRow, isPrice ? "defaultPrice" : "defaultDesc");
        break;
      }
    }
    return origin;
  }

  /**
   * Builds 11 fixed columns plus 4 per lot attribute (text, date, number, lookup). If numLotnoAttr
   * were 3, that would give 23 columns. footerKey links each lot row to its footer row.
   */
  public void initLotnoTableStru() {
    genLotnoTable = new SqlTable();

    genLotnoTable.addField(new SqlTableField("newLotno", java.lang.Integer.class));
    genLotnoTable.addField(new SqlTableField("lotNoId", java.lang.Long.class));
    genLotnoTable.addField(new SqlTableField("lotno", java.lang.String.class));
    genLotnoTable.addField(new SqlTableField("lotnoLot", java.lang.String.class));
    genLotnoTable.addField(new SqlTableField("lotnoExpDate", java.util.Date.class));
    for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
      genLotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, java.lang.String.class));
      genLotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, java.util.Date.class));
      genLotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, java.lang.Double.class));
      genLotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, java.lang.Long.class));
    }
    genLotnoTable.addField(new SqlTableField("proId", java.lang.Long.class));
    genLotnoTable.addField(new SqlTableField("unitId", java.lang.Long.class));
    genLotnoTable.addField(new SqlTableField("locId", java.lang.Long.class));
    genLotnoTable.addField(new SqlTableField("qty", java.lang.Double.class));
    genLotnoTable.addField(new SqlTableField("up", java.lang.Double.class));
    genLotnoTable.addField(new SqlTableField("footerKey", java.lang.String.class));

    // Both tables are replaced with new objects, so references to the old ones held elsewhere are
    // no longer updated.
    showLotnoTable = genLotnoTable.genEmptyTable();

    getViewController().setVariable("showLotnoTable", showLotnoTable);
  }

  public SqlTable getLotnoTable() {
    return genLotnoTable;
  }

  /**
   * Name of the footer table; ActionListener checks the same "piFooter" literal, so the two must
   * change together.
   */
  public String getTableName() {
    return "piFooter";
  }

  /**
   * Name the lot grid reports in footerDefault, footerCellEditable and footerCellVisible, and the
   * lotnoName the dialog must return for its result to be used.
   */
  public String getLTName() {
    return "genLotnoTable";
  }

  public SqlTable getShowLotnoTable() {
    return showLotnoTable;
  }

  public void setShowLotnoTable(SqlTable showLotnoTable) {
    this.showLotnoTable = showLotnoTable;
  }

  /**
   * Extra editor parameters; empty here and passed as the last argument to edit_lotno_table.
   */
  public JSONObject getLTDialogJSONParam() {
    return new JSONObject();
  }

  public String getAttrLookup(int num) {
    return TradeUtil.getAttrLookup(num, getBeId());
  }

  /**
   * Looks the model up in the "cawTableModel" view variable; returns null when that map is absent
   * or has no entry for the name.
   */
  public EditTableModel getTableModel(String tableName) {
    Map<String, EditTableModel> map = (Map<String, EditTableModel>) getViewController().getVariable("cawTableModel");
    if (map == null) {
      return null;
    }

    return map.get(tableName);
  }

  public void setDefaSource() {
    // Sets the filter flag on each purchase-order source listener in the current source listener
    // list; other listeners are untouched.
    for (BatchGenSourceListener curListener : getBean().getCurListenerList()) {
      if (curListener instanceof PiSourcePoListener) {
        curListener.setFilter(true);
      }
    }
  }

  @Override
  public List<String> getSeparateFields() {
    // Returns the parent's separate fields unchanged.
    List<String> separateFields = super.getSeparateFields();

    return separateFields;
  }

  private BatchGenSettingBean getCurrentBatchGenSettingBean() {
    // May return null when no "coreBatchGenSetting" bean is active; valueChange checks for that.
    return (BatchGenSettingBean) MacBeanUtil.getCurrentBeanInstance("coreBatchGenSetting");
  }

  /**
   * Overwrites cpDate with credit_period computed from the row's tranDate, method, cp and
   * monthEndDate (as an integer). Any change to these four should be followed by a call here.
   */
  public void calcCpDate(final int rowIndex) {
    getShowTable().setValue(rowIndex, "cpDate",
        MacBeanUtil.credit_period((Date) getShowTable().getValue(rowIndex, "tranDate"),
                getShowTable().getString(rowIndex, "method"),
                getShowTable().getInteger(rowIndex, "cp"),
                ConvertLib.toInteger(getShowTable().getValue(rowIndex, "monthEndDate"))));
  }

  /**
   * Listens for batch updates on the piFooter model. Any change to tranDate, monthEndDate, method
   * or cp recomputes cpDate for that row. A change to "method" first zeroes cp for "cod" and "hp"
   * and then recomputes cpDate.
   */
  class ActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    public void afterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
      // rowIndex is the updated row of piFooter. Each matching column in the batch triggers its
      // own recompute.
      if ("piFooter".equals(tableName)) {
        for (UpdateColumn column : columnList) {
          // The "method" column is handled by the next branch, so cp is zeroed before cpDate is
          // recomputed.
          if (MacUtil.isIn(column.getColName(), new String[]{"tranDate", "monthEndDate", "cp"})) {
            calcCpDate(rowIndex);
          } else if ("method".equals(column.getColName())) {
            String value = ConvertLib.toString(column.getColValue());
            boolean is_no_cp = value.equals("cod") || value.equals("hp");
            if (is_no_cp) {
              getShowTable().setValue(rowIndex, "cp", 0);
            }
            calcCpDate(rowIndex);
          }
        }
      }
    }
  }
}
