/*
 * Builds available-stock results for business entities and products by calling stored procedures
 * and reworking their result tables in memory. The two procedure callers, getAvailStock and
 * getBeAvailStock, each get a stock table, an availability table and a third table. Each sends the
 * availability rows through reGenAvailTable, which links rows by their own key and their source
 * key. calcLLcMap ranks those links by depth so reGenAvailTable can net each referencing row's
 * quantity back into the rows it points to. viewAvailStock then adds product details and
 * per-entity avail-type assignments, while handlerAvailLvl and appendAvailLvl turn the quantities
 * into avail levels from configured formulas. The class keeps no state of its own.
 */
package com.zaldator.erp.trdg.ejb.util.avail;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless static helpers, and every method builds its own tables and maps. Configuration comes
 * from TradeUtil, the cache and the search EJB.
 */
public class AvailStockUtil {

    /**
     * Returns five tables in the order stock, avail, pro, be, type when the procedure gives
     * results. When it gives none, the empty list from getAvailStock is returned unchanged.
     */
    public static List<SqlTable> viewAvailStock(long uId, int apv, int showDualQty, String beList, String asAt, String proSql, String locSql) {
        List<SqlTable> retList = getAvailStock(uId, apv, showDualQty, beList, asAt, proSql, locSql);
        if (retList != null && retList.size() > 0) {
            SqlTable stockTable = retList.get(0);
            SqlTable availTable = retList.get(1);
            SqlTable beTable = retList.get(2);
            retList = reGenResults(stockTable, availTable, beTable);
        }
        return retList;
    }

    /**
     * Returns stock, folded avail and be tables, in that order, or an empty list when the
     * procedure returns nothing.
     */
    public static List<SqlTable> getAvailStock(long uId, int apv, int showDualQty, String beList, String asAt, String proSql, String locSql) {
        List<SqlTable> retList = ListLib.newList();

        // uId, apv and showDualQty are concatenated as numbers, and proSql and locSql are inlined
        // between single quotes. Only asAt and beList go through named parameters.
        MacQuery sql = new MacQuery("CALL trdg_viewavail(" + uId + ", :asAt, :beList, '" + proSql + "', '" + locSql + "', " + apv + ", " + showDualQty + ")");
        sql.addParam("asAt", asAt);
        sql.addParam("beList", beList);

        List<SqlTable> results = CawDs.getResults(sql);
        if (results != null && results.size() > 0) {
            SqlTable stockTable = results.get(0);
            // Replaces the raw avail rows with one netted row per beId, proId and qtyTypeId, built
            // from the rows that remain as source transactions.
            SqlTable availTable = reGenAvailTable(results.get(1));
            SqlTable beTable = results.get(2);

            //append the distinct BE & Pro of availTable to stockTable
            SqlTable disTable = MacSqlTableLib.selectDistinctTable(availTable, new String[] { "beId", "proId" });
            // Adds a beId/proId row to stockTable for each distinct pair in the folded avail
            // table, so later steps that scan stockTable also see products that only have avail
            // quantities. A pair already in stock may appear twice.
            SqlTableLib.append(stockTable, disTable);

            retList.add(stockTable);
            retList.add(availTable);
            retList.add(beTable);
        }
        return retList;
    }

    /**
     * Calls the single-entity procedure and passes its stock, folded avail and avail-type tables
     * to handlerAvailLvl. Returns null when no result sets come back.
     */
    public static SqlTable getBeAvailStock(long beId, long uId, String proXml, long tranId, String tranType, String asAt, long availTypeId, boolean includeNonApv, boolean showDualQty) {
        MacQuery sql = new MacQuery("CALL trdg_viewbeavail(" + beId + "," + uId + ", :proXml," + tranId + ", :tranType, :asAt,"
                + availTypeId + "," + (includeNonApv ? 1 : 0) + "," + (showDualQty ? 1 : 0) + ")");
        sql.addParam("proXml", proXml);
        sql.addParam("tranType", tranType);
        sql.addParam("asAt", asAt);

        List<SqlTable> results = CawDs.getResults(sql);
        if (results != null && results.size() > 0) {
            SqlTable stockTable = results.get(0);
            SqlTable availTable = reGenAvailTable(results.get(1));
            SqlTable availtype = results.get(2);

            List<SqlTable> retList = ListLib.newList();
            retList.add(stockTable);
            retList.add(availTable);
            retList.add(availtype);

            return handlerAvailLvl(beId, retList);
        }
        return null;
    }

