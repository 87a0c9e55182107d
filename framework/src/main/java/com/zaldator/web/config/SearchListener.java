package com.zaldator.web.config;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StParameter;

/**
 * Hears the searches of a search grid: it may change the search parameter before a search runs
 * and the rows it found before they are shown.
 */
public interface SearchListener {

    default StParameter paramDecorator(StParameter param) {
        return param;
    }

    default SqlTable dataDecorator(SqlTable data, StParameter param) {
        return data;
    }
}
