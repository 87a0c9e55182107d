package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

/** A search slave that changes nothing; slaves override the steps they take part in. */
public class SearchSlaveAdapter implements SearchSlave {

    @Override
    public void beforeDatalookup(StParameter param) {
    }

    @Override
    public void afterSqlGen(SearchSqlInfo sqlInfo, StParameter param) {
    }

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
    }
}
