/*
 * Backs the tax code screen and exposes curTaxRate, the rate effective today taken from the
 * taxcodet rows. prepareData recomputes it after create, after a successful read and after
 * refresh, and re-renders the "curTaxRate" component.
 */
package com.zaldator.erp.vat.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "taxCode")
@ViewScoped
public class TaxCodeBean extends MacModuleBean implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 when no row is effective today.
     */
    private double curTaxRate = 0;

    @Override
    public void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    private void prepareData(ModuleAction action) {
        curTaxRate = 0;
        SqlTable taxcodet = getEntity().getData("taxcodet");
        // take the rate of the first row effective today
        for (int row : taxcodet) {
            // effDate is inclusive and expDate exclusive: a row effective today and expiring
            // tomorrow matches, while a row expiring today does not.
            if (((Date) taxcodet.getObject(row, "effDate")).compareTo(DateLib.getCurDate()) <= 0 &&
                    ((Date) taxcodet.getObject(row, "expDate")).compareTo(DateLib.getCurDate()) > 0) {
                curTaxRate = taxcodet.getDouble(row, "taxRate");
                break;
            }
        }
        WebUtil.update(new String[]{"curTaxRate"});
    }

    public void setCurTaxRate(double curTaxRate) {
        this.curTaxRate = curTaxRate;
    }

    public double getCurTaxRate() {
        return curTaxRate;
    }
}
