/*
 * Adds a search condition that limits a slave lookup to outstanding rows. appendOutIdsCond first
 * reuses a condition cached in the parameter's extInfo under "slaveOutSql". Otherwise it acts only
 * when the request params carry a non-empty "slaveOutSql" and their "slaveName" equals the given
 * one. In that case confirmedList turns the search name into header or footer mode, the SQL is
 * run, and the rows go to OutstrandingSlaveUtil. An empty result instead appends an always-false
 * condition and caches it, so later calls with the same parameter skip the query.
 */
package com.zaldator.erp.vehd.ejb.util;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.lookup.OutstrandingSlaveUtil;

import java.util.List;

public class VehdOutstandingSlaveUtil {

    public static void appendOutIdsCond(StParameter param, String slaveName) {
        String stSearch = param.getStSearch();
        if (param.getExtInfo().containsKey("slaveOutSql")) {
            String slaveOutSql = (String) param.getExtInfo().get("slaveOutSql");
            if (!StringLib.isEmpty(slaveOutSql)) {
                // A cached condition ends the method here, so the outstanding SQL is not run again
                // for this parameter.
                param.getAppendConds().add(MacUtil.simpleCond(slaveOutSql));
                return;
            }
        }
        if (param.getParams().containsKey("slaveOutSql")) {
            String slaveOutSql = ConvertLib.toString(param.getParams().get("slaveOutSql"));
            String runSlaveName = ConvertLib.toString(param.getParams().get("slaveName"));
            if (runSlaveName.equals(slaveName) && !StringLib.isEmpty(slaveOutSql)) {
                List<Boolean> confirmedList = confirmedList(stSearch);
                if (confirmedList != null && confirmedList.size() == 2) {
                    boolean confirmed = confirmedList.get(0);
                    boolean isHeader = confirmedList.get(1);
                    // Confirmed is false when the search name matches neither known value, and
                    // then nothing is appended.
                    if (confirmed) {
                        SqlTable outTable = CawDs.getResult(slaveOutSql);
                        if (outTable != null && outTable.size() > 0) {
                            // A "multidn" search takes the header condition and a "dnfooter"
                            // search takes the footer condition.
                            if (isHeader) {
                                OutstrandingSlaveUtil.appendHeaderCond(param, stSearch, outTable);
                            } else {
                                OutstrandingSlaveUtil.appendFooterCond(param, stSearch, outTable);
                            }
                        } else {
                            // no outstanding rows: force an always-false condition and cache it
                            slaveOutSql = " 1 =  2";
                            param.getAppendConds().add(MacUtil.simpleCond(slaveOutSql));
                            param.getExtInfo().put("slaveOutSql", slaveOutSql);
                        }
                    }
                }
            }
        }

    }

    /**
     * Always returns two elements in the order [confirmed, isHeader]: "multidn" gives [true,
     * true], "dnfooter" gives [true, false] and any other name gives [false, false]; "multidn" is
     * tested first.
     */
    private static List<Boolean> confirmedList(String stSearch) {
        List<Boolean> retList = ListLib.newList();
        boolean confirmed = false;
        boolean isHeader = false;

        if (MacUtil.isIn(stSearch, new String[]{"multidn"})) {
            isHeader = true;
            confirmed = true;
        } else if (MacUtil.isIn(stSearch, new String[]{"dnfooter"})) {
            isHeader = false;
            confirmed = true;
        }

        retList.add(confirmed);
        retList.add(isHeader);

        return retList;
    }
}
