/*
 * Serializable pricing plug-in: multi_get_price returns a price table, and originAccept selects an
 * implementation by form title and partner type.
 */
package com.zaldator.erp.trdg.interfaces;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;
import java.util.Date;

public interface ProPrice extends Serializable {
    SqlTable multi_get_price(Long beId, String partnerType, Long partnerId, Long modelId, Date tDate, SqlTable pos, String curId, String chknmo);

    boolean originAccept(String formTitle, String partnerType);
}
