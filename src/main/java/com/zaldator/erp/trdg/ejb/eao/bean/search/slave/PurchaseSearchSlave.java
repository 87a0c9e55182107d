/*
 * Adds the extra columns that purchase document lookups need and reshapes some of their results.
 * beforeDatalookup first lets OutstrandingSlaveUtil append its condition for every search, then
 * picks a field set by search name. The header searches multipo, multivqu, multian, multipret,
 * multitap and multipi get vendor, currency, flow type, staff and department columns with their
 * joined paths. Footer searches get product, lot, unit and header columns, and reference-code
 * searches get product and header keys. afterDatalookup uses those fields: it collapses
 * reference-code results to distinct hId, refCode and proId rows, and gives header results a
 * groupCoId column.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.lookup.OutstrandingSlaveUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/PurchaseSearchSlave")
@Local(SearchSlave.class)
public class PurchaseSearchSlave extends SearchSlaveAdapter {

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        String[] fields = null;
        // Only these six names are deduplicated; venRefCode and venRefCode1 also fetch proId, but
        // their rows pass through unchanged.
        if (stSearch.equals("poRefCode")
            || stSearch.equals("anRefCode")
            || stSearch.equals("vquRefCode")
            || stSearch.equals("pretRefCode")
            || stSearch.equals("piRefCode")
            || stSearch.equals("asiRefCode")) {
            fields = new String[] { "hId", "refCode", "proId"};
        }

        // Skipped when the search is not one of the six or the table has no rows, so the result
        // keeps its original rows and total.
        if (!ListLib.isEmptyArray(fields) && !MacSqlTableLib.isEmptyTable(result.getResultTable())) {
            // Rows sharing hId, refCode and proId collapse into one; for example, two rows that
            // differ only in lot become a single row.
            SqlTable data = MacSqlTableLib.selectDistinctTable(result.getResultTable(), fields, true);
            // ids are renumbered 1..n after the collapse so they stay continuous, and the total
            // becomes the distinct count.
            for (int rec = 1; rec <= data.size(); rec++) {
                data.setValue(rec, "id", rec);
            }
            result.setResultTable(data);
            result.setTotalRows(data.size());
        }

        if (MacUtil.isIn(stSearch, new String[] { "multipo", "multivqu", "multian", "multipret", "multitap", "multipi" })) {
            // Adds a groupCoId column from the vendor group path requested in beforeDatalookup.
            // This runs independently of the block above, because none of these names are among
            // the six.
            result.getResultTable().addDupCol(stSearch + ".venId.ven.groupCoId", "groupCoId");
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();
        // Runs for every search name before any field is added, whichever branch follows.
        OutstrandingSlaveUtil.appendOutIdsCond(param, this.getClass().getName());

        if ("multipo".equals(stSearch) || "multivqu".equals(stSearch) || "multian".equals(stSearch)
            || "multipret".equals(stSearch) || "multitap".equals(stSearch) || "multipi".equals(stSearch)) {

            param.addExtraField("viewCode");
            param.addExtraField("venId");
            param.addExtraField("curId");
            param.addExtraField("code");
            param.addExtraField("rate");
            param.addExtraField("flowTypeId");
            param.addExtraField("completed");
            param.addExtraField("staffId");
            param.addExtraField("cnDeptId");
            param.addExtraField("manId");
            param.addExtraField("position");
            param.addExtraField("virDeptId");

            // Joined paths are prefixed with the search name, for example
            // "multipo.venId.ven.code", so each header search reads its own vendor, currency, flow
            // type, staff and department columns.
            param.addExtraField(stSearch + ".venId.ven.id");
            param.addExtraField(stSearch + ".venId.ven.code");
            param.addExtraField(stSearch + ".venId.ven.groupCoId");
            param.addExtraField(stSearch + ".curId.cur.id");
            param.addExtraField(stSearch + ".curId.cur.code");
            param.addExtraField(stSearch + ".curId.cur.desc");
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.id");
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.code");
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.desc");
            param.addExtraField(stSearch + ".staffId.staff.id");
            param.addExtraField(stSearch + ".staffId.staff.code");
            param.addExtraField(stSearch + ".staffId.staff.desc");
            param.addExtraField(stSearch + ".cnDeptId.dept.id");
            param.addExtraField(stSearch + ".cnDeptId.dept.code");
            param.addExtraField(stSearch + ".cnDeptId.dept.desc");
            param.addExtraField(stSearch + ".virDeptId.virdept.id");
            param.addExtraField(stSearch + ".virDeptId.virdept.code");
            param.addExtraField(stSearch + ".virDeptId.virdept.desc");
            param.addExtraField(stSearch + ".manId.vent.man");

            // Only multian also fetches the location and its joined columns.
            if ("multian".equals(stSearch)) {
                param.addExtraField("locId");
                param.addExtraField(stSearch + ".locId.loc.id");
                param.addExtraField(stSearch + ".locId.loc.code");
                param.addExtraField(stSearch + ".locId.loc.desc");
                param.addExtraField(stSearch + ".locId.loc.locTypeId");
            }

        } else if ("pofooter".equals(stSearch) || "vqufooter".equals(stSearch) || "anfooter".equals(stSearch)
            || "pretfooter".equals(stSearch) || "pifooter".equals(stSearch)) {

            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("hId");
            param.addExtraField("unitId");
            param.addExtraField("completed");
            param.addExtraField(stSearch + ".unitId.price.id");
            param.addExtraField(stSearch + ".unitId.price.unitId.unit.code");

            // The header name is derived from the footer name: "pofooter" gives "po", so the path
            // becomes "pofooter.hId.multipo.id". This relies on every name in this branch
            // containing "footer".
            String multiStr = stSearch.substring(0, stSearch.indexOf("footer"));
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".id");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".flowTypeId");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".virDeptId");

        } else if ("piloadvendnno".equals(stSearch)) {
            param.addExtraField("venId");

        } else if (stSearch.equals("vquRefCode")) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("vqufooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("vqufooter.hId.multivqu.id");
        } else if (stSearch.equals("poRefCode")) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("pofooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("pofooter.hId.multipo.id");
        } else if ("anRefCode".equals(stSearch)) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("anfooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("anfooter.hId.multian.id");
        } else if ("pretRefCode".equals(stSearch)) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("pretfooter.proId.pro.id");
            param.addExtraField("hId");
            // This search joins its header through pretven rather than a multi-prefixed name.
            param.addExtraField("pretfooter.hId.pretven.id");
        } else if ("piRefCode".equals(stSearch)) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("pifooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("pifooter.hId.multipi.id");
        } else if ("venRefCode".equals(stSearch) || "venRefCode1".equals(stSearch)) {
            param.addExtraField("proId");
            param.addExtraField("venreft.proId.pro.id");
            param.addExtraField("venreft.hId.mainvenref.venId");
        } else if ("asiRefCode".equals(param.getStSearch())) {
            // asiRefCode takes the same field set as the other reference-code searches, read
            // through asifooter.
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("asifooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("asifooter.hId.multiasi.id");
        }
    }
}
