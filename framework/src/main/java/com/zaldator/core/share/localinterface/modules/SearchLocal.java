package com.zaldator.core.share.localinterface.modules;

import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import java.util.Collection;

public class SearchLocal {

    public String getSelectSql_manyBe(StParameter arg0, Collection<Long> arg1) {
        throw new UnsupportedOperationException();
    }

    public SearchResult searchData(StParameter arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSelectSql(StParameter arg0) {
        throw new UnsupportedOperationException();
    }
}
