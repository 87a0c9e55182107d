/*
 * Backs a view-scoped JSF form for an extra-period finance report, with main data in row 1, the
 * period table "acrepextprd", the rate table "acrepextrate" and the bean-held income table
 * acrepextinc. After create, refresh or a successful read, prepareData merges every extra
 * accounting period into acrepextprd and, for saved records, calls loadData. loadData asks the
 * report EJB for rate and income rows, using the reporting currency, the date range and the ticked
 * periods. Grid edits then keep the reporting amounts and rates in step. A reporting-currency
 * change clears both grids, after a confirm dialog if rate rows exist.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.interfaces.local.AcReportLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acReportExtra")
@ViewScoped
public class AcReportExtraBean extends FinanceModuleBean {
    private static final long serialVersionUID = 9160460120247028273L;
    /**
     * Lives on the bean rather than in the entity, so loadData refills it on every load; its
     * columns are defined once, in the constructor.
     */
    SqlTable acrepextinc = new SqlTable();

    /**
     * loadData only clears this table's rows and never re-adds these columns, so they must exist
     * before the first copyRow into it.
     */
    public AcReportExtraBean() {
        acrepextinc.addField(new SqlTableField("accId", Long.class));
        acrepextinc.addField(new SqlTableField("accDesc", String.class));
        acrepextinc.addField(new SqlTableField("domAmt", Double.class));
        acrepextinc.addField(new SqlTableField("repAmt", Double.class));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false when absent, so only a read that reports success
        // rebuilds the period list and reloads the report.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // These three columns are display data filled from the period master below; they are added
        // on each prepareData call because the entity table can be reloaded between calls.
        SqlTable acrepextprd = getEntity().getData("acrepextprd");
        acrepextprd.addField(new SqlTableField("period", String.class));
        acrepextprd.addField(new SqlTableField("startDate", Date.class));
        acrepextprd.addField(new SqlTableField("endDate", Date.class));

        // An id of 0 marks a new record, which gets the domestic currency and today as its end
        // date.
        if (getMainData().getLong(1, "id") == 0) {
            getMainData().setValue(1, "domCurId", getDomCurId());
            getMainData().setValue(1, "eDate", DateLib.getCurDate());
        }

        // The range runs from the empty time to the max date, so every extra period of the
        // business entity is returned.
        SqlTable myTable = AccPeriodUtil.getExtraPeriod(getBeId(), DateLib.getEmptyTime(), DateLib.getMaxDate());
        if (myTable != null && myTable.size() > 0) {
            for (int i = 1; i <= myTable.size(); i++) {
                // Matches a stored periodId to master id. For example, a saved record holding
                // periods 5 and 7, with master periods 5, 6 and 7, keeps its include flags on 5
                // and 7 and gains 6 unticked. A period found in both only has its text and dates
                // refreshed.
                int rec = MacSqlTableLib.seek(acrepextprd, new String[]{"periodId"}, myTable, new String[]{"id"}, i);
                if (rec == -1) {
                    rec = acrepextprd.addRow();
                    acrepextprd.setValue(rec, "periodId", myTable.getLong(i, "id"));
                    acrepextprd.setValue(rec, "include", false);
                }

                acrepextprd.setValue(rec, "period", myTable.getString(i, "periodAnalysis"));
                acrepextprd.setValue(rec, "startDate", myTable.getValue(i, "startDate"));
                acrepextprd.setValue(rec, "endDate", myTable.getValue(i, "endDate"));
            }
        }
        // Sorts the rows by their period text so new periods don't stay at the end.
        MacSqlTableLib.changeOrder(acrepextprd, "period");

        // Only saved records can have report data; a new record just empties the income grid.
        if (getMainData().getLong(1, "id") != 0) {
            loadData();
        } else {
            EditTableModel model = getTableModel("acrepextinc");
            if (model != null) {
                model.clear();
            }
        }

        // The "sf" view variable is true for a super user or when flag "i" is enabled.
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("i"));
    }

    //trim the unselect data
    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        SqlTable acrepextprd = getEntity().getData("acrepextprd");
        // Walks backwards because deleting row i shifts later rows down; a forward loop would skip
        // the row after each deletion. As a result, only ticked periods are persisted.
        for (int i = acrepextprd.size(); i >= 1; i--) {
            if (!acrepextprd.getBoolean(i, "include")) {
                acrepextprd.deleteRow(i);
            }
        }

        return super.beforeSaveAction(action);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        List<FormatCond> appendConds = param.getAppendConds();
        // Creates and attaches the list when missing, so the conditions added below reach the
        // lookup query.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        //filter acmainrepext.accId
        if ("acmainrepext_accId".equals(compId)) {
            // Limits the account lookup to the chart-of-accounts set of the current business
            // entity.
            appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(getBeId()) + ""));

            long curId = getMainData().getLong(1, "repCurId");
            // With domestic currency 1 and reporting currency 3 this adds "curId = 0 or curId =
            // 3"; with no reporting currency, or the domestic one, no currency filter applies.
            if (curId != 0 && curId != getDomCurId()) {
                appendConds.add(ErpQueryUtil.simpleCond("curId = 0 or curId = " + curId));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();

        if ((getMTName() + "_repCurId").equals(component.getId())) {
            // Keeps the previous value so that answering No in the dialog can put it back.
            setVariable("oldRepCurId", (long) vce.getOldValue());
            // Existing rate rows hold user-entered rates, so clearing them needs confirmation
            // first.
            if (getEntity().getData("acrepextrate").size() > 0) {
                askClearTableData("changeCur");
            } else {
                changeCur();
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);

            if ("acrepextrate".equals(component.getId())) {
                SqlTable acrepextrate = getEntity().getData("acrepextrate");

                // Derives the reporting amount as domestic amount over rate, rounded to the amount
                // decimals. For example, domAmt1 1000 at rate 8 with 2 decimals gives 125.00. A
                // rate of zero or below gives 0.
                if ("rate1".equals(columnName)) {
                    double rate = ConvertLib.toDouble(vce.getNewValue());
                    double repAmt = 0;
                    if (rate > 0) {
                        repAmt = MathLib.round(acrepextrate.getDouble(index, "domAmt1") / rate, MacUtil.getAmtDecimal(getBeId()));
                    }
                    acrepextrate.setValue(index, "repAmt1", repAmt);
                } else if ("rate2".equals(columnName)) {
                    double rate = ConvertLib.toDouble(vce.getNewValue());
                    double repAmt = 0;
                    if (rate > 0) {
                        repAmt = MathLib.round(acrepextrate.getDouble(index, "domAmt2") / rate, MacUtil.getAmtDecimal(getBeId()));
                    }
                    acrepextrate.setValue(index, "repAmt2", repAmt);
                } else if ("repAmt1".equals(columnName) && acrepextrate.getDouble(index, "domAmt1") != 0) {
                    double repAmt = ConvertLib.toDouble(vce.getNewValue());
                    double rate = 0;
                    if (repAmt > 0) {
                        rate = MathLib.round(acrepextrate.getDouble(index, "domAmt1") / repAmt, 8);
                    }
                    acrepextrate.setValue(index, "rate1", rate);
                } else if ("repAmt2".equals(columnName) && acrepextrate.getDouble(index, "domAmt2") != 0) {
                    double repAmt = ConvertLib.toDouble(vce.getNewValue());
                    double rate = 0;
                    if (repAmt > 0) {
                        rate = MathLib.round(acrepextrate.getDouble(index, "domAmt2") / repAmt, 8);
                    }
                    acrepextrate.setValue(index, "rate2", rate);
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        if ("changeCur".equals(dialogName)) {
            // Any close other than YES restores the old currency and re-renders the field, leaving
            // both grids as they were.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                changeCur();
            } else {
                getMainData().setLong(1, "repCurId", (Long) getVariable("oldRepCurId"));
                WebUtil.update(new String[]{getMTName() + "_repCurId"});
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // Matches by prefix, so any command starting with "loadData" reloads the report.
        if (command.startsWith("loadData")) {
            loadData();
        }
    }

    private void changeCur() {
        double repCurId = getMainData().getLong(1, "repCurId");
        long domCurId = getMainData().getLong(1, "domCurId");

        // When the reporting currency equals the domestic one, the account is cleared and the
        // dates widened to the full range.
        if (repCurId == domCurId) {
            getMainData().setValue(1, "accId", 0L);
            getMainData().setValue(1, "sDate", DateLib.getEmptyTime());
            getMainData().setValue(1, "eDate", DateLib.getMaxDate());
        }

        //clear datas
        EditTableModel rateModel = getTableModel("acrepextrate");
        EditTableModel incModel = getTableModel("acrepextinc");
        if (rateModel != null) {
            rateModel.clear();
        }
        if (incModel != null) {
            incModel.clear();
        }
        // Re-renders the whole main tab so the reset fields and cleared grids show.
        WebUtil.update(new String[]{"mainTab"});
    }

    private void loadData() {
        // Nothing is fetched without a reporting currency; the user gets an empty-input message
        // instead.
        if (getMainData().getLong(1, "repCurId") == 0) {
            WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.reportCur"));
            return;
        }

        AcReportLocal ejb = AcEJBLib.getAcReportEJB();
        if (ejb == null) {
            WebUtil.showMessage("AcReportLocal is null");
            return;
        }
        SqlTable acrepextrate = getEntity().getData("acrepextrate");
        // Snapshots the entered rates per account before the table is cleared, so the reload below
        // can carry them over to the new rows by accId.
        SqlTable distinctRates = MacSqlTableLib.selectDistinctTable(acrepextrate, new String[]{"accId", "rate1", "rate2"});

        //clear datas
        acrepextrate.clear();
        acrepextinc.clear();
        // Display columns are re-added after clear so the copied rows have their description and
        // amount columns.
        acrepextrate.addField(new SqlTableField("accDesc", String.class));
        acrepextrate.addField(new SqlTableField("domAmt1", Double.class));
        acrepextrate.addField(new SqlTableField("domAmt2", Double.class));
        acrepextrate.addField(new SqlTableField("repAmt1", Double.class));
        acrepextrate.addField(new SqlTableField("repAmt2", Double.class));

        long repCurId = getMainData().getLong(1, "repCurId");
        String sDate = DateLib.dateToString((Date) getMainData().getValue(1, "sDate"));
        String eDate = DateLib.dateToString((Date) getMainData().getValue(1, "eDate"));
        // The reporting-currency rate at the end date is replaced by 1 when zero and then inverted
        // to 8 decimals. For example, a rate of 4 is passed on as 0.25.
        double rate = MacBeanUtil.getRate(getBeId(), getMainData().getLong(1, "repCurId"), eDate);
        if (rate == 0) rate = 1.0;
        rate = MathLib.round(1 / rate, 8);

        SqlTable acrepextprd = getEntity().getData("acrepextprd");
        // Starting with "-1" keeps the id list non-empty when no period is ticked; ticking periods
        // 5 and 7 gives "-1,5,7".
        StringBuffer buf = new StringBuffer("-1");
        for (int i = 1; i <= acrepextprd.size(); i++) {
            if (acrepextprd.getBoolean(i, "include")) {
                buf.append("," + acrepextprd.getLong(i, "periodId"));
            }
        }

        // Index 0 of the result feeds the rate table and index 1 the income table; fewer than two
        // results leave both tables empty.
        List<SqlTable> results = ejb.loadAcRepExtData(getBeId(), sDate, eDate, repCurId, rate, buf.toString());

        if (results != null && results.size() > 1) {
            SqlTable specRate = results.get(0);
            SqlTable income = results.get(1);
            // 多货币: 获取金额小数位设定值
            int deci = MacUtil.getAmtDecimal(getBeId());

            int rowIndex = 0;
            if (specRate != null && specRate.size() > 0) {
                for (int i = 1; i <= specRate.size(); i++) {
                    rowIndex = SqlTableLib.copyRow(i, specRate, acrepextrate);
                    MacBeanUtil.setI18nTextFieldValue(acrepextrate, specRate, "chacc", "desc", "chacc", "accDesc",
                            rowIndex, i, true);

                    // Rows are 1-based, so rec > 0 means the account had rates before the reload;
                    // otherwise the copied rate values stay.
                    int rec = MacSqlTableLib.seek(distinctRates, new String[] { "accId" }, specRate, i);
                    if (rec > 0) {
                        acrepextrate.setValue(rowIndex, "rate1", distinctRates.getValue(rec, "rate1"));
                        acrepextrate.setValue(rowIndex, "rate2", distinctRates.getValue(rec, "rate2"));
                    }

                    // Uses the same formula as a rate1 edit: domestic amount over rate, rounded to
                    // the amount decimals, and 0 for a rate of zero or below.
                    double repAmt1 = 0;
                    if (acrepextrate.getDouble(rowIndex, "rate1") > 0) {
                        repAmt1 = MathLib.round(acrepextrate.getDouble(rowIndex, "domAmt1") / acrepextrate.getDouble(rowIndex, "rate1"), deci);
                    }
                    acrepextrate.setValue(rowIndex, "repAmt1", repAmt1);

                    double repAmt2 = 0;
                    if (acrepextrate.getDouble(rowIndex, "rate2") > 0) {
                        repAmt2 = MathLib.round(acrepextrate.getDouble(rowIndex, "domAmt2") / acrepextrate.getDouble(rowIndex, "rate2"), deci);
                    }
                    acrepextrate.setValue(rowIndex, "repAmt2", repAmt2);
                }
            }

            if (income != null && income.size() > 0) {
                for (int i = 1; i <= income.size(); i++) {
                    // Income rows are copied as they are, with only the localized account
                    // description added.
                    rowIndex = SqlTableLib.copyRow(i, income, acrepextinc);
                    MacBeanUtil.setI18nTextFieldValue(acrepextinc, income, "chacc", "desc", "chacc", "accDesc",
                            rowIndex, i, true);
                }
            }
        }

        // Both grids are reloaded even when nothing came back, so the cleared state shows.
        MacWebUtil.reloadEditTable("acrepextrate");
        MacWebUtil.reloadEditTable("acrepextinc");
    }

    public SqlTable getAcrepextinc() {
        return acrepextinc;
    }

    public void setAcrepextinc(SqlTable acrepextinc) {
        this.acrepextinc = acrepextinc;
    }
}
