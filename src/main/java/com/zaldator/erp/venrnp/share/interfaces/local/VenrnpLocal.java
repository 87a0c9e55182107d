/*
 * Declares the local interface that VenrnpUtil looks up by JNDI name and forwards each of its
 * static methods to.
 */
package com.zaldator.erp.venrnp.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

public interface VenrnpLocal {

    SqlEntity readPurchaseQuotation(long id);

    List<CheckMsg> savePurchaseQuotation(long originalId, List<SqlEntity> entityList);

    long getAccessProCacheScheduleId();

    boolean runAccessProCacheSchedule(SqlTable srcUser, String srcField);
}
