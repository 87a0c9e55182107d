/*
 * Looks up reference codes for a list of products and returns them both as local calls and as REST
 * responses. Each path turns its product list, given as JSON or as codes, into a SqlTable of
 * proId, unitId and qty, then hands it to the public getLastRefCode. getLastRefCode first runs a
 * stored procedure through getRefCodeData. Unless reference-code control or a CUSREF/VENREF source
 * applies, it then calls each selected module's configured EJB method by reflection and merges the
 * rows. The merged rows are ranked by module priority from the trading settings, topped up for
 * products left without rows, sorted and optionally de-duplicated. wsGetRefCode resolves codes to
 * ids before taking this path, while wsGetProCode goes the other way through a search.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.RefCodeHandler.RefCodeHandler;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.erp.trdg.share.interfaces.local.RefCodeLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.RefCodeRestful;
import com.zaldator.erp.trdg.share.meta.refcode.RefCode;
import com.zaldator.erp.trdg.share.util.RefCodeUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean registered for both the local and the REST interface; it holds no fields, so each
 * call depends only on its arguments, the user in CawContext and shared settings and caches.
 */
@Stateless(name = "ce01_trdg/RefCodeEJB")
@Local({RefCodeLocal.class, RefCodeRestful.class})
public class RefCodeEJB implements RefCodeLocal, RefCodeRestful {

    // The totalRows header carries the row count, or 0 when the lookup returns null, as it does
    // when proInfo holds no products.
    public Response wsGetLastSalesRefCode(Long beId, Long refId, String tDate, String sourceType, String proInfo,
                                          String jsonParam) {
        SqlTable myTable = getLastSalesRefCode(beId, refId, tDate, sourceType, proInfo, jsonParam);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
        builder.header("totalRows", myTable != null ? myTable.size() : 0);
        return builder.build();
    }

    // Purchase counterpart of wsGetLastSalesRefCode, with the same totalRows rule.
    public Response wsGetLastPurchaseRefCode(Long beId, Long refId, String tDate, String sourceType, String proInfo,
                                             String jsonParam) {
        SqlTable myTable = getLastPurchaseRefCode(beId, refId, tDate, sourceType, proInfo, jsonParam);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
        builder.header("totalRows", myTable != null ? myTable.size() : 0);
        return builder.build();
    }

    // The sales and purchase entry points differ only in the isSales flag passed down the same
    // chain of overloads.
    @Override
    public SqlTable getLastSalesRefCode(Long beId, Long refId, String tDate, String sourceType, String proInfo,
                                        String jsonParam) {
        return getLastRefCode(true, beId, refId, tDate, sourceType, proInfo, jsonParam);

    }

    @Override
    public SqlTable getLastPurchaseRefCode(Long beId, Long refId, String tDate, String sourceType, String proInfo,
                                           String jsonParam) {
        return getLastRefCode(false, beId, refId, tDate, sourceType, proInfo, jsonParam);
    }

    // A null refId becomes 0, and a proInfo that parses to no ProInfo entries ends the lookup with
    // null before any database call.
    private SqlTable getLastRefCode(boolean isSales, Long beId, Long refId, String tDate, String sourceType, String proInfo,
                                    String jsonParam) {

        if (refId == null)
            refId = 0L;

        List<ProInfo> proList = MacJSONUtil.jsonToList(proInfo, ProInfo.class);

        if (proList == null || proList.size() == 0)
            return null;

        return getLastRefCode(isSales, beId, refId, tDate, sourceType, proList, jsonParam);
    }

