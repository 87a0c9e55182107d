/*
 * Opens the accounting voucher posted for a work-done row. initialzed looks up the work-done
 * accounting EJB and the wdBean JSF bean, and actionPerformed needs both. When the viewVoucher
 * command comes from an edit table, it takes that row's month from the footer table of the current
 * work-done type and asks the EJB for the voucher id. Only a positive id opens the viewExtJl
 * frame.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.zaldator.erp.pjm.bean.view.module.WorkDoneBean;
import com.zaldator.erp.pjmac.share.interfaces.local.WorkDoneAcLocal;
import com.zaldator.erp.pjmac.share.lib.PjmAcEJBLib;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WorkDoneListener extends BaseListener {

    /**
     * Set in initialzed; null before then.
     */
    WorkDoneAcLocal wdacejb = null;

    /**
     * Supplies the current work-done type, which selects the footer table and is passed to the
     * voucher lookup.
     */
    WorkDoneBean bean = null;

    @Override
    public void initialzed() {
        super.initialzed();

        wdacejb = PjmAcEJBLib.getWorkDoneAcEJB();
        bean = (WorkDoneBean)SHOWebUtil.getJSFBean("wdBean");
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        // Only edit-table commands are handled, because the row index comes from the table's
        // current cell.
        if((Object) vae.getComponent() instanceof EditTable){
            EditTable eTable = (EditTable) (Object) vae.getComponent();
            int rowIndex = eTable.getCellRow();
            if("viewVoucher".equals(command)){
                Map<String,Object> paras = new HashMap<>();

                // The row's tDate, cast to Date, identifies the month whose voucher is looked up.
                Date month = (Date)controller.getEntity().getData(bean.getwdType().getFtableName()).getObject(rowIndex,"tDate");
                long id = wdacejb.getVoucherId(controller.getBeId(),bean.getwdType(),getMainData().getLong(1,"id"),month);
                // An id of 0 or below means no voucher was found, so no frame is opened.
                if(id > 0){
                    paras.put("id",id);
                    WebUtil.openFrame("viewExtJl",paras);
                }

            }
        }

    }
}
