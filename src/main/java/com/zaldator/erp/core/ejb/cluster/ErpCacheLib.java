/*
 * Rebuilds ERP settings in the shared cache from database tables. Most methods run one or more SQL
 * queries, often narrowed by a key. For most keyed methods a key that converts to 0 means all
 * rows; the business-rule method uses -1 for that. Each method splits the result per business
 * entity, header id or code and puts each slice into a named cache region. Methods that append
 * several statements read a list of result tables whose positions follow the order of the
 * statements. Grouping works by filling an empty copy of a result table through an anonymous
 * TableAppendAuto whose condition matches the grouping column. Some methods also drop lookup DTOs,
 * add search definitions, update module status references or rewrite search relations.
 */
package com.zaldator.erp.core.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Relation;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

/**
 * Holds only static methods and no fields, so each method reads its inputs from the database or
 * from the cache itself.
 */
public class ErpCacheLib {

    /**
     * Caches the current global setting row under erp_globalSetting, keyed by its id. The row
     * holds three fixed columns plus every globalsetting column whose dictionary param
     * ce01GlobalsettingCache converts to true.
     */
    public static void reInitGlobalOption() {
        // get gs
        final GlobalSetting gs = CawGlobal.getGlobalOption();
        final long gsId = gs.getId();
        // get sql result
        StringBuilder sb = new StringBuilder();
        // Base select list; each extra column is added with a leading ", " so the list stays
        // comma-separated.
        String fields = "genStaffCodeMethod, cordchatCusConfig, cordchatVenConfig";
        // for cache additional fields
        List<String> cacheFieldList = ListLib.newList();
        DdTable table = CawGlobal.getDDTable("globalsetting");
        // When the dictionary has no globalsetting table, only the three base columns are
        // selected.
        if(table != null) {
            Iterator i = table.getColumn().keySet().iterator();
            while (i.hasNext()) {
                String fieldName = (String) i.next();
                DdColumn field = table.getColumn().get(fieldName);
                // cacheFieldList only tracks flagged columns already appended, so a flagged column
                // is added once. For example, flagged column x gives "genStaffCodeMethod,
                // cordchatCusConfig, cordchatVenConfig, x".
                if(ConvertLib.toBoolean(field.getParam("ce01GlobalsettingCache")) && !cacheFieldList.contains(fieldName)) {
                    cacheFieldList.add(fieldName);
                    fields += ", " + fieldName;
                }
            }
        }
        sb.append(" select " + fields);
        sb.append(" from globalsetting where id = " + gsId);
        SqlTable gsTable = CawDs.getSqlResult(sb.toString());
        // Nothing is put when the query returns null or no row.
        if(gsTable != null && gsTable.size() > 0)
            CawCache.putObject("erp_globalSetting", gsId, gsTable);
    }

