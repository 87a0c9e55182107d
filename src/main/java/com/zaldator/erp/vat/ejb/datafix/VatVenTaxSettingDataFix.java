/*
 * Moves the condition data of the ven tax settings into ventaxcond. ventaxsetting is read in full
 * first, and the fix runs only when that table has both condFormula and condDesc columns. For each
 * distinct hId whose rows carry a non-empty condition, the ven entity is loaded. Each of its
 * conditioned rows gets a running footerKey, written back to ventaxsetting and used as the key of
 * a new ventaxcond row. All updates go out in one batch, followed by a single multi-row insert.
 */
package com.zaldator.erp.vat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;

public class VatVenTaxSettingDataFix extends DataFixAdapter {

    /**
     * Kept as a field and added to by run(), so its value carries over if run() is called again on
     * the same instance.
     */
    private int count = 0;

    public int run() {

        StringBuilder sb = new StringBuilder();
        sb.append("select *");
        sb.append(" from ventaxsetting");
        sb.append(";");

        SqlTable chkVen = CawDs.getResult(sb.toString());

        // When either column is missing, no change is made and the current count, 0 on a first
        // run, is returned.
        if (chkVen.isFieldExist("condFormula") && chkVen.isFieldExist("condDesc")) {
            // The condition is true for rows whose condFormula is null or equals the and-mode
            // formula with an empty criteria list. action() applies it to chkVen before the
            // distinct hIds are taken, so only headers with a real condition are loaded below.
            TableDeleteAdapter delete = new TableDeleteAdapter(chkVen) {
                public boolean condition() {
                    return chkVen.getString(this.srcRow, "condFormula") == null
                            || chkVen.getString(this.srcRow, "condFormula").equals("{\"mode\":\"and\",\"criterias\":[]}");
                }
            };
            delete.action();

            SqlTable distHId = MacSqlTableLib.selectDistinctTable(chkVen, "hId");

            SqlEntityEAOLocal entityEao = null;
            try {
                entityEao = JNDILocator.getInstance().lookupEJB(SqlEntityEAO.class, SqlEntityEAOLocal.class);
            } catch (Exception e) {
                CawLog.error(e);
            }

            StringBuilder upStr = new StringBuilder();
            StringBuilder inStr = new StringBuilder();
            StringBuilder valStr = new StringBuilder();

            // All new rows share one insert statement. iRev is 1, itemNo is the padded '     1'
            // and the module column is 'ven'; only the footerKey and the copied values change from
            // row to row.
            inStr.append(" insert into ventaxcond (iRev,hId,itemNo,footerKey,ce01Module,taxCodeId,taxRate,condDesc,condFormula)");
            inStr.append(" values ");

            if (distHId != null && distHId.size() > 0) {
                for (int i : distHId) {
                    // Numbering restarts for every hId, so each header's first conditioned row
                    // gets footerKey 1.
                    int footerKey = 0;

                    SeReadParam readParam = new SeReadParam("ven");
                    readParam.setEntityId(distHId.getLong(i, "hId"));
                    // Rows come from the loaded entity, not from chkVen, so the empty-condition
                    // test is repeated on them.
                    SqlEntity entity = entityEao.loadEntity(readParam);
                    SqlTable ventaxsetting = entity.getData("ventaxsetting");

                    for (int j : ventaxsetting) {
                        if (!StringLib.isEmpty(ventaxsetting.getString(j, "condFormula"))
                                && !ventaxsetting.getString(j, "condFormula").equals("{\"mode\":\"and\",\"criterias\":[]}")) {
                            footerKey++;
                            upStr.append(" update ventaxsetting");
                            // padl widens the number to six characters with leading spaces. For
                            // example, the third conditioned row of a header gives 3, stored as '
                            // 3', and the same text goes into the matching ventaxcond row.
                            upStr.append(" set footerKey = '" + StringLib.padl(footerKey + "", 6, ' ') + "'");
                            upStr.append(" where id = " + ventaxsetting.getLong(j, "id"));
                            upStr.append(";");

                            valStr.append("(");
                            valStr.append("1," + distHId.getLong(i, "hId") + ",'     1','" + StringLib.padl(footerKey + "", 6, ' ') + "'");
                            valStr.append(",'ven'," + ventaxsetting.getLong(j, "taxCodeId") + "," + ventaxsetting.getDouble(j, "taxRate"));
                            // Free text is escaped; a null value is written as an empty text.
                            valStr.append(",'" + quoteSqlText(ventaxsetting.getString(j, "condDesc")) + "','" + quoteSqlText(ventaxsetting.getString(j, "condFormula")) + "'");
                            valStr.append("),");
                        }
                    }
                }

                if (valStr.length() > 0) {
                    // Drops the comma that follows the last values group.
                    valStr.deleteCharAt(valStr.length() - 1);
                    inStr.append(valStr);

                    try {
                        // The footerKey updates run before the insert. Any SQLException sets the
                        // count to -1, even when the update batch has already gone through.
                        this.count += CawDs.runUpdate(upStr.toString());
                        this.count += CawDs.runUpdate(inStr.toString());
                    } catch (SQLException e) {
                        e.printStackTrace();
                        this.count = -1;
                    }
                }
            }
        }
        return this.count;
    }

    /**
     * Used for the description and formula texts, which are placed inside single quotes in the
     * insert.
     */
    private static String quoteSqlText(String value) {
        return StringLib.replaceSqlStr(value);
    }
}
