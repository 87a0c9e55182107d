/*
 * Serves requisition planning requests through a stateless bean. loadMrpPro runs either a reorder
 * or a demand calculation inside nested progress processes. getPrqFooter turns product rows into
 * an XML string and calls a stored procedure for source footer data, and loadPrqResultOutQty reads
 * outstanding quantities for listed demand rows. String arguments pass through quoteValue and id
 * lists through toIdList before they are joined into SQL.
 */
package com.zaldator.erp.prq.ejb.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.prq.ejb.Util.PrqUtil;
import com.zaldator.erp.prq.share.entity.PrqDto;
import com.zaldator.erp.prq.share.interfaces.local.PrqLocal;
import com.zaldator.erp.prq.share.interfaces.restful.PrqRestful;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless(name = "ce01_prq/PrqEJB")
@Local({PrqLocal.class, PrqRestful.class})
public class PrqEJB implements PrqLocal, PrqRestful {

    // The ten-hour transaction timeout covers long planning runs; an empty product table returns
    // null before any progress process is opened.
    @TransactionTimeout(value = 10, unit = TimeUnit.HOURS)
    public List<SqlTable> loadMrpPro(long beId, PrqDto dto) {
        if (dto.getProTable().size() == 0) {
            return null;
        }
        List<SqlTable> results = null;
        // Counts progress processes started and not yet ended, so the catch block closes exactly
        // those still open; for example, a failure inside mrp_demand leaves 2 open and both are
        // ended.
        int opened = 0;
        try
        {
            ProgressUtil.startGroupProcess("loadMrp", CawGlobal.getMess("ce01_prq.loadMrp"));
            opened++;
            if (dto.isConsiderReorder()) {
                ProgressUtil.startWrappedProcess("mrp_reorder", CawGlobal.getMess("ce01_prq.mrpReorder"), 5, 95);
                opened++;
                results = PrqUtil.mrp_reorder(beId, dto);
                ProgressUtil.endProcess();
                opened--;
            }
            else {
                ProgressUtil.startWrappedProcess("prq_demand", CawGlobal.getMess("ce01_prq.mrpDemand"), 5, 95);
                opened++;
                List<SqlTable> retList = PrqUtil.mrp_demand(beId, dto);
                // Only the first two tables of the demand result are kept; with fewer than two,
                // results stays null.
                if (retList != null && retList.size() >= 2) {
                    results = new ArrayList<>();
                    results.add(retList.get(0));
                    results.add(retList.get(1));
                    retList = null;
                }
                ProgressUtil.endProcess();
                opened--;
            }
            ProgressUtil.endProcess();
            opened--;
        }
        catch (Exception e)
        {
            // A user cancel returns null; any other failure is printed and the open progress
            // processes are ended before whatever results were set so far are returned.
            if (e instanceof ProcessInterruptException)
                return null;
            e.printStackTrace();
            while (opened-- > 0) {
                ProgressUtil.endProcess();
            }
        }
        return results;
    }

    @Override
    public List<SqlTable> getPrqFooter(long beId, long uId, String lookupType, SqlTable proTable, long venId, long curId, String tDate, long tranId, String moduleType,
                                       int loadAll, int loadGpCoData) {
        // All three key columns must be present because they feed the XML mapping below; otherwise
        // null is returned.
        if (!proTable.isFieldExist("hId") || !proTable.isFieldExist("proId") || !proTable.isFieldExist("lot"))
            return null;
        // Columns hId, proId and lot are written under the names orderId, proId and lot.
        String proInfo = MacXMLUtil.buildXmlString(proTable, new String[]{"hId", "proId", "lot"}, new String[]{"orderId", "proId", "lot"});
        String sql = "";
        // Only the prqprfooter lookup type builds a procedure call.
        if (lookupType.equals("prqprfooter")) {
            sql = "CALL get_prq (" + beId + ", " + uId + ", '" + quoteValue(proInfo) + "', "  + venId  + "," + curId + ", '" +  quoteValue(tDate) + "', " + tranId + ", '" + quoteValue(moduleType) + "', " + loadAll + ", " + loadGpCoData + ")";
        }
        return CawDs.getSqlResults(sql);
    }

    // Joins each demand row to its price row by product and unit, returning the unit ratio beside
    // the outstanding quantity from calc_prqkey_outstand.
    public SqlTable loadPrqResultOutQty(String idList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.id, b.ratioN, b.ratioD, calc_prqkey_outstand(a.beId, a.hId, a.footerKey, a.tranType, a.tranId, a.pproId, a.proId, a.lot) outQty ");
        sb.append(" from prqdemandt a, price b");
        sb.append(" where a.id in ("+ toIdList(idList) +")");
        sb.append(" and a.proId = b.hId");
        sb.append(" and a.unitId = b.id");
        return CawDs.getResult(sb.toString());
    }

    private static String quoteValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Splits on commas, trims each piece, skips blanks and parses the rest as longs, so " 3, ,7"
    // becomes "3,7"; a non-numeric piece throws NumberFormatException, and null returns null.
    private static String toIdList(String idList) {
        if (idList == null) {
            return null;
        }
        StringBuilder ids = new StringBuilder();
        for (String part : idList.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(Long.parseLong(item));
        }
        return ids.toString();
    }
}
