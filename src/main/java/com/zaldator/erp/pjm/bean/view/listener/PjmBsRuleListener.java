/*
 * Removes the two over-budget rules from the loaded bsrulet rows when project management is off
 * for the current business entity. controllerInitialized keeps the root controller as a
 * ModuleController, and prepareForData and getBeId both read it later, so it must run first.
 */
package com.zaldator.erp.pjm.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;

public class PjmBsRuleListener extends BaseListener {
    private static final long serialVersionUID = 1L;

    @Override
    public void controllerInitialized(ViewController rootController) {
        super.controllerInitialized(rootController);
        // The cast throws ClassCastException unless the root controller is a ModuleController.
        controller = (ModuleController) rootController;
    }

    @Override
    public void prepareForData(ModuleAction action) {
        // The parent's prepareForData is not called here, so only this filtering happens.
        if (!PjmUtil.enablePjm(getBeId())) {
            SqlTable bsrulet = controller.getEntity().getData("bsrulet");
            // Only rows whose bsRule equals the OverBudget or the OverBudgetSeperate check type
            // are deleted. Every other rule row stays.
            SqlTableUtil.deleteByCond(bsrulet, rec ->
                    StrUtil.isIn(bsrulet.getString(rec, "bsRule"), PjmStaticVar.OverBudgetCheck.OverBudget.getCheckType(),
                            PjmStaticVar.OverBudgetCheck.OverBudgetSeperate.getCheckType()));
        }
    }

    public long getBeId() {
        return controller.getBeId();
    }
}
