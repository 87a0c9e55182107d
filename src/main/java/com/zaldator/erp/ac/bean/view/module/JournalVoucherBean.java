/*
 * Backs the journal voucher screen: one header row (getMainData, row 1) and a footer table "t"
 * whose lines each carry a foreign amount "amt", a rate and a sign "c_d", where 1 puts the
 * domestic value in "crAmt" and anything else in "drAmt". On load, prepareData adds display-only
 * footer columns and rebuilds drAmt/crAmt from the stored domAmt or from amt × rate, and
 * beforeSaveAction folds them back into domAmt. Cell edits in valueChange keep amt, rate and the
 * domestic column consistent, and copyAbove/copyAboveNecFields fill blank row fields from the row
 * above. chkPeriod stores the accounting period ids for a date in the view variables
 * "monthlyPeriodId"/"weeklyPeriodId", which processTDateChanged and updatePeriod later copy into
 * the header or a row. Dialog results (browse, date replace, rate propagation, account lookups,
 * remarks, inter-company) come back through dialogCallback, keyed by dialog name.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped JSF bean, so its fields (period switches, cached lookup DTOs, accList) live as long
 * as one open voucher page and are shared by every event handler below.
 */
@ManagedBean(name = "acJournalVoucher")
@ViewScoped
public class JournalVoucherBean extends FinanceModuleBean {

  private static final long serialVersionUID = 4237762637028456231L;

  /**
   * Column headings for the domestic debit and credit columns, built by updateLable as the
   * localized word followed by the domestic currency symbol in parentheses; empty until
   * initialized runs.
   */
  private String drAmtLabel = "";
  private String crAmtLabel = "";

  /**
   * Display DTO for the header staff lookup, cached by getDefaultStaffDto and refetched only when
   * the header staffId no longer matches its id.
   */
  private StLookupDto defaultStaffDto = new StLookupDto();

  private StLookupDto defaultCNDeptDto = new StLookupDto();

  /**
   * Domestic currency DTO cached by getDefaultDCurDto; duplicate_transaction also reads its code
   * for the heading of the domestic amount column.
   */
  private StLookupDto defaultDCurDto = new StLookupDto();

  /**
   * Period-type switches, true until prepareData finds this business entity's row in the
   * "erp_accPrdSetting" cache. chkPeriod, processTDateChanged, updatePeriod and the footer date
   * replacement all skip a disabled type.
   */
  private Boolean monthlyPeriodEnable = true;
  private Boolean weeklyPeriodEnable = true;

  /**
   * Account ids returned by MacBeanUtil.getAccountList when an accId cell is edited; the
   * "tablelookup" callback passes them to assignAccount and keeps whatever that returns. The local
   * of the same name in updateAccName is a different table and leaves this field alone.
   */
  List<Long> accList = new ArrayList<Long>();

  /**
   * Runs once per view after the superclass setup; the rest applies only when the bean serves the
   * "viewJl" module.
   */
  @Override
  protected void initialized() {
    super.initialized();

    if (getModule().equals("viewJl")) {
      // In "viewJl" the inter-company button is hidden, and the original and reverse voucher
      // lookups are switched to the "viewJl" lookup type so they search that module's vouchers.
      WebUtil.setRendered(false, "btn_interCo");

      UIComponent component = WebUtil.findComponent("originalId");
      if (component != null && component instanceof LookupField) {
        ((LookupField) component).setLookupType("viewJl");
      }

      component = WebUtil.findComponent("reverseId");
      if (component != null && component instanceof LookupField) {
        ((LookupField) component).setLookupType("viewJl");
      }
    }

    // Done for every module so the debit and credit headings carry the domestic currency symbol
    // from the first render.
    updateLable();
  }

