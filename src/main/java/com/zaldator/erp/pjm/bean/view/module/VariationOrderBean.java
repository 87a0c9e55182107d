/*
 * Backs the variation order screen on top of ProjectBaseBean, which keeps cost and price trees.
 * When the form is created or prepared, project fields in the header are cleared and both tree
 * totals recomputed. Rows cannot be added, inserted, deleted or duplicated, and re_calc_amt keeps
 * each row's amount and final amount consistent with its earlier total.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.sho.share.SqlTableFormula;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "voBean")
@ViewScoped
public class VariationOrderBean extends ProjectBaseBean {

    private static final long serialVersionUID = 1L;
    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // Only projects dated on or before this order's date can be picked.
        if(compId.equals(getMTName() + "_pjId")){
            appendConds.add(ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString((Date)getMainData().getObject(1,"tDate"))));
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // Runs before super.afterCreated so a new document starts with empty project fields and
        // recomputed totals.
        initForm();
        super.afterCreated(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
    }

    @Override
    public void re_calc_others_ttlamt() { }

    @Override
    protected void prepareForData() {
        // Trees are set up first because initForm recomputes both tree totals; the script runs
        // last and is told the file is not an existing one.
        initTreeData();
        initForm();
        super.prepareForData();
        SHOWebUtil.runJsFunc("loadProjectInfo","openExistedFile","false");
    }

    @Override
    protected void initForm() {
        super.initForm();
        SqlTableUtil.createStringFields(this.getEntity().getMainData(), "pjTitle","owner");
        // Project-derived header fields start empty.
        SqlTableUtil.clearFields(this.getEntity().getMainData(), Arrays.asList("pjTitle","cusId","curId","rate","flowTypeId"));
        re_calc_ttlamt(PjmStaticVar.TreeConfig.TreeType.Cost);
        re_calc_ttlamt(PjmStaticVar.TreeConfig.TreeType.Price);
        WebUtil.update("mainView","mainHeader");
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }



    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        // The tree rows are fixed: adding, inserting, deleting and duplicating are refused, other
        // actions follow the parent.
        if(action.equals("addBeforeRow") || action.equals("addRow") || action.equals("delRow") || action.equals("dupRow")) {
            return false;
        }else {
            return super.footerActionEnable(tableName, rowIndex, columnName, action);
        }
    }


    @Override
    public void re_calc_amt(PjmStaticVar.TreeConfig.TreeType type, int row, boolean isFinal, boolean re_calc_ttl) {
        SqlTable tree = getTree(type);

        SqlTableFormula calcBuilder = SqlTableFormula.build(tree);
        // Either side can be edited: with preTtlAmt 1000, entering amt 200 gives finalAmt 1200,
        // while entering finalAmt 900 gives amt -100.
        if(isFinal) {
            calcBuilder.cal_formulaForOneRow("amt", "${finalAmt} - ${preTtlAmt}", row);
        }else {
            calcBuilder.cal_formulaForOneRow("finalAmt", "${preTtlAmt} + ${amt}",row);
        }

        if(type == PjmStaticVar.TreeConfig.TreeType.Cost) {
            // Cost rows show curCost as a percentage of finalAmt, rounded to 4 places before
            // scaling: curCost 300 over finalAmt 1200 gives 0.25, shown as 25. A zero finalAmt
            // gives 0 and avoids dividing by zero.
            if(this.getCostTable().getDouble(row,"finalAmt") != 0) {
                this.getCostTable().setDouble(row, "finalCurbug",MathLib.round(this.getCostTable().getDouble(row,"curCost") / this.getCostTable().getDouble(row,"finalAmt"),4) * 100);
            }else {
                this.getCostTable().setDouble(row, "finalCurbug",0d) ;
            }

        }

        // Callers can skip the total so a batch of row changes recomputes it once.
        if(re_calc_ttl) {
            re_calc_ttlamt(type);
        }
    }

    @Override
    public List<String> getTreeTableNames() {
        // Both trees use their variation-order table names.
        return Arrays.asList(new String[]{
                PjmStaticVar.TreeConfig.TreeType.Cost.getVoTableName(),
                PjmStaticVar.TreeConfig.TreeType.Price.getVoTableName()
        });
    }

}
