/*
 * Stores a frozen date for one menu of a business entity and returns a SqlTable.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.Date;

public interface FrozenPeriodLocal {
    SqlTable saveFrozenDate(long beId, long menuId, Date frozenDate);
}
