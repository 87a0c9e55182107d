/*
 * Fills source details into selected footer rows of a transaction copied from another document. It
 * resets beId and looks up the business-flow item for the transaction and source types. For the
 * four footer lookup types, it fetches source rows through VdsLocal.getVdsFooter. It then hands
 * those rows to TrdgGenBsFlowRecoredUtil.assignedData to write into the footer.
 */
package com.zaldator.erp.vehd.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.vehd.share.interfaces.local.VdsLocal;
import com.zaldator.erp.vehd.share.lib.VdsEJBLib;

import java.util.List;

public class VehdGenBsFlowRecoredUtil {
    public static void fillinSourceInfo(SqlEntity myEntity, String remTableName, SqlTable remTable, String mainFooterName, SqlTable mainFooter, String sourceType, List<Integer> recList, JSONObject jsonParam) {

        String tranType = myEntity.getModuleType();
        SqlTable mainTable = myEntity.getMainData();
        // resetBeId runs first because the beId read next comes from the reset main row. A zero
        // beId ends the call.
        TrdgGenBsFlowRecoredUtil.resetBeId(mainTable, mainFooter, tranType, sourceType, recList);

        long beId = mainTable.getLong(1, "beId");
        if (beId == 0)
            return;

        BsFlowItem bsItem = BsFlowUtil.getBsFlowItem(tranType, sourceType);
        if (bsItem != null) {
            String lookupType = bsItem.getKeyLookupType();
            if (MacUtil.isIn(lookupType, new String[]{"sofooter", "dnfooter", "vdsSifooter", "vdsMovefooter"})) {

                SqlTable proTable = TrdgGenBsFlowRecoredUtil.genProSourceTable(mainFooter, recList);
                // No product rows means there is nothing to look up.
                if (proTable == null || proTable.size() == 0) {
                    return;
                }

                // loadAll is 0 when the flow item loads outstanding data, and 1 otherwise.
                int loadAll = ((bsItem.isLoadOutstanding()) ? 0 : 1);
                long uId = 0;
                // Without a logged-in user, the user id stays 0.
                UserDto user = CawContext.getUser();
                if (user != null) {
                    uId = user.getUid();
                }

                // The transaction's own id is passed as the vds id.
                long tranId = mainTable.getLong(1, "id");
                List<SqlTable> results = null;
                SqlTable sourceTable = null;
                SqlTable sourceMainTable = null;
                VdsLocal vdsEJB = VdsEJBLib.getVdsEJB();
                if(vdsEJB != null) {
                    results = vdsEJB.getVdsFooter(beId, uId, lookupType, proTable, tranType, tranId, loadAll);
                    if(results != null && results.size()>0) {
                        // Only the first result set becomes the source rows. The full list still
                        // goes to assignedData, and the source main table passed there stays null.
                        sourceTable = results.get(0);
                    }
                }

                if (sourceTable != null && sourceTable.size() > 0) {
                    TrdgGenBsFlowRecoredUtil.assignedData(bsItem, results, sourceMainTable, sourceTable, null, myEntity, mainTable, mainFooter, recList, mainFooterName, tranType, sourceType);
                }
            }
        }
    }
}
