/*
 * Adjusts product and lot-number searches before and after they run: beforeDatalookup picks extra
 * result fields by search name, and afterDatalookup fills the columns a line needs from the rows
 * that come back. For lot searches with full stock parameters, beforeDatalookup calls a stored
 * procedure for per-lot available stock. It turns that stock into id filters appended to the
 * search and stores the table as the "lotnoTable" param. afterDatalookup then adds message,
 * quantity and unit columns, taking quantities from lotnoTable or from per-row SQL functions. The
 * bean keeps no fields, so the two calls share state only through the same StParameter, and
 * lotnoTable exists only if beforeDatalookup ran first.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Exposed as a local SearchSlave stateless bean under this name; every value it works on arrives
 * through the StParameter or SearchResult of the call.
 */
@Stateless(name = "ce01_trdg/ProSearchSlave")
@Local(value = SearchSlave.class)
public class ProSearchSlave extends SearchSlaveAdapter {


    /**
     * Public no-argument constructor, which the EJB container needs to create a stateless bean.
     */
    public ProSearchSlave() {
    }

    /**
     * Makes a value usable inside a single-quoted SQL literal by doubling backslashes and single
     * quotes, e.g. O'Neil becomes O''Neil and a\b becomes a\\b; String.valueOf turns a null into
     * the text "null" rather than throwing.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Rebuilds a comma-separated id list with each piece trimmed and passed through
     * ConvertLib.toLong, so only numbers reach the IN clause, e.g. " 12, 7" becomes "12,7"; a null
     * argument throws NullPointerException at split.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(ConvertLib.toLong(id.trim()));
        }
        return sb.toString();
    }

    /**
     * Post-processes the rows of a finished search; for lot searches it reads the params set by
     * beforeDatalookup, so both must see the same StParameter.
     */
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        // A product picked for a line gives the line its basic description (bDesc): the product's.
        SqlTable proTable = result.getResultTable();
        // The copy is made only when desc exists and bDesc does not, so a table that already has
        // bDesc, or one that passes through here twice, keeps its existing values.
        if (MacUtil.isIn(stSearch, "salesPro", "approvedSalesPro", "purPro", "approvedPurPro", "stkPro", "stPro",
                "salesProWithAcc", "purProWithAcc") && proTable != null && proTable.isFieldExist("desc")
                && !proTable.isFieldExist("bDesc")) {
            proTable.addDupCol("desc", "bDesc");
        }

