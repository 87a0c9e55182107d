/*
 * Declares a local interface with one operation that takes company, organisation, location,
 * person, month, year and a SqlTable, and returns a list of SqlTables.
 */
package com.zaldator.erp.consign.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ConsignLocal {

    List<SqlTable> getConsFooter(long companyId, long orgId, String docType, SqlTable consSOs,
                                 long locationId, long personId, String adhoc, long billId, String description,
                                 int mth, int yr);

}
