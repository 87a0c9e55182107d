/*
 * Extends the sales document lookups with extra fields before the query and tidies their results
 * after it. beforeDatalookup first appends the outstanding-ids condition for every search. Then,
 * by search name, it adds header fields and joined code and description paths for the multi*
 * header lists and uplist, line fields for the *footer searches, and product, lot and header
 * fields for the *RefCode searches. afterDatalookup reduces the six RefCode results to distinct
 * hId, refCode and proId rows. It also copies the customer's groupCoId path into a plain groupCoId
 * column for the six multi* searches.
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

@Local(SearchSlave.class)
@Stateless(name = "ce01_trdg/SalesSearchSlave")
public class SalesSearchSlave extends SearchSlaveAdapter {

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        // Only the six names below set fields; any other search leaves fields null, so the
        // distinct step is skipped.
        String[] fields = null;
        // The match is exact, so these names are spelled as the reference-code searches
        // handled in beforeDatalookup.
        if (stSearch.equals("dnRefCode")
                || stSearch.equals("soRefCode")
                || stSearch.equals("quRefCode")
                || stSearch.equals("siRefCode")
                || stSearch.equals("sretRefCode")
                || stSearch.equals("asoRefCode")) {
            fields = new String[]{"hId", "refCode", "proId"};
        }
        if (!ListLib.isEmptyArray(fields)) {
            final boolean isLUL = true;
            // An empty or missing result is left as it is. Otherwise the table is replaced by its
            // distinct rows on the three fields, ids are renumbered 1 to n and the total becomes
            // n; e.g. three rows sharing hId, refCode and proId become one row and count once.
            if (!MacSqlTableLib.isEmptyTable(result.getResultTable())) {
                SqlTable data = MacSqlTableLib.selectDistinctTable(result.getResultTable(), fields, isLUL);
                for (int rec = 1; rec <= data.size(); rec++) {
                    data.setValue(rec, "id", rec);
                }
                result.setResultTable(data);
                result.setTotalRows(data.size());
            }
        }
        // Only the six multi* header searches get the copy; uplist loads the same groupCoId path
        // but is not in this list. The source column is the one added in beforeDatalookup.
        if (MacUtil.isIn(stSearch, new String[]{"multiso", "multiqu", "multidn", "multisret", "multitar", "multisi"})) {
            result.getResultTable().addDupCol(stSearch + ".cusId.cus.groupCoId", "groupCoId");
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();
        // Runs before any name check, so every search handled here gets the condition, keyed by
        // this class's name.
        OutstrandingSlaveUtil.appendOutIdsCond(param, getClass().getName());
        // Header list searches: each name also serves as the prefix of its joined paths, e.g.
        // multiso gives multiso.cusId.cus.code.
        if ("multiso".equals(stSearch)
                ||"multiqu".equals(stSearch)
                ||"multidn".equals(stSearch)
                ||"multisret".equals(stSearch)
                ||"multitar".equals(stSearch)
                ||"multisi".equals(stSearch)
                ||"uplist".equals(stSearch)) {
            param.addExtraField("viewCode");
            param.addExtraField("cusId");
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
            // Each joined path starts with the search name and a field of the row, followed by a
            // table name and the column read from it.
            param.addExtraField(stSearch + ".cusId.cus.id");
            param.addExtraField(stSearch + ".cusId.cus.code");
            param.addExtraField(stSearch + ".cusId.cus.groupCoId");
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
            param.addExtraField(stSearch + ".manId.cust.man");
            // shipMark is added for multiso, multidn and multisi only; uplist instead gets its
            // price type fields.
            if ("multiso".equals(stSearch) || "multidn".equals(stSearch) || "multisi".equals(stSearch)) {
                param.addExtraField("shipMark");
            } else if ("uplist".equals(stSearch)) {
                param.addExtraField("upTypeId");
                param.addExtraField(stSearch + ".upTypeId.pricetype.id");
                param.addExtraField(stSearch + ".upTypeId.pricetype.code");
                param.addExtraField(stSearch + ".upTypeId.pricetype.desc");
                param.addExtraField("rate");
            }
            // multidn alone also loads its location and its location type id.
            if ("multidn".equals(stSearch)) {
                param.addExtraField("locId");
                param.addExtraField(stSearch + ".locId.loc.id");
                param.addExtraField(stSearch + ".locId.loc.code");
                param.addExtraField(stSearch + ".locId.loc.desc");
                param.addExtraField(stSearch + ".locId.loc.locTypeId");
            }
        } else if ("sofooter".equals(stSearch)
                || "qufooter".equals(stSearch)
                || "dnfooter".equals(stSearch)
                || "sretfooter".equals(stSearch)
                || "sifooter".equals(stSearch)) {
            // Line searches: each loads product, lot, header id, unit and completed, plus the unit
            // code reached through the price table.
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("hId");
            param.addExtraField("unitId");
            param.addExtraField("completed");
            param.addExtraField(stSearch + ".unitId.price.id");
            param.addExtraField(stSearch + ".unitId.price.unitId.unit.code");
            // document prefix before "footer", e.g. "so" for "sofooter"
            String multiStr = stSearch.substring(0, stSearch.indexOf("footer"));
            // The prefix builds the header path, e.g. dnfooter gives dnfooter.hId.multidn.id,
            // tying each line to its multi* header.
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".id");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".flowTypeId");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".virDeptId");
            // shipMark and the product's inventoryItem path are added only for sofooter, dnfooter
            // and sifooter.
            if ("sofooter".equals(stSearch) || "dnfooter".equals(stSearch) || "sifooter".equals(stSearch)) {
                param.addExtraField("shipMark");
                param.addExtraField(stSearch + ".proId.proco.inventoryItem");
            }
        } else if ("quRefCode".equals(param.getStSearch())) {
            // Each RefCode branch loads proId, lot and hId plus the joined product and header ids
            // from its own footer search. hId and proId are two of the three fields that
            // afterDatalookup makes distinct.
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("qufooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("qufooter.hId.multiqu.id");
        } else if ("soRefCode".equals(param.getStSearch())) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("sofooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("sofooter.hId.multiso.id");
        } else if ("dnRefCode".equals(param.getStSearch())) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("dnfooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("dnfooter.hId.multidn.id");
        } else if ("sretRefCode".equals(param.getStSearch())) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("sretfooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("sretfooter.hId.multisret.id");
        } else if ("siRefCode".equals(param.getStSearch())) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("sifooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("sifooter.hId.multisi.id");
        } else if ("cusRefCode".equals(stSearch) || "cusRefCode1".equals(stSearch)) {
            // cusRefCode and cusRefCode1 read from cusreft and take cusId through maincusref.
            // Neither is in the distinct list of afterDatalookup, so their rows are not reduced.
            param.addExtraField("proId");
            param.addExtraField("cusreft.proId.pro.id");
            param.addExtraField("cusreft.hId.maincusref.cusId");
        } else if ("asoRefCode".equals(param.getStSearch())) {
            // asoRefCode follows the same pattern as the other RefCode branches, using asofooter
            // and multiaso.
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("asofooter.proId.pro.id");
            param.addExtraField("hId");
            param.addExtraField("asofooter.hId.multiaso.id");
        }
    }
}