        // Each lot search name listed here matches the lot branch of beforeDatalookup, which added
        // the extra fields and possibly lotnoTable read below.
        if (MacUtil.isIn(stSearch, "lotcost", "lotcostDup", "lotcostNs", "lotcostNsDup", "lotnoAll",
                "lotcostDual", "lotcostDupDual", "lotcostNsDual", "lotcostNsDupDual")) {

            SqlTable myTable = result.getResultTable();
            // Returning before any addField means a search with no result table gets none of the
            // lot columns.
            if (myTable == null) {
                return;
            }

            // Only the four names ending in Dual get the dual-unit columns, the dual-unit query
            // and the dual stock function below.
            boolean showDualUnit = MacUtil.isIn(stSearch, "lotcostDual", "lotcostDupDual",
                    "lotcostNsDual", "lotcostNsDupDual");

            // These columns start empty for every row and are filled in the row loop; a row whose
            // product has no basic unit, or whose stock lookup returns nothing, keeps an empty
            // value.
            myTable.addField(new SqlTableField("tranMess", String.class));
            myTable.addField(new SqlTableField("lotQty", Double.class));
            myTable.addField(new SqlTableField("unitCode", String.class));
            myTable.addField(new SqlTableField("basicUnitId", Long.class));
            if (showDualUnit) {
                myTable.addField(new SqlTableField("lotDualQty", Double.class));
                myTable.addField(new SqlTableField("dualUnitCode", String.class));
                myTable.addField(new SqlTableField("basicDualUnitId", Long.class));
            }


            // A proId param does two jobs: as text it is the product list for the unit queries,
            // and as a number it is the fallback for rows whose own proId is 0.
            String proIds = "";
            long paramProId = 0L;
            if (param.getParams().get("proId") != null) {
                proIds = param.getParams().get("proId").toString();
                paramProId = ConvertLib.toLong(param.getParams().get("proId"));
            }

            // Lookups keyed by product id, filled from the unit queries; if a product yields
            // several rows, put overwrites, so the last row read wins.
            Map<Long, String> dualUnitMap = new HashMap<>();
            Map<Long, Long> basicDualUnitMap = new HashMap<>();
            Map<Long, String> unitMap = new HashMap<>();
            Map<Long, Long> basicUnitMap = new HashMap<>();
            if (myTable != null && myTable.size() > 0) {

                // Without a proId param, the list is built from every row's proId, e.g. rows with
                // products 5, 5 and 9 give "5,5,9"; repeats do no harm inside IN.
                if (StringLib.isEmpty(proIds) ) {
                    for (int i = 1; i <= myTable.size(); i++) {
                        if (!StringLib.isEmpty(proIds)) {
                            proIds += ",";
                        }
                        proIds += myTable.getLong(i, "proId");
                    }
                }

                // Basic-unit query: joins each product to its price row flagged basicUnit = 1 and
                // that row's unit, giving the price row id as basicUnitId and the unit code.
                StringBuilder sb = new StringBuilder();
                sb.append("select a.id as proId, b.id as basicUnitId, c.code as unitCode");
                sb.append(" from pro a, price b, unit c ");
                sb.append(" where a.id in (" + toIdList(proIds) + ")");
                sb.append(" and a.id = b.hId and b.basicUnit = 1 and b.unitId = c.id;");

                SqlTable unitTable = CawDs.getResult(sb.toString());
                if (unitTable != null && unitTable.size() > 0) {
                    for(int rec : unitTable) {
                        long proId = unitTable.getLong(rec, "proId");
                        String unitCode = unitTable.getString(rec, "unitCode");
                        long basicUnitId = unitTable.getLong(rec, "basicUnitId");


                        unitMap.put(proId, unitCode);
                        basicUnitMap.put(proId, basicUnitId);
                    }
                }

                // Same query shape against produalunit to find each product's basic dual unit; it
                // runs only for Dual searches, so the dual maps stay empty otherwise.
                if (showDualUnit) {
                    sb = new StringBuilder();
                    sb.append("select a.id as proId, b.id as basicUnitId, c.code as unitCode");
                    sb.append(" from pro a, produalunit b, unit c ");
                    sb.append(" where a.id in (" + toIdList(proIds) + ")");
                    sb.append(" and a.id = b.hId and b.basicUnit = 1 and b.unitId = c.id;");

                    SqlTable dualUnitTable = CawDs.getResult(sb.toString());
                    if (dualUnitTable != null && dualUnitTable.size() > 0) {
                        for(int rec : dualUnitTable) {
                            long proId = dualUnitTable.getLong(rec, "proId");
                            String unitCode = dualUnitTable.getString(rec, "unitCode");
                            long basicUnitId = dualUnitTable.getLong(rec, "basicUnitId");


                            dualUnitMap.put(proId, unitCode);
                            basicDualUnitMap.put(proId, basicUnitId);
                        }
                    }
                }

            }


            // Rows are numbered from 1 to size, as in the other SqlTable loops here.
            for (int i = 1; i <= myTable.size(); i++) {

                // The message comes from the nav menu entry for the row's tranType when one
                // exists; otherwise tranType itself is used as the message key.
                MenuItemConfig menu = CawGlobal.getNavMenu(myTable.getValueStr(i, "tranType"));
                if (menu != null) {
                    myTable.setValue(i, "tranMess", CawGlobal.getMess(menu.getMessCode()));
                } else {
                    myTable.setValue(i, "tranMess", CawGlobal.getMess(myTable.getValueStr(i, "tranType")));
                }

                // A beId column on the row takes precedence over the beId of the search
                // parameters, so each row's stock is computed for its own entity.
                long beId = param.getBeId();
                if (myTable.isFieldExist("beId")) {
                    beId = myTable.getLong(i, "beId");
                }

                long lotNoId = myTable.getLong(i, "id");

                // A row with proId 0 takes the product from the param and has it written back, so
                // the unit lookups and stock calls use that product; with no param this stays 0.
                long proId = myTable.getLong(i, "proId");
                if (proId == 0L) {
                    proId = paramProId;
                    myTable.setValue(i, "proId", proId);
                }

                // containsKey leaves the unit columns untouched for products the query did not
                // return, rather than writing null.
                if (unitMap.containsKey(proId)) {
                    myTable.setValue(i, "unitCode", unitMap.get(proId));
                }
                if (basicUnitMap.containsKey(proId)) {
                    myTable.setValue(i, "basicUnitId", basicUnitMap.get(proId));
                }

                if (showDualUnit) {
                    if (dualUnitMap.containsKey(proId)) {
                        myTable.setValue(i, "dualUnitCode", dualUnitMap.get(proId));
                    }
                    if (basicDualUnitMap.containsKey(proId)) {
                        myTable.setValue(i, "basicDualUnitId", basicDualUnitMap.get(proId));
                    }

                    // Dual stock is computed only when a locId param is present. It calls
                    // calc_dual_locstk with entity, transaction type and id, as-at date, location,
                    // product and lot, and stores the first row's qty. Numeric params go through
                    // toLong, and text params through sqlText.
                    if (param.getParams().get("locId") != null) {
                        String tranType = ConvertLib.toString(param.getParams().get("tranType"));
                        String tranId = ConvertLib.toString(param.getParams().get("tranId"));
                        String asAt = ConvertLib.toString(param.getParams().get("asAt"));
                        String locId = ConvertLib.toString(param.getParams().get("locId"));
                        String sql = "select calc_dual_locstk(" + beId + ", '" + sqlText(tranType) + "', " +
                                ConvertLib.toLong(tranId) + ", '" + sqlText(asAt) + "', " + ConvertLib.toLong(locId) + ", " + proId + ", " + lotNoId + ") as qty";

                        MacQuery query = new MacQuery(sql);
                        query.setPrintSql(false);

                        SqlTable data = CawDs.getResult(query);
                        if (data != null && data.size() > 0) {
                            myTable.setValue(i, "lotDualQty", data.getValue(1, "qty"));
                        }
                    }
                }

                // lotnoTable is added to the params in beforeDatalookup
                if (param.getParams().size() >= 9) {
                    SqlTable lotnoTable = (SqlTable)param.getParams().get("lotnoTable");
                    if (lotnoTable != null && lotnoTable.size() > 0) {
                        // Each row is matched to the lot table by lot id, and the row takes that
                        // lot's phy quantity; this scans the whole lot table for every row, and a
                        // later match overwrites an earlier one.
                        for (int j=1; j<=lotnoTable.size(); j++) {
                            if (myTable.getLong(i, "id") == lotnoTable.getLong(j, "lotNoId")) {
                                myTable.setValue(i, "lotQty", lotnoTable.getValueNum(j, "phy"));
                            }
                        }
                    }
                } else if (param.getParams().get("locId") != null) {
                    String tranType = param.getParams().get("tranType").toString();
                    String tranId = param.getParams().get("tranId").toString();
                    String asAt = param.getParams().get("asAt").toString();
                    String locId = param.getParams().get("locId").toString();
                    String sql = "select calc_locstkavail(" + beId + ", '" + sqlText(tranType) + "', " +
                            ConvertLib.toLong(tranId) + ", '" + sqlText(asAt) + "', " + ConvertLib.toLong(locId) + ", " + proId + ", " + lotNoId + ") as qty";

                    MacQuery query = new MacQuery(sql);
                    query.setPrintSql(false);

                    SqlTable data = CawDs.getResult(query);
                    if (data != null && data.size() > 0) {
                        myTable.setValue(i, "lotQty", data.getValue(1, "qty"));
                    }
                }
            }

        }
    }

    /**
     * Adds the extra fields each named search must return; the names are tested in order and only
     * the first matching branch runs.
     */
    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();

        // Sales and approved-sales product searches ask for description and i18n fields, several
        // price fields with currency ids and unit code, and proco lot, location and dual-unit or
        // catch-weight settings.
        if (MacUtil.isIn(stSearch, "salesPro", "approvedSalesPro")) {
            param.addExtraField("salesPro.qcRequired");
            param.addExtraField("salesPro.dDesc");
            param.addExtraField("salesPro.desc");
            param.addExtraField("salesPro.i18nField");
            param.addExtraField("salesPro.id.price.innerUnit");
            param.addExtraField("salesPro.id.price.innerQty");
            param.addExtraField("salesPro.id.price.perctn");
            param.addExtraField("salesPro.id.price.up");
            param.addExtraField("salesPro.id.price.upCurId");
            param.addExtraField("salesPro.id.price.uc");
            param.addExtraField("salesPro.id.price.ucCurId");
            param.addExtraField("salesPro.id.price.id");
            param.addExtraField("salesPro.id.price.unitId.unit.code");
            param.addExtraField("salesPro.id.proco.useLotno");
            param.addExtraField("salesPro.id.proco.inventoryItem");
            param.addExtraField("salesPro.id.proco.soleLotno");
            param.addExtraField("salesPro.id.proco.expDay");
            param.addExtraField("salesPro.id.proco.expDayUnit");
            param.addExtraField("salesPro.id.proco.locId.loc.id");
            param.addExtraField("salesPro.id.proco.locId.loc.code");
            param.addExtraField("salesPro.id.proco.locId.loc.desc");
            param.addExtraField("salesPro.id.proco.locId.loc.locTypeId");
            param.addExtraField("salesPro.id.proco.dualUnitNeed");
            param.addExtraField("salesPro.id.proco.catchWeightNeed");
            param.addExtraField("salesPro.id.proco.catchWeightUnit");
        }
        else if (MacUtil.isIn(stSearch, "purPro", "approvedPurPro")) {
            param.addExtraField("purPro.qcRequired");
            param.addExtraField("purPro.desc");
            param.addExtraField("purPro.dDesc");
            param.addExtraField("purPro.i18nField");
            param.addExtraField("purPro.id.price.id");
            param.addExtraField("purPro.id.price.unitId.unit.code");
            param.addExtraField("purPro.id.proco.useLotno");
            param.addExtraField("purPro.id.proco.inventoryItem");
            param.addExtraField("purPro.id.proco.soleLotno");
            param.addExtraField("purPro.id.proco.leadTime");
            param.addExtraField("purPro.id.proco.expDay");
            param.addExtraField("purPro.id.proco.expDayUnit");
            param.addExtraField("purPro.id.proco.locId.loc.id");
            param.addExtraField("purPro.id.proco.locId.loc.code");
            param.addExtraField("purPro.id.proco.locId.loc.desc");
            param.addExtraField("purPro.id.proco.locId.loc.locTypeId");
            param.addExtraField("purPro.id.proco.venId");
            param.addExtraField("purPro.id.proco.dualUnitNeed");
            param.addExtraField("purPro.id.proco.catchWeightNeed");
            param.addExtraField("purPro.id.proco.catchWeightUnit");
        }
        else if (MacUtil.isIn(stSearch, "salesProWithAcc", "purProWithAcc")) {
            param.addExtraField("trdgProWithAcc.qcRequired");
            param.addExtraField("trdgProWithAcc.desc");
            param.addExtraField("trdgProWithAcc.dDesc");
            param.addExtraField("trdgProWithAcc.i18nField");
            param.addExtraField("trdgProWithAcc.id.price.id");
            param.addExtraField("trdgProWithAcc.id.price.unitId.unit.code");
            param.addExtraField("trdgProWithAcc.id.proco.useLotno");
            param.addExtraField("trdgProWithAcc.id.proco.inventoryItem");
            param.addExtraField("trdgProWithAcc.id.proco.soleLotno");
            param.addExtraField("trdgProWithAcc.id.proco.expDay");
            param.addExtraField("trdgProWithAcc.id.proco.expDayUnit");
            param.addExtraField("trdgProWithAcc.id.proco.locId.loc.id");
            param.addExtraField("trdgProWithAcc.id.proco.locId.loc.code");
            param.addExtraField("trdgProWithAcc.id.proco.locId.loc.desc");
            param.addExtraField("trdgProWithAcc.id.proco.locId.loc.locTypeId");
            param.addExtraField("trdgProWithAcc.id.proco.dualUnitNeed");
            param.addExtraField("trdgProWithAcc.id.proco.catchWeightNeed");
            param.addExtraField("trdgProWithAcc.id.proco.catchWeightUnit");
        }
        else if (param.getStSearch().equals("stkPro")) {
            param.addExtraField("stkPro.qcRequired");
            param.addExtraField("stkPro.desc");
            param.addExtraField("stkPro.dDesc");
            param.addExtraField("stkPro.i18nField");
            param.addExtraField("stkPro.id.price.up");
            param.addExtraField("stkPro.id.price.id");
            param.addExtraField("stkPro.id.price.unitId.unit.code");
            param.addExtraField("stkPro.id.proco.useLotno");
            param.addExtraField("stkPro.id.proco.inventoryItem");
            param.addExtraField("stkPro.id.proco.soleLotno");
            param.addExtraField("stkPro.id.proco.expDay");
            param.addExtraField("stkPro.id.proco.expDayUnit");
            param.addExtraField("stkPro.id.proco.locId.loc.id");
            param.addExtraField("stkPro.id.proco.locId.loc.code");
            param.addExtraField("stkPro.id.proco.locId.loc.desc");
            param.addExtraField("stkPro.id.proco.locId.loc.locTypeId");
            param.addExtraField("stkPro.id.proco.dualUnitNeed");
            param.addExtraField("stkPro.id.proco.catchWeightNeed");
            param.addExtraField("stkPro.id.proco.catchWeightUnit");
        }
        else if (param.getStSearch().equals("stPro")) {
            param.addExtraField("stkPro.qcRequired");
            param.addExtraField("stkPro.desc");
            param.addExtraField("stkPro.dDesc");
            param.addExtraField("stkPro.i18nField");
            param.addExtraField("stkPro.id.price.up");
            param.addExtraField("stkPro.id.price.id");
            param.addExtraField("stkPro.id.price.unitId.unit.code");
            param.addExtraField("stkPro.id.price.ratioN");
            param.addExtraField("stkPro.id.price.ratioD");
            param.addExtraField("stkPro.id.proco.useLotno");
            param.addExtraField("stkPro.id.proco.inventoryItem");
            param.addExtraField("stkPro.id.proco.soleLotno");
            param.addExtraField("stkPro.id.proco.expDay");
            param.addExtraField("stkPro.id.proco.expDayUnit");
            param.addExtraField("stkPro.id.proco.locId.loc.id");
            param.addExtraField("stkPro.id.proco.locId.loc.code");
            param.addExtraField("stkPro.id.proco.locId.loc.desc");
            param.addExtraField("stkPro.id.proco.locId.loc.locTypeId");
            param.addExtraField("stkPro.id.proco.dualUnitNeed");
            param.addExtraField("stkPro.id.proco.catchWeightNeed");
            param.addExtraField("stkPro.id.proco.catchWeightUnit");
        }
        else if (MacUtil.isIn(stSearch, "lotcost", "lotcostDup", "lotcostNs", "lotcostNsDup", "lotnoAll",
                "lotcostDual", "lotcostDupDual", "lotcostNsDual", "lotcostNsDupDual")) {
            // beId and tranType are requested because afterDatalookup reads them from each row, to
            // choose the entity and build tranMess.
            param.addExtraField("beId");
            param.addExtraField("tranType");
            param.addExtraField("lotnoLot");

            // Four attribute fields are added per lot attribute index, so a value of 3 for
            // numLotnoAttr adds 12 fields from textAttr1 to lookupAttr3.
            for (int i=1; i<=TradeStaticVar.numLotnoAttr; i++) {
                param.addExtraField("textAttr" + i);
                param.addExtraField("dateAttr" + i);
                param.addExtraField("numAttr" + i);
                param.addExtraField("lookupAttr" + i);
            }

            param.addExtraField("lotcost.proId.pro.id");
            param.addExtraField("lotcost.proId.pro.code");
            param.addExtraField("lotcost.proId.pro.desc");
            param.addExtraField("lotcost.proId.pro.ddesc");
            param.addExtraField("lotcost.proId.pro.unitId");
            param.addExtraField("proId");

            // With at least eight params, all eight keys read below are expected to be present:
            // toString on a missing one throws NullPointerException, and so does unboxing a
            // missing positive or nonzero.
            if (param.getParams().size() >= 8) {
                String beId = param.getParams().get("beId").toString();
                String tranType = param.getParams().get("tranType").toString();
                String tranId = param.getParams().get("tranId").toString();
                String asAt = param.getParams().get("asAt").toString();
                String locId = param.getParams().get("locId").toString();
                String proId = param.getParams().get("proId").toString();
                boolean positive = (Boolean)param.getParams().get("positive");
                boolean nonzero = (Boolean)param.getParams().get("nonzero");
                // The stored procedure returns one row per lot with its lotNoId and phy quantity
                // for this entity, transaction, date, location and product.
                String sql = "call load_lotno_locstkavail(" + ConvertLib.toLong(beId) + ", '" + sqlText(tranType) + "', " +
                        ConvertLib.toLong(tranId) + ", '" + sqlText(asAt) + "', " + ConvertLib.toLong(locId) + ", " + ConvertLib.toLong(proId) + ");";

                SqlTable data = CawDs.getResult(sql);
                String lotNoIds = "";
                String positiveLotNoIds = "";
                // Two id lists come from the same rows: all lots, and lots with phy above zero.
                // For example, rows (11, 4.0), (12, 0.0) and (13, -1.0) give "11,12,13" and "11".
                if (data != null && data.size() > 0) {
                    for (int i=1; i<=data.size(); i++) {
                        if (!StringLib.isEmpty(lotNoIds)) {
                            lotNoIds += ",";
                        }

                        lotNoIds += data.getLong(i, "lotNoId");

                        if (data.getDouble(i, "phy") > 0) {
                            if (!StringLib.isEmpty(positiveLotNoIds)) {
                                positiveLotNoIds += ",";
                            }

                            positiveLotNoIds += data.getLong(i, "lotNoId");
                        }
                    }
                }

                // positive restricts the search to lots with stock above zero; an empty list
                // becomes "in (0)", which keeps the SQL valid and matches no lot unless one has id
                // 0.
                if (positive) {
                    FormatCond cond = new FormatCond();
                    cond.setCondString("#lotcost#.id in (" + (positiveLotNoIds.isEmpty() ? "0" : positiveLotNoIds) + ")");

                    param.getAppendConds().add(cond);
                }

                // nonzero restricts the search to lots the procedure returned, with the same "0"
                // placeholder when it returned none; both conditions may be appended together.
                if (nonzero) {
                    FormatCond cond = new FormatCond();
                    cond.setCondString("#lotcost#.id in (" + (lotNoIds.isEmpty() ? "0" : lotNoIds) + ")");

                    param.getAppendConds().add(cond);
                }

                // Stored even when the procedure returned nothing; adding it raises the param
                // count to the nine that afterDatalookup checks before reading the table.
                param.addParam("lotnoTable", data);
            }
        }
        else if (param.getStSearch().equals("packingUnit")) {
            // Packing and inner unit searches only need their id field.
            param.addExtraField("packingUnit.id");
        }
        else if (param.getStSearch().equals("innerUnit")) {
            param.addExtraField("innerUnit.id");
        }
        else if (param.getStSearch().equals("pro2")) {

            // pro2 adds its fields without a search prefix.
            param.addExtraField("dDesc");
            param.addExtraField("i18nField");

        }
        else if (param.getStSearch().equals("oemPro")) {
            // The OEM product search also asks for the code and description of the product's unit,
            // series and matcat records, besides price cost fields and proco attrib.
            param.addExtraField("oemPro.qcRequired");
            param.addExtraField("oemPro.desc");
            param.addExtraField("oemPro.dDesc");
            param.addExtraField("oemPro.i18nField");
            param.addExtraField("oemPro.id.proco.attrib");
            param.addExtraField("oemPro.id.price.id");
            param.addExtraField("oemPro.id.price.uc");
            param.addExtraField("oemPro.id.price.ucCurId");
            param.addExtraField("oemPro.unitId.unit.id");
            param.addExtraField("oemPro.unitId.unit.code");
            param.addExtraField("oemPro.unitId.unit.desc");
            param.addExtraField("oemPro.seriesId.series.id");
            param.addExtraField("oemPro.seriesId.series.code");
            param.addExtraField("oemPro.seriesId.series.desc");
            param.addExtraField("oemPro.matcatId.matcat.id");
            param.addExtraField("oemPro.matcatId.matcat.code");
            param.addExtraField("oemPro.matcatId.matcat.desc");
            param.addExtraField("oemPro.id.proco.dualUnitNeed");
            param.addExtraField("oemPro.id.proco.catchWeightNeed");
            param.addExtraField("oemPro.id.proco.catchWeightUnit");
        }
        else if (param.getStSearch().equals("poscorePro")) {
            // poscorePro requests the same field set as the sales search, under its own prefix.
            param.addExtraField("poscorePro.qcRequired");
            param.addExtraField("poscorePro.dDesc");
            param.addExtraField("poscorePro.desc");
            param.addExtraField("poscorePro.i18nField");
            param.addExtraField("poscorePro.id.price.innerUnit");
            param.addExtraField("poscorePro.id.price.innerQty");
            param.addExtraField("poscorePro.id.price.perctn");
            param.addExtraField("poscorePro.id.price.up");
            param.addExtraField("poscorePro.id.price.upCurId");
            param.addExtraField("poscorePro.id.price.uc");
            param.addExtraField("poscorePro.id.price.ucCurId");
            param.addExtraField("poscorePro.id.price.id");
            param.addExtraField("poscorePro.id.price.unitId.unit.code");
            param.addExtraField("poscorePro.id.proco.useLotno");
            param.addExtraField("poscorePro.id.proco.inventoryItem");
            param.addExtraField("poscorePro.id.proco.soleLotno");
            param.addExtraField("poscorePro.id.proco.expDay");
            param.addExtraField("poscorePro.id.proco.expDayUnit");
            param.addExtraField("poscorePro.id.proco.locId.loc.id");
            param.addExtraField("poscorePro.id.proco.locId.loc.code");
            param.addExtraField("poscorePro.id.proco.locId.loc.desc");
            param.addExtraField("poscorePro.id.proco.locId.loc.locTypeId");
            param.addExtraField("poscorePro.id.proco.dualUnitNeed");
            param.addExtraField("poscorePro.id.proco.catchWeightNeed");
            param.addExtraField("poscorePro.id.proco.catchWeightUnit");
        }
    }
}