  /**
   * New voucher: prepares the footer display columns, clamps the date into the defined periods,
   * warns when no period covers it, and then loads the header period ids.
   */
  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);

    // When the last accounting period date for the header's business entity is known and the
    // default header date falls after it, the date is pulled back to that last date so a new
    // voucher does not start outside the defined periods.
    Date lastDate = MacUtil.getAccprdLastDate(getMainData().getLong(1, "beId"));
    if (lastDate != null) {
      if (((Date) getMainData().getObject(1, "tDate")).after(lastDate)) {
        getMainData().setValue(1, "tDate", lastDate);
      }
    }

    // chkPeriod also refreshes the period-id view variables. On failure the error text's
    // "%module%" placeholder becomes a link that opens the account period setting frame, with beId
    // and this module as parameters.
    if (!chkPeriod((Date) getMainData().getValue(1, "tDate"))) {
      SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) getMainData().getValue(1, "tDate"));
      String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
      Map<String, Object> params = new HashMap<>();
      params.put("beId", getBeId());
      params.put("postingModuleName", getModule());
      // The JSON parameter object has its double quotes turned into single quotes because it is
      // placed inside a double-quoted onclick attribute.
      String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
          + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
          + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]</a>");
      MessageUtil.postHtmlMessage(message, false, true);
    }
    // Copies the period ids just stored by chkPeriod into the header. chkPeriod zeroes them before
    // checking, so after a failed check the enabled period fields become 0.
    processTDateChanged();
  }

  /**
   * Read handler; footer preparation, the "prepared by" name and default AR/AP types are set only
   * when the action's status parameter is true.
   */
  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);

    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
      // updateSign sets the "preparedBy" variable from the creating user; setDefType then gives
      // every blank debtorType/creditorType row "cus"/"ven" so the cusId/venId lookups have a type
      // to work with.
      updateSign();
      setDefType();
    }
  }

  /**
   * A refresh reloads the footer, so the display-only columns and drAmt/crAmt must be rebuilt the
   * same way as after a read.
   */
  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * "Save as" writes a new copy, so resetEntityData clears posting, reverse, year-end and
   * reconciliation state before the superclass saves it.
   */
  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);

    if (action.getActionType().name().equals("saveAs")) {
      resetEntityData(getEntity());
    }
  }

  /**
   * Folds the screen's split columns back into the stored domAmt before the superclass save logic
   * runs. Rows with c_d 1 take crAmt and every other row takes drAmt, for example c_d -1 with
   * drAmt 250.00 saves domAmt 250.00.
   */
  @Override
  protected boolean beforeSaveAction(ModuleAction action) {
    SqlTable t = getMainFooter();

    if (t != null && t.size() > 0) {
      for (int i = 1; i <= t.size(); i++) {
        int cd = t.getInteger(i, "c_d");
        if (cd == 1) {
          t.setValue(i, "domAmt", t.getDouble(i, "crAmt"));
        } else {
          t.setValue(i, "domAmt", t.getDouble(i, "drAmt"));
        }
      }
    }
    return super.beforeSaveAction(action);
  }

  /**
   * Shared load step for create, read and refresh. It adds the display-only footer columns,
   * resolves lookup displays and descriptions, and splits amounts into drAmt/crAmt. It then
   * applies the period settings, fills the multi-flow companies and sets the fromInterCoId lookup
   * type.
   */
  private void prepareData(ModuleAction action) {
    // These footer columns are not part of the stored voucher line but are needed by the edit
    // table, the cell editability checks and beforeSaveAction.
    getMainFooter().addField(new SqlTableField("accName", String.class));
    getMainFooter().addField(new SqlTableField("drAmt", Double.class));
    getMainFooter().addField(new SqlTableField("crAmt", Double.class));
    getMainFooter().addField(new SqlTableField("isFixedCur", Boolean.class));
    getMainFooter().addField(new SqlTableField("slmDesc", String.class));
    getMainFooter().addField(new SqlTableField("isMonthlyPeriodExtra", Boolean.class));
    getMainFooter().addField(new SqlTableField("isWeeklyPeriodExtra", Boolean.class));

    // Header lookup displays are loaded only for a set id (non-zero); for an unset id the DTO is
    // left alone.
    if (getMainData().getLong(1, "staffId") != 0) {
      setLookupShow("staff", getDefaultStaffDto());
    }

    if (getMainData().getLong(1, "cnDeptId") != 0) {
      setLookupShow("cnDept", getDefaultCNDeptDto());
    }

    // Domestic currency display comes from the header's business entity; with no entity yet, the
    // first row of the "beId" search supplies the entity whose domestic currency is shown.
    if (getMainData().getLong(1, "beId") != 0) {
      setLookupShow("dcur", getDefaultDCurDto(getDomCurId()));
    } else {
      SqlTable beTable = ErpQueryUtil.searchData("beId");
      if (beTable != null && beTable.size() > 0) {
        setLookupShow("dcur", getDefaultDCurDto(MacUtil.getDomCurId(beTable.getLong(1, "id"))));
      }
    }

    // A header rate of 0 is replaced by 1.
    if (getMainData().getDouble(1, "rate") == 0) {
      getMainData().setValue(1, "rate", 1);
    }

    // The header settlement method description goes into the "slmDesc" view variable, which
    // footerDefault and copyAbove later copy into rows; an unknown or unset method gives an empty
    // description.
    SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", getMainData().getLong(1, "slmId"));
    if (slmInfo != null && slmInfo.size() > 0) {
      setVariable("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
    } else {
      setVariable("slmDesc", "");
    }

    // Account names and fixed-currency flags are filled before the amount split; the loop below
    // does not depend on them.
    updateAccName();
    updateSlmDesc();

    // Each row fills only the column for its sign. A non-zero stored domAmt is used as is;
    // otherwise amt × rate is rounded to getAmtDecimal. For example c_d -1, domAmt 0, amt 100 and
    // rate 7.8 with 2 decimals gives drAmt 780.00.
    for (int i = 1; i <= getMainFooter().size(); i++) {
      if (getMainFooter().getInteger(i, "c_d") == 1) {
        if (getMainFooter().getDouble(i, "domAmt") != 0) {
          getMainFooter().setValue(i, "crAmt", getMainFooter().getDouble(i, "domAmt"));
        } else {
          getMainFooter().setValue(i, "crAmt",
              MathLib.round(getMainFooter().getDouble(i, "amt") * getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
        }
      } else {
        if (getMainFooter().getDouble(i, "domAmt") != 0) {
          getMainFooter().setValue(i, "drAmt", getMainFooter().getDouble(i, "domAmt"));
        } else {
          getMainFooter().setValue(i, "drAmt",
              MathLib.round(getMainFooter().getDouble(i, "amt") * getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
        }
      }
    }

    // Period switches come from the cache keyed by the header's beId. With no cache or no entry
    // for that entity, the flags keep their current values (true at first) and the header period
    // fields are not re-rendered here.
    Long beId = getEntity().getMainData().getLong(1, "beId");
    if (CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
      SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
      if (accPrdSetting != null && accPrdSetting.size() > 0) {
        monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
        weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");

        WebUtil.setRendered(monthlyPeriodEnable, getMTName() + "_" + "monthlyPeriodId");
        WebUtil.setRendered(weeklyPeriodEnable, getMTName() + "_" + "weeklyPeriodId");
        WebUtil.update(getMTName() + "_" + "monthlyPeriodId", getMTName() + "_" + "weeklyPeriodId");
      }
    }

    // A voucher generated from a year-end period (yearEndVoucherFromPeriod > 0) cannot have its
    // voucher type changed.
    WebUtil.setDisabled(getEntity().getMainData().getLong(1, "yearEndVoucherFromPeriod") > 0,
        getMTName() + "_" + "voucherType");
    WebUtil.update(getMTName() + "_" + "voucherType");


    // Each row's "extra period" flags are looked up from its period ids, and an unset id (0)
    // counts as not extra; footerCellEditable and the edit table use these flags.
    SqlTable t = getMainFooter();
    if (t != null && t.size() > 0) {
      for (int i = 1; i <= t.size(); i++) {
        if (t.getLong(i, "monthlyPeriodId") != 0) {
          t.setValue(i, "isMonthlyPeriodExtra",
              AccPeriodUtil.isExtraAccPeriod(getBeId(), t.getLong(i, "monthlyPeriodId")));
        } else {
          t.setValue(i, "isMonthlyPeriodExtra", false);
        }

        if (t.getLong(i, "weeklyPeriodId") != 0) {
          t.setValue(i, "isWeeklyPeriodExtra", AccPeriodUtil.isExtraAccPeriod(getBeId(), t.getLong(i, "weeklyPeriodId")));
        } else {
          t.setValue(i, "isWeeklyPeriodExtra", false);
        }
      }
    }

    // for Multi Flow
    getMainData().addField(new SqlTableField("multiFlowBeId", Long.class));
    getMainFooter().addField(new SqlTableField("multiFlowBeId", Long.class));

    // Only saved vouchers (id > 0) whose interVoucherType starts with "interco" get multi-flow
    // companies resolved.
    if (getMainData().getLong(1, "id") > 0
        && getMainData().getString(1, "interVoucherType").startsWith("interco")) {

      // Comma list of the header multiFlowId followed by every row's, for example "12,12,15" for
      // header 12 and rows 12 and 15; find_in_set then matches each jlmultiflowtrans id against
      // it.
      StringBuffer multiFlowIds = new StringBuffer();
      multiFlowIds.append(getMainData().getLong(1, "multiFlowId"));
      for (int i = 1; i <= t.size(); i++) {
        multiFlowIds.append("," + t.getLong(i, "multiFlowId"));
      }

      SqlTable multiFlow = ErpQueryUtil.searchDataByCond("jlmultiflowtrans",
          "find_in_set(id,'" + multiFlowIds.toString() + "')");
      if (multiFlow != null && multiFlow.size() > 0) {

        // Indexes the flow rows by id string so seek can return the matching row number, which is
        // 0 or less when the id is absent.
        TableStaticIndexAdapter staticIndex = new TableStaticIndexAdapter(multiFlow) {
          @Override
          public String getIndexKey() {
            return MacUtil.getKeyStr(src, srcRow, new String[] {"id"});
          };
        };
        staticIndex.action();

        // A voucher created from another company (fromInterCoId > 0) shows the flow's source
        // company; otherwise it shows the target company, matching the label from
        // getMultiFlowBeLabel.
        String beField = (getMainData().getLong(1, "fromInterCoId") > 0) ? "srcBeId" : "tarBeId";

        int footerIndex = staticIndex.seek(MacUtil.getKeyStr(getMainData(), 1, new String[] {"multiFlowId"}));
        if (footerIndex > 0) {
          getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(footerIndex, beField));
        }

        for (int i = 1; i <= t.size(); i++) {
          footerIndex = staticIndex.seek(MacUtil.getKeyStr(t, i, new String[] {"multiFlowId"}));
          if (footerIndex > 0) {
            t.setValue(i, "multiFlowBeId", multiFlow.getValue(footerIndex, beField));
          }
        }
      }
    }

    // The fromInterCoId lookup stays "jl" unless the referenced voucher is not found among "jl"
    // module records, in which case it becomes "viewJl"; a null search result also keeps "jl".
    String fromInterCoLT = "jl";
    if (getMainData().getLong(1, "fromInterCoId") > 0) {
      SqlTable multiFlow =
          ErpQueryUtil.searchDataByCond("maint", "id = " + getMainData().getLong(1, "fromInterCoId") + " and a.ce01Module = 'jl'");
      if (multiFlow != null && multiFlow.size() == 0) {
        fromInterCoLT = "viewJl";
      }
    }
    UIComponent component = WebUtil.findComponent("maint_fromInterCoId");
    if (component != null && component instanceof LookupField) {
      ((LookupField) component).setLookupType(fromInterCoLT);
    }

    // Sets the "domCurAccess" variable that footerDefault reads when giving the first row its
    // currency.
    checkDomCurAccess();
  }

  /**
   * Resolves every distinct non-zero footer accId with one nGroupAcc search that also returns
   * curId, then writes each row's localized account name. isFixedCur is only ever set to true
   * here, for accounts with a currency; it is cleared only by the accId edit with an empty lookup
   * result. Also runs on language change to re-localize names.
   */
  private void updateAccName() {
    List<Long> idList = new ArrayList<Long>();
    SqlTable account = MacSqlTableLib.selectDistinctTable(getMainFooter(), "accId");

    if (account != null && account.size() > 0) {
      for (int i = 1; i <= account.size(); i++) {
        if (account.getLong(i, "accId") != 0) {
          idList.add(account.getLong(i, "accId"));
        }
      }

      if (idList.size() > 0) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("curId");
        // Local result table of account rows; it is not the accList field.
        SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
        TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };
        accStaticIndex.action();

        int accIndex = 0;

        for (int i = 1; i <= getMainFooter().size(); i++) {
          // Rows whose account is unset or was not returned by the search keep their previous
          // accName.
          accIndex = accStaticIndex.seek(getMainFooter().getValueStr(i, "accId"));
          if (accIndex > 0) {
            getMainFooter().setValue(i, "accName", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
            if (accList.getLong(accIndex, "curId") != 0) {
              getMainFooter().setValue(i, "isFixedCur", true);
            }
          }
        }
      }
    }
  }

  /**
   * Same pattern as updateAccName for settlement methods: one search for all distinct non-zero
   * slmId values, then each matching row gets the localized description. Rows with no match keep
   * their old slmDesc.
   */
  private void updateSlmDesc() {
    SqlTable t = getMainFooter();
    SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(t, "slmId");
    if (slmInfo != null && slmInfo.size() > 0) {
      List<Long> idList = new ArrayList<Long>();
      for (int i = 1; i <= slmInfo.size(); i++) {
        if (slmInfo.getLong(i, "slmId") != 0) {
          idList.add(slmInfo.getLong(i, "slmId"));
        }
      }

      if (idList.size() > 0) {
        SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
        TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };
        slmStaticIndex.action();

        int slmIndex = 0;

        for (int i = 1; i <= t.size(); i++) {
          slmIndex = slmStaticIndex.seek(t.getValueStr(i, "slmId"));
          if (slmIndex > 0) {
            t.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
          }
        }
      }
    }
  }

  /**
   * Marks negative values in the amt, drAmt and crAmt footer columns with the "negativeAmtColor"
   * style; every other cell uses the superclass style.
   */
  @Override
  public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("t")) {
      if (columnName.equals("amt") || columnName.equals("drAmt") || columnName.equals("crAmt")) {
        SqlTable t = getEntity().getData("t");
        if (t.getDouble(rowIndex, columnName) < 0) {
          return "negativeAmtColor";
        }
      }
    }

    return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
  }

  /**
   * For cusId and venId the row's debtorType or creditorType decides the lookup: a registered AI
   * type supplies its own lookup type, otherwise the approved customer or vendor lookup is used.
   */
  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("t")) {
      SqlTable t = getMainFooter();
      if ("cusId".equals(columnName)) {
        String curAIType = t.getString(rowIndex, "debtorType");
        if (AITypeUtil.isAITypeExists(curAIType)) {
          return AITypeUtil.getAIType(curAIType).getFooterLookupType();
        }
        return "approvedSalesCus";
      } else if ("venId".equals(columnName)) {
        String curAIType = t.getString(rowIndex, "creditorType");
        if (AITypeUtil.isAITypeExists(curAIType)) {
          return AITypeUtil.getAIType(curAIType).getFooterLookupType();
        }
        return "approvedSalesVen";
      } else if (MacUtil.isAIField(columnName)) {
        // An analysis code looks up the search its configuration gives it (aiCode<n>, the copy
        // of the code's source), as the AI dialog's fields do.
        return "aiCode" + columnName.substring(2);
      }
    }

    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }

  /**
   * Defaults for a new footer row: header date, staff, departments, periods, bank slip, settlement
   * method and multi-flow values, default AR/AP types, c_d -1 (debit) and amt 0.
   */
  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);

    SqlTable footer = getEntity().getData(tableName);

    if ("t".equals(tableName)) {
      footer.setValue(rowIndex, "multiFlowBeId", getMainData().getValue(1, "multiFlowBeId"));
      footer.setValue(rowIndex, "multiFlowId", getMainData().getValue(1, "multiFlowId"));

      footer.setValue(rowIndex, "tDate", getMainData().getValue(1, "tDate"));
      footer.setValue(rowIndex, "staffId", getMainData().getValue(1, "staffId"));

      footer.setValue(rowIndex, "cnDeptId", getMainData().getValue(1, "cnDeptId"));
      footer.setValue(rowIndex, "virDeptId", getMainData().getValue(1, "virDeptId"));
      footer.setValue(rowIndex, "monthlyPeriodId", getMainData().getValue(1, "monthlyPeriodId"));
      footer.setValue(rowIndex, "weeklyPeriodId", getMainData().getValue(1, "weeklyPeriodId"));
      footer.setValue(rowIndex, "bankSlipNo", getMainData().getValue(1, "bankSlipNo"));

      footer.setValue(rowIndex, "slmId", getMainData().getValue(1, "slmId"));
      footer.setValue(rowIndex, "slmDesc", getVariable("slmDesc"));

      footer.setValue(rowIndex, "debtorType", "cus");
      footer.setValue(rowIndex, "creditorType", "ven");

      footer.setValue(rowIndex, "c_d", -1);
      footer.setValue(rowIndex, "amt", 0.0);

      // Only the first row gets a currency: the domestic one when the user may access it,
      // otherwise 0, always with rate 1. Later rows receive currency and rate from the row above
      // through copyAboveNecFields or copyAbove.
      if (rowIndex == 1) {
        if (isDomCurAccess()) {
          footer.setValue(rowIndex, "curId", getDomCurId());
        } else {
          footer.setValue(rowIndex, "curId", 0L);
        }
        footer.setValue(rowIndex, "rate", 1);
        footer.setValue(rowIndex, "isFixedCur", false);
      }
    }
  }

  /**
   * Decides per cell whether a footer row may be edited; the checks run in order, and anything not
   * decided here goes to the superclass.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

    SqlTable footer = getEntity().getData(tableName);
    if (footer != null) {
      if ("t".equals(tableName)) {
        // reconciled rows are read-only
        if (footer.getBoolean(rowIndex, "reconciled")) {
          return false;
        }

        if ("rate".equals(columnName)) {
          // Rate is editable only for a non-domestic currency, since the domestic rate stays 1.
          // curId is locked when the account has a fixed currency (isFixedCur).
          return footer.getLong(rowIndex, "curId") != getDomCurId();
        } else if ("curId".equals(columnName)) {
          return !footer.getBoolean(rowIndex, "isFixedCur");
        } else if ("monthlyPeriodId".equals(columnName)) {
          // Period cells are editable only when AccPeriodUtil reports an extra period of that type
          // for the row's own date.
          return AccPeriodUtil.haveExtraAccPeriod(getBeId(), "monthly", (Date) footer.getObject(rowIndex, "tDate"));
        } else if ("weeklyPeriodId".equals(columnName)) {
          return AccPeriodUtil.haveExtraAccPeriod(getBeId(), "weekly", (Date) footer.getObject(rowIndex, "tDate"));
        } else if (MacUtil.isIn(columnName, "debtorType", "creditorType")) {
          return FinanceUtil.isEnabledOtherARAP(getBeId());
        } else if (MacUtil.isIn(columnName, "multiFlowBeId", "multiFlowId")) {
          // multi flow fields are editable only on "intercoMulti" vouchers not created from another company
          return getMainData().getLong(1, "fromInterCoId") == 0
              && getMainData().getString(1, "interVoucherType").equals("intercoMulti");
        }
      }
    }

    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  /**
   * Adds search conditions for each lookup opened from the footer "t" or header fields. Footer
   * columns are matched by name first; the nGroupAcc, bjm and venpayee branches are reached only
   * for columns not named earlier.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);

    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    if (compId.equals("t")) {
      int rowIndex = event.getLookupAction().getRowIndex();
      String colName = event.getLookupAction().getFrom();

      if ("curId".equals(colName)) {
        // Currency lookups are filtered by the row's own date rather than the header date.
        setlookupParameter(param, "dcur", getMainFooter().getValueStr(rowIndex, "tDate"));
      } else if (isIn(colName, "monthlyPeriodId", "weeklyPeriodId")) {
        param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        Date tDate = (Date) getEntity().getData("t").getObject(rowIndex, "tDate");

        if (tDate != null) {
          if ("monthlyPeriodId".equals(colName)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("accPrdType", "=", "monthly"));
          } else if ("weeklyPeriodId".equals(colName)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("accPrdType", "=", "weekly"));
          } else {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("1 = 2"));
          }

          param.getAppendConds().add(ErpQueryUtil.simpleCond("startDate", "<=", DateLib.dateTimeToString(tDate)));
          param.getAppendConds().add(ErpQueryUtil.simpleCond("endDate", ">=", DateLib.dateTimeToString(tDate)));
        } else {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("1 = 2"));
        }
      } else if ("cusId".equals(colName)) {
        String curAIType = getMainFooter().getString(rowIndex, "debtorType");
        if (AITypeUtil.isAITypeExists(curAIType)) {
          AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
          List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
          param.getAppendConds().addAll(tempFormatCond);
        }
      } else if ("venId".equals(colName)) {
        String curAIType = getMainFooter().getString(rowIndex, "creditorType");
        if (AITypeUtil.isAITypeExists(curAIType)) {
          AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
          List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
          param.getAppendConds().addAll(tempFormatCond);
        }
      } else if ("multiFlowBeId".equals(colName)) {
        param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", getBeId() + ""));
        param.getAppendConds().add(ErpQueryUtil.simpleCond(
            " exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
      } else if ("multiFlowId".equals(colName)) {
        String lookupType = "jlMultiFlowTran";
        event.getLookupAction().setLookupType(lookupType);
        param.setStSearch(lookupType);
        param.setFormat(null);

        param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("tarBeId", "=", getMainFooter().getLong(rowIndex, "multiFlowBeId") + ""));

      } else if ("toAccId".equals(colName)) {

        long beId = getMainFooter().getLong(rowIndex, "multiFlowBeId");
        if (beId > 0) {
          param.setBeId(beId);
          event.getLookupAction().setBeId(beId);
        } else {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("1 = 2"));
        }

      } else if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
        setlookupParameter(param, "nGroupAcc");
        if (event.getLookupAction().getFrom().equals("t_accId")) {
          loadAcctCondFromBjm(param, getMainFooter().getValueStr(rowIndex, "accDesc"), getCoaSetId(), getBeId());
        }
      } else if (event.getLookupAction().getLookupType().equals("bjm")) {
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getMainFooter().getLong(rowIndex, "accId"));
      } else if (event.getLookupAction().getLookupType().equals("venpayee")) {
        String AIType = getMainFooter().getString(rowIndex, "creditorType");
        long AIId = getMainFooter().getLong(rowIndex, "venId");
        if (AIType.equals("ven") && AIId > 0) {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", AIId + ""));
        } else {
          param.getAppendConds().add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
      }

    } else if (isIn(compId, "maint_monthlyPeriodId", "maint_weeklyPeriodId")) {
      param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
    } else if (compId.equals("maint_multiFlowId")) {
      String lookupType = "jlMultiFlowTran";
      event.getLookupAction().setLookupType(lookupType);
      param.setStSearch(lookupType);
      param.setFormat(null);

      param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
    }
  }

  /**
   * Dispatches toolbar and keyboard commands by their action command string after the superclass
   * has handled them.
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    vae.getComponent();

    if (vae.getActionCommand().equals("btn_dupTran")) {
      duplicate_transaction();
    } else if (vae.getActionCommand().equals("langChanged")) {
      updateLable();
      updateAccName();
      WebUtil.update("t");
    } else if (vae.getActionCommand().startsWith("add_")) {
      String[] splits = vae.getActionCommand().split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remt"), "remt", splits[2], getBeId());
    } else if (vae.getActionCommand().equals("FooterKeyEnterEvent")) {
      if (vae.getComponent().getId().equals("t")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

        String columnName = eTable.getCellColumnName();
        if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
          if (getMainFooter().getDouble(rowIndex, columnName) == 0.0) {
            autoBalance(rowIndex);
          }

          if (columnName.equals("crAmt")) {
            FacesAssistant.getCurrentInstance()
                .execute("EditTable.editNextRow.call($($.CawFaces.escapeClientId(\""
                    + WebUtil.findComponent("t").getClientId() + ":jqGrid\"))[0]," + eTable.getCellRow() + ", 2);");
          }
        }
      }
    } else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
      if (vae.getComponent().getId().equals("t")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        String columnName = eTable.getCellColumnName();
        SqlTable t = getMainFooter();

        if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
          double tempAmt = t.getDouble(rowIndex, "drAmt");
          t.setValue(rowIndex, "drAmt", t.getDouble(rowIndex, "crAmt"));
          t.setValue(rowIndex, "crAmt", tempAmt);
          t.setValue(rowIndex, "c_d", t.getInteger(rowIndex, "c_d") * -1);
          eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        }
      }
    } else if ("btn_interCo".equals(vae.getActionCommand())) {

      SqlTable maininterco = getEntity().getData("maininterco");
      SqlTable intercot = getEntity().getData("intercot");
      long toBeId = getMainData().getLong(1, "toBeId");
      Date toDate = (Date) getMainData().getValue(1, "toDate");

      SqlTable mainintercoTable = maininterco.genEmptyTable();
      // The condition accepts every row, so the fresh table is a full row copy.
      ITableAppend mainintercoAppend = new TableAppendAuto(mainintercoTable, maininterco) {
        @Override
        public boolean condition() {
          return true;
        }
      };
      mainintercoAppend.action();

      SqlTable intercoTable = intercot.genEmptyTable();
      ITableAppend intercotAppend = new TableAppendAuto(intercoTable, intercot) {
        @Override
        public boolean condition() {
          return true;
        }
      };
      intercotAppend.action();

      SqlTable curT = getMainFooter().genEmptyTable();
      SqlTableLib.append(curT, getMainFooter());

      CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editInterCo.faces", "intercoTable");
      dialog.addParam("sourceBeId", getBeId());
      dialog.addParam("sourcetDate", getMainData().getValue(1, "tDate"));
      dialog.addParam("beId", toBeId);
      dialog.addParam("tDate", toDate);
      dialog.addParam("maininterco", MacJSONUtil.objectToJson(mainintercoTable));
      dialog.addParam("intercot", MacJSONUtil.objectToJson(intercoTable));
      dialog.addParam("curT", MacJSONUtil.objectToJson(curT));

      WebUtil.showDialog(dialog);
    } else if ("btn_multiFlow".equals(vae.getActionCommand())) {
      CawDialog dialog = new CawDialog("/view/erp/ac/dialog/viewMultiFlow.faces", "viewMultiFlow");
      dialog.addParam("curJlId", getMainData().getLong(1, "id"));
      WebUtil.showDialog(dialog);
    }
  }

  /**
   * Returning false rejects the new value. Header and footer dates must be non-empty and covered
   * by enabled periods, the voucher code must not be a duplicate, and a footer rate must not be
   * negative.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    getMainFooter().getLong(1, "monthlyPeriodId");
    if (ve.getComponent().getId().equals("maint_tDate")) {
      if (DateLib.isEmptyDate((Date) ve.getNewValue())) {
        return false;
      }

      // Same period-missing message and setting link as afterCreated. chkPeriod also leaves the
      // new date's period ids in the view variables for the valueChange handler to copy.
      if (!chkPeriod((Date) ve.getNewValue())) {
        SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
        String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
        Map<String, Object> params = new HashMap<>();
        params.put("beId", getBeId());
        params.put("postingModuleName", getModule());
        String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
            + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
            + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
        return false;
      }
    } else if (ve.getComponent().getId().equals("maint_code")) {
      // A duplicate code produces an HTML message that stays until closed, naming the module and
      // the conflicting serial number.
      CheckMsg msg = checkJlCodeDup(getBeId(), getMainData(), ConvertLib.toString(ve.getNewValue()));
      if (msg != null) {
        ActionMessage am = MessageUtil.createMessage(msg);
        (am).setAutoClose(false);
        (am).setClosable(true);
        (am).setHtmlMessage(true);
        MessageUtil.postMessage(am);
        return false;
      }
    } else if (ve.getComponent().getId().equals("t")) {
      EditTable eTable = (EditTable) ve.getComponent();

      if (eTable.getCellColumnName().equals("rate")) {
        // Only negative rates are rejected; 0 passes, and the amount code then treats a zero rate
        // as "amt cannot be derived".
        if (ConvertLib.toDouble(ve.getNewValue()) < 0) {
          return false;
        }
      } else if (eTable.getCellColumnName().equals("tDate")) {
        if (DateLib.isEmptyDate((Date) ve.getNewValue())) {
          return false;
        }
        // A footer date is checked against the same entity periods as the header. On success the
        // period ids stay in the view variables for afterChangeFooterTDate to copy.
        if (!chkPeriod((Date) ve.getNewValue())) {
          SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
          String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
          Map<String, Object> params = new HashMap<>();
          params.put("beId", getBeId());
          params.put("postingModuleName", getModule());
          String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod',"
              + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
              + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]</a>");
              MessageUtil.postHtmlMessage(message, false, true);
          return false;
        }
      }

    }

    return super.validateValue(ve);
  }

  /**
   * Reacts to committed header and footer edits, keeping the footer rows in line with header
   * fields and recomputing amounts within a row.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    String compId = vce.getComponent().getId();
    if (compId.equals("beSelect")) {
      updateLable();
      WebUtil.update("t");
    } else if (compId.equals("maint_slmId")) {
      SqlTable t = getMainFooter();
      SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", ConvertLib.toLong(vce.getNewValue()));
      if (slmInfo != null && slmInfo.size() > 0) {
        setVariable("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
      } else {
        setVariable("slmDesc", "");
      }

      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "slmId", getMainData().getValue(1, "slmId"));
        t.setValue(i, "slmDesc", getVariable("slmDesc"));
      }

      MacWebUtil.reloadEditTable("t");
    } else if (compId.equals("maint_bankSlipNo")) {
      SqlTable t = getMainFooter();
      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "bankSlipNo", getMainData().getValue(1, "bankSlipNo"));
      }
      MacWebUtil.reloadEditTable("t");
    } else if (compId.equals("maint_tDate")) {
      processTDateChanged();

      // Holds the component id "maint_tDate"; the DateField callback strips its first six
      // characters to get the field name "tDate".
      setVariable("DateField", compId);
      String replaceDate = FinanceUtil.getReplaceDate(getBeId());
      if ("ask".equals(replaceDate)) {
        WebUtil.askif("DateField", null, CawGlobal.getMess("ce01_core.replaceDateInTable"), "");
      } else if ("always".equals(replaceDate)) {
        // Each row gets the header date, then afterChangeFooterTDate recalculates rate and amount.
        // Its period ids become the header's for enabled types and 0 for disabled ones, with
        // extra-period flags to match.
        for (int i = 1; i <= getMainFooter().size(); i++) {
          getMainFooter().setValue(i, "tDate", getMainData().getValue(1, "tDate"));
          afterChangeFooterTDate(i);

          if (monthlyPeriodEnable) {
            getMainFooter().setValue(i, "monthlyPeriodId", getMainData().getValue(1, "monthlyPeriodId"));
            getLookupDto("monthlyPeriod", getMainData().getLong(1, "monthlyPeriodId"));
          } else {
            getMainFooter().setValue(i, "monthlyPeriodId", 0L);
          }
          getMainFooter().setValue(i, "monthlyPeriodId",
              (monthlyPeriodEnable) ? getMainData().getValue(1, "monthlyPeriodId") : Long.valueOf(0L));
          getMainFooter().setValue(i, "isMonthlyPeriodExtra",
              (monthlyPeriodEnable) ? AccPeriodUtil.isExtraAccPeriod(getBeId(), getMainData().getLong(1, "monthlyPeriodId"))
                  : false);
          getMainFooter().setValue(i, "weeklyPeriodId",
              (weeklyPeriodEnable) ? getMainData().getValue(1, "weeklyPeriodId") : Long.valueOf(0L));
          getMainFooter().setValue(i, "isWeeklyPeriodExtra",
              (weeklyPeriodEnable) ? AccPeriodUtil.isExtraAccPeriod(getBeId(), getMainData().getLong(1, "weeklyPeriodId"))
                  : false);
        }
        MacWebUtil.reloadEditTable("t");
      }

    } else if (compId.equals("maint_voucherType")) {
      getMainData().setValue(1, "yearEndVoucher", getMainData().getString(1, "voucherType").equals("yearEndVoucher"));
      getMainData().setValue(1, "interVoucherType", "normal");

      getMainData().setValue(1, "multiFlowBeId", 0L); // reset
      getMainData().setValue(1, "multiFlowId", 0L);

      for (int i = 1; i <= getMainFooter().size(); i++) {
        getMainFooter().setValue(i, "multiFlowBeId", 0L);
        getMainFooter().setValue(i, "multiFlowId", 0L);
        getMainFooter().setValue(i, "toAccId", 0L);
      }

      WebUtil.update("panel3", "t");
    } else if (compId.equals("maint_interVoucherType")) {

      getMainData().setValue(1, "multiFlowBeId", 0L);
      getMainData().setValue(1, "multiFlowId", 0L);

      for (int i = 1; i <= getMainFooter().size(); i++) {
        getMainFooter().setValue(i, "multiFlowBeId", 0L);
        getMainFooter().setValue(i, "multiFlowId", 0L);
        getMainFooter().setValue(i, "toAccId", 0L);
      }

      WebUtil.update("panel3", "t");
    } else if (compId.equals("maint_multiFlowId")) {

      SqlTable multiFlow =
          ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id =" + ConvertLib.toLong(vce.getNewValue()));
      if (multiFlow != null && multiFlow.size() > 0) {
        getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
      } else {
        getMainData().setValue(1, "multiFlowBeId", 0l);
      }

      for (int i = 1; i <= getMainFooter().size(); i++) {
        getMainFooter().setValue(i, "multiFlowBeId", getMainData().getValue(1, "multiFlowBeId"));
        getMainFooter().setValue(i, "multiFlowId", getMainData().getValue(1, "multiFlowId"));
        getMainFooter().setValue(i, "toAccId", 0l);
      }

      WebUtil.update(getMTName() + "_multiFlowBeId");
      MacWebUtil.reloadEditTable("t");
    } else if (compId.equals("t")) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      String columnName = eTable.getCellColumnName();
      SqlTable t = getMainFooter();

      // Flow and target account both depend on the target company, so changing the company clears
      // them.
      if (eTable.getCellColumnName().equals("multiFlowBeId")) {
        t.setValue(rowIndex, "multiFlowId", 0l);
        t.setValue(rowIndex, "toAccId", 0l);
      } else if (eTable.getCellColumnName().equals("multiFlowId")) {
        if (((Long) vce.getNewValue()) > 0) {
          SqlTable multiFlow =
              ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id=" + ((Long) vce.getNewValue()).longValue());

          if (multiFlow != null && multiFlow.size() > 0) {
            t.setValue(rowIndex, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
          }
        }
      }

      // When the tolerance check reports the row, the domestic column for the row's sign is
      // recomputed as amt × rate. For example amt 100, rate 7.8, c_d 1 gives crAmt 780.00.
      if (eTable.getCellColumnName().equals("amt")) {
        if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate", "c_d", "crAmt",
            "drAmt")) {
          String crDrField = "crAmt";
          if (t.getInteger(rowIndex, "c_d") == -1) {
            crDrField = "drAmt";
          }
          t.setValue(rowIndex, crDrField,
              MathLib.round(t.getDouble(rowIndex, "amt") * t.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }

      } else if (eTable.getCellColumnName().equals("drAmt")) {
        t.setValue(rowIndex, "crAmt", 0);
        t.setValue(rowIndex, "c_d", -1);
        if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate", "drAmt")) {
          if (t.getDouble(rowIndex, "rate") > 0) {
            t.setValue(rowIndex, "amt",
                MathLib.round(t.getDouble(rowIndex, "drAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
          } else {
            t.setValue(rowIndex, "amt", 0);
          }
          MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
        }

      } else if (eTable.getCellColumnName().equals("crAmt")) {
        t.setValue(rowIndex, "drAmt", 0);
        t.setValue(rowIndex, "c_d", 1);
        if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate", "crAmt")) {
          if (t.getDouble(rowIndex, "rate") > 0) {
            t.setValue(rowIndex, "amt",
                MathLib.round(t.getDouble(rowIndex, "crAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
          } else {
            t.setValue(rowIndex, "amt", 0);
          }
          MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
        }
      } else if (eTable.getCellColumnName().equals("curId")) {
        SqlTable dcurList = eTable.getLookupResult();

        if (dcurList != null && dcurList.size() > 0) {
          Long curId = t.getLong(rowIndex, "curId");
          boolean isDomCur = curId.longValue() == getDomCurId().longValue();
          if (curId == 0) {
            t.setValue(rowIndex, "rate", 0);
          } else if (isDomCur) {
            t.setValue(rowIndex, "rate", 1);
          } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), t.getValueStr(rowIndex, "tDate"));

            if (rateInfo != null && rateInfo.size() > 0) {
              t.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
            } else {
              t.setValue(rowIndex, "rate", 0);
            }
          }

          if (getMainFooter().getInteger(rowIndex, "c_d") == 1) {
            getMainFooter().setValue(rowIndex, "crAmt",
                MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"),
                    getAmtDecimal()));
          } else if (getMainFooter().getInteger(rowIndex, "c_d") == -1) {
            getMainFooter().setValue(rowIndex, "drAmt",
                MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"),
                    getAmtDecimal()));
          }

          // Remembered for the RateField dialog callback, which spreads this row's rate to later
          // rows of the same currency.
          setVariable("rowIndex", rowIndex);
        } else {
          t.setValue(rowIndex, "rate", 0);
        }
      } else if (eTable.getCellColumnName().equals("rate")) {
        if (getMainFooter().getInteger(rowIndex, "c_d") == 1) {
          getMainFooter().setValue(rowIndex, "crAmt",
              MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"),
                  getAmtDecimal()));
        } else if (getMainFooter().getInteger(rowIndex, "c_d") == -1) {
          getMainFooter().setValue(rowIndex, "drAmt",
              MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"),
                  getAmtDecimal()));
        }
        setVariable("rowIndex", rowIndex);
      } else if (eTable.getCellColumnName().equals("slmId")) {
        SqlTable slmInfo = eTable.getLookupResult();

        if (slmInfo != null && slmInfo.size() > 0) {
          t.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
        } else {
          t.setValue(rowIndex, "slmDesc", "");
        }

      } else if (eTable.getCellColumnName().equals("accId")) {
        SqlTable accInfo = eTable.getLookupResult();
        if (accInfo != null && accInfo.size() > 0) {
          accList = MacBeanUtil.getAccountList(getTableModel("t"), t, "t", accInfo, eTable, rowIndex, "accId", "accDesc",
              getBeId(), getMainData().getValueStr(1, "tDate"));

          for (int i = 0; i < accInfo.size(); i++) {
            copyAbove(rowIndex + i, false);
          }
        } else {
          t.setValue(rowIndex, "accName", "");
          t.setValue(rowIndex, "isFixedCur", false);
        }
      } else if (eTable.getCellColumnName().equals("accDesc")) {
        if (vce.getNewValue().equals("..")) {
          if (rowIndex > 1) {
            t.setValue(rowIndex, "accDesc", t.getValue(rowIndex - 1, "accDesc"));
            t.setValue(rowIndex, "particular", t.getValue(rowIndex - 1, "particular"));

            for (int i = 1; i <= 10; i++) {
              t.setValue(rowIndex, "AI" + i, t.getValue(rowIndex - 1, "AI" + i));
            }
          }
        } else if (vce.getNewValue().equals("//")) {
          t.setValue(rowIndex, "accDesc", t.getValue(1, "accDesc"));
        }
        loadAccIdFromBjm(t, "t", rowIndex, "accId", "accDesc", getCoaSetId(), null, getBeId());
      } else if (eTable.getCellColumnName().equals("tDate")) {
        afterChangeFooterTDate(rowIndex);
      } else if (eTable.getCellColumnName().equals("debtorType")) {
        t.setValue(rowIndex, "cusId", 0);
      } else if (eTable.getCellColumnName().equals("creditorType")) {
        t.setValue(rowIndex, "venId", 0);
      } else if (eTable.getCellColumnName().equals("monthlyPeriodId")) {
        t.setValue(rowIndex, "isMonthlyPeriodExtra", AccPeriodUtil.isExtraAccPeriod(getBeId(), ConvertLib.toLong(vce.getNewValue())));
      } else if (eTable.getCellColumnName().equals("weeklyPeriodId")) {
        t.setValue(rowIndex, "isWeeklyPeriodExtra", AccPeriodUtil.isExtraAccPeriod(getBeId(), ConvertLib.toLong(vce.getNewValue())));
      }

      copyAboveNecFields(rowIndex, columnName);
    }
  }

  /**
   * Returns the cached staff display, refetching it only when the header staffId differs from the
   * cached id.
   */
  public StLookupDto getDefaultStaffDto() {
    long staffId = getMainData().getLong(1, "staffId");
    if (defaultStaffDto.getId() != staffId) {
      defaultStaffDto = StLookupLib.getDto("staff", staffId);
    }
    return defaultStaffDto;
  }

  public StLookupDto getDefaultCNDeptDto() {
    long cnDeptId = getMainData().getLong(1, "cnDeptId");
    if (defaultCNDeptDto.getId() != cnDeptId) {
      defaultCNDeptDto = StLookupLib.getDto("cnDept", cnDeptId);
    }
    return defaultCNDeptDto;
  }

  /**
   * Same caching as the staff DTO, keyed by the currency id passed in rather than a header field.
   */
  public StLookupDto getDefaultDCurDto(long curId) {
    if (defaultDCurDto.getId() != curId) {
      defaultDCurDto = StLookupLib.getDto("dcur", curId);
    }
    return defaultDCurDto;
  }

  /**
   * The footer table is named "t"; resetEntityData uses this name to find the rows to reset.
   */
  @Override
  public String getFTName() {
    return "t";
  }

  /**
   * Builds a browse dialog listing every footer row that has an account, so the user can pick,
   * order and repeat lines to copy. The callback is dialogCallback's "BrowseDialog" branch.
   */
  private void duplicate_transaction() {

    SqlTable tempT = getMainFooter().genEmptyTable();
    tempT.addField(new SqlTableField("selected", Boolean.class));
    tempT.addField(new SqlTableField("order", Integer.class));
    tempT.addField(new SqlTableField("domAmt", Double.class));

    tempT.addField(new SqlTableField("mc_d", String.class));
    // In this adapter getSrcData is the new table tempT, filled at srcRow, while incRow indexes
    // getIncData, the footer being copied. A row is taken only when its accId is set.
    ITableAppend append = new TableAppendAuto(tempT, getMainFooter()) {
      @Override
      public boolean condition() {
        return getMainFooter().getLong(incRow, "accId") != 0;
      }

      @Override
      public void manualAppend() {
        // mc_d is the localized credit or debit word for the row's sign, and domAmt is amt × rate
        // rounded, recomputed rather than read from the row.
        getSrcData().setValue(srcRow, "mc_d", CawGlobal
            .getMess(getIncData().getInteger(incRow, "c_d") == 1 ? "ce01_core.credit" : "ce01_core.debit"));
        getSrcData().setValue(srcRow, "domAmt",
            MathLib.round(getIncData().getDouble(incRow, "amt") * getIncData().getDouble(incRow, "rate"), getAmtDecimal()));
      }
    };
    append.action();

    BrowserData bData = new BrowserData();
    bData.setBrowseData(tempT);
    bData.setTableHeight(200);
    bData.setDialogWidth(980);

    List<BrowseItem> browseItems = new ArrayList<BrowseItem>();
    browseItems.add(new BrowseItem("selected", "cawCheckbox", "", "", 30, true));
    browseItems.add(new BrowseItem("order", "cawNum", "ce01_core.order", "number4_0", 60, true));
    browseItems.add(new BrowseItem("accId", "cawLookup", "ce01_ac.accCode", "nGroupAcc"));
    browseItems.add(new BrowseItem("accName", "cawText", "ce01_core.accountDesc", "char80"));
    browseItems.add(new BrowseItem("accDesc", "cawText", "ce01_ac.accBDesc", "char80"));
    browseItems.add(new BrowseItem("tDate", "cawDate", "core.date", "date"));
    browseItems.add(new BrowseItem("mc_d", "cawText", "ce01_core.dr_cr", "char80"));
    browseItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
    browseItems.add(new BrowseItem("rate", "cawNum", "ce01_core.rate", "number15_8"));
    browseItems.add(new BrowseItem("amt", "cawNum", "ce01_core.amt", "number16_2"));
    browseItems.add(new BrowseItem("domAmt", "cawNum",
        CawGlobal.getMess("ce01_core.amt") + "(" + defaultDCurDto.getCode() + ")", "number16_2"));

    bData.setBrowseItems(browseItems);

    // Repeat count shown in the dialog, starting at 1; the callback inserts the selected rows that
    // many times.
    Map var = new HashMap<String, Object>();
    var.put("nooftime", Integer.valueOf(1));
    MacWebUtil.showBrowseDialog("jl", var, bData);
  }

  /**
   * Fills a row from the row above: only blank or zero fields unless overwrite is true; the first
   * row is never touched. Currency and rate, customer and debtor type, and vendor and creditor
   * type move as pairs, and department, settlement method, staff and virtual department fall back
   * to the header when still 0 after copying.
   */
  private void copyAbove(int rowIndex, boolean overwrite) {
    SqlTable t = getMainFooter();
    if (rowIndex <= 1) {
      return;
    }

    if (overwrite || t.getLong(rowIndex, "curId") == 0) {
      t.setValue(rowIndex, "curId", t.getValue(rowIndex - 1, "curId"));
      t.setValue(rowIndex, "rate", t.getValue(rowIndex - 1, "rate"));
    }
    if (overwrite || StringLib.isEmpty(t.getString(rowIndex, "payee"))) {
      t.setValue(rowIndex, "payee", t.getValue(rowIndex - 1, "payee"));
    }

    if (overwrite || StringLib.isEmpty(t.getValueStr(rowIndex, "chequeDate"))) {
      t.setValue(rowIndex, "chequeDate", t.getValue(rowIndex - 1, "chequeDate"));
    }

    if (overwrite || StringLib.isEmpty(t.getString(rowIndex, "chequeNo"))) {
      t.setValue(rowIndex, "chequeNo", t.getValue(rowIndex - 1, "chequeNo"));
    }

    if (overwrite || StringLib.isEmpty(t.getString(rowIndex, "refNo"))) {
      t.setValue(rowIndex, "refNo", t.getValue(rowIndex - 1, "refNo"));
    }

    if (overwrite || t.getLong(rowIndex, "cnDeptId") == 0) {
      t.setValue(rowIndex, "cnDeptId", t.getValue(rowIndex - 1, "cnDeptId"));
    }
    // Runs even with overwrite, so a 0 copied from above is still replaced by the header value.
    if (t.getLong(rowIndex, "cnDeptId") == 0) {
      t.setValue(rowIndex, "cnDeptId", getMainData().getValue(1, "cnDeptId"));
    }

    if (overwrite || t.getLong(rowIndex, "slmId") == 0) {
      t.setValue(rowIndex, "slmId", t.getValue(rowIndex - 1, "slmId"));
      t.setValue(rowIndex, "slmDesc", t.getValue(rowIndex - 1, "slmDesc"));
    }
    if (t.getLong(rowIndex, "slmId") == 0) {
      t.setValue(rowIndex, "slmId", getMainData().getValue(1, "slmId"));
      t.setValue(rowIndex, "slmDesc", getVariable("slmDesc"));
    }

    if (overwrite || StringLib.isEmpty(t.getString(rowIndex, "bankSlipNo"))) {
      t.setValue(rowIndex, "bankSlipNo", t.getValue(rowIndex - 1, "bankSlipNo"));
    }

    if (overwrite || StringLib.isEmpty(t.getValueStr(rowIndex, "tDate"))) {
      t.setValue(rowIndex, "tDate", t.getValue(rowIndex - 1, "tDate"));
    }

    if (overwrite || t.getLong(rowIndex, "monthlyPeriodId") == 0) {
      t.setValue(rowIndex, "monthlyPeriodId", t.getValue(rowIndex - 1, "monthlyPeriodId"));
    }

    if (overwrite || t.getLong(rowIndex, "weeklyPeriodId") == 0) {
      t.setValue(rowIndex, "weeklyPeriodId", t.getValue(rowIndex - 1, "weeklyPeriodId"));
    }

    if (overwrite || t.getLong(rowIndex, "cusId") == 0) {
      t.setValue(rowIndex, "cusId", t.getValue(rowIndex - 1, "cusId"));
      t.setValue(rowIndex, "debtorType", t.getValue(rowIndex - 1, "debtorType"));
    }

    if (overwrite || t.getLong(rowIndex, "venId") == 0) {
      t.setValue(rowIndex, "venId", t.getValue(rowIndex - 1, "venId"));
      t.setValue(rowIndex, "creditorType", t.getValue(rowIndex - 1, "creditorType"));
    }

    if (overwrite || t.getLong(rowIndex, "proId") == 0) {
      t.setValue(rowIndex, "proId", t.getValue(rowIndex - 1, "proId"));
    }

    if (overwrite || t.getLong(rowIndex, "staffId") == 0) {
      t.setValue(rowIndex, "staffId", t.getValue(rowIndex - 1, "staffId"));
    }

    if (t.getLong(rowIndex, "staffId") == 0) {
      t.setValue(rowIndex, "staffId", getMainData().getValue(1, "staffId"));
    }

    if (overwrite || t.getLong(rowIndex, "virDeptId") == 0) {
      t.setValue(rowIndex, "virDeptId", t.getValue(rowIndex - 1, "virDeptId"));
    }

    if (t.getLong(rowIndex, "virDeptId") == 0) {
      t.setValue(rowIndex, "virDeptId", getMainData().getValue(1, "virDeptId"));
    }

    if (overwrite || StringLib.isEmpty(t.getString(rowIndex, "particular"))) {
      t.setValue(rowIndex, "particular", t.getValue(rowIndex - 1, "particular"));
    }

    // Analysis codes AI1..AIn, with n from ErpStaticVar.AICode.numAICode, follow the same
    // blank-only rule.
    for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
      if (overwrite || t.getLong(rowIndex, "AI" + i) == 0) {
        t.setValue(rowIndex, "AI" + i, t.getValue(rowIndex - 1, "AI" + i));
      }
    }
  }

  /**
   * Lighter fill after any footer edit: accDesc, currency with rate, and the date group come from
   * the row above when blank. The column just edited is never overwritten, and the first row is
   * skipped.
   */
  private void copyAboveNecFields(int rowIndex, String columnName) {
    SqlTable t = getMainFooter();
    if (rowIndex <= 1) {
      return;
    }

    if (StringLib.isEmpty(t.getString(rowIndex, "accDesc")) && !columnName.equals("accDesc")) {
      t.setValue(rowIndex, "accDesc", t.getValue(rowIndex - 1, "accDesc"));
    }

    // When currency and rate are inherited, the value derived from the edited amount is recomputed
    // with that rate. An amt edit sets the domestic column; a crAmt or drAmt edit sets amt, but
    // only for a rate above 0.
    if (t.getLong(rowIndex, "curId") == 0 && !columnName.equals("curId")) {
      t.setValue(rowIndex, "curId", t.getValue(rowIndex - 1, "curId"));
      t.setValue(rowIndex, "rate", t.getValue(rowIndex - 1, "rate"));

      if (columnName.equals("amt")) {
        String crDrField = "crAmt";
        if (t.getInteger(rowIndex, "c_d") == -1) {
          crDrField = "drAmt";
        }
        t.setValue(rowIndex, crDrField,
            MathLib.round(t.getDouble(rowIndex, "amt") * t.getDouble(rowIndex, "rate"), getAmtDecimal()));
      } else if (columnName.equals("crAmt")) {
        if (t.getDouble(rowIndex, "rate") > 0) {
          t.setValue(rowIndex, "amt",
              MathLib.round(t.getDouble(rowIndex, "crAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }
      } else if (columnName.equals("drAmt")) {
        if (t.getDouble(rowIndex, "rate") > 0) {
          t.setValue(rowIndex, "amt",
              MathLib.round(t.getDouble(rowIndex, "drAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }
      }
    }

    // A blank date takes the row above's tDate together with its monthlyDate, weeklyDate and
    // udfDate.
    if ((t.getValue(rowIndex, "tDate") == null || StringLib.isEmpty(t.getValueStr(rowIndex, "tDate")))
        && !columnName.equals("tDate")) {
      t.setValue(rowIndex, "tDate", t.getValue(rowIndex - 1, "tDate"));
      t.setValue(rowIndex, "monthlyDate", t.getValue(rowIndex - 1, "monthlyDate"));
      t.setValue(rowIndex, "weeklyDate", t.getValue(rowIndex - 1, "weeklyDate"));
      t.setValue(rowIndex, "udfDate", t.getValue(rowIndex - 1, "udfDate"));
    }

  }

  /**
   * Sets the row to the amount that balances the other lines of the same date that have an
   * account. Credits count positive and debits negative, so a positive sum makes this row a debit.
   * For example, other rows with credit 500 and debit 300 sum to 200, giving this row drAmt 200
   * and amt 200 ÷ rate.
   */
  private void autoBalance(int rowIndex) {
    SqlTable t = getMainFooter();
    int row = rowIndex;
    // row is a copy of rowIndex for use inside the anonymous summing class.
    TableSumAdapter sum = new TableSumAdapter(t) {

      @Override
      public boolean condition() {
        // only rows of the same date, as exchange rates differ by date
        return srcRow != row && src.getValue(row, "tDate").equals(src.getValue(srcRow, "tDate"))
            && src.getLong(srcRow, "accId") != 0;
      }

      @Override
      public double sumExpr() {
        return MathLib.round(
            (src.getDouble(srcRow, "crAmt") + src.getDouble(srcRow, "drAmt")) * src.getInteger(srcRow, "c_d"), getAmtDecimal());
      }
    };

    double mamt = sum.action();
    double c_d = mamt > 0 ? -1d : 1d;
    double domamt = MathLib.abs(mamt);
    double rate = t.getDouble(rowIndex, "rate");

    // Nothing changes when the other rows already balance (sum 0) or the row has no positive rate
    // to convert with.
    if (domamt > 0 && rate > 0) {
      double amt = MathLib.round(domamt / t.getDouble(rowIndex, "rate"), getAmtDecimal());

      t.setValue(rowIndex, "amt", amt);
      t.setValue(rowIndex, "c_d", c_d);
      t.setValue(rowIndex, "drAmt", (c_d > 0) ? 0.0 : domamt);
      t.setValue(rowIndex, "crAmt", (c_d > 0) ? domamt : 0.0);

      // The changed row is pushed to the client without reloading the whole table.
      UIComponent eTable = WebUtil.findComponent("t");
      if (eTable != null) {
        ((EditTable) eTable).fireTableRowUpdate(getTableModel("t").getRowId(rowIndex));
        MacWebUtil.partialUpdateEditTable((EditTable) eTable);
      }
    }
  }

  /**
   * Handles every dialog this bean opens, chosen by dialog name, and acts only when the dialog's
   * close status is the accepting one.
   */
  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    if ("BrowseDialog".equals(dialog.getDialogName())) {
      DialogObject.DialogStatus status = dialog.getCloseStatus();
      if ("OK".equals(status.name())) {
        @SuppressWarnings("unchecked")
        Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
        Map var = (Map) retMap.get("var");
        final SqlTable tempT = (SqlTable) retMap.get("data");

        // Unselected rows are removed and the rest are put in "order" sequence before insertion.
        ITableDelete delete = new TableDeleteAdapter(tempT) {

          @Override
          public boolean condition() {
            return !tempT.getBoolean(srcRow, "selected");
          }
        };
        delete.action();
        MacSqlTableLib.changeOrder(tempT, "order");
        int nooftime = Integer.parseInt(var.get("nooftime").toString());

        // Rows go after the selected row, or after the last row when none is selected. If that row
        // has no account, insertion starts at it instead.
        int rowSelected = ConvertLib.toInteger(getVariable("rowSelected"));
        if (rowSelected == 0) {
          rowSelected = getMainFooter().size();
        }
        int newRowIndex = rowSelected;

        if (getMainFooter().getLong(newRowIndex, "accId") == 0) {
          newRowIndex = newRowIndex - 1;
        }

        // The selected rows are inserted nooftime times, each copy directly after the last one,
        // with id 0 so each is stored as a new line. For example, two rows with nooftime 3 add six
        // rows.
        while (tempT.size() > 0 && nooftime > 0) {
          for (int i = 1; i <= tempT.size(); i++) {
            newRowIndex = getMainFooter().addRow(newRowIndex + 1);
            SqlTableLib.copyRow(i, tempT, newRowIndex, getMainFooter());
            getMainFooter().setValue(newRowIndex, "id", 0);

          }
          nooftime--;
        }
        MacWebUtil.reloadEditTable("t");
      }
    } else if ("DateField".equals(dialog.getDialogName())) {
      DialogObject.DialogStatus status = dialog.getCloseStatus();
      if ("YES".equals(status.name())) {
        String fieldName = getVariable("DateField").toString().substring(6);
        for (int i = 1; i <= getMainFooter().size(); i++) {
          getMainFooter().setValue(i, fieldName, getMainData().getValue(1, fieldName));
          if (fieldName.equals("tDate")) {
            afterChangeFooterTDate(i);
            if (monthlyPeriodEnable) {
              getMainFooter().setValue(i, "monthlyPeriodId", getMainData().getValue(1, "monthlyPeriodId"));
              getLookupDto("monthlyPeriod", getMainData().getLong(1, "monthlyPeriodId"));
            } else {
              getMainFooter().setValue(i, "monthlyPeriodId", 0L);
            }
            getMainFooter().setValue(i, "monthlyPeriodId",
                (monthlyPeriodEnable) ? getMainData().getValue(1, "monthlyPeriodId") : Long.valueOf(0L));
            getMainFooter().setValue(i, "isMonthlyPeriodExtra",
                (monthlyPeriodEnable) ? AccPeriodUtil.isExtraAccPeriod(getBeId(), getMainData().getLong(1, "monthlyPeriodId"))
                    : false);
            getMainFooter().setValue(i, "weeklyPeriodId",
                (weeklyPeriodEnable) ? getMainData().getValue(1, "weeklyPeriodId") : Long.valueOf(0L));
            getMainFooter().setValue(i, "isWeeklyPeriodExtra",
                (weeklyPeriodEnable) ? AccPeriodUtil.isExtraAccPeriod(getBeId(), getMainData().getLong(1, "weeklyPeriodId"))
                    : false);
          }
        }
        MacWebUtil.reloadEditTable("t");
      }
    } else if ("RateField".equals(dialog.getDialogName())) {

      DialogObject.DialogStatus status = dialog.getCloseStatus();
      if ("YES".equals(status.name())) {
        int rowIndex = Integer.parseInt(getVariable("rowIndex").toString());

        for (int i = rowIndex + 1; i <= getMainFooter().size(); i++) {
          if (getMainFooter().getLong(i, "curId") == getMainFooter().getLong(rowIndex, "curId")) {
            getMainFooter().setValue(i, "rate", getMainFooter().getValue(rowIndex, "rate"));

            if (getMainFooter().getInteger(i, "c_d") == 1) {
              getMainFooter().setValue(i, "crAmt",
                  MathLib.round(getMainFooter().getDouble(i, "amt") * getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
            } else if (getMainFooter().getInteger(i, "c_d") == -1) {
              getMainFooter().setValue(i, "drAmt",
                  MathLib.round(getMainFooter().getDouble(i, "amt") * getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
            }
          }
        }

        MacWebUtil.reloadEditTable("t");
      }
    } else if (dialog.getDialogName().equals("tablelookup")) {
      Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
      if (params != null) {
        int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
        if (params.containsKey("from")) {
          if (params.get("from").equals("t_accDesc")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              loadBjmFromDialog(dialog, getMainFooter(), "t", rowIndex, "accDesc");
            }

            // Accounts still pending from a multi-account accId selection are assigned from the
            // next row on, and accList keeps whatever assignAccount returns.
            if (accList != null && !accList.isEmpty()) {
              SqlTable t = getEntity().getData("t");
              accList = MacBeanUtil.assignAccount(t, "t", rowIndex + 1, accList, "accId", "accDesc", getBeId(),
                  getMainData().getValueStr(1, "tDate"));
            }

            MacWebUtil.reloadEditTable("t");
          } else if (params.get("from").equals("t_accId")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              // Each row filled from the dialog gets blanks copied from the row above and is
              // refreshed individually.
              List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getMainFooter(), "t", rowIndex, "accId", "accName");
              EditTable eTable = (EditTable) WebUtil.findComponent("t");
              for (int i : updatedRowIndexes) {
                copyAbove(i, false);
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
              }
              MacWebUtil.partialUpdateEditTable(eTable);
            }
          }
        }
      }
    } else if (dialog.getDialogName().startsWith("remt_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil.loadRemark(getEntity().getData("remt"), dialog.getDialogName(), dialog.getReturn().getResult());
      }
    } else if ("intercoTable".equals(dialog.getDialogName()) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {

      Map<String, Object> intercoMap = (Map<String, Object>) dialog.getReturn().getResult();
      SqlTable mainintercolookupResult = (SqlTable) intercoMap.get("maininterco");
      SqlTable intercotlookupResult = (SqlTable) intercoMap.get("intercot");
      long toBeId = ConvertLib.toLong(intercoMap.get("toBeId"));
      Date toDate = (Date) intercoMap.get("toTdate");

      SqlTable maininterco = getEntity().getData("maininterco");
      SqlTable intercot = getEntity().getData("intercot");
      maininterco.clear();
      intercot.clear();

      ITableAppend mainintercoAppend = new TableAppendAuto(maininterco, mainintercolookupResult) {
        @Override
        public boolean condition() {
          return true;
        }
      };
      mainintercoAppend.action();

      ITableAppend intercotAppend = new TableAppendAuto(intercot, intercotlookupResult) {
        @Override
        public boolean condition() {
          return true;
        }
      };
      intercotAppend.action();

      getMainData().setValue(1, "toBeId", toBeId);
      getMainData().setValue(1, "toDate", toDate);
      FacesAssistant.getCurrentInstance()
          .execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");

    }
  }

  /**
   * Shows the creating user's name as "preparedBy"; when the user is not found the variable keeps
   * its previous value.
   */
  private void updateSign() {
    SqlTable user = ErpQueryUtil.getWsData("erp/search/id/user/" + getMainData().getLong(1, "createUid"));
    if (user != null && user.size() > 0) {
      setVariable("preparedBy", user.getValueStr(1, "desc"));
    }
  }

  /**
   * Rows saved without a debtor or creditor type get "cus" and "ven", the same defaults
   * footerDefault gives new rows.
   */
  private void setDefType() {
    SqlTable footer = getEntity().getData("t");

    for (int i = 1; i <= footer.size(); i++) {
      if (footer.getString(i, "debtorType").isEmpty()) {
        footer.setValue(i, "debtorType", "cus");
      }

      if (footer.getString(i, "creditorType").isEmpty()) {
        footer.setValue(i, "creditorType", "ven");
      }
    }

  }

  /**
   * Copies the period ids from the last chkPeriod call into the header; disabled period types keep
   * their current header value.
   */
  private void processTDateChanged() {
    if (monthlyPeriodEnable) {
      getMainData().setValue(1, "monthlyPeriodId", getVariable("monthlyPeriodId"));
    }
    if (weeklyPeriodEnable) {
      getMainData().setValue(1, "weeklyPeriodId", getVariable("weeklyPeriodId"));
    }
  }

  /**
   * Builds headings such as "<debit text>(<symbol>)"; with no domestic currency symbol the
   * parentheses are empty.
   */
  public void updateLable() {
    String sym = getDomSym();

    setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
    setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
  }

  /**
   * Domestic currency symbol fetched through the web-service path ending in the currency id; empty
   * when there is no domestic currency or it is not found.
   */
  public String getDomSym() {
    String curSym = "";

    if (getDomCurId() != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }
    return curSym;
  }

  public String getDrAmtLabel() {
    return drAmtLabel;
  }

  public void setDrAmtLabel(String drAmtLabel) {
    this.drAmtLabel = drAmtLabel;
  }

  public String getCrAmtLabel() {
    return crAmtLabel;
  }

  public void setCrAmtLabel(String crAmtLabel) {
    this.crAmtLabel = crAmtLabel;
  }

  /**
   * Heading for the multi-flow company column, matching prepareData: source company for vouchers
   * created from another company, target company otherwise.
   */
  public String getMultiFlowBeLabel() {
    return (getMainData() != null && getMainData().getLong(1, "fromInterCoId") > 0)
        ? CawGlobal.getMess("ce01_core.srcBeId") : CawGlobal.getMess("ce01_core.tarBeId");
  }

  /**
   * Copies the period ids from the last chkPeriod call into one footer row and sets its
   * extra-period flags; disabled types are left untouched.
   */
  private void updatePeriod(int rowIndex) {

    SqlTable t = getMainFooter();

    if (monthlyPeriodEnable) {
      t.setValue(rowIndex, "monthlyPeriodId", getVariable("monthlyPeriodId"));
      t.setValue(rowIndex, "isMonthlyPeriodExtra", AccPeriodUtil.isExtraAccPeriod(getBeId(), ConvertLib.toLong(getVariable("monthlyPeriodId"))));
    }

    if (weeklyPeriodEnable) {
      t.setValue(rowIndex, "weeklyPeriodId", getVariable("weeklyPeriodId"));
      t.setValue(rowIndex, "isWeeklyPeriodExtra", AccPeriodUtil.isExtraAccPeriod(getBeId(), ConvertLib.toLong(getVariable("weeklyPeriodId"))));
    }

  }

  /**
   * Zeroes both period variables, then looks up the periods covering the date. It returns false
   * only when an enabled type has no period there, and otherwise stores the ids for enabled types
   * (0 for disabled). A null or empty lookup returns true with both variables left at 0.
   */
  private boolean chkPeriod(Date myDate) {
    setVariable("monthlyPeriodId", 0L);
    setVariable("weeklyPeriodId", 0L);
    SqlTable myTable = MacUtil.getAccprdTable(getBeId(), myDate);
    if (myTable != null && myTable.size() > 0) {
      if ((monthlyPeriodEnable && myTable.getLong(1, "monthlyPeriodId") == 0)
          || (weeklyPeriodEnable && myTable.getLong(1, "weeklyPeriodId") == 0)) {
        return false;
      }
      setVariable("monthlyPeriodId", (monthlyPeriodEnable) ? myTable.getLong(1, "monthlyPeriodId") : 0L);
      setVariable("weeklyPeriodId", (weeklyPeriodEnable) ? myTable.getLong(1, "weeklyPeriodId") : 0L);
    }
    return true;
  }

  public Boolean getMonthlyPeriodEnable() {
    return monthlyPeriodEnable;
  }

  public void setMonthlyPeriodEnable(Boolean monthlyPeriodEnable) {
    this.monthlyPeriodEnable = monthlyPeriodEnable;
  }

  public Boolean getWeeklyPeriodEnable() {
    return weeklyPeriodEnable;
  }

  public void setWeeklyPeriodEnable(Boolean weeklyPeriodEnable) {
    this.weeklyPeriodEnable = weeklyPeriodEnable;
  }

  /**
   * domCurAccess is true unless the domestic currency search for this entity, with its final true
   * argument, returns no row.
   */
  public void checkDomCurAccess() {
    setVariable("domCurAccess", true);
    SqlTable domCur = ErpQueryUtil.searchData(Long.valueOf(getBeId()), "dcur", getDomCurId().longValue(), true);
    if (domCur == null || domCur.size() <= 0) {
      setVariable("domCurAccess", false);
    }
  }

  public boolean isDomCurAccess() {
    return ConvertLib.toBoolean(getVariable("domCurAccess"));
  }

  /**
   * Drafts and templates also start from an unposted, unreconciled state.
   */
  @Override
  public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList, boolean isDraft) {
    super.handlerDraftTemplate(entity, msgList, isDraft);
    resetEntityData(entity);
  }

  /**
   * Resets posting state: the header becomes unposted "U" with empty posting date and user, no
   * reverse flag and no year-end period range. Every footer row becomes unposted and unreconciled
   * with an empty reconcile date.
   */
  public void resetEntityData(SqlEntity entity) {
    entity.getMainData().setValue(1, "postStatus", "U");
    entity.getMainData().setValue(1, "postDate", DateLib.getEmptyTime());
    entity.getMainData().setValue(1, "postUid", 0);
    entity.getMainData().setValue(1, "reverse", 0);
    entity.getMainData().setValue(1, "yearEndVoucherFromPeriod", 0l);
    entity.getMainData().setValue(1, "yearEndVoucherToPeriod", 0l);

    SqlTable mainFooter = entity.getData(getFTName());
    for (Iterator iterator = mainFooter.iterator(); iterator.hasNext();) {
      // The table iterator yields row numbers, not row objects.
      int i = (Integer) iterator.next();
      mainFooter.setValue(i, "postStatus", "U");
      mainFooter.setValue(i, "reverse", 0);

      mainFooter.setValue(i, "reconciled", false);
      mainFooter.setValue(i, "reconDate", DateLib.getEmptyTime());
    }
  }

  /**
   * Order matters: periods first, then the rate for the row's new date, then the domestic column
   * recomputed with that rate. The row's tDate must already hold the new date.
   */
  public void afterChangeFooterTDate(int rowIndex) {
    updatePeriod(rowIndex);
    MacBeanUtil.setFooterRateField(getMainData(), getMainFooter(), getDomCurId(), "curId", "rate", "tDate", rowIndex);

    if (getMainFooter().getInteger(rowIndex, "c_d") == 1) {
      getMainFooter().setValue(rowIndex, "crAmt",
          MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
    } else if (getMainFooter().getInteger(rowIndex, "c_d") == -1) {
      getMainFooter().setValue(rowIndex, "drAmt",
          MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
    }
  }

  public boolean isFlagEnable(String flagName) {
    return SFUtil.isFlagEnable(flagName);
  }

  /**
   * Returns null when the code is empty, the journal EJB is unavailable or no duplicate exists.
   * Otherwise it returns a DUP_CODE message whose HTML description names the module and the first
   * duplicate's code. The search passes this voucher's own id and the "jl" module.
   */
  private CheckMsg checkJlCodeDup(long beId, SqlTable mainTable, String code) {
    CheckMsg msg = null;

    JlLocal jlEJB = AcEJBLib.getJlEJB();
    if (!code.isEmpty() && jlEJB != null) {
      SqlTable dupCode =
          jlEJB.getJlCodeDupTable(beId, "maint", mainTable.getLong(1, "id"), code, new String[] {"jl"});

      if (dupCode != null && dupCode.size() > 0) {
        msg = CheckMsgLib.createMsg(CawError.DUP_CODE, "mainTable.code is dup");
        msg.setHtmlMessage(true);

        String mess = CawGlobal.getMess("moduleName") + " : [" + CawGlobal.getMess("ce01_ac.viewJournalVoucher")
            + "]<br>" + CawGlobal.getMess("ce01_core.serialNo") + " : " + dupCode.getValueStr(1, "code");
        msg.setInfo_desc(mess);
      }

    }
    return msg;
  }

}
