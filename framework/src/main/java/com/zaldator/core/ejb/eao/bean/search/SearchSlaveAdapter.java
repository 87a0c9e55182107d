package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

public class SearchSlaveAdapter {

    public void afterSqlGen(SearchSqlInfo arg0, StParameter arg1) {
        throw new UnsupportedOperationException();
    }

    public void beforeDatalookup(StParameter arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterDatalookup(SearchResult arg0, StParameter arg1) {
        throw new UnsupportedOperationException();
    }
}
