/*
 * Trading-module entity handler that the import, export and lookup framework calls back into. It
 * maps imported codes to record ids and ids back to codes, chooses which columns and tables import
 * and export skip or add, and converts extra lot-number cells. Before saving it links footer, lot,
 * process, material and photo rows by footerKey, fills sourceLot and default contacts, and can
 * re-derive prices and descriptions from a price list or source document, mostly through
 * TrdgHandlerLib. After import it reconciles lotcost rows and refreshes available stock. Most
 * entry points return null or do nothing unless the module belongs to ce01_trdg.
 */
package com.zaldator.erp.trdg.stCodeHandler;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.UpdateVersionSettingLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sync.ss.FmDataStatus;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeLotnoUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.importation.TrdgPriceDescOriginImportDto;
import com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper;
import com.zaldator.erp.trdg.share.interfaces.local.ProPriceLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Overrides EntityHandlerAdapter hooks and holds no fields, so every call works only from its
 * arguments, the global module, search and data-dictionary registries, and the database.
 */
public class TradingHandler extends EntityHandlerAdapter {

    /**
     * Maps each code in codeList to a record id for the field being imported. Returns null when
     * the module is not a trading module, fieldName is null, or no branch below applies. Fields
     * paired with a type column (reDeliveryId, sourceId, sorId) take their search type from that
     * column on the current row; all other fields go through the search-type and field-specific
     * branches. Codes that match nothing are simply absent from the returned map.
     */
    @Override
    public Map<String, Long> getIdByCode(String searchType,String moduleType,Collection<String> codeList,long beId,Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName,int sqlTableRow, Map<String, Object> paramMap) {
        // A given entity's module type replaces the moduleType argument, so the app check below
        // tests the entity's own module.
        if (entity != null) {
            moduleType = entity.getModuleType();
        }
        if(!MacUtil.matchAppModule(moduleType,"ce01_trdg"))
            return null;
        if(fieldName == null)
            return null;

        // Picks the row column that names which kind of record a polymorphic id points at; for
        // example sourceId is resolved through whatever search type the row's sourceType holds.
        // srcType stays empty for every other field.
        String srcType = "";
        if (fieldName.equals("reDeliveryId")) srcType = "reDeliveryType";
        else if (fieldName.equals("sourceId")) srcType = "sourceType";
        else if ("sorId".equals(fieldName)) srcType = "refType";
        // Falls into the fixed branches when the field has no paired type column or the imported
        // table lacks it; otherwise control goes straight to the type-column lookup at the end of
        // the method.
        if (StringLib.isEmpty(srcType) || !entity.getData(tableName).isFieldExist(srcType)) {
            if(!StringLib.isEmpty(searchType)) {
                StSearchInfo stSearchInfo = CawGlobal.getSearchInfo(searchType);
                // Product-side search types that are not keyed by hId are resolved in bulk: first
                // by code, then any leftovers by barCode.
                if(stSearchInfo != null && "pro".equals(stSearchInfo.getAccessModule()) && !"hId".equals(stSearchInfo.getAccessField())) {
                    // When lookupCaches already holds a map for this search type, that same map
                    // object is reused and grows, so ids found in earlier calls are returned again
                    // and codes already present are left out of the query.
                    Map<String, Long> retMap = new HashMap<>();
                    if (lookupCaches != null && lookupCaches.containsKey(searchType))
                        retMap = lookupCaches.get(searchType);

                	// Builds an SQL IN list from unresolved codes, each passed through
                	// StringLib.replaceSqlStr and wrapped in single quotes: codes A and B give
                	// 'A','B'. An empty list means every code was cached and no search runs.
                	String codeVal = "";
                    for (String curCode : codeList) {
                        if (retMap.containsKey(curCode))
                            continue;
                        curCode = StringLib.replaceSqlStr(curCode);
                        codeVal += (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
                    }

                    if (!StringLib.isEmpty(codeVal)) {
                        List<FormatCond> appendConds = new ArrayList<>();
                        appendConds.add(MacUtil.simpleCond("code","in",codeVal));
                        // Lets CoreHandlerLib append further conditions for this search type,
                        // based on paramMap, before the search runs.
                        CoreHandlerLib.addMultiSourceApvCond(beId, searchType, paramMap, appendConds);

                        SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, searchType, (List<String>)null, appendConds);
                        if (myTable != null && myTable.size() > 0) {
                            for (int i = 1; i <= myTable.size(); i++) {
                                // SqlTable rows are 1-based; each result row maps its code column
                                // to its id, so a duplicate code keeps the id of the last row.
                                retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
                            }
                        }

                        // Rebuilds the IN list from the codes still missing after the code search,
                        // so the barcode search only covers codes that did not match as codes.
                        codeVal = "";
                        for (String curCode : codeList) {
                            if (retMap.containsKey(curCode))
                                continue;
                            curCode = StringLib.replaceSqlStr(curCode);
                            codeVal += (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
                        }

                        if (!StringLib.isEmpty(codeVal)) {
                            // barCode is requested as an extra output field because these results
                            // are keyed by barcode rather than code.
                            List<String> addFields = ListLib.newList();
                            addFields.add("barCode");

                            // Clears the code condition so it is not combined with the barcode
                            // condition; the extra conditions are added again for this second
                            // search.
                            appendConds.clear();
                            appendConds.add(MacUtil.simpleCond("barCode","in",codeVal));
                            CoreHandlerLib.addMultiSourceApvCond(beId, searchType, paramMap, appendConds);

                            myTable = MacEJBLib.getMacSearchEJB().searchData(beId, searchType, addFields, appendConds);
                            if (myTable != null && myTable.size() > 0) {
                                for (int i = 1; i <= myTable.size(); i++) {
                                    String barCode = myTable.getString(i, "barCode");
                                    // A barcode never overwrites an id already in the map, and the
                                    // first row per barcode wins: if code X was found by code, a
                                    // product whose barcode is also X does not replace it.
                                    if(!retMap.containsKey(barCode)) {
                                        retMap.put(barCode, ConvertLib.toLong(myTable.getValue(i, "id")));
                                    }
                                }
                            }
                        }
                    }

                    // Writes the map back so later calls in the same import reuse it; the map
                    // returned includes entries cached by earlier calls.
                    if (lookupCaches != null) {
                        lookupCaches.put(searchType, retMap);
                    }
                    return retMap;
                }
            }

            // unitId on a row that has proId resolves to the id of the product's price row whose
            // unit has the given code and whose effDate..endDate range covers the document date.
            // One query runs per uncached code.
            if(fieldName.equals("unitId") && entity.getData(tableName).isFieldExist("proId")) {
                // The document date is the main table's tDate when that column exists, otherwise
                // today.
                Date tDate = DateLib.getCurDate();
                if(entity.getMainData().isFieldExist("tDate")) {
                    tDate = (Date)entity.getMainData().getValue(1, "tDate");
                }
                long proId = entity.getData(tableName).getLong(sqlTableRow, "proId");

                // The cache is keyed per product because the same unit code gives a different
                // price id for each product: proId 42 with unit code PCS is stored under 42^v^PCS,
                // while the returned map is keyed by the plain unit code.
                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                for (String unitCode : codeList) {
                    String curCode = proId + "^v^" + unitCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(unitCode, cacheMap.get(curCode));
                        continue;
                    }

                    // Unit code and date are bound as parameters; proId is a long read from the
                    // row and appended as a number.
                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a.id from price a, unit b");
                    sb.append(" where a.unitId = b.id and b.code = :unitCode");
                    sb.append(" and a.hId = " + proId);
                    sb.append(" and cast(:tDate as Date) between a.effDate and a.endDate");

                    // With checkExpired set in paramMap, only price rows whose expired flag is 0
                    // qualify.
                    if(ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
                        sb.append(" and a.expired = 0");
                    }

                    MacQuery query = new MacQuery(sb.toString());
                    query.addParam("unitCode", unitCode);
                    query.addParam("tDate", DateLib.dateToString(tDate));

                    SqlTable myTable = CawDs.getSqlResult(query);
                    // Only the first returned row is used; a unit code with no matching price row
                    // is left out of both maps, so the caller sees it as unresolved.
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(unitCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }
            // unit1Id and unit2Id resolve exactly like unitId, against the product's dated price
            // rows, and share the cache map of the search type passed in.
            if(MacUtil.isIn(fieldName, new String[]{"unit1Id", "unit2Id"}) && entity.getData(tableName).isFieldExist("proId")) {
                Date tDate = DateLib.getCurDate();
                if(entity.getMainData().isFieldExist("tDate")) {
                    tDate = (Date)entity.getMainData().getValue(1, "tDate");
                }
                long proId = entity.getData(tableName).getLong(sqlTableRow, "proId");

                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                for (String unitCode : codeList) {
                    String curCode = proId + "^v^" + unitCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(unitCode, cacheMap.get(curCode));
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a.id from price a, unit b");
                    sb.append(" where a.unitId = b.id and b.code = :unitCode");
                    sb.append(" and a.hId = " + proId);
                    sb.append(" and cast(:tDate as Date) between a.effDate and a.endDate");

                    if(ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
                        sb.append(" and a.expired = 0");
                    }

                    MacQuery query = new MacQuery(sb.toString());
                    query.addParam("unitCode", unitCode);
                    query.addParam("tDate", DateLib.dateToString(tDate));

                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(unitCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }
            // dualUnitId resolves against produalunit rows of the row's product instead of price
            // rows, with no date or expiry filter.
            if(fieldName.equals("dualUnitId") && entity.getData(tableName).isFieldExist("proId")) {
                long proId = entity.getData(tableName).getLong(sqlTableRow, "proId");

                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                for (String unitCode : codeList) {
                    String curCode = proId + "^v^" + unitCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(unitCode, cacheMap.get(curCode));
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a.id from produalunit a, unit b");
                    sb.append(" where a.unitId = b.id and b.code = :unitCode");
                    sb.append(" and a.hId = " + proId);

                    MacQuery query = new MacQuery(sb.toString());
                    query.addParam("unitCode", unitCode);

                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(unitCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }

            // purUnitId in the trdgPs module only: the product comes from the main record and the
            // date is always today, since no tDate is read here.
            if(fieldName.equals("purUnitId") && "trdgPs".equals(moduleType)) {
                Date tDate = DateLib.getCurDate();
                // Reads proId from main data row 1 rather than from the imported row at
                // sqlTableRow.
                long proId = entity.getMainData().getLong(1, "proId");

                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                for (String unitCode : codeList) {
                    String curCode = proId + "^v^" + unitCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(unitCode, cacheMap.get(curCode));
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a.id from price a, unit b");
                    sb.append(" where a.unitId = b.id and b.code = :unitCode");
                    sb.append(" and a.hId = " + proId);
                    sb.append(" and cast(:tDate as Date) between a.effDate and a.endDate");

                    if(ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
                        sb.append(" and a.expired = 0");
                    }

                    MacQuery query = new MacQuery(sb.toString());
                    query.addParam("unitCode", unitCode);
                    query.addParam("tDate", DateLib.dateToString(tDate));

                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(unitCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }

            // punitId is looked up like unitId but against the product held in the row's pproId
            // column.
            if(fieldName.equals("punitId") && entity.getData(tableName).isFieldExist("pproId")) {
                Date tDate = DateLib.getCurDate();
                if(entity.getMainData().isFieldExist("tDate")) {
                    tDate = (Date)entity.getMainData().getValue(1, "tDate");
                }
                long proId = entity.getData(tableName).getLong(sqlTableRow, "pproId");

                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                for (String unitCode : codeList) {
                    String curCode = proId + "^v^" + unitCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(unitCode, cacheMap.get(curCode));
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a.id from price a, unit b");
                    sb.append(" where a.unitId = b.id and b.code = :unitCode");
                    sb.append(" and a.hId = " + proId);
                    sb.append(" and cast(:tDate as Date) between a.effDate and a.endDate");

                    if(ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
                        sb.append(" and a.expired = 0");
                    }

                    MacQuery query = new MacQuery(sb.toString());
                    query.addParam("unitCode", unitCode);
                    query.addParam("tDate", DateLib.dateToString(tDate));

                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(unitCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }

            // lotNoId resolves a lot number to a lotcost id for the row's product within this
            // beId.
            if(fieldName.equals("lotNoId") && entity.getData(tableName).isFieldExist("proId")) {
                long proId = entity.getData(tableName).getLong(sqlTableRow, "proId");

                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                String lotnoLotCond = "";
                String lotnoLot = "";
                // When lot-within-lot numbering is on for the beId, the row's lotnoLot narrows the
                // match and joins the cache key: proId 42, lotno L1 and lotnoLot A give
                // 42^v^L1^v^A.
                if (TradeUtil.checkUseLotnoLot(beId)) {
                    lotnoLotCond = " and a.lotnoLot = :lotnoLot";
                    lotnoLot = entity.getData(tableName).getValueStr(sqlTableRow, "lotnoLot");
                }

                for (String lotno : codeList) {
                    String curCode = proId + "^v^" + lotno;
                    if (!StringLib.isEmpty(lotnoLot)) curCode += "^v^" + lotnoLot;

                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(lotno, cacheMap.get(curCode));
                        continue;
                    }

                    // A row flagged newLotno = 1 must not bind to an existing lot: the current
                    // code maps to 0 and the loop stops, so no codes after it are looked up in
                    // this call.
                    if(entity.getData(tableName).isFieldExist("newLotno") && entity.getData(tableName).getInteger(sqlTableRow, "newLotno") == 1) {
                        //新批号不查找已有的批号记录
                        retMap.put(lotno, 0L);
                        break;
                    }

                    // The union returns lotcost rows of this product (and lotnoLot when enabled)
                    // plus rows with the same lotno whose lotnoType is above 0 for any product in
                    // the beId; the id of the first returned row is taken.
                    MacQuery query = new MacQuery("select a.id from lotcost a where a.lotno = :lotno and a.proId = " + proId + " and a.beId = " + beId + lotnoLotCond
                            + " union all select b.id from lotcost b where b.lotno = :lotno and b.lotnoType > 0 and b.beId = " + beId);
                    query.addParam("lotno", lotno);
                    if(!lotnoLotCond.isEmpty()) {
                        query.addParam("lotnoLot", lotnoLot);
                    }
                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(lotno, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }

            // sTranId reads its search type from the row's sTranType column; an empty or unknown
            // type returns null instead of falling through to later branches.
            if(fieldName.equals("sTranId") && entity.getData(tableName).isFieldExist("sTranType")) {
                String sTranType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, "sTranType"));
                if(!StringLib.isEmpty(sTranType) && CawGlobal.getSearchInfo(sTranType) != null) {
                    Map<String, Long> retMap = new HashMap<>();
                    // Here the cache key is the row's type, not the searchType argument, so rows
                    // pointing at the same kind of transaction share one map.
                    if (lookupCaches != null && lookupCaches.containsKey(sTranType))
                        retMap = lookupCaches.get(sTranType);

                    String soruceCodeVal = "";
                    for (String sourceCode : codeList) {
                        if (retMap.containsKey(sourceCode))
                            continue;
                        sourceCode = StringLib.replaceSqlStr(sourceCode);
                        soruceCodeVal += (StringLib.isEmpty(soruceCodeVal) ? "'" + sourceCode + "'" : ",'" + sourceCode + "'");
                    }

                    if (!StringLib.isEmpty(soruceCodeVal)) {
                        List<FormatCond> appendConds = new ArrayList<FormatCond>();
                        FormatCond cond = new FormatCond();
                        cond.setLeftField("code");
                        cond.setOperator("in");
                        cond.setRightField(soruceCodeVal);
                        appendConds.add(cond);
                        CoreHandlerLib.addMultiSourceApvCond(beId, sTranType, paramMap, appendConds);

                        // The checkAccess flag from paramMap is passed on to this search, unlike
                        // the product and unit searches above.
                        SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sTranType, (List<String>)null, appendConds, ConvertLib.toBoolean(paramMap.get("checkAccess")));
                        if (myTable != null && myTable.size() > 0) {
                            for (int i = 1; i <= myTable.size(); i++) {
                                retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
                            }
                        }
                    }

                    if (lookupCaches != null) {
                        lookupCaches.put(sTranType, retMap);
                    }
                    return retMap;
                }
                return null;
            }

            // photoId in the module's configured photo table resolves against prophoto rows of the
            // row's product by photoCode, with cache keys such as 42^v^FRONT.
            Module module = CawGlobal.getModule(moduleType);
            if(module != null && module.getParam().containsKey("photoTable") && tableName.equals(module.getParam().get("photoTable"))
                    && fieldName.equals("photoId") && entity.getData(tableName).isFieldExist("proId")) {
                Map<String, Long> cacheMap = new HashMap<>();
                if (lookupCaches != null && lookupCaches.containsKey(searchType))
                    cacheMap = lookupCaches.get(searchType);

                Map<String, Long> retMap = new HashMap<>();
                long proId = entity.getData(tableName).getLong(sqlTableRow, "proId");
                for (String photoCode : codeList) {
                    String curCode = proId + "^v^" + photoCode;
                    if(cacheMap.containsKey(curCode)) {
                        retMap.put(photoCode, cacheMap.get(curCode));
                        continue;
                    }

                    MacQuery query = new MacQuery("select a.id from prophoto a where a.photoCode = :photoCode and a.hId = " + proId);
                    query.addParam("photoCode", photoCode);

                    SqlTable myTable = CawDs.getSqlResult(query);
                    if(myTable != null && myTable.size() > 0) {
                        retMap.put(photoCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                        cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                    }
                }

                if (lookupCaches != null) {
                    lookupCaches.put(searchType, cacheMap);
                }
                return retMap;
            }

            // shipCodeId resolves ship codes belonging to the customer in the main record's cusId;
            // without a valid search type, main data or a cusId column the result is null.
            if(fieldName.equals("shipCodeId")) {
                if (!StringLib.isEmpty(searchType) && CawGlobal.getSearchInfo(searchType) != null && entity != null
                        && entity.getMainData() != null) {
                    Map<String, Long> retMap = new HashMap<>();
                    SqlTable curTable = entity.getMainData();
                    long hId = 0;
                    if(curTable.isFieldExist("cusId")) {
                        // cusId is read from main data at sqlTableRow, the row index of the table
                        // being imported.
                        hId = curTable.getLong(sqlTableRow, "cusId");
                        Map<String, Long> cacheMap = new HashMap<>();
                        if (lookupCaches != null && lookupCaches.containsKey(searchType))
                            cacheMap = lookupCaches.get(searchType);
                        for(String curCode : codeList) {
                            // The cache key is customer id plus ship code, e.g. 7^v^S01, so the
                            // same ship code under another customer is looked up separately; each
                            // uncached code costs one search.
                            String thisCode = hId + "^v^" + curCode;
                            if(cacheMap.containsKey(thisCode)) {
                                retMap.put(curCode, cacheMap.get(thisCode));
                                continue;
                            }

                            List<FormatCond> appendConds = new ArrayList<FormatCond>();
                            appendConds.add(MacUtil.simpleCond("shipCode", "=", curCode));
                            appendConds.add(MacUtil.simpleCond("hId", "=", hId + ""));
                            // Both conditions are equality tests on shipCode and hId, and no extra
                            // conditions from paramMap are added.
                            SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, searchType,
                                    (List<String>) null, appendConds);
                            if (myTable != null && myTable.size() > 0) {
                                retMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                                cacheMap.put(thisCode, ConvertLib.toLong(myTable.getValue(1, "id")));
                            }
                        }

                        if (lookupCaches != null)
                            lookupCaches.put(searchType, cacheMap);
                        return retMap;
                    }
                    return null;
                }
                return null;
            }
            return null;
        }

        // Type-column path: the row's sourceType, reDeliveryType or refType names the search type.
        // Product sources ('pro') and unknown types give null.
        String sourceType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, srcType));
        if(!StringLib.isEmpty(sourceType) && !sourceType.equals("pro") && CawGlobal.getSearchInfo(sourceType) != null) {
            Map<String, Long> retMap = new HashMap<>();
            if (lookupCaches != null && lookupCaches.containsKey(sourceType))
                retMap = lookupCaches.get(sourceType);
            String soruceCodeVal = "";
            for (String sourceCode : codeList) {
                if (retMap.containsKey(sourceCode))
                    continue;
                sourceCode = StringLib.replaceSqlStr(sourceCode);
                soruceCodeVal += (StringLib.isEmpty(soruceCodeVal) ? "'" + sourceCode + "'" : ",'" + sourceCode + "'");
            }
            if (!StringLib.isEmpty(soruceCodeVal)) {
                List<FormatCond> appendConds = new ArrayList<FormatCond>();
                FormatCond cond = new FormatCond();
                cond.setLeftField("code");
                cond.setOperator("in");
                cond.setRightField(soruceCodeVal);
                appendConds.add(cond);
                // For the oldqu and vqu source types with checkExpired, only records dated on or
                // before the document date qualify; the date is the main tDate or today.
                if (MacUtil.isIn(sourceType, new String[]{"oldqu", "vqu"}) &&
                        ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
                    Date tDate = DateLib.getCurDate();
                    if(entity.getMainData().isFieldExist("tDate")) {
                        tDate = (Date)entity.getMainData().getValue(1, "tDate");
                    }
                    FormatCond expCond = new FormatCond();
                    expCond.setLeftField("tDate");
                    expCond.setOperator("<=");
                    expCond.setRightField(DateLib.dateToString(tDate));
                    appendConds.add(expCond);
                }

                CoreHandlerLib.addMultiSourceApvCond(beId, sourceType, paramMap, appendConds);

                // Results are cached under the source type, so rows with different source types
                // keep separate maps.
                SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sourceType, (List<String>)null, appendConds, ConvertLib.toBoolean(paramMap.get("checkAccess")));
                if (myTable != null && myTable.size() > 0) {
                    for (int i = 1; i <= myTable.size(); i++) {
                        retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
                    }
                }
            }

            if (lookupCaches != null) {
                lookupCaches.put(sourceType, retMap);
            }
            return retMap;
        }
        return null;
    }

    /**
     * Reverse of getIdByCode: turns an id back into a code for typed source fields and lot
     * numbers, returning null for non-trading modules, an empty field name, id 0 or a search with
     * no row.
     */
    @Override
    public String getCodeById(String searchType,String moduleType, String menuCode, long id, long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
        if (entity != null) {
            moduleType = entity.getModuleType();
        }
        if(!MacUtil.matchAppModule(moduleType,"ce01_trdg"))
            return null;
        if(StringLib.isEmpty(fieldName))
            return null;

        // Only sTranId, sourceId and reDeliveryId with their type column present use the row's
        // type as the search type; sorId has no branch here.
        if((fieldName.equals("sTranId") && entity.getData(tableName).isFieldExist("sTranType")) ||
                (fieldName.equals("sourceId") && entity.getData(tableName).isFieldExist("sourceType")) ||
                (fieldName.equals("reDeliveryId") && entity.getData(tableName).isFieldExist("reDeliveryType"))) {
            String typeName = "sourceType";
            if (fieldName.equals("sTranId")) typeName = "sTranType";
            else if (fieldName.equals("reDeliveryId")) typeName = "reDeliveryType";
            String sTranType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, typeName));
            if(!StringLib.isEmpty(sTranType) && CawGlobal.getSearchInfo(sTranType) != null) {
                // id 0 means no link and is never searched.
                if(id != 0) {
                    List<FormatCond> appendConds = new ArrayList<>();
                    appendConds.add(MacUtil.simpleCond("id","=",String.valueOf(id)));

                    SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sTranType, (List<String>)null, appendConds);
                    if (myTable != null && myTable.size() > 0) {
                        return myTable.getValueStr(1, "code");
                    }
                }
            }
        }

        // lotNoId searches the lotnoAll search type by id and returns the lotno column rather than
        // code.
        if(fieldName.equals("lotNoId") && entity.getData(tableName).isFieldExist("proId") && id != 0) {
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(MacUtil.simpleCond("id","=",String.valueOf(id)));
            SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, "lotnoAll", (List<String>)null, appendConds);
            if (myTable != null && myTable.size() > 0)
                return myTable.getValueStr(1, "lotno");
        }

        return null;
    }

    /**
     * Import and export share one skip-column builder; only the isImport flag handed on to
     * TrdgHandlerLib differs.
     */
    @Override
    public Map<String, Set<String>> getImportSkipColumn(String moduleName, long beId) {
        return getSkipColumn(moduleName, beId, true);
    }

    @Override
    public Map<String, Set<String>> getExportSkipColumn(String moduleName, long beId) {
        return getSkipColumn(moduleName, beId, false);
    }

    /**
     * Builds the columns to leave out per table: skipSetM goes under the module's main table and
     * skipSetF under its mainFooter table, each rule driven by a beId or module setting under
     * which those columns are unused. The map is then handed to TrdgHandlerLib.getSkipDualColumn,
     * whose result is returned.
     */
    private Map<String, Set<String>> getSkipColumn(String moduleName, long beId, boolean isImport) {
        if(!MacUtil.matchAppModuleItself(moduleName,"ce01_trdg"))
            return null;

        Module module = (Module) CawCache.getObject("moduleCache", moduleName);
        Map<String, Set<String>> skipMap = new HashMap<String, Set<String>>();
        Set<String> skipSetM = new HashSet<String>();
        Set<String> skipSetF = new HashSet<String>();

        //版本设置不是手动更新时跳过rev
        boolean manualUpdateRev = false;
        // If the settings EJB cannot be found the stack trace is printed and manualUpdateRev stays
        // false, so rev is skipped.
        UpdateVersionSettingLocal ejb = null;
        try {
            ejb = JNDILocator.getInstance().lookupEJB("UpdateVersionSettingEJB", UpdateVersionSettingLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (ejb != null) {
            VersionType versionType = ejb.getModuleSetting(beId, moduleName);
            // Only the ManualUpdate version type keeps rev in import and export.
            if ("ManualUpdate".equals(versionType.getType())) {
                manualUpdateRev = true;
            }
        }
        if (!manualUpdateRev) {
            skipSetM.add("rev");
        }
        // expired and viewCode are left out of the main table in every trading module.
        skipSetM.add("expired");
        skipSetM.add("viewCode");
        // locId is skipped on both tables unless the module tracks inventory, is move, st or
        // stlot, or uses lot numbers itself.
        if(!TradeUtil.checkInventoryModule(beId, moduleName) && !MacUtil.isIn(moduleName, new String[]{"move", "st", "stlot"})
                && !TradeUtil.getUseLotno(moduleName)) {
            skipSetM.add("locId");
            skipSetF.add("locId");
        }
        // lotNoId and newLotno are dropped from the footer when the beId has lot numbers off, when
        // the module neither tracks inventory nor uses lot numbers, or when the module keeps lots
        // in a separate lot table; stlot always keeps them.
        if((!TradeUtil.getUseLotno(beId) || (!TradeUtil.checkInventoryModule(beId, moduleName) && !TradeUtil.getUseLotno(moduleName))
                || TradeUtil.checkUseLotnoTable(beId, moduleName)) && !MacUtil.isIn(moduleName, new String[]{"stlot"})) {
            skipSetF.add("lotNoId");
            skipSetF.add("newLotno");
        }
        if(!VirDeptUtil.enableVirDept(beId)) {
            skipSetM.add("virDeptId");
        }
        // OEM costing columns are dropped from OEM modules while OEM is disabled for the beId.
        if(OemIcsUtil.isOemModule(moduleName) && !OemIcsUtil.enableOemIcs(beId)) {
            skipSetF.add("oemCurId");
            skipSetF.add("oemRate");
            skipSetF.add("markup");
            skipSetF.add("oemSourceType");
            skipSetF.add("pc");
            skipSetF.add("matUc");
            skipSetF.add("uc");
            skipSetF.add("profit");
        }
        // Assembly columns are dropped from auto-assembly modules while that feature is disabled
        // for the beId.
        if(PapdUtil.checkAutoAsbModule(beId, moduleName) && !PapdUtil.enablePapd(beId)) {
            skipSetF.add("asbId");
            skipSetF.add("asbCode");
            skipSetF.add("asbLotNoId");
            skipSetF.add("asbLotno");
            skipSetF.add("asbNewLotno");
            skipSetF.add("asbQty");
            skipSetF.add("asbCurId");
            skipSetF.add("asbRate");
            skipSetF.add("asbSourceType");
        }
        // Lot-info modules hide each optional lot field and attribute that the beId does not use.
        if(TradeUtil.isLotnoInfoModule(moduleName)) {
            if(!TradeUtil.checkUseLotnoLot(beId)) {
                skipSetF.add("lotnoLot");
            }
            if(!TradeUtil.checkUseLotnoExpDate(beId)) {
                skipSetF.add("lotnoExpDate");
            }
            String[] attrGp = {"lotnoTextAttr","lotnoDateAttr","lotnoNumAttr","lotnoLookupAttr"};
            for(String attr:attrGp) {
                for(int i = 1;i <= TradeStaticVar.numLotnoAttr;i++) {
                    // Setting names come from the column prefix: for attr lotnoTextAttr and i = 2
                    // the setting checked is useTextAttr2 and the skipped column is
                    // lotnoTextAttr2.
                    if(!TradeUtil.checkUseLotnoAttr(beId,attr.replace("lotno", "use") + i)) {
                        skipSetF.add(attr + i);
                    }
                }
            }
        }
        // Weight, dimension and packing columns follow their beId requirement settings; the pack
        // module keeps dimension and packing columns regardless.
        if(!TradeUtil.isRequiredWeight(beId)) {
            skipSetF.add("gw");
            skipSetF.add("nw");
        }
        if(!TradeUtil.isRequiredDimension(beId) && !moduleName.equals("pack")) {
            skipSetF.add("length");
            skipSetF.add("width");
            skipSetF.add("height");
            skipSetF.add("volume");
        }
        if(!TradeUtil.isRequiredPacking(beId) && !moduleName.equals("pack")) {
            skipSetF.add("packingUnitId");
            skipSetF.add("innerQty");
            skipSetF.add("innerUnitId");
            skipSetF.add("perCtn");
            skipSetF.add("ctn");
            skipSetF.add("packingDesc");
            skipSetF.add("shipMark");
        }
        
        //bsflow中除跳过模块外没有源单据时，跳过sourceId和sourceLot字段
        boolean editSource = false;
        // sourceId and sourceLot stay only when the module's flow lists at least one source type
        // other than its skip module; no flow, or only the skip module, means they are skipped.
        BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
        if(flow != null && flow.getSourceTypeList().size() > 0) {
            for(String sourceType:flow.getSourceTypeList().keySet()) {
                if(sourceType.equals(flow.getSkipModule()))continue;
                editSource = true;
                break;
            }
        }
        if(!editSource) {
            skipSetF.add("sourceId");
            skipSetF.add("sourceLot");
        }

        //买X送Y相关单据,若未启用买X送Y,则跳过买x送y字段
        if(MacUtil.isIn(moduleName, BuyXGetYUtil.getBgxyTran()) && !BuyXGetYUtil.enableBuyXGetY(beId)) {
            skipSetM.add("freeQtyPer");
            skipSetF.add("qty1");
            skipSetF.add("unit1Id");
            skipSetF.add("qty2");
            skipSetF.add("unit2Id");
            skipSetF.add("freeQtyPer");
        }

        // The two sets are keyed by table names taken from the module definition, so the framework
        // matches them against real table names.
        skipMap.put(module.getMainTable(), skipSetM);
        skipMap.put(module.getParam().get("mainFooter"), skipSetF);

        skipMap = TrdgHandlerLib.getSkipDualColumn(beId, moduleName, isImport, skipMap);
        return skipMap;
    }

    @Override
    public Set<String> getImportSkipTable(String moduleName, long beId) {
        return getSkipTable(moduleName, beId, true);
    }

    @Override
    public Set<String> getExportSkipTable(String moduleName, long beId) {
        return getSkipTable(moduleName, beId, false);
    }


    /**
     * Lists whole tables to leave out: the lot tables when the beId or module does not use lot
     * tables, and the process and material footers when OEM or auto assembly is disabled for the
     * module. TrdgHandlerLib.getSkipCwTable then receives the set along with isImport and its
     * result is returned.
     */
    private Set<String> getSkipTable(String moduleName, long beId, boolean isImport) {
        if(!MacUtil.matchAppModuleItself(moduleName,"ce01_trdg"))
            return null;

        Module module = CawGlobal.getModule(moduleName);
        Set<String> skipSet = new HashSet<String>();
        // mainLotno and matLotno are added only when the module parameters name them.
        if((!TradeUtil.getUseLotno(beId) || !TradeUtil.checkUseLotnoTable(beId, moduleName)) && null != module) {
            if(module.getParam().containsKey("mainLotno"))
                skipSet.add(module.getParam().get("mainLotno"));
            if(module.getParam().containsKey("matLotno"))
                skipSet.add(module.getParam().get("matLotno"));
        }
        if(OemIcsUtil.isOemModule(moduleName) && !OemIcsUtil.enableOemIcs(beId)) {
            if(module.getParam().containsKey("processFooter"))
                skipSet.add(module.getParam().get("processFooter"));
            if(module.getParam().containsKey("matFooter"))
                skipSet.add(module.getParam().get("matFooter"));
        }
        if(PapdUtil.checkAutoAsbModule(beId, moduleName) && !PapdUtil.enablePapd(beId)) {
            if(module.getParam().containsKey("processFooter"))
                skipSet.add(module.getParam().get("processFooter"));
            if(module.getParam().containsKey("matFooter"))
                skipSet.add(module.getParam().get("matFooter"));
        }

        skipSet = TrdgHandlerLib.getSkipCwTable(beId, moduleName, isImport, skipSet);
        return skipSet;
    }

    /**
     * Adds columns that import accepts beyond a table's own definition: lotcost fields for
     * inventory modules using lot numbers, lotnoLot for lot-info modules, pproId and pLot for OEM
     * process and material footers, and proId and lot for a photo table. Returns a map from table
     * name to its extra columns.
     */
    @Override
    public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return null;

        Module module = (Module) CawCache.getObject("moduleCache", moduleName);
        Map<String, List<DdColumn>> extraMap = new HashMap<>();
        List<DdColumn> extraListF = new ArrayList<>();
        List<DdColumn> extraListL = new ArrayList<>();

        // Inventory modules (and move) that are not lot-info modules get the enabled lotcost
        // fields: on the footer list when lots are kept on footer rows, on the lot list when the
        // module uses a lot table.
        if(TradeUtil.getUseLotno(beId) && (TradeUtil.checkInventoryModule(beId, moduleName) || MacUtil.isIn(moduleName, new String[]{"move"})) && !TradeUtil.isLotnoInfoModule(moduleName)) {
            List<DdColumn> extraList = extraListF;
            // With a separate lot table, sot's lot column comes first; assignFooterKey later uses
            // lot together with proId to link each lot row to its footer row.
            if(TradeUtil.checkUseLotnoTable(beId, moduleName)) {
                extraList = extraListL;
                extraList.add(ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("lot")));
            }

            DdTable table = ClassLib.copyObject(CawGlobal.getDDTable("lotcost"));
            for(Map.Entry<String,DdColumn> tableEntry : table.getColumn().entrySet()) {
                DdColumn column = tableEntry.getValue();
                if(column.getName().equals("lotno")) {
                    extraList.add(column);
                } else if(column.getName().equals("lotnoLot") && TradeUtil.checkUseLotnoLot(beId)) {
                    extraList.add(column);
                } else if(column.getName().equals("expDate") && TradeUtil.checkUseLotnoExpDate(beId)) {
                    extraList.add(column);
                } else if(column.getName().startsWith("textAttr") || column.getName().startsWith("dateAttr")
                        || column.getName().startsWith("numAttr") || column.getName().startsWith("lookupAttr")) {
                    // Maps a lotcost attribute column to its setting name: textAttr3 becomes
                    // useTextAttr3, lookupAttr1 becomes useLookupAttr1.
                    String columnname = column.getName().replace("text", "useText").replace("date", "useDate").replace("num", "useNum").replace("lookup", "useLookup");
                    if(TradeUtil.checkUseLotnoAttr(beId, columnname)) {
                        extraList.add(column);
                    }
                }
            }
        } else if(TradeUtil.getUseLotno(beId) && TradeUtil.isLotnoInfoModule(moduleName)) {
            List<DdColumn> extraList = extraListF;
            if(TradeUtil.checkUseLotnoLot(beId)) {
                DdTable table = ClassLib.copyObject(CawGlobal.getDDTable("lotcost"));
                extraList.add(table.getColumn().get("lotnoLot"));
            }
        }
        // mainFooter and matFooter start with the same footer columns, each in its own list, and
        // the same lot list is used for both lot tables.
        if(module.getParam().containsKey("mainFooter"))
            extraMap.put(module.getParam().get("mainFooter"), extraListF);
        if(module.getParam().containsKey("mainLotno"))
            extraMap.put(module.getParam().get("mainLotno"), extraListL);
        if(module.getParam().containsKey("matFooter"))
            extraMap.put(module.getParam().get("matFooter"), new ArrayList<>(extraListF));
        if(module.getParam().containsKey("matLotno"))
            extraMap.put(module.getParam().get("matLotno"), extraListL);

        // OEM modules add renamed copies of sot's proId and lot, as pproId and pLot, to the
        // process and material footers, appending to any list already mapped there; the material
        // list is the copy made above.
        if(OemIcsUtil.isOemModule(moduleName) && OemIcsUtil.enableOemIcs(beId)) {
            DdColumn pproColumn = ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("proId"));
            pproColumn.setName("pproId");
            DdColumn pLotColumn = ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("lot"));
            pLotColumn.setName("pLot");

            // A module without a processFooter parameter gets a new list here that the guarded put
            // below does not store.
            List<DdColumn> extraListProcess = extraMap.get(module.getParam().get("processFooter"));
            if(extraListProcess == null) {
                extraListProcess = new ArrayList<>();
            }
            extraListProcess.add(pproColumn);
            extraListProcess.add(pLotColumn);
            List<DdColumn> extraListMat = extraMap.get(module.getParam().get("matFooter"));
            if(extraListMat == null) {
                extraListMat = new ArrayList<>();
            }
            extraListMat.add(pproColumn);
            extraListMat.add(pLotColumn);

            if(module.getParam().containsKey("processFooter"))
                extraMap.put(module.getParam().get("processFooter"), extraListProcess);
            if(module.getParam().containsKey("matFooter"))
                extraMap.put(module.getParam().get("matFooter"), extraListMat);
        }

