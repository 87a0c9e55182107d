/*
 * A view bean that removes every option whose value MacUtil.isIn matches against "pexp" from the
 * controller's "moduleList" and "tranTypeList" combo lists. It does this on initialization and
 * again after every value change. It also sets "hasOtherBatchGenJlBean" to true and opens the
 * "pexpBatchGenJL" frame on the "goToPexpBatchGenJL" action.
 */
package com.zaldator.erp.pexp.bean.view.listener;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;

public class BatchGenJLListener extends MacViewBean {

    private static final long serialVersionUID = -5598637448630721959L;

    @Override
    protected void initialized() {
        super.initialized();
        updateModuleList();
        setVariable("hasOtherBatchGenJlBean", true);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        updateModuleList();
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        if(vae.getActionCommand().equals("goToPexpBatchGenJL")) {
            WebUtil.openFrame("pexpBatchGenJL");
        }
    }

    //隐藏moduleList的pexp和tranTypeList的pexp子项
    public void updateModuleList() {
        // Both controller variables must already hold ArrayLists of MessComboOption, or the
        // unchecked cast or the loop fails.
        ArrayList<MessComboOption> moduleList = (ArrayList<MessComboOption>) controller.getVariable("moduleList");
        ArrayList<MessComboOption> tranTypeList = (ArrayList<MessComboOption>) controller.getVariable("tranTypeList");

        // The loop walks backwards so that removing index i never shifts an element not yet
        // visited. For example, with three entries, removing index 2 leaves indexes 0 and 1 where
        // they were.
        for (int i = moduleList.size()-1; i >= 0; i--) {
            String value = ConvertLib.toString(moduleList.get(i).getValue());
            if(MacUtil.isIn(value, "pexp")) {
                moduleList.remove(i);
            }
        }
        for (int i = tranTypeList.size()-1; i >= 0; i--) {
            String value = ConvertLib.toString(tranTypeList.get(i).getValue());
            if(MacUtil.isIn(value, "pexp")) {
                tranTypeList.remove(i);
            }
        }

        // The lists were changed in place; writing them back stores the filtered lists under the
        // same names.
        controller.setVariable("moduleList", moduleList);
        controller.setVariable("tranTypeList", tranTypeList);
    }
}
