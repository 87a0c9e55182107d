/*
 * Installs the per-BE settings that tie flows to account sources. Before any change, it requires
 * both the BE global setting and the finance setting. For each entity, the main row is bound to
 * the target BE and the bsflowaccsource rows are filtered: rows naming a module the system lacks
 * are deleted. The remaining rows are stamped with the BE, one modify date and the current user,
 * and then the parent install runs.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.CawContext;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.dataobject.BeSettingObjectHandler;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class BsFlowAccSourceObjectHandler extends BeSettingObjectHandler {

  public String getName() {
    return "bsFlowAccSource";
  }

  public String getMenuCode() {
    return "bsFlowAccSource";
  }

  public String getModuleName() {
    return "bsFlowAccSource";
  }

  public String getMess() {
    return "ce01_ac.bsFlowAccSource";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  @Override
  protected boolean skipCodeMappingLookupCol(final DdTable ddTable, final DdColumn col) {
    boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
    if (!skip) {
      // modifyUid is left out of code mapping because install overwrites it with the installing
      // user.
      if ("bsflowaccsource".equals(ddTable.getName()) && "modifyUid".equals(col.getName())) {
        skip = true;
      }
    }
    return skip;
  }

  @Override
  public Map<Long, CheckMsg> install(final long beId, final DataObjectBaseDto dsDto, final List<DsInstallDto> insList,
                          final Map<String, Map<Long, Long>> depMapping, final Object detail) {

    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile == null || beFile.size() == 0) {
      return DataShareUtil.msgConfNotSet(insList);
    }

    SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
    if (financeFile == null || financeFile.size() == 0) {
      return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_ac.financeSetting")));
    }

    this.resetDeptCode(beId, dsDto);
    // Without a user in the context, the rows are stamped with uid 0.
    long curUId =  0;
    if (CawContext.getUser() != null) {
      curUId = CawContext.getUser().getUid();
    }
    final long uId = curUId;
    // One timestamp is shared by every row of every entity in this install.
    final Date dateTime = new Date();
    for (Long key : dsDto.getEntitys().keySet()) {
      SqlEntity entity = dsDto.getEntitys().get(key);
      entity.getMainData().setValue(1, "beId", beId);
      this.setOldBeRecordField(beId, getModuleName(), entity, insList);

      SqlTable bsflowaccsource = entity.getData("bsflowaccsource");

      // drop rows whose module is not available, stamp the rest
      ITableDelete delete = new TableDeleteAdapter(bsflowaccsource) {

        // Returning true marks the current row, srcRow, for deletion, so only rows whose module
        // exists receive the stamps.
        public boolean condition() {
          String moduleName = bsflowaccsource.getValueStr(srcRow, "module");
          boolean status =  CawGlobal.getModule(moduleName) == null;
          if (!status) {
            bsflowaccsource.setValue(srcRow, "beId", beId);
            bsflowaccsource.setValue(srcRow, "modifyDate", dateTime);
            bsflowaccsource.setValue(srcRow, "modifyUid", uId);
          }
          return status;
        }
      };

      delete.action();

    }

    return super.install(beId, dsDto, insList, depMapping, detail);
  }
}
