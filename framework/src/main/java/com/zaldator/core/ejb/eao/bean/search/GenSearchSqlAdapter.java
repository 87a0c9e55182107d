package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;

public class GenSearchSqlAdapter {

    public SearchSqlInfo getLookupSql(StSearchInfo arg0, StParameter arg1) {
        throw new UnsupportedOperationException();
    }
}
