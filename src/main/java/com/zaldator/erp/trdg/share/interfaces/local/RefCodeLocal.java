/*
 * Declares two abstract lookups, one for sales and one for purchase, each returning a single
 * SqlTable.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface RefCodeLocal {

    SqlTable getLastSalesRefCode(Long dummyLong, Long be_id, String tDate, String pro_id, String cli_id, String cur);

    SqlTable getLastPurchaseRefCode(Long beIdLong, Long proId, String cur, String sup_id, String tDate, String str);
}
