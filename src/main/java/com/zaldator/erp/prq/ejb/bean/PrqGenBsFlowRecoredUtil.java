/*
 * Fills source information into a transaction's footer rows when the business-flow item for the
 * source type uses the prqprfooter lookup. It gathers the chosen footer rows into a product table
 * and asks the requisition bean for the matching source footer, remark and main tables. It then
 * hands these to the shared trading utility for assignment. Any other lookup type is delegated
 * wholly to the trading utility's own fillinSourceInfo.
 */
package com.zaldator.erp.prq.ejb.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.share.interfaces.local.PrqLocal;
import com.zaldator.erp.prq.share.lib.PrqEJBLib;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

import java.util.Date;
import java.util.List;

public class PrqGenBsFlowRecoredUtil {
    public static void fillinSourceInfo(SqlEntity myEntity, String remTableName, SqlTable remTable, String mainFooterName, SqlTable mainFooter, String sourceType, List<Integer> recList, JSONObject jsonParam) {
        String tranType = myEntity.getModuleType();
        SqlTable mainTable = myEntity.getMainData();
        // resetBeId runs before beId is read; a zero beId afterwards ends the method with nothing
        // filled.
        TrdgGenBsFlowRecoredUtil.resetBeId(mainTable, mainFooter, tranType, sourceType, recList);
        long beId = mainTable.getLong(1, "beId");
        if (beId == 0) {
            return;
        }
        BsFlowItem bsItem = BsFlowUtil.getBsFlowItem(tranType, sourceType);
        if (bsItem != null) {
            String lookupType = bsItem.getKeyLookupType();
            if (MacUtil.isIn(lookupType, new String[]{"prqprfooter"})) {
                // recList names the footer rows of this source type; if they yield no product
                // rows, there is nothing to look up.
                SqlTable proTable = TrdgGenBsFlowRecoredUtil.genProSourceTable(mainFooter, recList);
                if (proTable == null || proTable.size() == 0) {
                    return;
                }
                // loadAll is the inverse of the outstanding flag: loading outstanding only passes
                // 0, otherwise 1.
                int loadAll = bsItem.isLoadOutstanding() ? 0 : 1;
                int loadGpCoData = MacUtil.isDefaultLoadGroupCo(beId) ? 1 : 0;
                // With no user in context, the query runs with uId 0.
                long uId = 0;
                UserDto user = CawContext.getUser();
                if (user != null) {
                    uId = user.getUid();
                }
                long tranId = mainTable.getLong(1, "id");
                long curId = mainTable.getLong(1, "curId");
                String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));
                List<SqlTable> results = null;
                SqlTable sourceTable = null;
                SqlTable sourceMainTable = null;
                SqlTable sourceRemTable = null;
                PrqLocal prqEJB = PrqEJBLib.getPrqEJB();
                if (prqEJB != null) {
                    long venId = mainTable.getLong(1, "venId");
                    results = prqEJB.getPrqFooter(beId, uId, lookupType, proTable, venId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
                    // The result tables are taken by position: 0 is the source footer, 1 the
                    // source remarks and 2 the source main table.
                    if (results != null && results.size() > 0) {
                        sourceTable = results.get(0);
                        sourceRemTable = results.get(1);
                        sourceMainTable = results.get(2);
                    }
                }
                // Data is assigned only when at least one source footer row came back; remarks are
                // copied separately whenever both remark tables exist.
                if (sourceTable != null && sourceTable.size() > 0) {
                    TrdgGenBsFlowRecoredUtil.assignedData(bsItem, results, sourceMainTable, sourceTable, null, myEntity, mainTable, mainFooter, recList, mainFooterName, tranType, sourceType);
                }
                if (remTable != null && sourceRemTable != null) {
                    TrdgGenBsFlowRecoredUtil.assignRemarks(remTableName, remTable, sourceRemTable);
                }
            }
            else {
                TrdgGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName, mainFooter, sourceType, recList, jsonParam);
            }
        }
    }
}
