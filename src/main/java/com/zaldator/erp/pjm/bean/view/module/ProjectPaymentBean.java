/*
 * Backs the project payment screen: one header row (row 1 of the main data) tied to a project, and
 * a footer table "pjpayt" whose rows carry a type, an optional variation order id and certified,
 * retention, charge and adjustment amounts. Loading or choosing a project copies its title and
 * customer into the header, plus its currency, rate and staff when the document is treated as new.
 * calc_paymentStatics then asks the project EJB for earlier payments and fills each footer row's
 * pre-paid and net amounts. Edits to project, currency, rate, date or footer cells lead back into
 * that recalculation, and replacing a project or moving the date before the project's date first
 * asks the user through a dialog answered in dialogCallback.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.pjm.web.ProjectWebUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.erp.trdg.bean.view.TradeModuleBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as "pjpaymentBean" in view scope, so the fields below keep their values across
 * requests within one view.
 */
@ManagedBean(name = "pjpaymentBean")
@ViewScoped
public class ProjectPaymentBean extends TradeModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Set in initialized(); calc_paymentStatics calls it, so that method depends on initialized()
     * having run first.
     */
    private PjmBaseLocal ejb = null;
    /**
     * Last result of getPrePayment, with rows keyed by voId that hold preAmt and netAmt; footer
     * type and voId edits read it instead of querying again. An empty table when the query found
     * nothing, and null until the first recalculation with a project set.
     */
    private SqlTable paymentStatics;


    public SqlTable getPaymentStatics() {
        return paymentStatics;
    }

    public void setPaymentStatics(SqlTable paymentStatics) {
        this.paymentStatics = paymentStatics;
    }

    @Override
    public String getFTName() {
        return "pjpayt";
    }

    @Override
    public SqlTable getMainFooter() {
        return super.getMainFooter();
    }

    @Override
    protected void initialized() {
        super.initialized();
        ejb = PjmEJBLib.getProjectBaseEJB();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // A refresh treats the document as new, so currency, rate and staff are taken again from
        // the project.
        loadProject(false);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // A document read from storage keeps its own currency, rate and staff; only title and
        // customer follow the project.
        loadProject(true);
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // The header's pre-paid amount is its lines' (a line's type or variation order sets the line's alone).
        getMainData().setDouble(1, "preAmt", Arrays.stream(getMainFooter().getDoubleArray("preAmt")).sum());
    }

    @Override
    public boolean isViewStatus(Long beId) {
        // Decides from the bean's own getBeId(); the beId argument is not consulted.
        return ProjectWebUtil.checkViewStatus(getBeId(), getModule());
    }

    @Override
    public void afterDelete(ModuleAction action) {
        super.afterDelete(action);
    }

    protected void loadProject(boolean existedFile) {
        long pjId = this.getMainData().getLong(1, "pjId");
        // The "id != 0" term makes a pjId of 0 match nothing, so clearing the project empties the
        // project fields and preAmt in the else branch.
        SqlTable mainpj = ErpQueryUtil.searchDataByCond("mainpj", "id != 0 and id=" + pjId);
        if(SHOUtil.hasData(mainpj)) {
            this.getMainData().setString(1, "pjTitle", mainpj.getString(1, "pjTitle"));
            this.getMainData().setLong(1, "cusId", mainpj.getLong(1, "cusId"));

            if(!existedFile) {
                this.getMainData().setLong(1, "curId", mainpj.getLong(1, "curId"));
                this.getMainData().setDouble(1, "rate", mainpj.getDouble(1, "rate"));
                this.getMainData().setLong(1, "staffId", mainpj.getLong(1, "staffId"));
            }
        }else{
            SqlTableUtil.clearFields(this.getMainData(), "pjTitle", "cusId", "curId", "rate", "staffId", "preAmt");
        }

        // Runs after the header is filled because the pre-payment query is passed the header's
        // curId and rate.
        this.calc_paymentStatics();
        SHOWebUtil.update(this.getMTName(), "pjId", "pjTitle", "cusId", "curId", "rate", "staffId", "preAmt");
        MacWebUtil.reloadEditTable("pjpayt");
    }


    /**
     * Does nothing while no project is chosen (pjId 0 or less), so footer amounts then keep their
     * last values.
     */
    private void calc_paymentStatics() {
        long pjId = this.getMainData().getLong(1, "pjId");
        if(pjId <= 0) {
            return;
        }
        // The query gets the project, the payment date, this document's own id, and the header
        // currency and rate.
        SqlTable result = this.ejb.getPrePayment(true, pjId, 0L, (Date)getMainData().getValue(1,"tDate"),
                this.getMainData().getLong(1, "id"), this.getMainData().getLong(1, "curId"),
                this.getMainData().getDouble(1, "rate"), true);

        SqlTable footer = this.getEntity().getData("pjpayt");
        if(SHOUtil.hasData(result)) {
            this.setPaymentStatics(result);
            if(SHOUtil.hasData(footer)) {
                for(int footer_rec : footer) {
                    long voId = footer.getLong(footer_rec, "voId");
                    // seekSingleRow gives a 1-based row, or a value not above 0 when the voId is
                    // absent; an absent order leaves the footer row's preAmt as it was. Example: a
                    // match with preAmt 300 and netAmt 200 sets the row to 500.
                    int result_row = SqlTableUtil.seekSingleRow(result, "voId", voId);
                    if(result_row > 0) {
                        footer.setDouble(footer_rec, "preAmt", result.getDouble(result_row, "preAmt") + result.getDouble(result_row, "netAmt"));
                    }
                }
            }
            // Header total follows the rows, e.g. footer preAmt 500 and 120 gives 620.
            getMainData().setDouble(1, "preAmt",Arrays.stream(footer.getDoubleArray("preAmt")).sum());

        } else {
            this.setPaymentStatics(new SqlTable());
        }

        // Net amounts are recomputed for every row, also when no earlier payments were found.
        if(SHOUtil.hasData(footer)) {
            for(int rec : footer) {
                calc_footerAmt(rec);
            }
        }
    }


    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    protected void prepareForData() {
        // Fields must exist before calc_paymentStatics reads them, and the statistics are ready
        // before super.prepareForData() runs.
        initForm();
        calc_paymentStatics();
        enableRateField();
        super.prepareForData();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if(compId.equals("mainpjpay_pjId")) {
            // Only projects dated on or before this payment's date can be picked, the same rule
            // valueChange enforces when the date moves.
            appendConds.add(ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString((Date)getMainData().getObject(1,"tDate"))));
        }else if(compId.equals("pjpayt")){
            String columnName = event.getLookupAction().getFrom();
            if(columnName.equals("voId")) {
                Long pjId = this.getMainData().getLong(1,"pjId");
                // Variation orders offered are limited to the chosen project and to those dated on
                // or before the payment date.
                appendConds.add(ErpQueryUtil.simpleCond("a.pjId", "=", String.valueOf(pjId)));
                appendConds.add(ErpQueryUtil.simpleCond("a.tDate","<=",DateLib.dateToString((Date)getMainData().getObject(1,"tDate"))));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if(!super.validateValue(ve)) {
            return false;
        }
        if((Object) component instanceof EditTable) {
            EditTable eTable = (EditTable) (Object) ve.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            // At most one footer row may have type "pjmf": choosing it is rejected when any row
            // already holds that type.
            if(tableName.equals("pjpayt") && columnName.equals("type")) {
                SqlTable pjpayt = getEntity().getData("pjpayt");
                String type = (String)ve.getNewValue();
                if(type.equals("pjmf")) {
                    return !checkDupFieldVal(pjpayt, "type", "pjmf");
                }
            }
        }
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if((this.getMTName() + "_pjId").equals(id)) {
            // Replacing an existing project waits for the user's answer to the "changeProject"
            // dialog; the old id is kept so a No can restore it. A first choice (old value 0)
            // loads at once.
            if((long)vce.getOldValue()!=0) {
                setVariable("oldPjId",(Long)vce.getOldValue());
                ProjectWebUtil.askClearUnmatchData("changeProject", CawGlobal.getModule("pjmf").getMess(), SHOWebUtil.getLookupCode(component));
            }
            else {
                loadProject(false);
            }
        }else if((this.getMTName() + "_curId").equals(id)) {
            // Pre-payments are recomputed after the currency changes because the query is passed
            // the header currency and rate.
            assign_cur();
            calc_paymentStatics();
            SHOWebUtil.update(this.getMTName(),"preAmt");
            MacWebUtil.reloadEditTable("pjpayt");

        }else if((this.getMTName() + "_rate").equals(id)){
            calc_paymentStatics();
            SHOWebUtil.update(this.getMTName(),"preAmt");
            MacWebUtil.reloadEditTable("pjpayt");

        }else if(id.equals(this.getMTName()+"_tDate")) {
            Date tDate = (Date)this.getMainData().getObject(1,"tDate");
            long pjId = this.getMainData().getLong(1,"pjId");
            if(pjId > 0) {
                SqlTable mainpj = SHOWebUtil.getSearch().searchDataById("mainpj", pjId);
                if(SHOUtil.hasData(mainpj)) {
                    Date pjtDate = (Date)mainpj.getValue(1,"tDate");
                    // A date before the project's own date conflicts with the project lookup rule,
                    // so the user is asked whether to drop the project; the old date is saved for
                    // a No answer.
                    boolean pass = tDate.compareTo(pjtDate) >= 0;
                    if(!pass) {
                        controller.setVariable("oldTDate", (Date)vce.getOldValue());
                        ProjectWebUtil.askClearUnmatchData("changeDate", CawGlobal.getModule("pjmf").getMess(), SHOWebUtil.getLookupCode(this.getMTName(),"pjId"));
                    }else {
                        calc_paymentStatics();
                    }
                }else {
                    calc_paymentStatics();
                }
            }
        }else if((Object) component instanceof EditTable) {
            EditTable eTable = (EditTable) (Object) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if(tableName.equals("pjpayt")) {
                if(columnName.equals("type")){
                    String type = (String)vce.getNewValue();
                    footerCellEditable("pjpayt", rowIndex, "voId");
                    changeType(type,rowIndex);
                    // A "pjmf" row takes earlier pre-paid plus net amount from the statistics rows
                    // with voId 0, reading the last such row (rows are 1-based, so size() is the
                    // last index). Any other type, or no statistics, starts at 0 until an order is
                    // picked.
                    if(type.equals("pjmf") && SHOUtil.hasData(paymentStatics)) {
                        SqlTable   result = SqlTableUtil.cloneFromTable(paymentStatics, "voId", 0L);
                        if(SHOUtil.hasData(result)) {
                            getMainFooter().setDouble(rowIndex,"preAmt", result.getDouble(result.size(),"preAmt") + result.getDouble(result.size(),"netAmt"));
                            calc_footerAmt(rowIndex);
                            eTable.fireTableRowUpdate(eTable.getCellRowid());
                        }
                    } else {
                        getMainFooter().setDouble(rowIndex, "preAmt", 0.0);
                        calc_footerAmt(rowIndex);
                        eTable.fireTableRowUpdate(eTable.getCellRowid());
                    }

                }else if(columnName.equals("voId")){
                    if(getMainFooter().getLong(rowIndex, "voId") > 0) {
                        // Copies the picked order's earlier pre-paid plus net amount from the
                        // cached statistics; an order with no earlier payments leaves preAmt
                        // unchanged.
                        SqlTable result = SqlTableUtil.cloneFromTable(paymentStatics, "voId", getMainFooter().getLong(rowIndex, "voId"));
                        if(SHOUtil.hasData(result)) {
                            getMainFooter().setDouble(rowIndex, "preAmt", result.getDouble(result.size(),"preAmt") + result.getDouble(result.size(),"netAmt"));
                            calc_footerAmt(rowIndex);
                            eTable.fireTableRowUpdate(eTable.getCellRowid());
                        }
                    }

                }else if(columnName.equals("accCerAmt") || columnName.equals("appAmt") ||columnName.equals("accRetAmt") || columnName.equals("accConCharge") || columnName.equals("adjAmt")) {
                    // Editing any amount in the net formula recomputes that row only; the header
                    // preAmt is not updated here.
                    calc_footerAmt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                }
            }
        }
    }

    // Rows without a type, or variation rows without a selected order, keep their net amount
    private void calc_footerAmt(int rowIndex) {
        if(getMainFooter().getString(rowIndex, "type").equals("") || (getMainFooter().getString(rowIndex,"type").equals("vo") && getMainFooter().getLong(rowIndex,"voId") == 0)) {
            return;
        }
        // Example: accCerAmt 1000, preAmt 500, accRetAmt 50, accConCharge 20, adjAmt 10 gives
        // netAmt 440.
        getMainFooter().setDouble(rowIndex,"netAmt", getMainFooter().getDouble(rowIndex,"accCerAmt") - getMainFooter().getDouble(rowIndex,"preAmt") - getMainFooter().getDouble(rowIndex,"accRetAmt") - getMainFooter().getDouble(rowIndex, "accConCharge") + getMainFooter().getDouble(rowIndex,"adjAmt"));
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        if("changeProject".equals(dialog.getDialogName())) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Yes empties the footer before loading so no rows from the previous project
                // remain.
                SHOWebUtil.clearFooterTable("pjpayt");
                loadProject(false);
            }else {
                // No puts back the id saved in valueChange and redraws the field.
                getMainData().setLong(1,"pjId", (Long)getVariable("oldPjId"));
                WebUtil.update(this.getMTName()+"_pjId");
            }
        }else if("changeDate".equals(dialog.getDialogName())) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                SHOWebUtil.clearFooterTable("pjpayt");
                // Setting pjId to 0 makes loadProject find no project and clear the project fields
                // and preAmt.
                getMainData().setLong(1,"pjId",0);
                loadProject(false);
            }else  {
                getMainData().setObject(1,"tDate",(Date)getVariable("oldTDate"));
                WebUtil.update(this.getMTName()+ "_tDate");
            }

        }
    }

    @Override
    public boolean footerCellEditable(String table, int rec, String colunm) {
        if(table.equals("pjpayt") && colunm.equals("voId")) {
            // The variation order cell is editable only on rows of type "vo".
            return this.getEntity().getData(table).getString(rec, "type").equals("vo");
        }
        return super.footerCellEditable(table, rec, colunm);
    }

    private void changeType(String type,int rowIndex) {
        // A "pjmf" row never refers to a variation order.
        if(type.equals("pjmf")) {
            getMainFooter().setLong(rowIndex,"voId", 0L);
        }
    }

    public boolean checkDupFieldVal(SqlTable footer, String fieldName, Object val){
        // Selects rows whose field equals val, grouped by that field; any resulting group means
        // the value is already present. The match uses String.equals, so only a String val can
        // match.
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(footer) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, fieldName).equals(val);
            }
        };
        List<String> groups = ListLib.newList();
        groups.add(fieldName);
        select.setGroupFields(groups);
        SqlTable dup = select.action();
        if(dup.size() > 0){return true;}else {return false;}
    }


    /**
     * Ensures the header has cusId, pjTitle and preAmt and the footer has preAmt and netAmt before
     * the calculations here read or write them.
     */
    protected void initForm() {
        SqlTableUtil.createLongFields(getMainData(), "cusId");
        SqlTableUtil.createStringFields(getMainData(),"pjTitle");
        SqlTableUtil.createDoubleFields(getMainData(),"preAmt");
        SqlTableUtil.createDoubleFields(getMainFooter(), "preAmt","netAmt");
    }

}
