package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;

import java.util.Collection;

public class GenSearchSql {

    public String getManyBeSql(StSearchInfo arg0, StParameter arg1, Collection<Long> arg2) {
        throw new UnsupportedOperationException();
    }

    public SearchSqlInfo getLookupSql(StSearchInfo arg0, StParameter arg1) {
        throw new UnsupportedOperationException();
    }
}
