package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View bean of the receipt registration module.
 */
@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean{

    private static final long serialVersionUID = 2317815376958298733L;
    private int currentRowIndex = 0;
    private static final String currentTable = "currentTable";

    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;

    private String drAmtLabel = "";
    private String crAmtLabel = "";
    private String depoAmtLabel = "";
    private String curDepoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerCurDomAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";

    private SqlTable debtorNameTable = new SqlTable();
    List<Long> accList = new ArrayList<>();

    private String sTranType = "";
    private boolean saveRight = false;

    /**
     * event fired when the view is initialized.
     */
    @Override
    protected void initialized() {
        super.initialized();
        updateLabel();
        DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "recregdepo", getAmtDecimal());
        controller.setVariable("DepositApplicationHelper", depoInfo);

        controller.setVariable("allowSave", false);

        // This sets the column layout of the debtor name table, which is built once per view.
        debtorNameTable.addField(new SqlTableField("AIType", String.class));
        debtorNameTable.addField(new SqlTableField("id", long.class));
        debtorNameTable.addField(new SqlTableField("code", String.class));
        debtorNameTable.addField(new SqlTableField("desc", String.class));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record starts in the domestic currency at rate 1 for the header and every amount
        // group, so the foreign and domestic figures match until the user changes them.
        getMainData().setValue(1, "curId", getDomCurId());
        getMainData().setValue(1, "rate", 1);
        getMainData().setValue(1, "debitAmtCurId", getDomCurId());
        getMainData().setValue(1, "debitAmtRate", 1);
        getMainData().setValue(1, "depoAppliedAmtCurId", getDomCurId());
        getMainData().setValue(1, "depoAppliedAmtRate", 1);
        getMainData().setValue(1, "settledAmtCurId", getDomCurId());
        getMainData().setValue(1, "settledAmtRate", 1);
        getMainData().setValue(1, "receivedAmtCurId", getDomCurId());
        getMainData().setValue(1, "receivedAmtRate", 1);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Balances are reloaded only when the read succeeded; a missing status counts as a
        // failure.
        if ((Boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            reloadOsBalance();
            reloadOsDepoSettleBalance();
            reloadOsDepoBalance();

            chkReferencedDepositSettlement();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        reloadOsBalance();
        reloadOsDepoSettleBalance();
        reloadOsDepoBalance();

        chkReferencedDepositSettlement();
    }

    @Override
    public String getFTName() {
        return "recregt";
    }

    /**
     * get the footer table lookuptype
     *
     * @param tableName name of the footer table
     * @param rowIndex row index on the lookup field
     * @param columnName the field name of the footer table
     * @return lookup type of this footer table.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // Lookups are chosen per footer table. A settlement row looks up deposits or invoices by
        // its settle type, and the source party looks up through its AIType.
        if (getMainFooter() != null && tableName.equals("recregt")) {
            SqlTable recregt = this.getMainFooter();
            if ("sTranId".equals(columnName)) {
                String sTranType = recregt.getString(rowIndex, "sTranType");
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    return BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
                }
                return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
            }
            if ("srcAIId".equals(columnName)) {
                AIType aitype = AITypeUtil.getAIType(getMainData().getString(1, "AIType"));
                if (aitype != null) {
                    return aitype.getLookupType();
                }
            }
        } else if (getDepo() != null && tableName.equals("recregdepo")) {
            SqlTable recregdepo = this.getDepo();
            if ("sTranId".equals(columnName)) {
                // Deposit rows look up receipts and debtor opening balances by their own type;
                // every other type falls back to the deposit application lookup.
                if("recReg".equals(recregdepo.getString(rowIndex, "sTranType"))) {
                    return "recRegInfo";
                }
                else if("drIni".equals(recregdepo.getString(rowIndex, "sTranType"))) {
                    return "drIniInfo";
                }
                else {
                    return ("arDepoApp");
                }
            } else if ("sorId".equals(columnName)) {
                String refType = recregdepo.getString(rowIndex, "refType");
                return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
            }
        } else if (getMainData() != null && tableName.equals("recregdbt") && "bkopNoId".equals(columnName)) {
            String curAIType = getMainData().getString(1, "AIType");
            if ("ven".equals(curAIType)) {
                return "venbank";
            }
            return "cusbank";
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    
    /**
     * This rebuilds the view state after a create, read or refresh. The running totals start at
     * zero and saving stays off until recalculation allows it.
     */
    private void prepareData(ModuleAction action) {
        setVariable("RecRegBean", this);
        setVariable("receivedAmt", 0.00);
        setVariable("settledAmt", 0.00);
        setVariable("depoAppliedAmt", 0.00);
        setVariable("debitAmt", 0.00);
        setVariable("suspenseAmt", 0.00);
        setVariable("domCurId", getDomCurId());
        setVariable("loadCrNote", true);
        setVariable("allowSave", false);
        prepareUIData(action);
        enableRateField();
        setCurSym();
        this.recalSummary();
        boolean isReferenced = isRecordReferenced();
        // Once the record is referenced, its party, currency, rate and date are read-only so they
        // cannot drift from the records that point to it.
        WebUtil.setReadonly(isReferenced, new String[]{getMTName()+"_AIId",getMTName()+"_curId",getMTName()+"_rate",getMTName()+"_tDate"});
        // The virtual department is disabled only when the record is referenced and the entity
        // sources that department itself.
        WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(this.getBeId()),new String[]{getMTName()+"_virDeptId"});

        getDepositApplicationHelper().prepareData(action);
        // The fromEditInterAc flag is only raised for the length of the assign call, so that the
        // call can tell it was reached from this path.
        if(handlerFromEditInterAc()) {
            setVariable("fromEditInterAc", true);
            long AIId = getMainData().getLong(1, "AIId");
            String AIType = getMainData().getString(1, "AIType");
            if("cus".equals(AIType))
                assign_cus(AIId, true);
            else if("ven".equals(AIType))
                assign_ven(AIId, true);
            setVariable("fromEditInterAc", false);
        }
        
        this.saveRight = this.getViewData().getRight().isSave();
        
        // This assumes the controller already holds a toolbar status; if it does not, the save
        // toggle below fails.
        ToolbarStatus ts = (ToolbarStatus)controller.getVariable("ToolbarStatus");
        long multiRecId = getMainData().getLong(1, "multiRecId");
        // A record tied to a multiRecId greater than zero cannot be saved from this view, whatever
        // the user's save right.
        boolean disabled = multiRecId > 0;
        if(disabled) {
            ts.getSave().setDisable(true);
        }
    }
    
    private void prepareUIData(ModuleAction action) {
        // This field is filled only when the multi-flow lookup finds a row; otherwise it stays
        // empty.
        getMainData().addField(new SqlTableField("multiFlowBeId", Long.class));
        if (getMainData().getLong(1, "multiFlowId") > 0) {
            SqlTable multiFlow = ErpQueryUtil.searchDataByCond("jlmultiflowtrans", "id = "
                    + getMainData().getLong(1, "multiFlowId"));
            if (multiFlow != null && multiFlow.size() > 0) {
                getMainData().setValue(1, "multiFlowBeId", multiFlow.getValue(1, "tarBeId"));
            }
        }
        
        SqlTable recregt = getMainFooter();
        if (recregt != null) {
            recregt.addField(new SqlTableField("sTranTypeMess", String.class));
            recregt.addField(new SqlTableField("invDate", Date.class));
            recregt.addField(new SqlTableField("cpDate", Date.class));
            recregt.addField(new SqlTableField("invNetAmt", Double.class));
            recregt.addField(new SqlTableField("paidAmt", Double.class));
            recregt.addField(new SqlTableField("bal", Double.class));

            recregt.addField(new SqlTableField("eDiscAmtMax", Double.class));
            recregt.addField(new SqlTableField("eDiscAmtUsed", Double.class));
            recregt.addField(new SqlTableField("eDiscAmtAvail", Double.class));
            recregt.addField(new SqlTableField("isRef", Boolean.class));

            // Footer rows count from 1, so the loop runs up to and including size().
            for (int i = 1; i <= recregt.size(); i++) {
                recregt.setValue(i, "sTranTypeMess", getSTranTypeMess(recregt.getString(i, "sTranType")));
                recregt.setValue(i, "isRef", false);
            }
        }

        SqlTable recregdbt = getDbt();
        if (recregdbt != null) {
            recregdbt.addField(new SqlTableField("calculate", Boolean.class));
            recregdbt.addField(new SqlTableField("drAmt", Double.class));
            recregdbt.addField(new SqlTableField("crAmt", Double.class));
            recregdbt.addField(new SqlTableField("aDesc", String.class));
            recregdbt.addField(new SqlTableField("slmDesc", String.class));
            recregdbt.addField(new SqlTableField("isFixedCur", Boolean.class));
            for (int i = 1; i <= recregdbt.size(); i++) {
                // A c_d of 1 puts the rounded domestic amount into the credit column, and any
                // other value puts it into debit. Only one of the two columns is set on each row.
                if (recregdbt.getInteger(i, "c_d") == 1) {
                    recregdbt.setValue(i, "crAmt", MathLib.round(recregdbt.getDouble(i, "domAmt"), this.getAmtDecimal()));
                } else {
                    recregdbt.setValue(i, "drAmt", MathLib.round(recregdbt.getDouble(i, "domAmt"), this.getAmtDecimal()));
                }
            }

            updateAccName();
            updateSlmDesc();
        }

        SqlTable recregdepo = getDepo();
        if (recregdepo != null) {
            recregdepo.addField(new SqlTableField("depoReceived", Double.class));
            recregdepo.addField(new SqlTableField("depoUsed", Double.class));
            recregdepo.addField(new SqlTableField("depoBal", Double.class));
            recregdepo.addField(new SqlTableField("sTranTypeMess", String.class));
            recregdepo.addField(new SqlTableField("refTypeMess", String.class));
            recregdepo.addField(new SqlTableField("invDate", Date.class));
            
            for (int i = 1; i <= recregdepo.size(); i++) {
                recregdepo.setValue(i, "sTranTypeMess", getSTranTypeMess(recregdepo.getString(i, "sTranType")));
                recregdepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(recregdepo.getString(i, "refType")));
            }
        }
    }

    public DepositApplicationHelper getDepositApplicationHelper() {
       return  (DepositApplicationHelper) this.getVariable("DepositApplicationHelper");
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("recregt")) {
            SqlTable recregt = getMainFooter();
            // AI-numbered columns are open on deposit rows and closed on invoice rows; for any
            // other settle type the later rules decide.
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) return true;
                if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) return false;
            }

            // referenced deposit rows keep their key columns locked
            if ("deposit".equals(recregt.getString(rowIndex, "settleType")) && recregt.getBoolean(rowIndex, "isRef")) {
                if (isIn(columnName, new String[]{"settle", "settleType", "sTranId", "sTranType", "lot", "curId", "rate"})) return false;
            }

            if (isIn(columnName, new String[]{"curId"})) {
                // Currency is editable only on a deposit row that has no source transaction type
                // yet; once a type is chosen, the currency stays fixed.
                return "deposit".equals(recregt.getString(rowIndex, "settleType"))
                        && "".equals(recregt.getString(rowIndex, "sTranType"));
            } else if (isIn(columnName, new String[]{"rate"})) {
                // The rate is editable only for a foreign currency; a row in the domestic currency
                // keeps its rate.
                return recregt.getLong(rowIndex, "curId") != this.getDomCurId();
            } else if (isIn(columnName, new String[]{"eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt"})) {
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    return false;
                } else if (isIn(columnName, new String[]{"eDiscAmt"})) {
                    // Early discount is editable only while the discount date is on or after the
                    // transaction date, so if the header date is 2024-03-10, a row dated
                    // 2024-03-09 is locked. A row without a discount date is always locked.
                    return recregt.getValue(rowIndex, "cpDate") != null && ((Date) recregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                }
            }
            else if ("sTranId".equals(columnName)) {
                // The base rule is checked first, and a row with no source transaction type is
                // locked even when the base rule allows editing.
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if(!isContinue ) return false;
                if("".equals(recregt.getString(rowIndex, "sTranType"))) {
                    return false;
                }
                if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                    String AIType = getMainData().getString(1, "AIType");
                    // A deposit source transaction can be picked only for a customer and only when
                    // the ce01_trdg app is present.
                    return "cus".equals(AIType) && AppManager.getApp("ce01_trdg") != null;
                } 
            }
        } else if (tableName.equals("recregdbt")) {
            SqlTable recregdbt = this.getDbt();
            // This variable must be set before the grid is rendered; the unboxing fails on null.
            if (!(Boolean) controller.getVariable("isDbtEditable")) return false;
            if (isIn(columnName, new String[]{"rate"})) {
                return recregdbt.getLong(rowIndex, "curId") != this.getDomCurId();
            } else if (isIn(columnName, new String[]{"curId"})) {
                return !recregdbt.getBoolean(rowIndex, "isFixedCur");
            } else if (isIn(columnName, new String[]{"slmId"})) {
                // A salesman can be picked only after an account has been chosen on the row.
                return recregdbt.getLong(rowIndex, "accId") != 0L;
            }
        } else if (tableName.equals("recregdepo")) {
            // The domestic deposit amount follows the business entity setting; the helper decides
            // every other deposit column.
            if("domDepoAmt".equals(columnName)) {
                return FinanceUtil.isAllowEditDomAmt(this.getBeId());
            }
            return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

}
