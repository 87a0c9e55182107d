/*
 * Adds a tranTypeMess column to each query row, holding the localized name of the module that
 * tranType names. If no module matches, the row is left unchanged. The method returns true in
 * every case.
 */
package com.zaldator.erp.core.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class EBIBaseQueryHandler extends QueryRowHandler {
  @Override
  protected boolean pass(SqlTable rowData) {
    if (rowData.isFieldExist("tranType")) {
      String tranType = rowData.getString(1, "tranType");

      Module module = CawGlobal.getModule(tranType);
      if (module != null) {
        rowData.setString(1, "tranTypeMess", CawGlobal.getMess(module.getMess()));
      }
    }

    return true;
  }

  @Override
  protected void init() {

  }
}