    /**
     * Collects the distinct beIds and proIds from both tables, loads product details for those
     * products, and builds a table that assigns avail types to each entity/product pair. The first
     * three inputs are returned as they are, around the new pro table.
     */
    private static List<SqlTable> reGenResults(SqlTable stockTable, SqlTable availTable, SqlTable beTable) {

        List<SqlTable> retList = ListLib.newList();

        List<Long> beList = ListLib.newList();
        List<Long> proList = ListLib.newList();
        // Seeding with "-1" keeps the IN list non-empty, so every id is prefixed with a comma. For
        // example, products 5 and 7 give "-1,5,7".
        String proIds = "-1";
        for (int rec : stockTable) {
            long beId = stockTable.getLong(rec, "beId");
            long proId = stockTable.getLong(rec, "proId");
            if (!beList.contains(beId)) {
                beList.add(beId);
            }
            if (!proList.contains(proId)) {
                proList.add(proId);
                if (!StringLib.isEmpty(proIds)) {
                    proIds += ",";
                }
                proIds += proId;
            }
        }

        // Avail rows can carry entities or products missing from stock, so they are merged into
        // the same distinct lists.
        for (int rec : availTable) {
            long beId = availTable.getLong(rec, "beId");
            long proId = availTable.getLong(rec, "proId");
            if (!beList.contains(beId)) {
                beList.add(beId);
            }
            if (!proList.contains(proId)) {
                proList.add(proId);
                if (!StringLib.isEmpty(proIds)) {
                    proIds += ",";
                }
                proIds += proId;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT a.id as proId, a.code as proCode, d.code as unitCode ");
        // maxAvail2 and rol2 convert maxAvail and rol through the price rows of their own units,
        // as quantity times ratioN over ratioD, rounded to 2 places. A product without matching
        // price rows for both units drops out of this inner join.
        sb.append(" , ROUND(e.maxAvail * f.ratioN / f.ratioD, 2) as maxAvail2");
        sb.append(" , ROUND(e.rol * g.ratioN / g.ratioD, 2)  as rol2");
        sb.append(" , a.*, e.*");
        sb.append(" FROM pro AS a , unit AS d, proco AS e, price AS f, price AS g");
        sb.append(" where a.id in (" + proIds + ")");
        sb.append(" and a.unitId = d.id");
        sb.append(" and e.hId = a.id");
        sb.append(" and f.hId = e.hId and f.unitId = e.maxAvailUnitId");
        sb.append(" and g.hId = e.hId and g.unitId = e.rolUnitId");

        MacQuery query = new MacQuery(sb.toString());
        query.setPrintSql(false);
        SqlTable proTable = CawDs.getResult(query);

        retList.add(stockTable);
        retList.add(availTable);
        retList.add(proTable);
        retList.add(beTable);

        // Each row here pairs one entity and product with one avail type. A pair can get several
        // rows when several configured types apply to it.
        SqlTable typeTable = new SqlTable();
        typeTable.addField(new SqlTableField("beId", Long.class));
        typeTable.addField(new SqlTableField("proId", Long.class));
        typeTable.addField(new SqlTableField("availTypeId", Long.class));

        for (long beId : beList) {
            SqlTable setTable = TradeUtil.getAvailTypeConfTable(beId);
            // Entities with no avail-type configuration add no rows.
            if (setTable == null || setTable.size() <= 0) {
                continue;
            }

            for (int rec : setTable) {
                long availTypeId = setTable.getLong(rec, "availTypeId");
                String condFormulaSql = setTable.getValueStr(rec, "condFormulaSql");
                // An avail type without a condition applies to every collected product of this
                // entity.
                if (StringLib.isEmpty(condFormulaSql)) {
                    for (long proId : proList) {
                        int i = typeTable.addRow();
                        typeTable.setValue(i, "beId", beId);
                        typeTable.setValue(i, "proId", proId);
                        typeTable.setValue(i, "availTypeId", availTypeId);
                    }
                    continue;
                }

                // Otherwise only products that pass the condition query get the type.
                SqlTable tempTable = getAvailProTable(proList, condFormulaSql);
                for (int t : tempTable) {
                    long proId = tempTable.getLong(t, "proId");
                    int i = typeTable.addRow();
                    typeTable.setValue(i, "beId", beId);
                    typeTable.setValue(i, "proId", proId);
                    typeTable.setValue(i, "availTypeId", availTypeId);
                }
            }
        }
        retList.add(typeTable);

        return retList;
    }

    /**
     * Returns the proIds, from the given list, that satisfy condFormulaSql. The condition text is
     * appended straight after the IN clause, so it has to start with a connective such as " and ".
     */
    private static SqlTable getAvailProTable(List<Long> proList, String condFormulaSql) {
        String proIds = "-1";
        for (long proId : proList) {
            if (!StringLib.isEmpty(proIds)) {
                proIds += ",";
            }
            proIds += proId;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select mm.id as proId");
        sb.append(" from pro mm");
        // The proco table is joined as ff only when the condition text contains "ff.". The test is
        // a plain substring match.
        if (condFormulaSql.contains("ff.")) {
            sb.append(", proco ff");
        }
        sb.append(" where mm.id in (" + proIds + ")");
        if (condFormulaSql.contains("ff.")) {
            sb.append(" and mm.id = ff.hId");
        }
        sb.append(condFormulaSql);
        MacQuery query = new MacQuery(sb.toString());
        query.setPrintSql(false);
        return CawDs.getResult(query);
    }

    /**
     * Nets chained availability rows. Each row has its own key from tranType, tranId and lot, and
     * a reference key from sourceType, sourceId and sourceLot, both under the same beId, qtyTypeId
     * and proId. Referencing quantities are pushed back into the rows they point to, from the
     * deepest level upward. Only rows whose reference matches no row, and that are marked
     * isSourceTran, reach the output.
     */
    private static SqlTable reGenAvailTable(SqlTable availTable) {

        // The output table has the same columns as the input but no rows, and only beId, proId,
        // qtyTypeId and qty are filled in.
        SqlTable retTable = availTable.genEmptyTable();

        Map<String, List<Integer>> keyMap = new HashMap<>();
        Map<String, List<Integer>> refMap = new HashMap<>();

        // orgQty keeps each row's quantity from before netting, so the output step can drop rows
        // whose sign has flipped or that have dropped to zero. The input table is changed in
        // place.
        availTable.addDupCol("qty", "orgQty");

        // keyMap groups row numbers by their own key, and refMap groups them by the key they
        // reference. Several rows can share a key.
        for (int rec : availTable) {
            String key = getKey(availTable, rec);
            String refKey = getRefKey(availTable, rec);

            List<Integer> keyList = ListLib.newList();
            if (keyMap.containsKey(key)) {
                keyList = keyMap.get(key);
            }
            keyList.add(rec);
            keyMap.put(key, keyList);

            List<Integer> refList = ListLib.newList();
            if (refMap.containsKey(refKey)) {
                refList = refMap.get(refKey);
            }
            refList.add(rec);
            refMap.put(refKey, refList);
        }

        // Levels run from 1 upward. For example, with root A, B referencing A and C referencing B,
        // level 1 holds A's reference, level 2 holds A's key and level 3 holds B's key.
        Map<Integer, Set<String>> llcMap = calcLLcMap(keyMap, refMap, availTable);

        Map<String, Integer> retMap = new HashMap<>();
        // The walk runs from the highest level down, so C is netted into B before B's updated
        // quantity is netted into A.
        for (int llc = llcMap.size(); llc > 0; llc--) {
            Set<String> refSet = llcMap.get(llc);
            for (String refKey : refSet) {
                List<Integer> refList = refMap.get(refKey);
                // This reference key matches rows of its own, so each referencing row's quantity
                // is spread over those rows in order.
                if (keyMap.containsKey(refKey)) {
                    List<Integer> recList = keyMap.get(refKey);
                    for (int r : refList) {
                        double qty = availTable.getDouble(r, "qty");

                        // lastRec is set before the zero check, so it ends on the last target row
                        // even if that row is zero. Row numbers start at 1, so 0 means that no
                        // target was visited.
                        int lastRec = 0;
                        for (int k : recList) {
                            lastRec = k;
                            double thisQty = availTable.getDouble(k, "qty");

                            if (thisQty == 0D) {continue;}
                            double rest;
                            // Opposite signs offset each other. For example, qty 3 against thisQty
                            // -5 gives rest -2, so qty becomes 0 and the target keeps -2. qty 5
                            // against -3 gives rest 2, so the target becomes 0 and the remaining 2
                            // moves on to the next target.
                            if (qty * thisQty < 0D) {
                                rest = MathLib.round(qty + thisQty, 8);
                                if ((qty > 0D && rest < 0D) || (qty < 0D && rest > 0D)) {
                                    qty = 0D;
                                    thisQty = rest;
                                } else {
                                    qty = rest;
                                    thisQty = 0D;
                                }
                            } else {
                                thisQty = MathLib.round(thisQty + qty, 8);
                                qty = 0D;
                            }

                            availTable.setValue(k, "qty", thisQty);
                            if (qty == 0D) {break;}
                        }
                        // Whatever could not be offset is added to the last target row, so no
                        // quantity is lost.
                        if (qty != 0D && lastRec != 0) {
                            double thisQty = availTable.getDouble(lastRec, "qty");
                            thisQty = MathLib.round(thisQty + qty, 8);
                            availTable.setValue(lastRec, "qty", thisQty);
                        }
                    }

                } else {
                    // The reference points at no row, so these rows are roots. Their netted
                    // quantities are summed per entity, product and quantity type.
                    for (int r : refList) {
                        long beId = availTable.getLong(r, "beId");
                        long proId = availTable.getLong(r, "proId");
                        long qtyTypeId = availTable.getLong(r, "qtyTypeId");
                        double qty = availTable.getDouble(r, "qty");
                        double orgQty = availTable.getDouble(r, "orgQty");
                        boolean isSourceTran = availTable.getBoolean(r, "isSourceTran");

                        // A source row is kept only while its netted qty has the same sign as
                        // orgQty. A row netted to zero, or one that flipped sign, is dropped.
                        if (isSourceTran && qty * orgQty > 0D) {
                            String key = beId + "^v^" + proId + "^v^" + qtyTypeId;
                            if (retMap.containsKey(key)) {
                                int i = retMap.get(key);
                                qty = MathLib.round(qty + retTable.getDouble(i, "qty"), 8);
                                retTable.setValue(i, "qty", qty);
                            } else {
                                int i = retTable.addRow();
                                retTable.setValue(i, "beId", beId);
                                retTable.setValue(i, "proId", proId);
                                retTable.setValue(i, "qtyTypeId", qtyTypeId);
                                retTable.setValue(i, "qty", qty);
                                retMap.put(key, i);
                            }
                        }
                    }
                }
            }
        }

        return retTable;
    }

    /**
     * Assigns reference keys to levels. On each pass, the keys that no longer match a remaining
     * own key form the next level. Own keys are then dropped once every row under them has been
     * placed. If a pass finds no such key, all the keys still left, as in a loop of references, go
     * into one final level and the walk stops.
     */
    private static Map<Integer, Set<String>> calcLLcMap(Map<String, List<Integer>> keyMap, Map<String, List<Integer>> refMap, SqlTable availTable) {
        Map<Integer, Set<String>> llcMap = new HashMap<>();
        // The key sets are copied because this method removes entries, and keyMap and refMap must
        // stay whole for reGenAvailTable.
        Set<String> keySet = ClassLib.copyObject(keyMap.keySet());
        Set<String> refSet = ClassLib.copyObject(refMap.keySet());
        List<Integer> recList = ListLib.newList();

        int llc = 0;
        while (refSet.size() > 0) {
            Set<String> removedSet = new HashSet<>();
            for (String refKey : refSet) {
                if (!keySet.contains(refKey)) {
                    removedSet.add(refKey);
                }
            }
            if (removedSet.size() == 0 && refSet.size() > 0) {
                llc++;
                llcMap.put(llc, refSet);
                break;
            }

            refSet.removeAll(removedSet);
            // recList is shared across passes, so it builds up every row placed so far.
            keySet = reGenKeySet(removedSet, keySet, keyMap, refMap, availTable, recList);

            llc++;
            llcMap.put(llc, removedSet);
        }
        return llcMap;
    }

    /**
     * Removes from keySet each own key whose rows have all been placed in recList by now. Both
     * keySet and recList are updated in place.
     */
    private static Set<String> reGenKeySet(Set<String> removedSet, Set<String> keySet, Map<String, List<Integer>> keyMap, Map<String, List<Integer>> refMap, SqlTable availTable, List<Integer> recList) {
        for (String refKey : removedSet) {
            List<Integer> refList = refMap.get(refKey);
            for (int rec : refList) {
                recList.add(rec);

                String key = getKey(availTable, rec);
                if (!keySet.contains(key)) {continue;}
                List<Integer> keyList = keyMap.get(key);
                // A key stays while any of its rows is still unplaced, which keeps references to
                // it out of the current level.
                if (recList.containsAll(keyList)) {
                    keySet.remove(key);
                }
            }
        }
        return keySet;
    }

    /**
     * Own identity of an avail row. The "^v^" separator keeps adjacent values from running
     * together.
     */
    private static String getKey(SqlTable availTable, int rec) {
        return availTable.getValueStr(rec, "beId") + "^v^" +
                availTable.getValueStr(rec, "qtyTypeId") + "^v^" +
                availTable.getValueStr(rec, "proId") + "^v^" +
                availTable.getValueStr(rec, "tranType") + "^v^" +
                availTable.getValueStr(rec, "tranId") + "^v^" +
                availTable.getValueStr(rec, "lot");
    }

    /**
     * Identity of the row this row points to, built in the same order as getKey so that the two
     * can be matched.
     */
    private static String getRefKey(SqlTable availTable, int rec) {
        return availTable.getValueStr(rec, "beId") + "^v^" +
                availTable.getValueStr(rec, "qtyTypeId") + "^v^" +
                availTable.getValueStr(rec, "proId") + "^v^" +
                availTable.getValueStr(rec, "sourceType") + "^v^" +
                availTable.getValueStr(rec, "sourceId") + "^v^" +
                availTable.getValueStr(rec, "sourceLot");
    }

    /**
     * Builds one avail-level row per product and avail-type pair in the avail-type result. Each
     * quantity type gets its own column, with the avail quantity or a location-based stock total,
     * and avail is the sum of those quantities signed by the type's formula.
     */
    private static SqlTable handlerAvailLvl(long beId, List<SqlTable> results) {
        // The quantity-type table comes from the cache under key 0. Its rows decide the qtyType_
        // columns and the order in which formulas are applied.
        SqlTable qtyTypeTable = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        SqlTable availLvl = new SqlTable();
        availLvl.addField(new SqlTableField("availTypeId", Long.class));
        availLvl.addField(new SqlTableField("proId", Long.class));
        availLvl.addField(new SqlTableField("avail", Double.class));
        Map<Long, List<String>> locQtyTypeMap = new HashMap<>();

        Map<Long, List<String>> locTypeMap = new HashMap<>();
        List<String> allLocList = new ArrayList<>();
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        if (search != null) {
            // Location ids are kept as strings and grouped by locTypeId, so they can be matched
            // against the locId text in stock rows.
            SqlTable locTable = search.searchData(beId, "loc", true);
            for (int rec = 1; rec <= locTable.size(); rec++) {
                long locId = locTable.getLong(rec, "id");
                //skip rows without a location id
                if (locTable.getLong(rec, "id") != 0) {
                    long locTypeId = locTable.getLong(rec, "locTypeId");
                    List<String> locList = new ArrayList<>();
                    if (locTypeMap.containsKey(locTypeId)) locList = locTypeMap.get(locTypeId);
                    locList.add(locId + "");
                    allLocList.add(locId + "");
                    locTypeMap.put(locTypeId, locList);
                }
            }
        }

        // Expired quantity types get neither a location list nor a column.
        for (int rec = 1; rec <= qtyTypeTable.size(); rec++) {
            if (qtyTypeTable.getBoolean(rec, "expired")) continue;

            if (!StringLib.isEmpty(qtyTypeTable.getValueStr(rec, "depLocType"))) {
                //Convert to String[]  location id list | Location Type Id list
                String locListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locList"));
                String locTypeListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locTypeList"));
                String beList = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "beList"));
                boolean isInFlag = false;
                String[] beLists = beList.split(",");
                for (String be : beLists) {
                    if (ConvertLib.toString(beId).equals(be)) {
                        isInFlag = true;
                        break;
                    }
                }
                // An empty beList applies the type to every entity. Otherwise the entity id has to
                // appear among its comma-separated values.
                if (StringLib.isEmpty(beList) || isInFlag) {
                    // The location list is chosen in order: explicit location ids first, then
                    // every location of the listed location types, and finally all locations of
                    // the entity.
                    if (!StringLib.isEmpty(locListStr)) {
                        String[] locIdList = locListStr.split(",");
                        locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), Arrays.asList(locIdList));
                    } else if (!StringLib.isEmpty(locTypeListStr)) {
                        String[] locTypeIdList = locTypeListStr.split(",");
                        List<String> locIdList = new ArrayList<>();
                        for(String locTypeId: locTypeIdList) {
                            if (locTypeMap.containsKey(ConvertLib.toLong(locTypeId))) {
                                locIdList.addAll(locTypeMap.get(ConvertLib.toLong(locTypeId)));
                            }

                        }
                        locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), locIdList);

                    } else {
                        locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), allLocList);
                    }
                }
            }

            // One column per non-expired quantity type, named qtyType_ followed by its id, for
            // example qtyType_3.
            availLvl.addField(new SqlTableField("qtyType_" + qtyTypeTable.getLong(rec, "id"), Double.class));
        }

        // With fewer than three result tables the caller gets just the empty structure with its
        // columns.
        if (results == null || results.size() < 3) { return availLvl; }

        SqlTable stock = results.get(0);
        SqlTable avail = results.get(1);
        SqlTable availtype = results.get(2);

        List<Long> proList = ListLib.newList();

        //avail qty by key proId^v^qtyTypeId
        Map<String, Double> availTypeMap = new HashMap<>();
        for (int rec = 1; rec <= avail.size(); rec++) {
            long proId = avail.getLong(rec, "proId");
            long qtyTypeId = avail.getLong(rec, "qtyTypeId");
            String qtyKey = proId + "^v^" + qtyTypeId;
            // If several avail rows share a product and quantity type, the last one wins.
            availTypeMap.put(qtyKey, avail.getValueNum(rec, "qty"));

            if (!proList.contains(proId)) {
                proList.add(proId);
            }
        }

        //stock qty summed by key proId^v^qtyTypeId over the locations of each qty type
        Map<String, Double> qtyTypeMap = new HashMap<>();
        for (int rec = 1; rec <= stock.size(); rec++) {
            long proId = stock.getLong(rec, "proId");
            if (!proList.contains(proId)) {
                proList.add(proId);
            }

            // Every location-dependent type gets an entry for every stock product, even when it
            // adds nothing, so such types always take their figure from stock, not from the avail
            // table.
            for (Long qtyTypeId : locQtyTypeMap.keySet()) {
                double ttlQty = 0D;
                String qtyKey = proId + "^v^" + qtyTypeId;
                if (qtyTypeMap.containsKey(qtyKey)) {
                    ttlQty = qtyTypeMap.get(qtyKey);
                }

                if (locQtyTypeMap.get(qtyTypeId).contains(stock.getValueStr(rec, "locId"))) {
                    ttlQty = MathLib.round(ttlQty + stock.getValueNum(rec, "qty"), TradeUtil.getCalcQtyDecimal(beId));
                }
                qtyTypeMap.put(qtyKey, ttlQty);
            }
        }

        SqlTable formulaTable = TradeUtil.getAvailFormulaConfTable(beId);
        // Without a formula configuration no rows are produced.
        if (formulaTable == null) {
            return availLvl;
        }
        List<Long> availList = new ArrayList<>();
        //Avail Formula Map, key: availTypeId^v^qtyTypeId
        Map<String, String> formulaMap = new HashMap<>();
        // Maps availTypeId^v^qtyTypeId to its effect. availList holds the distinct avail types
        // that have at least one formula row.
        for (int rec = 1; rec <= formulaTable.size(); rec++) {
            String key = formulaTable.getLong(rec, "availTypeId") + "^v^" + formulaTable.getLong(rec, "qtyTypeId");
            formulaMap.put(key, formulaTable.getValueStr(rec, "availEffType"));
            if (!availList.contains(formulaTable.getLong(rec, "availTypeId"))) {
                availList.add(formulaTable.getLong(rec, "availTypeId"));
            }
        }

        //cal pro available level
        Map<Long, List<Long>> proFilterMap = new HashMap<>();
        SqlTable confTable = TradeUtil.getAvailTypeConfTable(beId);
        // Products outside an avail type's condition are recorded here, so that pair can be
        // skipped below.
        for (int rec : confTable) {
            long availTypeId = confTable.getLong(rec, "availTypeId");
            String condFormulaSql = confTable.getValueStr(rec, "condFormulaSql");
            if (StringLib.isEmpty(condFormulaSql)) {
                continue;
            }

            List<Long> tempList = ListLib.newList();
            SqlTable tempTable = getAvailProTable(proList, condFormulaSql);
            for (int t : tempTable) {
                tempList.add(tempTable.getLong(t, "proId"));
            }
            proFilterMap.put(availTypeId, tempList);
        }

        for (int i = 1; i <= availtype.size(); i++) {
            long proId = availtype.getLong(i, "proId");
            long availTypeId = availtype.getLong(i, "availTypeId");
            // Pairs whose avail type has no formula, or whose product fails that type's condition,
            // get no row.
            if (!availList.contains(availTypeId)) {
                continue;
            }

            if (proFilterMap.containsKey(availTypeId) && !proFilterMap.get(availTypeId).contains(proId)) {
                continue;
            }

            int row = availLvl.addRow();
            availLvl.setValue(row, "proId", proId);
            availLvl.setValue(row, "availTypeId", availTypeId);
            double availQty = 0D;
            for (int rec = 1; rec <= qtyTypeTable.size(); rec++) {
                long curQtyTypeId = qtyTypeTable.getLong(rec, "id");
                String curKey = availTypeId + "^v^" + curQtyTypeId;
                String qtyKey = proId + "^v^" + curQtyTypeId;
                double curQty = 0D;
                int sign = 0;
                if (formulaMap.containsKey(curKey)) {
                    if (availTypeMap.containsKey(qtyKey)) {
                        curQty = availTypeMap.get(qtyKey);
                    }

                    // The location-based stock total, when present, replaces the avail quantity.
                    if (qtyTypeMap.containsKey(qtyKey)) {
                        curQty = qtyTypeMap.get(qtyKey);
                    }

                    // "inc" adds the quantity and "dec" subtracts it, while any other effect
                    // leaves the quantity in its column but out of avail. For example, an inc type
                    // with 100 and a dec type with 30 give avail 70.
                    if (formulaMap.get(curKey).equals("inc")) {
                        sign = 1;
                    } else if (formulaMap.get(curKey).equals("dec")) {
                        sign = -1;
                    }
                }
                availLvl.setValue(row, "qtyType_" + curQtyTypeId, curQty);
                curQty =  sign * curQty;
                availQty = MathLib.round(availQty + curQty, TradeUtil.getCalcQtyDecimal(beId));
            }
            availLvl.setValue(row, "avail", availQty);
        }
        return availLvl;
    }

    /**
     * Appends avail-level rows for every distinct product in stockTable, using the avail type
     * mapped to each product id as a string in availTypeMap. The availLvl table passed in must
     * already have the beId, proId, availTypeId, avail and qtyType_ columns that get written.
     */
    public static void appendAvailLvl(long beId, Map<String, Long> availTypeMap, SqlTable stockTable, SqlTable availTable, SqlTable qtyTypeTable, Map<Long, List<String>> locTypeMap, List<String> allLocList, SqlTable availLvl) {
        SqlTable proTable = MacSqlTableLib.selectDistinctTable(stockTable, "proId");
        SqlTable formulaTable = TradeUtil.getAvailFormulaConfTable(beId);

        // With no formulas configured, each product still gets a row, holding only its beId and
        // proId.
        if (formulaTable == null || formulaTable.size() == 0) {
            for (int rec : proTable) {
                long proId = proTable.getLong(rec, "proId");
                int i = availLvl.addRow();
                availLvl.setValue(i, "beId", beId);
                availLvl.setValue(i, "proId", proId);
            }
            return;
        }

        Map<Long, List<String>> locQtyTypeMap = new HashMap<>();
        for (int rec = 1; rec <= qtyTypeTable.size(); rec++) {
            if (qtyTypeTable.getBoolean(rec, "expired")) continue;

            if (!StringLib.isEmpty(qtyTypeTable.getValueStr(rec, "depLocType"))) {
                //Convert to String[]  location id list | Location Type Id list
                String locListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locList"));
                String locTypeListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locTypeList"));
                String beList = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "beList"));
                boolean isInFlag = false;
                String[] beLists = beList.split(",");
                for (String be : beLists) {
                    if (ConvertLib.toString(beId).equals(be)) {
                        isInFlag = true;
                        break;
                    }
                }
                // Quantity types limited to other entities are skipped, so they take no
                // location-based stock total.
                if (!StringLib.isEmpty(beList) && !isInFlag) { continue; }

                if (!StringLib.isEmpty(locListStr)) {
                    String[] locIdList = locListStr.split(",");
                    locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), Arrays.asList(locIdList));
                } else if (!StringLib.isEmpty(locTypeListStr)) {
                    String[] locTypeIdList = locTypeListStr.split(",");
                    List<String> locIdList = new ArrayList<>();
                    for(String locTypeId: locTypeIdList) {
                        if (locTypeMap.containsKey(ConvertLib.toLong(locTypeId))) {
                            locIdList.addAll(locTypeMap.get(ConvertLib.toLong(locTypeId)));
                        }

                    }
                    locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), locIdList);

                } else {
                    locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), allLocList);
                }
            }
        }

        for (int rec : proTable) {
            long proId = proTable.getLong(rec, "proId");
            Map<Long, Map<String, String>> availFormulaMap = new HashMap<>();

            // Products that have no mapped avail type, or whose type is not positive, end up with
            // an empty formula map and so get no row.
            if (availTypeMap.get(proId + "") != null) {
                long availTypeId = availTypeMap.get(proId + "");
                if (availTypeId > 0) {
                    for (int index : formulaTable) {
                        //get available formula
                        long curAvailTypeId = formulaTable.getLong(index, "availTypeId");
                        // Keeps only the formula rows of this product's avail type, grouped under
                        // that type as availTypeId^v^qtyTypeId to effect.
                        if (availTypeId != 0 && availTypeId != curAvailTypeId) continue;
                        Map<String, String> formulaMap = new HashMap<>();
                        if (availFormulaMap.containsKey(curAvailTypeId)) {
                            formulaMap = availFormulaMap.get(curAvailTypeId);
                        }
                        String key = curAvailTypeId + "^v^" + formulaTable.getLong(index, "qtyTypeId");
                        formulaMap.put(key, formulaTable.getValueStr(index, "availEffType"));
                        availFormulaMap.put(curAvailTypeId, formulaMap);
                    }
                }
            }
            // The quantity-type location lists are built once and then shared by every product.
            appendAvailLvl(beId, proId, stockTable, availTable, qtyTypeTable, locQtyTypeMap, availFormulaMap, availLvl);
        }
    }

    /**
     * Writes one row for each avail type in availFormulaMap for the given entity and product, and
     * scans the full stock and avail tables for the rows that belong to it.
     */
    private static void appendAvailLvl(long beId, long proId, SqlTable stockTable, SqlTable availTable, SqlTable qtyTypeTable, Map<Long, List<String>> locQtyTypeMap, Map<Long, Map<String, String>> availFormulaMap, SqlTable availLvl) {
        //avail qty of this BE & Pro by qtyTypeId
        Map<Long, Double> availTypeMap = new HashMap<>();
        // Several avail rows for the same quantity type overwrite one another, and the last one
        // wins.
        for (int rec : availTable) {
            if (availTable.getLong(rec, "beId") != beId || availTable.getLong(rec, "proId") != proId) {
                continue;
            }
            availTypeMap.put(availTable.getLong(rec, "qtyTypeId"), availTable.getValueNum(rec, "qty"));
        }

        //stock qty of this BE & Pro summed by qtyTypeId over the locations of each qty type
        Map<Long, Double> qtyTypeMap = new HashMap<>();
        // Location-dependent types get a total for this product even when it is zero, and that
        // total then takes the place of the avail quantity.
        for (int rec : stockTable) {
            if (stockTable.getLong(rec, "beId") != beId || stockTable.getLong(rec, "proId") != proId) {
                continue;
            }
            for (Long qtyTypeId : locQtyTypeMap.keySet()) {
                double ttlQty = 0D;
                if (qtyTypeMap.containsKey(qtyTypeId)) {
                    ttlQty = qtyTypeMap.get(qtyTypeId);
                }

                if (locQtyTypeMap.get(qtyTypeId).contains(stockTable.getValueStr(rec, "locId"))) {
                    ttlQty = MathLib.round(ttlQty + stockTable.getValueNum(rec, "qty"), TradeUtil.getCalcQtyDecimal(beId));
                }
                qtyTypeMap.put(qtyTypeId, ttlQty);
            }
        }


        //cal pro available level
        Map<Long, List<Long>> proFilterMap = new HashMap<>();
        SqlTable confTable = TradeUtil.getAvailTypeConfTable(beId);
        for (int rec : confTable) {
            long availTypeId = confTable.getLong(rec, "availTypeId");
            if (!availFormulaMap.containsKey(availTypeId)) {
                continue;
            }

            String condFormulaSql = confTable.getValueStr(rec, "condFormulaSql");
            if (StringLib.isEmpty(condFormulaSql)) {
                continue;
            }

            List<Long> proList = ListLib.newList();
            proList.add(proId);
            SqlTable tempTable = getAvailProTable(proList, condFormulaSql);
            // The filter list is left holding this product when it passes the type's condition,
            // and is cleared when it fails.
            if (tempTable == null || tempTable.size() <= 0) { proList.clear(); }
            proFilterMap.put(availTypeId, proList);
        }

        // Unlike handlerAvailLvl, a product that fails the condition still gets a row. Its
        // qtyType_ columns are filled, but its signs stay 0, so its avail works out to 0.
        for (long availTypeId : availFormulaMap.keySet()) {
            int i = availLvl.addRow();
            availLvl.setValue(i, "beId", beId);
            availLvl.setValue(i, "proId", proId);
            availLvl.setValue(i, "availTypeId", availTypeId);
            Map<String, String> formulaMap = availFormulaMap.get(availTypeId);
            double availQty = 0D;
            for (int rec = 1; rec <= qtyTypeTable.size(); rec++) {
                long curQtyTypeId = qtyTypeTable.getLong(rec, "id");
                String curKey = availTypeId + "^v^" + curQtyTypeId;
                double curQty = 0D;
                int sign = 0;
                if (formulaMap.containsKey(curKey)) {
                    if (availTypeMap.containsKey(curQtyTypeId)) {
                        curQty = availTypeMap.get(curQtyTypeId);
                    }

                    if (qtyTypeMap.containsKey(curQtyTypeId)) {
                        curQty = qtyTypeMap.get(curQtyTypeId);
                    }

                    if (!proFilterMap.containsKey(availTypeId) || proFilterMap.get(availTypeId).contains(proId)) {
                        if (formulaMap.get(curKey).equals("inc")) {
                            sign = 1;
                        } else if (formulaMap.get(curKey).equals("dec")) {
                            sign = -1;
                        }
                    }
                }
                availLvl.setValue(i, "qtyType_"+curQtyTypeId, curQty);
                curQty =  sign * curQty;
                availQty = MathLib.round(availQty + curQty, TradeUtil.getCalcQtyDecimal(beId));
            }
            // avail is rounded after each step to the entity's quantity decimal places from
            // TradeUtil.
            availLvl.setValue(i, "avail", availQty);
        }
    }
}
