package com.zaldator.core.share.data.sort;

/**
 * One key of a table sort: the field and its direction.
 */
public interface IsortField {

    String getFieldName();

    boolean isAscending();
}
