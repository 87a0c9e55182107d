/*
 * Builds SQL for named lookups, resolves helper ids and business-entity lists, fetches query-set
 * data over a web service, and produces currency rates and product-photo tables. Every
 * getLookupSql overload funnels into the eleven-argument version. That version fills an
 * StParameter and hands it either to the search EJB, for id-only SQL, or to a GenSearchSql EJB
 * chosen from the search info. getRefIds runs two such lookups and merges the results, and
 * getRateTable produces the table that the four-argument getRate scans. EJBs are located on each
 * call, and most methods return "", 0, an empty list or null when one is unavailable.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.bean.search.GenSearchSql;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.http.HttpResponse;

public class CoreMerpSearchUtil {

    /**
     * Shortest form: a filtered lookup (loadAll false) that returns display SQL rather than
     * id-only SQL.
     */
    public static String getLookupSql(final String searchName, final String filterStr, final List<String> searchKey, final Collection<Long> beIdset) {
        return getLookupSql(searchName, filterStr, searchKey, beIdset, false, false);
    }

    public static String getLookupSql(final String searchName, final String filterStr, final List<String> searchKey, final Collection<Long> beIdset, final boolean loadAll, final boolean idOnly) {
        return getLookupSql(searchName, filterStr, searchKey, null, beIdset, loadAll, idOnly);
    }

    public static String getLookupSql(final String searchName, final String filterStr, final List<String> searchKey, final List<String> extraFieldList, final Collection<Long> beIdset, final boolean loadAll, final boolean idOnly) {
        return getLookupSql(searchName, filterStr, searchKey, extraFieldList, null, beIdset, loadAll, idOnly);
    }

    public static String getLookupSql(final String searchName, final String filterStr, final List<String> searchKey, final List<String> extraFieldList, final List<FormatCond> appendConds, final Collection<Long> beIdSet, final boolean loadAll, final boolean idOnly) {
        // Forwards with an empty menu code and with no sorts, extra params or format.
        return getLookupSql(searchName, filterStr, "", extraFieldList, appendConds, null, beIdSet, null, loadAll, idOnly, null);
    }

    public static String getLookupSql(final String searchName, final List<String> extraFieldList, final List<FormatCond> appendConds, final Collection<Long> beIdSet, final boolean loadAll, final boolean idOnly) {
        return getLookupSql(searchName, extraFieldList, appendConds, beIdSet, null, loadAll, idOnly);
    }

    public static String getLookupSql(final String searchName, final List<String> extraFieldList, final List<FormatCond> appendConds, final Collection<Long> beIdSet, final Map<String, Object> extraParams, final boolean loadAll, final boolean idOnly) {
        return getLookupSql(searchName, extraFieldList, appendConds, null, beIdSet, extraParams, loadAll, idOnly);
    }

    public static String getLookupSql(final String searchName, final List<String> extraFieldList, final List<FormatCond> appendConds, final List<FormatSort> sorts, final Collection<Long> beIdSet, final Map<String, Object> extraParams, final boolean loadAll, final boolean idOnly) {
        // Supplies an empty menu code on the way to the builder.
        return getLookupSql(searchName, "", extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll, idOnly);
    }

    public static String getLookupSql(final String searchName, final String menuCode, final List<String> extraFieldList, final List<FormatCond> appendConds, final List<FormatSort> sorts, final Collection<Long> beIdSet, final Map<String, Object> extraParams, final boolean loadAll, final boolean idOnly) {
        return getLookupSql(searchName, menuCode, extraFieldList, appendConds, sorts, beIdSet, extraParams, loadAll, idOnly, null);
    }

    public static String getLookupSql(final String searchName, final String menuCode, final List<String> extraFieldList, final List<FormatCond> appendConds, final List<FormatSort> sorts, final Collection<Long> beIdset, final Map<String, Object> extraParams, final boolean loadAll, final boolean idOnly, final Format myFormat) {
        // Fills in an empty quick-search filter before reaching the full builder.
        return getLookupSql(searchName, "", menuCode, extraFieldList, appendConds, sorts, beIdset, extraParams, loadAll, idOnly, myFormat);
    }

    public static String getLookupSql(final String searchName, final String filterStr, final String menuCode, final List<String> extraFieldList, final List<FormatCond> appendConds, final List<FormatSort> sorts, final Collection<Long> beIdset, final Map<String, Object> extraParams, final boolean loadAll, final boolean idOnly, final Format myFormat) {
        final StParameter stParam = new StParameter();
        stParam.setStSearch(searchName);
        // Access checking and module search are always on. Display columns are requested only when
        // the caller does not want ids alone.
        stParam.setCheckAccess(true);
        stParam.setModuleSearch(true);
        stParam.setNeedShow(!idOnly);
        // Unless loadAll is set, the expired, locked and approval checks are switched on. With
        // loadAll they stay at the StParameter defaults.
        if (!loadAll) {
            stParam.setCheckExpired(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);
        }
        stParam.setMenu(menuCode);
        stParam.setQuickSearchStr(filterStr);
        if (myFormat != null) {
            stParam.setFormat(myFormat);
        }
        // A caller-supplied Format wins: extra fields are added only when myFormat is null, so
        // they are ignored whenever a format is given.
        if (myFormat == null && extraFieldList != null && extraFieldList.size() > 0) {
            for (final String extraField : extraFieldList) {
                stParam.addExtraField(extraField);
            }
        }
        if (appendConds != null && appendConds.size() > 0) {
            stParam.setAppendConds(appendConds);
        }
        if (extraParams != null && extraParams.size() > 0) {
            // The startRow and endRow keys are copied into the paging fields and must hold Integer
            // values, or the cast throws ClassCastException. Every other key becomes a named
            // search parameter.
            extraParams.entrySet().forEach(entry -> {
                if (entry.getKey().equals("startRow")) {
                    stParam.setStartRow((Integer) entry.getValue());
                } else if (entry.getKey().equals("endRow")) {
                    stParam.setEndRow((Integer) entry.getValue());
                } else {
                    stParam.addParam(entry.getKey(), entry.getValue());
                }
            });
        }

        // Sorts are stored in a Format, so one is created when myFormat did not supply it. An
        // empty list still replaces the format's sorts, because only null is skipped.
        if (sorts != null) {
            if (stParam.getFormat() == null) {
                stParam.setFormat(new Format());
            }
            stParam.getFormat().setSorts(sorts);
        }

        // Multi-business-entity SQL is used only when the search names an access module whose
        // Module reports showBeOption. Otherwise beId is forced to 0 and single-entity SQL is
        // produced.
        boolean useBeOption = false;
        final String accessModule = CawGlobal.getSearchInfo(searchName).getAccessModule();
        if (!StringLib.isEmpty(accessModule)) {
            final Module module = CawGlobal.getModule(accessModule);
            if (module != null) {
                useBeOption = module.showBeOption();
            }
        }
        // Id-only branch: the SQL comes from the search EJB, and every single quote is doubled.
        // For example, status = 'Y' becomes status = ''Y'', so the text can sit inside another
        // quoted SQL literal. The display branch below returns its SQL without this doubling.
        if (idOnly) {
            final SearchLocal searchEJB = MacCheckerUtil.getSearchEJB();
            if (searchEJB == null) {
                return "";
            }
            if (!useBeOption) {
                stParam.setBeId(0);
                return searchEJB.getSelectSql(stParam).replaceAll("'", "''");
            } else if (stParam.getBeId() == 0) {
                for (final long beId : beIdset) {
                    if (beId != 0) {
                        stParam.setBeId(beId);
                        break;
                    }
                }
            }
            return searchEJB.getSelectSql_manyBe(stParam, beIdset).replaceAll("'", "''");
        } else {
            final StSearchInfo info = CawGlobal.getSearchInfo(searchName);
            if (info != null) {
                // The search info may name its own GenSearchSql EJB; otherwise the default bean
                // name is looked up through JNDI. A failed lookup is logged, and the method then
                // falls through to return an empty string.
                String genSqlEjb = info.getGenSqlEJBClass();
                if (StringLib.isEmpty(genSqlEjb)) {
                    genSqlEjb = "GenSearchSqlEJB";
                }
                GenSearchSql genSearchSql = null;
                try {
                    genSearchSql = JNDILocator.getInstance().lookupEJB(genSqlEjb, GenSearchSql.class);
                } catch (final NamingException e) {
                    CawLog.logException(e);
                }

                if (genSearchSql != null) {
                    if (!useBeOption) {
                        stParam.setBeId(0);
                        return genSearchSql.getLookupSql(info, stParam).getSearchSql();
                    } else if (stParam.getBeId() == 0) {
                        for (final long beId : beIdset) {
                            if (beId != 0) {
                                stParam.setBeId(beId);
                                break;
                            }
                        }
                    }
                    return genSearchSql.getManyBeSql(info, stParam, beIdset);
                }
            }
        }
        // Reached when the search info or the SQL generator is unavailable.
        return "";
    }


    /**
     * @param isCus true for cus, else ven
     */
    public static String getRefIds(final boolean isCus, final String keyword, final List<Long> beList) {
        String ids = "";
        // An empty keyword returns an empty string without running any query.
        if (!StringLib.isEmpty(keyword)) {
            List<String> extraFieldList = null;
            if (isCus) {
                extraFieldList = CoreMerpSearchKey.search_cus.getKeys();
            } else {
                extraFieldList = CoreMerpSearchKey.search_ven.getKeys();
            }
            // The customer/vendor flag picks both the main search and its contact search, salesMan
            // or venContact.
            final String searchName = isCus ? "approvedCus" : "approvedVen";
            final String manSearch = isCus ? "salesMan" : "venContact";
            //1.get data from approvedCus/approvedVen
            final String mainSql = getLookupSql(searchName, keyword, extraFieldList, beList);
            // The keyword is used as the quick-search filter. This overload leaves loadAll and
            // idOnly false, so display SQL with the expired, locked and approval checks is run
            // directly.
            SqlTable cus = CawDs.getResult(mainSql);
            cus = CoreMerpPhoneUtil.resetLookupTableField(searchName, cus);
            //2.get salesMan/venContact

            final List<String> keyFieldList = ListLib.newList();  //fixed hId field
            // hId is requested as an extra field of the contact search, so each contact row
            // carries that column. getIdsStr then combines both reset tables into the returned id
            // string.
            keyFieldList.add("hId");
            final String footerSql = getLookupSql(manSearch, keyword, CoreMerpSearchKey.search_man.getKeys(), keyFieldList, beList, false, false);

            SqlTable cust = CawDs.getResult(footerSql);
            cust = CoreMerpPhoneUtil.resetLookupTableField(manSearch, cust);
            ids = CoreMerpPhoneUtil.getIdsStr(cus, cust);
        }
        return ids;
    }


    /**
     * Calls the EBI query-set web service with GET on ebiWidget/queryData/QuerySet/{id}, followed
     * by URL-encoded parameters. These are option and lookupFilter as JSON, one beId pair per
     * entity and one column pair per requested column. For example, beIds [3,4] and columns [code]
     * append &beId=3&beId=4&column=code. Returns null for an unknown code, a non-OK response or
     * any exception, including one from a null columns array.
     */
    public static SqlTable getEBIquery(final String querySetCode, final FilterGroupDto filterData, final Map<String, FilterGroupDto> filtermap, final List<Long> beIdSet, final String[] columns) {
        final long querySetId = getQuerySetId(querySetCode);
        if (querySetId != 0) {
            try {
                final StringBuilder path = new StringBuilder();
                //querySetId
                path.append("ebiWidget/queryData/QuerySet/" + String.valueOf(querySetId));
                //搜索条件 option
                path.append("?").append(getQueryParam("option", JSON.toJSONString(filterData)));
                //lookuplist
                path.append("&").append(getQueryParam("lookupFilter", JSON.toJSONString(filtermap)));
                // A null beIdSet sends no beId parameters at all.
                if (beIdSet != null) {
                    for (final long l : beIdSet) {
                        final long beId = l;
                        path.append("&").append(getQueryParam("beId", String.valueOf(beId)));
                    }
                }
                //select columns
                for (int i = 0; i < columns.length; i++) {
                    path.append("&").append(getQueryParam("column", columns[i]));
                }
                final WsParameter param = WsLib.createWsParam(path.toString(), WsType.get);
                final HttpResponse response = WsLib.callWs(param);
                if (!WsLib.isResponseOK(response)) {
                    return null;
                }
                return WsLib.resolveResponseAsSqlTable(response);
            } catch (final Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * URL-encodes both sides as UTF-8, so a space becomes + and & becomes %26. This keeps JSON
     * values from splitting the query string.
     */
    public static String getQueryParam(final String key, final String value) throws Exception {
        return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Looks up a queryset row by code and returns the id of the first row; rows are numbered from
     * 1. A result of 0 means the EJB was unavailable or no row matched, and getEBIquery treats
     * that as not found.
     */
    public static Long getQuerySetId(final String code) {
        final MacSearchLocal searchEJB = MacCheckerUtil.getMacSearchEJB();
        if (searchEJB != null) {
            final SqlTable queryset = searchEJB.searchDataByCode("queryset", code);
            if (queryset != null && queryset.size() > 0) {
                return queryset.getLong(1, "id");
            }
        }
        return (long) 0;
    }

    /**
     * Same pattern as getQuerySetId but by primary key, returning the record's beId, or 0 when
     * nothing is found.
     */
    public static Long getRefBeId(final String tableName, final long refId) {
        final MacSearchLocal searchEJB = MacCheckerUtil.getMacSearchEJB();
        if (searchEJB != null) {
            final SqlTable queryset = searchEJB.searchDataById(tableName, refId);
            if (queryset != null && queryset.size() > 0) {
                return queryset.getLong(1, "beId");
            }
        }
        return (long) 0;
    }


    /**
     * Delegates to CoreMerpTemplateUtil.getEntity, which returns null on failure.
     */
    public static SqlEntity getEntity(final String moduleName, final long entityId, final JSONObject retObj) {
        return CoreMerpTemplateUtil.getEntity(moduleName, entityId, retObj);
    }


    /**
     * Uses the current date as the rate date.
     */
    public static double getRate(final long beId, final long curId) {
        return getRate(beId, curId, DateLib.getCurDate());
    }

    /**
     * Rate between curId and the entity's domestic currency. The same currency returns 1.0 without
     * a query. Otherwise the query EJB is asked for curId against the domestic currency on tDate,
     * and the first row's openRate is returned. The result is 0.0 when the EJB or a matching row
     * is missing.
     */
    public static double getRate(final long beId, final long curId, final Date tDate) {
        final long domCurId = MacUtil.getDomCurId(beId);
        if (curId == domCurId) {
            return 1.0;
        }
        double rate = 0.0;

        final ErpQueryLocal searchEJB = MacCheckerUtil.getQueryEJB();
        if (searchEJB != null) {
            final SqlTable rateTable = searchEJB.getRate(0, curId, MacUtil.getDomCurId(beId), DateLib.dateToString(tDate));
            if (rateTable != null && rateTable.size() > 0) {
                rate = rateTable.getDouble(1, "openRate");
            }
        }
        return rate;
    }


    /**
     * Variant that scans a supplied table, such as getRateTable's output, instead of querying. A
     * row counts only when tDate lies within startDate..endDate, both ends included. A row whose
     * id is the domestic currency and whose domCurId is curId is used as is. Failing that, a row
     * stored the other way round is inverted, e.g. openRate 0.25 gives 4.0. With no match, or a
     * null or empty table, 1.0 is returned, unlike the querying variant's 0.0.
     */
    public static double getRate(final long beId, final long curId, final Date tDate, final SqlTable rateTable) {
        final double rate = 1.0;
        if (rateTable != null && rateTable.size() > 0) {
            final long domCurId = MacUtil.getDomCurId(beId);
            for (int rec = 1; rec <= rateTable.size(); rec++) {
                if (rateTable.getLong(rec, "id") == domCurId && rateTable.getLong(rec, "domCurId") == curId) {
                    if (tDate.after((Date) rateTable.getValue(rec, "endDate"))) {
                        continue;
                    }
                    if (tDate.before((Date) rateTable.getValue(rec, "startDate"))) {
                        continue;
                    }
                    return rateTable.getValueNum(rec, "openRate");
                }
            }
            for (int rec = 1; rec <= rateTable.size(); rec++) {
                if (rateTable.getLong(rec, "id") == curId && rateTable.getLong(rec, "domCurId") == domCurId) {
                    if (tDate.after((Date) rateTable.getValue(rec, "endDate"))) {
                        continue;
                    }
                    if (tDate.before((Date) rateTable.getValue(rec, "startDate"))) {
                        continue;
                    }
                    return 1.0 / rateTable.getValueNum(rec, "openRate");
                }
            }
        }
        return rate;
    }

    /**
     * Fetches every v_curt row joined to a drate header with status 'Y' in which curId appears on
     * either side. These are the rows and columns the four-argument getRate reads.
     */
    public static SqlTable getRateTable(final long curId) {
        final StringBuilder sb = new StringBuilder();
        sb.append("select a.id, a.domCurId, a.openRate, a.closeRate, a.startDate, a.endDate");
        sb.append(" from v_curt a, drate as b ");
        sb.append(" where b.status = 'Y'");
        sb.append(" and a.hId = b.id");
        sb.append(" and ( a.id = " + curId + " or a.domCurId =" + curId + ")");
        return CawDs.getSqlResult(sb.toString());
    }


    /**
     * Wraps one product id in a one-row table with a Long proId field so it can go through the
     * table-based overload.
     */
    public static SqlTable getProPhotoTable(final long proId) {
        SqlTable proTable = new SqlTable();
        proTable.addField(new SqlTableField("proId", Long.class));
        int rec = proTable.addRow();
        proTable.setValue(rec, "proId", proId);
        proTable = getProPhotoTable(proTable, false);
        return proTable;
    }


    public static SqlTable getProPhotoTable(final SqlTable proTable) {
        return getProPhotoTable(proTable, false);
    }

    /**
     * get proPhoto table by proTable
     */
    public static SqlTable getProPhotoTable(final SqlTable proTable, final boolean print) {
        // Defaults the product id column to proId.
        return getProPhotoTable(proTable, print, "proId");
    }

    /**
     * get proPhoto table by proTable
     *
     * @param proIdField field is prodid or proId
     */
    public static SqlTable getProPhotoTable(final SqlTable proTable, final boolean print, final String proIdField) {
        // The list is seeded with -1 so the IN clause is never empty. An empty proTable queries
        // hId in (-1), and ids 5 and 7 give in (-1,5,7). Duplicate ids repeat without changing the
        // result.
        String proIds = "-1";
        for (final int rec : proTable) {
            proIds += ("," + proTable.getLong(rec, proIdField));
        }
        final StringBuilder sb = new StringBuilder();
        // hId is returned twice, once aliased as proId, so photo rows can be matched to the
        // caller's product column. Only non-expired photos are kept, ordered per product by
        // itemNo.
        sb.append(" select hId as proId, photoCode, `desc`, imgCode, hId, id");
        sb.append(" from prophoto ");
        sb.append(" where expired = 0");
        sb.append(" and hId in (" + proIds + ")");
        if (print) {
            sb.append(" and print = 1 "); //if only need print, add this
        }
        sb.append(" order by hId, itemNo");
        final SqlTable proTabProPhotoTable = CawDs.getResult(sb.toString());

        return proTabProPhotoTable;
    }

    public static List<Long> getBeList() {
        // Collects the ids of the rows returned by the beId search under the #dept#.expired = 0
        // condition, passing 0 as the first argument. The list stays empty if the EJB is
        // unavailable or nothing matches.
        final List<Long> beList = new ArrayList<>();
        final MacSearchLocal searchEJB = MacCheckerUtil.getMacSearchEJB();
        if (searchEJB != null) {
            final List<FormatCond> condList = ListLib.newList();
            condList.add(MacUtil.simpleCond("#dept#.expired = 0"));
            final SqlTable beTable = searchEJB.searchData(0L, "beId", null, condList);
            if (beTable != null && beTable.size() > 0) {
                for (int i = 1; i <= beTable.size(); i++) {
                    beList.add(beTable.getLong(i, "id"));
                }
            }
        }
        return beList;
    }


    public static boolean isSysAssignOnly(final String moduleName) {
        // Reads autogencode.sysAssignOnly for the row whose code equals moduleName; the result is
        // false when no row exists. A null name is concatenated as the text null.
        boolean sysOnly = false;

        // escape the value before putting it into the SQL literal
        final String safeModuleName = moduleName == null ? null : moduleName.replace("\\", "\\\\").replace("'", "''");

        final StringBuilder sb = new StringBuilder();
        sb.append(" select a.sysAssignOnly ");
        sb.append(" from autogencode a");
        sb.append(" where a.`code` = '" + safeModuleName + "';");

        final SqlTable myTable = CawDs.getResult(sb.toString());
        if (myTable != null && myTable.size() > 0) {
            sysOnly = myTable.getBoolean(1, "sysAssignOnly");
        }
        return sysOnly;
    }
}
