/*
 * Produces the lookup SQL for reference-code searches. It asks the generic GenSearchSqlEJB for its
 * SQL and renames the view in it to a view specific to the business entity. Empty search and count
 * SQL are returned in three cases: that bean cannot be found through JNDI, the business entity id
 * is 0, or the bean returns no SQL info.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.GenSearchSql;
import com.zaldator.core.ejb.eao.bean.search.GenSearchSqlAdapter;
import com.zaldator.core.ejb.eao.bean.search.SearchSqlInfo;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;

@Stateless(name = "ce01_trdg/GenRefCodeSqlEJB")
@Local(GenSearchSql.class)
public class GenRefCodeSqlEJB extends GenSearchSqlAdapter{

    @Override
    public SearchSqlInfo getLookupSql(StSearchInfo myInfo, StParameter param) {
        // Works on a copy, so clearing the generator class below leaves the caller's myInfo
        // untouched.
        StSearchInfo tempInfo = ClassLib.copyObject(myInfo);
        GenSearchSql genSearchSql = null;
        try {
            genSearchSql = JNDILocator.getInstance().lookupEJB("GenSearchSqlEJB", GenSearchSql.class);
        } catch (NamingException e) {
            CawLog.logException(e);
        }

        SearchSqlInfo refCodeData = new SearchSqlInfo();
        refCodeData.setSearchSql("");
        refCodeData.setCountSql("");

        // An id of 0 gets no suffixed view and keeps the empty SQL set above.
        if (genSearchSql != null && param.getBeId()!= 0) {
            tempInfo.setGenSqlEJBClass("");
            SearchSqlInfo info = genSearchSql.getLookupSql(tempInfo, param);
            if (info != null) {
                String searchSql = info.getSearchSql();
                String countSql = info.getCountSql();
                String tableName = "v_venref";
                // v_venref is used by default; the salesRefCode and salesRefCode1 searches use
                // v_cusref instead.
                if (MacUtil.isIn(param.getStSearch(), "salesRefCode", "salesRefCode1")) {
                    tableName = "v_cusref";
                }
                // point the generated SQL at the business-entity specific view
                searchSql = searchSql.replace(tableName, tableName +"_" + param.getBeId());
                // String.replace changes every occurrence, so with beId 12 each v_venref in both
                // statements becomes v_venref_12.
                countSql = countSql.replace(tableName, tableName +"_" + param.getBeId());
                refCodeData.setCountSql(countSql);
                refCodeData.setSearchSql(searchSql);
                refCodeData.setShowOnlyCols(info.getShowOnlyCols());
            }
        }

        return refCodeData;
    }
}
