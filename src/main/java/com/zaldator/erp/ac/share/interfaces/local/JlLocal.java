package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

/**
 * Journal voucher services of JlEJB: account details for the voucher checks and the search for
 * other records that already use a voucher code.
 */
public interface JlLocal {

    List<SqlTable> getAccInfo(long beId, long uId, String accInfo);

    SqlTable getJlCodeDupTable(long beId, String tableName, long id, String codeVal, String[] excludeModules);
}
