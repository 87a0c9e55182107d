/*
 * Adapts the sales-order source listener for the "po" module by overriding two hooks. addMoreCond
 * limits the search to lines with an outstanding quantity against "oldso". appendSourceTable
 * replaces each line's qty and dualQty with outQty and outDualQty from the first table of the
 * sales footer, without storing footer JSON.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;

import java.util.List;

public class PoSourceSoListener extends SourceSoListener {

    private static final long serialVersionUID = 1L;

    @Override
    public String getSupportModule() {
        return "po";
    }

    @Override
    public void addMoreCond(List<FormatCond> conds) {
        // Appends one calc_outstand condition with alias "a" and tranId 0, so only lines with an
        // outstanding quantity above zero are kept.
        conds.add(ErpQueryUtil.simpleCond(this.getOutStandingSql(this.getSupportModule(), "oldso", "a", this.getBeId(), 0L)));
    }

    public String getOutStandingSql(String module, String sourceModule, String keyLookupType, Long beId, Long tranId){
        // Builds the same condition text as the purchase-order source. For example, beId 5 with
        // sourceModule "oldso" gives calc_outstand(5, 'po', 0, 'oldso', a.hId, a.proId, a.lot) >
        // 0.
        return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" +
        sourceModule + "', " + keyLookupType + ".hId, " +
                keyLookupType + ".proId, " + keyLookupType + ".lot) > 0";
    }

    @Override
    public void appendSourceTable(SqlTable myTable) {
        long beId = this.getBeId();
        long uId = 0;
        UserDto user = CawContext.getUser();
        if(user != null){
            uId = user.getUid();
        }
        // Line keys hId, proId and lot are matched against footer keys orderId, proId and lot.
        String[] keyFields = new String[] {"hId", "proId", "lot"};
        String[] refKeyFields = new String[] {"orderId", "proId", "lot"};
        List<SqlTable> myTables = TradeQueryUtil.getSalesFooter(beId, uId, this.getStSearch(), myTable, 0L, 0L,
                "9999-12-31", 0L, this.getSupportModule(), 0, 0);
        if(myTables != null){
            SqlTable sourceProTable = myTables.get(0);
            if(sourceProTable != null && sourceProTable.size() > 0){
                ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable, refKeyFields);
                for(int rec = 1; rec <= myTable.size(); rec++){
                    int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec, keyFields));
                    // Lines without a matching footer row keep their searched quantities.
                    if(index > 0){
                        myTable.setValue(rec, "qty", sourceProTable.getValue(index, "outQty"));
                        myTable.setValue(rec, "dualQty", sourceProTable.getValue(index, "outDualQty"));
                    }
                }
            }
        }
    }
}
