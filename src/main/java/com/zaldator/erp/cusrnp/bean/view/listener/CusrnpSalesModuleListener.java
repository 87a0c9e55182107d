/*
 * A module record view listener that fills customer and contact data into a newly created record
 * when the current user is a customer-portal user. Most overrides only delegate to the superclass.
 * After creation, loadPortalCustomer writes the portal customer into cusId and the contact person
 * into manId of row 1 of the main table, but only where those fields exist. It then hands these
 * values to MacBeanUtil to assign the customer, together with a remark sub-table when one is
 * found, and to assign the contact.
 */
package com.zaldator.erp.cusrnp.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.Map;

public class CusrnpSalesModuleListener extends MacModuleRecordViewListener {


    @Override
    protected void initialized() {
        super.initialized();


    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        // Runs only on create, so records that are read or refreshed keep their stored customer.
        loadPortalCustomer();

    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);


    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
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
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

    }

    private void loadPortalCustomer() {
        // For other users, new records are left unchanged.
        if (!CusrnPortalUtil.isCustomerPortalUser())
            return;

        SqlTable mainTable = getEntity().getMainData();

        if (mainTable.isFieldExist("cusId")) {
            final long newCusId = CusrnPortalUtil.getPortalCustomer();
            mainTable.setLong(1, "cusId", newCusId);

            final String remarkName = getRemarkTableName();
            // Without a remark sub-table, only cusId is set and MacBeanUtil.assignCus is not
            // called.
            if (StringLib.isNotEmpty(remarkName)){
                final SqlTable remark = getEntity().getData(remarkName);
                MacBeanUtil.assignCus(getMainData(),  getMTName(),  remark, remarkName,  newCusId);
            }
        }

        if (mainTable.isFieldExist("manId")) {
            final long newManId = CusrnPortalUtil.getPortalCustomerContactPerson();
            mainTable.setLong(1, "manId", newManId);
            // The contact is assigned after manId has been written, using the same id.
            MacBeanUtil.assignContact(getMainData(),  getMTName(),  "cust", newManId, true);
        }
    }

    /**
     * Prefers the sub-table named "rem" plus the module type (for example, type "X" gives "remX").
     * Otherwise it returns the first key in the map's iteration order that contains "rem"
     * anywhere, or "" when there is none or no sub-data map.
     */
    private String getRemarkTableName() {
        Map<String, SqlTable> subMap = getEntity().getSubDatas();
        if (subMap == null) {
            return "";
        }

        final String moduleName = getEntity().getModuleType();
        String remarkName = new StringBuilder("rem").append(moduleName).toString();
        if (subMap.containsKey(remarkName)) {
            return remarkName;
        } else {
            for(String tableName : subMap.keySet()) {
                if (tableName.indexOf("rem") > -1) {
                    return tableName;
                }
            }

            return "";
        }
    }
}
