/*
 * Declares the local bean contract that CusrnpUtil looks up through JNDI and forwards both methods
 * to.
 */
package com.zaldator.erp.cusrnp.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface CusrnpLocal {

    long getAccessProCacheScheduleId();

    boolean runAccessProCacheSchedule(SqlTable srcUser, String srcField);

}
