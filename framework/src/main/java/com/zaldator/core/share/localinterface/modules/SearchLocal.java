package com.zaldator.core.share.localinterface.modules;

import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import java.util.Collection;

/** The local view of the program's Search bean, looked up by JNDILocator. */
public interface SearchLocal {

    String getSelectSql_manyBe(StParameter param, Collection<Long> beIds);

    SearchResult searchData(StParameter param);

    String getSelectSql(StParameter param);
}
