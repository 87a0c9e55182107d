/*
 * One default method returning null.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChkItem;

/**
 * extension interface for  ASaveChkList
 */
public interface ASaveChkHandler {

    /**
     * Any implementation that does not override this yields null, so callers must handle a null
     * string.
     */
    default String getASaveChkSql(ASaveChkItem asaveChkItem, String type, SqlTable headTable, String queryTable, String linkingField) {
        return null;
    }

}
