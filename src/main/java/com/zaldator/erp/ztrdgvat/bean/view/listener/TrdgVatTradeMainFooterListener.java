/*
 * Keeps the VAT side of a trading document's editing screen in step with its other data. Each line
 * and each charge or discount row carries a tax code, rate, pre-tax price, pre-tax amount and tax,
 * and the header carries a default rate and the pre-tax and tax totals. Screen events (create,
 * read, lookups, value changes, table row actions) and the price engine's after_* hooks pick a
 * rate from one of several sources: the business entity, the vendor, the product, an account or a
 * source document. They then run the VAT formulas on the touched row and rebuild the header totals
 * through updateVatCalFields. Every method works through the controller stored by
 * controllerInitialized, which holds the entity data, the footer and discount table names and the
 * flag variables. lastLookupType carries the kind of the current lookup from lookupParameter to
 * the two nested table listeners.
 */
package com.zaldator.erp.ztrdgvat.bean.view.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.ITradingCalcDecorator;
import com.zaldator.erp.trdg.bean.decorator.TransactionDecorator;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vat.bean.util.MacVatUtil;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatPurLocal;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatSalesLocal;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.naming.NamingException;

/**
 * Serves one controller in three roles: a module view listener receiving screen events, a trading
 * calc decorator whose after_* hooks run once the price engine has changed a line, and a
 * batch-data decorator whose afterLoadData fills VAT on loaded lines. controllerInitialized has to
 * run before anything else, since every other method reads the controller through the getters at
 * the end of the class.
 */