    private SqlTable getLastRefCode(boolean isSales, Long beId, Long refId, String tDate, String sourceType, List<ProInfo> proList,
                                    String jsonParam) {

        // Builds the product table in the column layout that the stored procedures and module
        // methods receive: one row per ProInfo, in list order, with duplicates kept.
        SqlTable proData = new SqlTable();
        proData.addField(new SqlTableField("proId", Long.class));
        proData.addField(new SqlTableField("unitId", Long.class));
        proData.addField(new SqlTableField("qty", Double.class));
        for (ProInfo obj : proList) {
            int rec = proData.addRow();
            proData.setValue(rec, "proId", obj.getProId());
            proData.setValue(rec, "unitId", obj.getUnitId());
            proData.setValue(rec, "qty", obj.getQty());
        }
        // beId is unboxed here, so callers of the JSON entry points must pass a non-null business
        // entity.
        return getLastRefCode(isSales, beId.longValue(), refId.longValue(), tDate, sourceType, proData, jsonParam);
    }

    // Public core used by every path, including wsGetRefCode. The first pass fills result from a
    // stored procedure, and under reference-code control that is the answer. Otherwise module rows
    // are appended, then ranked or dropped by the delete pass. Products the merge lost are
    // refilled from the first pass, and the table is sorted and optionally de-duplicated.
    public SqlTable getLastRefCode(boolean isSales, long beId, long refId, String tDate, String sourceType, SqlTable proData,
                                   String jsonParam) {

        SqlTable result = null;
        if (isSales) {
            result = getRefCodeData(isSales, beId, sourceType, CawContext.getUser().getUid(), refId, tDate, proData);
        } else {
            result = getRefCodeData(isSales, beId, sourceType, CawContext.getUser().getUid(), refId, tDate, proData);
        }

        // Copies refProCode into a refCode column so that callers such as wsGetRefCode, which
        // reads refCode, find the code under that name.
        if (result != null && result.isFieldExist("refProCode"))
            result.addDupCol("refProCode", "refCode");

        // When customer or vendor reference control is on for the entity, or the source type is
        // CUSREF/VENREF, the stored-procedure rows are returned as they are, without module rows
        // or priorities.
        if ((isSales && (TradeUtil.isCusRefCtrl(beId) || "CUSREF".equals(sourceType)))
                || (!isSales && (TradeUtil.isVenRefCtrl(beId) || "VENREF".equals(sourceType)))) {
            return result;
        }

        // Snapshot of the first-pass rows, taken before module rows are appended and before the
        // delete pass; it later refills products the merged table has lost. It gains a priority
        // column so its layout lines up for that append.
        SqlTable cusreft = ClassLib.copyObject(result);
        if (!cusreft.isFieldExist("priority"))
            cusreft.addField(new SqlTableField("priority", Integer.class));

        // De-duplication stays on unless jsonParam sets removedDup; wsGetRefCode passes an empty
        // string and so always gets the distinct result.
        boolean removedDup = true;

        SqlTable tempLatestTran = isSales ? TradeUtil.getSalesTranSetting(beId)
                : TradeUtil.getPurchaseTranSetting(beId);
        // jsonParam may name a RefCodeHandler class whose getLastTranSetting replaces the entity's
        // sales or purchase transaction setting; a handler that cannot be loaded, or that returns
        // null, leaves the default in place.
        if (StringLib.isNotEmpty(jsonParam)) {

            JSONObject json = JSON.parseObject(jsonParam);
            if (json != null) {
                if (json.containsKey("refCodeHandler")) {
                    RefCodeHandler refCodeHandler = getRefCodeHandler(json.getString("refCodeHandler"));
                    if (refCodeHandler != null) {
                        SqlTable myLatestTran = refCodeHandler.getLastTranSetting(beId, isSales);
                        if(myLatestTran != null) {
                            tempLatestTran = myLatestTran;
                        }
                    }
                }
                if (json.containsKey("removedDup")) {
                    removedDup = ConvertLib.toBoolean(json.get("removedDup"));
                }
            }
        }
        SqlTable latestTran = tempLatestTran;
        if (latestTran == null) {
            // a business entity without trading settings has no modules whose last transactions give codes
            return result;
        }
        try {
            // latestTran rows are 1-based. Only rows flagged selected contribute, in table order,
            // and each names a module whose configuration is cached under trdg_refCode.
            for (int i = 1; i <= latestTran.size(); i++) {
                if (latestTran.getBoolean(i, "selected")) {
                    String module = latestTran.getString(i, "module");
                    RefCode refCode = (RefCode)CawCache.getObject("trdg_refCode", module);
                    if(refCode == null) {
                        CawLog.info("Missing Configuration in refcode.xml: module(%p)", new Object[]{module});
                        continue;
                    }
                    String className = refCode.getEjbClass();
                    // The configured class is created as a plain object through its no-argument
                    // constructor, once per selected module on every call.
                    Class<?> classz = Class.forName(className);
                    Object ejbClass = classz.newInstance();
                    String methodName = refCode.getEjbMethod();
                    // getDeclaredMethod finds only a method declared on that class itself with
                    // exactly these eight parameter types. A module method must therefore use the
                    // boxed Boolean and Long types; the primitives passed below are boxed to
                    // match.
                    Method method = ejbClass.getClass().getDeclaredMethod(methodName, Boolean.class, String.class,
                            Long.class, Long.class, Long.class, String.class, SqlTable.class, String.class);
                    if (method == null) {
                        CawLog.error("ejbMethod:" + methodName + " is miss!");
                    } else {
                        Object data = method.invoke(ejbClass, isSales, module, beId, CawContext.getUser().getUid(), refId, tDate, proData, jsonParam);
                        if (data != null && data instanceof SqlTable) {
                            // Both tables get a ce01Module column before appending so their
                            // layouts line up. Each module row is tagged with the RefCode name.
                            // The delete pass later looks that name up among the module keys of
                            // latestTran, so a name matching no selected module drops the row.
                            if (result != null && !result.isFieldExist("ce01Module"))
                                result.addField(new SqlTableField("ce01Module", String.class));
                            if (!((SqlTable) data).isFieldExist("ce01Module"))
                                ((SqlTable) data).addField(new SqlTableField("ce01Module", String.class));
                            for (int j = 1; j <= ((SqlTable) data).size(); j++) {
                                ((SqlTable) data).setValue(j, "ce01Module", refCode.getName());
                            }
                            // When the first pass returned null, the first module table becomes
                            // the result and later modules append to it.
                            if (result != null)
                                SqlTableLib.append(result, (SqlTable) data);
                            else
                                result = (SqlTable) data;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while loading, creating or invoking a module class abandons the whole
            // lookup with null, rows already gathered included; wsGetRefCode then answers with an
            // EXCEPTION error.
            CawLog.logException(e);
            return null;
        }

        if (result != null) {

            // Indexes the selected latestTran rows by module name so the delete pass can find each
            // row's setting.
            TableStaticIndexAdapter lastIndex = new TableStaticIndexAdapter(latestTran) {

                @Override
                public String getIndexKey() {
                    return src.getString(srcRow, "module");
                }

                @Override
                public boolean condition() {
                    return src.getBoolean(srcRow, "selected");
                }
            };
            lastIndex.action();

            if (!result.isFieldExist("priority"))
                result.addField(new SqlTableField("priority", Integer.class));

            // Ranks each merged row by its module. A row whose ce01Module matches a selected
            // module takes that module's priority, and a cusref row in sales or venref row in
            // purchase gets 99. Any other row is deleted when its seek result is below 1. Example:
            // with module A at latestTran row 1 with priority 2, an A row gets priority 2 and
            // stays, while a row tagged with an unselected module is removed.
            TableDeleteAdapter delete = new TableDeleteAdapter(result) {

                @Override
                public boolean condition() {
                    String moduleName = src.getString(srcRow, "ce01Module");
                    int index = lastIndex.seek(moduleName);
                    if (index >= 0) {
                        src.setInteger(srcRow, "priority", latestTran.getInteger(index, "priority"));
                    } else if ((isSales && "cusref".equals(moduleName)) || (!isSales && "venref".equals(moduleName))) {
                        index = 99;
                        src.setInteger(srcRow, "priority", index);
                    }
                    return index < 1;
                }
            };
            delete.action();

            // Compares the distinct product ids in the merged result with those requested.
            // Example: a request for products 10, 11 and 12 whose merged rows cover only 10 gives
            // 1 < 3. Every snapshot row for 11 and 12 is then appended, while snapshot rows for 10
            // are skipped because resIndex finds that id.
            SqlTable resPro = MacSqlTableLib.selectDistinctTable(result, new String[]{"proId"}, true);
            SqlTable srcPro = MacSqlTableLib.selectDistinctTable(proData, new String[]{"proId"}, true);
            if (resPro != null && srcPro != null && resPro.size() < srcPro.size()) {

                TableStaticIndexAdapter resIndex = new TableStaticIndexAdapter(resPro) {

                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "proId");
                    }
                };
                resIndex.action();

                ITableAppend footerAppend = new TableAppendAuto(result, cusreft) {

                    @Override
                    public boolean condition() {
                        return resIndex.seek(cusreft.getValueStr(incRow, "proId")) < 0;
                    }
                };
                footerAppend.action();
            }

            // Orders rows by product, then date, priority and code, using the direction flag given
            // for each column.
            MacSqlTableLib.changeOrder(result, new String[]{"proId", "tDate", "priority", "code"},
                    new Boolean[]{true, false, true, false});
            //remove duplicate data
            if (removedDup) {
                // Keeps one row for each combination of proId, tDate, priority and code, for
                // instance when the same code was found twice for one product, date and priority.
                return MacSqlTableLib.selectDistinctTable(result, new String[]{"proId", "tDate", "priority", "code"},
                        true);
            }
        }

        return result;
    }

    // Loads the named class without initialising it until it is instantiated, and rejects any
    // class that is not a RefCodeHandler. Every loading or construction failure maps to null, so
    // the caller keeps the default setting.
    private RefCodeHandler getRefCodeHandler(String className) {
        try {
            Class<?> classz = Class.forName(className, false, RefCodeEJB.class.getClassLoader());
            if (!RefCodeHandler.class.isAssignableFrom(classz))
                return null;
            return (RefCodeHandler) classz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Builds a single CALL statement as text and runs it through CawDs. tranType is lower-cased
    // first, so CUSREF and cusref choose the same branch; it must not be null.
    private SqlTable getRefCodeData(boolean isSales, long beId, String tranType, long uId, long refId,
                                    String tDate, SqlTable proData) {

        StringBuffer sql = new StringBuffer();
        tranType = tranType.toLowerCase();
        //venref and cusref use the stored procedure getrefdesc_multi2
        if (MacUtil.isIn(tranType, new String[]{"venref", "cusref"})) {
            String[] proFields = new String[]{"proId", "unitId", "qty"};
            sql.append(" call getrefdesc_multi2(");
            // The business entity is passed only when the cusref or venref table is kept per
            // entity, otherwise 0. proData is sent as XML with its proId, unitId and qty columns.
            sql.append(MacUtil.isBESeparate(tranType) ? beId : 0).append(", ");
            sql.append(uId).append(", ");
            sql.append("0, ");
            sql.append(refId).append(", ");
            sql.append("'").append(MacXMLUtil.buildXmlString(proData, proFields)).append("',");
            sql.append("'").append(escapeSql(tDate)).append("',");
            sql.append("'").append(tranType).append("'");
            sql.append(")");

        } else {
            // Other source types call cusref_multi or venref_multi, with only proId in the XML and
            // the main and footer table names as arguments.
            String tradeMain = isSales ? "maincusref" : "mainvenref";
            String tradeFooter = isSales ? "cusreft" : "venreft";

            // Under reference control with a ref table that is not kept per entity, the entity id
            // is replaced by 0 before the call.
            if (isSales) {
                beId = TradeUtil.isCusRefCtrl(beId) && !MacUtil.isBESeparate("cusref") ? 0 : beId;
            } else {
                beId = TradeUtil.isVenRefCtrl(beId) && !MacUtil.isBESeparate("venref") ? 0 : beId;
            }

            sql.append("call ").append(getProcName(isSales)).append("(").append(beId).append(", ").append(uId);
            sql.append(", ").append(refId).append(", '").append(escapeSql(tDate)).append("', '").append(tradeFooter).append("', '");
            sql.append(tradeMain).append("', '").append(MacXMLUtil.buildXmlString(proData, new String[]{"proId"}));
            sql.append("')");

        }
        return CawDs.getSqlResult(sql.toString());
    }

    // escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Example: a'b\c becomes a''b\\c; null is returned unchanged.
        if (value == null)
            return value;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Procedure for the branch that is neither cusref nor venref, chosen by isSales alone.
    private String getProcName(boolean isSales) {
        if (isSales)
            return "cusref_multi";
        else
            return "venref_multi";
    }

    //-------------------------------------------------------
    //                      Interface
    //-------------------------------------------------------


    public Response wsGetRefCode(String moduleName, String beCode, String cliCode, String date, String sourceType, String proInfoStr) {
        // REST lookup by codes: resolves the business entity, client and products from codes, runs
        // getLastRefCode and returns a JSON array of proId, proCode and refCode. Each failed
        // resolution stops with an INVALID_PARAM response naming the bad parameter.
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if (searchEJB == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.EXCEPTION,
                    "MacSearchLocal can not be access").
                    build();

        if (StringLib.isEmpty(moduleName) || CawGlobal.getModule(moduleName) == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "module").build();

        long beId = 0;
        if (!StringLib.isEmpty(beCode)) {
            SqlTable myTable = searchEJB.searchDataByCode("dept", beCode);
            if (myTable != null && myTable.size() > 0) {
                beId = myTable.getLong(1, "id");
            }
        }
        if (beId == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "beCode").build();
        // The module decides whether the client is a customer or a vendor, which picks the cus or
        // ven table and the sales or purchase path.
        boolean isSales = TradeUtil.isSalesEditor(moduleName, beId);

        long cliId = 0;
        if (!StringLib.isEmpty(cliCode)) {
            String tableName = isSales ? "cus" : "ven";
            String cond = " code = '" + escapeSql(cliCode) + "'";
            // The beId filter is added only when that table is kept per business entity; otherwise
            // the first row matching the code is used.
            if (MacUtil.isBESeparate(tableName)) {
                cond += " and beId = " + beId;
            }
            SqlTable myTable = searchEJB.searchDataByCond(tableName, cond);
            if (myTable != null && myTable.size() > 0) {
                cliId = myTable.getLong(1, "id");
            }
        }
        if (cliId == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "cliCode").build();

        // A missing date means today, and an unparsable one also falls back to today without
        // error. Either way the date is rewritten by dateToString, the form later embedded in the
        // price condition.
        if (StringLib.isEmpty(date)) {
            date = DateLib.dateToString(DateLib.getCurDate());
        } else {
            //parse date to avoid invalid date, and change the date format to full format.
            Date tDate = null;
            try {
                tDate = DateLib.parseDate(date);
            } catch (Exception e) {
                tDate = DateLib.getCurDate();
            }
            date = DateLib.dateToString(tDate);
        }

        sourceType = getSourceType(beId, moduleName, sourceType);

        JSONArray proInfo = JSON.parseArray(proInfoStr);
        if (StringLib.isEmpty(proInfoStr) || proInfo == null || proInfo.size() == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "proInfo").build();

        SqlTable footer = new SqlTable();
        footer.addField(new SqlTableField("proId", Long.class));
        footer.addField(new SqlTableField("unitId", Long.class));
        footer.addField(new SqlTableField("qty", Double.class));

        Map<Long, String> proMap = new HashMap<>();
        // Entries lacking proCode or unitCode, or whose product or effective price in that unit is
        // not found, are skipped without error; only resolved entries reach footer and proMap.
        for (int i = 0; i < proInfo.size(); i++) {
            JSONObject obj = proInfo.getJSONObject(i);
            if (!obj.containsKey("proCode") || !obj.containsKey("unitCode"))
                continue;

            String proCode = obj.getString("proCode");
            String unitCode = obj.getString("unitCode");
            String cond = " code = '" + escapeSql(proCode) + "'";
            if (MacUtil.isBESeparate("pro")) {
                cond += " and beId = " + beId;
            }
            SqlTable myTable = searchEJB.searchDataByCond("pro", cond);
            if (myTable != null && myTable.size() > 0) {
                long proId = myTable.getLong(1, "id");
                // The price row must be effective on the request date and use a unit with the
                // given code; its id column is what gets stored as unitId.
                cond = " hId = " + proId + " and '" + date + "' between effDate and endDate ";
                cond += "and exists(select 1 from unit where unit.id = unitId and unit.code = '" + escapeSql(unitCode) + "')";
                myTable = searchEJB.searchDataByCond("price", cond);
                if (myTable != null && myTable.size() > 0) {
                    long unitId = myTable.getLong(1, "id");
                    footer.addRow();
                    footer.setValue(footer.size(), "proId", proId);
                    footer.setValue(footer.size(), "unitId", unitId);
                    // qty is optional; without it the row's qty stays unset.
                    if (obj.containsKey("qty"))
                        footer.setValue(footer.size(), "qty", obj.getDoubleValue("qty"));
                    // Maps the product id back to the caller's code for the response; if two
                    // entries resolve to one product, the later code wins.
                    proMap.put(proId, proCode);
                }
            }
        }

        if (footer == null || footer.size() == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "proInfo").build();
        // A null result, whether from a failure in the module pass or from no first-pass rows with
        // nothing added, is reported as EXCEPTION, while an empty table yields an empty array.
        SqlTable myTable = getLastRefCode(isSales, beId, cliId, date, sourceType, footer, "");
        if (myTable == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.EXCEPTION, "GetRefCode can not be access").
                    build();
        JSONArray retData = new JSONArray();
        if (myTable != null && myTable.size() > 0) {
            for (int rec = 1; rec <= myTable.size(); rec++) {
                JSONObject obj = new JSONObject();
                long proId = myTable.getLong(rec, "proId");
                obj.put("proId", proId);
                obj.put("proCode", proMap.get(proId));
                obj.put("refCode", myTable.getString(rec, "refCode"));

                retData.add(obj);
            }
        }

        return Response.ok(retData.toJSONString()).build();


    }

    // An explicit source type wins; next comes CUSREF or VENREF under reference control, then the
    // defaultDesc of the module's row in the moduleorigin trading setting, and PRO when none
    // applies. Example: no explicit type, a sales module, no control and no moduleorigin row for
    // it gives PRO.
    private String getSourceType(long beId, String moduleName, String sourceType) {
        if (!StringLib.isEmpty(sourceType))
            return sourceType;
        boolean isSales = TradeUtil.isSalesEditor(moduleName, beId);
        if (isSales && TradeUtil.isCusRefCtrl(beId))
            return "CUSREF";
        if (!isSales && TradeUtil.isVenRefCtrl(beId))
            return "VENREF";
        Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
        if (setting != null && setting.containsKey("moduleorigin")) {
            SqlTable moduleOrigin = setting.get("moduleorigin");
            for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
                if (moduleOrigin.getString(moduleRow, "module").equals(moduleName))
                    return moduleOrigin.getString(moduleRow, "defaultDesc");
            }
        }
        return "PRO";
    }

    // Reverse lookup: finds products whose reference code matches refCode for a customer or
    // vendor, through the cusRefCode or venRefCode search as of today, and returns one JSON object
    // per product.
    public Response wsGetProCode(String moduleName, String beCode, String cliCode, String refCode) {
        beCode = ConvertLib.toString(beCode);
        cliCode = ConvertLib.toString(cliCode);
        refCode = ConvertLib.toString(refCode);
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        SearchLocal search = MacEJBLib.getSearchEJB();
        if (searchEJB == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.EXCEPTION,
                    "MacSearchLocal can not be access").build();
        if (search == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.EXCEPTION, "SearchLocal can not be access").build();
        if (StringLib.isEmpty(moduleName) || CawGlobal.getModule(moduleName) == null)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "module").build();
        long beId = 0;
        if (!StringLib.isEmpty(beCode)) {
            SqlTable myTable = searchEJB.searchDataByCode("dept", beCode);
            if (myTable != null && myTable.size() > 0) {
                beId = myTable.getLong(1, "id");
            }
        }
        if (beId == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "beCode").build();
        boolean isSales = TradeUtil.isSalesEditor(moduleName, beId);
        long cliId = 0;
        if (!StringLib.isEmpty(cliCode)) {
            String tableName = isSales ? "cus" : "ven";
            String cond = " code = '" + escapeSql(cliCode) + "'";
            if (MacUtil.isBESeparate(tableName)) {
                cond += " and beId = " + beId;
            }
            SqlTable myTable = searchEJB.searchDataByCond(tableName, cond);
            if (myTable != null && myTable.size() > 0) {
                cliId = myTable.getLong(1, "id");
            }
        }
        if (cliId == 0)
            return CheckMsgLib.createErrorRespBuilder(CawError.INVALID_PARAM, "cliCode").build();
        //set to currentDate
        Date tDate = DateLib.getCurDate();
        // Access checks apply, and the quick search string narrows results to the requested
        // reference code; RefCodeUtil then adjusts the parameter for the client and the current
        // date.
        StParameter stParam = new StParameter();
        stParam.setCheckAccess(true);
        // the reference codes are the business entity's (GenRefCodeSqlEJB reads its view)
        stParam.setBeId(beId);
        stParam.setQuickSearchStr(refCode);
        if (isSales) {
            stParam.setStSearch("cusRefCode");
            RefCodeUtil.resetSalesRefCode(stParam, beId, cliId, 0l, tDate, "pro", 0l, "", 0l);
        } else {
            stParam.setStSearch("venRefCode");
            RefCodeUtil.resetPurchaseRefCode(stParam, beId, cliId, 0l, tDate, "pro", 0l, "", 0l);
        }

        JSONArray retData = new JSONArray();
        SearchResult stResult = search.searchData(stParam);
        if (stResult != null) {
            SqlTable myTable = stResult.getResultTable();
            if (myTable != null && myTable.size() > 0) {
                // Keeps only the first row seen for each product. Columns are matched by name:
                // proId exactly, and the code and description from any column whose name contains
                // proId.pro.code or proId.pro.desc.
                Set<Long> proSet = new HashSet<>();
                List<String> fieldsName = myTable.getFieldsName();
                for (int rec = 1; rec <= myTable.size(); rec++) {
                    long proId = myTable.getLong(rec, "proId");
                    if (!proSet.contains(proId)) {
                        proSet.add(proId);
                        JSONObject obj = new JSONObject();
                        for (String name : fieldsName) {
                            if (name.equals("proId"))
                                obj.put("proId", myTable.getLong(rec, name));
                            else if (name.contains("proId.pro.code"))
                                obj.put("proCode", myTable.getString(rec, name));
                            else if (name.contains("proId.pro.desc"))
                                obj.put("proDesc", myTable.getString(rec, name));
                        }
                        retData.add(obj);
                    }
                }
            }
        }
        return Response.ok(retData.toJSONString()).build();
    }
}
