/*
 * Handles lookups by search name. searchData loads the definition and resolves its slave beans,
 * then calls the slaves, asks the generator for SQL, calls the slaves again, runs the search SQL
 * and, on request, the count SQL through CawDs, and finally calls the slaves once more. The slaves
 * run in definition order at each step and share the one param object, so one slave's change to it
 * is seen by later slaves and by the generator. getSelectSql and getSelectSql_manyBe only build
 * SQL and call no slaves.
 */
package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.Slave;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.restful.SearchRestful;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

/**
 * Answers the program's lookups: the search's slaves take part before the SQL is made
 * (beforeDatalookup), after it is made (afterSqlGen) and after the rows are read
 * (afterDatalookup); the SQL comes from the search's generator (GenSearchSqlEJB unless the
 * search names another). The lookups are served at the REST root too (SearchRestful).
 */
@Stateless(name = "SearchEJB")
@Local({SearchLocal.class, SearchRestful.class})
public class SearchEJB implements SearchLocal, SearchRestful {

    /** The result table of searchData, with its count in the header "totalRows". */
    @Override
    public Response wsSearchData(String param) {
        SearchResult result = searchData(JSON.parseObject(param, StParameter.class));
        return CheckMsgLib.getSqlTableRespBuilder(result.getResultTable()).header("totalRows", result.getTotalRows()).build();
    }

    @Override
    public SearchResult searchData(StParameter param) {
        SearchResult result = new SearchResult();
        StSearchInfo info = CawGlobal.getSearchInfo(param.getStSearch());
        // An undefined search returns an empty lookup table at once, with no slave called and no
        // SQL run.
        if (info == null) {
            CawLog.error("search " + param.getStSearch() + " is not defined");
            result.setResultTable(StLookupLib.createEmptyLookupTable());
            return result;
        }
        // The slaves are resolved once, and this one list serves all three steps, so a slave that
        // JNDI cannot find is skipped at every step.
        List<SearchSlave> slaves = getSlaves(info);
        for (SearchSlave slave : slaves) {
            slave.beforeDatalookup(param);
        }
        SearchSqlInfo sqlInfo = getGenerator(info).getLookupSql(info, param);
        for (SearchSlave slave : slaves) {
            slave.afterSqlGen(sqlInfo, param);
        }
        SqlTable table = null;
        // A generator or slave that leaves the search SQL null or empty gets the empty lookup
        // table, not an error.
        if (sqlInfo != null && sqlInfo.getSearchSql() != null && !sqlInfo.getSearchSql().isEmpty()) {
            table = CawDs.getSqlResult(sqlInfo.getSearchSql());
        }
        result.setResultTable(table != null ? table : StLookupLib.createEmptyLookupTable());
        // Without the count, the total is the number of rows read, which is only the page under
        // limit/offset. For rows 21 to 40, that is 20.
        int total = result.getResultTable().size();
        // The default generator's count SQL has the same from and where as the search SQL but no
        // limit, so it counts every matching row.
        if (param.isNeedCount() && sqlInfo != null && sqlInfo.getCountSql() != null && !sqlInfo.getCountSql().isEmpty()) {
            SqlTable count = CawDs.getSqlResult(sqlInfo.getCountSql());
            if (count != null && count.size() > 0) {
                total = count.getInteger(1, "totalRows");
            }
        }
        result.setTotalRows(total);
        // The total is already set, so a slave here can change both the rows and the count.
        for (SearchSlave slave : slaves) {
            slave.afterDatalookup(result, param);
        }
        return result;
    }

    /** The SQL of the ids (the search's key) that the lookup finds. */
    @Override
    public String getSelectSql(StParameter param) {
        StSearchInfo info = CawGlobal.getSearchInfo(param.getStSearch());
        if (info == null) {
            return "";
        }
        // The flag stays set on the caller's param. With it, the default generator selects only
        // id, with no order by or paging, so the SQL fits inside "in (select ...)".
        param.setIdField_only(true);
        SearchSqlInfo sqlInfo = getGenerator(info).getLookupSql(info, param);
        return sqlInfo == null ? "" : sqlInfo.getSearchSql();
    }

    @Override
    public String getSelectSql_manyBe(StParameter param, Collection<Long> beIds) {
        StSearchInfo info = CawGlobal.getSearchInfo(param.getStSearch());
        // The default generator adds "beId in (0, ...)" for the given ids only when the table has
        // a beId column and the collection is not empty.
        return info == null ? "" : getGenerator(info).getManyBeSql(info, param, beIds);
    }

    // A generator named in the definition is looked up in JNDI. If that fails, the error is logged
    // and a GenSearchSqlEJB made with new builds the SQL from the definition.
    private static GenSearchSql getGenerator(StSearchInfo info) {
        String name = info.getGenSqlEJBClass();
        if (name != null && !name.isEmpty()) {
            try {
                return JNDILocator.getInstance().lookupEJB(name, GenSearchSql.class);
            } catch (NamingException e) {
                CawLog.error("search " + info.getName() + ": SQL generator " + name + " not found");
            }
        }
        return new GenSearchSqlEJB();
    }

    private static List<SearchSlave> getSlaves(StSearchInfo info) {
        List<SearchSlave> slaves = new ArrayList<>();
        // Each failed lookup is logged and left out, so the slaves that were found still run.
        for (Slave slave : info.getSlave()) {
            try {
                slaves.add(JNDILocator.getInstance().lookupEJB(slave.getSlaveEjb(), SearchSlave.class));
            } catch (NamingException e) {
                CawLog.error("search " + info.getName() + ": slave " + slave.getSlaveEjb() + " not found");
            }
        }
        return slaves;
    }
}
