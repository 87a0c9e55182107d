/*
 * Fills the rows of a "depoSo" lookup with deposit balance data for the current customer record.
 * lookupData turns the lookup rows' ids into an XML list and loads matching deposit balances
 * through load_depositBalance. It indexes the balances by transaction type and id, copies balance,
 * currency, rate and department columns onto each matching lookup row, sorts the rows and stores
 * them as the "sourceDepoTable" variable. sourceBean is set in controllerInitialized and supplies
 * the transaction type messages, so controllerInitialized must run before any lookup is decorated.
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
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.module.DrIniBean;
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
     * Bean registered as "acDrIni". It stays null until controllerInitialized runs and is used to
     * turn transaction type codes into display messages.
     */
    DrIniBean sourceBean = null;

    @Override
    public void controllerInitialized(ViewController rootController) {
        super.controllerInitialized(controller);
        controller = (ModuleController) rootController;
        // The cast to DrIniBean fails if the bean under "acDrIni" is of another type.
        sourceBean = (DrIniBean) MacBeanUtil.getCurrentBeanInstance("acDrIni");
    }


    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        String lookupType = event.getLookupAction().getLookupType();
        if (lookupType.equals("depoSo")) {

        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();


        if ("depoSo".equals(lookupType)) {
            // Fixed type prefix for seek keys, so only balance rows whose sTranType is "oldso" can
            // match a lookup row.
            String tranType = "oldso";

            SqlTable myTable = (SqlTable) event.getSource();
            // Builds the XML list from the lookup table's "id" column, with "sTranId" given as its
            // output name. A non-empty list makes load_depositBalance search with loadGpCo forced
            // on.
            String orderList = MacXMLUtil.buildXmlString(myTable, new String[]{"id"}, new String[]{"sTranId"});
            SqlTable lastDepoBalTable = load_depositBalance(orderList);
            //!IMPORTANT you have to create the index after the above line
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            // Builds the index over lastDepoBalTable so that seek can find a balance row by key.
            footerIndex.action();

            // The extra columns are added only when there are rows to fill, so an empty lookup
            // keeps its original shape.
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
                // SqlTable rows are 1-based here, from 1 through size().
                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    // A lookup row with id 1024 seeks "oldso~^~1024". A positive result is the
                    // matching balance row, and rows with no match keep their new columns unset.
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", sourceBean.getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        // Fixed to "cus" because load_depositBalance returns data only when the
                        // record's AIType is "cus".
                        myTable.setValue(i, "AIType", "cus");
                        // Resolves the customer code from its id through the lookup DTO for type
                        // "cus".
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
            // Sorts first, then publishes the same table instance under "sourceDepoTable" for the
            // rest of the view.
            MacBeanUtil.sortlookupData(event, myTable);
            setVariable("sourceDepoTable", myTable);
        }
    }


    public void valueChange(ValueChangeEvent vce) {
        vce.getComponent();
    }

    private SqlTable load_depositBalance() {
        return load_depositBalance("");
    }

    /**
     * Reads the id, AIId, AIType and tDate columns from row 1 of the main record. It queries
     * deposit balances for that customer and returns the first result table with type messages
     * filled in and a default sort applied, or null when AIType is not "cus" or the query returns
     * no list.
     */
    private SqlTable load_depositBalance(String orderList) {
        UserDto user = CawContext.getUser();

        long uId = user.getUid();
        long beId = this.getBeId();
        long tranId = this.getMainData().getLong(1, "id");

        Long AIId = this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");

        String tDate = DateLib.dateToString((Date) this.getMainData().getObject(1, "tDate"));

        // Group data loading comes from the controller variable "loadGpCoData", while loadAll is
        // always true.
        boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
        boolean loadAll = true;

        if (!"cus".equals(AIType)) {
            return null;//not customer dont load
        }
        orderList = ConvertLib.toString(orderList);
        if (!orderList.equals("")) {
            loadGpCo = true;//have orderList must search in account group block
        }
        // Several tables may come back, but only the first one is used as the balance result.
        List<SqlTable> myTables = ArQueryUtil.getDepositBalance(beId, uId, AIId, getModule(), tranId, tDate, orderList, loadGpCo, loadAll);
        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            for (int i = 1; i <= myResult.size(); i++) {
                // Fills sTranTypeMess on each balance row from its sTranType code through
                // sourceBean.
                myResult.setString(i, "sTranTypeMess", sourceBean.getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(this.getBeId(), myResult);
            return myResult;
        }
        return null;
    }
}
