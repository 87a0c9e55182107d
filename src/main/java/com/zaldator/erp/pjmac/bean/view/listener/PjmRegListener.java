/*
 * Implements the calculation-helper contract for project views as a thin adapter over the view
 * controller. Amount, quantity and unit-price decimals and the domestic currency come from MacUtil
 * and TradeUtil, keyed by the controller's business entity id. Table names and data come from the
 * controller's entity, and view variables are read and written on the controller. The event hooks
 * and calculation methods are empty, and the discount and lot getters return null, so this
 * listener performs no event handling of its own.
 */
package com.zaldator.erp.pjmac.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;

import java.io.Serializable;

public class PjmRegListener extends BaseListener implements IMacCalculateHelper {

    private static final long serialVersionUID = 1L;
    /**
     * Project base EJB; it stays null until controllerInitialized has run.
     */
    PjmBaseLocal ejb = null;

    @Override
    public void controllerInitialized(ViewController controller) {
        // Looked up before delegating to the superclass, so the reference is set by the time
        // initialization continues there.
        ejb = PjmEJBLib.getProjectBaseEJB();
        super.controllerInitialized(controller);
    }

    String[] pjFields = new String[]{"pjId", "costpjId", "pricepjId", "voId"};

    public void prepareForData() {

    }

    @Override
    public void lookupParameter(LookupDecorateEvent lde) {
    }

    @Override
    public void extendTableData(String lookupType, int rowIndex, SqlTable sqlTable,
                                int lookupcol) {
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Accepts every value, so no input is rejected by this listener.
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
    }

    public void load_account(int rowindex, SqlTable parmtab, EditTable currentTable) {

    }

    public void calc_adisc() {

    }

    public void calc_invamt() {

    }

    public SqlTable getADisc() {
        return null;
    }

    public int getAmtDecimal() {
        // The amount scale depends only on the business entity, not on the module.
        return MacUtil.getAmtDecimal(this.getBeId());
    }

    public long getBeId() {
        return this.controller.getBeId();
    }

    public Long getDomCurId() {
        return MacUtil.getDomCurId(this.getBeId());
    }

    public String getFTName() {
        // Returns an empty name when the view has no mainFooterName variable; otherwise the
        // variable's string form, which getMainFooter and the lookup-type keys below build on.
        if (StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
            return "";
        }
        return ConvertLib.toString(controller.getVariable("mainFooterName"));
    }

    public String getMTName() {
        // Before the controller has an entity, an empty name is returned, so ids built from it
        // contain only their suffix.
        if (controller.getEntity() == null) {
            return "";
        }
        return controller.getEntity().getMainTableName();
    }

    @Override
    public SqlTable getMainData() {
        // Has no entity guard like getMTName, so it requires the controller's entity to be set.
        return controller.getEntity().getMainData();
    }

    public SqlTable getMainFooter() {
        return controller.getEntity().getData(this.getFTName());
    }

    public SqlTable getMainLotno() {
        return null;
    }

    @Override
    public String getModule() {
        return controller.getModule();
    }

    public int getQtyDecimal() {
        // The quantity scale depends on both the business entity and the current module.
        return TradeUtil.getQtyDecimal(this.getBeId(), this.getModule());
    }

    public int getUpDecimal() {
        return TradeUtil.getUpDecimal(this.getBeId());
    }

    public Serializable getVariable(String key) {
        return controller.getVariable(key);
    }

    public void setVariable(String key, Serializable value) {
        controller.setVariable(key, value);
    }

    public String getSourceTranLookupType(String sourceType) {
        // Lookup types are resolved for the controller's current module and the given source type.
        return BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
    }

    public String getSourceKeyLookupType(String sourceType) {
        return BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
    }

    public String getVarSourceIdLookupType() {
        // The variable key joins the footer name and a suffix; for example, a footer named t gives
        // t_sourceId_lookupType.
        return ConvertLib.toString(getVariable(getFTName() + "_sourceId_lookupType"));
    }

    public String getVarProIdLookupType() {
        return ConvertLib.toString(getVariable(getFTName() + "_proId_lookupType"));
    }
}
