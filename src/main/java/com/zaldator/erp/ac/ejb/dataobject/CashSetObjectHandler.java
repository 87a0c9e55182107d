/*
 * Installs cash nature configuration with beId forced to 0 on the header and every line. The BE
 * global setting is required only when coaSet is kept separately per BE. Each incoming line takes
 * the id of the existing line with the same code, found under the stored cashset header whose code
 * matches the incoming one. Otherwise the line keeps its own id.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class CashSetObjectHandler extends ModuleObjectHandler {

  public String getName() {
    return "cashSet";
  }

  public String getMenuCode() {
    return "cashSet";
  }

  public String getModuleName() {
    return "cashSet";
  }

  public String getMess() {
    return "ce01_ac.cashNatureConfig";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  @Override
  public Map<Long, CheckMsg> install(final long beId, final DataObjectBaseDto dsDto,
                                     final List<DsInstallDto> insList,
                                     final Map<String, Map<Long, Long>> depMapping, final Object detail) {
    // When coaSet is not BE-separate, the check is skipped and the install needs no BE global
    // setting.
    if (MacUtil.isBESeparate("coaSet")) {
      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
      if (beFile == null || beFile.size() == 0) {
        return DataShareUtil.msgConfNotSet(insList);
      }
    }

    for (SqlEntity entity : dsDto.getEntitys().values()) {
      // Reads the existing nature lines of the stored header with the same code, with single
      // quotes doubled for the SQL literal.
      SqlTable naturet = CawDs.getResult("select b.id, b.code from cashset a, cashnatureconfigt b where a.code = '"
                      + entity.getMainData().getValueStr(1, "code").replace("'", "''") + "' and a.id = b.hId");
      entity.getMainData().setValue(1, "beId", 0);

      SqlTable cashnatureconfigt = entity.getData("cashnatureconfigt");
      for (int i = 1; i <= cashnatureconfigt.size(); i++) {
        cashnatureconfigt.setValue(i, "beId", 0);
        // reuse the id of an existing nature with the same code
        if (naturet != null && naturet.size() > 0) {
          // A positive k is the matching row in naturet; for example, an incoming line with code
          // C01 that matches naturet row 2 takes that row's id.
          int k = MacSqlTableLib.seek(naturet, new String[] {"code" }, cashnatureconfigt, i);
          if (k > 0) {
            cashnatureconfigt.setValue(i, "id", naturet.getValue(k, "id"));
          }
        }
      }
    }

    return super.install(beId, dsDto, insList, depMapping, detail);
  }
}
