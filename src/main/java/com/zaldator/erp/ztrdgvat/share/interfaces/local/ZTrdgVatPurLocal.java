/*
 * Declares getPurchaseFooter, which takes a master SqlTable plus ids, locale, date, btCode and the
 * previous and reload ints, and returns a list of SqlTable.
 */
package com.zaldator.erp.ztrdgvat.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ZTrdgVatPurLocal {

    List<SqlTable> getPurchaseFooter(long beId, long uId, String uLocale,
                                     SqlTable master, long pbId, long deptId, String date, long mcId, String btCode,
                                     int previous, int reload);

}
