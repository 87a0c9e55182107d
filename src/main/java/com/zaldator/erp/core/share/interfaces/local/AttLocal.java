/*
 * Declares one lookup returning a list of SqlTables for a header id.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface AttLocal {

    List<SqlTable> getAttTypeList(long atTypeHdrId);
}