    /**
     * Caches befile rows under erp_beGlobalSetting, one single-row table from copyRow per row,
     * keyed by beId. A key of 0 loads every entity; otherwise only the given beId is loaded.
     */
    public static void reInitGlobalSetting(Object key){
        // get sql result
        StringBuilder sb = new StringBuilder();
        sb.append("select * from befile where beId != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and beId = " + ConvertLib.toLong(key));
        }
        SqlTable settingTable = CawDs.getSqlResult(sb.toString());
        if(settingTable != null && settingTable.size() > 0){
            // SqlTable rows are read from 1 to size(), as in every loop in this file.
            for(int rec=1; rec <= settingTable.size(); rec++){
                Long beId = settingTable.getLong(rec, "beId");
                CawCache.putObject("erp_beGlobalSetting", beId, SqlTableLib.copyRow(rec, settingTable));
            }
        }
    }

    /**
     * Caches all frozentype rows with hId 0 under the fixed key 0L. Unlike most methods here, the
     * result is put without a null or size check.
     */
    public static void reInitForzenType(){
        SqlTable frozenType = CawDs.getSqlResult("select * from frozentype where hId = 0 and id != 0");
        CawCache.putObject("erp_frozenType", 0L, frozenType);
    }

    /**
     * Sends two statements in one call: the first lists the distinct beIds, the second reads the
     * matching frozendate rows. Each beId's rows are then copied into their own table and cached
     * under erp_frozenDate.
     */
    public static void reInitForzenDate(Object key){
        final StringBuilder sb = new StringBuilder();
        sb.append("select beId from frozendate where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and beId = " + ConvertLib.toLong(key));
        }
        // The semicolons separate the statements, so getSqlResults returns one table per statement
        // in this order: beId list, then detail rows.
        sb.append(" group by beId;");
        sb.append("select * from frozendate where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and beId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        // get sql result
        List<SqlTable> forzenList = CawDs.getSqlResults(sb.toString());
        // Any table count other than two leaves the cache untouched.
        if(forzenList != null && forzenList.size() == 2){
            SqlTable mainfrozendate = forzenList.get(0);
            final SqlTable frozendate = forzenList.get(1);
            for(int rec = 1; rec <= mainfrozendate.size(); rec++){
                final long beId = mainfrozendate.getLong(rec, "beId");
                // genEmptyCopy gives a table with the same columns and no rows, which the appender
                // then fills.
                SqlTable v_frozendate = frozendate.genEmptyCopy();
                // condition is evaluated against source row incRow, so only rows of the current
                // beId are appended. For example, detail beIds 5,5,7 give two cached tables: two
                // rows under 5 and one under 7.
                ITableAppend append1 = new TableAppendAuto(v_frozendate, frozendate) {
                    @Override
                    public boolean condition() {
                        return frozendate.getLong(incRow, "beId") == beId;
                    }
                };
                append1.action();
                CawCache.putObject("erp_frozenDate", beId, v_frozendate);
            }
        }
    }

    /**
     * Refreshes frozen settings. A nonzero key filters mainfrozentype by id and both detail tables
     * by hId, so one header and its details are reloaded together.
     */
    public static void reInitForzenSetting(Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from mainfrozentype where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and id = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from frozensetting where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from frozenfieldsetting where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        // get sql result
        List<SqlTable> forzenList = CawDs.getSqlResults(sb.toString());
        // Positions 0, 1 and 2 follow the order in which the three statements were appended.
        if(forzenList != null && forzenList.size() == 3){
            SqlTable mainfrozentype = forzenList.get(0);
            final SqlTable frozensetting = forzenList.get(1);
            final SqlTable frozenfieldsetting = forzenList.get(2);
            for(int rec = 1; rec <= mainfrozentype.size(); rec++){
                final long id = mainfrozentype.getLong(rec, "id");
                long beId = mainfrozentype.getLong(rec, "beId");
                SqlTable v_frozensetting = frozensetting.genEmptyCopy();
                // Setting rows are matched to the header through hId == header id.
                ITableAppend append1 = new TableAppendAuto(v_frozensetting, frozensetting) {
                    @Override
                    public boolean condition() {
                        return frozensetting.getLong(incRow, "hId") == id;
                    }
                };
                append1.action();
                SqlTable v_frozenfieldsetting = frozenfieldsetting.genEmptyCopy();
                // Field-setting rows use the same hId match as the setting rows above.
                ITableAppend append2 = new TableAppendAuto(v_frozenfieldsetting, frozenfieldsetting) {
                    @Override
                    public boolean condition() {
                        return frozenfieldsetting.getLong(incRow, "hId") == id;
                    }
                };
                append2.action();
                // List layout is header row, setting rows, field-setting rows.
                List<SqlTable> frozenConf = new ArrayList<>();
                frozenConf.add(SqlTableLib.copyRow(rec, mainfrozentype));
                frozenConf.add(v_frozensetting);
                frozenConf.add(v_frozenfieldsetting);
                // The key is the header's beId, not its id. Headers sharing a beId are put under
                // the same key in result order.
                CawCache.putObject("erp_frozenSetting", beId, frozenConf);
            }
        }
    }

    /**
     * Caches each useroption row as a single-row table under erp_userOption, keyed by hId. A key
     * of 0 loads all rows with nonzero hId.
     */
    public static void reInitUserOption(final Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from useroption where hId != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        SqlTable userOption = CawDs.getSqlResult(sb.toString());
        if(userOption != null && userOption.size() > 0){
            for(int rec=1; rec <= userOption.size(); rec++){
                Long hId = userOption.getLong(rec, "hId");
                CawCache.putObject("erp_userOption", hId, SqlTableLib.copyRow(rec, userOption));
            }
        }
    }

    /**
     * Groups accprd rows per beId and caches each group under erp_accPrd. It then removes the
     * v_beperiodt, monthlyPeriod and weeklyPeriod lookup DTOs for every period id in that group.
     */
    public static void reInitAccPrd(final Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from accprd where beId != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and beId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        SqlTable accprdTable = CawDs.getSqlResult(sb.toString());
        if(accprdTable != null && accprdTable.size() > 0){
            // selectDistinctTable yields one row per distinct beId, and that table drives the
            // grouping loop.
            SqlTable settingTable = MacSqlTableLib.selectDistinctTable(accprdTable, "beId");
            for(int rec=1; rec <= settingTable.size(); rec++){
                final Long beId = settingTable.getLong(rec, "beId");
                SqlTable v_accprd = accprdTable.genEmptyCopy();
                ITableAppend accprdAppend = new TableAppendAuto(v_accprd, accprdTable) {
                    @Override
                    public boolean condition() {
                        // beId is a captured Long; longValue() makes the comparison numeric.
                        return accprdTable.getLong(incRow, "beId") == beId.longValue();
                    }
                };
                accprdAppend.action();
                CawCache.putObject("erp_accPrd", beId, v_accprd);
                // The removal runs after the put, for every period row of the current beId.
                for(int i=1; i<=v_accprd.size(); i++){
                    StLookupLib.removeDto("v_beperiodt", v_accprd.getLong(i, "id"));
                    StLookupLib.removeDto("monthlyPeriod", v_accprd.getLong(i, "id"));
                    StLookupLib.removeDto("weeklyPeriod", v_accprd.getLong(i, "id"));
                }
            }
        }
    }

    /**
     * Caches each beperiod row as a single-row table under erp_accPrdSetting, keyed by beId.
     */
    public static void reInitAccPrdSetting(Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from beperiod where beId != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and beId = " + ConvertLib.toLong(key));
        }
        SqlTable settingTable = CawDs.getSqlResult(sb.toString());
        if(settingTable != null && settingTable.size() > 0){
            for(int rec=1; rec <= settingTable.size(); rec++){
                Long beId = settingTable.getLong(rec, "beId");
                CawCache.putObject("erp_accPrdSetting", beId, SqlTableLib.copyRow(rec, settingTable));
            }
        }
    }

    /**
     * Groups bsflow rows by hId and caches each group under erp_bsFlowSetting. A nonzero key
     * limits the query to that hId.
     */
    public static void reInitBsFlowSetting(Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from bsflow where hId != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        SqlTable bsFlow = CawDs.getSqlResult(sb.toString());
        if(bsFlow != null && bsFlow.size() > 0){
            // One row per distinct hId drives the loop below.
            SqlTable flowTypeList = MacSqlTableLib.selectDistinctTable(bsFlow, "hId");
            for(int rec=1; rec <= flowTypeList.size(); rec++){
                final Long hId = flowTypeList.getLong(rec, "hId");
                SqlTable myTable = bsFlow.genEmptyCopy();
                ITableAppend append = new TableAppendAuto(myTable, bsFlow) {
                    @Override
                    public boolean condition() {
                        return bsFlow.getLong(incRow, "hId") == hId.longValue();
                    }
                };
                append.action();
                CawCache.putObject("erp_bsFlowSetting", hId, myTable);
            }
        }
    }

    /**
     * Refreshes multi-flow settings with four statements. A nonzero key filters the header by id
     * and the three detail tables by hId.
     */
    public static void reInitMultiFlowSetting(Object key){
        final StringBuilder sb = new StringBuilder();
        sb.append("select * from coremultiflow where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and id = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from coremultiflowbe where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from coremultiflowtrans where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from coremultiflowfield where id != 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        // get sql result
        List<SqlTable> multFlowList = CawDs.getSqlResults(sb.toString());
        // All four tables must come back; otherwise nothing is cached.
        if(multFlowList != null && multFlowList.size() == 4){
            SqlTable multiflow = multFlowList.get(0);
            final SqlTable multiflowbe = multFlowList.get(1);
            final SqlTable multiflowtrans = multFlowList.get(2);
            final SqlTable multiflowfield = multFlowList.get(3);
            for(int rec = 1; rec <= multiflow.size(); rec++){
                // Each header id is captured by the three row filters below to pick its be, trans
                // and field rows.
                final long id = multiflow.getLong(rec, "id");
                SqlTable v_multiflowbe = multiflowbe.genEmptyCopy();
                ITableAppend beAppend = new TableAppendAuto(v_multiflowbe, multiflowbe) {
                    @Override
                    public boolean condition() {
                        return multiflowbe.getLong(incRow, "hId") == id;
                    }
                };
                beAppend.action();
                SqlTable v_multiflowtrans = multiflowtrans.genEmptyCopy();
                ITableAppend transAppend = new TableAppendAuto(v_multiflowtrans, multiflowtrans) {
                    @Override
                    public boolean condition() {
                        return multiflowtrans.getLong(incRow, "hId") == id;
                    }
                };
                transAppend.action();
                SqlTable v_multiflowfield = multiflowfield.genEmptyCopy();
                ITableAppend fieldAppend = new TableAppendAuto(v_multiflowfield, multiflowfield) {
                    @Override
                    public boolean condition() {
                        return multiflowfield.getLong(incRow, "hId") == id;
                    }
                };
                fieldAppend.action();
                // List layout is header row, be rows, trans rows, field rows, cached under the
                // header id.
                List<SqlTable> multiFlowConf = new ArrayList<>();
                multiFlowConf.add(SqlTableLib.copyRow(rec, multiflow));
                multiFlowConf.add(v_multiflowbe);
                multiFlowConf.add(v_multiflowtrans);
                multiFlowConf.add(v_multiflowfield);
                CawCache.putObject("erp_multiFlowSetting", id, multiFlowConf);
            }
        }
    }

    /**
     * Here -1 means all rows, and any other value, 0 included, adds a where clause on beId. The
     * statements carry no id filter, so the where clause appears only when filtering.
     */
    public static void reInitBsRuleSetting(Object key){
        final StringBuilder sb = new StringBuilder();
        sb.append("select * from mainbsrule ");
        if(ConvertLib.toLong(key) != -1){
            sb.append(" where beId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from bsrulet ");
        if(ConvertLib.toLong(key) != -1){
            sb.append(" where beId = " + ConvertLib.toLong(key));
        }
        sb.append(";");

        sb.append("select * from bsrulecond ");
        if(ConvertLib.toLong(key) != -1){
            sb.append(" where beId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        // get sql result
        List<SqlTable> bsruleList = CawDs.getSqlResults(sb.toString());
        // Each mainbsrule row drives one cache entry keyed by its beId. Tables 1 and 2 are read as
        // bsrulet and bsrulecond.
        if(bsruleList != null && bsruleList.size() > 0){
            SqlTable mainbsrule = bsruleList.get(0);
            final SqlTable bsrulet = bsruleList.get(1);
            final SqlTable bsrulecond = bsruleList.get(2);
            for(int rec = 1; rec <= mainbsrule.size(); rec++){
                final long beId = mainbsrule.getLong(rec, "beId");
                SqlTable v_bsrulet = bsrulet.genEmptyCopy();
                ITableAppend tableAppend = new TableAppendAuto(v_bsrulet, bsrulet) {
                    @Override
                    public boolean condition() {
                        return bsrulet.getLong(incRow, "beId") == beId;
                    }
                };
                tableAppend.action();
                SqlTable v_bsrulecond = bsrulecond.genEmptyCopy();
                ITableAppend fieldAppend = new TableAppendAuto(v_bsrulecond, bsrulecond) {
                    @Override
                    public boolean condition() {
                        return bsrulecond.getLong(incRow, "beId") == beId;
                    }
                };
                fieldAppend.action();
                // Only the two detail tables are cached, rule rows first and condition rows
                // second; the mainbsrule row itself is not stored.
                List<SqlTable> bsRuleSetting = new ArrayList<>();
                bsRuleSetting.add(v_bsrulet);
                bsRuleSetting.add(v_bsrulecond);
                CawCache.putObject("erp_bsRuleSetting", beId, bsRuleSetting);
            }
        }
    }

    /**
     * Builds, for each beId in beaicodesetting, a map from aiCode to its showUI flag and caches it
     * under erp_beShowAICode.
     */
    public static void reInitBeShowAICode(Object inKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from beaicodesetting where id != 0");
        if (ConvertLib.toLong(inKey) != 0) {
            sb.append(" and beId = " + ConvertLib.toLong(inKey));
        }
        SqlTable beAICodeSetting = CawDs.getSqlResult(sb.toString());
        if (beAICodeSetting != null && beAICodeSetting.size() > 0) {
            // One row per distinct beId drives the per-entity maps.
            SqlTable beList = MacSqlTableLib.selectDistinctTable(beAICodeSetting, "beId");
            for (int rec = 1; rec <= beList.size(); rec++) {
                final Long beId = beList.getLong(rec, "beId");
                SqlTable myTable = beAICodeSetting.genEmptyCopy();
                ITableAppend append = new TableAppendAuto(myTable, beAICodeSetting) {
                    @Override
                    public boolean condition() {
                        return beAICodeSetting.getLong(incRow, "beId") == beId.longValue();
                    }
                };
                append.action();
                Map<Integer, Boolean> showAICodeMapping = new HashMap<>();
                if (myTable != null && myTable.size() > 0) {
                    for (int i = 1; i <= myTable.size(); i++) {
                        int aiCode = myTable.getInteger(i, "aiCode");
                        boolean show = myTable.getBoolean(i, "showUI");
                        // If an aiCode repeats within one beId, the later row wins. For example,
                        // rows (1,true) then (1,false) leave {1=false}.
                        showAICodeMapping.put(aiCode, show);
                    }
                }
                CawCache.putObject("erp_beShowAICode", beId, showAICodeMapping);
            }
        }
    }

    /**
     * Caches, under key 0 of the same erp_beShowAICode region, the list of distinct aiCode strings
     * shown anywhere. The beId keys in that region hold maps instead.
     */
    public static void reInitShowAICode(){
        String sql = "select distinct " + "aiCode from beaicodesetting where showUI = 1;";
        SqlTable beAICodeSetting = CawDs.getSqlResult(sql);
        if (beAICodeSetting != null && beAICodeSetting.size() > 0) {
            List<String> aiList = ListLib.newList();
            for ( int rec = 1; rec <= beAICodeSetting.size(); rec++) {
                aiList.add(beAICodeSetting.getValueStr(rec, "aiCode"));
            }
            CawCache.putObject("erp_beShowAICode", 0, aiList);
        }
    }

    /**
     * Loads account rows through the search EJB and caches each row under erp_accountInfo by id.
     * Requested ids missing from the result are removed from the cache. accId may be a single id
     * or a comma-separated list.
     */
    public static void reInitAccountInfo(Object accId) {
        MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
        if (search != null) {
            List<FormatCond> appendConds = ListLib.newList();
            String strAccIds = ConvertLib.toString(accId);
            // A value containing a comma becomes an "in" condition with the raw list; for example,
            // "3,8" gives id in 3,8.
            if(!StringLib.isEmpty(strAccIds) && strAccIds.contains(",")){
                appendConds.add(MacUtil.simpleCond("id", "in", strAccIds));
            }
            // Without a list, a nonzero id gives "id = n", while null or 0 gives "id != 0", which
            // loads every account.
            if(appendConds.size() == 0){
                if (accId != null && ConvertLib.toLong(accId) != 0)
                    appendConds.add(MacUtil.simpleCond("id", "=", ConvertLib.toLong(accId) + ""));
                else
                    appendConds.add(MacUtil.simpleCond("id", "!=", "0"));
            }
            SqlTable accountInfo = search.searchData(0L, "account", null, appendConds);
            if (accountInfo != null && accountInfo.size() > 0) {
                List<Long> foundIds = new ArrayList<>();
                for (int rec = 1; rec <= accountInfo.size(); rec++) {
                    final Long curAccId = accountInfo.getLong(rec, "id");
                    foundIds.add(curAccId);
                    CawCache.putObject("erp_accountInfo", curAccId, SqlTableLib.copyRow(rec, accountInfo));
                }
                // Only for lists are missing ids removed here. For example, "3,8" with only 3
                // found removes entry 8. The single-id query either returns that row or falls into
                // the empty branch.
                if(!StringLib.isEmpty(strAccIds) && strAccIds.contains(",")){
                    for(String strAccId : strAccIds.split(",")){
                        long curAccId = ConvertLib.toLong(strAccId);
                        // curAccId is autoboxed to Long for contains, matching the Long values in
                        // foundIds.
                        if (curAccId > 0 && !foundIds.contains(curAccId))
                            CawCache.remove("erp_accountInfo", curAccId);
                    }
                }
            } else {
                // An empty result removes every positive requested id. In the all-accounts case
                // (0) nothing is removed.
                if(!StringLib.isEmpty(strAccIds) && strAccIds.contains(",")){
                    String[] strAccIdsArr = strAccIds.split(",");
                    if(strAccIdsArr != null){
                        for(String strAccId : strAccIdsArr){
                            long curAccId = ConvertLib.toLong(strAccId);
                            if (curAccId > 0)
                                CawCache.remove("erp_accountInfo", curAccId);
                        }
                    }
                } else {
                    if (ConvertLib.toLong(accId) > 0)
                        CawCache.remove("erp_accountInfo", ConvertLib.toLong(accId));
                }
            }
        }
    }

    /**
     * For each attribute type, caches a search definition and a lookup pattern named
     * core_attValue_attType_<id>. The search definition is built from the object
     * ClassLib.copyObject returns for the cached "attValue" search info, with an attTypeId = id
     * bind condition added.
     */
    public static void reInitAttTypeUniquePattern(Object attTypeIdObj){
        String sql = "select id, code from atttype where id != 0";
        long attTypeId = ConvertLib.toLong(attTypeIdObj);
        if (attTypeId != 0) {
            sql += " and id = " + attTypeId;
        }
        SqlTable allAttType = CawDs.getSqlResult(sql);
        // The template is read once; if it is absent, the loop caches nothing.
        StSearchInfo attValueStInfo = (StSearchInfo) CawCache.getObject(com.zaldator.core.share.meta.search.StSearchInfo.CACHE_KEY, "attValue");
        if (allAttType != null && allAttType.size() > 0) {
            String patternName;
            for (int j = 1; j <= allAttType.size(); j++) {
                long id = allAttType.getLong(j, "id");
                // Rows with ids that are not positive are skipped.
                if (id > 0) {
                    patternName = "core_attValue_attType_" + id;
                    if (attValueStInfo != null) {
                        StSearchInfo ssInfo = ClassLib.copyObject(attValueStInfo);
                        // A null result from copyObject skips this type.
                        if (ssInfo != null) {
                            ssInfo.setName(patternName);
                            ssInfo.getBindConds().add(MacUtil.simpleCond("attTypeId", "=", id + ""));
                            ssInfo.resetInit();
                            CawCache.putObject(com.zaldator.core.share.meta.search.StSearchInfo.CACHE_KEY, patternName, ssInfo);
                            LookupPattern pattern = new LookupPattern();
                            pattern.setCode(patternName);
                            // The pattern registered under patternCache uses the same name as the
                            // search definition, so the two entries share one key.
                            pattern.setType("lookup");
                            CawCache.putObject("patternCache", patternName, pattern);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each lookup-type attribute to the main table of its app module. For every cached StInfo
     * on such a table, it adds a udfAT<code> relation to attValue.id when the type is required. It
     * removes udfAT relations for mapped types that are not required, then calls reinitStSearch.
     */
    public static void addRelationBaseOnAttType(Object attTypeIdObj){
        // The inner join yields one row per atttypet row, so one type can appear once per app
        // module.
        String sql = "select a.id, a.code, b.appModule, b.required from atttype a inner join atttypet b on a.id = b.hId where a.id != 0 and a.colType = 'lookup' ";
        long attTypeId = ConvertLib.toLong(attTypeIdObj);
        if (attTypeId != 0) {
            sql += " and a.id = " + attTypeId;
        }
        SqlTable allAttType = CawDs.getSqlResult(sql);
        Map<String, Map<String, Boolean>> requiredMapping = new HashMap<>();
        if (allAttType != null && allAttType.size() > 0) {
            String tableName;
            String appModule;
            for (int i = 1; i <= allAttType.size(); i++) {
                boolean required = allAttType.getBoolean(i, "required");
                String code = allAttType.getString(i, "code");
                appModule = allAttType.getString(i, "appModule");
                // Rows whose module is unknown or has an empty main table are skipped.
                if(CawGlobal.getModule(appModule) != null && !StringLib.isEmpty(CawGlobal.getModule(appModule).getMainTable())){
                    tableName = CawGlobal.getModule(appModule).getMainTable();
                    Map<String, Boolean> tempMap = new HashMap<>();
                    if (requiredMapping.containsKey(tableName)) {
                        tempMap = requiredMapping.get(tableName);
                    }
                    // Only the first required flag seen per table and code is kept. For example,
                    // code C required via module A and optional via module B, both on table T,
                    // keeps whichever row came first.
                    if (!tempMap.containsKey(code)) {
                        tempMap.put(code, required);
                    }
                    requiredMapping.put(tableName, tempMap);
                }
            }
        }
        // An empty mapping returns before the cache is scanned and before reinitStSearch runs.
        if (requiredMapping == null || requiredMapping.size() == 0) {
            return;
        }
        Ehcache cache = CawCache.getCache(StInfo.CACHE_KEY);
        if (cache != null) {
            List<String> keys = cache.getKeys();
            // Every cached StInfo is scanned; only those whose table appears in the mapping are
            // changed, and their relation lists are edited in place.
            for (String key : keys) {
                StInfo info = (StInfo) cache.get(key).getObjectValue();
                if(info != null && requiredMapping.containsKey(info.getTable())) {
                    Map<String, Boolean> attTypeCodes = requiredMapping.get(info.getTable());
                    if (attTypeCodes != null && attTypeCodes.size() > 0) {
                        List<Relation> rels = info.getRelations();
                        if (rels != null) {
                            for (Map.Entry<String, Boolean> entry : attTypeCodes.entrySet()) {
                                String attTypeCode = entry.getKey();
                                boolean required = entry.getValue();
                                if (required) {
                                    String columnName = "udfAT" + attTypeCode;
                                    Relation relation = new Relation();
                                    relation.setCol(columnName);
                                    relation.setTarSt("attValue");
                                    relation.setTarCol("id");
                                    // The column-name check keeps an existing udfAT relation from
                                    // being added a second time.
                                    boolean exists = false;
                                    for (Relation r : rels) {
                                        if (columnName.equals(r.getCol())) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        rels.add(relation);
                                    }
                                }
                            }
                            if (rels != null) {
                                // Index loop with i-- after each remove, so the element shifted
                                // into slot i is also checked.
                                for (int i = 0; i < rels.size(); i++) {
                                    Relation rel = rels.get(i);
                                    String colName = rel.getCol();
                                    if (!StringLib.isEmpty(colName) && colName.startsWith("udfAT")) {
                                        String attTypeCode = colName.substring("udfAT".length());
                                        // Only codes in this table's mapping with a false flag are
                                        // removed; udfAT relations for other codes stay.
                                        if (attTypeCodes.containsKey(attTypeCode) && !attTypeCodes.get(attTypeCode)) {
                                            rels.remove(i);
                                            i--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs once, after every cached StInfo has been processed.
        CawGlobal.reinitStSearch();
    }

    /**
     * For each mainstatusconf header, caches the header row and its statusconft rows under
     * erp_moduleStatusConf, keyed by id. It also updates erp_moduleStatusKey, which maps
     * moduleName^v^fieldName to a map from beId string to conf id.
     */
    public static void reInitStatusConf(Object key) {

        StringBuilder sb = new StringBuilder();
        sb.append("select * from mainstatusconf where id != 0");
        if (ConvertLib.toLong(key) != 0) {
            sb.append(" and id = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        sb.append("select * from statusconft where id != 0");
        if (ConvertLib.toLong(key) != 0) {
            sb.append(" and hId = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        // get sql result
        List<SqlTable> tables = CawDs.getSqlResults(sb.toString());
        // Exactly two tables, header then detail, are required.
        if (tables != null && tables.size() == 2) {
            SqlTable mainstatusconf = tables.get(0);
            final SqlTable conft = tables.get(1);
            for (int rec = 1; rec <= mainstatusconf.size(); rec++) {
                final long id = mainstatusconf.getLong(rec, "id");
                SqlTable v_conft = conft.genEmptyCopy();
                ITableAppend footerAppend = new TableAppendAuto(v_conft, conft) {
                    @Override
                    public boolean condition() {
                        return conft.getLong(incRow, "hId") == id;
                    }
                };
                footerAppend.action();
                // removeModuleRef runs before the new list is put, and updateModuleRef runs after
                // it.
                ModuleStatusUtil.removeModuleRef(id);
                List<SqlTable> confList = new ArrayList<>();
                confList.add(SqlTableLib.copyRow(rec, mainstatusconf));
                confList.add(v_conft);
                CawCache.putObject("erp_moduleStatusConf", id, confList);
                ModuleStatusUtil.updateModuleRef(id);

                String moduleName = mainstatusconf.getValueStr(rec, "moduleName");
                String fieldName = mainstatusconf.getValueStr(rec, "fieldName");
                String bes = mainstatusconf.getString(rec, "beList");
                // For example, module "so" and field "status" give key "so^v^status".
                String moduleKey = moduleName + "^v^" + fieldName;

                // The existing map is extended, not replaced, so ids from other headers with the
                // same module and field stay.
                Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
                if (keyMap == null) {
                    keyMap = new HashMap<>();
                }

                // An empty beList maps "0" to this id. Otherwise each comma-separated entry
                // becomes a key; for example, "3,5" gives "3"->id and "5"->id. A later header with
                // the same entry overwrites it.
                if (StringLib.isEmpty(bes)) {
                    keyMap.put("0", id);
                } else {
                    String[] beIds = bes.split(",");
                    for (String beId : beIds) {
                        keyMap.put(beId, id);
                    }
                }
                CawCache.putObject("erp_moduleStatusKey", moduleKey, keyMap);
            }
        }
    }

    /**
     * Caches each coremobileapp row with id > 0 as a single-row table under erp_mobileApp, keyed
     * by its code.
     */
    public static void reInitMobileApp(Object key){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from coremobileapp where id > 0");
        if(ConvertLib.toLong(key) != 0){
            sb.append(" and id = " + ConvertLib.toLong(key));
        }
        sb.append(";");
        SqlTable coremobileapp = CawDs.getSqlResult(sb.toString());
        if(coremobileapp != null && coremobileapp.size() > 0){
            for(int rec=1; rec <= coremobileapp.size(); rec++){
                String module = coremobileapp.getValueStr(rec, "code");
                CawCache.putObject("erp_mobileApp", module, SqlTableLib.copyRow(rec, coremobileapp));
            }
        }
    }

    /**
     * Refreshes the cached barcode table in place. Rows whose sysUse is false are deleted from the
     * cached table, the sysUse = 0 rows are reloaded from barcodemodule and appended, and the
     * table is put back. Cached rows with sysUse true are kept.
     */
    public static void reInitBarcodeModule() {
        SqlTable barcodeSetting = (SqlTable)CawCache.getObject("erp_barcodeModule","erp_barcodeModule");
        // The final alias lets the anonymous delete adapter read the same table it deletes from.
        final SqlTable barcodeSetting2 = barcodeSetting;
        ITableDelete delete = new TableDeleteAdapter(barcodeSetting2) {
            @Override
            public boolean condition() {
                // srcRow is the row the adapter is currently testing; true means delete it.
                return !barcodeSetting2.getBoolean(srcRow, "sysUse");
            }
        };
        delete.action();
        SqlTable barcodeTable = CawDs.getSqlResult("select * from barcodemodule where sysUse = 0;");
        if (barcodeTable != null && barcodeTable.size() > 0) {
            // The append happens only when the reload returns rows; the put below runs either way.
            SqlTableLib.append(barcodeSetting, barcodeTable);
        }
        CawCache.putObject("erp_barcodeModule","erp_barcodeModule",barcodeSetting);
    }

}