public class TrdgVatTradeMainFooterListener extends TransactionDecorator implements ModuleViewListener,
    ITradingCalcDecorator, Serializable, BatchGenDataDecorator {

  private static final long serialVersionUID = -8569962010101457673L;

  /**
   * Set once in controllerInitialized. getEntity and getMTName tolerate it being null and return
   * null and an empty name. The other getters dereference it directly.
   */
  ModuleController controller;
  /**
   * Filled from VatUtil for the controller's module. Only "supply" and "purchase" choose a rate
   * source and a tax-code filter in the branches below. Any other value leaves those branches
   * untouched, and an empty value makes afterLoadData skip every line.
   */
  private String vatModuleType = "";
  /**
   * Name of the header field holding the counterparty id that purchase-side vendor tax lookups
   * read. It is derived from vatModuleType, so it must be computed after it.
   */
  private String refIdField = "";
  /**
   * Written by lookupParameter just before a lookup searches, and read (and cleared) by the nested
   * listeners' assignedLookupData when that lookup's rows are assigned. A lookup on the line table
   * must therefore pass through lookupParameter before its rows reach the footer listener.
   */
  private String lastLookupType = "";

  /**
   * Looked up once in controllerInitialized. A failed lookup is only logged and leaves the field
   * null. The four private wrappers getDefaultBeTaxSetting, getProVatDetails, getVenVatDetails and
   * getAccVatDetails all call through this field.
   */
  private VatTaxSettingLocal vatTaxEJB = null;
  /**
   * Used by valueChange to read a chosen tax code's rate as at the header's tDate. It is looked up
   * and logged on failure in the same way as the tax setting service.
   */
  private TaxCodeLocal taxCodeEJB = null;

  /**
   * Stores the controller, then attaches the line and discount listeners to the table models found
   * under the footer and discount table names. A table that has no model gets no listener, so its
   * lookups and row actions get no VAT handling. The module type has to be read before refIdField,
   * because the second call takes it as input.
   */
  @Override
  public void controllerInitialized(ViewController rootController) {

    this.controller = (ModuleController) rootController;

    EditTableModel tableModel = getTableModel(getFTName());
    if (tableModel != null) {
      tableModel.addListener(new TrdgVatFooterTableListener());
    }

    EditTableModel discTableMoudle = getTableModel(getDiscFooterName());
    if (discTableMoudle != null) {
      discTableMoudle.addListener(new TrdgVatDiscFooterTableListener());
    }

    vatModuleType = VatUtil.getVatModuleType(this.controller.getModule());
    refIdField = VatUtil.getRefIdField(vatModuleType, this.controller.getModule());

    try {
      vatTaxEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
    } catch (Exception e) {
      CawLog.error(e);
    }

    try {
      taxCodeEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_vat/TaxCodeEJB", TaxCodeLocal.class);
    } catch (Exception e) {
      CawLog.error(e);
    }

  }

  /**
   * A new document gets the configuration check first and then the flags and default header rate.
   * prepareData reads vatModuleType, the header id and tDate, so controllerInitialized must
   * already have run.
   */
  @Override
  public void afterCreated(ModuleAction action) {

    initErpModule();
    prepareData();

  }

  /**
   * Does anything only when the read action reported success; the status parameter defaults to
   * false.
   */
  @Override
  public void afterRead(ModuleAction action) {

    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {

      initErpModule();
      prepareData();

      // The reCalcAfterDraftTemplate variable asks for the header totals to be rebuilt from the
      // lines' stored pre-tax amounts and tax. This happens after the default rate has been set.
      if (ConvertLib.toBoolean(controller.getVariable("reCalcAfterDraftTemplate"))) {
        updateVatCalFields();
      }

    }

  }

  /**
   * A refresh sets the VAT flags again and, for an unsaved document, the default rate. It does not
   * rerun the configuration check that initErpModule makes.
   */
  @Override
  public void afterRefresh(ModuleAction action) {

    prepareData();

  }

  /**
   * Runs before a lookup searches. It narrows tax-code searches to the module's VAT type and
   * records in lastLookupType what kind of lookup this is, for the listeners that receive its
   * result.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {

    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();

    // The value is reset on every lookup and set to "nGroupAcc" only for an account lookup on the
    // discount table, to the lookup type for a line's lookup that gives it no product or source
    // (its tax code, location, unit). The footer listeners' assignedLookupData rely on it to tell
    // account, product and other lookups apart.
    lastLookupType = "";
    if (event.getComponentId().equals(getProTableCompId())
        && !MacUtil.isIn(event.getLookupAction().getFrom(), "proId", "sourceId")) {
      lastLookupType = event.getLookupAction().getLookupType();
    }

    // In a purchase module a taxCode lookup gains the condition vatType = purchase, and in a
    // supply module vatType = supply. Other module types search every tax code.
    if (event.getLookupAction().getLookupType().equals("taxCode")) {
      // taxCode filter applied here
      if (vatModuleType.equals("supply")) {
        appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "supply"));
      } else if (vatModuleType.equals("purchase")) {
        appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "purchase"));
      }
    }

    // Checked after the line-table case, so for the discount table this decision replaces the
    // earlier one. The component id is compared both with the discount table's name and with the
    // literal discountFooter component id.
    if (event.getComponentId().equals(getDiscFooterName()) || (event.getComponentId()
        .equals("discFooter"))) {
      if (MacUtil.isIn(event.getLookupAction().getLookupType(), "nGroupAcc", "acc")) {
        lastLookupType = "nGroupAcc";
      } else {
        lastLookupType = "";
      }
    }

  }

  /**
   * Runs when a lookup that loads lines from source documents returns. Its lookup type names the
   * source footer and decides whether the sales or the purchase loader adds VAT columns and values
   * to the returned table, in place. Nothing is added while VAT is off for the entity.
   */
  @Override
  public void lookupData(LookupDecorateEvent event) {

    if (!VatUtil.isVatEnabled(getBeId())) {
      return;
    }

    String lookupType = event.getLookupAction().getLookupType();

    // 0 means no VAT loading, 1 means the sales side and 2 the purchase side. For example sofooter
    // gives 1, pofooter gives 2, and any type not listed stays 0.
    int calTranType = 0;
    if (MacUtil.isIn(lookupType,
        "qufooter",
        "asofooter",
        "sofooter",
        "dnfooter",
        "sretfooter",
        "sifooter"
    )) {
      calTranType = 1;
    } else if (MacUtil.isIn(lookupType,
        "vqufooter",
        "asifooter",
        "pofooter",
        "anfooter",
        "pretfooter",
        "pifooter"
    )) {
      calTranType = 2;
    }

    // A quotation footer can sit on either side, so its side follows whether the module is a sales
    // editor.
    if (lookupType.equals("qcfooter")) {
      calTranType = TradeUtil.isSalesEditor(controller.getModule()) ? 1 : 2;
    }

    // A null or empty result table is left as it is. The same table is passed as target and as
    // search input: the loader sends its rows to the VAT service and writes the answers back into
    // those rows.
    if (calTranType > 0) {
      SqlTable myTable = (SqlTable) event.getSource();
      if (myTable != null && myTable.size() > 0) {
        if (calTranType == 1) {
          add_sales_footer(myTable, lookupType, myTable);
        } else if (calTranType == 2) {
          add_purchase_footer(myTable, lookupType, myTable);
        }
      }
    }

  }

  /**
   * Every value passes; this listener does its VAT work in valueChange rather than at validation.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {

    return true;

  }

  /**
   * Dispatches on the changed component's id. The header-to-footer copy runs first for any header
   * field. After it comes either the edit-table branch (line table or discount table) or at most
   * one header-field branch: currency, customer, assigned party, vendor, rate or date. Nothing
   * happens while VAT is off for the entity.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {

    UIComponent component = vce.getComponent();
    String comId = component.getId();

    if (!VatUtil.isVatEnabled(getBeId())) {
      return;
    }

    // get main table map data to linked to header and tds
    if (component.getId().startsWith(getMTName() + "_")
        && TradeUtil.needRelpaceFieldsFromHeaderToFooters(getBeId(), controller.getModule())) {
      // Keys have the form table_field_componentId and values name the header field. With footer
      // table X the key X_vatPer_mainFooter splits into X, vatPer and mainFooter. When the changed
      // component is the main table's vatPer, every row of X takes the header value and
      // afterRelpaceFieldsFromHeaderToFooters reruns that row's formulas.
      Map<String, String> replaceFields = getRelpaceFieldsFromHeaderToFooters();
      if (replaceFields != null && replaceFields.size() > 0) {
        for (String key : replaceFields.keySet()) {
          String mainField = replaceFields.get(key);
          if (component.getId().equals(getMTName() + "_" + mainField)) {
            String[] tableField = key.split("_");
            if (tableField.length >= 3) {
              String fTableName = tableField[0];
              String fFieldName = tableField[1];
              String fCompId = tableField[2];

              if (!fTableName.isEmpty() && !fFieldName.isEmpty() && !fCompId.isEmpty()) {
                SqlTable mFooter = getEntity().getData(fTableName);
                if (mFooter != null && mFooter.isFieldExist(fFieldName) && mFooter.size() > 0) {
                  // Rows are 1-based. Each row's old value is read before it is overwritten, so
                  // the hook can receive it.
                  for (int i = 1; i <= mFooter.size(); i++) {
                    Object oldVal = mFooter.getValue(i, fFieldName);
                    mFooter.setValue(i, fFieldName, getMainData().getValue(1, mainField));
                    afterRelpaceFieldsFromHeaderToFooters(mainField, fTableName, fFieldName, i,
                        oldVal);
                  }
                  // The edit table is reloaded once, after all its rows have been written, so the
                  // screen shows the copied values.
                  MacWebUtil.reloadEditTable(fCompId);
                }
              }

            }
          }
        }
      }
    }

    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      // The cell's row id is turned into the entity row index that every SqlTable call below uses.
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      // Decimal places per field for the VAT formulas. It is fetched once per change and passed to
      // every formula call in this branch.
      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());

      // Line-table branch. Without a calc helper it does nothing, because the totals and invoice
      // amount are rebuilt through that helper.
      if (getProTableCompId().equals(comId)) { // get tds table map data
        if (getCalcHelper() != null) {
          SqlTable mainFooter = getMainFooter();
          long beId = controller.getBeId();

          // Runs the VAT formulas for the edited column on this row. It returns the recalculated
          // fields with their new values, and a null or empty map means nothing changed. It runs
          // before the column-specific handling below, so those branches build on its results.
          Map<String, Double> reCalResult = MacVatUtil
              .triggerVatFormula(beId, tableName, mainFooter, rowIndex, columnName, true,
                  decimapMapping);

          // Marks that the line's amount may have moved. Every discount row then reruns its amt
          // formula below, so the rows' pre-tax amounts and tax are redone and the totals rebuilt.
          boolean amtChanged = false;
          if ("amt".equals(columnName)) {
            amtChanged = true;
          } else if ("sourceId".equals(columnName)) {
            // A new source on the line resets the header rate to the vendor's default rate as at
            // tDate. The vendor is the header's venId, or asnRefId when asnRefType is ven. With
            // neither, it stays 0 and nothing changes.
            long venId = 0;
            if (getMainData().isFieldExist("venId")) {
              venId = getMainData().getLong(1, "venId");
            } else if (getMainData().isFieldExist("asnRefType")
                && getMainData().isFieldExist("asnRefId") && getMainData()
                .getString(1, "asnRefType").equals("ven")) {
              venId = getMainData().getLong(1, "asnRefId");
            }
            if (venId != 0) {
              SqlTable vatDetails = getVenVatDetails(getBeId(), venId, 0L,
                  (Date) getMainData().getObject(1, "tDate"));
              getMainData().setValue(1, "vatPer", vatDetails.getValue(1, "taxRate"));
              updateVatFieldsUI();
            }
          } else if ("proId".equals(columnName)) {
            SqlTable proList = eTable.getLookupResult();

            // The product cell's lookup found nothing, so the product was cleared. Every VAT field
            // of the line is zeroed, then the totals and the invoice amount are rebuilt.
            if (proList == null || proList.size() == 0) {
              amtChanged = true;
              mainFooter.setValue(rowIndex, "vatPer", 0);
              mainFooter.setValue(rowIndex, "preTaxUp", 0);
              mainFooter.setValue(rowIndex, "preTaxAmt", 0);
              mainFooter.setValue(rowIndex, "preTaxDomAmt", 0);
              mainFooter.setValue(rowIndex, "taxAmt", 0);
              mainFooter.setValue(rowIndex, "taxDomAmt", 0);
              mainFooter.setValue(rowIndex, "taxCodeId", 0);
              updateVatCalFields();
              getCalcHelper().calc_invamt();
            }
          } else if ("taxCodeId".equals(columnName)) {
            // Tax code 0 gives a rate of 0. Any other code gives its rate as at the header's tDate
            // from the tax code service, and the rate's formulas are then rerun on the row.
            if (ConvertLib.toLong(vce.getNewValue()) == 0) {
              amtChanged = true;
              mainFooter.setValue(rowIndex, "vatPer", 0);
              MacVatUtil.triggerVatFormula(beId, tableName, mainFooter, rowIndex, "vatPer", true,
                  decimapMapping);
            } else {
              amtChanged = true;
              mainFooter.setValue(rowIndex, "vatPer", taxCodeEJB
                  .getTaxRate(ConvertLib.toLong(vce.getNewValue()),
                      (Date) getEntity().getMainData().getObject(1, "tDate")));
              MacVatUtil.triggerVatFormula(beId, tableName, mainFooter, rowIndex, "vatPer", true,
                  decimapMapping);
            }
            // The line keeps its unit price: the rate's formulas gave its pre-tax price, amount and
            // tax, and the amount made again from that price rebuilds the totals (after_a_mainfooter_up).
            ((IMacCalcDelegate) controller.getVariable("calcDelegate")).calc_a_mainfooter_up(rowIndex);
          } else if ("preTaxUp".equals(columnName)) {
            // The formulas gave the unit price from the pre-tax price typed: the amount is made
            // again from it, as for a changed tax code.
            amtChanged = true;
            ((IMacCalcDelegate) controller.getVariable("calcDelegate")).calc_a_mainfooter_up(rowIndex);
          }

          // Any recalculated field rebuilds the header totals and the invoice amount. An amt key
          // in the result also counts as an amount change for the discount rows.
          if (reCalResult != null && reCalResult.size() > 0) {
            if (reCalResult.containsKey("amt")) {
              amtChanged = true;
            }

            updateVatCalFields();
            getCalcHelper().calc_invamt();
          }

          // Discount rows 1..size rerun from their amt, and the totals are rebuilt once
          // afterwards. Without an amount change or a discount table this step is skipped.
          SqlTable discTable = getADisc();
          if (amtChanged && discTable != null) {
            for (int i = 1; i <= discTable.size(); i++) {
              MacVatUtil
                  .triggerVatFormula(beId, getDiscFooterName(), discTable, i, "amt", true,
                      decimapMapping);
            }
            updateVatCalFields();
          }

          // Record the fields recalculated by the VAT formula
          ArrayList<String> vatReCalFields = new ArrayList<>();
          vatReCalFields.add(columnName);
          if (reCalResult != null && reCalResult.size() > 0) {
            for (String key : reCalResult.keySet()) {
              vatReCalFields.add(key);
            }
          }
          // The list starts with the edited column, followed by the formula result's keys in map
          // order. For example, editing qty with a result holding preTaxAmt and taxAmt stores qty
          // followed by those two keys.
          controller.setVariable("vatReCalFields", vatReCalFields);

        }
      } else if (getDiscTableCompId().equals(comId)) {

        // Discount and charge row branch. The formulas run on the edited column first, as in the
        // line branch.
        SqlTable discFooterTable = getADisc();
        long beId = controller.getBeId();

        Map<String, Double> reCalResult = MacVatUtil
            .triggerVatFormula(beId, tableName, discFooterTable, rowIndex, columnName, true,
                decimapMapping);

        // Changing c_d switches the row between discount and charge, which changes its sign in the
        // totals, so totals and calc_adisc run even when the formulas changed nothing. A taxCodeId
        // change reaches the next branch only when the formula call returned nothing.
        if ("c_d".equals(columnName) || (reCalResult != null && reCalResult.size() > 0)) {
          updateVatCalFields();
          getCalcHelper().calc_adisc();
        } else if ("taxCodeId".equals(columnName)) {
          if (ConvertLib.toLong(vce.getNewValue()) == 0) {
            discFooterTable.setValue(rowIndex, "vatPer", 0);
            MacVatUtil.triggerVatFormula(beId, tableName, discFooterTable, rowIndex, "vatPer", true,
                decimapMapping);
          } else {
            discFooterTable.setValue(rowIndex, "vatPer", taxCodeEJB
                .getTaxRate(ConvertLib.toLong(vce.getNewValue()),
                    (Date) getEntity().getMainData().getObject(1, "tDate")));
            MacVatUtil.triggerVatFormula(beId, tableName, discFooterTable, rowIndex, "vatPer", true,
                decimapMapping);
          }
          updateVatCalFields();
        }

      }
    } else if ((getMTName() + "_" + "curId").equals(comId)) {

      // A currency or customer change only redraws the header's VAT fields on screen.
      updateVatFieldsUI();

    } else if ((getMTName() + "_" + "cusId").equals(comId)) {

      updateVatFieldsUI();

    } else if ((getMTName() + "_" + "asnRefId").equals(comId)) {

      // For a customer the header fields are redrawn. For a vendor (a non-zero id) the header
      // takes that vendor's rate as at tDate, and every line and discount row is then reset from
      // it.
      if (getMainData().getValueStr(1, "asnRefType").equals("cus")) {
        updateVatFieldsUI();
      } else if (getMainData().getValueStr(1, "asnRefType").equals("ven")) {
        long venId = ConvertLib.toLong(vce.getNewValue());
        if (venId != 0) {
          SqlTable vatDetails = getVenVatDetails(getBeId(), venId, 0L,
              (Date) getMainData().getObject(1, "tDate"));
          getMainData().setValue(1, "vatPer", vatDetails.getValue(1, "taxRate"));

          updateVatFieldsUI();

          resetFooterTableTaxInfo(venId);
        }
      }

    } else if ((getMTName() + "_" + "venId").equals(comId)) {

      // Same as a vendor chosen through asnRefId. A cleared vendor (id 0) leaves the rate and the
      // rows as they are.
      long venId = ConvertLib.toLong(vce.getNewValue());
      if (venId != 0) {
        SqlTable vatDetails = getVenVatDetails(getBeId(), venId, 0L,
            (Date) getMainData().getObject(1, "tDate"));
        getMainData().setValue(1, "vatPer", vatDetails.getValue(1, "taxRate"));

        updateVatFieldsUI();

        resetFooterTableTaxInfo(venId);
      }

    } else if ((getMTName() + "_" + "vatPer").equals(comId)) {

      // A rate typed in the header replaces the rate of every line and discount row and clears
      // their tax codes.
      resetFooterTableVatPer();

    } else if ((getMTName() + "_" + "tDate").equals(comId)) {

      // A new date changes the rate in force. Supply documents take the entity's supply rate as at
      // that date; purchase documents take the vendor's rate from refIdField. When no row comes
      // back, the header rate is kept.
      if (vatModuleType.equals("supply")) {
        SqlTable beTax = getDefaultBeTaxSetting(getBeId(), "supply",
            (Date) vce.getNewValue());
        if (beTax != null && beTax.size() > 0) {
          getMainData().setValue(1, "vatPer", beTax.getValue(1, "taxRate"));
          WebUtil.update(new String[]{getMTName() + "_" + "vatPer"});
        }

        // The new date is passed explicitly, so rows are reset as at the date just chosen. Supply
        // documents pass vendor 0.
        resetFooterTableTaxInfo(0L, (Date) vce.getNewValue());
      } else if (vatModuleType.equals("purchase")) {
        SqlTable venVat = getVenVatDetails(getBeId(), getMainData().getLong(1, this.refIdField), 0L,
            (Date) vce.getNewValue());
        if (venVat != null && venVat.size() > 0) {
          getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
          WebUtil.update(new String[]{getMTName() + "_" + "vatPer"});
        }

        // The vendor for the reset is the header's venId, or asnRefId when asnRefType is ven, and
        // otherwise 0.
        long venId = 0;
        if (getMainData().isFieldExist("venId")) {
          venId = getMainData().getLong(1, "venId");
        } else if (getMainData().isFieldExist("asnRefType")
            && getMainData().isFieldExist("asnRefId") && getMainData().getString(1, "asnRefType")
            .equals("ven")) {
          venId = getMainData().getLong(1, "asnRefId");
        }

        resetFooterTableTaxInfo(venId, (Date) vce.getNewValue());
      }

    }
  }

  /**
   * Only the recalcTax command is handled. It fetches again the tax settings of the product lines
   * and discount rows and recalculates them.
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {

    String command = vae.getActionCommand();

    if (command.equals("recalcTax")) {

      recalcTax();

    }

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();

    if (dialogName.contains(getFTName() + "_proId_")) {

      if (ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadDisc"))
          && controller.getVariable("discTable") != null) {
      }

      if (ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadRemarks"))
          && controller.getVariable("remTable") != null) {
      }
    } else if ("changeCur".equals(dialogName)) {

      // Closing the currency-change dialog redraws the header's VAT fields.
      updateVatFieldsUI();

    }

  }

  /**
   * Copies the header rate into every line and discount row, setting each row's tax code to 0 so
   * that no code's rate replaces it. It then reruns each row's vatPer formulas, marks the row
   * updated and rebuilds the totals. It needs a calc helper and VAT enabled; a table missing
   * either its edit component or its data is skipped.
   */
  public void resetFooterTableVatPer() {

    if (getCalcHelper() != null && VatUtil.isVatEnabled(getBeId())) {
      EditTable mainEditTable = (EditTable) WebUtil
          .findComponent(getProTableCompId());

      SqlTable mainFooter = getMainFooter();

      if (mainEditTable != null && mainFooter != null) {

        boolean updateTable = false;
        // SqlTable iterates its row keys, and each key is used as the row index.
        for (Integer rowKey : mainFooter) {
          int rec = rowKey;

          mainFooter.setValue(rec, "taxCodeId", 0L);
          mainFooter.setValue(rec, "vatPer", getMainData().getValue(1, "vatPer"));

          Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
          MacVatUtil
              .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), rec, "vatPer", true,
                  decimapMapping);

          updateTable = true;
          mainEditTable
              .fireTableRowUpdate(mainEditTable.getModel().getRowId(rec));
        }

        // Totals and the invoice amount are rebuilt once, after all line rows.
        updateVatCalFields();
        getCalcHelper().calc_invamt();

        // updateTable becomes true as soon as one row is visited, so an empty table is not
        // reloaded.
        if (updateTable) {
          MacWebUtil.reloadEditTable(getProTableCompId());
        }

      }

      // The discount rows follow the same steps, ending with calc_adisc instead of the invoice
      // amount.
      EditTable discEditTable = (EditTable) WebUtil
          .findComponent(getDiscTableCompId());

      SqlTable discFooterTable = getADisc();

      if (discEditTable != null && discFooterTable != null) {

        boolean updateTable = false;
        for (Integer rowKey : discFooterTable) {
          int rec = rowKey;

          discFooterTable.setValue(rec, "taxCodeId", 0L);
          discFooterTable.setValue(rec, "vatPer", getMainData().getValue(1, "vatPer"));

          Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
          MacVatUtil
              .triggerVatFormula(getBeId(), getDiscFooterName(), getADisc(), rec, "vatPer", true,
                  decimapMapping);

          updateTable = true;
          discEditTable
              .fireTableRowUpdate(discEditTable.getModel().getRowId(rec));
        }

        updateVatCalFields();
        getCalcHelper().calc_adisc();

        if (updateTable) {
          MacWebUtil.reloadEditTable(getDiscTableCompId());
        }
      }

    }

  }

  /**
   * Resets using the header's current tDate.
   */
  public void resetFooterTableTaxInfo(long venId) {

    resetFooterTableTaxInfo(venId, (Date) getMainData().getObject(1, "tDate"));

  }

  /**
   * For each line and discount row, clears the tax code and rate unless isRequireFooterVatPer says
   * rows need a rate. It then reruns the row's vatPer formulas, so the pre-tax amount and tax
   * follow the cleared or kept rate, and finally rebuilds the totals and reloads both edit tables.
   */
  public void resetFooterTableTaxInfo(long venId, Date tDate) {

    if (getCalcHelper() != null && VatUtil.isVatEnabled(getBeId())) {
      EditTable mainEditTable = (EditTable) WebUtil
          .findComponent(getProTableCompId());

      SqlTable mainFooter = getMainFooter();

      if (mainEditTable != null && mainFooter != null) {

        String moduleName = controller.getModule();

        for (Integer rowKey : mainFooter) {
          int rec = rowKey;

          // In the uplist module a line keeps its tax code and only its rate may be cleared.
          if ("uplist".equals(moduleName)) {
            if (!isRequireFooterVatPer()) {
              mainFooter.setValue(rec, "vatPer", 0);
            }

            Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
            MacVatUtil
                .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), rec, "vatPer", true,
                    decimapMapping);
            mainEditTable
                .fireTableRowUpdate(mainEditTable.getModel().getRowId(rec));

          } else {
            if (!isRequireFooterVatPer()) {
              mainFooter.setValue(rec, "taxCodeId", 0);
              mainFooter.setValue(rec, "vatPer", 0);
            }

            Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
            MacVatUtil
                .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), rec, "vatPer", true,
                    decimapMapping);
            mainEditTable
                .fireTableRowUpdate(mainEditTable.getModel().getRowId(rec));
          }

        }

        // Totals and the invoice amount are rebuilt after the line loop. The discount table below
        // does the same with calc_adisc.
        updateVatCalFields();
        getCalcHelper().calc_invamt();

        MacWebUtil.reloadEditTable(getProTableCompId());

      }

      EditTable discEditTable = (EditTable) WebUtil
          .findComponent(getDiscTableCompId());

      SqlTable discFooterTable = getADisc();

      if (discEditTable != null && discFooterTable != null) {

        for (Integer rowKey : discFooterTable) {
          int rec = rowKey;

          if (!isRequireFooterVatPer()) {
            discFooterTable.setValue(rec, "taxCodeId", 0);
            discFooterTable.setValue(rec, "vatPer", 0);
          }

          Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
          MacVatUtil
              .triggerVatFormula(getBeId(), getDiscFooterName(), getADisc(), rec, "vatPer", true,
                  decimapMapping);
          discEditTable
              .fireTableRowUpdate(discEditTable.getModel().getRowId(rec));
        }

        updateVatCalFields();
        getCalcHelper().calc_adisc();

        MacWebUtil.reloadEditTable(getDiscTableCompId());
      }

    }

  }

  /**
   * viewStatus is the negation of isViewStatus. It is true when VAT is on but the entity has no
   * VAT formula configuration, and false otherwise.
   */
  private void initErpModule() {
    controller.setVariable("viewStatus", !isViewStatus(getBeId()));
  }

  /**
   * Returns false, after posting a message, when VAT is enabled but the entity's VAT formula
   * configuration is not set. It returns true in every other case, including when VAT is off.
   */
  private boolean isViewStatus(Long beId) {

    //vat BE recalculate
    if (VatUtil.isVatEnabled(beId) && !VatUtil.isVatConfigBeFormulaSet(beId)) {
      Map<String, Object> params = new HashMap<>();
      params.put("beId", beId);
      params.put("postingModuleName", controller.getModule());

      // The message's %module% placeholder becomes a link that opens the recalculation settings
      // with beId and the module name. The JSON's double quotes turn into single quotes because
      // the onclick attribute is itself in double quotes; for example {"beId":3} becomes
      // {'beId':3}.
      String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
          "<a onclick=\"top.myApp.openFrame('vatRecalSetting'," +
              JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal
              .getMess("ce01_vat.recalculateSetting") + "]</a>");
      MessageUtil.postHtmlMessage(message, false, true);

      return false;
    }

    return true;
  }

  /**
   * Publishes the entity's VAT flags as controller variables for the screen and for the row
   * listeners' checks, such as taxRateReadonly in isCellEditable.
   */
  private void prepareData() {

    controller.setVariable("vatEnabled", VatUtil.isVatEnabled(getBeId()));
    controller.setVariable("vatPerItemEnabled", VatUtil.isVatPerItem(getBeId()));
    controller
        .setVariable("requireTaxCode", VatUtil.isRequireTaxCode(getBeId()));
    controller.setVariable("taxRateReadonly",
        VatUtil.isTaxRateReadonly(getBeId()));

    // Only an unsaved document (id 0) gets a default header rate. Supply modules take the entity's
    // supply rate and purchase modules the counterparty vendor's rate, each as at tDate. When no
    // row comes back, the rate is kept.
    if (getMainData().getLong(1, "id") == 0) { //NEW
      if (vatModuleType.equals("supply")) {
        SqlTable beTax = getDefaultBeTaxSetting(getBeId(), "supply",
            (Date) getMainData().getObject(1, "tDate"));
        if (beTax != null && beTax.size() > 0) {
          getMainData().setValue(1, "vatPer", beTax.getValue(1, "taxRate"));
          WebUtil.update(new String[]{getMTName() + "_" + "vatPer"});
        }
      } else if (vatModuleType.equals("purchase")) {
        SqlTable venVat = getVenVatDetails(getBeId(), getMainData().getLong(1, refIdField), 0L,
            (Date) getMainData().getObject(1, "tDate"));
        if (venVat != null && venVat.size() > 0) {
          getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
          WebUtil.update(new String[]{getMTName() + "_" + "vatPer"});
        }
      }

      if (getMainFooter() != null && getMainFooter().size() > 0) {

      }

      if (getADisc() != null && getADisc().size() > 0) {

      }
    }

  }

  /**
   * Adds the VAT columns to a sales lookup result and fills them from the sales VAT service. Each
   * row is matched to the service's answer by order, product and lot. The controller's discTable,
   * when requested, gets the discount rows' VAT too.
   */
  private void add_sales_footer(SqlTable footer, String keyLookupType, SqlTable searchTable) {
    footer.addField(new SqlTableField("taxCodeId", Long.class));
    footer.addField(new SqlTableField("vatPer", Double.class));
    footer.addField(new SqlTableField("taxAmt", Double.class));

    footer.addField(new SqlTableField("preTaxUp", Double.class));
    footer.addField(new SqlTableField("preTaxAmt", Double.class));

    long beId = controller.getBeId();
    long uId = 0;
    UserDto user = CawContext.getUser();
    if (user != null) {
      uId = user.getUid();
    }
    long tranId = getMainData().getLong(1, "id");
    long cusId = getMainData().getLong(1, "cusId");
    long curId = getMainData().getLong(1, "curId");

    // loadAll is 0 when the footer's loadOutQty flag is set and 1 otherwise. loadGpCoData is 1
    // when its flag is set. Both go to the service as ints.
    int loadAll = ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadOutQty")) ? 0 : 1;

    int loadGpCoData = ConvertLib.toBoolean(controller.getVariable("loadGpCoData")) ? 1 : 0;

    //当成拿到的是trDate
    String tDate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));
    List<SqlTable> myTables = getSalesFooter(beId, uId, keyLookupType, searchTable, cusId, curId,
        tDate, tranId, controller.getModule(), loadAll, loadGpCoData);

    // The first table returned holds the lines' VAT. A second one, when present, holds the
    // discount rows' VAT.
    if (myTables != null && myTables.size() > 0) {
      SqlTable footer_vat = myTables.get(0);

      // Rows are keyed by order, product and lot joined with ~^~. For example order 12, product 5
      // and lot A give 12~^~5~^~A, and the loop below builds the same key from each footer row.
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(footer_vat) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "orderId") + "~^~" + src.getValueStr(srcRow, "proId")
              + "~^~" + src.getValueStr(srcRow, "lot");
        }
      };
      // Builds the index before any seek. A seek returns the matching row in footer_vat, or a
      // value of 0 or less when there is none.
      footerIndex.action();

      int amtDecimal = MacUtil.getAmtDecimal(getBeId());

      for (int i = 1; i <= footer.size(); i++) {
        int rowIndex = footerIndex.seek(footer.getValueStr(i, "orderId")
            + "~^~" + footer.getValueStr(i, "proId")
            + "~^~" + footer.getValueStr(i, "lot"));

        // A row with no match keeps empty VAT columns.
        if (rowIndex > 0) {

          // outQty1, when the table has it, replaces outQty as the quantity that the amounts are
          // worked from.
          double outQty = footer.getDouble(i, "outQty");
          if (footer.isFieldExist("outQty1")) {
            outQty = footer.getDouble(i, "outQty1");
          }
          double sourceDisc = footer.getDouble(i, "disc");
          double vatPer = footer_vat.getDouble(rowIndex, "vatPer");
          double preTaxUp = footer_vat.getDouble(rowIndex, "preTaxUp");
          // Example with 2 amount decimals: outQty 10, preTaxUp 5 and disc 10 give preTaxAmt 10 ×
          // 5 × 0.9 = 45.00. At vatPer 7 the tax is 3.15.
          double preTaxAmt = MathLib.round(outQty * preTaxUp * (1 - sourceDisc / 100), amtDecimal);
          double taxAmt = MathLib.round(preTaxAmt * vatPer / 100, amtDecimal);
          double afterTaxAmt = footer.getDouble(i, "amt");
          // When the row's after-tax amt differs from pre-tax plus tax by 0.01 or less, the tax
          // absorbs the rounding gap. With amt 48.16 in the example above, the gap is 0.01, so
          // taxAmt becomes 48.16 − 45.00 = 3.16 and the parts add up to the amount.
          if (MathLib.abs(MathLib.round(afterTaxAmt - preTaxAmt - taxAmt, amtDecimal)) <= 0.01) {
            taxAmt = MathLib.round(afterTaxAmt - preTaxAmt, amtDecimal);
          }

          footer.setValue(i, "taxCodeId", footer_vat.getValue(rowIndex, "taxCodeId"));
          footer.setValue(i, "vatPer", footer_vat.getValue(rowIndex, "vatPer"));
          footer.setValue(i, "preTaxUp", footer_vat.getValue(rowIndex, "preTaxUp"));
          footer.setValue(i, "taxAmt", taxAmt);
          footer.setValue(i, "preTaxAmt", preTaxAmt);
        }
      }

      // Discount VAT is applied only when the footer's loadDisc flag is set, the service returned
      // a second table, and the controller holds a discTable. Its rows are matched by discId and
      // copied as they are, without recalculation.
      if (ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadDisc")) && myTables.size()
          > 1 && controller
          .getVariable("discTable") != null) {
        SqlTable disc_vat = myTables.get(1);
        TableStaticIndexAdapter disc_vatIndex = MacUtil
            .getStaticIndex(disc_vat, new String[]{"discId"});
        SqlTable discFooter = (SqlTable) controller.getVariable("discTable");
        if (discFooter != null) {
          discFooter.addField(new SqlTableField("taxCodeId", Long.class));
          discFooter.addField(new SqlTableField("vatPer", Double.class));
          discFooter.addField(new SqlTableField("taxAmt", Double.class));
          discFooter.addField(new SqlTableField("preTaxAmt", Double.class));

          for (int i = 1; i <= discFooter.size(); i++) {
            int rowIndex = disc_vatIndex
                .seek(MacUtil.getIndexStr(discFooter, i, new String[]{"discId"}));
            if (rowIndex > 0) {

              discFooter.setValue(i, "taxCodeId", disc_vat.getValue(rowIndex, "taxCodeId"));
              discFooter.setValue(i, "vatPer", disc_vat.getValue(rowIndex, "vatPer"));
              discFooter.setValue(i, "taxAmt", disc_vat.getValue(rowIndex, "taxAmt"));
              discFooter.setValue(i, "preTaxAmt", disc_vat.getValue(rowIndex, "preTaxAmt"));
            }
          }
        }

      }
    }

  }

  /**
   * Same as the sales loader, except that the counterparty id comes from refIdField and the
   * answers come from the purchase VAT service. Row matching and the tax rounding rule are
   * identical.
   */
  private void add_purchase_footer(SqlTable footer, String keyLookupType, SqlTable searchTable) {
    footer.addField(new SqlTableField("taxCodeId", Long.class));
    footer.addField(new SqlTableField("vatPer", Double.class));
    footer.addField(new SqlTableField("taxAmt", Double.class));

    footer.addField(new SqlTableField("preTaxUp", Double.class));
    footer.addField(new SqlTableField("preTaxAmt", Double.class));

    long beId = controller.getBeId();
    long uId = 0;
    UserDto user = CawContext.getUser();
    if (user != null) {
      uId = user.getUid();
    }
    long tranId = getMainData().getLong(1, "id");
    long venId = getMainData().getLong(1, refIdField);
    long curId = getMainData().getLong(1, "curId");

    int loadAll = ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadOutQty")) ? 0 : 1;
    int loadGpCoData = ConvertLib.toBoolean(controller.getVariable("loadGpCoData")) ? 1 : 0;
    //当成拿到的是trDate
    String tDate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));
    List<SqlTable> myTables = getPurchaseFooter(beId, uId, keyLookupType, searchTable, venId,
        curId, tDate, tranId, controller.getModule(), loadAll, loadGpCoData);

    if (myTables != null && myTables.size() > 0) {
      SqlTable footer_vat = myTables.get(0);

      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(footer_vat) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "orderId") + "~^~" + src.getValueStr(srcRow, "proId")
              + "~^~" + src.getValueStr(srcRow, "lot");
        }
      };
      footerIndex.action();

      int amtDecimal = MacUtil.getAmtDecimal(getBeId());

      for (int i = 1; i <= footer.size(); i++) {
        int rowIndex = footerIndex.seek(footer.getValueStr(i, "orderId")
            + "~^~" + footer.getValueStr(i, "proId")
            + "~^~" + footer.getValueStr(i, "lot"));

        if (rowIndex > 0) {

          double outQty = footer.getDouble(i, "outQty");

          if (footer.isFieldExist("outQty1")) {
            outQty = footer.getDouble(i, "outQty1");
          }

          double sourceDisc = footer.getDouble(i, "disc");

          double vatPer = footer_vat.getDouble(rowIndex, "vatPer");
          double preTaxUp = footer_vat.getDouble(rowIndex, "preTaxUp");
          double preTaxAmt = MathLib.round(outQty * preTaxUp * (1 - sourceDisc / 100), amtDecimal);
          double taxAmt = MathLib.round(preTaxAmt * vatPer / 100, amtDecimal);

          double afterTaxAmt = footer.getDouble(i, "amt");
          if (MathLib.abs(MathLib.round(afterTaxAmt - preTaxAmt - taxAmt, amtDecimal)) <= 0.01) {
            taxAmt = MathLib.round(afterTaxAmt - preTaxAmt, amtDecimal);
          }

          footer.setValue(i, "taxCodeId", footer_vat.getValue(rowIndex, "taxCodeId"));
          footer.setValue(i, "vatPer", footer_vat.getValue(rowIndex, "vatPer"));
          footer.setValue(i, "preTaxUp", footer_vat.getValue(rowIndex, "preTaxUp"));
          footer.setValue(i, "taxAmt", taxAmt);
          footer.setValue(i, "preTaxAmt", preTaxAmt);
        }
      }

      if (ConvertLib.toBoolean(controller.getVariable(getFTName() + "_loadDisc")) && myTables.size()
          > 1 && controller
          .getVariable("discTable") != null) {
        SqlTable disc_vat = myTables.get(1);
        TableStaticIndexAdapter disc_vatIndex = MacUtil
            .getStaticIndex(disc_vat, new String[]{"discId"});
        SqlTable discFooter = (SqlTable) controller.getVariable("discTable");
        if (discFooter != null) {
          discFooter.addField(new SqlTableField("taxCodeId", Long.class));
          discFooter.addField(new SqlTableField("vatPer", Double.class));
          discFooter.addField(new SqlTableField("taxAmt", Double.class));
          discFooter.addField(new SqlTableField("preTaxAmt", Double.class));

          for (int i = 1; i <= discFooter.size(); i++) {
            int rowIndex = disc_vatIndex
                .seek(MacUtil.getIndexStr(discFooter, i, new String[]{"discId"}));
            if (rowIndex > 0) {

              discFooter.setValue(i, "taxCodeId", disc_vat.getValue(rowIndex, "taxCodeId"));
              discFooter.setValue(i, "vatPer", disc_vat.getValue(rowIndex, "vatPer"));
              discFooter.setValue(i, "taxAmt", disc_vat.getValue(rowIndex, "taxAmt"));
              discFooter.setValue(i, "preTaxAmt", disc_vat.getValue(rowIndex, "preTaxAmt"));
            }
          }
        }

      }
    }
  }

  /**
   * Looks up the sales VAT service on every call. A naming failure is printed and the method
   * returns null, which add_sales_footer treats as no data.
   */
  public static List<SqlTable> getSalesFooter(long beId, long uId, String lookupType,
      SqlTable proInfo, long cusId, long curId, String tDate, long tranId, String tranType,
      int loadAll, int loadGpCoData) {
    ZTrdgVatSalesLocal salesEJB = null;
    try {
      salesEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_ztrdgvat/SalesZTrdgVatEJB", ZTrdgVatSalesLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }

    if (salesEJB != null) {
      return salesEJB
          .getSalesFooter(beId, uId, lookupType, proInfo, cusId, curId, tDate, tranId, tranType,
              loadAll, loadGpCoData);
    }

    return null;
  }

  /**
   * Looks up the purchase VAT service on every call. A naming failure is printed and the method
   * returns null, which add_purchase_footer treats as no data.
   */
  public static List<SqlTable> getPurchaseFooter(long beId, long uId, String lookupType,
      SqlTable proInfo, long venId, long curId, String tDate, long tranId, String tranType,
      int loadAll, int loadGpCoData) {
    ZTrdgVatPurLocal purchaseEJB = null;
    try {
      purchaseEJB = JNDILocator.getInstance()
          .lookupEJB("ce01_ztrdgvat/PurZTrdgVatYEJB", ZTrdgVatPurLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }

    if (purchaseEJB != null) {
      return purchaseEJB
          .getPurchaseFooter(beId, uId, lookupType, proInfo, venId, curId, tDate, tranId, tranType,
              loadAll, loadGpCoData);
    }

    return null;
  }

  /**
   * Table models are kept by table name in the controller variable cawTableModel. The result is
   * null when the map is absent or has no entry for the name.
   */
  @SuppressWarnings("unchecked")
  public EditTableModel getTableModel(String tableName) {

    Map<String, EditTableModel> map = (Map<String, EditTableModel>) controller
        .getVariable("cawTableModel");
    if (map == null) {
      return null;
    } else {
      return map.get(tableName);
    }

  }

  /**
   * Gives a source's discount rows their tax code, rate, tax and pre-tax amount before they are
   * assigned to the document. It does nothing when the lookup table is empty or already has
   * vatPer.
   */
  @Override
  public void beforeAssignDisc(SqlTable lookupTable) {

    if (lookupTable != null && lookupTable.size() > 0 && !lookupTable.isFieldExist("vatPer")) {
      // Get srcDiscName
      int mainFooterRowIndex = ConvertLib.toInteger(controller.getVariable(getFTName() + "_rowIndex"));
      String mainFooterSrcType = getEntity().getData(getFTName())
          .getValueStr(mainFooterRowIndex, "sourceType");

      Module m = CawGlobal.getModule(mainFooterSrcType);
      String srcDiscName = "";
      if (m != null && m.getParam().containsKey("mainDisc")) {
        srcDiscName = ConvertLib.toString(m.getParam().get("mainDisc"));
      }

      // A source module without a mainDisc parameter leaves the lookup table without VAT columns.
      if (!StringLib.isEmpty(srcDiscName)) {
        lookupTable.addField(new SqlTableField("taxCodeId", Long.class));
        lookupTable.addField(new SqlTableField("vatPer", Double.class));
        lookupTable.addField(new SqlTableField("taxAmt", Double.class));
        lookupTable.addField(new SqlTableField("preTaxAmt", Double.class));

        // The discIds are joined with commas. For example, discIds 3 and 7 give 3,7, so the search
        // condition becomes id in (3,7).
        String strIds = "";
        for (int i = 1; i <= lookupTable.size(); i++) {
          strIds += (StringLib.isEmpty(strIds) ? "" : ",") + lookupTable.getValueStr(i, "discId");
        }

        if (!StringLib.isEmpty(strIds)) {

          // Rows found in the source discount table are indexed by id. Each lookup row then copies
          // the VAT fields of the row whose id equals its discId.
          SqlTable vatInfo = ErpQueryUtil.searchDataByCond(srcDiscName, "id in (" + strIds + ")");
          if (vatInfo != null && vatInfo.size() > 0) {

            TableStaticIndexAdapter vatInfoIndex = new TableStaticIndexAdapter(vatInfo) {
              @Override
              public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
              }
            };

            vatInfoIndex.action();

            for (int i = 1; i <= lookupTable.size(); i++) {
              long discId = lookupTable.getLong(i, "discId");

              int rowIndex = vatInfoIndex.seek(discId + "");

              // A discId with no source row keeps empty VAT fields.
              if (rowIndex > 0) {
                lookupTable.setValue(i, "taxCodeId", vatInfo.getValue(rowIndex, "taxCodeId"));
                lookupTable.setValue(i, "vatPer", vatInfo.getValue(rowIndex, "vatPer"));
                lookupTable.setValue(i, "taxAmt", vatInfo.getValue(rowIndex, "taxAmt"));
                lookupTable.setValue(i, "preTaxAmt", vatInfo.getValue(rowIndex, "preTaxAmt"));
              }
            }
          }
        }
      }
    }
  }

  /**
   * The assigned discount rows change the charge and discount totals, so the header totals are
   * rebuilt when VAT is on.
   */
  @Override
  public void afterAssignDisc() {

    if (VatUtil.isVatEnabled(getBeId())) {
      updateVatCalFields();
    }

  }

  /**
   * Called after the price engine sets a line's price. srcTable holds the price candidates with
   * their upOrigin, and rowIndex is the line in the main footer.
   */
  @Override
  public void after_mainfooter_up(IMacCalculateHelper calcHelper, int rowIndex, SqlTable srcTable,
      boolean fromUc) {

    if (!VatUtil.isVatEnabled(getBeId())) {
      return;
    }

    // The formula starting column stays preTaxUp only for a product price. Every other origin
    // switches it to up.
    String changeColName = "preTaxUp";
    int incRow = MacSqlTableLib.seek(srcTable,
        new String[]{getCalcHelper().getFooterProField(), getCalcHelper().getFooterUnitField(),
            "qty"}, getMainFooter(), rowIndex);
    // -1 means no row matched on product, unit and qty (the price procedures give the qty they
    // were sent). The second seek retries on product and unit only.
    if (incRow == -1) {
      incRow = MacSqlTableLib
          .seek(srcTable, new String[]{getCalcHelper().getFooterProField(), getCalcHelper()
              .getFooterUnitField()}, getMainFooter(), rowIndex);
    }

    // The candidate row is found by product, unit and qty, and then by product and unit alone. A
    // row of 0 or less means no candidate, and the line is left untouched.
    if (incRow > 0) {
      String source = srcTable.getString(incRow, "upOrigin");

      // A product price (PRO) is treated as pre-tax. It moves into preTaxUp, up is set to zero at
      // the price decimals, and the formulas later rebuild up from preTaxUp. The tax code and rate
      // come from the product (supply) or the vendor and product (purchase), unless
      // isRequireFooterVatPer clears them.
      if (source.equals("PRO")) {
        getMainFooter().setValue(rowIndex, "preTaxUp", getMainFooter().getValue(rowIndex, "up"));
        getMainFooter()
            .setValue(rowIndex, "up", MathLib.round(0D, TradeUtil.getUpDecimal(getBeId())));
        //VAT FIELDS
        if (!isRequireFooterVatPer()) {
          getMainFooter().setValue(rowIndex, "taxCodeId", 0);
          getMainFooter().setValue(rowIndex, "vatPer", 0);
        } else if (vatModuleType.equals("supply")) {
          SqlTable vatDetails = getProVatDetails(getBeId(), getMainFooter().getLong(rowIndex, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(rowIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(rowIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
        } else if (vatModuleType.equals("purchase")) {
          SqlTable vatDetails = getVenVatDetails(getBeId(),
              getMainData().getLong(1, refIdField), getMainFooter().getLong(rowIndex, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(rowIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(rowIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
        }
      } else if (MacUtil
          .isIn(source, "OLDQU", "VQU", "UPLIST", "GRN", "PI", "SOLAST", "POLAST")) {

        //VAT FIELDS
        getMainFooter().setValue(rowIndex, "taxCodeId", srcTable.getValue(incRow, "taxCodeId"));
        getMainFooter().setValue(rowIndex, "vatPer", srcTable.getValue(incRow, "vatPer"));

        // Prices from these documents and lists already carry their own tax code and rate. The
        // line takes them, and the formulas run from up.
        changeColName = "up";
      } else {
        // Any other origin keeps the line's tax code and rate, and the formulas run from up.
        changeColName = "up";
      }

      // Totals and the invoice amount are rebuilt only when the formulas changed something.
      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
      Map<String, Double> reCalResult = MacVatUtil
          .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), rowIndex, changeColName, true,
              decimapMapping);
      if (reCalResult != null && reCalResult.size() > 0) {
        updateVatCalFields();
        getCalcHelper().calc_invamt();
      }
    }

  }

  /**
   * Called after a line's amount is worked out again from its price. The formulas run from up on
   * that row, and when they change anything the totals and invoice amount follow.
   */
  @Override
  public void after_a_mainfooter_up(IMacCalculateHelper calcHelper, int rec) {

    Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
    Map<String, Double> reCalResult = MacVatUtil
        .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), rec, "up", true, decimapMapping);
    if (reCalResult != null && reCalResult.size() > 0) {
      updateVatCalFields();
      getCalcHelper().calc_invamt();
    }

  }

  /** A changed quantity (the invoice's and receipt's lines) made the amount again: its tax follows as a price's does. */
  @Override
  public void after_a_mainfooter_qty(IMacCalculateHelper calcHelper, int rowIndex) {
    after_a_mainfooter_up(calcHelper, rowIndex);
  }

  @Override
  public void after_a_mainfooter_disc(IMacCalculateHelper calcHelper, int rec, double inOldValue) {

    // rec is the line whose discount made its amount again: its pre-tax amount and tax follow as
    // a price's do.
    after_a_mainfooter_up(calcHelper, rec);

  }

  /**
   * Called after a discount row's rate changes its amount. The row's pre-tax amount and tax follow
   * from amt, and the totals and calc_adisc are rerun when the formulas changed anything.
   */
  @Override
  public void after_a_adisc_discrate(IMacCalculateHelper calcHelper, int rec) {

    Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
    Map<String, Double> reCalResult = MacVatUtil
        .triggerVatFormula(getBeId(), getDiscFooterName(), getADisc(), rec, "amt", true,
            decimapMapping);
    if (reCalResult != null && reCalResult.size() > 0) {
      updateVatCalFields();
      getCalcHelper().calc_adisc();
    }

  }

  /**
   * Fills VAT on lines loaded in a batch. The header first takes its default rate as at tDate: the
   * entity's rate for supply and the vendor's for purchase. Then each line either takes a fresh
   * tax setting or keeps its own and runs its formulas.
   */
  @Override
  public void afterLoadData(SqlTable sourceTable) {

    getController().setVariable("vatEnabled", VatUtil.isVatEnabled(getBeId()));
    getController()
        .setVariable("vatPerItemEnabled", VatUtil.isVatPerItem(getBeId()));

    if (vatModuleType.equals("supply")) {
      SqlTable beVat = getDefaultBeTaxSetting(getBeId(), "supply",
          (Date) getMainData().getObject(1, "tDate"));
      if (beVat != null && beVat.size() > 0) {
        getMainData().setValue(1, "vatPer", beVat.getValue(1, "taxRate"));
      }
    } else if (vatModuleType.equals("purchase")) {
      SqlTable venVat = getVenVatDetails(getBeId(), getMainData().getLong(1, refIdField), 0L,
          (Date) getMainData().getObject(1, "tDate"));
      if (venVat != null && venVat.size() > 0) {
        getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
      }
    }

    Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());

    SqlTable proTable = getMainFooter();
    String moduleName = controller.getModule();

    for (Integer rowKey : proTable) {
      int rec = rowKey;

      String sourceType = proTable.getValueStr(rec, "sourceType");

      // Lines without a product, and every line when the module type is empty, are left as loaded.
      if (vatModuleType.equals("") || proTable.getLong(rec, "proId") == 0) {
        continue;
      }

      // Lines sourced from a product or a purchase request price take the product's (supply) or
      // the vendor's (purchase) tax code and rate, unless isRequireFooterVatPer clears them.
      if (MacUtil.isIn(sourceType, "pro", "prqPr")) {
        if (!isRequireFooterVatPer()) {
          proTable.setValue(rec, "taxCodeId", 0);
          proTable.setValue(rec, "vatPer", 0);
        } else if (vatModuleType.equals("supply")) {
          SqlTable vatDetails = getProVatDetails(getBeId(), proTable.getLong(rec, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          proTable.setValue(rec, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          proTable.setValue(rec, "vatPer", vatDetails.getValue(1, "taxRate"));
        } else if (vatModuleType.equals("purchase")) {
          SqlTable vatDetails = getVenVatDetails(getBeId(),
              getMainData().getLong(1, refIdField), proTable.getLong(rec, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          proTable.setValue(rec, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          proTable.setValue(rec, "vatPer", vatDetails.getValue(1, "taxRate"));
        }
      }

      // Those lines, and sources whose price origin applies in this module, are worked from
      // preTaxUp. Every other line is worked from its up.
      if (MacUtil.isIn(sourceType, "pro", "prqPr")
          || TradeBeanUtil.needUseOrigin(moduleName, sourceType)) {
        MacVatUtil
            .triggerVatFormula(getBeId(), getFTName(), proTable, rec, "preTaxUp", true,
                decimapMapping);
      } else {
        MacVatUtil
            .triggerVatFormula(getBeId(), getFTName(), proTable, rec, "up", true, decimapMapping);
      }
    }

    // Header totals are rebuilt once, after all lines.
    updateVatCalFields();
  }

  /**
   * Redraws the header's rate and the five VAT total fields. It changes no data.
   */
  public void updateVatFieldsUI() {
    WebUtil.update(
        new String[]{
            getMTName() + "_" + "vatPer",
            getMTName() + "_" + "preTaxTtlAmt",
            getMTName() + "_" + "preTaxTtlCharge",
            getMTName() + "_" + "preTaxTtlDisc",
            getMTName() + "_" + "preTaxAmt",
            getMTName() + "_" + "taxAmt"
        });
  }

  /**
   * Rebuilds the header's pre-tax totals and tax from the rows' stored preTaxAmt and taxAmt, and
   * rounds each to the entity's amount decimals.
   */
  public void updateVatCalFields() {
    double ttlPreTaxAmt = 0;
    double ttlPreTaxCharge = 0;
    double ttlPreTaxDisc = 0;
    double ttlTaxAmt = 0;

    SqlTable mainFooter = getMainFooter();
    SqlTable adisc = getADisc();

    // preTaxTtlAmt is written only when there are lines, and preTaxTtlDisc and preTaxTtlCharge
    // only when there are discount rows. preTaxAmt and taxAmt below are written on every call.
    if (mainFooter != null && mainFooter.size() > 0) {
      for (int i = 1; i <= mainFooter.size(); i++) {
        ttlPreTaxAmt += mainFooter.getDouble(i, "preTaxAmt");
        ttlTaxAmt += mainFooter.getDouble(i, "taxAmt");
      }

      getMainData().setValue(1, "preTaxTtlAmt",
          MathLib.round(ttlPreTaxAmt, MacUtil.getAmtDecimal(getBeId())));
      WebUtil.update(new String[]{getMTName() + "_" + "preTaxTtlAmt"});
    }

    // The discount table is walked by its row keys. Rows with an accId field of 0 are skipped.
    if (adisc != null && adisc.size() > 0) {
      for (Integer rowKey : adisc) {
        int i = rowKey;
        // rows without an account are left out, as the documents' amount (calc_adisc) leaves them out
        if (adisc.isFieldExist("accId") && adisc.getLong(i, "accId") == 0) {
          continue;
        }

        // Discount rows reduce the pre-tax total and the tax, and every other row adds to them as
        // a charge.
        if (adisc.isFieldExist("c_d") && adisc.getValueStr(i, "c_d").equals("discount")) {
          ttlPreTaxDisc += adisc.getDouble(i, "preTaxAmt");
          ttlTaxAmt -= adisc.getDouble(i, "taxAmt");
        } else {
          ttlPreTaxCharge += adisc.getDouble(i, "preTaxAmt");
          ttlTaxAmt += adisc.getDouble(i, "taxAmt");
        }
      }

      getMainData().setValue(1, "preTaxTtlDisc",
          MathLib.round(ttlPreTaxDisc, MacUtil.getAmtDecimal(getBeId())));
      getMainData().setValue(1, "preTaxTtlCharge",
          MathLib.round(ttlPreTaxCharge, MacUtil.getAmtDecimal(getBeId())));
      WebUtil.update(new String[]{getMTName() + "_" + "preTaxTtlDisc",
          getMTName() + "_" + "preTaxTtlCharge"});
    }

    // Example: lines of 100 pre-tax with 7 tax, a discount of 10 with 0.70 tax and a charge of 5
    // with 0.35 tax give preTaxAmt 100 + 5 − 10 = 95 and taxAmt 7 − 0.70 + 0.35 = 6.65.
    getMainData().setValue(1, "preTaxAmt",
        MathLib.round(ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc, MacUtil
            .getAmtDecimal(getBeId())));
    getMainData().setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, MacUtil.getAmtDecimal(getBeId())));
    WebUtil.update(new String[]{getMTName() + "_" + "preTaxAmt",
        getMTName() + "_" + "taxAmt"});
  }

  /**
   * Keys follow table_field_componentId, which valueChange splits on underscores. With footer
   * table X the entries are X_vatPer_mainFooter and X_vatPer_discFooter, and both take the
   * header's vatPer.
   */
  @Override
  public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {

    Map<String, String> map = new HashMap<>();
    String footerTableName = getFTName();
    String compId = getProTableCompId();

    map.put(footerTableName + "_" + "vatPer" + "_" + compId,
        "vatPer");

    compId = getDiscTableCompId();
    map.put(footerTableName + "_" + "vatPer" + "_" + compId,
        "vatPer");

    return map;
  }


  /**
   * Called for each row that received a header value. It reruns that row's formulas from the
   * copied field.
   */
  @Override
  public void afterRelpaceFieldsFromHeaderToFooters(String headField, String footerTableName,
      String footerField, int row, Object oldVal) {

    // For the main footer, an amount change, whether the copied field was amt or the formulas
    // returned amt, reruns every discount row's amt formula.
    if (footerTableName.equals(getFTName())) {
      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
      Map<String, Double> reCalResult = MacVatUtil
          .triggerVatFormula(getBeId(), getFTName(), getMainFooter(), row, footerField, true,
              decimapMapping);
      boolean amtChanged = false;

      if ("amt".equals(footerField)) {
        amtChanged = true;
      }

      if (reCalResult != null && reCalResult.size() > 0) {
        if (reCalResult.containsKey("amt")) {
          amtChanged = true;
        }

        updateVatCalFields();
        getCalcHelper().calc_invamt();
      }

      SqlTable discTable = getADisc();
      // Only discount rows 1..size are recalculated here.
      if (amtChanged && discTable != null) {
        for (int i = 1; i <= discTable.size(); i++) {
          MacVatUtil
              .triggerVatFormula(getBeId(), getDiscFooterName(), discTable, i, "amt", true,
                  decimapMapping);
        }
      }
    } else if (footerTableName.equals(getDiscFooterName())) {

      // For the discount table the row's formulas run from the copied field, and the totals follow
      // when anything changed.
      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
      Map<String, Double> reCalResult = MacVatUtil
          .triggerVatFormula(getBeId(), getDiscFooterName(), getADisc(), row, footerField, true,
              decimapMapping);

      if (reCalResult != null && reCalResult.size() > 0) {
        updateVatCalFields();
        getCalcHelper().calc_invamt();
      }
    }

  }

  /**
   * Returns whether the tax code belongs to this module's VAT type. Code 0, no search service, or
   * no matching tax code all count as a match. A module type other than supply or purchase
   * compares with an empty type.
   */
  private boolean checkTaxCodeType(Long taxCodeId) {
    if (taxCodeId == 0) {
      return true;
    }

    SearchLocal searchEJB = MacEJBLib.getSearchEJB();
    if (searchEJB != null) {
      String vt = "";
      if (vatModuleType.equals("supply")) {
        vt = "supply";
      } else if (vatModuleType.equals("purchase")) {
        vt = "purchase";
      }

      // The search skips access, lock and approval checks and asks for the code's vatType as an
      // extra field, filtered to this one id.
      StParameter stParam = new StParameter();
      stParam.setStSearch("taxCode");
      stParam.setCheckAccess(false);
      stParam.setCheckLocked(false);
      stParam.setCheckApv(false);
      stParam.setBeId(getBeId());
      stParam.addExtraField("vatType");
      stParam.getAppendConds().add(ErpQueryUtil.simpleCond("id", "=", taxCodeId + ""));

      SqlTable rs = searchEJB.searchData(stParam).getResultTable();
      if (rs != null && rs.size() > 0) {
        return rs.getString(1, "vatType").equals(vt);
      }
    }

    return true;
  }

  /**
   * Fetches again the tax setting of each product line with a product and reruns every line from
   * its rate through the calc delegate's calc_a_mainfooter_up. After that it does the same for the
   * discount rows, and finally rebuilds the totals.
   */
  private void recalcTax() {

    SqlTable mainFooter = getMainFooter();
    // Lines from other sources keep their code and rate, but their amounts are still recalculated.
    for (Integer rowKey : mainFooter) {
      int i = rowKey;

      if (getMainFooter().getString(i, "sourceType").equals("pro")
          && mainFooter.getLong(i, "proId") > 0) {
        if (vatModuleType.equals("supply")) {
          SqlTable vatDetails = getProVatDetails(getBeId(), mainFooter.getLong(i, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(i, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(i, "vatPer", vatDetails.getValue(1, "taxRate"));
        } else if (vatModuleType.equals("purchase")) {
          SqlTable vatDetails = getVenVatDetails(getBeId(),
              getMainData().getLong(1, refIdField), mainFooter.getLong(i, "proId"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(i, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(i, "vatPer", vatDetails.getValue(1, "taxRate"));
        }
      }

      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
      MacVatUtil.triggerVatFormula(getBeId(), getFTName(), getMainFooter(), i, "vatPer", true,
          decimapMapping);
      ((IMacCalcDelegate) controller.getVariable("calcDelegate")).calc_a_mainfooter_up(i);
    }

    MacWebUtil.reloadEditTable(getFTName());
    getCalcHelper().calc_invamt();

    // Supply discount rows take the entity's default supply setting only when they have an
    // account. In a purchase document, every discount row takes the vendor's setting.
    SqlTable discFooterTable = getADisc();
    for (Integer rowKey : discFooterTable) {
      int i = rowKey;

      if (vatModuleType.equals("supply") && discFooterTable.getLong(i, "accId")
          > 0) {
        SqlTable vatDetails = getDefaultBeTaxSetting(getBeId(), "supply",
            (Date) getMainData().getObject(1, "tDate"));
        discFooterTable.setValue(i, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
        discFooterTable.setValue(i, "vatPer", vatDetails.getValue(1, "taxRate"));
      } else if (vatModuleType.equals("purchase")) {
        SqlTable vatDetails = getVenVatDetails(getBeId(), getMainData().getLong(1, refIdField), 0L,
            (Date) getMainData().getObject(1, "tDate"));
        discFooterTable.setValue(i, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
        discFooterTable.setValue(i, "vatPer", vatDetails.getValue(1, "taxRate"));
      }

      Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
      MacVatUtil
          .triggerVatFormula(getBeId(), getDiscFooterName(), getADisc(), i, "vatPer", true,
              decimapMapping);
    }

    // Discount amounts are totalled through calc_adisc before the header VAT totals are rebuilt.
    MacWebUtil.reloadEditTable(getDiscFooterName());
    getCalcHelper().calc_adisc();

    updateVatCalFields();
  }

  /**
   * The entity's default tax setting of the given VAT type, as at a date. Callers read taxCodeId
   * and taxRate from its first row.
   */
  private SqlTable getDefaultBeTaxSetting(Long beId, String vatType, Date asAtDate) {

    return vatTaxEJB.getDefaultBeTaxSetting(beId, vatType, asAtDate);

  }

  private SqlTable getProVatDetails(Long beId, Long proId, Date asAtDate) {

    return vatTaxEJB.getProVatDetails(beId, proId, asAtDate);

  }

  private SqlTable getVenVatDetails(Long beId, Long venId, Long proId, Date tDate) {

    return vatTaxEJB.getVenVatDetails(beId, venId, proId, tDate);

  }

  private SqlTable getAccVatDetails(Long beId, Long accId, Date tDate) {

    return vatTaxEJB.getAccVatDetails(beId, accId, tDate);

  }

  private boolean checkApplyPrOrigin(Long flowTypeId, String srcModule, String tarModule) {
    boolean apply = false;
    SqlTable bsFlow = BsFlowCoreUtil.getBsFlowSetting(flowTypeId);
    if (bsFlow != null) {
      for (Integer rowKey : bsFlow) {
        int i = rowKey;

        if (bsFlow.getString(i, "srcModuleName").equals(srcModule) && bsFlow
            .getString(i, "tarModuleName")
            .equals(tarModule)) {
          apply = ConvertLib.toBoolean(bsFlow.getValue(i, "usePriceOrigin"));
        }
      }
    }

    return apply;
  }

  /**
   * Returns false only when the controller's upOrigin is PRO and the header has a vatPer field
   * equal to 0. In that case rows take no tax code or rate of their own; in every other case they
   * do.
   */
  private boolean isRequireFooterVatPer() {

    if (controller.getVariable("upOrigin") != null && ConvertLib
        .toString(controller.getVariable("upOrigin")).equals("PRO") && getMainData()
        .isFieldExist("vatPer") && getMainData().getDouble(1, "vatPer") == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Listener on the line table. It fills a line's VAT fields when a product or source lookup
   * assigns it, gives new rows the header rate, rebuilds totals after row copies and deletes, and
   * locks the rate of a coded row.
   */
  protected class TrdgVatFooterTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Branches, in order: uplist, a product line under a zero header rate, a source line whose
     * lookup carries VAT, then a plain product pick for supply or purchase.
     */
    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult,
        int rowIndex) {
      // A tax code picked in its lookup is the line's own (its value change gave the rate and
      // amounts), a location or unit is no product; a product's or a source's lookup gives the
      // line its tax code.
      if (!lastLookupType.isEmpty()) {
        lastLookupType = "";
        return;
      }
      if (tableName.equals(getFTName()) && VatUtil.isVatEnabled(getBeId())) {

        String moduleName = controller.getModule();

        // In uplist the entered price is pre-tax. It moves to preTaxUp, up is set to zero, and the
        // formulas rebuild the rest from preTaxUp. A product line takes the product's rate unless
        // the header rate is zero under PRO.
        if ("uplist".equals(moduleName)) {
          getMainFooter().setValue(tarIndex, "preTaxUp", getMainFooter().getValue(tarIndex, "up"));
          getMainFooter().setValue(tarIndex, "up", MathLib.round(0D, TradeUtil.getUpDecimal(getBeId())));

          if (!isRequireFooterVatPer()) {
            getMainFooter().setValue(tarIndex, "vatPer", 0);
          } else {

            // The product's rate is fetched only when the line is a product line and the lookup
            // result has an id.
            if (getMainFooter().getString(tarIndex, "sourceType").equals("pro") && lookupResult
                .isFieldExist("id")) {
              SqlTable vatDetails = getProVatDetails(getBeId(), lookupResult.getLong(rowIndex, "id"),
                  (Date) getMainData().getObject(1, "tDate"));
              getMainFooter().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
            }
          }

          Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());
          MacVatUtil.triggerVatFormula(getBeId(), getFTName(), getMainFooter(), tarIndex,
              "preTaxUp", true, decimapMapping);

        } else if (!isRequireFooterVatPer() && MacUtil
            .isIn(getMainFooter().getString(tarIndex, "sourceType"), "pro", "prqPr")) {
          // A product's line takes the header's zero rate; a source's line keeps its own below.
          getMainFooter().setValue(tarIndex, "taxCodeId", 0);
          getMainFooter().setValue(tarIndex, "vatPer", 0);
        } else if (!MacUtil
            .isIn(getMainFooter().getString(tarIndex, "sourceType"), "pro", "prqPr") && lookupResult
            .isFieldExist("vatPer") || !lookupResult.isFieldExist("id")) {
          // This branch is entered either for a source line whose lookup row carries vatPer, or
          // for any lookup result without an id field. Only results that carry vatPer write VAT
          // fields here, and the totals are rebuilt in both cases.
          if (lookupResult.isFieldExist("vatPer")) {

            // The lookup's taxAmt and preTaxAmt are those of its outQty: a line whose quantity has the
            // other sign flips them, so return rows carry negative tax and a return's line taken from a
            // notice's negative line (outQty -3, qty 3) positive tax. A qty of zero counts as positive.
            int factor = (getMainFooter().getDouble(tarIndex, "qty") >= 0) == (!lookupResult.isFieldExist("outQty")
                || lookupResult.getDouble(rowIndex, "outQty") >= 0) ? 1 : -1;

            // The source's tax code is kept only when its VAT type matches this module. Otherwise
            // the line takes the product's (supply) or the vendor's (purchase) current code and
            // rate, keeps the source's pre-tax price and amount, and leaves the tax as it was.
            if (checkTaxCodeType(lookupResult.getLong(rowIndex, "taxCodeId"))) {
              getMainFooter().setValue(tarIndex, "taxCodeId", lookupResult.getValue(rowIndex, "taxCodeId"));
              getMainFooter().setValue(tarIndex, "vatPer", lookupResult.getValue(rowIndex, "vatPer"));
              getMainFooter().setValue(tarIndex, "taxAmt", factor * lookupResult.getDouble(rowIndex, "taxAmt"));
              getMainFooter().setValue(tarIndex, "preTaxUp", lookupResult.getValue(rowIndex, "preTaxUp"));
              getMainFooter()
                  .setValue(tarIndex, "preTaxAmt", factor * lookupResult.getDouble(rowIndex, "preTaxAmt"));
            } else {
              if (vatModuleType.equals("supply")) {
                SqlTable vatDetails = getProVatDetails(getBeId(),
                    getMainFooter().getLong(tarIndex, "proId"), (Date) getMainData().getObject(1, "tDate"));
                getMainFooter().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                getMainFooter().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
              } else if (vatModuleType.equals("purchase")) {
                SqlTable vatDetails = getVenVatDetails(getBeId(),
                    getMainData().getLong(1, refIdField), getMainFooter().getLong(tarIndex, "proId"),
                    (Date) getMainData().getObject(1, "tDate"));
                getMainFooter().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                getMainFooter().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
              }

              getMainFooter().setValue(tarIndex, "preTaxUp", lookupResult.getValue(rowIndex, "preTaxUp"));
              getMainFooter()
                  .setValue(tarIndex, "preTaxAmt", factor * lookupResult.getDouble(rowIndex, "preTaxAmt"));
            }
            // A line holding another quantity than the outQty, as the first of the lot lines that the source
            // line was split into, takes the amounts of its own quantity.
            if (lookupResult.isFieldExist("outQty") && Math.abs(getMainFooter().getDouble(tarIndex, "qty"))
                != Math.abs(lookupResult.getDouble(rowIndex, "outQty"))) {
              MacVatUtil.triggerVatFormula(getBeId(), getFTName(), getMainFooter(), tarIndex, "up", true,
                  VatTrdgUtil.getDefDeciMapping(getBeId()));
            }
          }

          // Header totals follow the line's new pre-tax amount and tax.
          updateVatCalFields();
        } else if (vatModuleType.equals("supply")) {
          // A product picked on a plain line takes the product's supply tax code and rate, or for
          // purchase the vendor's for that product. Only the code and rate are set here, and the
          // totals are not rebuilt in these two branches.
          SqlTable vatDetails = getProVatDetails(getBeId(), lookupResult.getLong(rowIndex, "id"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
        } else if (vatModuleType.equals("purchase")) {
          SqlTable vatDetails = getVenVatDetails(getBeId(),
              getMainData().getLong(1, refIdField), lookupResult.getLong(rowIndex, "id"),
              (Date) getMainData().getObject(1, "tDate"));
          getMainFooter().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
          getMainFooter().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
        }

      }
    }

    /**
     * Added rows get the header rate. A duplicate, paste or delete changes the set of rows, so the
     * header totals are rebuilt.
     */
    @Override
    public void afterAction(TableAction action) {

      EditTable table = action.getEditTable();
      if (TableAction.ActionType.addRow.equals(action.getActionType()) || TableAction.ActionType
          .addBeforeRow.equals(action.getActionType())) {
        footerDefault(table.getTableName(), table.getNewIndex());
      } else if (TableAction.ActionType.dupRow.equals(action.getActionType()) || TableAction.ActionType.parseRow
          .equals(action.getActionType()) || TableAction.ActionType.delRow.equals(action.getActionType())) {
        updateVatCalFields();
      }

    }

    /**
     * A new row starts with the header's vatPer, so a row added after a header rate change uses
     * it.
     */
    public void footerDefault(String tableName, int rowIndex) {

      getEntity().getData(tableName).setValue(rowIndex, "vatPer", getMainData().getValue(1, "vatPer"));

    }

    /**
     * A line's rate cannot be edited while it has a tax code and the taxRateReadonly flag is set,
     * because the code then fixes the rate. Every other cell stays editable.
     */
    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String columnName) {

      if (tableName.equals(getFTName())) {
        if (columnName.equals("vatPer")) {
          if (getMainFooter().getLong(rowIndex, "taxCodeId") != 0 && ConvertLib
              .toBoolean(controller.getVariable("taxRateReadonly"))) {
            return false;
          }
        }
      }

      return true;
    }

  }

  /**
   * Listener on the discount table. It gives account rows and loaded source rows their tax code
   * and rate, gives new rows the header rate, rebuilds totals after deletes, and locks the rate of
   * a coded row.
   */
  protected class TrdgVatDiscFooterTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult,
        int rowIndex) {
      // Only an account lookup marked by lookupParameter takes this branch. Other lookups on the
      // table fall to the loaded-source branch below.
      if ((tableName.equals(getDiscFooterName()) || tableName.equals("discFooter"))
          && lastLookupType.equals("nGroupAcc")) {

        Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(getBeId());

        // With the header rate zero under PRO, the row is cleared to no code and a rate of 0, and
        // its formulas rerun without a totals rebuild.
        if (!isRequireFooterVatPer()) {
          getADisc().setValue(tarIndex, "taxCodeId", 0);
          getADisc().setValue(tarIndex, "vatPer", 0);

          MacVatUtil.triggerVatFormula(getBeId(), tableName, getADisc(), tarIndex, "vatPer",
              true, decimapMapping);
        } else {
          // When that flag is on and the entity loads rates from accounts, the row takes the
          // chosen account's code and rate as at tDate. An account id of 0 clears the code and
          // rate without rerunning the formulas.
          if (MacUtil.getFlag("ce01_sggst") && VatUtil.isLoadTaxRateFromAcc(getBeId())) {
            Long curAccId = lookupResult.getLong(rowIndex, "id");

            if (curAccId == 0) {
              getADisc().setValue(tarIndex, "taxCodeId", 0);
              getADisc().setValue(tarIndex, "vatPer", 0);
            } else {
              SqlTable accDetails = getAccVatDetails(getBeId(), curAccId,
                  (Date) getMainData().getObject(1, "tDate"));

              if (accDetails != null && accDetails.size() > 0) {
                getADisc().setValue(tarIndex, "taxCodeId", accDetails.getValue(1, "taxCodeId"));
                getADisc().setValue(tarIndex, "vatPer", accDetails.getValue(1, "taxRate"));

                MacVatUtil.triggerVatFormula(getBeId(), tableName, getADisc(), tarIndex, "vatPer",
                    true, decimapMapping);
              }
            }

          } else if (vatModuleType.equals("supply")) {
            // For supply documents the row takes the entity's default supply setting as at tDate.
            // When no setting is found, the row is left as it was.
            SqlTable vatDetails = getDefaultBeTaxSetting(getBeId(), vatModuleType,
                (Date) getMainData().getObject(1, "tDate"));

            if (vatDetails != null && vatDetails.size() > 0) {
              getADisc().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
              getADisc().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));

              MacVatUtil.triggerVatFormula(getBeId(), tableName, getADisc(), tarIndex, "vatPer",
                  true, decimapMapping);
            }
          } else if (vatModuleType.equals("purchase")) {
            // For purchase documents the row takes the counterparty vendor's default setting as at
            // tDate.
            SqlTable vatDetails = getVenVatDetails(getBeId(),
                getMainData().getLong(1, refIdField), 0L,
                (Date) getMainData().getObject(1, "tDate"));

            if (vatDetails != null && vatDetails.size() > 0) {
              getADisc().setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
              getADisc().setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));

              MacVatUtil.triggerVatFormula(getBeId(), tableName, getADisc(), tarIndex, "vatPer",
                  true, decimapMapping);
            }
          }

          updateVatCalFields();
        }
      } else if ((tableName.equals(getDiscFooterName()) || tableName.equals("discFooter"))
          && lookupResult.isFieldExist("vatPer") && VatUtil.isVatEnabled(getBeId())) {
        // A source's charge or discount row loaded by assign_disc (beforeAssignDisc or the footer
        // loader gave it its tax code and rate) keeps them, as a loaded line does; its pre-tax
        // amount and tax follow its amount.
        if (checkTaxCodeType(lookupResult.getLong(rowIndex, "taxCodeId"))) {
          getADisc().setValue(tarIndex, "taxCodeId", lookupResult.getValue(rowIndex, "taxCodeId"));
          getADisc().setValue(tarIndex, "vatPer", lookupResult.getValue(rowIndex, "vatPer"));
        }
        // The formulas rerun even when the code did not match the module's VAT type, keeping the
        // row's existing code and rate.
        MacVatUtil.triggerVatFormula(getBeId(), tableName, getADisc(), tarIndex, "vatPer", true,
            VatTrdgUtil.getDefDeciMapping(getBeId()));
      }
    }

    /**
     * Added rows get the header rate. Only a delete rebuilds the totals here.
     */
    @Override
    public void afterAction(TableAction action) {

      EditTable table = action.getEditTable();
      if (TableAction.ActionType.addRow.equals(action.getActionType()) || TableAction.ActionType
          .addBeforeRow.equals(action.getActionType())) {
        footerDefault(table.getTableName(), table.getNewIndex());
      } else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
        updateVatCalFields();
      }

    }

    /**
     * A new discount row starts with the header's vatPer.
     */
    public void footerDefault(String tableName, int rowIndex) {
      getEntity().getData(tableName).setValue(rowIndex, "vatPer", getMainData().getValue(1, "vatPer"));
    }

    /**
     * A discount row's rate cannot be edited while it has a tax code and taxRateReadonly is set.
     */
    @Override
    public boolean isCellEditable(String tableName, int rowIndex, String columnName) {

      if (tableName.equals(getDiscFooterName())) {
        if (columnName.equals("vatPer")) {
          if (getADisc().getLong(rowIndex, "taxCodeId") != 0 && ConvertLib
              .toBoolean(controller.getVariable("taxRateReadonly"))) {
            return false;
          }
        }
      }

      return true;
    }
  }

  /**
   * The controller stored by controllerInitialized, or null before that call.
   */
  public ModuleController getController() {
    return controller;
  }

  /**
   * The controller's business entity id, turned into a long.
   */
  public long getBeId() {
    return ConvertLib.toLong(controller.getBeId());
  }

  /**
   * Null before controllerInitialized; getMTName relies on this check.
   */
  public SqlEntity getEntity() {
    if (controller == null) {
      return null;
    }
    return controller.getEntity();
  }

  public SqlTable getMainData() {
    return controller.getEntity().getMainData();
  }

  public SqlTable getMainFooter() {
    return controller.getEntity().getData(getFTName());
  }

  public SqlTable getADisc() {
    return controller.getEntity().getData(getDiscFooterName());
  }

  /**
   * An empty name when there is no entity, which makes the component ids built from it match no
   * real component.
   */
  public String getMTName() {
    if (getEntity() == null) {
      return "";
    }
    return getEntity().getMainTableName();
  }

  /**
   * Reads the controller variable mainFooterName. Without it the name is empty, and getMainFooter
   * and the listeners' table-name checks then find no table.
   */
  public String getFTName() {
    if (!StringLib
        .isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(controller.getVariable("mainFooterName"));
    } else {
      return "";
    }
  }

  /**
   * Reads the controller variable mainDiscName, and returns an empty name when it is absent.
   */
  public String getDiscFooterName() {
    if (!StringLib
        .isEmpty(ConvertLib.toString(controller.getVariable("mainDiscName")))) {
      return ConvertLib.toString(controller.getVariable("mainDiscName"));
    } else {
      return "";
    }
  }

  /**
   * The component id of the line edit table, which is fixed and separate from its table name in
   * getFTName.
   */
  public String getProTableCompId() {
    return "mainFooter";
  }

  public String getDiscTableCompId() {
    return "discFooter";
  }

  /**
   * Returns null when the controller has no calcDelegate. Methods that rebuild the invoice amount
   * check for this, or run only where a delegate is expected.
   */
  public IMacCalculateHelper getCalcHelper() {
    IMacCalculateHelper calcHelper = null;
    if (controller.getVariable("calcDelegate") != null) {
      IMacCalcDelegate delegate = (IMacCalcDelegate) controller
          .getVariable("calcDelegate");
      calcHelper = delegate.getCalcHelper();
    }
    return calcHelper;
  }

}
