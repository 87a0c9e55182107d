/*
 * Enriches deposit lookup rows for the acDrIni module view with balance data. When a depoConsignCo
 * lookup fires, it loads deposit balances for the looked-up ids through ConsignacArQueryUtil and
 * indexes them by type and id. It then adds balance columns to the lookup table and copies in the
 * matching values before sorting the table and storing it as the sourceDepoTable variable. The
 * balance load reads id, AIId, AIType and tDate from row 1 of the main data. controllerInitialized
 * must run before any lookup so that controller and sourceBean are set.
 */
package com.zaldator.erp.consignac.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.ac.bean.view.module.DrIniBean;
import com.zaldator.erp.consignac.bean.query.ConsignacArQueryUtil;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;

import java.util.Date;
import java.util.List;

public class DrIniListener extends MacModuleRecordViewListener {

    /**
     * Set in controllerInitialized and used to turn an sTranType value into its display message,
     * both in lookupData and in load_depositBalance.
     */
    DrIniBean sourceBean = null;

    @Override
    public void controllerInitialized(ViewController rootController) {
        // The superclass receives rootController before the field is reassigned from it.
        super.controllerInitialized(rootController);
        controller = (ModuleController) rootController;
        // Resolved by the bean name acDrIni. Both enrichment paths dereference it, so they depend
        // on this call having run first.
        sourceBean = (DrIniBean) MacBeanUtil.getCurrentBeanInstance("acDrIni");
    }

    public void lookupParameter(LookupDecorateEvent event) {

    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();

        if ("depoConsignCo".equals(lookupType)) {
            String tranType = "consignCo";
            SqlTable myTable = (SqlTable) event.getSource();
            // Builds an XML string from the lookup rows' id column, labelled sTranId, which
            // becomes the orderList that limits the balance query to these rows.
            String orderList = MacXMLUtil.buildXmlString(myTable, new String[]{"id"}, new String[]{"sTranId"});
            // Because orderList is non-empty here, load_depositBalance forces group company data
            // on.
            SqlTable lastDepoBalTable = load_depositBalance(orderList);

            // index the balance rows by transaction type and transaction id
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    // Keys have the form type~^~id, for example consignCo~^~42. The seek in the
                    // loop below must build exactly this format or no row will match.
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            // Builds the index; seek cannot find anything until this has run.
            footerIndex.action();


            // Columns are added only when the lookup returned rows. An empty table is still sorted
            // and stored below.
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

                // SqlTable rows are 1-based, so the loop runs from 1 through size inclusive.
                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");

                    // Lookup rows are matched only against consignCo balances. Only a positive row
                    // index counts as a match; rows without a match keep their new columns unset.
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", sourceBean.getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));

                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        // Hard-coded to cus, because load_depositBalance only queries when the
                        // record's AIType is cus.
                        myTable.setValue(i, "AIType", "cus");
                        // Resolves the customer code from the balance row's AIId through the
                        // listener's lookup cache.
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());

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
            // Sorting and publishing happen for every depoConsignCo lookup, whether or not any
            // rows were enriched.
            MacBeanUtil.sortlookupData(event, myTable);
            setVariable("sourceDepoTable", myTable);
        }
    }

    public void valueChange(ValueChangeEvent vce) {

    }

    /**
     * Passes an empty orderList, so group company loading then follows only the loadGpCoData
     * controller variable.
     */
    private SqlTable load_depositBalance() {
        return load_depositBalance("");
    }

    private SqlTable load_depositBalance(String orderList) {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();
        long beId = this.getBeId();
        // Header values are always read from row 1 of the main data, the record currently open.
        long tranId = this.getMainData().getLong(1, "id");
        Long AIId = this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");
        String tDate = DateLib.dateToString((Date) this.getMainData().getObject(1, "tDate"));
        boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
        boolean loadAll = true;
        // For any record whose AIType is not cus, the method returns null without querying.
        if(!"cus".equals(AIType))
            return null;

        // Normalizes the argument into a String so that the emptiness check can compare against
        // the empty string.
        orderList = ConvertLib.toString(orderList);
        if (!orderList.equals(""))
            loadGpCo = true;

        // The module name is passed as the transaction type, and the current record's id as the
        // transaction id.
        List<SqlTable> myTables = ConsignacArQueryUtil.getDepositBalance(beId, uId, AIId, this.getModule(), tranId, tDate, orderList, loadGpCo, loadAll);
        if (myTables != null) {
            // Only the first returned table is used. Each of its rows gets sTranTypeMess filled in
            // from its sTranType before it is returned.
            SqlTable myResult = myTables.get(0);

            for (int i = 1; i <= myResult.size(); i++)
                myResult.setString(i, "sTranTypeMess", sourceBean.getSTranTypeMess(myResult.getString(i, "sTranType")));

            return myResult;
        }
        return null;


    }

}
