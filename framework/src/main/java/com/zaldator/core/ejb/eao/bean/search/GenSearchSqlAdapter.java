package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;

import java.util.Collection;

/** A search SQL generator that makes the SQL as GenSearchSqlEJB does; generators override what they change. */
public class GenSearchSqlAdapter implements GenSearchSql {

    @Override
    public SearchSqlInfo getLookupSql(StSearchInfo info, StParameter param) {
        return new GenSearchSqlEJB().getLookupSql(info, param);
    }

    @Override
    public String getManyBeSql(StSearchInfo info, StParameter param, Collection<Long> beIds) {
        return new GenSearchSqlEJB().getManyBeSql(info, param, beIds);
    }
}
