/*
 * Backs the fixed asset disposal screen: it loads a chosen asset's group, department, accounts,
 * remark texts and accumulated depreciation and impairment into the main record, and keeps the
 * fadisposalt footer rows' debit, credit, currency, rate and amount columns consistent as they are
 * edited. The create, refresh and successful read hooks run prepareData, which adds display-only
 * columns to the footer, fills account and slm descriptions and splits each row's domAmt into
 * drAmt or crAmt by its c_d sign. Edits to amounts, rates, currencies, the asset and its dates
 * call cal_allSummaryFields, which totals the footer into domDebitAmt and then derives net book
 * value and domGainLoss. Lookups and value changes store the footer row being edited in
 * currentRowIndex and pending account ids in accList, which dialogCallback reads when a lookup
 * dialog closes.
 */
package com.zaldator.erp.fa.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Program name : Fixed Asset Disposal
 */
@ManagedBean(name = "faDisposal")
@ViewScoped
public class FaDisposalBean extends FinanceModuleBean {

  private static final long serialVersionUID = 2317815376958298733L;

  /**
   * Account ids returned by MacBeanUtil.getAccountList when an accId is picked in the footer;
   * dialogCallback passes them to assignAccount for the rows after currentRowIndex and keeps the
   * list it returns.
   */
  List<Long> accList = new ArrayList<>();

  /**
   * This field belongs to this bean instance, so each view keeps its own value. The lookup and
   * valueChange handlers overwrite it, and dialogCallback reads it back.
   */
  private int currentRowIndex = 0;

