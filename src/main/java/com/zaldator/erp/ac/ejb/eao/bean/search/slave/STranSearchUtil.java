/*
 * Enriches transaction search result tables with values taken from a second, related table and
 * from lookups. The three append...Field methods follow one pattern: they build a string-keyed
 * index over the second table, add the output columns to the first, then copy values into each row
 * whose key is found. The appendOrderInfo/updateOrderCode and appendAIInfo/updateAIField pairs
 * work in two passes. In the first pass the caller invokes the first method once per row, and it
 * groups ids and row indexes by type into maps the caller owns. In the second pass the second
 * method fetches codes once per type and writes them back into the rows. getModuleMess turns a
 * module code into its display message.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class STranSearchUtil {


    /**
     * Matches each row of myTable to the osTable row whose sTranType and sTranId equal tranType
     * and the row's own id. It then copies account, currency, balance, discount, department and
     * numbered-slot values across. Rows without a match keep the new columns unset, and venInvNo
     * and the ship fields are added and copied only when osTable has them.
     */
    public static void appendInvField(String tranType, SqlTable myTable, SqlTable osTable) {

        // If either table is missing or empty, myTable is left untouched and no columns are added,
        // so callers cannot count on the new columns existing afterwards.
        if (myTable == null || myTable.size() <= 0 ||
                osTable == null || osTable.size() <= 0) {
            return;
        }

        // The key is built per osTable row from the text of sTranType and sTranId joined by ^v^. A
        // lookup must produce exactly the same text; for example, type abc and id 42 give
        // abc^v^42.
        ITableStaticIndex osIndex = new TableStaticIndexAdapter(osTable) {

            @Override
            public String getIndexKey() {

                return src.getValueStr(srcRow, "sTranType") +
                        "^v^" + src.getValueStr(srcRow, "sTranId");
            }
        };

        // Builds the index; every seek below depends on this having run first.
        osIndex.action();

        // Columns are added before the loop so setValue has a target. sTranTypeMess and AICode are
        // not filled in this method; AICode is written later by updateAIField.
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscRate", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        myTable.addField(new SqlTableField("accDesc", String.class));
        // Add venInvNo
        if (osTable.isFieldExist("venInvNo")) {
            myTable.addField(new SqlTableField("venInvNo", String.class));
        }

        //sys shipField add
        if (osTable.isFieldExist("shipCodeId")) {
            myTable.addField(new SqlTableField("shipCodeId", Long.class));
            myTable.addField(new SqlTableField("remshipAd1", String.class));
            myTable.addField(new SqlTableField("remshipAd2", String.class));
            myTable.addField(new SqlTableField("remshipAd3", String.class));
            myTable.addField(new SqlTableField("remshipAd4", String.class));
            myTable.addField(new SqlTableField("remi18nField", String.class));

        }
        // Adds one Long column per numbered slot, AI1 through AI numAICode, matching the names
        // read from osTable in the copy loop.
        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
            myTable.addField(new SqlTableField("AI" + k, Long.class));
        }

        int rowIndex;

        // Iterating the table yields row indexes as Integer objects, which are unboxed for the
        // getters.
        for (Object recObj : myTable) {
            int rec = (Integer) recObj;

            long curId = myTable.getLong(rec, "id");


            // The key uses the caller's tranType, not a type read from the row, so every row of
            // myTable is looked up as that one type.
            rowIndex = osIndex.seek(tranType + "^v^" + curId);

            // Only a positive index is treated as a hit; any other result leaves the row
            // unchanged.
            if (rowIndex > 0) {

                myTable.setValue(rec, "AIId", osTable.getLong(rowIndex, "AIId"));
                myTable.setValue(rec, "AIType", osTable.getString(rowIndex, "AIType"));
                myTable.setValue(rec, "sTranId", osTable.getLong(rowIndex, "sTranId"));
                myTable.setValue(rec, "sTranType", osTable.getString(rowIndex, "sTranType"));
                // sTranCode is filled from the os row's code column, not from a column of the same
                // name.
                myTable.setValue(rec, "sTranCode", osTable.getString(rowIndex, "code"));
                myTable.setValue(rec, "curId", osTable.getValue(rowIndex, "curId"));
                myTable.setValue(rec, "curCode", osTable.getString(rowIndex, "curCode"));
                myTable.setValue(rec, "rate", osTable.getValue(rowIndex, "rate"));
                myTable.setValue(rec, "bal", osTable.getValue(rowIndex, "bal"));
                myTable.setValue(rec, "balAmt", osTable.getValue(rowIndex, "balAmt"));
                myTable.setValue(rec, "eDiscAmt", osTable.getValue(rowIndex, "eDiscAmt"));
                myTable.setValue(rec, "eDiscRate", osTable.getValue(rowIndex, "eDiscRate"));
                myTable.setValue(rec, "virDeptId", osTable.getValue(rowIndex, "virDeptId"));
                myTable.setValue(rec, "virDeptCode", osTable.getValue(rowIndex, "virDeptCode"));
                myTable.setValue(rec, "virDeptDesc", osTable.getValue(rowIndex, "virDeptDesc"));
                myTable.setValue(rec, "accDesc", osTable.getValue(rowIndex, "accDesc"));
                // Uses the same existence test as when the column was added, so setValue only
                // touches columns that exist.
                if (osTable.isFieldExist("venInvNo")) {

                    myTable.setValue(rec, "venInvNo", osTable.getValue(rowIndex, "venInvNo"));
                }

                if (osTable.isFieldExist("shipCodeId")) {
                    myTable.setValue(rec, "shipCodeId", osTable.getValue(rowIndex, "shipCodeId"));
                    myTable.setValue(rec, "remshipAd1", osTable.getValue(rowIndex, "remshipAd1"));
                    myTable.setValue(rec, "remshipAd2", osTable.getValue(rowIndex, "remshipAd2"));
                    myTable.setValue(rec, "remshipAd3", osTable.getValue(rowIndex, "remshipAd3"));
                    myTable.setValue(rec, "remshipAd4", osTable.getValue(rowIndex, "remshipAd4"));
                    myTable.setValue(rec, "remi18nField", osTable.getValue(rowIndex, "remi18nField"));

                }
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.setValue(rec, "AI" + k, osTable.getValue(rowIndex, "AI" + k));
                }
            }
        }
    }

    /**
     * Matches rows on sTranId, sorId and lot together. It copies source type messages, the
     * counterpart code, currency, balance, reference type, department and numbered-slot values
     * from osTable.
     */
    public static void appendDepoField(SqlTable myTable, SqlTable osTable) {

        if (myTable == null || myTable.size() <= 0 ||
                osTable == null || osTable.size() <= 0) {
            return;
        }

        ITableStaticIndex osIndex = new TableStaticIndexAdapter(osTable) {

            @Override
            public String getIndexKey() {

                // For example, sTranId 7, sorId 0 and lot L1 give the key 7^v^0^v^L1.
                return src.getValueStr(srcRow, "sTranId") +
                        "^v^" + src.getValueStr(srcRow, "sorId") +
                        "^v^" + src.getValueStr(srcRow, "lot");
            }
        };

        osIndex.action();

        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sorCode", String.class));
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("refType", String.class));
        myTable.addField(new SqlTableField("refTypeMess", String.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
            myTable.addField(new SqlTableField("AI" + k, Long.class));
        }

        int rowIndex;

        for (Object recObj : myTable) {
            int rec = (Integer) recObj;

            long sTranId = myTable.getLong(rec, "sTranId");
            long sorId = myTable.getLong(rec, "sorId");
            String lot = myTable.getString(rec, "lot");

            // Numbers here are rendered by string concatenation, so a row only matches when the
            // index's getValueStr renders the same values identically.
            rowIndex = osIndex.seek(sTranId + "^v^" + sorId + "^v^" + lot);

            if (rowIndex > 0) {

                // Stores the display message of the module named by the type code, or empty text
                // when no module is found.
                myTable.setValue(rec, "sTranTypeMess", getModuleMess(osTable.getString(rowIndex, "sTranType")));
                myTable.setValue(rec, "AIId", osTable.getLong(rowIndex, "AIId"));
                // A blank counterpart code is shown as a dash, so sorCode is never empty on a
                // matched row.
                if (StringLib.isEmpty(osTable.getValueStr(rowIndex, "sorCode"))) {
                    myTable.setValue(rec, "sorCode", "-");
                } else {
                    myTable.setValue(rec, "sorCode", osTable.getString(rowIndex, "sorCode"));
                }
                myTable.setValue(rec, "curCode", osTable.getString(rowIndex, "curCode"));
                myTable.setValue(rec, "bal", osTable.getValue(rowIndex, "bal"));
                myTable.setValue(rec, "balAmt", osTable.getValue(rowIndex, "balAmt"));
                myTable.setValue(rec, "rate", osTable.getValue(rowIndex, "rate"));
                myTable.setValue(rec, "curId", osTable.getValue(rowIndex, "curId"));
                myTable.setValue(rec, "AIType", osTable.getValue(rowIndex, "AIType"));
                myTable.setValue(rec, "refType", osTable.getString(rowIndex, "refType"));
                myTable.setValue(rec, "refTypeMess", getModuleMess(osTable.getString(rowIndex, "refType")));
                myTable.setValue(rec, "virDeptId", osTable.getValue(rowIndex, "virDeptId"));
                myTable.setValue(rec, "virDeptCode", osTable.getValue(rowIndex, "virDeptCode"));
                myTable.setValue(rec, "virDeptDesc", osTable.getValue(rowIndex, "virDeptDesc"));
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.setValue(rec, "AI" + k, osTable.getValue(rowIndex, "AI" + k));
                }
            }
        }
    }

    /**
     * Returns the localized message of the module registered under moduleCode. It returns an empty
     * string when the code is empty or when no module is registered under it.
     */
    public static String getModuleMess(String moduleCode) {

        String moduleMess = "";
        if (!"".equals(moduleCode)) {
            Module module = CawGlobal.getModule(moduleCode);
            if (module != null) {
                return CawGlobal.getMess(module.getMess());
            }
        }

        return moduleMess;
    }

    /**
     * Defaults to the customer side, so matched rows get AIType cus.
     */
    public static void appendOrderField(String tranType, SqlTable myTable, SqlTable osTable) {

        appendOrderField(true, tranType, myTable, osTable);
    }


    /**
     * Uses the same matching as appendInvField, keyed by tranType and the row id, but copies fewer
     * columns. AIType is not copied from osTable; it is set to cus or ven according to isCus.
     */
    public static void appendOrderField(boolean isCus, String tranType, SqlTable myTable, SqlTable osTable) {

        if (myTable == null || myTable.size() <= 0 ||
                osTable == null || osTable.size() <= 0) {
            return;
        }

        ITableStaticIndex osIndex = new TableStaticIndexAdapter(osTable) {

            @Override
            public String getIndexKey() {

                return src.getValueStr(srcRow, "sTranType") +
                        "^v^" + src.getValueStr(srcRow, "sTranId");
            }
        };

        osIndex.action();

        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));

        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));

        //sys shipField add
        if (osTable.isFieldExist("shipCodeId")) {
            myTable.addField(new SqlTableField("shipCodeId", Long.class));
            myTable.addField(new SqlTableField("remshipAd1", String.class));
            myTable.addField(new SqlTableField("remshipAd2", String.class));
            myTable.addField(new SqlTableField("remshipAd3", String.class));
            myTable.addField(new SqlTableField("remshipAd4", String.class));
            myTable.addField(new SqlTableField("remi18nField", String.class));
        }

        int rowIndex;

        for (Object recObj : myTable) {
            int rec = (Integer) recObj;
            long curId = myTable.getLong(rec, "id");

            rowIndex = osIndex.seek(tranType + "^v^" + curId);

            if (rowIndex > 0) {

                myTable.setValue(rec, "sTranId", osTable.getLong(rowIndex, "sTranId"));
                myTable.setValue(rec, "sTranType", osTable.getString(rowIndex, "sTranType"));
                myTable.setValue(rec, "sTranCode", osTable.getString(rowIndex, "code"));
                myTable.setValue(rec, "AIId", osTable.getLong(rowIndex, "AIId"));
                // Written from the flag, so this value holds even when osTable carries its own
                // AIType.
                myTable.setValue(rec, "AIType", isCus ? "cus" : "ven");
                myTable.setValue(rec, "curId", osTable.getLong(rowIndex, "curId"));
                myTable.setValue(rec, "curCode", osTable.getString(rowIndex, "curCode"));
                myTable.setValue(rec, "rate", osTable.getValue(rowIndex, "rate"));
                myTable.setValue(rec, "bal", osTable.getValue(rowIndex, "bal"));
                myTable.setValue(rec, "balAmt", osTable.getValue(rowIndex, "balAmt"));
                myTable.setValue(rec, "virDeptId", osTable.getValue(rowIndex, "virDeptId"));
                myTable.setValue(rec, "virDeptCode", osTable.getValue(rowIndex, "virDeptCode"));
                myTable.setValue(rec, "virDeptDesc", osTable.getValue(rowIndex, "virDeptDesc"));
                if (osTable.isFieldExist("shipCodeId")) {
                    myTable.setValue(rec, "shipCodeId", osTable.getValue(rowIndex, "shipCodeId"));
                    myTable.setValue(rec, "remshipAd1", osTable.getValue(rowIndex, "remshipAd1"));
                    myTable.setValue(rec, "remshipAd2", osTable.getValue(rowIndex, "remshipAd2"));
                    myTable.setValue(rec, "remshipAd3", osTable.getValue(rowIndex, "remshipAd3"));
                    myTable.setValue(rec, "remshipAd4", osTable.getValue(rowIndex, "remshipAd4"));
                    myTable.setValue(rec, "remi18nField", osTable.getValue(rowIndex, "remi18nField"));
                }
            }
        }
    }

    /**
     * First pass of the counterpart code lookup. For one row it records the row's sorId under its
     * refType in lookupMap, and the row index under the same type in tranMap. Rows with sorId 0
     * are skipped and keep whatever sorCode they had. Both maps are owned by the caller and must
     * be handed unchanged to updateOrderCode.
     */
    public static void appendOrderInfo(int rec, SqlTable myTable,
                                       Map<String, Set<Long>> lookupMap, Map<String, List<Integer>> tranMap) {

        String sorType = myTable.getValueStr(rec, "refType");

        long sorId = myTable.getLong(rec, "sorId");

        if (sorId != 0) {
            // A fresh set is made for the first id of a type and put into the map; later ids
            // update the existing set in place. The set drops duplicate ids while the row list
            // keeps every row, so two rows pointing at order 5 yield one id and two row indexes.
            Set<Long> idSet = new HashSet<>();
            if (lookupMap.containsKey(sorType)) {
                idSet = lookupMap.get(sorType);
            }
            idSet.add(sorId);
            lookupMap.put(sorType, idSet);

            List<Integer> recList = ListLib.newList();
            if (tranMap.containsKey(sorType)) {
                recList = tranMap.get(sorType);
            }
            recList.add(rec);
            tranMap.put(sorType, recList);
        }
    }

    /**
     * Second pass: fills the lookup cache for all collected ids in one call, then writes each
     * recorded row's cached code into sorCode. It must run after every row was gathered with
     * appendOrderInfo, using the same maps.
     */
    public static void updateOrderCode(SqlTable myTable, Map<String, Set<Long>> lookupMap, Map<String, List<Integer>> tranMap) {

        StLookupLib.fillCacheDto(lookupMap);

        for (String lookupType : tranMap.keySet()) {
            List<Integer> recList = tranMap.get(lookupType);

            for (int rec : recList) {

                // The id is read again from the row rather than from the set, because the set
                // holds no link to row positions.
                long sTranId = myTable.getLong(rec, "sorId");

                StLookupDto dto = StLookupLib.getDto(lookupType, sTranId);

                myTable.setString(rec, "sorCode", dto.getCode());
            }
        }
    }

    /**
     * First pass for the numbered-slot codes: groups the row's AIId by AIType in AIMap and the row
     * index in tranAIMap. Rows with AIId 0 are left out and never receive a code.
     */
    public static void appendAIInfo(int rec, SqlTable myTable, Map<String, Set<Long>> AIMap, Map<String, List<Integer>> tranAIMap) {
        String curAIType = myTable.getString(rec, "AIType");
        long curAIId = myTable.getLong(rec, "AIId");

        if (curAIId != 0) {

            Set<Long> idSet = new HashSet<>();
            if (AIMap.containsKey(curAIType)) {
                idSet = AIMap.get(curAIType);
            }
            idSet.add(curAIId);
            AIMap.put(curAIType, idSet);

            List<Integer> recList = ListLib.newList();
            if (tranAIMap.containsKey(curAIType)) {
                recList = tranAIMap.get(curAIType);
            }
            recList.add(rec);
            tranAIMap.put(curAIType, recList);
        }
    }

    /**
     * Second pass: runs one search per AIType covering all ids gathered under it. It copies each
     * result's code and description into every row whose AIId equals that result's id.
     */
    public static void updateAIField(SqlTable myTable, Map<String, Set<Long>> AIMap, Map<String, List<Integer>> tranAIMap) {
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        for (String curAIType : AIMap.keySet()) {
            Set<Long> idSet = AIMap.get(curAIType);
            List<Integer> recList = tranAIMap.get(curAIType);

            // desc is requested as an extra field so the description fallback below has a column
            // to read.
            List<String> extraFieldList = ListLib.newList();
            extraFieldList.add("desc");
            List<FormatCond> appendConds = ListLib.newList();
            FormatCond cond = new FormatCond();
            cond.setLeftField("id");
            cond.setOperator("in");
            // Builds the comma-separated id list for the in condition; for example, ids 3, 8 and
            // 11 give 3, 8, 11. The first flag keeps a separator off the front.
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            for (long id : idSet) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(id);
            }
            cond.setRightField(sb.toString());
            appendConds.add(cond);

            SqlTable aiTable = searchEJB.searchData(0L, curAIType, extraFieldList, appendConds);
            if (aiTable != null && aiTable.size() > 0) {

                for (Object recObj : aiTable) {
                    int rec = (Integer) recObj;

                    long aiId = aiTable.getLong(rec, "id");
                    String aiDesc = "";
                    String aiCode = aiTable.getValueStr(rec, "code");
                    // Description preference: desc__lang if that column exists, otherwise st_desc,
                    // and if the chosen value is empty, the plain desc column.
                    if (aiTable.isFieldExist("desc__lang")) {
                        aiDesc = aiTable.getValueStr(rec, "desc__lang");
                    } else if (aiTable.isFieldExist("st_desc")) {
                        aiDesc = aiTable.getValueStr(rec, "st_desc");
                    }
                    if (StringLib.isEmpty(aiDesc)) {
                        aiDesc = aiTable.getValueStr(rec, "desc");
                    }

                    // Each result row scans every row of its type, so the cost grows with results
                    // times rows. A result whose id no row holds writes nothing.
                    for (int tranRec : recList) {

                        long curAIId = myTable.getLong(tranRec, "AIId");

                        if (curAIId == aiId) {
                            myTable.setString(tranRec, "AICode", aiCode);
                            myTable.setValue(tranRec, "AIDesc", aiDesc);
                        }
                    }
                }
            }
        }
    }
}
