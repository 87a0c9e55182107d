/*
 * Writes a target order id and lot, whose column names the caller supplies, back through chains of
 * source documents. updateSourceOrderIdLot runs asynchronously. It serialises the current footer
 * to XML and calls the caller-named procedure with a last argument of 0. The rows that procedure
 * returns go to updateNextLevel. That method groups them by tranType and tranId, updates each
 * document's footer table and raises its main table's iRev, then calls the same procedure with 1
 * and recurses on the result. deleteSourceOrderRecord separately removes one transaction's rows
 * from a given table.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;
import com.zaldator.logging.CawLog;

import javax.ejb.Asynchronous;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/SourceOrderEJB")
@Local(SourceOrderLocal.class)
public class SourceOrderEJB implements SourceOrderLocal {

    /**
     * Because the method is asynchronous and void, the caller does not wait while levels are
     * updated.
     */
    @Asynchronous
    @Override
    public void updateSourceOrderIdLot(Long beId, SqlTable footer, String curTranType,
            Long curTranId, String tarIdField, String tarLotField, String procName) {

        // The XML carries proId, lot, the two target fields and the three source fields. This
        // first call passes 0 as its last argument, while every later level passes 1.
        String sql = "call " + procName + "(" + curTranId + ", '" + curTranType
                + "', '" + MacXMLUtil.buildXmlString(footer, new String[] { "proId", "lot",
                        tarIdField, tarLotField, "sourceType", "sourceId",
                        "sourceLot" })
                + "', 0)";

        SqlTable nextUpdate = CawDs.getSqlResult(sql);
        updateNextLevel(nextUpdate, tarIdField, tarLotField, procName);

    }

    public void updateNextLevel(SqlTable data, String tarIdField, String tarLotField,
            String procName) {

        // Recursion stops when the procedure returns null or no rows.
        if (data == null || data.size() <= 0)
            return;

        // Distinct tranType/tranId pairs give each source document one batch of statements and a
        // single iRev increment. SqlTable rows are indexed from 1.
        SqlTable orderList = MacSqlTableLib.selectDistinctTable(data,
                new String[] { "tranType", "tranId" });
        for (int i = 1; i <= orderList.size(); i++) {
            String tranType = orderList.getString(i, "tranType");
            long tranId = orderList.getLong(i, "tranId");
            StringBuffer updateSql = new StringBuffer();
            // orderFooter collects copies of only the rows updated for this document; those rows
            // alone are passed to the next level.
            SqlTable orderFooter = data.genEmptyTable();

            // If no module matches tranType, or the module has no mainFooter parameter, updateSql
            // stays empty, so nothing runs or propagates for that document.
            Module module = CawGlobal.getModule(tranType);
            if (module != null) {
                String mainName = module.getMainTable();
                String footerName = ConvertLib.toString(module.getParam().get("mainFooter"));
                if (!footerName.isEmpty()) {
                    // The footer table's data dictionary is read from ddCache. If it lacks either
                    // target column, the whole document is skipped, including its iRev increment.
                    DdTable table = (DdTable) CawCache.getObject("ddCache",
                            footerName);
                    if (!table.getColumn().containsKey(tarIdField)
                            || !table.getColumn().containsKey(tarLotField))
                        continue;

                    // reDelivery columns are written only when the footer has a reDelivery column.
                    // A soId target sets the type 'oldso', a poId target sets 'po', and any other
                    // target field leaves them untouched.
                    boolean upReDelivery = table.getColumn()
                            .containsKey("reDelivery");
                    // Each matching row adds one update keyed by hId, proId and lot, ending in a
                    // semicolon so the batch runs as one script. At least one row always matches,
                    // because orderList was built from data.
                    for (int j = 1; j <= data.size(); j++) {
                        if (tranType.equals(data.getString(j, "tranType"))
                                && data.getLong(j, "tranId") == tranId) {
                            long tarId = data.getLong(j, tarIdField);
                            String tarLot = data.getString(j, tarLotField);
                            updateSql.append(" update " + footerName + " a");
                            updateSql.append(" set a." + tarIdField + "=" + tarId);
                            updateSql.append(" , a." + tarLotField + "='" + tarLot
                                    + "'");

                            if (upReDelivery && "soId".equals(tarIdField)) {
                                updateSql.append(" , a.reDeliveryType='oldso'");
                                updateSql.append(" , a.reDeliveryId=" + tarId);
                                updateSql.append(" , a.reDeliveryLot='" + tarLot
                                        + "'");
                            } else if (upReDelivery && "poId".equals(tarIdField)) {
                                updateSql.append(" , a.reDeliveryType='po'");
                                updateSql.append(" , a.reDeliveryId=" + tarId);
                                updateSql.append(" , a.reDeliveryLot='" + tarLot
                                        + "'");
                            }

                            updateSql.append(" where a.hId = " + tranId);
                            updateSql.append(" and a.proId = "
                                    + data.getLong(j, "proId"));
                            updateSql.append(" and a.lot = '"
                                    + data.getString(j, "lot") + "';");
                            SqlTableLib.copyRow(j, data, orderFooter);
                        }
                    }
                    updateSql.append(
                            "update " + mainName + " a set a.iRev = a.iRev + 1 where a.id = " + tranId + ";");

                }
            }

            // A failed batch is logged and stops propagation for this document only; the loop
            // continues with the next document.
            boolean status = !updateSql.toString().isEmpty();
            if (status) {
                try {
                    CawDs.runUpdate(updateSql.toString());
                } catch (Exception e) {
                    CawLog.error(e.getMessage());
                    status = false;
                }
            }

            // propagate the updated rows to the next level of source orders
            if (status && orderFooter.size() > 0) {
                // Passes 1 as the last argument to mark a level below the first call.
                String sql = "call " + procName + "(" + tranId + ", '" + tranType
                        + "', '" + MacXMLUtil.buildXmlString(orderFooter, new String[] { "proId",
                                "lot", tarIdField, tarLotField, "sourceType", "sourceId",
                                "sourceLot" })
                        + "', 1)";

                SqlTable nextUpdate = CawDs.getSqlResult(sql);
                updateNextLevel(nextUpdate, tarIdField, tarLotField, procName);
            }

        }

    }

    @Asynchronous
    @Override
    public void deleteSourceOrderRecord(String tableName, String curType,
            Long curId) {
        StringBuffer updateSql = new StringBuffer();
        // Removes every row in tableName for this transaction type and id. Errors are only logged
        // and never reach the caller.
        updateSql.append("delete from " + tableName).append(" where tranType = '"+curType+"' and tranId = "+curId);
        try {
            CawDs.runUpdate(updateSql.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }

    }

}
