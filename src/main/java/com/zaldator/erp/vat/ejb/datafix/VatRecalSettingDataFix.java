/*
 * Fills in the VAT group and priority of saved formulas that still have both set to zero, taking
 * the values from the default formulas in the cache "vat_vatConfigDefFormula". The database rows
 * are changed first, in one batch of update statements. Then the cached per-business-entity
 * formula maps are changed the same way for each beId listed in vatrecalsetting. getRange
 * schedules the fix for after server start-up. The result is the row count that runUpdate reports,
 * -1 if the batch fails, or 0 when the default cache is absent.
 */
package com.zaldator.erp.vat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class VatRecalSettingDataFix extends DataFixAdapter {

    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    public int run() {

        int count = 0;

        StringBuilder updateStr = new StringBuilder();

        // Nothing is done and 0 is returned when the default-formula cache does not exist.
        if (CawCache.isCacheExist("vat_vatConfigDefFormula")) {

            Ehcache cache = CawCache.getCache("vat_vatConfigDefFormula");

            if (cache != null) {
                List<String> keys = cache.getKeys();

                for (String key : keys) {
                    VatFormula formula = (VatFormula) CawCache.getObject("vat_vatConfigDefFormula", key);

                    String footerType = formula.getfType();
                    String fieldChanged = formula.getsField();
                    String fieldRecal = formula.geteField();
                    // Each default formula adds one update statement, and all of them go into one
                    // string separated by semicolons. The zero checks on vatGroup and vatPriority
                    // limit each update to rows not yet given values, so a second run leaves
                    // values that were already set alone.
                    updateStr.append(" update vatformula");
                    updateStr.append(" set vatGroup = " + formula.getGroup());
                    updateStr.append(", vatPriority = " + formula.getPriority());
                    updateStr.append(" where footerType = '" + footerType + "'");
                    updateStr.append(" and fieldChanged = '" + fieldChanged + "'");
                    updateStr.append(" and fieldRecal = '" + fieldRecal + "'");
                    updateStr.append(" and vatGroup = 0");
                    updateStr.append(" and vatPriority = 0");
                    updateStr.append(";");
                }
            }

            // With no keys the batch is empty and no update runs. If the batch fails, -1 is
            // returned before the cache step, so the cached maps are left as they were.
            if (updateStr.length() > 0) {
                try {
                    count = CawDs.runUpdate(updateStr.toString());
                } catch (SQLException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            StringBuilder beStr = new StringBuilder();

            // Only business entities that have a recalc-setting row get their cached formula maps
            // changed.
            beStr.append(" select beId from vatrecalsetting where id != 0;");

            SqlTable beTable = CawDs.getResult(beStr.toString());

            if (beTable != null && beTable.size() > 0) {

                for (int i : beTable) {

                    long beId = beTable.getLong(i, "beId");

                    Map<String, VatFormula> beFormula = (Map<String, VatFormula>) CawCache.getObject("vat_vatConfigBeFormula", beId);

                    for (String code : beFormula.keySet()) {
                        VatFormula beFormulaObj = beFormula.get(code);

                        // An entry is filled only when group and priority are both zero. Its
                        // default is looked up by the same key, and entries that have no default
                        // keep their zeros.
                        if (beFormulaObj.getGroup() == 0 && beFormulaObj.getPriority() == 0) {

                            VatFormula defFormulaObj = (VatFormula) CawCache.getObject("vat_vatConfigDefFormula", code);

                            if (defFormulaObj != null) {
                                beFormulaObj.setGroup(defFormulaObj.getGroup());
                                beFormulaObj.setPriority(defFormulaObj.getPriority());
                            }
                        }
                    }

                    // Writes the map back into the per-business-entity cache under the same beId.
                    CawCache.putObject("vat_vatConfigBeFormula", beId, beFormula);
                }
            }
        }
        // Counts only database rows; the cache changes are not included.
        return count;
    }
}
