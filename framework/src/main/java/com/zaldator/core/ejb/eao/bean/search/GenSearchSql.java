package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Makes the SQL of a search's lookups. GenSearchSqlEJB makes it from the search's definition; a
 * search may name another bean (StSearchInfo.getGenSqlEJBClass).
 */
@Local
public interface GenSearchSql {

    SearchSqlInfo getLookupSql(StSearchInfo info, StParameter param);

    /** The SQL of the ids the search finds in each of the business entities. */
    String getManyBeSql(StSearchInfo info, StParameter param, Collection<Long> beIds);
}
