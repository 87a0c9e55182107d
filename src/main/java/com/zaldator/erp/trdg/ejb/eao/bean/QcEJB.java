/*
 * Stateless bean for quality-control lookups. It reads sample, pass and reject quantities from a
 * QC plan's sampling tables and footer data from one stored procedure per inspection document
 * type. It also returns de-duplicated QC source rows and the rows of a check table that still need
 * QC. Each method queries and returns on its own, keeping no state between calls.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.QCChecker;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.QcRestful;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/QcEJB")
@Local({QcRestful.class, QcLocal.class})
public class QcEJB implements QcLocal, QcRestful {
    // Always returns a one-row table with sampleQty, passQty and rejectedQty, left unset when no
    // setting row covers qty. Among the rows whose size range includes qty, the one with the
    // lowest sizeFrom is used.
    public SqlTable getSampleQty(long qcPlanId, String qcMethod, String qcSampleType, int aql, double qty) {
        SqlTable retTable = new SqlTable();
        retTable.addField(new SqlTableField("sampleQty", Double.class));
        retTable.addField(new SqlTableField("passQty", Double.class));
        retTable.addField(new SqlTableField("rejectedQty", Double.class));
        retTable.addRow();

        // Full QC stores percentages. With samplingPer 10 and acceptedPer 90, qty 250 gives
        // sampleQty 25, passQty rounded from 22.5, and rejectedQty one more than passQty.
        if (qcMethod.equals("full")) {
            StringBuilder sb = new StringBuilder();
            sb.append(" select samplingPer, acceptedPer");
            sb.append(" from fullqc");
            sb.append(" where hId =" + qcPlanId);
            sb.append(" and sizeFrom <=" + qty);
            sb.append(" and sizeTo >=" + qty);
            sb.append(" order by sizeFrom limit 1");
            SqlTable setting = CawDs.getSqlResult(sb.toString());
            if (setting != null && setting.size() > 0) {
                double samplingPer = setting.getDouble(1, "samplingPer");
                double acceptedPer = setting.getDouble(1, "acceptedPer");
                double sampleQty = MathLib.round(samplingPer * qty / 100d, 0);
                retTable.setValue(1, "sampleQty", sampleQty);
                retTable.setValue(1, "passQty", MathLib.round(acceptedPer * sampleQty / 100d, 0));
                retTable.setValue(1, "rejectedQty", MathLib.round(acceptedPer * sampleQty / 100d, 0) + 1);
            }


        } else {
            // Any other method uses a sampling table chosen by qcSampleType, and an unknown type
            // returns the empty row. The aql value selects the column pair, so aql 10 reads
            // acceptedQty10 and rejectedQty10.
            if (!MacUtil.isIn(qcSampleType, new String[]{"normal", "tightened", "reduced"})) {
                return retTable;
            }
            String tableName = "normalqc";
            if (qcSampleType.equals("tightened")) {
                tableName = "tightqc";
            } else if (qcSampleType.equals("reduced")) {
                tableName = "reduceqc";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(" select sampleSize as sampleQty, acceptedQty" + aql + " as passQty, rejectedQty" + aql + " as rejectedQty");
            sb.append(" from " + tableName);
            sb.append(" where hId =" + qcPlanId);
            sb.append(" and sizeFrom <=" + qty);
            sb.append(" and sizeTo >=" + qty);
            sb.append(" order by sizeFrom limit 1");
            SqlTable setting = CawDs.getSqlResult(sb.toString());
            if (setting != null && setting.size() > 0) {
                retTable.setValue(1, "sampleQty", setting.getDouble(1, "sampleQty"));
                retTable.setValue(1, "passQty", setting.getDouble(1, "passQty"));
                retTable.setValue(1, "rejectedQty", setting.getDouble(1, "rejectedQty"));
            }
        }
        return retTable;
    }

    // Returns null unless proTable has hId, proId and lot, sent as XML renamed to orderId, proId
    // and lot. exstkfooter and defstkregfooter omit refType and refId, and qcfooter and qcfooter2
    // share get_qc without loadAll. An unmatched lookupType sends an empty statement.
    @Override
    public List<SqlTable> getQcFooter(long beId, long uId, String lookupType, SqlTable proTable,
                                      String tDate, String refType, long refId, long tranId, String tranType, int loadAll) {
        if (proTable.isFieldExist("hId") && proTable.isFieldExist("proId") && proTable.isFieldExist("lot")) {
            String proInfo = MacXMLUtil.buildXmlString(proTable, new String[]{"hId", "proId", "lot"},
                    new String[]{"orderId", "proId", "lot"});
            String sql = "";
            if (lookupType.equals("asifooter")) {
                sql = "CALL get_asi (" + beId + ", " + uId + ", '" + proInfo + "','" + refType + "', "
                        + refId + ", '" + tDate + "', " + tranId + ", '" + tranType + "', " + loadAll +")";
            } else if (lookupType.equals("asofooter")) {
                sql = "CALL get_aso (" + beId + ", " + uId + ", '" + proInfo + "','" + refType + "', "
                        + refId + ", '" + tDate + "', " + tranId + ", '" + tranType + "', " + loadAll +")";
            } else if (lookupType.equals("exstkfooter")) {
                sql = "CALL get_exstk (" + beId + ", " + uId + ", '" + proInfo + "', '"
                        + tDate + "', " + tranId + ", '" + tranType + "', " + loadAll +")";
            } else if (lookupType.equals("qcfooter") || lookupType.equals("qcfooter2")) {
                sql = "CALL get_qc (" + beId + ", " + uId + ", '" + proInfo + "','" + refType + "', "
                        + refId + ", '" + tDate + "', " + tranId + ", '" + tranType + "')";
            } else if (lookupType.equals("defstkregfooter")) {
                sql = "CALL get_defstkreg (" + beId + ", " + uId + ", '" + proInfo + "', '"
                        + tDate + "', " + tranId + ", '" + tranType + "', " + loadAll +")";
            }

            return CawDs.getSqlResults(sql);
        }
        return null;
    }

    // Keeps the first row of each sourceType, sourceId, proId and sourceLot combination in the
    // procedure's order, with the parts joined by a ^v^ separator. The map stores the copied row
    // index, but only key presence is checked. Returns null when the procedure gives no rows.
    @Override
    public SqlTable checkQcSource(long beId, long tranId, String tranType) {
        String sql = "call check_qc_source("+ beId +","+ tranId +",'" + tranType + "')";
        SqlTable myTable = CawDs.getResult(sql);
        if (myTable != null && myTable.size() > 0) {
            SqlTable retTable = myTable.genEmptyTable();
            Map<String, Integer> keyMap = new HashMap<>();
            // SqlTable rows are read 1-based here, as in the other methods of this bean.
            for (int rec = 1; rec <= myTable.size(); rec++) {
                String key = myTable.getValueStr(rec, "sourceType") + "^v^"
                        + myTable.getValueStr(rec, "sourceId") + "^v^"
                        + myTable.getValueStr(rec, "proId") + "^v^"
                        + myTable.getValueStr(rec, "sourceLot");
                if (!keyMap.containsKey(key)) {
                    int i = SqlTableLib.copyRow(rec, myTable, retTable);
                    keyMap.put(key, i);
                }
            }

            return retTable;
        }
        return null;
    }

    // Needs the module registered under tranType to have a mainFooter parameter, which names the
    // footer table passed to QCChecker; without it the list is empty. The result lists the row of
    // each locator in the returned message, in locator order, and duplicates are not removed.
    public List<Integer> checkQcRequired(long beId, long tranId, String tranType, SqlTable chkTable) {
        List<Integer> retList = new ArrayList<>();
        Module module = CawGlobal.getModule(tranType);
        if (module != null && module.getParam().containsKey("mainFooter")) {
            String chkTableName = ConvertLib.toString(module.getParam().get("mainFooter"));

            CheckMsg msg = QCChecker.checkQcRequired(true, tranType, tranId, chkTableName, chkTable);

            if (msg != null && msg.getLocators().size() > 0) {
                for (MsgLocator ltor: msg.getLocators()) {
                    retList.add(ltor.getRow());
                }
            }

        }

        return retList;
    }

}
