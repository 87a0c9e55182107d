/*
 * Backs a budget change form that holds Cost and Price trees in their pjchg and vochg tables.
 * prepareForData loads the trees and then resets the header through initForm, which adds and
 * clears header fields and recomputes both tree totals. Editing a row's amount or final amount
 * goes through re_calc_amt, which keeps amt, preTtlAmt and finalAmt consistent and derives a
 * percentage for cost rows. The pjId and voId lookups only offer records dated on or before the
 * form's tDate. Footer rows cannot be added, duplicated or deleted.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.WebUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "chgBean")
@ViewScoped
public class BudgetChangeBean extends ProjectBaseBean {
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
        // Both lookups get the same filter: a.tDate must be no later than tDate in main row 1,
        // formatted by DateLib.
        if (compId.equals(getMTName() + "_pjId")) {
            appendConds.add(ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString((Date) getMainData().getObject(1, "tDate"))));
        }
        if (compId.equals(getMTName() + "_voId")) {
            appendConds.add(ErpQueryUtil.simpleCond("a.tDate", "<=", DateLib.dateToString((Date) getMainData().getObject(1, "tDate"))));
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // The header is reset before the parent's creation handling runs.
        initForm();
        super.afterCreated(action);
    }


    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
    }

    @Override
    public void re_calc_others_ttlamt() {

    }

    @Override
    protected void prepareForData() {
        // initForm runs before the parent prepares data, so the added fields exist and are cleared
        // before the trees load; the trees' fields exist before initForm totals them.
        initTreeData();
        initForm();
        super.prepareForData();
        SHOWebUtil.runJsFunc("loadProjectInfo", "loadProject", "false");
    }

    @Override
    protected void initForm() {
        super.initForm();
        // doctypeId and owner are created here but are not in the clear list below, so they keep
        // whatever value they hold.
        SqlTableUtil.createLongFields(getEntity().getMainData(), "cusId", "curId", "doctypeId");
        SqlTableUtil.createStringFields(getEntity().getMainData(), "pjTitle", "yourRefNo", "owner");
        SqlTableUtil.clearFields(getEntity().getMainData(), Arrays.asList("pjTitle", "cusId", "curId",
                "rate", "flowTypeId", "staffId", "yourRefNo"));
        // Both totals are recomputed after the header is cleared so the totals match the loaded
        // trees.
        re_calc_ttlamt(PjmStaticVar.TreeConfig.TreeType.Cost);
        re_calc_ttlamt(PjmStaticVar.TreeConfig.TreeType.Price);
        // Refreshes the mainView and mainHeader components so the cleared fields and new totals
        // are displayed.
        WebUtil.update("mainView", "mainHeader");
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        Map<String, SqlTable> maps = getEntity().getSubDatas();
        SqlTable iRev = new SqlTable();
        iRev.addField(new SqlTableField("iRev", Integer.class));
        getEntity().setSubDatas(maps);
    }

    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        // Insert, append, delete and duplicate are refused for every footer table. Any other
        // action is decided by the parent.
        if (action.equals("addBeforeRow") || action.equals("addRow") || action.equals("delRow") || action.equals("dupRow")) {
            return false;
        }
        return super.footerActionEnable(tableName, rowIndex, columnName, action);
    }

    //re-calculate amount
    @Override
    public void re_calc_amt(PjmStaticVar.TreeConfig.TreeType type, int row, boolean isFinal, boolean re_calc_ttl) {
        SqlTable tree = getTree(type);
        if(tree.getDouble(row, "amt") == -20000.0){
            System.out.println("hello");
        }
        // When isFinal is true, finalAmt was edited and amt is derived: finalAmt 1200 with
        // preTtlAmt 1000 gives amt 200. Otherwise amt was edited: preTtlAmt 1000 plus amt 250
        // gives finalAmt 1250.
        if(isFinal){
            tree.setDouble(row, "amt", tree.getDouble(row, "finalAmt") - tree.getDouble(row, "preTtlAmt"));
        }else {
            tree.setDouble(row, "finalAmt", tree.getDouble(row, "preTtlAmt") + tree.getDouble(row, "amt"));
        }
        // For cost rows, finalCurbug is curCost divided by finalAmt, rounded to 4 places, then
        // multiplied by 100. For example, curCost 300 over finalAmt 1200 gives 0.25, which becomes
        // 25. A zero finalAmt yields 0 instead of dividing.
        if (type == PjmStaticVar.TreeConfig.TreeType.Cost) {
            if (getCostTable().getDouble(row, "finalAmt") != 0)
                getCostTable().setDouble(row, "finalCurbug",
                    MathLib.round(getCostTable().getDouble(row, "curCost") / getCostTable().getDouble(row, "finalAmt"), 4) * 100
                );
            else
                getCostTable().setDouble(row, "finalCurbug", 0);

        }
        // Passing false skips the tree total, so a caller can update several rows and total them
        // once.
        if (re_calc_ttl)
            re_calc_ttlamt(type);
    }

    @Override
    public List<String> getTreeTableNames() {
        // Lists the project change tables (Cost, then Price), followed by the vochg tables in the
        // same order.
        return Arrays.asList(
                PjmStaticVar.TreeConfig.TreeType.Cost.getPjchgTableName(),
                PjmStaticVar.TreeConfig.TreeType.Price.getPjchgTableName(),
                PjmStaticVar.TreeConfig.TreeType.Cost.getVochgTableName(),
                PjmStaticVar.TreeConfig.TreeType.Price.getVochgTableName()
        );
    }
}
