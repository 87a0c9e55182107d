/*
 * Works out the deposit state of an order from deposit lines in a payment or receipt register
 * detail table. getUsedTable checks whether any such line exists. getDepositTable loads, in one
 * call, the order's required deposit and the sum paid against it. fullyReceived then compares the
 * two. Both queries pass the detail table through notVoided, so only registers whose main row has
 * expired = 0 count.
 */
package com.zaldator.erp.trdgac.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.trdg.ejb.modulestatus.ModuleStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepositStatus extends ModuleStatus {
    /**
     * Returns at most one id of a deposit line in chkTableName that points at this transaction, of a
     * register not voided, so a non-empty result means some deposit was recorded.
     */
    public SqlTable getUsedTable(long beId, String tranType, long tranId, String chkTableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select id");
        sb.append(" from "+chkTableName);
        sb.append(" where beId = " + beId);
        sb.append(" and sTranType = '" + tranType + "'");
        sb.append(" and sTranId = " + tranId);
        sb.append(" and settleType = 'deposit'");
        sb.append(" and hId" + notVoided(chkTableName));
        sb.append(" limit 1");
        return CawDs.getSqlResult(sb.toString());
    }

    /**
     * True only when the order row and the summed row come back in equal count and, for each
     * matching orderId, the required deposit minus the paid sum, rounded to 2 places, is not
     * positive. Example: required 500 and paid 300 gives 200, so false; paid 500 gives 0, so true;
     * paid 600 gives -100, still true. With an order row but no deposit lines, the sizes are 1 and
     * 0 and the result is false.
     */
    public boolean fullyReceived(long beId, String tranType, long tranId, String chkTableName, String refTable) {
        boolean retStatus = false;
        List<SqlTable> tableList = this.getDepositTable(beId, tranType, tranId, chkTableName, refTable);
        if(tableList != null && tableList.size() > 0) {
            // Index 0 and index 1 follow the order of the two statements that getDepositTable
            // builds.
            SqlTable sot = tableList.get(0);
            SqlTable deposit = tableList.get(1);
            if(sot.size() == deposit.size()) {
                retStatus = true;
                // Keys are orderId as text, so each summed row can find the deposit it must cover.
                // A summed row with no matching key is skipped.
                Map<String, Double> soMap = new HashMap<String, Double>();
                for(int rec: sot) {
                    String key = sot.getValueStr(rec, "orderId");
                    soMap.put(key, sot.getDouble(rec, "deposit"));
                }

                for(int rec: deposit) {
                    String key = deposit.getValueStr(rec, "orderId");
                    if(soMap.containsKey(key)) {
                        double soAmt = soMap.get(key);
                        double billedAmt = deposit.getDouble(rec, "deposit");
                        // Rounding the gap to 2 places means a leftover such as 0.0000001 becomes
                        // 0 and is not counted as unpaid.
                        if(MathLib.round(soAmt - billedAmt, 2) > 0) {
                            retStatus = false;
                            break;
                        }
                    }
                }
            }
        }
        return retStatus;
    }

    /**
     * Sends two statements joined by ';' and returns their results in that order. The first reads
     * id and deposit of the chkTableName row whose id is tranId. The second sums amt over this
     * transaction's deposit lines in refTable for registers that are not voided, one row per
     * sTranId. Both name the id column orderId, which is what fullyReceived matches on.
     */
    public List<SqlTable> getDepositTable(long beId, String tranType, long tranId, String chkTableName, String refTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.id orderId, a.deposit");
        sb.append(" from "+chkTableName+" a");
        sb.append(" where a.id = "+tranId);
        sb.append(";");
        sb.append("select a.sTranId as orderId, sum(a.amt) as deposit");
        sb.append(" from "+refTable+" a");
        sb.append(" where a.beId = " + beId);
        sb.append(" and a.sTranType = '" + tranType + "'");
        sb.append(" and a.sTranId = " + tranId);
        sb.append(" and a.settleType = 'deposit'");
        sb.append(" and a.hId" + notVoided(refTable));
        sb.append(" group by a.sTranId");
        return CawDs.getSqlResults(sb.toString());
    }

    /**
     * Keeps the deposit lines of registers not voided: payregt lines belong to mainpayreg, recregt
     * lines to mainrecreg.
     */
    private String notVoided(String detailTable) {
        // detailTable must be non-empty, because its last character is dropped before 'main' is
        // prefixed.
        return " in (select id from main" + detailTable.substring(0, detailTable.length() - 1) + " where expired = 0)";
    }
}
