/*
 * Runs after the qufooter lookup loads its rows. Each row with no customer of its own, but whose
 * linked quotation has one, gets that customer's id, code and description. The same values are
 * copied into the mainTable variable's row with the same orderId, found through a map built before
 * the rows are walked.
 */
package com.zaldator.erp.crmtrdg.bean.view.listener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.web.LookupDecorateEvent;

import java.util.HashMap;
import java.util.Map;

public class CrmtrdgSalesExtensionListener extends MacModuleRecordViewListener {
    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();

        if("qufooter".equals(lookupType)){
            SqlTable myTable = (SqlTable) event.getSource();
            if(myTable != null && myTable.size() > 0){
                // Maps orderId to mainTable row index. If orderIds repeat, the later row
                // overwrites the earlier one, so only the last row per orderId can be filled.
                Map<Long, Integer> orderMap = new HashMap<>();

                SqlTable mainTable = (SqlTable) getVariable("mainTable");
                if(mainTable != null && mainTable.size() > 0){
                    for (Integer recObj : mainTable) {
                        int rec = recObj;
                        long orderId = mainTable.getLong(rec, "orderId");
                        orderMap.put(orderId, rec);
                    }
                }
                for (Integer recObj : myTable) {
                    int rec = recObj;
                    long orderId = myTable.getLong(rec, "orderId");
                    long cusId = myTable.getLong(rec, "cusId");
                    long showId = myTable.getLong(rec, "qufooter.hId.multiqu.cusId");
                    // Only rows whose own cusId is 0 and whose quotation customer is non-zero are
                    // filled. For example, cusId 0 with showId 17 sets cusId 17 in both tables.
                    if(cusId == 0 && showId != 0){
                        String cusCode = myTable.getValueStr(rec, "qufooter.hId.multiqu.cusId.cus.code");
                        String cusField = "qufooter.hId.multiqu.cusId.cus.desc";
                        // When the cus desc field is translated, the localized "__lang" column is
                        // read instead.
                        if(MessLib.isUseI18n("cus", "desc")) {
                            cusField += "__lang";
                        }
                        String cusDesc = myTable.getValueStr(rec, cusField);
                        if(orderMap.containsKey(orderId)){
                            // Removing the entry means a later qufooter row with the same orderId
                            // updates only itself, not the mainTable row a second time.
                            int index = orderMap.remove(orderId);
                            mainTable.setValue(index, "cusId", showId);
                            mainTable.setValue(index, "cusCode", cusCode);
                            mainTable.setValue(index, "cusDesc", cusDesc);
                        }

                        myTable.setValue(rec, "cusId", showId);
                        myTable.setValue(rec, "cusCode", cusCode);
                        myTable.setValue(rec, "cusDesc", cusDesc);
                    }
                }
            }
        }
    }
}
