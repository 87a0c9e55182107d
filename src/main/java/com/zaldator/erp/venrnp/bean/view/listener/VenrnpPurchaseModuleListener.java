/*
 * Purchase module record listener that, when a vendor portal user creates a record, fills in that
 * user's own vendor and contact person. All other hooks only call the parent. loadPortalVendor
 * does nothing for other users; it sets venId and passes the vendor to MacBeanUtil.assignVen with
 * the remark table, then sets manId and passes the contact to MacBeanUtil.assignContact. The
 * remark table is found by name from the entity's sub tables.
 */
package com.zaldator.erp.venrnp.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.Map;

public class VenrnpPurchaseModuleListener extends MacModuleRecordViewListener {

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) { //创建后自动带入供应商信息
        super.afterCreated(action);
        loadPortalVendor();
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

    private void loadPortalVendor() {
        if (!VenrnPortalUtil.isVendorPortalUser()) {
            return;
        }

        SqlTable mainTable = getEntity().getMainData();
        // Each field is set only if the module's main table has it, so modules without a vendor or
        // contact column are left unchanged.
        if (mainTable.isFieldExist("venId")) {
            long newVenId = VenrnPortalUtil.getPortalVendor();
            // Row 1 of the main table holds the record header.
            mainTable.setLong(1, "venId", newVenId);
            String remarkName = getRemarkTableName();
            // When no remark table is found, assignVen is skipped and only venId is set.
            if (StringLib.isNotEmpty(remarkName)) {
                SqlTable remark = getEntity().getData(remarkName);
                MacBeanUtil.assignVen(getMainData(), getMTName(), remark, remarkName, newVenId);
            }
        }

        if (mainTable.isFieldExist("manId")) {
            long newManId = VenrnPortalUtil.getPortalVendorContactPerson();
            mainTable.setLong(1, "manId", newManId);
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", newManId,true);
        }
    }

    /**
     * Looks first for "rem" followed by the module type (module type "po" gives "rempo"), then for
     * the first sub table name containing "rem" in the map's key order. Returns "" when there are
     * no sub tables or none match.
     */
    private String getRemarkTableName() {
        Map<String, SqlTable> subMap = getEntity().getSubDatas();
        if (subMap == null) {
            return "";
        }
        String moduleName = getEntity().getModuleType();
        String remarkName = new StringBuilder("rem").append(moduleName).toString();
        if (subMap.containsKey(remarkName)) {
            return remarkName;
        }

        for (String tableName : subMap.keySet()) {
            if (tableName.indexOf("rem") > -1) {
                return tableName;
            }
        }

        return "";
    }

}