  @Override
  protected void initialized() {
    super.initialized();
    // Set after super.initialized() so these two values are the ones this view starts with.
    setVariable("assginCnDeptByStaff", false);
    setVariable("assginVirDeptByStaff", false);
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // Only a read whose status flag is true (false when absent) reloads the derived footer columns
    // and summaries.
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
   * Rebuilds everything this view derives from loaded data; afterCreated, afterRefresh and a
   * successful afterRead call it, so the footer's extra columns exist before any value-change
   * handler writes drAmt, crAmt, aDesc, slmDesc or isFixedCur.
   */
  private void prepareData(ModuleAction action) {
    MacWebUtil.setCurSym(getDomCurId());
    // curSym is read back from the variables after setCurSym, and the copy kept in curDomSym is
    // what langChanged later uses to rebuild the column labels.
    String curDomSym = ConvertLib.toString(getVariable("curSym"));
    setVariable("curDomSym", curDomSym);
    SqlTable fadisposalt = getEntity().getData("fadisposalt");
    if (fadisposalt != null) {
      // These columns are screen-only helpers added to the loaded table; drAmt and crAmt are
      // rebuilt below from domAmt and c_d.
      fadisposalt.addField(new SqlTableField("drAmt", Double.class));
      fadisposalt.addField(new SqlTableField("crAmt", Double.class));
      fadisposalt.addField(new SqlTableField("aDesc", String.class));
      fadisposalt.addField(new SqlTableField("slmDesc", String.class));
      fadisposalt.addField(new SqlTableField("isFixedCur", Boolean.class));
      if(fadisposalt.size() > 0) {
        for (int i = 1; i <= fadisposalt.size(); i++) {
          // A c_d of 1 shows the rounded domAmt as a credit; any other value, including -1 and 0,
          // shows it as a debit. For example domAmt 1234.567 with 2 amount decimals and c_d 1
          // gives crAmt 1234.57.
          if (fadisposalt.getInteger(i, "c_d") == 1) {
            fadisposalt.setValue(i, "crAmt", MathLib.round(fadisposalt.getDouble(i, "domAmt"), getAmtDecimal()));
          } else {
            fadisposalt.setValue(i, "drAmt", MathLib.round(fadisposalt.getDouble(i, "domAmt"), getAmtDecimal()));
          }
        }
      }
      // Names are filled after the columns exist; updateAccName also sets isFixedCur, which
      // footerCellEditable reads to lock the curId cell.
      updateAccName();
      updateSlmDesc();
      MacWebUtil.reloadEditTable("fadisposalt");
    }
    // A record not yet saved (id 0 or below) starts with no cnDeptId.
    if (getMainData().getLong(1, "id") <= 0) {
      getMainData().setValue(1, "cnDeptId", 0L);
    }

    setVariable("drAmtLabel", CawGlobal.getMess("ce01_core.debit") + "(" + curDomSym + ")");
    setVariable("crAmtLabel", CawGlobal.getMess("ce01_core.credit") + "(" + curDomSym + ")");

    // Summaries run on every prepare so the debit total, net book value and gain or loss match the
    // footer just loaded.
    cal_allSummaryFields();
    // Stores the latest voucher date of the current faId, which valueChange uses to keep tDate
    // from falling before it.
    cal_latestVoucherDate();

    // The batch number field is shown only when batch numbers are enabled for the business entity
    // and the accounting module check passes for this module.
    setVariable("showBatchNo", FinanceUtil.isEnabledBatchNo(getBeId()) && FinanceUtil.checkAccountingModule(getBeId(), getModule()));
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if ("fadisposalt".equals(tableName)) {
      SqlTable fadisposalt = getEntity().getData("fadisposalt");
      if ("rate".equals(columnName)) {
        // The rate cell can be edited only when the row's currency differs from the domestic
        // currency; a domestic row keeps the rate it was given, 1 for the first row.
        return !fadisposalt.getValue(rowIndex, "curId").equals(getDomCurId());
      }
      else if ("curId".equals(columnName)) {
        // curId is locked when the row's account has its own currency; updateAccName sets
        // isFixedCur to true in that case and the accId handler clears it when no account is
        // found.
        return !fadisposalt.getBoolean(rowIndex, "isFixedCur");
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
    SqlTable footer = getEntity().getData(tableName);
    if("fadisposalt".equals(tableName)){
      // New footer rows start with c_d -1, the value this class treats as the debit side.
      footer.setValue(rowIndex, "c_d", -1);
      // Only the first row defaults to domestic currency at rate 1; later rows keep whatever the
      // parent default gave them.
      if(rowIndex == 1){
        footer.setValue(rowIndex, "curId", getDomCurId());
        footer.setValue(rowIndex, "rate", 1);
      }
    }
  }

  /**
   * format the sql condition of lookup
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();

    List<FormatCond> appendConds = param.getAppendConds();

    String lookupType = event.getLookupAction().getLookupType();

    String compId = event.getComponentId();
    if("nGroupAcc".equals(lookupType)) {
      // Account lookups are limited to the current chart of accounts set.
      appendConds.add(MacUtil.simpleCond("coaSetId","=",getCoaSetId()+ ""));
    }
    // The asset lookup leaves out assets already named in another disposal record; excluding only
    // ids 0 and the current record's id keeps this record's own asset selectable when it is edited
    // again.
    if ((getMTName() + "_faId").equals(compId)) {
      appendConds.add(MacUtil.simpleCond(" #faFixedAsset#.id not in (SELECT akb.faId from famaindisposal akb where akb.id != 0 and akb.id != " + getMainData().getLong(1, "id") + ") "));
    } else if ("fadisposalt".equals(compId)) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      SqlTable fadisposalt = getEntity().getData("fadisposalt");
      // The footer row is remembered so dialogCallback can write the chosen value back into the
      // same row.
      currentRowIndex = index;
      if ("nGroupAcc".equals(lookupType)) {
        if ("accId".equals(columnName)) {
          // An account lookup from the accId column is narrowed using the row's accDesc text.
          loadAcctCondFromBjm(param, fadisposalt.getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
        }
      } else if ("bjm".equals(lookupType)) {
        setlookupParameter(param, "bjm");
        // A bjm lookup is narrowed by the account already chosen on the row.
        loadBjmCondFromAcct(param, fadisposalt.getLong(index, "accId"));
      }
    }
  }

  /**
   * lookup data postprocessing
   */
  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);

  }

  /**
   * handle actions
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    if ("langChanged".equals(vae.getActionCommand())) {
      // After a language change the debit and credit labels are rebuilt with the new messages and
      // the domestic symbol kept by prepareData.
      String curDomSym = ConvertLib.toString(getVariable("curDomSym"));
      setVariable("drAmtLabel", CawGlobal.getMess("ce01_core.debit") + "(" + curDomSym + ")");
      setVariable("crAmtLabel", CawGlobal.getMess("ce01_core.credit") + "(" + curDomSym + ")");
    }else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
      if(vae.getComponent().getId().equals("fadisposalt")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        String columnName = eTable.getCellColumnName();
        SqlTable fadisposalt = getEntity().getData("fadisposalt");
        // Pressing space on an amount cell moves the amount to the other side and flips c_d, so
        // the row switches between debit and credit. For example drAmt 500, crAmt 0, c_d -1
        // becomes drAmt 0, crAmt 500, c_d 1; domAmt stays 500, but its sign in cal_debitDetail
        // changes.
        if(columnName.equals("drAmt") || columnName.equals("crAmt")) {
          double tempAmt = fadisposalt.getDouble(rowIndex, "drAmt");
          fadisposalt.setValue(rowIndex, "drAmt", fadisposalt.getDouble(rowIndex, "crAmt"));
          fadisposalt.setValue(rowIndex, "crAmt", tempAmt);
          fadisposalt.setValue(rowIndex, "c_d", fadisposalt.getInteger(rowIndex, "c_d") * -1);
          // The row is refreshed by its row id from the table model, not by its index.
          eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
          cal_allSummaryFields();
        }
      }
    }else if (vae.getActionCommand().equals("goToBatchGenJL")) {
      // Opens the batch journal frame for this disposal record, passing its business entity,
      // record id and module as the transaction type.
      final Map<String, Object> params = new HashMap<>();
      params.put("beId", getBeId());
      params.put("tranId", getMainData().getLong(1, "id"));
      params.put("tranType", getModule());
      params.put("goToBatchGenJL", true);
      WebUtil.openFrame("faBatchGenJL", params);
    }else if(vae.getActionCommand().startsWith("add_")){
      // The command is split on underscores and its second and third parts go to addRemark; for
      // "add_a_b" these are "a" and "b", so the command needs at least three parts.
      String[] splits = vae.getActionCommand().split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("faremdisposal"), "faremdisposal", splits[2], getBeId());
    }
  }

  /**
   * pre-validation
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
    if ((getMTName() + "_faId").equals(id)) {
      // Picking or clearing the asset first blanks its accounts and remark descriptions, so none
      // of the previous asset's values survive when the new asset or its group is not found.
      long faId = ConvertLib.toLong(vce.getNewValue());
      final String remTableName = "faremdisposal";
      SqlTable faremdisposal = getEntity().getData(remTableName);
      getMainData().setValue(1, "faAccId", 0L);
      getMainData().setValue(1, "accDepreAccId", 0L);
      getMainData().setValue(1, "accImpairAccId", 0L);
      getMainData().setValue(1, "plDisposalAccId", 0L);
      faremdisposal.setValue(1, "bDescReconFixedAsset", "");
      faremdisposal.setValue(1, "bDescAccDepre", "");
      faremdisposal.setValue(1, "bDescAccImpair", "");

      if(faId > 0) {
        // The latest voucher date is recomputed for the newly chosen asset before tDate is checked
        // against it.
        cal_latestVoucherDate();
        Date tDate = (Date) getMainData().getObject(1, "tDate");
        Date latestVoucherDate = (Date) getVariable("faLatestVoucherDate");
        // If the asset already has a voucher later than the disposal date, tDate is moved forward
        // to that date and the field is redrawn; the accumulated amounts below are then taken as
        // of the moved date.
        if(latestVoucherDate != null && latestVoucherDate.after(tDate)){
          getMainData().setValue(1, "tDate", latestVoucherDate);
          WebUtil.update(new String[] { getMTName() + "_tDate" });
        }

        List<String> extraFields = new ArrayList<>();
        extraFields.add("faGroupId");
        extraFields.add("cnDeptId");
        extraFields.add("domCost");
        extraFields.add("virDeptId");
        extraFields.add("faAccId");
        extraFields.add("accDepreAccId");
        extraFields.add("accImpairAccId");
        // Paths of this form read the asset's remark descriptions in the same query as the asset's
        // own fields.
        extraFields.add("faFixedAsset.id.faRemDepre.bDescReconFixedAsset");
        extraFields.add("faFixedAsset.id.faRemDepre.bDescAccDepre");
        extraFields.add("faFixedAsset.id.faRemDepre.bDescAccImpair");
        extraFields.add("faFixedAsset.id.faRemDepre.i18nField");
        // AI1 up to AI numAICode are copied from the asset, so the query must request each of
        // them.
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
          extraFields.add("AI" + i);
        }
        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(MacUtil.simpleCond("id", "=", faId + ""));

        SqlTable faFixedAsset = ErpQueryUtil.searchWsData("faFixedAsset", extraFields, appendConds);
        if(faFixedAsset != null && faFixedAsset.size() > 0) {
          long faGroupId = faFixedAsset.getLong(1, "faGroupId");

          List<String> fagExtraFields = new ArrayList<>();
          fagExtraFields.add("faAccId");
          fagExtraFields.add("accDepreAccId");
          fagExtraFields.add("accImpairAccId");
          fagExtraFields.add("plDisposalAccId");
          List<FormatCond> fagAppendConds = new ArrayList<>();
          fagAppendConds.add(MacUtil.simpleCond("id", "=", faGroupId + ""));

          // Only plDisposalAccId is taken from the asset group; the fixed asset, depreciation and
          // impairment accounts come from the asset itself below.
          SqlTable faGroup = ErpQueryUtil.searchWsData("faFixedAssetGroup", fagExtraFields, fagAppendConds);
          if(faGroup != null && faGroup.size() > 0){
            getMainData().setValue(1, "plDisposalAccId", faGroup.getValue(1,"plDisposalAccId"));
          }

          getMainData().setValue(1, "faGroupId", faGroupId);
          getMainData().setValue(1, "cnDeptId", faFixedAsset.getValue(1, "cnDeptId"));
          getMainData().setValue(1, "domCost", faFixedAsset.getValue(1, "domCost"));
          getMainData().setValue(1, "virDeptId", faFixedAsset.getValue(1, "virDeptId"));
          getMainData().setValue(1, "faAccId", faFixedAsset.getValue(1, "faAccId"));
          getMainData().setValue(1, "accDepreAccId", faFixedAsset.getValue(1, "accDepreAccId"));
          getMainData().setValue(1, "accImpairAccId", faFixedAsset.getValue(1, "accImpairAccId"));
          faremdisposal.setValue(1, "bDescReconFixedAsset", faFixedAsset.getValue(1, "faFixedAsset.id.faRemDepre.bDescReconFixedAsset"));
          faremdisposal.setValue(1, "bDescAccDepre", faFixedAsset.getValue(1, "faFixedAsset.id.faRemDepre.bDescAccDepre"));
          faremdisposal.setValue(1, "bDescAccImpair", faFixedAsset.getValue(1, "faFixedAsset.id.faRemDepre.bDescAccImpair"));

          // Each remark description is also copied with its translations, reading the asset's
          // columns under the faFixedAsset.id.faRemDepre. prefix into row 1 of faremdisposal.
          MacBeanUtil.setI18nTextFieldValue(faremdisposal,faFixedAsset, "faremdepre", "bDescReconFixedAsset", remTableName, "bDescReconFixedAsset",1, 1, false, "faFixedAsset.id.faRemDepre.");
          MacBeanUtil.setI18nTextFieldValue(faremdisposal,faFixedAsset, "faremdepre", "bDescAccDepre", remTableName, "bDescAccDepre",1, 1, false, "faFixedAsset.id.faRemDepre.");
          MacBeanUtil.setI18nTextFieldValue(faremdisposal,faFixedAsset, "faremdepre", "bDescAccImpair", remTableName, "bDescAccImpair",1, 1, false, "faFixedAsset.id.faRemDepre.");
          for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            getMainData().setValue(1, "AI" + i, faFixedAsset.getValue(1, "AI" + i));
          }

          // Accumulated depreciation and impairment are taken as of tDate; depreCurMonth is passed
          // through to FixedAssetUtil. The two fields are written only when the result holds a
          // depreciation entry, otherwise they keep their earlier values.
          Map<String,Double> accumulatedAmt = FixedAssetUtil.getAccumulatedDomAmt(faId, (Date) getMainData().getObject(1, "tDate"), getMainData().getBoolean(1, "depreCurMonth"));
          if(accumulatedAmt != null && accumulatedAmt.containsKey("depreciation")){
            double accDepreciation = accumulatedAmt.get("depreciation");
            double accImpairment = accumulatedAmt.get("impairment");
            getMainData().setValue(1, "domAccuDepreAmt", accDepreciation);
            getMainData().setValue(1, "domAccuImpairAmt", accImpairment);
          }
        }
      }else{
        // With no asset (faId 0 or below) the asset-derived fields, staffId and all AI codes are
        // reset to zero, so net book value and gain or loss are computed from zero cost.
        getMainData().setValue(1, "cnDeptId", 0L);
        getMainData().setValue(1, "faGroupId", 0L);
        getMainData().setValue(1, "virDeptId", 0L);
        getMainData().setValue(1, "staffId", 0L);
        getMainData().setValue(1, "domCost", 0D);
        getMainData().setValue(1, "domAccuDepreAmt", 0D);
        getMainData().setValue(1, "domAccuImpairAmt", 0D);
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
          getMainData().setValue(1, "AI" + i, 0L);
        }
      }
      // Summaries are recomputed after cost and accumulated amounts change, since net book value
      // and gain or loss depend on them.
      cal_allSummaryFields();
      WebUtil.update(new String[]{
              getMTName() + "_faGroupId",
              getMTName() + "_cnDeptId",
              getMTName() + "_domCost",
              getMTName() + "_domAccuDepreAmt",
              getMTName() + "_domAccuImpairAmt",
              getMTName() + "_staffId",
              getMTName() + "_virDeptId"
      });
      // Each AI field is redrawn with its own update call.
      for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
        WebUtil.update(new String[]{
                getMTName() + "_AI" + i
        });
      }
      WebUtil.update(new String[]{
              getMTName() + "_faAccId",
              getMTName() + "_accDepreAccId",
              getMTName() + "_plDisposalAccId",
              getMTName() + "_accImpairAccId",
              remTableName + "_bDescReconFixedAsset",
              remTableName + "_bDescAccDepre",
              remTableName + "_bDescAccImpair"
      });
    } else if( (getMTName() + "_tDate").equals(id) || (getMTName() + "_depreCurMonth").equals(id) ){
      // Changing the date or the current-month flag recomputes accumulated depreciation and
      // impairment for the asset already on the record, then the summaries.
      Map<String,Double> accumulatedAmt = FixedAssetUtil.getAccumulatedDomAmt(getMainData().getLong(1, "faId"), (Date) getMainData().getObject(1, "tDate"), getMainData().getBoolean(1, "depreCurMonth"));
      if(accumulatedAmt != null && accumulatedAmt.containsKey("depreciation")){
        double accDepreciation = accumulatedAmt.get("depreciation");
        double accImpairment = accumulatedAmt.get("impairment");
        getMainData().setValue(1, "domAccuDepreAmt", accDepreciation);
        getMainData().setValue(1, "domAccuImpairAmt", accImpairment);
      }
      cal_allSummaryFields();
      WebUtil.update(new String[]{
              getMTName() + "_domAccuDepreAmt",
              getMTName() + "_domAccuImpairAmt"
      });
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // Lookup result of the edited cell; for curId it must be non-empty before the rate and
      // amounts are recomputed.
      SqlTable myTable = eTable.getLookupResult();

      if ("fadisposalt".equals(id)) {
        SqlTable fadisposalt = getEntity().getData("fadisposalt");
        // Stored so a dialog opened from this cell writes back to the same row.
        currentRowIndex = rowIndex;
        if (fadisposalt != null) {
          if ("curId".equals(columnName)) {
            Date tDate = (Date) getMainData().getObject(1, "tDate");
            if (myTable != null && myTable.size() > 0) {
              long curId = ConvertLib.toLong(vce.getNewValue());
              // The new rate is the business entity's rate for the chosen currency on the
              // transaction date; the side matching c_d is then set to amt × rate, e.g. 100 × 7.8
              // = 780, and copied to domAmt. A c_d of 0 changes only the rate.
              fadisposalt.setDouble(rowIndex, "rate",MacBeanUtil.getRate(getBeId(), curId, DateLib.dateToString(tDate)));
              if (fadisposalt.getInteger(rowIndex, "c_d") == 1) {
                fadisposalt.setValue(rowIndex, "crAmt", MathLib.round(fadisposalt.getDouble(rowIndex,"amt") * fadisposalt.getDouble(rowIndex,"rate"), getAmtDecimal()));
                fadisposalt.setValue(rowIndex, "domAmt", fadisposalt.getValue(rowIndex, "crAmt"));
              } else if (fadisposalt.getInteger(rowIndex, "c_d") == -1){
                fadisposalt.setValue(rowIndex, "drAmt", MathLib.round(fadisposalt.getDouble(rowIndex,"amt") * fadisposalt.getDouble(rowIndex,"rate"), getAmtDecimal()));
                fadisposalt.setValue(rowIndex, "domAmt", fadisposalt.getValue(rowIndex, "drAmt"));
              }
            }
            cal_allSummaryFields();
          } else if ("rate".equals(columnName)) {
            // Editing the rate always updates domAmt to amt × rate rounded, but drAmt or crAmt is
            // written only when c_d is 1 or -1.
            double domAmt = MathLib.round(fadisposalt.getDouble(rowIndex,"amt") * fadisposalt.getDouble(rowIndex,"rate"), getAmtDecimal());
            if (fadisposalt.getInteger(rowIndex, "c_d") == 1) {
              fadisposalt.setValue(rowIndex, "crAmt", domAmt);
            } else if (fadisposalt.getInteger(rowIndex, "c_d") == -1) {
              fadisposalt.setValue(rowIndex, "drAmt", domAmt);
            }
            fadisposalt.setValue(rowIndex, "domAmt", domAmt);

            cal_allSummaryFields();
          } else if ("amt".equals(columnName)) {
            double domAmt = fadisposalt.getDouble(rowIndex, "domAmt");
            String crDrField = "crAmt";
            // A c_d of -1 writes the amount to drAmt and clears crAmt; any other c_d writes crAmt
            // and clears drAmt.
            if (fadisposalt.getInteger(rowIndex, "c_d") == -1) {
              crDrField = "drAmt";
              fadisposalt.setValue(rowIndex, "crAmt",0);
            } else {
              fadisposalt.setValue(rowIndex, "drAmt",0);
            }

            // The domestic amount is the rounded product of the row's amt and rate, e.g. 250 × 0.5
            // = 125.
            domAmt = MathLib.round(fadisposalt.getDouble(rowIndex,"amt")* fadisposalt.getDouble(rowIndex, "rate"), getAmtDecimal());
            fadisposalt.setValue(rowIndex, crDrField, domAmt);
            fadisposalt.setValue(rowIndex, "domAmt", domAmt);

            cal_allSummaryFields();
          } else if ("drAmt".equals(columnName)) {
            fadisposalt.setValue(rowIndex, "crAmt", 0);
            fadisposalt.setValue(rowIndex, "c_d", -1);
            // Entering a debit amount makes the row a debit row and recomputes the foreign amount
            // as domestic ÷ rate; for example 780 ÷ 7.8 = 100. A rate of 0 gives a foreign amount
            // of 0.
            fadisposalt.setValue(rowIndex, "domAmt", ConvertLib.toDouble(vce.getNewValue()));
            fadisposalt.setValue(rowIndex, "amt", fadisposalt.getDouble(rowIndex, "rate") != 0 ? MathLib.round(fadisposalt.getDouble(rowIndex, "drAmt") / fadisposalt.getDouble(rowIndex, "rate"), getAmtDecimal()) : 0d);

            cal_allSummaryFields();
          } else if ("crAmt".equals(columnName)) {
            // Entering a credit amount makes the row a credit row (c_d 1) and recomputes the
            // foreign amount as crAmt ÷ rate, giving 0 when the rate is 0.
            fadisposalt.setValue(rowIndex, "drAmt", 0);
            fadisposalt.setValue(rowIndex, "c_d", 1);
            fadisposalt.setValue(rowIndex, "domAmt", ConvertLib.toDouble(vce.getNewValue()));
            fadisposalt.setValue(rowIndex, "amt", fadisposalt.getDouble(rowIndex, "rate") != 0 ? MathLib.round(fadisposalt.getDouble(rowIndex, "crAmt") / fadisposalt.getDouble(rowIndex, "rate"), getAmtDecimal()) : 0d);

            cal_allSummaryFields();
          } else if ("slmId".equals(columnName)) {
            SqlTable slmInfo = eTable.getLookupResult();
            if (slmInfo != null && slmInfo.size() > 0) {
              // The description comes from the lookup row's translated desc; an empty lookup
              // clears it.
              fadisposalt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
            } else {
              fadisposalt.setValue(rowIndex, "slmDesc", "");
            }
          } else if ("accId".equals(columnName)) {
            SqlTable accInfo = eTable.getLookupResult();
            if (accInfo != null && accInfo.size() > 0) {
              // getAccountList fills the row's account and may return more account ids, which are
              // kept in accList for dialogCallback to place in later rows.
              accList = MacBeanUtil.getAccountList(getTableModel("fadisposalt"), fadisposalt, "fadisposalt", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
              // When the row has a currency and positive rate but no foreign amount, its amt,
              // drAmt and crAmt are set to 0; domAmt is left as it was.
              if(fadisposalt.getDouble(rowIndex, "amt") == 0 && fadisposalt.getLong(rowIndex, "curId") > 0 && fadisposalt.getDouble(rowIndex, "rate") > 0) {
                fadisposalt.setValue(rowIndex, "amt", 0);
                fadisposalt.setValue(rowIndex, "drAmt", 0);
                fadisposalt.setValue(rowIndex, "crAmt", 0);
              }
            } else {
              // With no account found the row's description and settlement fields are cleared and
              // isFixedCur is reset, which unlocks the curId cell in footerCellEditable.
              fadisposalt.setValue(rowIndex, "aDesc", "");
              fadisposalt.setValue(rowIndex, "slmId", 0L);
              fadisposalt.setValue(rowIndex, "slmDesc", "");
              fadisposalt.setValue(rowIndex, "isFixedCur", false);
            }
          } else if ("accDesc".equals(columnName)) {
            // ".." copies the previous row's value, "//" copies the first row's value
            if (vce.getNewValue().equals("..")) {
              // On the first row ".." has no previous row, so the typed text is left as it is.
              if (rowIndex > 1) {
                fadisposalt.setValue(rowIndex, "accDesc", fadisposalt.getValue(rowIndex - 1, "accDesc"));
              }
            } else if (vce.getNewValue().equals("//")) {
              fadisposalt.setValue(rowIndex, "accDesc", fadisposalt.getValue(1, "accDesc"));
            }
            List<FormatCond> bjmtConds = ListLib.newList();
            // After any copy, the row's accId is resolved from the accDesc text now on the row.
            loadAccIdFromBjm(fadisposalt, "fadisposalt", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
          }
        }
      }

    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("tablelookup".equals(dialogName)) {
      // The lookup dialog parameters carry the row index the dialog was opened for; it replaces
      // currentRowIndex, so a missing rowIndex entry would fail in parseInt.
      Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
      if (params != null) {
        currentRowIndex = Integer.parseInt(params.get("rowIndex").toString());
        if (params.containsKey("from")) {
          String formName = ConvertLib.toString(params.get("from"));
          if ("fadisposalt_accDesc".equals(formName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              // The chosen bjm is written only when the dialog closed with OK.
              loadBjmFromDialog(dialog, getEntity().getData("fadisposalt"), "fadisposalt", currentRowIndex, "accDesc");
            }
            // Pending accounts from an earlier accId pick are assigned starting at the row after
            // currentRowIndex, whatever the dialog's close status, and accList takes the list
            // assignAccount returns.
            if (accList != null && !accList.isEmpty()) {
              SqlTable fadisposalt = getEntity().getData("fadisposalt");
              accList = MacBeanUtil.assignAccount(fadisposalt, "fadisposalt", currentRowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
            }
            MacWebUtil.reloadEditTable("fadisposalt");
          } else if ("fadisposalt_accId".equals(formName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              // The returned indexes are the rows that received an account; each is refreshed by
              // row id, then the table is partially redrawn once.
              List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getEntity().getData("fadisposalt"), "fadisposalt", currentRowIndex, "accId", "aDesc");
              EditTable eTable = (EditTable) WebUtil.findComponent("fadisposalt");
              for(int i : updatedRowIndexes) {
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
              }
              MacWebUtil.partialUpdateEditTable(eTable);
            }
          }
        }
      }
    } else if (dialog.getDialogName().startsWith("faremdisposal_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil.loadRemark(getEntity().getData("faremdisposal"), dialog.getDialogName(), dialog.getReturn().getResult());
      }
    }

  }

  /**
   * Fills aDesc and isFixedCur for every footer row with one query over its distinct non-zero
   * accIds instead of one query per row.
   */
  private void updateAccName() {
    SqlTable fadisposalt = getEntity().getData("fadisposalt");
    SqlTable account = MacSqlTableLib.selectDistinctTable(fadisposalt, "accId");
    if (account != null && account.size() > 0) {
      List<Long> idList = new ArrayList<>();
      for (int i = 1; i <= account.size(); i++) {
        if (account.getLong(i, "accId") != 0) {
          idList.add(account.getLong(i, "accId"));
        }
      }
      if (idList.size() > 0) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("curId");
        SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
        // Accounts are indexed by id as a string, so seek with the row's accId string returns the
        // 1-based matching account row, or 0 when there is none.
        TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };
        accStaticIndex.action();

        int accIndex = 0;
        for (int i = 1; i <= fadisposalt.size(); i++) {
          accIndex = accStaticIndex.seek(fadisposalt.getValueStr(i, "accId"));
          if (accIndex > 0) {
            fadisposalt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
            // isFixedCur is only ever set to true here; a row whose account has curId 0 keeps its
            // current value.
            if(accList.getLong(accIndex, "curId") != 0)
              fadisposalt.setValue(i, "isFixedCur", true);
          }
        }
      }
    }
  }

  /**
   * Fills slmDesc for every footer row with one query over its distinct non-zero slmIds, matched
   * back to rows through a string index on id.
   */
  private void updateSlmDesc() {
    SqlTable fadisposalt = getEntity().getData("fadisposalt");
    SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(fadisposalt, "slmId");

    if (slmInfo != null && slmInfo.size() > 0) {
      List<Long> idList = new ArrayList<>();
      for (int i = 1; i <= slmInfo.size(); i++) {
        if (slmInfo.getLong(i, "slmId") != 0)
          idList.add(slmInfo.getLong(i, "slmId"));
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
        for (int i = 1; i <= fadisposalt.size(); i++) {
          slmIndex = slmStaticIndex.seek(fadisposalt.getValueStr(i, "slmId"));
          // Rows whose slmId was not found keep their existing slmDesc.
          if (slmIndex > 0) {
            fadisposalt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
          }
        }
      }
    }
  }

  /**
   * Each row adds c_d × domAmt and the total is negated, so debits count positive and credits
   * negative. For example a debit of 500 (c_d -1) and a credit of 200 (c_d 1) give -500 + 200 =
   * -300, negated to 300.
   */
  private void cal_debitDetail() {
    double domDebitAmt = 0;
    SqlTable fadisposalt = getEntity().getData("fadisposalt");
    if (fadisposalt != null && fadisposalt.size() > 0) {
      for (int i = 1; i <= fadisposalt.size(); i++) {
        domDebitAmt += fadisposalt.getInteger(i, "c_d") * fadisposalt.getDouble(i,"domAmt");
      }
    }
    domDebitAmt *= -1D;
    getMainData().setValue(1, "domDebitAmt", MathLib.round(domDebitAmt, getAmtDecimal()));
    WebUtil.update(new String[]{
      getMTName() + "_domDebitAmt"
    });
  }

  private void cal_gainloss() {
    double cost = getMainData().getDouble(1, "domCost");
    double accuDepreciation = getMainData().getDouble(1, "domAccuDepreAmt");
    double accuImpairment = getMainData().getDouble(1, "domAccuImpairAmt");
    double debitAmt = getMainData().getDouble(1, "domDebitAmt");

    // Gain or loss is the debit total minus net book value. For example cost 1000, depreciation
    // 600 and impairment 100 give a book value of 300; a debit total of 350 gives 50, and 250
    // gives -50.
    double gainloss = MathLib.round(debitAmt - (cost - accuDepreciation - accuImpairment), getAmtDecimal());
    getMainData().setValue(1, "domGainLoss", gainloss);
    WebUtil.update(new String[]{
      getMTName() + "_domGainLoss"
    });
  }

  private void cal_netBookValue() {
    double cost = getMainData().getDouble(1, "domCost");
    double accuDepreciation = getMainData().getDouble(1, "domAccuDepreAmt");
    double accuImpairment = getMainData().getDouble(1, "domAccuImpairAmt");

    // Net book value is kept only as a view variable, not in the main record.
    double domNetBookValue = MathLib.round(cost - accuDepreciation - accuImpairment, getAmtDecimal());
    setVariable("domNetBookValue", domNetBookValue);
    WebUtil.update(new String[]{
      "domNetBookValue"
    });
  }
  /**
   * cal_debitDetail must run before cal_gainloss, because cal_gainloss reads the domDebitAmt it
   * writes to the main record.
   */
  private void cal_allSummaryFields() {
    cal_debitDetail();
    cal_netBookValue();
    cal_gainloss();
  }

  private void cal_latestVoucherDate(){
    // Uses the faId currently on the main record, so the asset must be set before this call; the
    // date stored here is what the faId handler compares with tDate.
    Date latestVoucherDate = FixedAssetUtil.getLastestFAVoucherDate(getMainData().getLong(1, "faId"));
    setVariable("faLatestVoucherDate", latestVoucherDate);
    WebUtil.update(new String[]{
      "faLatestVoucherDate"
    });
  }

}