        // Photo tables carry proId and lot, which handlerEntityBeforeImport matches against footer
        // rows to give each photo its footer key.
        if(module.getParam().containsKey("photoTable")) {
            List<DdColumn> extraListPhoto = new ArrayList<>();
            extraListPhoto.add(ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("proId")));
            extraListPhoto.add(ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("lot")));
            extraMap.put(module.getParam().get("photoTable"), extraListPhoto);
        }

        return extraMap;
    }

    @Override
    public List<String> handleExtraBeforeAllColumn(String table) {
        return null;
    }

    /**
     * Names the columns to fill before the rest of a table's columns on import. Lot tables and
     * their footers get lotnoLot first, since the lotNoId lookup reads lotnoLot from the same row;
     * the photo table gets proId and lot first, since the photoId lookup reads proId from the row.
     */
    @Override
    public List<String> handleExtraBeforeAllColumn(String moduleName, String table){
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return null;

        Module module = (Module) CawCache.getObject("moduleCache", moduleName);
        if (module != null) {
            List<String> result = new ArrayList<>();
            if (module.getParam().containsKey("mainLotno")) {
                if (MacUtil.isIn(table, new String[]{module.getParam().get("mainFooter"),
                        module.getParam().get("mainLotno")})) {
                    //检测table，如果属于主子批号mainFooter和mainLotno的时候才添加
                    result.add("lotnoLot");
                }
            } else if ("stlot".equals(moduleName)) {
                // stlot has no mainLotno parameter but still puts lotnoLot first on its main
                // footer.
                if (table.equals(module.getParam().get("mainFooter"))) {
                    result.add("lotnoLot");
                }
            }
            if (module.getParam().containsKey("matLotno")) {
                if (MacUtil.isIn(table, new String[]{module.getParam().get("matFooter"),
                        module.getParam().get("matLotno")})) {
                    result.add("lotnoLot");
                }
            }
            //photo Footer也先插入proId和lot字段的数据
            if(module.getParam().containsKey("photoTable") && table.equals(module.getParam().get("photoTable"))) {
                result.add("proId");
                result.add("lot");
            }
            return result;
        }
        return null;
    }

    /**
     * Stores one imported cell of an extra column on a row, then derives linked values: lotNoId
     * from lotno, ids for OEM long columns, and a product id on photo rows. The column is added to
     * the table first when missing.
     */
    @Override
    public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName,String tableName, DdColumn ddColumn, Object cellValue, long beId) {
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return;

        SqlTable table = entity.getData(tableName);
        String columnName = ddColumn.getName();

        if (!table.isFieldExist(ddColumn.getName())) {
            table.addField(new SqlTableField(ddColumn.getName(), ddColumn.getJavaType()));
        }

        // String columns are stored unchanged, so lotno and lotnoLot never reach the conversions
        // below.
        if (String.class.equals(ddColumn.getJavaType())) {
            table.setValue(sqlTableRow, ddColumn.getName(), cellValue);
        } else if (isLotnoControlField(ddColumn.getName())) {
            if (Date.class.equals(ddColumn.getJavaType())) {
                if (cellValue == null) {
                    table.setValue(sqlTableRow, ddColumn.getName(), DateLib.getEmptyTime());
                } else if (cellValue instanceof Date) {
                    table.setValue(sqlTableRow, ddColumn.getName(), cellValue);
                } else {
                    // Dates are parsed with the global date format, then with yyyyMMdd; a parse
                    // only counts when formatting the date back gives the exact input, so text
                    // that parses leniently into another day, or matches neither format, is stored
                    // as the empty time.
                    String dateStr = ConvertLib.toString(cellValue);

                    if (dateStr.isEmpty()) {
                        table.setValue(sqlTableRow, ddColumn.getName(), DateLib.getEmptyTime());
                    }
                    String dateFormat = CawGlobal.getGlobalOption().getDateFormat();
                    Date date = DateFormatLib.createDate(dateStr, dateFormat);
                    if (date == null) {
                        date = DateFormatLib.createDate(dateStr, "yyyyMMdd");

                        if (date != null) {
                            if (!DateFormatLib.date2Str(date, "yyyyMMdd").equals(dateStr)) {
                                table.setValue(sqlTableRow, ddColumn.getName(), DateLib.getEmptyTime());
                            } else {
                                table.setValue(sqlTableRow, ddColumn.getName(), date);
                            }
                        }
                    } else {
                        if (!DateFormatLib.date2Str(date, dateFormat).equals(dateStr)) {
                            table.setValue(sqlTableRow, ddColumn.getName(), DateLib.getEmptyTime());
                        } else {
                            table.setValue(sqlTableRow, ddColumn.getName(), date);
                        }
                    }

                    if (date == null) {
                        table.setValue(sqlTableRow, ddColumn.getName(), DateLib.getEmptyTime());
                    }
                }
            } else if (double.class.equals(ddColumn.getJavaType())) {
                table.setValue(sqlTableRow, ddColumn.getName(), ConvertLib.toDouble(cellValue));
            } else if (columnName.startsWith("lookupAttr") && cellValue != null &&
                    !StringLib.isEmpty(ConvertLib.toString(cellValue))) {
                // The attribute number follows the ten-letter prefix lookupAttr: lookupAttr3 gives
                // 3, which selects the search type configured for that attribute.
                String stSearch = TradeUtil.getAttrLookup(Integer.parseInt(columnName.substring(10)), beId);
                MacSearchLocal search = MacEJBLib.getMacSearchEJB();

                List<FormatCond> appendConds = ListLib.newList();
                appendConds.add(MacUtil.simpleCond("code", "=", ConvertLib.toString(cellValue)));

                SqlTable attrTable = search.searchData(beId, stSearch, (List<String>) null, appendConds);
                if (attrTable != null && attrTable.size() > 0) {
                    // The code is replaced by the found record's id; with no match the cell keeps
                    // whatever the row already held.
                    table.setValue(sqlTableRow, columnName, attrTable.getLong(1, "id"));
                }
            }
        }

        // Once lotno is set and lotNoId is still 0, the lot is resolved from lotcost by beId, the
        // row's proId and lotno.
        if(TradeUtil.getUseLotno(beId) && table.isFieldExist("lotNoId") && table.getLong(sqlTableRow, "lotNoId") == 0
                && table.isFieldExist("lotno") && !StringLib.isEmpty(table.getValueStr(sqlTableRow, "lotno"))) {
            // The query text is set only after the optional lotnoLot clause is appended, while
            // parameters are added as each clause is built.
            MacQuery query = new MacQuery("");
            StringBuilder sb = new StringBuilder();
            sb.append("select a.id from lotcost a ");

            sb.append(" where a.beId = " + beId);
            sb.append(" and a.proId = " + table.getLong(sqlTableRow, "proId"));
            sb.append(" and a.lotno = :lotno ");
            query.addParam("lotno", table.getValueStr(sqlTableRow, "lotno"));

            if(TradeUtil.checkUseLotnoLot(beId)) {
                if (table.isFieldExist("lotnoLot") && !StringLib.isEmpty(table.getValueStr(sqlTableRow, "lotnoLot"))) {
                    sb.append(" and a.lotnoLot = :lotnoLot");
                    query.addParam("lotnoLot", table.getValueStr(sqlTableRow, "lotnoLot"));
                } else {
                    //当前单据lotnoLot字段值为空，则查找出来的lotno也必须lotnoLot字段值为空，也就是proco里面soleLotno为1
                    sb.append(" and exists(select 1 from proco b where a.proId = b.hId and b.soleLotno = 1)");
                }
            }
            query.setQuery(sb.toString());

            SqlTable myTable = CawDs.getSqlResult(query);
            if(myTable != null && myTable.size() > 0) {
                table.setValue(sqlTableRow, "lotNoId", myTable.getLong(1, "id"));

                if(table.isFieldExist("newLotno")) {
                }
            }
        }

        // For OEM modules every long-typed extra column is treated as a code: empty gives 0,
        // otherwise EntityHandlerLib.getIdByCode resolves it using the column's defPattern, and a
        // null map gives 0.
        if(OemIcsUtil.isOemModule(moduleName) && OemIcsUtil.enableOemIcs(beId)) {
            String field = ddColumn.getName();
            String valueStr = ConvertLib.toString(cellValue);
            List<String> codeList = new ArrayList<>();
            codeList.add(valueStr);
            if(long.class.equals(ddColumn.getJavaType())) {
                if(StringLib.isEmpty(valueStr)) {
                    table.setValue(sqlTableRow, ddColumn.getName(), 0);
                } else {
                    Map<String, Long> codeMap = EntityHandlerLib.getIdByCode(ddColumn.getDefPattern(), null, codeList, null, beId, moduleName, entity, tableName, field, sqlTableRow);
                    if (codeMap != null) {
                        table.setValue(sqlTableRow, ddColumn.getName(), codeMap.get(valueStr));
                    } else {
                        table.setValue(sqlTableRow, ddColumn.getName(), 0);
                    }
                }
            }
        }

        // On the photo table an imported proId is a product code and is resolved to an id the same
        // way.
        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("photoTable") && tableName.equals(module.getParam().get("photoTable"))) {
            if("proId".equals(ddColumn.getName())) {
                String field = ddColumn.getName();
                String valueStr = ConvertLib.toString(cellValue);
                List<String> codeList = new ArrayList<>();
                codeList.add(valueStr);
                if (StringLib.isEmpty(valueStr)) {
                    table.setValue(sqlTableRow, ddColumn.getName(), 0);
                } else {
                    Map<String, Long> codeMap = EntityHandlerLib.getIdByCode(ddColumn.getDefPattern(), null, codeList, null, beId, moduleName, entity, tableName, field, sqlTableRow);
                    if (codeMap != null) {
                        table.setValue(sqlTableRow, ddColumn.getName(), codeMap.get(valueStr));
                    } else {
                        table.setValue(sqlTableRow, ddColumn.getName(), 0);
                    }
                }
            }
        }
    }

    /**
     * 根据批号主子表获取需要导出到文件中的批号控制字段
     * @param lotnoTableName 批号主子表名
     */
    private List<DdColumn> getExtraColumnList(long beId, String moduleName, String lotnoTableName) {
        // Returns the lotcost columns export must add for one lot table: lotno, plus the lotnoLot,
        // expDate and attribute columns the beId enables, each only when the lot table's own
        // definition lacks it, with sot's lot column first when the module uses a lot table.
        List<DdColumn> extraList = new ArrayList<>();
        DdTable lotnoTable = ClassLib.copyObject(CawGlobal.getDDTable(lotnoTableName));
        if(TradeUtil.checkUseLotnoTable(beId, moduleName)) {
            extraList.add(ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("lot")));
        }
        DdTable table = ClassLib.copyObject(CawGlobal.getDDTable("lotcost"));
        for(Map.Entry<String,DdColumn> tableEntry : table.getColumn().entrySet()) {
            DdColumn column = tableEntry.getValue();
            boolean extraFlag = false;
            if(column.getName().equals("lotno")) {
                extraFlag = !lotnoTable.getColumn().containsKey(column.getName());
            } else if(column.getName().equals("lotnoLot") && TradeUtil.checkUseLotnoLot(beId)) {
                extraFlag = !lotnoTable.getColumn().containsKey(column.getName());
            } else if(column.getName().equals("expDate") && TradeUtil.checkUseLotnoExpDate(beId)) {
                extraFlag = !lotnoTable.getColumn().containsKey(column.getName());
            } else if(column.getName().startsWith("textAttr") || column.getName().startsWith("dateAttr")
                    || column.getName().startsWith("numAttr") || column.getName().startsWith("lookupAttr")) {
                String columnname = column.getName().replace("text", "useText").replace("date", "useDate")
                        .replace("num", "useNum").replace("lookup", "useLookup");
                if(TradeUtil.checkUseLotnoAttr(beId, columnname)) {
                    extraFlag = !lotnoTable.getColumn().containsKey(column.getName());
                }
            }
            if(extraFlag) {
                extraList.add(column);
            }
        }
        return extraList;
    }

    /**
     * Lists the columns export adds per table: lot fields from lotcost for inventory or lot-info
     * modules, pproId and pLot for OEM footers, and proId and lot for a photo table.
     * updateExportExtraColumnValue then fills their values.
     */
    @Override
    public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return null;

        Map<String, List<DdColumn>> columns = null;
        columns = new HashMap<String, List<DdColumn>>();
        //需要导出批号相关字段的单据。
        if(TradeUtil.getUseLotno(beId) && TradeUtil.checkInventoryModule(beId, moduleName) && !TradeUtil.isLotnoInfoModule(moduleName)) {
            // The inventory configuration can list the same lot table on several rows; tableSet
            // builds each table's list once.
            Set<String> tableSet = new HashSet<>();
            // 取得库存和批号的配置信息
            SqlTable stockConf = TradeUtil.getInventoryConfTable(beId, moduleName);
            String lotnoTableName;
            for(int rec = 1;rec <= stockConf.size();rec++) {
                lotnoTableName = stockConf.getValueStr(rec, "lotnoTableName");
                if(!tableSet.contains(lotnoTableName)) {
                    List<DdColumn> extraList = getExtraColumnList(beId, moduleName, lotnoTableName);
                    columns.put(lotnoTableName, extraList);
                    tableSet.add(lotnoTableName);
                }
            }
        } else if(TradeUtil.getUseLotno(beId) && TradeUtil.isLotnoInfoModule(moduleName)) {
            Set<String> tableSet = new HashSet<>();
            // Lot-info modules keep their lot data on the main footer, so that table receives the
            // lotcost columns.
            String lotnoTableName = CawGlobal.getModule(moduleName).getParam().get("mainFooter");
            if(!tableSet.contains(lotnoTableName)) {
                List<DdColumn> extraList = getExtraColumnList(beId, moduleName, lotnoTableName);
                columns.put(lotnoTableName, extraList);
                tableSet.add(lotnoTableName);
            }
        }

        if(OemIcsUtil.isOemModule(moduleName) && OemIcsUtil.enableOemIcs(beId)) {
            Module module = CawGlobal.getModule(moduleName);
            DdColumn pproColumn = ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("proId"));
            pproColumn.setName("pproId");
            DdColumn pLotColumn = ClassLib.copyObject(CawGlobal.getDDTable("sot").getColumn().get("lot"));
            pLotColumn.setName("pLot");

            List<DdColumn> extraListProcess = columns.get(module.getParam().get("processFooter"));
            if(extraListProcess == null) {
                extraListProcess = new ArrayList<>();
            }
            extraListProcess.add(pproColumn);
            extraListProcess.add(pLotColumn);
            List<DdColumn> extraListMat = columns.get(module.getParam().get("matFooter"));
            if(extraListMat == null) {
                extraListMat = new ArrayList<>();
            }
            extraListMat.add(pproColumn);
            extraListMat.add(pLotColumn);

            if(module.getParam().containsKey("processFooter"))
                columns.put(module.getParam().get("processFooter"), extraListProcess);
            if(module.getParam().containsKey("matFooter"))
                columns.put(module.getParam().get("matFooter"), extraListMat);
        }

        // Photo columns are taken straight from the sot definition, not copied as in the import
        // list.
        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("photoTable")) {
            List<DdColumn> extraList = new ArrayList<>();
            extraList.add(CawGlobal.getDDTable("sot").getColumn().get("proId"));
            extraList.add(CawGlobal.getDDTable("sot").getColumn().get("lot"));
            columns.put(module.getParam().get("photoTable"), extraList);
        }
        return columns;
    }

    /**
     * Fills the extra export columns: lot control fields from the lotcost row each lotNoId points
     * at, a missing lot from the footer row, pproId and pLot from the main footer row sharing the
     * footerKey, and photo proId and lot from the main footer row sharing hId and footerKey.
     */
    @Override
    public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
        String moduleName = entity.getModuleType();

        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return;

        // beId is read from the record's main row because this hook receives no beId.
        long beId = entity.getMainData().getLong(1, "beId");
        if(TradeUtil.getUseLotno(beId) && TradeUtil.checkInventoryModule(beId, moduleName)) {
            Map<String, List<DdColumn>> columns = exportConfig.getExtraColumns();
            // lotcost rows are cached by id across all tables of the record, so a lot used on many
            // rows is read once.
            Map<Long, SqlTable> cacheTable = new HashMap<>();
            // Walks every table in the export's extra-column map, not only lot tables.
            for(String tableName : columns.keySet()) {
                SqlTable lotnoTable = entity.getData(tableName);
                List<DdColumn> extraList = columns.get(tableName);
                for(int rec = 1;rec <= lotnoTable.size();rec++) {
                    long lotNoId = lotnoTable.getLong(rec, "lotNoId");
                    if(lotNoId != 0) {
                        SqlTable lotcost = null;
                        if(cacheTable.containsKey(lotNoId)) {
                            lotcost = cacheTable.get(lotNoId);
                        } else {
                            lotcost = CawDs.getResult("select * from lotcost where id = " + lotNoId);
                            cacheTable.put(lotNoId, lotcost);
                        }
                        if(lotcost != null && lotcost.size() > 0) {
                            for(DdColumn col : extraList) {
                                // Only lot control fields present on both the lot row and the
                                // lotcost row are copied; lot, pproId and similar extras are left
                                // to the steps below.
                                if(isLotnoControlField(col.getName()) && lotnoTable.isFieldExist(col.getName())
                                        && lotcost.isFieldExist(col.getName())) {
                                    lotnoTable.setValue(rec, col.getName(), lotcost.getValue(1, col.getName()));
                                }
                            }
                        }
                    }
                    //批号子表有footerKey，但是导出时无lot字段的时候就获取主表的lot追加下，只获取第一个
                    String footerKey = lotnoTable.getValueStr(rec, "footerKey");
                    // A lot row with a footerKey but no lot takes the lot of the first footer row
                    // with the same footerKey and proId.
                    if(!StringLib.isEmpty(footerKey) && lotnoTable.isFieldExist("lot") && StringLib.isEmpty(lotnoTable.getValueStr(rec, "lot"))) {
                        lotnoTable.setValue(rec, "lot", getProTableLot(entity, tableName, lotnoTable, rec));
                    }
                }
            }
        }

        // OEM process and material rows take proId and lot of the main footer row with the same
        // footerKey; several rows may share one footerKey and all of them are set.
        if(OemIcsUtil.isOemModule(moduleName) && OemIcsUtil.enableOemIcs(beId)) {
            Module module = CawGlobal.getModule(moduleName);
            SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
            SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
            SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
            if(mainFooter != null) {
                TableStaticIndexAdapter processIndex = null;
                TableStaticIndexAdapter matIndex = null;
                if(processFooter != null){
                    processIndex = MacUtil.getStaticIndex(processFooter, new String[]{"footerKey"});
                }
                if(matFooter != null){
                    matIndex = MacUtil.getStaticIndex(matFooter, new String[]{"footerKey"});
                }
                for(int rec = 1;rec <= mainFooter.size();rec++) {
                    long proId = mainFooter.getLong(rec, "proId");
                    String lot = mainFooter.getValueStr(rec, "lot");
                    if(processIndex != null) {
                        Integer[] tempIndex = processIndex.seekMultiple(MacUtil.getIndexStr(mainFooter, rec, new String[]{"footerKey"}));
                        if(tempIndex != null) {
                            for(Integer index : tempIndex) {
                                processFooter.setValue(index, "pproId", proId);
                                processFooter.setValue(index, "pLot", lot);
                            }
                        }
                    }
                    if(matIndex != null) {
                        Integer[] tempIndex = matIndex.seekMultiple(MacUtil.getIndexStr(mainFooter, rec, new String[]{"footerKey"}));
                        if(tempIndex != null) {
                            for(Integer index : tempIndex) {
                                matFooter.setValue(index, "pproId", proId);
                                matFooter.setValue(index, "pLot", lot);
                            }
                        }
                    }
                }
            }
        }

        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("photoTable")) {
            SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
            SqlTable photoTable = entity.getData(module.getParam().get("photoTable"));
            if(mainFooter != null) {
                TableStaticIndexAdapter photoIndex = null;
                if(photoTable != null){
                    // Photo rows are matched on hId and footerKey together, read from the main
                    // footer under the same names.
                    photoIndex = MacUtil.getStaticIndex(photoTable, new String[]{"hId", "footerKey"});
                }
                for(int rec = 1;rec <= mainFooter.size();rec++) {
                    long proId = mainFooter.getLong(rec, "proId");
                    String lot = mainFooter.getValueStr(rec, "lot");
                    if(photoIndex != null) {
                        Integer[] tempIndex = photoIndex.seekMultiple(MacUtil.getIndexStr(mainFooter, rec, new String[]{"hId", "footerKey"}));
                        if(tempIndex != null) {
                            for(Integer index : tempIndex) {
                                photoTable.setValue(index, "proId", proId);
                                photoTable.setValue(index, "lot", lot);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断列名是否为批号控制字段
     * @param columnName 列名
     * @return 是否为批号控制字段
     */
    private boolean isLotnoControlField(String columnName) {
        // True for lotno, lotnoLot, lotnoExpDate and expDate and for any name starting with
        // textAttr, dateAttr, numAttr or lookupAttr: numAttr5 is a control field, lot is not.
        boolean flag = false;
        if(MacUtil.isIn(columnName, new String[]{"lotno", "lotnoLot", "lotnoExpDate", "expDate"})) {
            flag = true;
        } else if(columnName.startsWith("textAttr") || columnName.startsWith("dateAttr")
                || columnName.startsWith("numAttr") || columnName.startsWith("lookupAttr")) {
            flag = true;
        }
        return flag;
    }

    /**
     * 根据批号主子表获取单身子表的lot字段值
     * @param entity
     * @param lotnoTableName 批号主子表名
     * @param lotnoTable 批号主子表
     * @param rec 当前行号
     * @return 批号主子表对应单身子表的lot
     */
    private String getProTableLot(SqlEntity entity, String lotnoTableName, SqlTable lotnoTable, int rec) {
        // Finds the footer table behind a lot table through the module parameters (mainLotno to
        // mainFooter, matLotno to matFooter) and returns the lot of the first footer row whose
        // footerKey and proId match the lot row; an empty string when there is none or the footer
        // lacks footerKey.
        String lot = "";
        Module curModule = CawGlobal.getModule(entity.getModuleType());
        if(curModule != null) {
            String proTableName = "";
            if(curModule.getParam().containsKey("mainLotno") && curModule.getParam().get("mainLotno").equals(lotnoTableName)) {
                proTableName = curModule.getParam().get("mainFooter");
            }
            // matLotno is checked second, so if both parameters named the same table the material
            // footer would be used.
            if(curModule.getParam().containsKey("matLotno") && curModule.getParam().get("matLotno").equals(lotnoTableName)) {
                proTableName = curModule.getParam().get("matFooter");
            }
            if(!StringLib.isEmpty(proTableName)) {
                SqlTable proTable = entity.getData(proTableName);
                if(proTable != null && proTable.size() > 0 && proTable.isFieldExist("footerKey")) {
                    String footerKey = lotnoTable.getValueStr(rec, "footerKey");
                    long proId = lotnoTable.getLong(rec, "proId");
                    for(int index = 1;index <= proTable.size();index++) {
                        if(proTable.getValueStr(index, "footerKey").equals(footerKey) && proId == proTable.getLong(index, "proId")) {
                            lot = proTable.getValueStr(index, "lot");
                            break;
                        }
                    }
                }
            }
        }
        return lot;
    }

    /**
     * Rejects a separate/shared change that would leave products, customers or vendors out of step
     * with the cusref and venref reference tables. Returns null when the change is allowed,
     * otherwise an INPUT_INVALID message with a localised description.
     */
    @Override
    public CheckMsg changeBeShareStatus(String module, FmDataStatus fds) {
        CheckMsg msg = null;
        //检查共享状态与cusref、venref的分开设置是否一致
        if(("pro".equals(module) || "cus".equals(module)) && !fds.isSeparate() && !MacUtil.isBESeparate("cusref")) {
            // pro or cus may only be made shared while cusref is separate, and pro or ven only
            // while venref is separate; pro is tested against cusref first, so making pro shared
            // with cusref separate but venref shared reports the venref error.
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.sepErrorCusref"));
            return msg;
        } else if(("pro".equals(module) || "ven".equals(module)) && !fds.isSeparate() && !MacUtil.isBESeparate("venref")) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.sepErrorVenref"));
            return msg;
        } else if("cusref".equals(module) || "venref".equals(module)) {
            // cusref or venref may not be made separate while pro is separate, nor while their own
            // partner module (cus or ven) is separate.
            if(fds.isSeparate() && MacUtil.isBESeparate("pro")) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.shareErrorPro"));
                return msg;
            }
            if("cusref".equals(module) && fds.isSeparate() && MacUtil.isBESeparate("cus")) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.shareErrorCus"));
                return msg;
            } else if("venref".equals(module) && fds.isSeparate() && MacUtil.isBESeparate("ven")) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.shareErrorVen"));
                return msg;
            }
        }
        return msg;
    }

    /**
     * Prepares a record before import saves it: fills empty sourceLot values, links lot, process,
     * material and photo rows to their footer rows through footer keys, and sets a default contact
     * when manId is unset. Each step checks the module parameters and beId settings it depends on.
     */
    @Override
    public void handlerEntityBeforeImport(SqlEntity entity) {
        String moduleName = entity.getModuleType();
        Module module = CawGlobal.getModule(moduleName);
        if(module != null) {
            SqlTable mainData = entity.getMainData();
            long beId = mainData.getLong(1, "beId");

            //补充单身中为空的sourceLot
            genSourceLot(entity);

            // Lot tables are linked only for inventory modules that keep lots in a separate lot
            // table.
            if(TradeUtil.checkInventoryModule(beId, module.getName()) && TradeUtil.checkUseLotnoTable(beId, module.getName())) {
                if(module.getParam().containsKey("mainLotno")) {
                    assignFooterKey(entity.getData(module.getParam().get("mainFooter")), entity.getData(module.getParam().get("mainLotno")));
                }
                if(module.getParam().containsKey("matLotno")) {
                    assignFooterKey(entity.getData(module.getParam().get("matFooter")), entity.getData(module.getParam().get("matLotno")));
                }
            }

            if(OemIcsUtil.isOemModule(moduleName) && OemIcsUtil.enableOemIcs(beId)) {
                SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
                SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
                // Process rows are keyed to the main footer row whose proId and lot equal their
                // pproId and pLot; material rows are then keyed to the process row with the same
                // pproId, pLot and processId.
                TradeUtil.assignImportFooterKey(mainFooter, new String[]{"proId", "lot"}, processFooter, new String[]{"pproId", "pLot"});

                SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
                TradeUtil.assignImportNdFooterKey(processFooter, new String[]{"pproId", "pLot", "processId"}, matFooter, new String[]{"pproId", "pLot", "processId"});
            }

            if(PapdUtil.checkAutoAsbModule(beId, moduleName) && PapdUtil.enablePapd(beId)) {
                SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
                SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
                TradeUtil.assignImportFooterKey(mainFooter, new String[]{"proId", "lot"}, processFooter, new String[]{"pproId", "pLot"});

                SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
                TradeUtil.assignImportNdFooterKey(processFooter, new String[]{"pproId", "pLot", "processId"}, matFooter, new String[]{"pproId", "pLot", "processId"});
            }

            // asb and dsb link material rows to process rows through ndFooterKey on both sides,
            // passing a footerKey-to-fdFooterKey field pair along.
            if(MacUtil.isIn(moduleName, new String[]{"asb", "dsb"})) {
                SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
                SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
                TradeUtil.assignImportFooterKey(mainFooter, new String[]{"proId", "lot"}, processFooter, new String[]{"pproId", "pLot"});

                SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
                Map<String, String> extraFooterKeyFields = new HashMap<>();
                extraFooterKeyFields.put("footerKey", "fdFooterKey");
                TradeUtil.assignImportFooterKey(processFooter, new String[]{"pproId", "pLot", "processId"}, "ndFooterKey",
                        matFooter, new String[]{"pproId", "pLot", "processId"}, "ndFooterKey", extraFooterKeyFields);
            }

            // Photo rows match footer rows on proId and lot.
            if(module.getParam().containsKey("photoTable")) {
                SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
                SqlTable photoTable = entity.getData(module.getParam().get("photoTable"));
                TradeUtil.assignImportFooterKey(mainFooter, new String[]{"proId", "lot"}, photoTable, new String[]{"proId", "lot"});
            }

            // When the main table has a manId column holding 0 or less, the default contact of the
            // customer (salesMan) or, without cusId, of the vendor (venContact) is taken; cusId
            // wins when both columns exist.
            DdTable ddt = ClassLib.copyObject(CawGlobal.getDDTable(entity.getMainTableName()));
            if (ddt != null && ddt.getColumn().containsKey("manId") && mainData.getLong(1, "manId") <= 0) {
                MacSearchLocal search = MacEJBLib.getMacSearchEJB();

                List<String> extraFieldList = ListLib.newList();
                extraFieldList.add("code");
                extraFieldList.add("man");
                extraFieldList.add("position");

                SqlTable contact = null;
                if (ddt.getColumn().containsKey("cusId")) {
                    long cusId = mainData.getLong(1, "cusId");

                    List<FormatCond> appendConds = ListLib.newList();
                    appendConds.add(MacUtil.simpleCond("hId", "=", cusId + ""));
                    appendConds.add(MacUtil.simpleCond("default", "=", "1"));

                    contact = search.searchData(beId, "salesMan", extraFieldList, appendConds, true);
                } else if (ddt.getColumn().containsKey("venId")) {
                    long venId = mainData.getLong(1, "venId");

                    List<FormatCond> appendConds = ListLib.newList();
                    appendConds.add(MacUtil.simpleCond("hId", "=", venId + ""));
                    appendConds.add(MacUtil.simpleCond("default", "=", "1"));

                    contact = search.searchData(beId, "venContact", extraFieldList, appendConds, true);
                }

                // The first default contact found supplies manId, position and the translated
                // description fields.
                if (contact != null && contact.size() > 0) {
                    mainData.setValue(1, "manId", contact.getLong(1, "id"));
                    mainData.setValue(1, "position", contact.getString(1, "position"));
                    TradeUtil.setI18nDescription(entity.getMainTableName(), mainData, 1, contact, 1);
                }
            }
        }
    }

    /**
     * Gives every footer row a footerKey, generating one when empty, and copies it onto every lot
     * row with the same proId and lot. Rows are matched by the text proId^v^lot, e.g. 42^v^3;
     * nothing happens unless both tables have proId and lot.
     */
    private void assignFooterKey(SqlTable proTable,SqlTable lotnoTable) {
        if(proTable.isFieldExist("proId") && proTable.isFieldExist("lot")
                && lotnoTable.isFieldExist("proId") && lotnoTable.isFieldExist("lot")) {
            // Index over lot rows keyed by the same proId^v^lot text built for footer rows below,
            // so one seek returns all lot rows of a footer row.
            TableStaticIndexAdapter disStaticIndex = new TableStaticIndexAdapter(lotnoTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow,"proId") + "^v^" + src.getValueStr(srcRow,"lot");
                }
            };
            disStaticIndex.action();

            for(int rec = 1;rec <= proTable.size();rec++) {
                String indexKey = proTable.getValueStr(rec,"proId") + "^v^" + proTable.getValueStr(rec,"lot");
                String footerKey = proTable.getValueStr(rec,"footerKey");
                if (StringLib.isEmpty(footerKey)) {
                    // The key is generated before the copy so lot rows never receive an empty key.
                    MacUtil.genSubFooterkey(rec, proTable);

                    footerKey = proTable.getValueStr(rec,"footerKey");
                }

                Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
                if(tempIndex != null) {
                    for(Integer index : tempIndex) {
                        lotnoTable.setValue(index, "footerKey", footerKey);
                    }
                }
            }
        }
    }

    /**
     * Import hook with save settings: price and description re-derivation runs for cusref and
     * venref and for modules that have a bsflow but no pdcore_bsFlowProd cache entry;
     * auto-assembly BOM loading is then attempted for every module.
     */
    @Override
    public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig) {
        String moduleName = entity.getModuleType();

        List<String> specialModule = ListLib.newList();
        specialModule.add("cusref");
        specialModule.add("venref");

        if(specialModule.contains(moduleName)
                || (CawCache.getObject("pdcore_bsFlowProd", moduleName) == null && BsFlowUtil.getBsFlow(moduleName) != null)) {
            handlerPriceDescBeforeImport(entity, save, beId, dataImportConfig, specialModule);
        }

        loadAutoAsbData(entity, save, beId, dataImportConfig, specialModule);
    }

    /**
     * Re-derives unit price and description for each footer row when the priceDescOriginDto in the
     * import parameters asks for either. A row takes values from the price list (the module's
     * default origin, or the header's upOrigin and descOrigin) or from its source document's
     * footer line, per the bsflow rules; when any price changed, totals are recalculated once.
     * ImpPriceDescOriginHelper implementations are notified after each row and after the totals.
     */
    public void handlerPriceDescBeforeImport(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig, List<String> specialModule) {
        String moduleName = entity.getModuleType();
        Module module = CawGlobal.getModule(moduleName);

        Object dtoObj = dataImportConfig.getParamMap().get("priceDescOriginDto");
        SqlTable main = entity.getMainData();
        main.setName(entity.getMainTableName());
        if(dtoObj != null && (dtoObj instanceof TrdgPriceDescOriginImportDto)) {
            TrdgPriceDescOriginImportDto priceDescDto = (TrdgPriceDescOriginImportDto)dtoObj;
            if (priceDescDto != null && module != null) {
                boolean needPriceOrigin = priceDescDto.isUsePriceOrigin();
                boolean needDescOrigin = priceDescDto.isUseDescOrigin();
                if (needPriceOrigin || needDescOrigin) {
                    ProPriceLocal local = TrdgEJBLib.getProPriceEJB();

                    //=== 获取footer表
                    String mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
                    if(module.getParam().containsKey("sumProFooter")) {
                        mainFooterName = ConvertLib.toString(module.getParam().get("sumProFooter"));
                    }
                    SqlTable mainFooter = entity.getData(mainFooterName);
                    if(mainFooter != null)
                        mainFooter.setName(mainFooterName);

                    //=== 获取discount表
                    String mainDiscName = ConvertLib.toString(module.getParam().get("mainDisc"));
                    SqlTable aDisc = entity.getData(mainDiscName);
                    if(aDisc != null)
                        aDisc.setName(mainDiscName);

                    if(mainFooter != null) {

                        //当前单据的去向商和商务部门
                        long refId = 0;
                        // The partner id is cusId when present, otherwise venId, otherwise 0; the
                        // price EJB uses it with virDeptId and the document date.
                        if(main.isFieldExist("cusId")) {
                            refId = main.getLong(1, "cusId");
                        } else if(main.isFieldExist("venId")) {
                            refId = main.getLong(1, "venId");
                        }
                        long virDeptId = 0;
                        if(main.isFieldExist("virDeptId")) {
                            virDeptId = main.getLong(1, "virDeptId");
                        }
                        String tDate = DateLib.dateToString(DateLib.getCurDate());
                        if(main.isFieldExist("tDate")) {
                            tDate = DateLib.dateToString((Date)main.getValue(1, "tDate"));
                        }

                        //=== 获取footer表的产品信息
                        String[] proField = {"proId", "unitId", "qty"};

                        //获取默认取值
                        SqlTable moduleOrigin = null;
                        int moduleOriginRec = 0;
                        // Finds the moduleorigin setting row for this module; moduleOriginRec
                        // stays 0 when there is none, and then no default origins apply.
                        Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
                        if (setting != null && setting.containsKey("moduleorigin")) {
                            moduleOrigin = setting.get("moduleorigin");
                            for(int i = 1;i <= moduleOrigin.size();i++) {
                                if(moduleOrigin.getString(i, "module").equals(moduleName)) {
                                    moduleOriginRec = i;
                                    break;
                                }
                            }
                        }

                        // Origins set on the imported header win; only an empty value falls back
                        // to the module's defaultPrice or defaultDesc.
                        String upOrigin = "";
                        if(main.isFieldExist("upOrigin")) {
                            upOrigin = main.getValueStr(1, "upOrigin");
                        }
                        if(upOrigin.isEmpty()) {
                            if (moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
                                upOrigin = moduleOrigin.getValueStr(moduleOriginRec, "defaultPrice");
                            }
                        }
                        String descOrigin = "";
                        if(main.isFieldExist("descOrigin")) {
                            descOrigin = main.getValueStr(1, "descOrigin");
                        }
                        if(descOrigin.isEmpty()) {
                            if (moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
                                descOrigin = moduleOrigin.getValueStr(moduleOriginRec, "defaultDesc");
                            }
                        }

                        // The price table is indexed by proId and priceId, and footer rows later
                        // seek it with proId and unitId, so a footer unit matches the price row
                        // whose priceId equals it.
                        SqlTable priceTable = getPriceTable(beId, mainFooter);
                        TableStaticIndexAdapter priceTableIndex = MacUtil.getStaticIndex(priceTable, new String[]{"proId", "priceId"});

                        Map<String, Map<String, SqlTable>> sourceDataCache = new HashMap<>();

                        //=== 调用提单体产品价格的核心方法
                        SqlTable priceList = null;
                        // For cusref and venref, rows lacking a unitId column first get the
                        // product's basicPriceId; all prices then come from the getprice_multi
                        // procedure, which receives beId, the current user id, the proId/unitId
                        // pairs as an XML string and the date.
                        if (specialModule.contains(moduleName)) {
                            if(!mainFooter.isFieldExist("unitId")) {
                                TableStaticIndexAdapter basicpriceTableIndex = MacUtil.getStaticIndex(priceTable, new String[]{"proId"});
                                mainFooter.addField(new SqlTableField("unitId", Long.class));
                                for (int i : mainFooter) {
                                    int rec = basicpriceTableIndex.seek(MacUtil.getIndexStr(mainFooter, i, new String[]{"proId"}));
                                    if (rec > 0) {
                                        mainFooter.setValue(i, "unitId", priceTable.getValue(rec, "basicPriceId"));
                                    }
                                }
                            }
                            String sql = "CALL getprice_multi(" + beId + ", " + CawContext.getUser().getUid() + ", 1, -1, '"
                                    + MacXMLUtil.buildXmlString(mainFooter, new String[]{"proId", "unitId"}) + "', '" + tDate + "')";
                            priceList = CawDs.getSqlResult(sql);
                        } else {
                            // Other modules pass distinct proId, unitId and qty combinations to
                            // the price EJB, so repeated lines are priced once.
                            SqlTable proTable = MacSqlTableLib.selectDistinctTable(mainFooter, proField);
                            priceList = local.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, tDate,
                                    upOrigin, descOrigin, proTable, proField, null);
                        }

                        // fromUc is true for modules that are not sales editors and is passed on
                        // when pricing from the price list.
                        boolean fromUc = (!TradeUtil.isSalesEditor(moduleName, beId));

                        boolean needReCalcAmt = false;
                        // Helper implementations are found by interface name and used for every
                        // row below.
                        List<ImpPriceDescOriginHelper> interfacesList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper", ImpPriceDescOriginHelper.class, true);
                        long headerFlowTypeId = main.getLong(1, "flowTypeId");

                        for(int i = 1;i <= mainFooter.size();i++) {
                            List<String> footerChangeFields = ListLib.newList();
                            //未启用买X送Y，或qty1和qty2都为0时，qty1取qty的值
                            if(!MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY")) {
                                mainFooter.setValue(i, "qty1", mainFooter.getValue(i, "qty"));
                            } else {
                                if(mainFooter.getValueNum(i, "qty1") == 0 && mainFooter.getValueNum(i, "qty2") == 0)
                                    mainFooter.setValue(i, "qty1", mainFooter.getValue(i, "qty"));
                            }

                            // When a row has a real source (not empty and not the flow's skip
                            // module), the flow types of header and source decide whether price
                            // and description still come from the price list.
                            String sourceType = mainFooter.getValueStr(i, "sourceType");
                            boolean usePriceOrigin = false, useDescOrigin = false;
                            if(!sourceType.isEmpty() && !sourceType.equals(BsFlowUtil.getBsFlowSkipModule(moduleName))) {
                                Map<String, SqlTable> sourceData = getSourceData(beId, sourceDataCache, moduleName, main, mainFooter, i);
                                long sourceFlowTypeId = BsFlowUtil.getFlowTypeId(moduleName, sourceType, SqlTableLib.copyRow(1, sourceData.get("main")), "flowTypeId");
                                usePriceOrigin = TradeUtil.needUsePriceOrigin(moduleName, sourceType, headerFlowTypeId, sourceFlowTypeId);
                                useDescOrigin = TradeUtil.needUseDescOrigin(moduleName, sourceType, headerFlowTypeId, sourceFlowTypeId);
                            }

                            // Reference modules always take descriptions from the price list.
                            if(specialModule.contains(moduleName)) {
                                useDescOrigin = true;
                            }

                            // curPriceList is what the helpers receive for this row: the price
                            // list, or the copied source line when the price came from a source
                            // document.
                            SqlTable curPriceList = priceList;
                            //============================ 取价 start ================================/
                            if(needPriceOrigin) {
                                //source type为一条bsflow指定的模块时，也统一从价格表取值
                                if((!sourceType.isEmpty() && sourceType.equals(BsFlowUtil.getBsFlowSkipModule(moduleName)))
                                        || usePriceOrigin) {
                                    // Skip-module sources and rows whose flow rule asks for it are
                                    // priced from the price list, then the row amount is
                                    // recalculated from the new price.
                                    if(needPriceOrigin)
                                        //只提取价格表
                                        efe_mainfooter_up(beId, moduleName, main, mainFooter, i, priceList, fromUc, moduleOrigin, moduleOriginRec, footerChangeFields);

                                    //根据提取的单价计算当前行的金额
                                    //====== 触发 'a_mainfooter_up'
                                    efe_calc_a_mainfooter_up(beId, moduleName, mainFooter, i, footerChangeFields);

                                    needReCalcAmt = true;
                                } else {
                                    //tarTable = mainFooter表或sourceData的mainFooter单身表中指定的一条记录
                                    Map<String, SqlTable> sourceData = getSourceData(beId, sourceDataCache, moduleName, main, mainFooter, i);

                                    SqlTable sourceMainFooter = sourceData.get("mainFooter");
                                    if(sourceMainFooter != null) {
                                        // The source footer is indexed by hId, proId and lot and
                                        // sought with the row's sourceId, proId and sourceLot; a
                                        // row without a matching source line keeps its imported
                                        // values.
                                        TableStaticIndexAdapter sourceMainFooterIndex = MacUtil.getStaticIndex(sourceMainFooter, new String[]{"hId","proId","lot"});
                                        int sourceRec = sourceMainFooterIndex.seek(MacUtil.getIndexStr(mainFooter, i, new String[]{"sourceId","proId","sourceLot"}));
                                        if (sourceRec > 0) {
                                            SqlTable tarTable = SqlTableLib.copyRow(sourceRec, sourceMainFooter);
                                            curPriceList = tarTable;

                                            double qty = mainFooter.getValueNum(i, "qty");
                                            long unitId = mainFooter.getLong(i, "unitId");

                                            double sourceQty = tarTable.getValueNum(1, "qty");
                                            long sourceUnitId = tarTable.getLong(1, "unitId");
                                            double sourceUp = tarTable.getValueNum(1, "up");
                                            // When units differ, both quantities are brought to a
                                            // common base with each unit's ratioN/ratioD and the
                                            // source price is converted to the row's unit.
                                            // Example: row qty 2 in a 12/1 unit gives 24, source
                                            // qty 24 at 0.5 in a 1/1 unit gives 24, and the price
                                            // becomes 0.5 × 1/1 × 12/1 = 6. A unit missing from
                                            // the price table counts as 1/1.
                                            if (unitId != sourceUnitId) {
                                                int ratioN = 1;
                                                int ratioD = 1;
                                                int ratioN_source = 1;
                                                int ratioD_source = 1;

                                                int priceTableRec = priceTableIndex.seek(MacUtil.getIndexStr(mainFooter, i, new String[]{"proId", "unitId"}));
                                                if(priceTableRec > 0) {
                                                    ratioN = priceTable.getInteger(priceTableRec, "ratioN");
                                                    ratioD = priceTable.getInteger(priceTableRec, "ratioD");
                                                }
                                                // Quantities are rounded to the module's qty
                                                // decimals, so the equality test below compares
                                                // rounded values.
                                                qty = MathLib.round(qty * ratioN / ratioD, getDeci(beId, moduleName, "qty"));

                                                priceTableRec = priceTableIndex.seek(MacUtil.getIndexStr(tarTable, 1, new String[]{"proId", "unitId"}));
                                                if(priceTableRec > 0) {
                                                    ratioN_source = priceTable.getInteger(priceTableRec, "ratioN");
                                                    ratioD_source = priceTable.getInteger(priceTableRec, "ratioD");
                                                }
                                                sourceQty = MathLib.round(sourceQty * ratioN_source / ratioD_source, getDeci(beId, moduleName, "qty"));
                                                sourceUp = MathLib.round(sourceUp * ratioD_source / ratioN_source * ratioN / ratioD, TrdgHandlerLib.getDeci(beId, moduleName, "up"));
                                                tarTable.setValue(1, "up", sourceUp);
                                            }
                                            // Equal quantities copy price, discount and amount
                                            // straight from the source line into the module's own
                                            // field names; different quantities reprice through
                                            // efe_mainfooter_up with the source line, then
                                            // recalculate the amount.
                                            if (qty == sourceQty) {
                                                mainFooter.setValue(i, getFieldName(beId, moduleName, "up"), tarTable.getValue(1, "up"));
                                                mainFooter.setValue(i, getFieldName(beId, moduleName, "disc"), tarTable.getValue(1, "disc"));
                                                mainFooter.setValue(i, getFieldName(beId, moduleName, "amt"), tarTable.getValue(1, "amt"));
                                            } else {
                                                //调用该方法再重新计算一下价格，因为数量发生了变更
                                                efe_mainfooter_up(beId, moduleName, main, mainFooter, i, tarTable, 1, false, footerChangeFields);
                                                //====== 触发 'a_mainfooter_up'
                                                efe_calc_a_mainfooter_up(beId, moduleName, mainFooter, i, footerChangeFields);
                                            }

                                            // Helpers may copy further source fields once the row
                                            // holds its source values.
                                            for (ImpPriceDescOriginHelper impl : interfacesList) {
                                                impl.afterAssignSourceFields(beId, moduleName, main, mainFooterName, mainFooter, i, tarTable, 1, upOrigin);
                                            }

                                            needReCalcAmt = true;
                                        }
                                    }
                                }
                            }
                            //============================= 取价 end ===============================/

                            if(needDescOrigin) {
                                // Descriptions follow the same split: price list for skip-module
                                // sources and flagged rows, otherwise the matching source footer
                                // line.
                                if((!sourceType.isEmpty() && sourceType.equals(BsFlowUtil.getBsFlowSkipModule(moduleName)))
                                        || useDescOrigin) {
                                    //根据参数提取产品信息
                                    efe_mainfooter_desc(beId, moduleName, main, mainFooter, i, priceList, moduleOrigin, moduleOriginRec, footerChangeFields);
                                } else {
                                    //tarTable = mainFooter表或sourceData的mainFooter单身表中指定的一条记录
                                    Map<String, SqlTable> sourceData = getSourceData(beId, sourceDataCache, moduleName, main, mainFooter, i);

                                    SqlTable sourceMainFooter = sourceData.get("mainFooter");
                                    if(sourceMainFooter != null) {
                                        TableStaticIndexAdapter sourceMainFooterIndex = MacUtil.getStaticIndex(sourceMainFooter, new String[]{"hId","proId","lot"});
                                        int sourceRec = sourceMainFooterIndex.seek(MacUtil.getIndexStr(mainFooter, i, new String[]{"sourceId","proId","sourceLot"}));
                                        if (sourceRec > 0) {
                                            SqlTable tarTable = SqlTableLib.copyRow(sourceRec, sourceMainFooter);
                                            efe_mainfooter_desc(beId, moduleName, main, mainFooter, i, tarTable, 1, footerChangeFields);
                                        }
                                    }
                                }
                            }

                            // footerChangeFields lists the fields changed on this row, so each
                            // helper can react to just those.
                            for (ImpPriceDescOriginHelper impl : interfacesList) {
                                impl.afterChangeTableFields(beId, moduleName, entity, mainFooterName, mainFooter, i, footerChangeFields, curPriceList);
                            }
                        }

                        // Document totals and discounts are recalculated once, after all rows,
                        // only when some row's price changed; helpers then see the main row's
                        // changed fields.
                        if(needReCalcAmt) {
                            List<String> mainChangeFields = ListLib.newList();
                            calc_invamt(beId, moduleName, entity, mainFooter, aDisc, mainChangeFields);

                            for (ImpPriceDescOriginHelper impl : interfacesList) {
                                impl.afterChangeTableFields(beId, moduleName, entity, entity.getMainTableName(), main, 1, mainChangeFields, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过单身参考价格表来获取结果表中对应字段的值
     * fromUc 是否直接取产品的统一成本字段
     * srcTable 单身参考价格表
     */
    public void efe_mainfooter_up(long beId,String module,SqlTable main,SqlTable mainFooter,int rowIndex,SqlTable srcTable,boolean fromUc,
                                      SqlTable moduleOrigin,int moduleOriginRec,List<String> changeFields) {
        // The public methods from here pass their arguments unchanged to the TrdgHandlerLib method
        // of the same name. This overload prices a row from the price list, using moduleOrigin and
        // moduleOriginRec for the module's default origin.
        TrdgHandlerLib.efe_mainfooter_up(beId, module, main, mainFooter, rowIndex, srcTable, fromUc, moduleOrigin, moduleOriginRec, changeFields);
    }

    /**
     * Prices a row from row rec of tarTable, such as a copied source footer line.
     */
    public void efe_mainfooter_up(long beId,String module,SqlTable main,SqlTable mainFooter,int rowIndex,SqlTable tarTable,int rec,boolean fromUc,List<String> changeFields) {
        TrdgHandlerLib.efe_mainfooter_up(beId, module, main, mainFooter, rowIndex, tarTable, rec, fromUc, changeFields);
    }

    /**
     * Fills descriptions from the price list, using the module's default origin row.
     */
    public void efe_mainfooter_desc(long beId,String module,SqlTable main,SqlTable mainFooter,int rowIndex,SqlTable srcTable,SqlTable moduleOrigin,int moduleOriginRec,List<String> changeFields) {
        TrdgHandlerLib.efe_mainfooter_desc(beId, module, main, mainFooter, rowIndex, srcTable, moduleOrigin, moduleOriginRec, changeFields);
    }

    /**
     * Fills descriptions from row rec of a source table.
     */
    public void efe_mainfooter_desc(long beId,String module,SqlTable main,SqlTable mainFooter,int rowIndex,SqlTable tarTable,int rec,List<String> changeFields) {
        TrdgHandlerLib.efe_mainfooter_desc(beId, module, main, mainFooter, rowIndex, tarTable, rec, changeFields);
    }

    public void setI18nDescription(String tableName, SqlTable tarTable, int rowIndex, SqlTable sourceTable, int rec) {
        TrdgHandlerLib.setI18nDescription(tableName, tarTable, rowIndex, sourceTable, rec);
    }

    public void assignPropack(long beId,String module,SqlTable main,SqlTable footer,int rowIndex,SqlTable srcTable,int srcIndex, List<String> changeFields) {
        TrdgHandlerLib.assignPropack(beId, module, main, footer, rowIndex, srcTable, srcIndex, changeFields);
    }

    public void efe_calc_a_mainfooter_up(long beId,String module,SqlTable mainFooter,int rec, List<String> changeFields) {
        TrdgHandlerLib.efe_calc_a_mainfooter_up(beId, module, mainFooter, rec, changeFields);
    }

    /**
     * Recomputes document totals from the footer and the discount table, recording changed main
     * fields in mainChangeFields.
     */
    public void calc_invamt(long beId,String module,SqlEntity entity,SqlTable mainFooter,SqlTable aDisc,List<String> mainChangeFields) {
        TrdgHandlerLib.calc_invamt(beId, module, entity, mainFooter, aDisc, mainChangeFields);
    }

    public void calc_adisc(long beId,String module,SqlEntity entity,SqlTable aDisc,List<String> mainChangeFields) {
        TrdgHandlerLib.calc_adisc(beId, module, entity, aDisc, mainChangeFields);
    }

    public void calc_deposit(long beId,String module,SqlTable main,List<String> changeFields) {
        TrdgHandlerLib.calc_deposit(beId, module, main, changeFields);
    }

    /**
     * Decimal places for a value type such as qty or up in this module.
     */
    public int getDeci(long beId, String module,String type) {
        return TrdgHandlerLib.getDeci(beId, module, type);
    }

    /**
     * Module-specific field name for a logical value such as up, disc or amt.
     */
    public String getFieldName(long beId, String module,String type) {
        return TrdgHandlerLib.getFieldName(beId, module, type);
    }

    /**
     * Loads the source document behind one footer row, with lookup types taken from the module's
     * bsflow for the row's sourceType. The cache map is shared by all rows of one import call, so
     * a source used by many rows is loaded once; callers read its main and mainFooter tables.
     */
    public Map<String, SqlTable> getSourceData(Long beId, Map<String, Map<String, SqlTable>> cache, String moduleName
            , SqlTable main, SqlTable mainFooter, int rowIndex) {
        String sourceType = mainFooter.getValueStr(rowIndex, "sourceType");
        long sourceId = mainFooter.getLong(rowIndex, "sourceId");
        String sourceLookupType = BsFlowUtil.getSourceTranLookupType(moduleName, sourceType);
        String keyLookupType = BsFlowUtil.getSourceKeyLookupType(moduleName, sourceType);
        return TrdgHandlerLib.getSourceData(beId, cache, moduleName, main, mainFooter, rowIndex, sourceType, sourceId, sourceLookupType, keyLookupType);
    }

    public SqlTable getPriceTable(long beId, SqlTable proTable) {
        return TrdgHandlerLib.getPriceTable(beId, proTable);
    }

    /**
     * After a trading import, reconciles lotcost for each saved record, then refreshes available
     * stock for every saved id when the module has an available-stock configuration.
     */
    @Override
    public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
        if(MacUtil.matchAppModule(moduleName,"ce01_trdg") || TradeUtil.isTradingUdfEditor(moduleName)) {
            Module module = CawGlobal.getModule(moduleName);
            // Lot reconciliation needs lot numbers on for the beId and a mainFooter in the module.
            if(module != null && TradeUtil.getUseLotno(beId) && module.getParam().containsKey("mainFooter")) {
                //批号更新后，要检查所有的main对应的实际批号是否正确
                String mainTableName = module.getMainTable();
                // Each saved id is reloaded from the main table, limited to this beId; ids not
                // found are skipped.
                for(long id : updateSuccessIdSet) {
                    String sql = "select * from " + mainTableName + " where id = " + id + " and beId = " + beId + ";";
                    SqlTable mainData = CawDs.getResult(sql);
                    if(mainData != null && mainData.size() > 0) {
                        //取得对应模块的目前批号配置情况
                        SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);
                        // Without a stored inventory configuration the module default is used; an
                        // empty configuration skips the record.
                        if(v_stockconf == null) {
                            v_stockconf = TradeLotnoUtil.getDefaultConf(beId, moduleName);
                        }
                        if(v_stockconf != null && v_stockconf.size() > 0) {
                            StringBuilder sb0 = new StringBuilder();
                            // The batch first calls uplotcostuc for the record, with single quotes
                            // in its code doubled, then deletes lotcost rows that belong to the
                            // record but are no longer referenced.
                            sb0.append("call uplotcostuc(" + beId + "," + mainData.getLong(1, "id") + ",'" + moduleName
                                    + "','" + mainData.getValueStr(1, "code").replace("'", "''") + "','','');");
                            // The id list starts with -1 so the IN clause is never empty: lotcost
                            // ids 7 and 9 give -1,7,9.
                            String lotIds = "-1";
                            StringBuilder sb = new StringBuilder();
                            // lotcost rows belonging to this record are found by tranType (the
                            // module name) and tranCode (the record's code).
                            sb.append("select id from lotcost where beId =" + beId);
                            sb.append(" and lotcost.tranType = '" + moduleName + "'");
                            sb.append(" and lotcost.tranCode = '" + mainData.getValueStr(1, "code").replace("'", "''") + "'");

                            SqlTable lotTable = CawDs.getResult(sb.toString());
                            if (lotTable != null && lotTable.size() > 0) {
                                for (int rec : lotTable) {
                                    lotIds = lotIds + "," + lotTable.getLong(rec, "id");
                                }
                            }
                            StringBuilder sb1 = new StringBuilder();
                            sb1.append(" delete from lotcost where id in ("+lotIds+")");
                            if(v_stockconf != null && v_stockconf.size() > 0) {
                                for (int rec = 1; rec <= v_stockconf.size(); rec++) {
                                    // Each configured lot table adds a NOT EXISTS test, so a
                                    // lotcost row survives if any row of that lot table for this
                                    // record still points at it through the table's lotnoName
                                    // column.
                                    sb1.append(" and not exists( select 1 from " + v_stockconf.getValueStr(rec, "lotnoTableName"));
                                    sb1.append(" as b where lotcost.tranId = b.hId and lotcost.id = b."+v_stockconf.getValueStr(rec, "lotnoName") + ")");
                                }
                            }
                            // Both statements go in one runUpdate call; an SQLException is printed
                            // and the next record still runs.
                            try {
                                CawDs.runUpdate(sb0.toString() + sb1.toString());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Available stock is refreshed per saved record with a fresh updatedMap each time.
        SqlTable confTable = ComStockUtil.getAvailConfTable(moduleName);
        if(confTable != null && confTable.size() > 0) {
            //更新可用库存
            for(long tranId : updateSuccessIdSet) {
                Map<String, List<Long>> updatedMap = new HashMap<String, List<Long>>();
                ComStockUtil.updateComStock(false, false, moduleName, tranId, updatedMap);
            }
        }
    }

    /**
     * Adds every module the bsflow lists as related to this module to the search coverage; an
     * empty set when there is no flow.
     */
    @Override
    public Set<String> appendCoverRange(String moduleName) {
        //只关联bsflow指定关联的相关模块
        Set<String> appendSet = new HashSet<>();
        BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
        if(flow != null) {
            for(String refModule : flow.getRefModuleList().keySet()) {
                appendSet.add(refModule);
            }
        }
        return appendSet;
    }

    /**
     * Adds documents of related modules that refer to recordId, as rows of table name (tname) and
     * header id, to result. One union query covers every covered module that the flow lists as
     * related and whose footer has sourceType and sourceId columns.
     */
    @Override
    public SqlTable extendResultRange(String lookupType, String moduleName, Long recordId, SqlTable result, Set<String> coverModule) {
        //查找相关单据的值
        BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
        if(flow != null) {
            StringBuilder sb = new StringBuilder();
            for(String curModuleName : coverModule) {
                if(flow.getRefModuleList().containsKey(curModuleName)) {
                    Module curModule = CawGlobal.getModule(curModuleName);
                    if(curModule != null && curModule.getParam().containsKey("mainFooter")) {
                        StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
                        //在The Flow中，直接从Outstranding Table的hId字段来查找，优先级比Function Module里面形式的高
                        //当前lookup type为主表lookup type的时候，其实查该表没用，白白多联了一张表，跳过这段Footer Table SQL的判断。
                        BsFlowItem flowItem = BsFlowUtil.getBsFlowItem(curModuleName, moduleName);
                        String flowFooterName = flowItem.getOutstrandingTable();

                        boolean isFooterLookup = false;
                        // A footer lookup means recordId is a row of the flow's outstanding table,
                        // so the query reaches the source header through that table's hId.
                        if(stSearch != null && stSearch.getAccessField().equals("hId") && lookupType.equals(flowItem.getKeyLookupType())) {
                            isFooterLookup = true;
                        }

                        String footerTable = ConvertLib.toString(curModule.getParam().get("mainFooter"));
                        DdTable dTable = ClassLib.copyObject(CawGlobal.getDDTable(footerTable));
                        if(!StringLib.isEmpty(footerTable) && dTable!= null && dTable.getColumn().containsKey("sourceType")
                                && dTable.getColumn().containsKey("sourceId")) {
                            if(sb.length() > 0) sb.append(" union all ");

                            // From the product module, any footer line holding the product counts,
                            // regardless of its source.
                            if(moduleName.equals("pro")) {
                                //从产品资料过来的关联查出来的单据
                                sb.append("(select '" + footerTable + "' as tname, hId as id  from " + footerTable + " where proId = " + recordId + ")");
                            } else {
                                if(isFooterLookup) {
                                    sb.append("(select '" + footerTable + "' as tname, a.hId as id  from " + footerTable + " a, " + flowFooterName + " b where a.sourceType = '" + moduleName
                                            + "' and a.sourceId = b.hId and b.id = " + recordId + ")");
                                } else {
                                    // Otherwise footer lines whose sourceType is this module and
                                    // whose sourceId is recordId count.
                                    sb.append("(select '" + footerTable + "' as tname, hId as id  from " + footerTable + " where sourceType = '" + moduleName
                                            + "' and sourceId = " + recordId + ")");
                                }
                            }
                        }
                    }
                }
            }
            if(sb.length() > 0) {
                SqlTable refTable = CawDs.getResult(sb.toString());
                if(refTable != null && refTable.size() > 0) {
                    // New rows are appended to an existing result; a null result is replaced by
                    // the related rows.
                    if(result == null) {
                        result = refTable;
                    } else {
                        SqlTableLib.append(result, refTable);
                    }
                }
            }
        }
        return result;
    }

    //sourceLot为空时，根据源单据单身的lot给sourceLot赋值
    private void genSourceLot(SqlEntity entity) {
        // Fills an empty sourceLot from the source document's footer line with the same header and
        // product, but only when exactly one such line exists, since a product may appear on
        // several lines.
        String moduleName = entity.getModuleType();
        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("mainFooter")) {
            String mainFooterName = module.getParam().get("mainFooter");
            SqlTable mainFooter = entity.getData(mainFooterName);
            if(mainFooter != null && mainFooter.size() > 0 && mainFooter.isFieldExist("sourceType")
                    && mainFooter.isFieldExist("sourceId") && mainFooter.isFieldExist("sourceLot")) {

                Map<String, String> sourceCondMap = new HashMap<>();
                List<Integer> emptySourceLotIndexs = ListLib.newList();
                // Collects rows needing a value and, per source type other than pro, an SQL list
                // of (sourceId, proId) pairs such as (101,42), (101,43).
                for(int i : mainFooter) {
                    if(mainFooter.getValueStr(i, "sourceLot").isEmpty()) {
                        emptySourceLotIndexs.add(i);
                        String sourceType = mainFooter.getValueStr(i, "sourceType");
                        // pro rows stay in the index list but get no query, so they are never
                        // filled.
                        if(sourceType.equals("pro"))
                            continue;
                        long sourceId = mainFooter.getLong(i, "sourceId");
                        long proId = mainFooter.getLong(i, "proId");
                        String cond = "";
                        if(sourceCondMap.containsKey(sourceType)) {
                            cond = sourceCondMap.get(sourceType) + ", ";
                        }
                        cond += "(" + sourceId + "," + proId + ")";
                        sourceCondMap.put(sourceType, cond);
                    }
                }

                Map<String, SqlTable> sourceTableMap = new HashMap<>();
                Map<String, TableStaticIndexAdapter> sourceTableIndexMap = new HashMap<>();
                for(String sourceType : sourceCondMap.keySet()) {
                    Module sourceModule = CawGlobal.getModule(sourceType);
                    if(sourceModule != null && sourceModule.getParam().containsKey("mainFooter")) {
                        String sourceTableName = sourceModule.getParam().get("mainFooter");
                        String cond = sourceCondMap.get(sourceType);
                        // One query per source type reads header id, product and lot from that
                        // module's main footer for all collected pairs.
                        String sql = " select a.hId as sourceId, a.proId, a.lot as sourceLot from " + sourceTableName + " a where (a.hId, a.proId) in (" + cond + ")";
                        SqlTable sourceTable = CawDs.getResult(sql);
                        if(sourceTable != null && sourceTable.size() > 0) {
                            sourceTableMap.put(sourceType, sourceTable);
                            sourceTableIndexMap.put(sourceType, MacUtil.getStaticIndex(sourceTable, new String[]{"sourceId","proId"}));
                        }
                    }
                }

                for(int i : emptySourceLotIndexs) {
                    String sourceType = mainFooter.getValueStr(i, "sourceType");
                    if(sourceTableIndexMap.containsKey(sourceType) && sourceTableMap.containsKey(sourceType)) {
                        SqlTable sourceTable = sourceTableMap.get(sourceType);
                        TableStaticIndexAdapter sourceTableIndex = sourceTableIndexMap.get(sourceType);
                        Integer[] recs = sourceTableIndex.seekMultiple(MacUtil.getIndexStr(mainFooter, i, new String[]{"sourceId", "proId"}));
                        // Zero or several matches leave sourceLot empty.
                        if(recs != null && recs.length == 1) {
                            mainFooter.setValue(i, "sourceLot", sourceTable.getValueStr(recs[0], "sourceLot"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists lot columns for the common field update on the module's main footer and main lot
     * table: lotnoExpDate plus each lot attribute enabled by any row of the global
     * trdg_mainLotnoConf setting, renamed with a lotno prefix. Returns null for non-trading
     * modules or modules lacking either table.
     */
    public Map<String, List<DdColumn>> getExtraColUdfUpdate(String moduleName) {
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return null;

        List<DdColumn> extraList = new ArrayList<>();
        Module module = CawGlobal.getModule(moduleName);
        if(module == null || !module.getParam().containsKey("mainFooter") || !module.getParam().containsKey("mainLotno"))
            return null;
        String footerTable = module.getParam().get("mainFooter");
        String lotnoTable = module.getParam().get("mainLotno");
        DdTable table = ClassLib.copyObject(CawGlobal.getDDTable("lotcost"));
        Map<String, DdColumn> tableEntry = table.getColumn();
        // Columns come from a copy of the lotcost definition and are renamed on that copy, e.g.
        // expDate becomes lotnoExpDate.
        DdColumn expDate = tableEntry.get("expDate");
        expDate.setName("lotnoExpDate");
        extraList.add(expDate);
        SqlTable lotnoconf = (SqlTable)CawCache.getObject("trdg_mainLotnoConf", 0);
        if (lotnoconf != null && lotnoconf.size() > 0) {
            // For each attribute number one enabled conf row is enough: useNumAttr2 on any row
            // adds numAttr2 as lotnoNumAttr2.
            for(int i = 1;i <= TradeStaticVar.numLotnoAttr;i++){
                for(int j = 1; j <= lotnoconf.size(); j++){
                    if(lotnoconf.getBoolean(j, "useTextAttr" + i)){
                        DdColumn column = tableEntry.get("textAttr" + i);
                        column.setName("lotnoTextAttr" + i);
                        extraList.add(column);
                        break;
                    }
                }
                for(int j = 1; j <= lotnoconf.size(); j++){
                    if(lotnoconf.getBoolean(j, "useNumAttr" + i)){
                        DdColumn column = tableEntry.get("numAttr" + i);
                        column.setName("lotnoNumAttr" + i);
                        extraList.add(column);
                        break;
                    }
                }
                for(int j = 1; j <= lotnoconf.size(); j++){
                    if(lotnoconf.getBoolean(j, "useDateAttr" + i)){
                        DdColumn column = tableEntry.get("dateAttr" + i);
                        column.setName("lotnoDateAttr" + i);
                        extraList.add(column);
                        break;
                    }
                }
                for(int j = 1; j <= lotnoconf.size(); j++){
                    if(lotnoconf.getBoolean(j, "useLookupAttr" + i)){
                        DdColumn column = tableEntry.get("lookupAttr" + i);
                        column.setName("lotnoLookupAttr" + i);
                        extraList.add(column);
                        break;
                    }
                }
            }
        }

        // Both tables receive the same list object.
        Map<String, List<DdColumn>> extraMap = new HashMap<>();
        extraMap.put(footerTable, extraList);
        extraMap.put(lotnoTable, extraList);
        return extraMap;
    }

    /**
     * 查看修改参数如果是源单据的单身的话，给去参考源单据的对应记录的值。
     */
    public List<DdTable> getExtraTableSrc(String moduleName, String tableName) {
        // Returns definitions of the source modules' main footers that can supply values for a
        // flow module's footer or sumProFooter table, or null when there are none.
        BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
        if(flow != null) {
            Module module = CawGlobal.getModule(moduleName);
            String mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
            String sumProFooter = ConvertLib.toString(module.getParam().get("sumProFooter"));
            if (module != null && MacUtil.isIn(tableName, new String[]{mainFooterName, sumProFooter})) {
                List<DdTable> results = ListLib.newList();
                // Product sources and flow items marked to skip the common field update are left
                // out.
                for(String sourceType : flow.getSourceTypeList().keySet()) {
                    if("pro".equals(sourceType) ||
                            flow.getSourceTypeList().get(sourceType).isSkipCommonUdfUpdateSetting()) //该属性做成bsflow级别，跳过该功能
                        continue;
                    Module sModule = CawGlobal.getModule(sourceType);
                    if(sModule != null && sModule.getParam().containsKey("mainFooter")) {
                        //快速返回，不判断是否有对应字段，修改参考字段在后面判断值的有效就行。
                        results.add(CawGlobal.getDDTable(sModule.getParam().get("mainFooter")));
                    }
                }
                if(results.size() > 0)
                    return results;
            }
        }
        return null;
    }

    /**
     * Reads one column of the source footer line behind a footer row, matched on hId, proId and
     * lot with the row's sourceId, proId and sourceLot. Returns null when the flow item skips
     * this, a link field is empty or 0, etable is not the source module's main footer, the column
     * is unknown, or no line matches.
     */
    public Object getExtraTableSrcValue(String moduleName, String tableName, String etable, String ecol, SqlEntity entity, int row) {
        BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
        if(flow != null) {
            Module module = CawGlobal.getModule(moduleName);
            String mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
            String sumProFooter = ConvertLib.toString(module.getParam().get("sumProFooter"));
            if (module != null && MacUtil.isIn(tableName, new String[]{mainFooterName, sumProFooter})) {
                SqlTable footerTable = entity.getData(tableName);
                if(footerTable.size() >= row) {
                    String sourceType = footerTable.getValueStr(row, "sourceType");
                    long sourceId = footerTable.getLong(row, "sourceId");
                    long proId = footerTable.getLong(row, "proId");
                    String sourceLot = footerTable.getValueStr(row, "sourceLot");

                    BsFlowItem item = BsFlowUtil.getBsFlowItem(moduleName, sourceType);
                    if(item != null && item.isSkipCommonUdfUpdateSetting()) {
                        return null;    //跳过该功能
                    }

                    if(!StringLib.isEmpty(sourceType) && !StringLib.isEmpty(sourceLot) && sourceId != 0 && proId != 0) {
                        //需要检测指定字段在当前源单据是否存在
                        String chkTableName = "";
                        Module sModule = CawGlobal.getModule(sourceType);
                        if(sModule != null && sModule.getParam().containsKey("mainFooter")) {
                            chkTableName = sModule.getParam().get("mainFooter");
                        }
                        if(etable.equals(chkTableName)) {   //和检测表一样的
                            DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                            if (ddTable != null) {
                                String fieldName = ecol, lang = "";
                                // A name with an underscore is a translated field: desc_en checks
                                // desc in the definition and reads the key desc_en from the
                                // i18nField JSON, giving an empty string when absent; other names
                                // are read as plain columns.
                                if (fieldName.contains("_")) {
                                    fieldName = ecol.split("_")[0];
                                    lang = ecol.split("_")[1];
                                }
                                if (ddTable.getColumn().containsKey(fieldName)) {
                                    StringBuilder sb = new StringBuilder();
                                    if (StringLib.isEmpty(lang))
                                        sb.append(" select `" + ecol + "` as ss");
                                    else
                                        sb.append(" select ifnull(json_unquote(json_extract(i18nField,'$.\"" + ecol + "\"')),'') as ss");

                                    sb.append(" from " + chkTableName);
                                    sb.append(" where hId = " + sourceId);
                                    sb.append(" and proId =" + proId);
                                    // Single quotes in sourceLot are doubled; sourceId and proId
                                    // are numbers.
                                    sb.append(" and lot = '" + sourceLot.replace("'", "''") + "'");

                                    SqlTable chkTable = CawDs.getResult(sb.toString());
                                    if (chkTable != null && chkTable.size() > 0) {
                                        return chkTable.getValue(1, "ss");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    //外键表为lotcost时，按单据主表返回引用该单据批号的记录
    @Override
    public SqlTable dealWithFk(String moduleName,long id,String table,String col,String fk_table,String fk_col,String fk_menu){
        // For references to lotcost.id, finds documents of fk_menu whose fk_col points at lotcost
        // rows created by this document (tranType equal to moduleName, tranId equal to id).
        // Returns their ids and codes, or the adapter's default when none are found or the module
        // is unknown.
        if(table.equals("lotcost") && col.equals("id")){
            Module fk_module = CawGlobal.getModule(fk_menu);
            if(fk_module != null){
                String mainTable = fk_module.getMainTable();
                StringBuilder sb = new StringBuilder();

                sb.append(" select b.id, b.id as st_id, b.code, b.code as st_code, '" + fk_menu + "' as fkMenuCode");
                sb.append(" from " + fk_table + " a, " + mainTable + " b");
                // A detail table reaches its header through hId; a header table matches itself by
                // id.
                if(!fk_table.equals(mainTable)){
                    sb.append(" where a.hId = b.id");
                }else{
                    sb.append(" where a.id = b.id");
                }
                sb.append(" and a." + fk_col + " in (select x." + col + " from " + table + " x where x.tranType = '" + moduleName + "' and x.tranId = " + id + ");");
                SqlTable chkTable = CawDs.getResult(sb.toString());
                if(chkTable != null && chkTable.size() > 0){
                    return chkTable;
                }
            }
        }

        return super.dealWithFk(moduleName, id, table, col, fk_table, fk_col, fk_menu);
    }

    //导入时，若启用自动组装，为单身自动加载生产BOM配方数据
    public void loadAutoAsbData(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig, List<String> specialModule) {
        // For auto-assembly modules with the feature on, loads a BOM recipe into the process and
        // material footers for footer rows that have an assembly quantity, as long as the process
        // footer holds no data.
        String moduleName = entity.getModuleType();

        if(PapdUtil.enablePapd(beId) && PapdUtil.checkAutoAsbModule(beId, moduleName)) {
            Module module = CawGlobal.getModule(moduleName);
            if(module == null)
                return;

            SqlTable main = entity.getMainData();

            String mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
            SqlTable mainFooter = entity.getData(mainFooterName);

            String processFooterName = ConvertLib.toString(module.getParam().get("processFooter"));
            SqlTable processFooter = entity.getData(processFooterName);

            String matFooterName = ConvertLib.toString(module.getParam().get("matFooter"));
            SqlTable matFooter = entity.getData(matFooterName);

            // Any missing footer table stops loading.
            if(mainFooter == null || processFooter == null || matFooter == null)
                return;

            String defaultBomSource = PapdUtil.getAutoAsbDefSourceBom(beId, moduleName);
            SqlTable bomSourceList = PapdUtil.getAllPapdSource(beId, moduleName);

            for(int rowIndex : mainFooter) {
                // The process footer check is redone for every row rather than once before the
                // loop.
                if(mainFooter.getValueNum(rowIndex, "asbQty") > 0 && !hasAutoAsbSubFooterData(processFooter, matFooter)) {
                    // Without a default BOM source the first configured source's code is used, and
                    // that choice is kept for later rows.
                    if(defaultBomSource.isEmpty() && bomSourceList.size() > 0) {
                        defaultBomSource = bomSourceList.getString(1, "code");
                    }
                    String sourceBomType = PapdUtil.getSourceBomType(defaultBomSource, mainFooter, rowIndex);
                    SqlTable effPapdData = PapdUtil.loadEffPapdData(beId, moduleName, main, mainFooter, rowIndex, sourceBomType);
                    // When the ce01_bom flag is on and the chosen source gives no effective data,
                    // it retries with the bom source; for bom the record id comes from bomId
                    // instead of id.
                    if (MacUtil.getFlag("ce01_bom") && !sourceBomType.equals("bom") && (effPapdData == null || effPapdData.size() <= 0)) {
                        effPapdData = PapdUtil.loadEffPapdData(beId, moduleName, main, mainFooter, rowIndex, "bom");
                        sourceBomType = "bom";
                    }
                    if(effPapdData != null && effPapdData.size() > 0) {
                        long id = effPapdData.getLong(1, "id");
                        if(sourceBomType.equals("bom")) {
                            id = effPapdData.getLong(1, "bomId");
                        }
                        PapdUtil.load_papd_data(beId, moduleName, entity, rowIndex, id, sourceBomType);
                    }
                }
            }
        }
    }

    //检测子表涉及产品字段有没有都为0或""，如果都不存在，就认为没有数据
    public boolean hasAutoAsbSubFooterData(SqlTable processFooter, SqlTable matFooter){
        // True when any process footer row has a non-zero or non-empty processId; the material
        // footer is not examined. The rows are copied into an empty table of the same structure
        // before checking.
        boolean flag = false;
        SqlTable chkData = processFooter.genEmptyTable();
        SqlTableLib.append(chkData, processFooter);
        String primaryKey = "processId";
        Object myField;
        // The key list holds one entry, processId; several keys would be separated by semicolons.
        String[] primaryKeyList = primaryKey.split(";");
        if (chkData != null && chkData.size() > 0){
            for (int rec = 1; rec <= chkData.size(); rec++){
                myField = null;
                for (int i = 0; i < primaryKeyList.length; i++) {
                    myField = chkData.getValue(rec, primaryKeyList[i]);
                    // Only Long, Double and String values are tested; a value of any other type
                    // counts as empty.
                    if (myField instanceof Long){
                        if (chkData.getLong(rec, primaryKeyList[i]) != 0){
                            flag = true;
                            break;
                        }
                    }else if (myField instanceof Double){
                        if (chkData.getDouble(rec, primaryKeyList[i]) != 0){
                            flag = true;
                            break;
                        }
                    }else if (myField instanceof String){
                        if (!"".equals(chkData.getString(rec, primaryKeyList[i]))){
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Builds the extra text shown on a workflow to-do for a trading record: its date, partner name
     * and amount, joined by ' / ' in that order. Returns an empty string when the module is not
     * trading, not beId-based, opted out through skipTradingWfTodoWidget, or the record is not
     * found.
     */
    @Override
    public String getWfTodoWidgetExtendDesc(String moduleName, long recordId, long beId) {
        String addMsg = "";
        if(!MacUtil.matchAppModule(moduleName,"ce01_trdg"))
            return addMsg;

        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.isUseBe()) {
            if(module.getParam().containsKey("skipTradingWfTodoWidget")
                    && ConvertLib.toBoolean(module.getParam().get("skipTradingWfTodoWidget"))) {
                return addMsg;  //模块参数指定跳过
            }
            DdTable mTable = CawGlobal.getDDTable(module.getMainTable());
            if(mTable != null) {
                boolean incDate = false;
                boolean incCus = false;
                boolean incVen = false;
                boolean incAmt = false;
                // The field list grows with the columns the main table has; tradeType sales reads
                // cusId (or asnRefId as cusId), purchase reads venId (or asnRefId as venId).
                String fields = "code";
                if(mTable.getColumn().containsKey("tDate")) {
                    fields += ",tDate";
                    incDate = true;
                }
                if (module.getParam().containsKey("tradeType")) {
                    String tradeType = module.getParam().get("tradeType");
                    if("sales".equals(tradeType)) {
                        if (mTable.getColumn().containsKey("cusId")) {
                            fields += ",cusId";
                        } else if (mTable.getColumn().containsKey("asnRefId")) {
                            fields += ",asnRefId as cusId";
                        }
                        incCus = true;
                    } else if("purchase".equals(tradeType)) {
                        if (mTable.getColumn().containsKey("venId")) {
                            fields += ",venId";
                        } else if (mTable.getColumn().containsKey("asnRefId")) {
                            fields += ",asnRefId as venId";
                        }
                        incVen = true;
                    }
                }
                if(mTable.getColumn().containsKey("amt")) {
                    fields += ",amt";
                    incAmt = true;
                }
                if(incDate || incCus || incVen || incAmt) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" select " + fields);
                    sb.append(" from " + module.getMainTable());
                    sb.append(" where id = " + recordId);

                    SqlTable chkTable = CawDs.getResult(sb.toString());
                    if (chkTable != null && chkTable.size() > 0) {
                        addMsg = "";
                        if (incDate) {
                            if (!StringLib.isEmpty(addMsg)) addMsg += " / ";
                            addMsg += DateLib.dateToString((Date) chkTable.getValue(1, "tDate"));
                        }
                        if (incCus) {
                            long cusId = chkTable.getLong(1, "cusId");
                            if (cusId != 0) {
                                // Partners show their description, or their code when it is empty;
                                // id 0 adds nothing.
                                StLookupDto dto = StLookupLib.getDto("cus", cusId);
                                String cusName = dto.getDesc();
                                if (StringLib.isEmpty(cusName)) {
                                    cusName = dto.getCode();
                                }
                                if (!StringLib.isEmpty(addMsg)) addMsg += " / ";
                                addMsg += cusName;
                            }
                        }
                        if (incVen) {
                            long venId = chkTable.getLong(1, "venId");
                            if (venId != 0) {
                                StLookupDto dto = StLookupLib.getDto("ven", venId);
                                String cusName = dto.getDesc();
                                if (StringLib.isEmpty(cusName)) {
                                    cusName = dto.getCode();
                                }
                                if (!StringLib.isEmpty(addMsg)) addMsg += " / ";
                                addMsg += cusName;
                            }
                        }
                        if(incAmt) {
                            double amt = chkTable.getDouble(1, "amt");
                            if (!StringLib.isEmpty(addMsg)) addMsg += " / ";
                            // The amount is formatted with the beId's amount decimal places.
                            addMsg += MacUtil.jmisNumericToString(amt, MacUtil.getAmtDecimal(beId));
                        }
                    }
                }
            }
        }
        return addMsg;
    }
}
