package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;

/**
 * A bean that takes part in the lookups of the searches that name it (StSearchInfo.getSlave):
 * before the SQL is made, after it is made, and after the rows are read.
 */
@Local
public interface SearchSlave {

    void beforeDatalookup(StParameter param);

    void afterSqlGen(SearchSqlInfo sqlInfo, StParameter param);

    void afterDatalookup(SearchResult result, StParameter param);
}
