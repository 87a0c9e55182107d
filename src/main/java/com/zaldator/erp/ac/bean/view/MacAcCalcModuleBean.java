/*
 * Abstract finance module bean that is also its own calculation helper. On initialisation it
 * stores a MacAcCalcDelegateImpl wrapping itself as the "calcDelegate" view variable. It also
 * copies an optional "depoAppFooter" module parameter into "mainDepoName". Most overrides only
 * pass through to FinanceModuleBean. Duplicating a row in the footer table or in the deposit table
 * triggers calc_netAmt. The table accessors and calculation hooks here return null or do nothing,
 * so subclasses supply the real behaviour.
 */
package com.zaldator.erp.ac.bean.view;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.io.Serializable;

public abstract class MacAcCalcModuleBean extends FinanceModuleBean implements IMacAcCalculateHelper {
    private static final long serialVersionUID = 1L;

    protected SqlTable showLotnoTable;

    @Override
    protected void initialized() {
        super.initialized();

        // Storing the delegate as a variable lets getCalcDelegate find it later. super.initialized
        // runs first, so the base setup is in place before the variable is set.
        setVariable("calcDelegate", new MacAcCalcDelegateImpl(this));

        Module module = CawGlobal.getModule(getModuleController().getModule());
        if (module != null) {
            // The deposit footer name is optional; when the module has no such parameter,
            // getDepoName returns "".
            if (module.getParam().containsKey("depoAppFooter")) {
                setVariable("mainDepoName", (Serializable) module.getParam().get("depoAppFooter"));
            }
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
    }

    /**
     * Is null if called before initialized has stored the delegate.
     */
    public IMacAcCalcDelegate getCalcDelegate() {
        return (IMacAcCalcDelegate) getVariable("calcDelegate");
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        return super.footerCellRequired(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public void clearFooter() {
        super.clearFooter();
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);

        // Recalculates only for the footer table and the deposit table. When no deposit footer is
        // configured, the deposit name is "" and only the footer table matches.
        if (MacUtil.isIn(tableName, new String[]{getFTName(), getDepoName()})) {
            calc_netAmt();
        }
    }

    public String getDepoName() {
        // Normalises a missing or empty "mainDepoName" variable to "", so callers such as
        // afterFooterDupRow never receive null.
        if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainDepoName")))) {
            return ConvertLib.toString(getVariable("mainDepoName"));
        }
        return "";
    }

    /**
     * Base version has no deposit-application table; subclasses that have one override this.
     */
    public SqlTable getDepoApp() {
        return null;
    }

    public SqlTable getSettlement() {
        return null;
    }

    /**
     * No-op hook; afterFooterDupRow calls it, so subclasses put their recalculation here.
     */
    public void calc_netAmt() {

    }

    public void calc_chargeDiscount() {

    }
}
