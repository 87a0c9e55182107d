/*
 * Supplies lookup data for the screen whose bean is acDpIni. For the depoPo lookup it loads
 * deposit balances for the lookup rows and indexes them by transaction type and id. It then copies
 * balance, currency, AI and department columns onto each matching row before sorting the table and
 * storing it as sourceDepoTable. load_depositBalance builds the balance table from the current
 * main record through ApQueryUtil.getDepositBalance and fills in transaction type messages.
 * controllerInitialized sets both the sourceBean and controller fields.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.module.DpIniBean;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;

import java.util.Date;
import java.util.List;

public class DpIniListener extends MacModuleRecordViewListener {
    /**
     * Taken from the current acDpIni bean instance when the controller initializes. It is used for
     * transaction type messages and vendor lookups.
     */
    DpIniBean sourceBean = null;

    @Override
    public void controllerInitialized(ViewController rootController) {
        super.controllerInitialized(controller);
        controller = (ModuleController) rootController;
        sourceBean = (DpIniBean) MacBeanUtil.getCurrentBeanInstance("acDpIni");
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        param.getAppendConds();
        event.getComponentId();
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();
        // Only the depoPo lookup type is enriched. Other types keep the parent's data only.
        if ("depoPo".equals(lookupType)) {
            // Every lookup row is matched as a po transaction, so its seek key is po~^~ followed
            // by the row's id.
            String tranType = "po";
            SqlTable myTable = (SqlTable) event.getSource();
            // The rows' ce01Module and id columns are written into an XML string under the names
            // sTranType and sTranId. That string becomes the orderList of load_depositBalance, and
            // being non-empty it forces loadGpCo to true there.
            String orderList = MacXMLUtil.buildXmlString(myTable, new String[] {"ce01Module", "id"},
                    new String[] {"sTranType", "sTranId"});
            SqlTable lastDepoBalTable = load_depositBalance(orderList);
            // Index deposit balances by source transaction type and id
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                @Override
                public String getIndexKey() {
                    // Type and id are joined with ~^~. For example, type po and id 42 give
                    // po~^~42, which matches the seek key built below.
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            // action builds the index from the balance table before any seek below.
            footerIndex.action();
            // The extra columns are added only when the lookup has rows. Rows with no matching
            // balance leave them unset.
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));
                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    // seek returns a row number in the balance table. A value of 0 or less means
                    // this row has no balance and is left unchanged.
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess",
                                sourceBean.getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        // AIType is fixed to ven, and AICode comes from the vendor lookup by AIId.
                        // load_depositBalance returns balances only when the main record's AIType
                        // is ven.
                        myTable.setValue(i, "AIType", "ven");
                        myTable.setValue(i, "AICode", sourceBean
                                .getLookupDto("ven", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "virDeptId", lastDepoBalTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));

                    }
                }
            }
            // The enriched table is sorted for the lookup and also kept as the sourceDepoTable
            // view variable.
            MacBeanUtil.sortlookupData(event, myTable);
            setVariable("sourceDepoTable", myTable);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    /**
     * Uses an empty order list, so loadGpCo stays as read from the loadGpCoData controller
     * variable.
     */
    public SqlTable load_depositBalance() {
        return load_depositBalance("");
    }

    /**
     * Reads the user id, BE id, and the id, AIId, AIType and tDate of the first main-data row. It
     * returns null when AIType is not ven or when the query returns null.
     */
    public SqlTable load_depositBalance(String orderList) {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();
        long beId = getBeId();
        long tranId = getMainData().getLong(1, "id");
        Long AIId = getMainData().getLong(1, "AIId");
        String AIType = getMainData().getString(1, "AIType");
        // tDate reaches the query as the string produced by DateLib.dateToString.
        String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
        boolean loadAll = true;
        if (!"ven".equals(AIType)) {
            return null;
        }
        // The order list is converted with ConvertLib.toString before the comparison. Any
        // non-empty list forces loadGpCo to true.
        orderList = ConvertLib.toString(orderList);
        if (!orderList.equals("")) {
            loadGpCo = true;
        }
        List<SqlTable> myTables = ApQueryUtil.getDepositBalance(beId, uId, AIId, getModule(), tranId, tDate, orderList,
                loadGpCo, loadAll);
        if (myTables != null) {
            // Only the first table of the result list is used. Each row gets its sTranTypeMess
            // from sourceBean, and defSortUnusedDepo is then applied for the BE id before the
            // table is returned.
            SqlTable myResult = myTables.get(0);
            for (int i = 1; i <= myResult.size(); i++) {
                myResult.setString(i, "sTranTypeMess", sourceBean.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);
            return myResult;
        }
        return null;
    }

}
