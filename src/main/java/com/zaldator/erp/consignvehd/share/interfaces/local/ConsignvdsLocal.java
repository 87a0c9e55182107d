/*
 * Local EJB view that returns a list of footer tables for a master table; the lookup helper
 * resolves it.
 */
package com.zaldator.erp.consignvehd.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ConsignvdsLocal {

  List<SqlTable> getConsignvdsFooter(long companyId,
      long userId, String locale, SqlTable masterTable, String paras, long id,
      int module);
}
