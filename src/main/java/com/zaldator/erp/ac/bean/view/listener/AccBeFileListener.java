/*
 * Controls which fields of the befile business-entity form can be edited. Before each create, read
 * or refresh, six settings are unlocked. Afterwards, prepareData disables batchNoGovern unless
 * enableBatchNoControl is set and locks coaSetId once any listed table holds account data for this
 * beId. After a successful read or a refresh, chkBeStatus locks the settings that a status web
 * service reports as already in use. The controller variable "coaSetUsed" remembers a positive
 * usage check, so later loads skip the queries.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class AccBeFileListener implements ModuleViewListener {

    /**
     * Cast to ModuleController in controllerInitialized, so the view must supply that controller
     * type.
     */
    ModuleController controller;

    @Override
    public void controllerInitialized(ViewController rootController) {
        this.controller = (ModuleController) rootController;
    }

    private SqlEntity getEntity() {
        // Returns null only before controllerInitialized has run.
        if (controller != null)
            return controller.getEntity();
        return null;
    }

    @Override
    public void beforeCreate(ModuleAction action) {
        // Unlocking before every load keeps the locks set by chkBeStatus for one record from
        // carrying over to the next.
        updateBeStatus();
    }

    @Override
    public void beforeRead(ModuleAction action) {
        updateBeStatus();
    }

    @Override
    public void beforeRefresh(ModuleAction action) {
        updateBeStatus();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        // Only a successful read prepares the form. A missing status parameter counts as false.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            chkBeStatus();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
        chkBeStatus();
    }

    private void prepareData(ModuleAction action) {
        // The batch-number governance checkbox is enabled only while batch-number control is on in
        // the first row of the main data.
        WebUtil.setDisabled(!getEntity().getMainData().getBoolean(1, "enableBatchNoControl"), "befile_batchNoGovern");
        WebUtil.update("befile_batchNoGovern");
        updateCOASetStatus();

        updateEntityCurrencyStatus();
    }

    private void updateBeStatus() {
        WebUtil.setReadonly(false, "befile_enableVirDept", "befile_enableGroupCo", "befile_enableBatchNoControl",
                "befile_batchNoGovern", "befile_enableOtherArAp", "befile_enableAcMultiFlow");
    }

    private void chkBeStatus() {
        // Id 0 means the record is not saved yet, so there is no usage status to fetch.
        if(controller.getId() != 0) {
            SqlTable bestatus = ErpQueryUtil.getWsData("erp/ac/common/bestatus/" + controller.getBeId());
            if(bestatus != null && bestatus.size() > 0) {
                // virDept and groupCo are only ever locked here and depend on updateBeStatus to
                // unlock them. The other four are set both ways straight from their status flag.
                if(bestatus.getBoolean(1, "virDeptStatus")) {
                    WebUtil.setReadonly(true, "befile_enableVirDept");
                }
                if(bestatus.getBoolean(1, "sourceCliStatus")) {
                    WebUtil.setReadonly(true, "befile_enableGroupCo");
                }
                WebUtil.setReadonly(bestatus.getBoolean(1, "batchNoStatus"), "befile_enableBatchNoControl");
                WebUtil.setReadonly(bestatus.getBoolean(1, "batchNoStatus"), "befile_batchNoGovern");
                WebUtil.setReadonly(bestatus.getBoolean(1, "otherARAPStatus"), "befile_enableOtherArAp");
                WebUtil.setReadonly(bestatus.getBoolean(1, "acMultiFlowStatus"), "befile_enableAcMultiFlow");
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if ("befile_enableBatchNoControl".equals(id)) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                // Turning batch control off also clears batchNoGovern in the data, so a disabled
                // checkbox cannot keep a true value.
                getEntity().getMainData().setBoolean(1, "batchNoGovern", false);
            }
            // The enabled state follows the new value immediately, matching what prepareData does
            // on load.
            WebUtil.setDisabled(!ConvertLib.toBoolean(vce.getNewValue()), "befile_batchNoGovern");
            WebUtil.update("befile_batchNoGovern");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    private void updateEntityCurrencyStatus() {
        List<String> checkTables = new ArrayList<>();
        if (checkTables != null && checkTables.size() > 0) {
            for (String tableName : checkTables) {
                if (!ConvertLib.toBoolean(controller.getVariable("currencyUsed"))) {
                    SqlTable testRecord = ErpQueryUtil.searchDataByCond(tableName, "A.id != 0 AND A.beId = " + controller.getBeId(), 1);
                    if (testRecord != null && testRecord.size() > 0) {
                        controller.setVariable("currencyUsed", true);
                        WebUtil.setReadonly(true, "befile_domCurId");
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    private void updateCOASetStatus() {
        // Maps each table to the account column tested for a non-zero value; mainrerate uses
        // accPlId instead of accId. HashMap order is unspecified, but the loop stops at the first
        // hit, so the outcome does not depend on order.
        Map<String,String> checkTables = new HashMap<>();
        checkTables.put("t", "accId");
        checkTables.put("extt", "accId");
        checkTables.put("gpt", "accId");
        checkTables.put("extgpt", "accId");
        checkTables.put("artrant", "accId");
        checkTables.put("aptrant", "accId");
        checkTables.put("recregdbt", "accId");
        checkTables.put("payregdbt", "accId");
        checkTables.put("multirecdbt", "accId");
        checkTables.put("multipaydbt", "accId");
        checkTables.put("rerateacct", "accId");
        checkTables.put("mainrerate", "accPlId");
        checkTables.put("arapallodbt", "accId");
        checkTables.put("accdfrule", "accId");

        for (Map.Entry<String, String> entry : checkTables.entrySet()) {
            // Once coaSetUsed is true, from this call or an earlier load on the same controller,
            // the loop stops without further queries.
            if (!ConvertLib.toBoolean(controller.getVariable("coaSetUsed"))) {
                // A line table without a business entity of its own has no rows to find by beId.
                if (!CawGlobal.getDDTable(entry.getKey()).getColumn().containsKey("beId")) {
                    continue;
                }
                SqlTable testRecord
                        = ErpQueryUtil.searchDataByCond(entry.getKey(),
                        "A.id != 0 AND A.beId = " + controller.getBeId() + " AND " + entry.getValue() + " != 0 ", 1);
                if (testRecord != null && testRecord.size() > 0) {
                    controller.setVariable("coaSetUsed", true);
                    WebUtil.setReadonly(true, "befile_coaSetId");
                    break;
                }
            } else {
                break;
            }
        }
        // financefile is checked apart from the map because it has two account columns, and a
        // non-zero value in either one counts as usage.
        if (!ConvertLib.toBoolean(controller.getVariable("coaSetUsed"))) {
            SqlTable testRecord
                    = ErpQueryUtil.searchDataByCond("financefile",
                    "(A.otherDrAccId != 0 OR A.otherCrAccId != 0 ) AND A.beId = " + controller.getBeId(), 1);
            if (testRecord != null && testRecord.size() > 0) {
                controller.setVariable("coaSetUsed", true);
                WebUtil.setReadonly(true, "befile_coaSetId");
            }
        }
    }
}
