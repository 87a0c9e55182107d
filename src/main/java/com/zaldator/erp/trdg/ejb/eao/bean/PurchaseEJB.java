/*
 * Stateless bean that reads purchase-side data: mpq and poq quantities per product unit, footer
 * data from one stored procedure per purchase document type, and purchase info for an XML product
 * list. Each method builds its SQL from its arguments and runs it at once, with no shared state.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.PurchaseLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.PurchaseRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/PurchaseEJB")
@Local({PurchaseLocal.class, PurchaseRestful.class})
public class PurchaseEJB implements PurchaseLocal, PurchaseRestful {

    // proIds is a comma-separated list placed inside IN(...). Every unit row valid on tDate (a) is
    // joined with the rows valid on tDate for proco's mpqUnitId (c), for its poqUnitId (d) and for
    // the purchase unit (f, purUnit = 1). A product with none of these on that date is left out,
    // and one with several matches yields a row per combination. mpq and poq are scaled by their
    // unit's ratioN/ratioD, so mpq 3 in a unit with ratio 12/1 gives mpqQty 36. beId is not used.
    public SqlTable getProMOQMPQTable(long beId, String proIds, String tDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.id as unitId, a.hId as proId, a.ratioN, a.ratioD");
        sb.append("  , round(b.mpq * c.ratioN / c.ratioD, 8) as mpqQty");
        sb.append("  , round(b.poq * d.ratioN / d.ratioD, 8) as poqQty");
        sb.append("  , f.id as pUnitId, f.ratioN as pRatioN, f.ratioD as pRatioD");
        sb.append(" from price a, proco b, price c, price d, price f, pro p");
        sb.append(" where p.id in (" + proIds + ")");
        sb.append(" and p.id = b.hId");
        sb.append(" and p.id = a.hId");
        sb.append(" and '" + tDate + "' between a.effDate and a.endDate");
        sb.append(" and p.id = c.hId");
        sb.append(" and '" + tDate + "' between c.effDate and c.endDate");
        sb.append(" and c.unitId = b.mpqUnitId");
        sb.append(" and p.id = d.hId");
        sb.append(" and '" + tDate + "' between d.effDate and d.endDate");
        sb.append(" and d.unitId = b.poqUnitId");
        sb.append(" and p.id = f.hId");
        sb.append(" and '" + tDate + "' between f.effDate and f.endDate");
        sb.append(" and f.purUnit =1");
        return CawDs.getResult(sb.toString());
    }

    // Returns null unless proTable has hId, proId and lot columns, which are sent as XML renamed
    // to orderId, proId and lot. vqufooter calls get_vqu without tranId, tranType or loadAll,
    // while the other four footers call their procedure with the same argument list. Any other
    // lookupType leaves sql empty, and that empty string is still passed to getSqlResults.
    @Override
    public List<SqlTable> getPurchaseFooter(long beId, long uId, String lookupType, SqlTable proTable,
                                            long venId, long curId, String tDate, long tranId, String tranType,
                                            int loadAll, int loadGpCoData) {
        if (proTable.isFieldExist("hId") && proTable.isFieldExist("proId") && proTable.isFieldExist("lot")) {
            String proInfo = MacXMLUtil.buildXmlString(proTable, new String[]{"hId", "proId", "lot"},
                    new String[]{"orderId", "proId", "lot"});
            String sql = "";
            if (lookupType.equals("vqufooter")) {
                sql = "CALL get_vqu (" + beId + ", " + uId + ", '" + proInfo + "', " + venId
                        + "," + curId + ", '"+ tDate +"', "+ loadGpCoData +")";
            } else if (lookupType.equals("pofooter")) {
                sql = "CALL get_po (" + beId + ", " + uId + ", '" + proInfo + "', " + venId
                        + "," + curId + ", '" + tDate + "', " + tranId + ", '" + tranType +"', "+ loadAll +", "+ loadGpCoData +")";
            } else if (lookupType.equals("anfooter")) {
                sql = "CALL get_an (" + beId + ", " + uId + ", '" + proInfo + "', " + venId
                        + "," + curId + ", '" + tDate + "', " + tranId + ", '" + tranType +"', "+ loadAll +", "+ loadGpCoData +")";
            } else if (lookupType.equals("pretfooter")) {
                sql = "CALL get_pr (" + beId + ", " + uId + ", '" + proInfo + "', " + venId
                        + "," + curId + ", '" + tDate + "', " + tranId + ", '" + tranType +"', "+ loadAll +", "+ loadGpCoData +")";
            } else if (lookupType.equals("pifooter")) {
                sql = "CALL get_pi (" + beId + ", " + uId + ", '" + proInfo + "', " + venId
                        + "," + curId + ", '" + tDate + "', " + tranId + ", '" + tranType +"', "+ loadAll +", "+ loadGpCoData +")";
            }
            return CawDs.getSqlResults(sql);
        }
        return null;
    }

    // beId comes first, then xml as a quoted literal; the third procedure argument is always an
    // empty string.
    public SqlTable getProPurInfo(long beId, String tDate, String xml) {
        MacQuery query = new MacQuery();
        query.setQuery("CALL l_pro_pur_info(" + beId + ", '" + xml + "', '', '" + tDate + "')");
        return CawDs.getSqlResult(query);
    }
}
